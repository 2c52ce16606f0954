/*
 * Stand-in for the SmPark backend's registration API (Utils.DEFAULT_URL + Utils.PUSH_URL), which
 * can't be had here. It serves POST /api/putApi_sm.php on 127.0.0.1, records each registration
 * (the form fields cell and m_idx) and answers <data><setOk>Y</setOk></data> when both are given,
 * N otherwise. Run alone: java -cp target/classes backend.BackendServer [port, 80 by default]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {

	private final HttpServer server;
	private final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public BackendServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/putApi_sm.php", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The form of each registration recorded so far. */
	public List<Map<String, String>> registrations() {
		return new ArrayList<>(registrations);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2) {
				form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
			}
		}
		boolean ok = "POST".equals(exchange.getRequestMethod()) && form.get("cell") != null && form.get("m_idx") != null;
		if (ok) {
			registrations.add(form);
		}
		byte[] answer = ("<data><setOk>" + (ok ? "Y" : "N") + "</setOk></data>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		new BackendServer(port).start();
		System.out.println("backend stand-in listening on 127.0.0.1:" + port);
	}
}
