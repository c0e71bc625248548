/*
 * Stands in for the album's audio web server, which can't be had: serves the files of a folder
 * over HTTP on localhost, at the port that the track URLs in src/main/res/values/player.xml name,
 * with a content type from each file's extension.
 *
 * Run: java stubs/AudioServer.java <folder>
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AudioServer {
	// the port of the files array's URLs (http://localhost:8765/<name>)
	private static final int PORT = 8765;

	public static void main(String[] args) throws IOException {
		Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				String type = URLConnection.guessContentTypeFromName(file.toString());
				exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
				exchange.sendResponseHeaders(200, Files.size(file));
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file, out);
				}
			}
			exchange.close();
			System.out.println(exchange.getResponseCode() + " " + exchange.getRequestURI());
		});
		server.start();
		System.out.println("Serving " + folder + " at http://localhost:" + PORT + "/");
	}
}
