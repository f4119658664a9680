// Replacement for the runtime library's SocketWrapper: a TCP client socket. Connect runs off the
// main thread and raises <event>_connected(success).
package anywheresoftware.b4a.objects;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

public class SocketWrapper extends AbsObjectWrapper<Socket> {
	private String eventName;

	public void Initialize(String eventName) {
		this.eventName = eventName.toLowerCase(BA.cul);
		setObject(new Socket());
	}

	public void Connect(final BA ba, final String host, final int port, final int timeout) {
		final Socket socket = getObject();
		new Thread(new Runnable() {
			public void run() {
				boolean success = false;
				try {
					socket.connect(new InetSocketAddress(host, port), timeout);
					success = true;
				} catch (IOException e) {
					ba.setLastException(e);
				}
				ba.raiseEventFromDifferentThread(SocketWrapper.this, null, 0, eventName + "_connected", false,
						new Object[] { success });
			}
		}).start();
	}

	public boolean getConnected() {
		return getObject().isConnected() && !getObject().isClosed();
	}

	public void Close() throws IOException {
		getObject().close();
	}

	public InputStream getInputStream() throws IOException {
		return getObject().getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return getObject().getOutputStream();
	}
}
