/*
 * Serves canned HTTP responses from a loopback server on a free port. put maps a request path to a
 * status, content type and body, and any unknown path gets a 404 text body. Every request's path
 * and headers are recorded in thread-safe lists that tests read afterwards. A hold on a path makes
 * the handler write only the first bytes, signal awaitHeld and wait for release before sending the
 * rest. close releases any hold, clears the proxy properties and stops the server, so tests use it
 * in try-with-resources or an @After.
 */
package com.dralalia.terbaikoffline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on this machine for the tests: serves the bodies put under a path and records
 * each request's path and headers; a held response stops half-way until released. It also serves as the HTTP proxy for the app's placeholder
 * feed host (useAsProxy), so the screens' feeds come from here.
 */
final class TestServer implements AutoCloseable {
    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    final List<String> paths = new CopyOnWriteArrayList<>();
    private volatile Hold hold;
    final List<Map<String, List<String>>> headers = new CopyOnWriteArrayList<>();
    private final Map<String, Response> responses = new ConcurrentHashMap<>();
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 picks a free port, and url and useAsProxy read the port actually used.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context on "/" handles every path on the server's own threads, which is why the
        // lists and map are concurrent and the hold is volatile.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(path);
            headers.add(exchange.getRequestHeaders());
            Response response = responses.get(path);
            if (response == null) {
                response = new Response(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().add("Content-Type", response.contentType);
            // The full length is announced first, so a held response is a body the client is still
            // waiting on, not a short one.
            exchange.sendResponseHeaders(response.status, response.body.length);
            // Read once so that a hold set or replaced mid-response cannot change this exchange.
            Hold held = hold;
            try (OutputStream out = exchange.getResponseBody()) {
                // Every request to the held path is held, but once released the latch stays open,
                // so later requests go straight through. After the 10 s wait the rest is written
                // whether or not release was called.
                if (held != null && held.path.equals(path)) {
                    // first must lie between 0 and the body length; holding 10 bytes of a 100-byte
                    // body sends 10 now and 90 after release.
                    out.write(response.body, 0, held.first);
                    out.flush();
                    held.holding.countDown();
                    held.released.await(10, TimeUnit.SECONDS);
                    out.write(response.body, held.first, response.body.length - held.first);
                } else {
                    out.write(response.body);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the rest of the body is then not written.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    TestServer put(String path, String contentType, byte[] body) {
        responses.put(path, new Response(200, contentType, body));
        return this;
    }

    TestServer put(String path, String contentType, String body) {
        return put(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    TestServer put(String path, int status) {
        // A status with an empty body, e.g. put(path, 500).
        responses.put(path, new Response(status, "text/plain", new byte[0]));
        return this;
    }

    private static final class Hold {
        final String path;
        final int first;
        final CountDownLatch holding = new CountDownLatch(1);
        final CountDownLatch released = new CountDownLatch(1);

        Hold(String path, int first) {
            this.path = path;
            this.first = first;
        }
    }

    /** The path's next response stops after its first bytes until release(). */
    TestServer hold(String path, int firstBytes) {
        // Replaces any earlier hold, and the hold stays set until the server closes.
        hold = new Hold(path, firstBytes);
        return this;
    }

    /** Waits until the held response has stopped. */
    void awaitHeld() throws InterruptedException {
        // Fails if no request to the held path reached the hold within 10 s.
        if (!hold.holding.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("no held response");
        }
    }

    void release() {
        if (hold != null) {
            hold.released.countDown();
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Routes the app's plain-HTTP requests to other hosts through this server. */
    TestServer useAsProxy() {
        // These JVM-wide properties send every plain-HTTP connection in the test process through
        // this server, which answers by path alone, whatever host the URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    @Override
    public void close() {
        // Releasing first lets a handler waiting on a hold finish before the server stops.
        release();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
