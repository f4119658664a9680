/*
 * Carries one download from request to reply. _initialize must run first, because it stores the BA
 * and the target that _complete uses. _download stores the URL and hands the job to
 * httputils2service, whose worker thread fills _response and calls _complete. _complete posts
 * jobdone to the target with the job itself as the argument.
 */
package CAN.BRIDGE;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;

/**
 * One HTTP request. The result arrives as jobdone(job) in the target module.
 */
public class httpjob {
public BA ba;
public String _jobname = "";
public boolean _success = false;
public String _errormessage = "";
public Object _target = null;
public String _link = "";
public byte[] _response = null;

public String  _initialize(BA _ba,String _name,Object _targetmodule) throws Exception{
ba = _ba;
_jobname = _name;
_target = _targetmodule;
return "";
}
public String  _download(String _url) throws Exception{
_link = _url;
httputils2service._submitjob(this);
return "";
}
public String  _complete(boolean _ok,String _error) throws Exception{
_success = _ok;
_errormessage = _error;
Common.CallSubDelayed2(ba,_target,"jobdone",this);
return "";
}
public String  _getstring() throws Exception{
// Decodes the whole response as UTF-8. _response is set only on success and is cleared by
// _release.
return new String(_response,"UTF-8");
}
public String  _release() throws Exception{
_response = null;
return "";
}
}
