// Stand-in for the app's own server, which can't be had here. Sign-in (/login) checks a name and
// password from an accounts file ("name password email" a line; the uid is the line's number among
// the accounts) and issues a token; upload (/upload) takes a database file only with a token it
// issued, keeps it in a folder and answers with the number of rows it received.
// Run: java stubs/server/stubserver/StandInServer.java PORT ACCOUNTS_FILE FOLDER
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
	private final HttpServer http;
	private final File folder;
	/** name -> password, email, uid */
	private final Map<String, String[]> accounts = new HashMap<>();
	/** issued token -> uid */
	private final Map<String, String> tokens = new ConcurrentHashMap<>();

	public StandInServer(int port, File accountsFile, File folder) throws IOException {
		for (String line : Files.readAllLines(accountsFile.toPath())) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 3) accounts.put(fields[0], new String[] {fields[1], fields[2], Integer.toString(accounts.size() + 1)});
		}
		this.folder = folder;
		folder.mkdirs();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/login", this::login);
		http.createContext("/upload", this::upload);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> form = parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String[] account = accounts.get(form.get("name"));
		if (account == null || !account[0].equals(form.get("password"))) {
			reply(exchange, 403, "DENIED: wrong name or password");
			return;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, account[2]);
		reply(exchange, 200, "OK\n" + account[2] + "\n" + account[1] + "\n" + token);
	}

	private void upload(HttpExchange exchange) throws IOException {
		Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
		byte[] data = exchange.getRequestBody().readAllBytes();
		String uid = tokens.get(query.get("token"));
		if (uid == null || query.get("file") == null) {
			reply(exchange, 403, "DENIED: not signed in");
			return;
		}
		File kept = new File(folder, uid + "-" + System.currentTimeMillis() + "-" + new File(query.get("file")).getName());
		Files.write(kept.toPath(), data);
		int rows = 0;
		for (byte b : data) if (b == '\n') rows++;
		reply(exchange, 200, "OK " + rows);
	}

	private static Map<String, String> parameters(String text) {
		Map<String, String> out = new HashMap<>();
		if (text == null || text.isEmpty()) return out;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return out;
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		System.out.println("Stand-in server on http://localhost:" + server.getPort() + ", files kept in " + args[2]);
	}
}
