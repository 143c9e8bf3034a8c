package com.caldalin.android.tracking;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Tracking server for the tests: records each request URI and answers with the planned status. */
final class RecordingServer implements AutoCloseable {
    private final HttpServer server;
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    /** Statuses to answer in turn; 200 once they are used up. */
    final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<Integer>();
    /** Milliseconds to hold the next answer back. */
    volatile long stall;

    RecordingServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The stall delays one answer only. It is cleared before sleeping, so later requests
            // answer at once.
            long wait = stall;
            stall = 0;
            // The request is recorded before the stall, so next() sees it even if the client times
            // out.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                    + "?" + exchange.getRequestURI().getRawQuery());
            Integer status = statuses.poll();
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Length -1 sends no body.
            exchange.sendResponseHeaders(status == null ? 200 : status, -1);
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The next request, or null when none arrives within the given seconds. */
    String next(int seconds) throws InterruptedException {
        return requests.poll(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
