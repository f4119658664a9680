// Replacement for the runtime library's AsyncStreams: reads a stream on its own thread and raises
// each chunk as <event>_newdata(bytes), the peer closing as <event>_terminated and a read or write
// failure as <event>_error, all on the main thread. Writes are queued off the main thread. Close
// raises nothing.
package anywheresoftware.b4a.randomaccessfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import anywheresoftware.b4a.BA;

public class AsyncStreams {
	private volatile Session current;

	public void Initialize(BA ba, Object in, Object out, String eventName) {
		current = new Session(ba, (InputStream) in, (OutputStream) out, eventName.toLowerCase(BA.cul));
		new Thread(current).start();
	}

	public boolean IsInitialized() {
		return current != null;
	}

	/**
	 * Write returns nothing here and queues without limit, where the library's Write returns false
	 * once its queue is full.
	 */
	public void Write(final byte[] data) {
		final Session s = current;
		s.writer.execute(new Runnable() {
			public void run() {
				try {
					s.out.write(data);
					s.out.flush();
				} catch (IOException e) {
					s.end("_error");
				}
			}
		});
	}

	public void Close() {
		Session s = current;
		current = null;
		s.close();
	}

	private class Session implements Runnable {
		final BA ba;
		final InputStream in;
		final OutputStream out;
		final String eventName;
		final ExecutorService writer = Executors.newSingleThreadExecutor();

		Session(BA ba, InputStream in, OutputStream out, String eventName) {
			this.ba = ba;
			this.in = in;
			this.out = out;
			this.eventName = eventName;
		}

		public void run() {
			byte[] buffer = new byte[8192];
			try {
				int n;
				while ((n = in.read(buffer)) > 0)
					raise("_newdata", Arrays.copyOf(buffer, n));
				end("_terminated");
			} catch (IOException e) {
				end("_error");
			}
		}

		/** The stream ends: it is closed and, unless the app closed it first, the event is raised. */
		void end(final String event) {
			BA.handler.post(new Runnable() {
				public void run() {
					if (current != Session.this)
						return;
					current = null;
					close();
					ba.raiseEvent(AsyncStreams.this, eventName + event);
				}
			});
		}

		void raise(final String event, final Object... params) {
			BA.handler.post(new Runnable() {
				public void run() {
					if (current == Session.this)
						ba.raiseEvent(AsyncStreams.this, eventName + event, params);
				}
			});
		}

		void close() {
			writer.shutdownNow();
			try {
				in.close();
				out.close();
			} catch (IOException e) {
				ba.setLastException(e);
			}
		}
	}
}
