// Stand-in for the CAN server that drives the vehicle through the bridge. It listens on
// 127.0.0.1 at the port given as its argument, prints each 14-byte frame it receives in hex, and
// sends each line of hex typed into it as one frame.
//   java stubs/backend/CanServer.java 5000
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class CanServer {
	static volatile OutputStream client;

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getByName("127.0.0.1"));
		System.out.println("CAN server listening on 127.0.0.1:" + args[0]);
		Thread accept = new Thread(() -> {
			while (true) {
				try (Socket s = server.accept()) {
					System.out.println("Connected: " + s.getRemoteSocketAddress());
					client = s.getOutputStream();
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] frame = new byte[14];
					while (true) {
						in.readFully(frame);
						StringBuilder hex = new StringBuilder("RX");
						for (byte b : frame)
							hex.append(String.format(" %02X", b & 0xff));
						System.out.println(hex);
					}
				} catch (IOException e) {
					client = null;
					System.out.println("Disconnected.");
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = typed.readLine()) != null;) {
			String[] digits = line.trim().split("\\s+");
			byte[] frame = new byte[14];
			for (int i = 0; i < digits.length && i < 14 && !digits[0].isEmpty(); i++)
				frame[i] = (byte) Integer.parseInt(digits[i], 16);
			OutputStream out = client;
			if (out == null)
				System.out.println("No bridge connected.");
			else {
				out.write(frame);
				out.flush();
			}
		}
		server.close();
	}
}
