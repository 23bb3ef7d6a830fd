/*
 * Runs the JDK's built-in HTTP server on the loopback address for tests to fetch from. handle maps
 * a path to any handler, answer maps it to a fixed 200 reply, and url builds the address for a
 * path. A path with no context gets the server's own 404.
 */
package com.obrenor.ammandevotionalsongs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * An HTTP server on 127.0.0.1 for the tests: each path answers with its content type, headers
 * and body, or with a handler of the test's own.
 */
final class Server implements AutoCloseable {
	private final HttpServer http;

	Server() throws IOException {
		// Port 0 takes a free port, which url reads back.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	Server handle(String path, HttpHandler handler) {
		http.createContext(path, handler);
		return this;
	}

	// headers: name, value, name, value...
	Server answer(String path, String type, byte[] body, String... headers) {
		return handle(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// A trailing name without a value is ignored.
			for (int i = 0; i + 1 < headers.length; i += 2) {
				exchange.getResponseHeaders().set(headers[i], headers[i + 1]);
			}
			// With a zero-length body, the JDK server uses chunked encoding instead of sending no
			// body.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	public void close() {
		// Stops at once, without waiting for open exchanges.
		http.stop(0);
	}
}
