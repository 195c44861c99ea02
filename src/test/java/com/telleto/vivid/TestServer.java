/*
 * Records each request, then answers it from a route table keyed by path. Both the table and the
 * request list are concurrent collections, because the server's handler thread writes to them
 * while the test thread reads. Routes can be added after start. The system picks the port, so
 * callers build addresses with url.
 */
package com.telleto.vivid;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small HTTP server on 127.0.0.1 for tests: each path answers with a set status, type and body,
 * and every request is kept as "METHOD path" with its headers and body.
 */
public class TestServer implements AutoCloseable {
    public static class Request {
        public String method, path, body;
        public Map<String, List<String>> headers;
    }

    final HttpServer server;
    /**
     * Each value is {Integer status, String content type or null, byte[] body}, exactly as answer
     * stores them.
     */
    final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Request r = new Request();
            r.method = exchange.getRequestMethod();
            // The recorded path is the full request URI, query included, but routes match on the
            // path alone.
            r.path = exchange.getRequestURI().toString();
            r.headers = exchange.getRequestHeaders();
            r.body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            requests.add(r);
            Object[] route = routes.get(exchange.getRequestURI().getPath());
            int status = route == null ? 404 : (Integer) route[0];
            byte[] body = route == null ? new byte[0] : (byte[]) route[2];
            if (route != null && route[1] != null)
                exchange.getResponseHeaders().set("Content-Type", (String) route[1]);
            boolean head = r.method.equals("HEAD");
            // A length of -1 means no body: a HEAD request or an empty answer sends none, and any
            // other answer declares its exact length.
            exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
            if (!head && body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public TestServer answer(String path, int status, String contentType, byte[] body) {
        routes.put(path, new Object[]{status, contentType, body});
        return this;
    }

    public TestServer answer(String path, String contentType, String body) throws IOException {
        return answer(path, 200, contentType, body.getBytes("UTF-8"));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }


    @Override
    public void close() {
        server.stop(0);
    }
}
