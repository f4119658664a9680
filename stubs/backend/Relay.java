// Stand-in for the relay server that tells a CAN-BRIDGE's serial its CAN server. It answers
// GET /CAN/connect.php?SERIAL=<serial> on https://127.0.0.1:443 with that serial's answer from the
// table file given as its argument (lines "<serial> <answer>"), and 404 for a serial not in it.
// Its key comes from -Djavax.net.ssl.keyStore and -Djavax.net.ssl.keyStorePassword.
//   java -Djavax.net.ssl.keyStore=target/relay.p12 -Djavax.net.ssl.keyStorePassword=changeit stubs/backend/Relay.java stubs/relay.table
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class Relay {
	public static void main(String[] args) throws Exception {
		Map<String, String> table = new HashMap<>();
		for (String line : Files.readAllLines(Paths.get(args[0]))) {
			String[] parts = line.trim().split("\\s+", 2);
			if (parts.length == 2)
				table.put(parts[0], parts[1]);
		}
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/CAN/connect.php", exchange -> answer(exchange, table.get(serial(exchange))));
		server.start();
		System.out.println("Relay listening on https://127.0.0.1:443 with " + table.size() + " serials");
	}

	static String serial(HttpExchange exchange) {
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("SERIAL="))
				return URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
		}
		return "";
	}

	static void answer(HttpExchange exchange, String answer) throws IOException {
		byte[] body = (answer == null ? "Unknown serial" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		System.out.println(exchange.getRequestURI() + " -> " + (answer == null ? "404" : answer));
	}
}
