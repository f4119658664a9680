/*
 * Runs httpjob downloads on a new thread for each job, so _submitjob returns at once. _getrequest
 * does a plain GET on that thread, and every outcome ends in the job's _complete.
 */
package CAN.BRIDGE;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs the requests of httpjob off the main thread.
 */
public class httputils2service {
public static String  _process_globals() throws Exception{
return "";
}
public static String  _submitjob(final httpjob _job) throws Exception{
new Thread(new Runnable() {
public void run() {
try {
_getrequest(_job);
 } 
       catch (Exception e) {
			// An exception from the request also completes the job, with the exception's text as
			// the error message.
			try { _job._complete(false,e.toString()); } catch (Exception e2) { throw new RuntimeException(e2); }
 };
}
}).start();
return "";
}
/**
 * A status other than 2xx fails the job with the status line, e.g. "404 Not Found".
 */
public static String  _getrequest(httpjob _job) throws Exception{
HttpURLConnection _c = (HttpURLConnection) new URL(_job._link).openConnection();
_c.setConnectTimeout(30000);
_c.setReadTimeout(30000);
int _code = _c.getResponseCode();
// Only 200 to 299 count as success. Any other code completes the job with code and reason, e.g.
// "404 Not Found", and the body is never read.
if (_code<200 || _code>299) { 
_job._complete(false,_code+" "+_c.getResponseMessage());
_c.disconnect();
return "";
 };
InputStream _in = _c.getInputStream();
_job._response = _in.readAllBytes();
_in.close();
_job._complete(true,"");
return "";
}
}
