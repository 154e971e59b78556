// Stand-in for the podcast's web server, which can't be had here: a JDK HttpServer on 127.0.0.1
// that serves a folder's files by the request's path, whatever host the request names (the app
// reaches it as an HTTP proxy), and answers 404 for a file that is not there.
package podcastserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class PodcastServer {
	private final HttpServer server;

	public PodcastServer(Path root) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> serve(root, exchange));
		server.start();
	}

	/** Sends the app's http requests here, as a proxy, from now on. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	public void stop() {
		server.stop(0);
	}

	private static void serve(Path root, HttpExchange exchange) throws IOException {
		Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
		if (!Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, Files.size(file));
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file, out);
			}
		}
		exchange.close();
	}
}
