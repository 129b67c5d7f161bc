// Stand-in for the app's backend (http://server.example/appserver/index.jsp) and for the old
// OpenWeatherMap city search (http://openweathermap.org/data/2.1/find/city), reached through the
// JVM's http.proxyHost/http.proxyPort, which start() points at this server.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * start(dataDir) binds 127.0.0.1 on a free port and sets http.proxyHost/http.proxyPort; stop()
 * restores them. Uploads are stored in dataDir. The settings file backend.properties (price=...)
 * and the station list stations.txt are read from dataDir when present there, otherwise from
 * the shipped folder stubs/server/data (relative to the working directory, the project folder).
 */
public final class BackendServer {
	public static final File SHIPPED = new File("stubs/server/data");
	static final String BOUNDARY = "*****";
	static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

	private final HttpServer server;
	private final File dataDir;
	private final List<File> uploads = Collections.synchronizedList(new ArrayList<File>());
	private final String oldHost = System.getProperty("http.proxyHost"), oldPort = System.getProperty("http.proxyPort");
	private int counter;

	private BackendServer(File dataDir, int port) throws IOException {
		this.dataDir = dataDir;
		dataDir.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// Proxied requests carry the absolute URI; contexts are matched on its path only.
		server.createContext("/appserver/index.jsp", ex -> handle(ex, true));
		server.createContext("/data/2.1/find/city", ex -> handle(ex, false));
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port()));
	}

	public static BackendServer start(File dataDir) throws IOException {
		return new BackendServer(dataDir, 0);
	}

	public static BackendServer start(File dataDir, int port) throws IOException {
		return new BackendServer(dataDir, port);
	}

	public void stop() {
		server.stop(0);
		restore("http.proxyHost", oldHost);
		restore("http.proxyPort", oldPort);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public File dataDir() {
		return dataDir;
	}

	/** The files stored in this run, in arrival order. */
	public List<File> uploads() {
		synchronized (uploads) {
			return new ArrayList<File>(uploads);
		}
	}

	/** The first stored upload whose name starts with datatype + "-", waiting up to millis. */
	public File awaitUpload(String datatype, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			for (File f : uploads())
				if (f.getName().startsWith(datatype + "-"))
					return f;
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	private static void restore(String key, String value) {
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}

	private void handle(HttpExchange ex, boolean backend) throws IOException {
		try {
			if (backend)
				backend(ex);
			else
				weather(ex);
		} catch (Exception e) {
			System.err.println("backend: " + ex.getRequestURI() + ": " + e);
			reply(ex, 500, "");
		}
	}

	private void backend(HttpExchange ex) throws Exception {
		Map<String, byte[]> form = parseMultipart(ex.getRequestBody().readAllBytes());
		String type = text(form, "datatype");
		System.out.println("backend: " + type);
		if (!type.matches("\\w+")) {
			reply(ex, 400, "");
		} else if (type.equals("PermissionData")) {
			// The licence server always refuses.
			reply(ex, 403, "");
		} else if (type.equals("Credits")) {
			reply(ex, 200, credits(text(form, "userid"), text(form, "credits")));
		} else if (type.equals("Price")) {
			reply(ex, 200, setting("price", "0"));
		} else if (type.equals("InstallReferral")) {
			StringBuilder sb = new StringBuilder("query=" + ex.getRequestURI().getRawQuery() + "\n");
			for (String key : form.keySet())
				sb.append(key).append('=').append(text(form, key)).append('\n');
			store(type, ".txt", sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			reply(ex, 200, "");
		} else if (form.containsKey("uploadedfile")) {
			// Reports (Statistics, LocationData, CarLocatorStats, any cached rootTag): gzip of the
			// cached file. ServerConnection's xorKey is an all-zero placeholder, so its XOR is
			// the identity and the unzipped bytes are the XML as the app wrote it.
			InputStream in = new GZIPInputStream(new ByteArrayInputStream(form.get("uploadedfile")));
			store(type, ".xml", in.readAllBytes());
			reply(ex, 200, "");
		} else {
			reply(ex, 400, "");
		}
	}

	/**
	 * Billing stand-in, so nothing is ever paid: the count the client sent ("count-md5" or, URL
	 * safe, "count+md5") comes back signed as PriceFetcher checks it, when its own signature is
	 * right; otherwise the answer is empty and the client keeps what it has.
	 */
	static String credits(String userId, String sent) throws Exception {
		String[] parts = sent.split("[-+]");
		if (parts.length != 2 || !parts[0].matches("\\d{1,9}") || !parts[1].equals(md5hex(userId + parts[0])))
			return "";
		String count = Integer.toString(Integer.parseInt(parts[0]));
		return count + "-" + md5hex(userId + count);
	}

	/** Hex as the client builds it: Integer.toHexString per byte, no zero padding. */
	static String md5hex(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes()))
			sb.append(Integer.toHexString(b & 0xff));
		return sb.toString();
	}

	/** Answers the station nearest to lat/lon in the form WeatherFetcher parses (temp in kelvin). */
	private void weather(HttpExchange ex) throws Exception {
		Map<String, String> query = new LinkedHashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
		String[] best = null;
		double bestKm = 0;
		for (String line : Files.readAllLines(config("stations.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split(";");
			if (line.startsWith("#") || f.length < 6)
				continue;
			double km = distanceKm(lat, lon, Double.parseDouble(f[1]), Double.parseDouble(f[2]));
			if (best == null || km < bestKm) {
				best = f;
				bestKm = km;
			}
		}
		if (best == null) {
			reply(ex, 404, "");
			return;
		}
		reply(ex, 200, String.format(Locale.US, "{\"message\":\"\",\"cod\":\"200\",\"cnt\":1,\"list\":[{\"name\":\"%s\","
				+ "\"coord\":{\"lat\":%s,\"lon\":%s},\"distance\":%.3f,\"main\":{\"temp\":%.2f,\"pressure\":1013},"
				+ "\"weather\":[{\"id\":%d,\"description\":\"%s\"}]}]}\n",
				best[0].trim(), best[1].trim(), best[2].trim(), bestKm, Double.parseDouble(best[3].trim()) + 273.15,
				Integer.parseInt(best[4].trim()), best[5].trim()));
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}

	private File config(String name) {
		File f = new File(dataDir, name);
		return f.exists() ? f : new File(SHIPPED, name);
	}

	private String setting(String key, String def) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(config("backend.properties"))) {
			p.load(in);
		}
		return p.getProperty(key, def).trim();
	}

	private synchronized void store(String type, String suffix, byte[] data) throws IOException {
		File f = new File(dataDir, type + "-" + System.currentTimeMillis() + "-" + (++counter) + suffix);
		Files.write(f.toPath(), data, StandardOpenOption.CREATE_NEW);
		uploads.add(f);
	}

	/**
	 * Parts as ServerConnection writes them: "--*****\r\n", a Content-Disposition line with
	 * name="X" (and filename for uploadedfile), an empty line, the value, "\r\n"; the body ends
	 * with "--*****--\r\n". Values are the raw bytes; the client writes text with writeBytes,
	 * one byte per char, so text() reads it back as ISO-8859-1.
	 */
	static Map<String, byte[]> parseMultipart(byte[] body) {
		Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
		String s = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + BOUNDARY;
		int pos = s.indexOf(delimiter);
		while (pos >= 0 && !s.startsWith(delimiter + "--", pos)) {
			int head = s.indexOf("\r\n\r\n", pos), next = s.indexOf("\r\n" + delimiter, head + 4);
			if (head < 0 || next < 0)
				break;
			Matcher name = NAME.matcher(s.substring(pos, head));
			if (name.find())
				parts.put(name.group(1), Arrays.copyOfRange(body, head + 4, next));
			pos = next + 2;
		}
		return parts;
	}

	private static String text(Map<String, byte[]> form, String key) {
		byte[] b = form.get(key);
		return b == null ? "" : new String(b, StandardCharsets.ISO_8859_1);
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	/** Runs on its own: BackendServer [dataDir [port]]. */
	public static void main(String[] args) throws IOException {
		BackendServer s = start(new File(args.length > 0 ? args[0] : "target/backend-data"),
				args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("backend: listening on 127.0.0.1:" + s.port() + ", data in " + s.dataDir());
	}
}
