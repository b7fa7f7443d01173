/*
 * Runs a JDK HttpServer on the loopback address, on a port the system picks, with handlers added
 * per path, and builds URLs for them. serve answers with a fixed status, type and body. slowly
 * streams part of a large body and holds the rest until released is counted down, so a test can
 * catch a download midway. close releases any held answer before stopping the server, so a handler
 * thread does not wait out its ten seconds.
 */
package com.nordeto.ushermusicofalbum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Test helper: an HTTP server on this machine's loopback address. */
final class LoopbackServer implements AutoCloseable {

    /** Lets the slow answers finish; counted down on close. */
    final CountDownLatch released = new CountDownLatch(1);
    private final HttpServer server;

    LoopbackServer() throws IOException {
        // Port 0 asks the system for a free port, which url reads back; a backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each request its own thread, so an answer blocked in slowly does not
        // hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    void handle(String path, HttpHandler handler) {
        // Contexts match by path prefix, so a handler on "/" also answers every path that has no
        // context of its own.
        server.createContext(path, handler);
    }

    void serve(String path, int status, String type, byte[] body) {
        handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Sending the body length up front makes the answer use Content-Length rather than
            // chunks.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Answers 3 MiB of audio: 2 MiB at once, the rest once released. */
    void slowly(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // The declared 3 MiB length lets the client report 2 MiB of 3 MiB while the rest is held.
        exchange.sendResponseHeaders(200, 3 * 1024 * 1024);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(new byte[2 * 1024 * 1024]);
            out.flush();
            // If released is never counted down, the remaining 1 MiB is still written after ten
            // seconds.
            released.await(10, TimeUnit.SECONDS);
            out.write(new byte[1024 * 1024]);
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    @Override
    public void close() {
        released.countDown();
        server.stop(0);
    }
}
