/*
 * Any request to any path is read as a URL-encoded form, kept in logins and answered 200 with a
 * refusal naming the escaped username; port 0 binds a free port that port() reports.
 */
package accountserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the account server: refuses each login, as the subscription check stays in force; never "1".
 * Start: java stubs/server/accountserver/AccountServer.java [port], 8099 by default as config_url expects.
 */
public class AccountServer {

    public final List<Map<String, String>> logins = new CopyOnWriteArrayList<>();
    public final HttpServer server;

    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] field = pair.split("=", 2);
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                        field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
            }
            logins.add(form);
            String pin = form.getOrDefault("username", "").replace("\\", "\\\\").replace("\"", "\\\"");
            byte[] body = ("{\"response_code\":\"0\",\"message\":\"No active subscription for PIN " + pin + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Account server stand-in on http://localhost:" + server.port() + "/login");
    }
}
