/*
 * The HTTP plumbing that the server stand-ins share: a server on 127.0.0.1 at a free port, and the
 * parsing of URL-encoded forms and query strings. Part of the stand-ins, not of the app.
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class Loopback {

	/** Answers one request. */
	public interface Handler {
		void handle(HttpExchange exchange) throws Exception;
	}

	/** Answers a request whose handler threw, with the stand-in's own 500 response. */
	public interface Failure {
		void answer(HttpExchange exchange, Exception e) throws IOException;
	}

	private Loopback() {
	}

	/**
	 * Starts a server for path on a free loopback port. An exception of the handler is printed and
	 * answered by failure; each exchange is closed. With a thread name, requests run on a pool of
	 * daemon threads of that name, else on the server's own thread.
	 */
	public static HttpServer serve(String path, Handler handler, Failure failure, String threads) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			try {
				handler.handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				failure.answer(exchange, e);
			} finally {
				exchange.close();
			}
		});
		if (threads != null) {
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, threads);
				t.setDaemon(true);
				return t;
			}));
		}
		server.start();
		return server;
	}

	/** Adds the pairs of a form or query string (null or empty for none) to into, decoded. */
	public static void parseForm(String form, Map<String, String> into) {
		if (form == null) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}
}
