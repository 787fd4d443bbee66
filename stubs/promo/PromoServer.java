/*
 * Stand-in for the promo catalog server (promo.example), which cannot be
 * reached here. Serves files from a local folder by request path on
 * 127.0.0.1; useAsProxy() makes java.net.URL send plain http through it,
 * so http://promo.example/content/catalog/... is answered from
 * <root>/content/catalog/...
 */
package promo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public final class PromoServer {
	private final File root;
	private final HttpServer server;

	private PromoServer(File root, HttpServer server) {
		this.root = root;
		this.server = server;
	}

	/** Starts serving {@code root} on 127.0.0.1:{@code port} (0 = any free port). */
	public static PromoServer start(File root, int port) throws IOException {
		HttpServer http = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		PromoServer s = new PromoServer(root.getCanonicalFile(), http);
		http.createContext("/", s::handle);
		http.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Routes java.net.URL's plain-http traffic (any host) through this server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		System.setProperty("http.nonProxyHosts", "");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			// A proxied request carries an absolute URI; only its path matters.
			String path = URI.create(ex.getRequestURI().toString()).getPath();
			File f = path == null ? null : new File(root, path).getCanonicalFile();
			boolean ok = f != null && f.isFile()
					&& f.getPath().startsWith(root.getPath() + File.separator)
					&& ("GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod()));
			if (!ok) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = Files.readAllBytes(f.toPath());
			String name = f.getName().toLowerCase();
			String type = name.endsWith(".xml") ? "text/xml; charset=utf-8"
					: name.endsWith(".png") ? "image/png" : "application/octet-stream";
			ex.getResponseHeaders().set("Content-Type", type);
			if ("HEAD".equals(ex.getRequestMethod())) {
				ex.sendResponseHeaders(200, -1);
				return;
			}
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} finally {
			ex.close();
		}
	}
}
