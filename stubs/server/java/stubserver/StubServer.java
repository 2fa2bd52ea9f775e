// Stand-in of the app's content/user server: one HTTP server on 127.0.0.1 that answers the address book (n1_a_1), each API call by its nns_func, the streams' playlists, the speed test download, the cps' apps and the upgrade's package.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.imageio.ImageIO;

public final class StubServer {
	/** The port the app's settings asset (version_info_target.xml, N1AUrl) points at. */
	public static final int DEFAULT_PORT = 18080;
	static final String DEFAULT_DATA = "stubs/server/data.xml";

	/** Ids (video, order or product) a test has marked paid; nothing over HTTP adds to it. */
	static final Set<String> PAID = ConcurrentHashMap.newKeySet();

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, Function<Req, String>> funcs = new HashMap<>();
	private final Content content;
	private byte[] png;

	/** One request: its path, its query and form parameters, its body (trimmed) and the base URL it reached us by. */
	static final class Req {
		final String path;
		final String base;
		final Map<String, String> params;
		final String body;

		Req(String path, String base, Map<String, String> params, String body) {
			this.path = path;
			this.base = base;
			this.params = params;
			this.body = body;
		}

		/** The parameter's value, "" when absent. */
		String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		int num(String name, int otherwise) {
			try {
				return Integer.parseInt(p(name).trim());
			} catch (NumberFormatException e) {
				return otherwise;
			}
		}

		String img(String id, String kind) {
			return base + "/img/" + id + "_" + kind + ".png";
		}
	}

	private StubServer(int port, Content content) throws IOException {
		this.content = content;
		content.register(funcs);
		new StandIns(content).register(funcs);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	public static StubServer start(int port) throws IOException {
		return start(port, null);
	}

	/**
	 * Starts the server; port 0 takes a free one (see {@link #port()}). The data file is the one given,
	 * else stubs/server/data.xml under the working directory.
	 */
	public static StubServer start(int port, Path data) throws IOException {
		Path file = data != null ? data : Paths.get(DEFAULT_DATA);
		Content content;
		try (InputStream in = Files.newInputStream(file)) {
			content = new Content(in);
		}
		StubServer stub = new StubServer(port, content);
		stub.server.start();
		return stub;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** For tests only: lets a video play, or an order or product poll as paid. */
	public static void markPaid(String id) {
		PAID.add(id);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		StubServer stub = start(port, args.length > 1 ? Paths.get(args[1]) : null);
		System.out.println("stub server on http://127.0.0.1:" + stub.port() + "/vds/STBindex");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> params = new LinkedHashMap<>();
			parse(ex.getRequestURI().getRawQuery(), params);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parse(new String(body, StandardCharsets.UTF_8), params);
			}
			String host = ex.getRequestHeaders().getFirst("Host");
			Req req = new Req(path, "http://" + (host != null ? host : "127.0.0.1:" + port()), params,
					new String(body, StandardCharsets.UTF_8).trim());

			if (path.startsWith("/img/")) {
				send(ex, 200, "image/png", png());
				return;
			}
			// a stream's segments hold nothing: only the playlist tells what it is
			if (path.startsWith("/stream/") && path.endsWith(".ts")) {
				send(ex, 200, "video/mp2t", new byte[0]);
				return;
			}
			if (path.startsWith("/stream/")) {
				String playlist = content.playlist(req);
				send(ex, playlist != null ? 200 : 404, "application/vnd.apple.mpegurl",
						String.valueOf(playlist).getBytes(StandardCharsets.UTF_8));
				return;
			}
			// a cp's app (get_cp_list's download URL): a placeholder naming its package
			if (path.startsWith("/cp/")) {
				String pkg = null;
				for (Element cp : content.all("cp")) {
					pkg = path.equals("/cp/" + cp.getAttribute("id") + ".apk") ? cp.getAttribute("package") : pkg;
				}
				send(ex, pkg != null ? 200 : 404, "application/vnd.android.package-archive",
						("placeholder app " + pkg).getBytes(StandardCharsets.UTF_8));
				return;
			}
			// the upgrade's package: a placeholder body
			if (path.startsWith("/upgrade/")) {
				send(ex, 200, "application/vnd.android.package-archive", "placeholder package".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (path.startsWith("/speed/")) {
				speedTest(ex, path.substring(7));
				return;
			}
			// n1_a_1 in its plain form, or folded into the path (.../STBindex--Version__...shtml)
			String key = path.startsWith("/vds/STBindex") ? "n1_a_1"
					: path.startsWith("/api/") ? path.substring(5) : req.p("nns_func");
			Function<Req, String> func = funcs.get(key);
			if (func == null) {
				send(ex, 404, "text/plain", ("no such call: " + key).getBytes(StandardCharsets.UTF_8));
				return;
			}
			String reply = func.apply(req);
			if (reply == null) {
				send(ex, 400, "text/plain", ("refused by " + key).getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(ex, 200, reply.startsWith("{") ? "application/json; charset=utf-8" : "text/xml; charset=utf-8",
					reply.getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * A speed test download (data.xml's speed of that id): data as fast as the link takes it, until the
	 * client stops reading or a second past its max_time, so what arrives within max_time is the link's.
	 */
	private void speedTest(HttpExchange ex, String id) throws IOException {
		Element speed = null;
		for (Element s : content.all("speed")) {
			speed = s.getAttribute("id").equals(id) ? s : speed;
		}
		if (speed == null) {
			send(ex, 404, "text/plain", ("no speed test " + id).getBytes(StandardCharsets.UTF_8));
			return;
		}
		long end = System.currentTimeMillis() + (Long.parseLong(speed.getAttribute("max_time")) + 1) * 1000;
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, 0);
		byte[] chunk = new byte[16 * 1024];
		try (OutputStream out = ex.getResponseBody()) {
			while (System.currentTimeMillis() < end) {
				out.write(chunk);
			}
		} catch (IOException e) {
			// the client has stopped reading
		}
	}

	private static void parse(String query, Map<String, String> into) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The placeholder every poster URL gets: a small grey PNG, made once. */
	private synchronized byte[] png() throws IOException {
		if (png == null) {
			BufferedImage image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 9; y++) {
				for (int x = 0; x < 16; x++) {
					image.setRGB(x, y, 0x808080);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			png = out.toByteArray();
		}
		return png;
	}
}
