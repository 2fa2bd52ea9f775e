// Stand-in of the app's content/user server: one HTTP server on 127.0.0.1 that answers the address book (n1_a_1) and each API call by its nns_func.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
	private byte[] png;

	/** One request: its path, its query and form parameters and the base URL it reached us by. */
	static final class Req {
		final String path;
		final String base;
		final Map<String, String> params;

		Req(String path, String base, Map<String, String> params) {
			this.path = path;
			this.base = base;
			this.params = params;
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
			Req req = new Req(path, "http://" + (host != null ? host : "127.0.0.1:" + port()), params);

			if (path.startsWith("/img/")) {
				send(ex, 200, "image/png", png());
				return;
			}
			if (path.startsWith("/media/")) {
				send(ex, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (path.startsWith("/speed/")) {
				send(ex, 200, "application/octet-stream", new byte[64 * 1024]);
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
			send(ex, 200, reply.startsWith("{") ? "application/json; charset=utf-8" : "text/xml; charset=utf-8",
					reply.getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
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
