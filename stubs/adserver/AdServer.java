// Stand-in for the ad server (an outside server): serves the files of stubs/adserver/game_ad/ under
// /game_ad/ on loopback. Start: java stubs/adserver/AdServer.java [port]; point the app at it with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
package adserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AdServer {
	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/game_ad/", exchange -> {
			File f = new File("stubs/adserver", exchange.getRequestURI().getPath());
			byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
			exchange.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("ad server on 127.0.0.1:" + server.getAddress().getPort());
	}
}
