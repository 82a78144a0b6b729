/*
 * Stand-in for the game's server: a small HTTP server on the port of Config.HTTP_URL that answers
 * gateway.php: file=getPush with the push text it was given, file=getStatus with the status it was
 * given ("1" unless told "0"), file=black_user with "ok". It prints and keeps each request.
 * On the test class path only, not in the app.
 */
package gameserver;

import com.evnolin.klrzc.dk.Config;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
	public static volatile String push = "";
	public static volatile String status = "1";
	public static final List<String> requests = new CopyOnWriteArrayList<>();
	private static final Pattern FILE = Pattern.compile("[?&]file=(\\w+)");
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		URI base = URI.create(Config.HTTP_URL);
		server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
		server.createContext(base.getPath() + "gateway.php", exchange -> {
			String request = exchange.getRequestURI().toString();
			System.out.println("game server: " + request);
			requests.add(request);
			Matcher file = FILE.matcher(request);
			String answer = null;
			if (file.find()) {
				switch (file.group(1)) {
					case "getPush": answer = push; break;
					case "getStatus": answer = status; break;
					case "black_user": answer = "ok"; break;
					default: break;
				}
			}
			byte[] body = (answer == null ? "unknown request" : answer).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}
}
