package com.drarimex.photodownloader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The Graph as the tests play it, on 127.0.0.1: each request gets the answer of the first key
 * (in the order given) that its decoded path and parameters contain, else 404; the photos it
 * lists are served from the same server.
 */
public class GraphServer {

	final List<String> requests = new CopyOnWriteArrayList<>();
	private final CountDownLatch held = new CountDownLatch(1);
	private final Map<String, Object[]> answers = Collections.synchronizedMap(new LinkedHashMap<>());
	private final HttpServer server;

	GraphServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String query = exchange.getRequestMethod().equals("POST")
					? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
					: exchange.getRequestURI().getRawQuery();
			String request = exchange.getRequestURI().getPath() + "?" + URLDecoder.decode(query == null ? "" : query, StandardCharsets.UTF_8);
			requests.add(request);
			Object[] answer = new Object[] {404, "{}".getBytes(), false};
			synchronized (answers) {
				for (Map.Entry<String, Object[]> entry : answers.entrySet())
					if (request.contains(entry.getKey())) {
						answer = entry.getValue();
						break;
					}
			}
			byte[] body = (byte[]) answer[1];
			exchange.sendResponseHeaders((Integer) answer[0], body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < body.length; i += 1024) {
					out.write(body, i, Math.min(1024, body.length - i));
					out.flush();
					if ((Boolean) answer[2])
						held.await(20, TimeUnit.SECONDS);
				}
			} catch (IOException | InterruptedException e) {
				// the app hung up: a cancelled or paused download
			}
		});
		server.start();
		System.setProperty("facebook.graph.url", url(""));
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Answers JSON written with single quotes for double ones. */
	GraphServer answer(String key, String json) {
		return answer(key, 200, json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
	}

	GraphServer answer(String key, int status, byte[] body) {
		answers.put(key, new Object[] {status, body, false});
		return this;
	}

	/** Answers 64 KiB, holding all but the first KiB back until release(). */
	GraphServer answerHeld(String key) {
		answers.put(key, new Object[] {200, new byte[65536], true});
		return this;
	}

	void release() {
		held.countDown();
	}

	/** The requests whose path and parameters contain the key. */
	List<String> requested(String key) {
		return requests.stream().filter(r -> r.contains(key)).collect(Collectors.toList());
	}

	void stop() {
		server.stop(0);
	}
}
