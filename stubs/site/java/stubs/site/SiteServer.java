/*
 * Stand-in for the sports video site that the app talks to, which can't be had here: a small
 * working replacement answering only what the app calls, from site-data.json beside it and its
 * own state. REST services and chunked uploads (they carry the session) over https (port 443),
 * feeds over http (port 80);
 * the site's host names are pointed at this machine by a hosts file (see the README). Uploaded
 * files and saved nodes are written under target/site (or -Dsite.out).
 *
 * Started by the test run as a JUnit listener, in a JVM of its own, or alone through main().
 */
package stubs.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class SiteServer extends RunListener {

	private static final String SESSION_NAME = "SESS5f3a9c";
	private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;

	private static JSONObject data;
	private static File out;
	private static final Map<String, String> sessions = new ConcurrentHashMap<>(); // sessid -> uid
	private static final Map<String, String> files = new ConcurrentHashMap<>(); // fid -> stored file
	private static final AtomicInteger nextFid = new AtomicInteger(1000);
	private static final AtomicInteger nextNid = new AtomicInteger(5000);
	private static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("site: listening on :80 and :443");
		Thread.currentThread().join();
	}

	private Process child;

	/**
	 * Runs the site in a JVM of its own: in the test JVM, Robolectric's security provider would
	 * take over the server's TLS.
	 */
	@Override
	public void testRunStarted(Description description) throws Exception {
		child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), SiteServer.class.getName()).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(child::destroy));
		java.io.BufferedReader lines = new java.io.BufferedReader(new java.io.InputStreamReader(child.getInputStream()));
		String line;
		while ((line = lines.readLine()) != null) {
			System.out.println(line);
			if (line.startsWith("site: listening")) break;
		}
		if (line == null) System.out.println("site: not started here; a site stand-in may be running already");
		new Thread(() -> lines.lines().forEach(System.out::println)).start();
	}

	@Override
	public void testRunFinished(org.junit.runner.Result result) {
		child.destroy();
	}

	static synchronized void start() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(new File("stubs/site/site-data.json").toPath()), StandardCharsets.UTF_8));
		out = new File(System.getProperty("site.out", "target/site"));
		new File(out, "uploads").mkdirs();
		new File(out, "nodes").mkdirs();

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/site/server.p12")) {
			keys.load(in, "telroria".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "telroria".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));

		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", SiteServer::handle);
			server.start();
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int status = 500;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Answer answer = route(ex, path, body);
			status = answer.status;
			if (answer.contentType != null) ex.getResponseHeaders().set("Content-Type", answer.contentType);
			ex.sendResponseHeaders(status, answer.body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(answer.body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			System.out.println("site: " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path + " -> " + status);
			ex.close();
		}
	}

	private static Answer route(HttpExchange ex, String path, byte[] body) throws Exception {
		String method = ex.getRequestMethod();
		if (method.equals("POST") && path.equals("/rest_mobile/user/login")) {
			Map<String, String> form = form(body);
			JSONObject user = user("name", form.get("username"));
			if (user == null || !user.getString("password").equals(form.get("password"))) {
				return Answer.json(401, new JSONArray().put("Wrong username or password.").toString());
			}
			byte[] token = new byte[16];
			random.nextBytes(token);
			String sessid = new java.math.BigInteger(1, token).toString(16);
			sessions.put(sessid, user.getString("uid"));
			ex.getResponseHeaders().add("Set-Cookie", SESSION_NAME + "=" + sessid + "; path=/");
			JSONObject result = new JSONObject().put("sessid", sessid).put("session_name", SESSION_NAME)
					.put("user", new JSONObject().put("uid", user.getString("uid")).put("name", user.getString("name")));
			return Answer.json(200, result.toString());
		}
		if (method.equals("POST") && path.equals("/rest_mobile/user/logout")) {
			String sessid = cookieSession(ex);
			if (sessid == null) return Answer.json(406, new JSONArray().put("User is not logged in.").toString());
			sessions.remove(sessid);
			return Answer.json(200, new JSONArray().put(true).toString());
		}
		if (method.equals("POST") && path.equals("/rest_mobile/taxonomy_vocabulary/getTree")) {
			String vid = form(body).get("vid");
			JSONArray terms = new JSONArray();
			if ("10".equals(vid)) flatten(data.getJSONArray("regions"), 0, "0", terms);
			else if ("5".equals(vid)) flatten(data.getJSONArray("sports"), 0, "0", terms);
			else return Answer.json(404, new JSONArray().put("There is no vocabulary " + vid + ".").toString());
			return Answer.json(200, terms.toString());
		}
		if (method.equals("POST") && path.equals("/rest_mobile/node")) {
			String sessid = cookieSession(ex);
			if (sessid == null) return Answer.json(401, new JSONArray().put("Access denied for anonymous user.").toString());
			JSONObject node = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("node");
			JSONArray field = node.optJSONArray(node.has("field_bild") ? "field_bild" : "field_video_hw");
			String fid = field == null || field.length() == 0 ? null : field.getJSONObject(0).optString("fid", null);
			if (fid == null || !files.containsKey(fid)) {
				return Answer.json(406, new JSONArray().put("The node names no uploaded file.").toString());
			}
			int nid = nextNid.incrementAndGet();
			node.put("nid", nid).put("author_uid", sessions.get(sessid)).put("stored_file", files.get(fid));
			Files.write(new File(out, "nodes/" + nid + ".json").toPath(), node.toString(2).getBytes(StandardCharsets.UTF_8));
			return Answer.json(200, new JSONObject().put("nid", nid).toString());
		}
		if (method.equals("GET") && path.equals("/sites/all/modules/teamfeed/teamfeed_navigation/json/navigation.json")) {
			JSONObject navigation = new JSONObject()
					.put("regions", new JSONObject().put("items", data.getJSONArray("regions")))
					.put("sports", new JSONObject().put("items", data.getJSONArray("sports")));
			return new Answer(200, "application/json; charset=ISO-8859-1", navigation.toString().getBytes(LATIN1));
		}
		if (method.equals("GET") && path.matches("/get(fav|team|event)/[^/]+")) {
			String kind = path.substring(4, path.lastIndexOf('/'));
			String list = kind.equals("fav") ? "favs" : kind.equals("team") ? "teams" : "events";
			JSONObject user = user("uid", path.substring(path.lastIndexOf('/') + 1));
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<favs>");
			JSONArray nids = user == null ? new JSONArray() : user.getJSONArray(list);
			for (int i = 0; i < nids.length(); i++) {
				String nid = nids.getString(i);
				String name = data.getJSONObject("names").getString(nid).replace("&", "&amp;").replace("\"", "&quot;");
				xml.append("<fav>*name*").append(name).append("*name**nid*").append(nid).append("*nid*</fav>");
			}
			xml.append("</favs>\n");
			return new Answer(200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (method.equals("POST") && path.equals("/largeupload/upload.ul")) {
			if (!(ex instanceof com.sun.net.httpserver.HttpsExchange)) return new Answer(403, "text/plain", "https only".getBytes(StandardCharsets.UTF_8));
			return upload(ex, body);
		}
		return new Answer(404, "text/plain", ("no such page: " + path).getBytes(StandardCharsets.UTF_8));
	}

	/** One chunk of a chunked upload; the last one is answered with the new file's fid. */
	private static Answer upload(HttpExchange ex, byte[] body) throws Exception {
		Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
		String sessid = text(parts.get("session_id"));
		if (sessid == null || !sessions.containsKey(sessid)) {
			return new Answer(403, "text/plain", "session expired".getBytes(StandardCharsets.UTF_8));
		}
		String name = new File(text(parts.get("name"))).getName();
		int chunk = Integer.parseInt(text(parts.get("chunk")));
		int chunks = Integer.parseInt(text(parts.get("chunks")));
		File partial = new File(out, "uploads/" + sessid + "-" + name + ".part");
		try (FileOutputStream fos = new FileOutputStream(partial, chunk > 1)) {
			fos.write(parts.get("file"));
		}
		if (chunk < chunks) {
			return new Answer(200, "text/plain", ("chunk " + chunk + " of " + chunks).getBytes(StandardCharsets.UTF_8));
		}
		String fid = "" + nextFid.incrementAndGet();
		File stored = new File(out, "uploads/" + fid + "-" + name);
		Files.move(partial.toPath(), stored.toPath());
		files.put(fid, stored.getPath());
		return new Answer(200, "text/plain", fid.getBytes(StandardCharsets.UTF_8));
	}

	private static void flatten(JSONArray items, int depth, String parent, JSONArray terms) throws Exception {
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			terms.put(new JSONObject().put("tid", item.getString("id")).put("name", item.getString("name"))
					.put("depth", depth).put("parents", new JSONArray().put(parent)));
			if (item.has("items")) flatten(item.getJSONArray("items"), depth + 1, item.getString("id"), terms);
		}
	}

	private static JSONObject user(String field, String value) throws Exception {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString(field).equals(value)) return users.getJSONObject(i);
		}
		return null;
	}

	/** The live session named by the request's cookie, or null. */
	private static String cookieSession(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
			for (String cookie : header.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(SESSION_NAME) && sessions.containsKey(pair[1])) return pair[1];
			}
		}
		return null;
	}

	private static Map<String, String> form(byte[] body) throws Exception {
		Map<String, String> fields = new HashMap<>();
		for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return fields;
	}

	private static Map<String, byte[]> multipart(String contentType, byte[] body) {
		Map<String, byte[]> parts = new HashMap<>();
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		byte[] delimiter = ("\r\n--" + boundary).getBytes(LATIN1);
		byte[] headerEnd = "\r\n\r\n".getBytes(LATIN1);
		// the first delimiter has no leading CRLF
		int pos = indexOf(body, ("--" + boundary).getBytes(LATIN1), 0) + boundary.length() + 2;
		while (pos >= 0 && pos + 2 <= body.length && body[pos] == '\r') {
			int headersEnd = indexOf(body, headerEnd, pos);
			if (headersEnd < 0) break;
			String headers = new String(body, pos, headersEnd - pos, LATIN1);
			int next = indexOf(body, delimiter, headersEnd + 4);
			if (next < 0) break;
			String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			byte[] content = new byte[next - headersEnd - 4];
			System.arraycopy(body, headersEnd + 4, content, 0, content.length);
			parts.put(name, content);
			pos = next + delimiter.length;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	private static String text(byte[] part) {
		return part == null ? null : new String(part, StandardCharsets.UTF_8).trim();
	}

	private static class Answer {
		final int status;
		final String contentType;
		final byte[] body;

		Answer(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		static Answer json(int status, String json) {
			return new Answer(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		}
	}
}
