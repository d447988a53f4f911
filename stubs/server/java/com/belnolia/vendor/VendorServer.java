/*
 * Stand-in for the vendor's web API server (api.vendor.example), which can't be had here: a small
 * working replacement on this machine's loopback, http on port 80 and https on 443 (certificate in
 * server.p12; the app's JVM trusts it through truststore.p12 and reaches the name through the hosts
 * file stubs/hosts). It checks the md5 signatures the app computes, records sign-ins, diaries,
 * uploads and user records (in memory, uploaded files under the state folder), and serves homework,
 * books, version.xml and downloads from the data files in stubs/server/data.
 * Settings (system properties): vendor.data (stubs/server/data), vendor.built (target/vendor, the
 * update package the build makes), vendor.state (target/vendor-state),
 * vendor.http.port (80), vendor.https.port (443).
 * Alone: java -cp target/test-classes com.belnolia.vendor.VendorServer
 */
package com.belnolia.vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServer {
	public static final String HOST = "api.vendor.example";
	private static VendorServer running;

	final File data = new File(System.getProperty("vendor.data", "stubs/server/data"));
	final File built = new File(System.getProperty("vendor.built", "target/vendor"));
	final File state = new File(System.getProperty("vendor.state", "target/vendor-state"));
	/** devmac + " " + date of each sign-in */
	public final Set<String> signins = new HashSet<String>();
	/** each diary entry as its form fields */
	public final List<Map<String, String>> diaries = new ArrayList<Map<String, String>>();
	/** the user record of each devmac, as its form fields */
	public final Map<String, Map<String, String>> users = new HashMap<String, Map<String, String>>();
	/** homework ids done, by devmac */
	public final Map<String, Set<String>> done = new HashMap<String, Set<String>>();

	/** Starts the server once for this JVM; true when this call started it. */
	public static synchronized boolean up() throws Exception {
		if (running != null) {
			return false;
		}
		VendorServer server = new VendorServer();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(loopback, Integer.getInteger("vendor.http.port", 80)), 16);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, Integer.getInteger("vendor.https.port", 443)), 16);
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(new File(server.data.getParentFile(), "server.p12"))) {
				keys.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			for (HttpServer s : new HttpServer[] {http, https}) {
				s.createContext("/", server::handle);
				s.start();
			}
		} catch (BindException e) {
			System.out.println("[vendor] ports already taken, a server is up: " + e.getMessage());
		}
		running = server;
		return true;
	}

	public static VendorServer get() {
		return running;
	}

	public static void main(String[] args) throws Exception {
		up();
		System.out.println("[vendor] serving " + HOST + " on loopback ports 80 and 443");
	}

	static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			System.out.println("[vendor] " + ex.getRequestMethod() + " " + ex.getRequestURI());
			if (path.startsWith("/1504/")) {
				serveFile(ex, path.substring("/1504/".length()));
				return;
			}
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			Map<String, String> p = type != null && type.startsWith("multipart/form-data")
					? multipart(body, type.substring(type.indexOf("boundary=") + 9), files)
					: form(new String(body, StandardCharsets.UTF_8));
			answer(ex, 200, api(query.get("a"), p, files));
		} catch (Refused e) {
			answer(ex, 403, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			answer(ex, 500, e.toString());
		}
	}

	static class Refused extends Exception {
		Refused(String why) {
			super(why);
		}
	}

	private static void sign(Map<String, String> p, String... fields) throws Exception {
		StringBuilder text = new StringBuilder();
		for (String field : fields) {
			text.append(p.getOrDefault(field, ""));
		}
		if (!md5(text.toString()).equals(p.get("signature"))) {
			throw new Refused("signature error");
		}
	}

	synchronized String api(String action, Map<String, String> p, Map<String, byte[]> files) throws Exception {
		String mac = p.getOrDefault("devmac", "");
		switch (action == null ? "" : action) {
		case "Signin":
			sign(p, "date", "devmac");
			return signins.add(mac + " " + p.get("date")) ? "1" : "2";
		case "UploadDiary":
			sign(p, "date", "devmac", "playtime", "playscore");
			diaries.add(p);
			return "1";
		case "GetMyWork":
			sign(p, "date", "devmac");
			return homework(mac);
		case "GetAllBook":
			sign(p, "date");
			return read("books/locked.json").trim();
		case "GetUnlockBook":
			sign(p, "date", "devmac");
			return listOf(read("books/unlocked.txt"), mac);
		case "Checkbinding":
			sign(p, "date", "devmac");
			return read("bound.txt").contains(mac + "\n") ? "1" : "0";
		case "UpdateUserInfo":
			return updateUser(p);
		case "UploadIssueFile": {
			mac = p.get("userid");
			store("voice/" + mac + "/" + p.get("filePath"), files.get("file"));
			done.computeIfAbsent(mac, k -> new HashSet<String>()).add(p.get("id"));
			return homework(mac);
		}
		case "UploadMitoneFile":
			store("Uploads/" + p.get("userid") + "/" + p.get("name"), files.get("file"));
			return "https://" + HOST + "/1504/Uploads/" + p.get("userid") + "/" + p.get("name");
		default:
			throw new Refused("no such action: " + action);
		}
	}

	/** The device's class and homework from homework/<devmac>.txt: class, name, teacher, then date|title|id|timelimit per line. */
	private String homework(String mac) throws IOException {
		File file = new File(data, "homework/" + mac.replace(":", "") + ".txt");
		if (!file.isFile()) {
			return "{}";
		}
		List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		StringBuilder json = new StringBuilder("{\"classnum\":\"" + lines.get(0) + "\",\"classname\":\"" + lines.get(1)
				+ "\",\"teachername\":\"" + lines.get(2) + "\",\"detail\":[");
		Set<String> finished = done.getOrDefault(mac, new HashSet<String>());
		for (int i = 3; i < lines.size(); i++) {
			String[] f = lines.get(i).split("\\|");
			json.append(i > 3 ? "," : "").append("{\"date\":\"").append(f[0]).append("\",\"title\":\"").append(f[1])
					.append("\",\"id\":\"").append(f[2]).append("\",\"timelimit\":\"").append(f[3])
					.append("\",\"done\":\"").append(finished.contains(f[2]) ? "1" : "0").append("\"}");
		}
		return json.append("]}").toString();
	}

	/** The books unlocked for mac, from lines "<devmac> <book>", as a JSON list. */
	private static String listOf(String lines, String mac) {
		StringBuilder json = new StringBuilder("[");
		for (String line : lines.split("\n")) {
			if (line.startsWith(mac + " ")) {
				json.append(json.length() > 1 ? "," : "").append('"').append(line.substring(mac.length() + 1).trim()).append('"');
			}
		}
		return json.append(']').toString();
	}

	private static final String[] USER = {"signins", "name", "pet", "coins", "petlevel", "petExperience"};

	/** "1" when stored, "2" when the same as stored, the stored record as JSON when it has more sign-ins. */
	private String updateUser(Map<String, String> p) {
		Map<String, String> record = new LinkedHashMap<String, String>();
		for (String key : USER) {
			record.put(key, p.getOrDefault(key, ""));
		}
		Map<String, String> stored = users.get(p.get("devmac"));
		if (record.equals(stored)) {
			return "2";
		}
		if (stored != null && number(stored.get("signins")) > number(record.get("signins"))) {
			StringBuilder json = new StringBuilder("{");
			for (String key : USER) {
				json.append(json.length() > 1 ? "," : "").append('"').append(key).append("\":\"").append(stored.get(key)).append('"');
			}
			return json.append('}').toString();
		}
		users.put(p.get("devmac"), record);
		return "1";
	}

	private static int number(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
	}

	private void store(String name, byte[] content) throws Exception {
		if (content == null) {
			throw new Refused("no file");
		}
		File file = new File(state, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	/** Files under /1504/: uploads from the state folder, the rest from the data folder or the built one. */
	private void serveFile(HttpExchange ex, String name) throws IOException {
		name = URLDecoder.decode(name, "UTF-8");
		File file = new File(name.startsWith("Uploads/") ? state : data, name);
		if (!file.isFile()) {
			file = new File(built, name);
		}
		if (name.contains("..") || !file.isFile()) {
			answer(ex, 404, "not found");
			return;
		}
		byte[] content = Files.readAllBytes(file.toPath());
		ex.sendResponseHeaders(200, content.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(content);
		}
	}

	private static void answer(HttpExchange ex, int code, String text) throws IOException {
		byte[] content = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(code, content.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(content);
		}
	}

	static Map<String, String> form(String text) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}

	private static final Pattern PART = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

	/** The text fields of a multipart body; each file goes into files under its field's name. */
	static Map<String, String> multipart(byte[] body, String boundary, Map<String, byte[]> files) {
		Map<String, String> fields = new HashMap<String, String>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher m = PART.matcher(split < 0 ? "" : part.substring(0, split));
			if (!m.find()) {
				continue;
			}
			String value = part.substring(split + 4, part.length() - 2);
			if (m.group(3) != null) {
				files.put(m.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
			} else {
				fields.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}
}
