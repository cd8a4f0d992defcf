/*
 * A stand-in for the messenger's gateway server, for running the MIDlet on this machine: it listens on
 * 127.0.0.1 only (socket port 5110 = client mode 2; HTTP port 8080, and 80 when it may bind it = mode 1
 * polling at POST /dispatch, stored files at /f/<name>, banners' click pages at /ad/<id>, and language
 * files, emoticon packs and other resources from a folder). It does the gateway's real work for every
 * client signed in: master accounts, linked IM accounts on simulated networks, rosters, presence,
 * messages (queued for offline contacts), rooms, files, lifestream and banners. State is in memory.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=stub.gateway.GatewayServer [-Dexec.args="<folder>"]
 * Options (args or system properties): folder (gateway.res, default src/main/resources), gateway.host
 * (127.0.0.1), gateway.port (5110), gateway.http (8080), gateway.http2 (80, 0 = off), gateway.url
 * (public base of file links, default http://<host>:<http>), gateway.update (an update URL announced with
 * an "alert" after each master login; none by default).
 */
package stub.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The gateway stand-in's entry point: the socket and HTTP listeners in front of {@link Gateway}. */
public final class GatewayServer {
	private final Gateway gw;
	private final File folder;

	private GatewayServer(Gateway gw, File folder) {
		this.gw = gw;
		this.folder = folder;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		String host = System.getProperty("gateway.host", "127.0.0.1");
		int port = Integer.getInteger("gateway.port", 5110).intValue();
		int http = Integer.getInteger("gateway.http", 8080).intValue();
		int http2 = Integer.getInteger("gateway.http2", 80).intValue();
		String res = System.getProperty("gateway.res", "src/main/resources");
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("--") && i + 1 < args.length) {
				String v = args[++i];
				if (args[i - 1].equals("--host")) {
					host = v;
				} else if (args[i - 1].equals("--port")) {
					port = Integer.parseInt(v);
				} else if (args[i - 1].equals("--http")) {
					http = Integer.parseInt(v);
				} else if (args[i - 1].equals("--http2")) {
					http2 = Integer.parseInt(v);
				}
			} else {
				res = args[i];
			}
		}
		Gateway gw = new Gateway(System.getProperty("gateway.url", "http://" + host + ":" + http));
		GatewayServer server = new GatewayServer(gw, new File(res));
		server.loadBanners();
		InetAddress addr = InetAddress.getByName(host);
		server.http(addr, http);
		if (http2 > 0) {
			try {
				server.http(addr, http2);
			} catch (IOException e) {
				System.out.println("gateway: HTTP port " + http2 + " not available (" + e.getMessage() + ")");
			}
		}
		final ServerSocket ss = new ServerSocket(port, 50, addr);
		System.out.println("gateway: socket " + host + ":" + port + ", HTTP " + host + ":" + http + ", folder " + server.folder.getAbsolutePath());
		Thread keeper = new Thread(() -> {
			for (long n = 1;; n++) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					return;
				}
				gw.housekeeping(n % 60 == 0);
			}
		}, "housekeeping");
		keeper.setDaemon(true);
		keeper.start();
		while (true) {
			Socket so = ss.accept();
			new Thread(() -> server.serve(so), "client " + so.getPort()).start();
		}
	}

	/** Banners: lines "text|id" of banners.txt in the folder, else one plain banner. */
	private void loadBanners() throws IOException {
		File f = new File(folder, "banners.txt");
		if (f.isFile()) {
			for (String line : new String(read(new FileInputStream(f)), StandardCharsets.UTF_8).split("\r?\n")) {
				String[] p = line.split("\\|");
				if (p[0].trim().length() > 0) {
					gw.banners.put(p.length > 1 ? p[1].trim() : Integer.toString(gw.banners.size() + 1), new String[] {p[0].trim()});
				}
			}
		}
		if (gw.banners.isEmpty()) {
			gw.banners.put("1", new String[] {"ChatApp - all your messengers in one"});
		}
	}

	// ---- mode 2: socket

	private void serve(Socket so) {
		Gateway.Session s = gw.open(false);
		s.socket = so;
		Thread writer = new Thread(() -> {
			try {
				Writer w = new OutputStreamWriter(so.getOutputStream(), StandardCharsets.UTF_8);
				while (s.socket == so && !(s.closed && s.out.isEmpty())) {
					String line = s.out.poll(1, TimeUnit.SECONDS);
					if (line != null && s.socket != so) {
						s.out.add(line);
					} else if (line != null) {
						w.write(line);
						if (s.out.isEmpty()) {
							w.flush();
						}
					}
				}
				w.flush();
			} catch (Exception e) {
				// the reader sees the socket close
			}
			if (s.closed) {
				Gateway.closeSocket(s);
			}
		}, "writer " + so.getPort());
		writer.start();
		try {
			so.setTcpNoDelay(true);
			BufferedReader in = new BufferedReader(new InputStreamReader(so.getInputStream(), StandardCharsets.UTF_8));
			String el;
			while ((el = Wire.readElement(in)) != null) {
				Map<String, String> m = Wire.parse(el);
				if (m != null) {
					gw.handle(s, m);
				}
			}
		} catch (IOException e) {
			// connection lost
		}
		if (s.socket == so) {
			gw.dropped(s);
			s.socket = null;
		}
		try {
			so.close();
		} catch (IOException e) {
			// closed
		}
	}

	// ---- HTTP

	private void http(InetAddress addr, int port) throws IOException {
		HttpServer hs = HttpServer.create(new InetSocketAddress(addr, port), 50);
		hs.createContext("/", this::exchange);
		hs.setExecutor(Executors.newCachedThreadPool());
		hs.start();
	}

	private void exchange(HttpExchange ex) throws IOException {
		try {
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
			String query = ex.getRequestURI().getRawQuery();
			if (path.equals("/dispatch")) {
				dispatch(ex, query);
			} else if (path.equals("/register")) {
				System.out.println("gateway: device registered: " + query);
				reply(ex, 200, "text/plain", Long.toString(System.currentTimeMillis(), 36).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/languages")) {
				reply(ex, 200, "text/plain; charset=utf-8", languages().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/f/") && gw.files.containsKey(path.substring(3))) {
				reply(ex, 200, type(path), gw.files.get(path.substring(3)));
			} else if (path.startsWith("/ad/") && gw.banners.containsKey(path.substring(4))) {
				System.out.println("gateway: banner " + path.substring(4) + " visited");
				String text = gw.banners.get(path.substring(4))[0];
				reply(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>" + Wire.escape(text) + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				File f = resource(path);
				if (f == null) {
					reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					reply(ex, 200, type(f.getName()), read(new FileInputStream(f)));
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Mode 1: the body holds request lines; the reply holds every line queued for the session. */
	private void dispatch(HttpExchange ex, String query) throws IOException {
		List<Map<String, String>> requests = Wire.parseAll(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
		String sid = param(query, "sid");
		for (Map<String, String> r : requests) {
			if (sid == null) {
				sid = r.get("sid");
			}
		}
		Gateway.Session s = gw.poll(sid, requests);
		for (Map<String, String> r : requests) {
			gw.handle(s, r);
		}
		String wait = param(query, "wait");
		StringBuilder sb = new StringBuilder();
		try {
			String line = wait == null ? s.out.poll() : s.out.poll(Math.min(Long.parseLong(wait), 30000), TimeUnit.MILLISECONDS);
			for (; line != null; line = s.out.poll()) {
				sb.append(line);
			}
		} catch (InterruptedException e) {
			// reply with what there is
		}
		reply(ex, 200, "text/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String param(String query, String name) throws IOException {
		if (query != null) {
			for (String p : query.split("&")) {
				if (p.startsWith(name + "=")) {
					return URLDecoder.decode(p.substring(name.length() + 1), "UTF-8");
				}
			}
		}
		return null;
	}

	/** "code|Name|url" per language file (xx.txt or xx_YY.txt, code from its lang= line) in the folder or its lang/. */
	private String languages() throws IOException {
		Map<String, String> langs = new TreeMap<String, String>();
		for (String dir : new String[] {"", "lang/"}) {
			File[] files = new File(folder, dir).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				String n = files[i].getName();
				if (n.matches("[a-z]{2}(_[A-Z]{2})?\\.txt")) {
					String code = n.substring(0, n.length() - 4);
					for (String line : new String(read(new FileInputStream(files[i])), StandardCharsets.UTF_8).split("\r?\n")) {
						if (line.startsWith("lang=")) {
							code = line.substring(5).trim();
						}
					}
					String[] p = (code + "_").split("_");
					Locale l = new Locale(p[0], p.length > 1 ? p[1] : "");
					String name = l.getDisplayLanguage(l);
					langs.put(code, code + "|" + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "|/lang/" + n + "\n");
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String line : langs.values()) {
			sb.append(line);
		}
		return sb.toString();
	}

	/** A file of the folder: /lang/xx_YY.txt falls back to xx.txt; /lang/ and /emos/ may be subfolders. */
	private File resource(String path) throws IOException {
		if (path.contains("..")) {
			return null;
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		String[] tries = {path, name, name.length() > 6 && name.endsWith(".txt") ? name.substring(0, 2) + ".txt" : name};
		for (String t : tries) {
			File f = new File(folder, t);
			if (f.isFile() && f.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
				return f;
			}
		}
		return null;
	}

	private static String type(String name) {
		String n = name.toLowerCase();
		return n.endsWith(".txt") ? "text/plain; charset=utf-8" : n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif"
				: n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".wav") ? "audio/x-wav" : "application/octet-stream";
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				bo.write(buf, 0, n);
			}
			return bo.toByteArray();
		} finally {
			in.close();
		}
	}

	/** The bytes behind a URL for retrieve_file / proxy: stored files, or an HTTP GET on this machine only. */
	static byte[] fetch(Gateway gw, String url) {
		if (url == null) {
			return null;
		}
		int f = url.indexOf("/f/");
		if (f >= 0 && gw.files.containsKey(url.substring(f + 3))) {
			return gw.files.get(url.substring(f + 3));
		}
		try {
			URL u = new URL(url);
			if (!"http".equals(u.getProtocol()) || !InetAddress.getByName(u.getHost()).isLoopbackAddress()) {
				return null;
			}
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setConnectTimeout(3000);
			c.setReadTimeout(5000);
			return c.getResponseCode() == 200 ? read(c.getInputStream()) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** A plain 200x40 PNG banner showing its text. */
	static byte[] drawBanner(String text) {
		BufferedImage img = new BufferedImage(200, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(new Color(0x2a6ebb));
		g.fillRect(0, 0, 200, 40);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
		for (int size = 12; size > 6 && g.getFontMetrics(new Font(Font.SANS_SERIF, Font.BOLD, size)).stringWidth(text) > 192; size--) {
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size - 1));
		}
		g.drawString(text, Math.max(4, (200 - g.getFontMetrics().stringWidth(text)) / 2), 24);
		g.dispose();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", bo);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bo.toByteArray();
	}
}
