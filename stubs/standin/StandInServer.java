/*
 * Stand-in server for what can't be reached here: the MailChimp API 1.3 (methods lists and
 * listSubscribe, GET /1.3/?method=...) and the two language-data hosts of MUtil.getTrainUrl
 * (GET /files/NAME.traineddata.gz, gzipped from a folder of .traineddata files). It works from
 * the state given when it starts and listens on the loopback address only. JDK only:
 *   java stubs/standin/StandInServer.java PORT API_KEY [TESSDATA_DIR] [LIST_ID=LIST_NAME ...]
 * The folder is Debian's tessdata folder unless one is given.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class StandInServer {
	public static final String DEBIAN_TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";
	final String apiKey;
	final File tessdata;
	/** list id to list name, in the order given */
	final Map<String, String> lists;
	final Map<String, Set<String>> members = new HashMap<>();
	final HttpServer http;

	public StandInServer(int port, String apiKey, File tessdata, Map<String, String> lists) throws IOException {
		this.apiKey = apiKey;
		this.tessdata = tessdata;
		this.lists = lists;
		for (String id : lists.keySet())
			members.put(id, new HashSet<>());
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/1.3/", this::api);
		http.createContext("/files/", this::file);
		http.start();
	}

	public String url() {
		return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
	}

	public synchronized Set<String> members(String listId) {
		return new HashSet<>(members.get(listId));
	}

	public void stop() {
		http.stop(0);
	}

	void api(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		send(ex, 200, answer(q).getBytes(StandardCharsets.UTF_8), "application/json");
	}

	/** A key is the account's key, with or without its "-datacenter" ending. */
	synchronized String answer(Map<String, String> q) {
		String key = q.getOrDefault("apikey", "");
		if (!key.equals(apiKey) && !key.startsWith(apiKey + "-"))
			return error("Invalid MailChimp API Key: " + key, 104);
		String method = q.getOrDefault("method", "");
		if (method.equals("lists")) {
			StringBuilder data = new StringBuilder();
			for (Map.Entry<String, String> list : lists.entrySet())
				data.append(data.length() == 0 ? "" : ",").append("{\"id\":").append(quote(list.getKey()))
						.append(",\"name\":").append(quote(list.getValue())).append('}');
			// MailChimp's real lists method gives each list many more fields, such as web_id and
			// stats; this reply has only id and name.
			return "{\"total\":" + lists.size() + ",\"data\":[" + data + "]}";
		}
		if (method.equals("listSubscribe")) {
			String id = q.getOrDefault("id", "");
			String email = q.getOrDefault("email_address", "");
			if (!lists.containsKey(id))
				return error("Invalid MailChimp List ID: " + id, 200);
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				return error("Invalid Email Address: " + email, 502);
			// Adds the address at once, whereas the real listSubscribe by default uses double
			// opt-in, sending a confirmation mail and adding the address only once it is
			// confirmed.
			if (!members.get(id).add(email))
				return error(email + " is already subscribed to list " + lists.get(id), 214);
			return "true";
		}
		return error("Method " + method + " is not exposed", -32601);
	}

	void file(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		File data = new File(tessdata, name.replaceFirst("\\.gz$", ""));
		if (!name.endsWith(".gz") || name.contains("/") || !data.isFile()) {
			send(ex, 404, "no such file".getBytes(StandardCharsets.UTF_8), "text/plain");
			return;
		}
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			Files.copy(data.toPath(), out);
		}
		send(ex, 200, gz.toByteArray(), "application/gzip");
	}

	static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static String error(String message, int code) {
		return "{\"error\":" + quote(message) + ",\"code\":" + code + "}";
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
	}

	public static void main(String[] args) throws IOException {
		String tessdata = DEBIAN_TESSDATA;
		Map<String, String> lists = new LinkedHashMap<>();
		for (int i = 2; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq < 0)
				tessdata = args[i];
			else
				lists.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		StandInServer server = new StandInServer(Integer.parseInt(args[0]), args[1], new File(tessdata), lists);
		System.out.println("Stand-in server at " + server.url());
	}
}
