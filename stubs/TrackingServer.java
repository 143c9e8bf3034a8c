// Stand-in for the Caldalin tracking server, which cannot be had here.
// It listens on 127.0.0.1 at the given port, answers every request with 200 and an empty body,
// and prints each request's method, path and query on one line.
// Run: java stubs/TrackingServer.java 8080

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class TrackingServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                    + (query == null ? "" : "?" + query));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Tracking stand-in listening on 127.0.0.1:" + port);
    }
}
