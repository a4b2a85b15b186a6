/*
 * Stand-in for the temp server, the file store of the same system that is not to be had here.
 * Not the real server: it keeps files in memory only. POST to / with the file as body answers
 * with a new identifier; GET /<identifier> gives the body back, 404 for one it does not hold.
 * Start: java stubs/TempServerStub.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempServerStub {

    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", TempServerStub::handle);
        server.start();
        System.out.println("Temp server stand-in listening on port " + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            String id = UUID.randomUUID().toString();
            files.put(id, exchange.getRequestBody().readAllBytes());
            body = id.getBytes(StandardCharsets.UTF_8);
        } else {
            body = files.get(exchange.getRequestURI().getPath().substring(1));
            if (body == null) {
                status = 404;
                body = new byte[0];
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
