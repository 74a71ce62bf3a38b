// Stand-in for the app's backend, a server that can't be had here: a small HTTP server on
// 127.0.0.1 that takes the sync service's log batches and refreshes its token. It holds its lock
// while it answers, so a caller that holds it keeps the next request waiting.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Backend {
    private String token;
    private String refreshHash;
    private HttpServer server;

    /** The bodies of the save-log requests it accepted, and the user_id of each refresh it granted. */
    public final List<String> accepted = new ArrayList<String>();
    public final List<String> refreshedUsers = new ArrayList<String>();

    public Backend(String token, String refreshHash) {
        this.token = token;
        this.refreshHash = refreshHash;
    }

    /** Starts the server on a free port of 127.0.0.1 and returns that port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/nearable/save-log", this::saveLog);
        server.createContext("/api/api/refresh-token", this::refreshToken);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void saveLog(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean valid = token.equals(exchange.getRequestHeaders().getFirst("Authorization"));
        if (valid) {
            accepted.add(body);
        }
        answer(exchange, valid ? 200 : 406, "");
    }

    private synchronized void refreshToken(HttpExchange exchange) throws IOException {
        if (!refreshHash.equals(exchange.getRequestHeaders().getFirst("refresh-token"))) {
            answer(exchange, 401, "");
            return;
        }
        refreshedUsers.add(exchange.getRequestHeaders().getFirst("user_id"));
        token = UUID.randomUUID().toString();
        refreshHash = UUID.randomUUID().toString();
        answer(exchange, 200, String.format("{\"user_token_id\":\"%s\",\"refresh_hash\":\"%s\"}", token, refreshHash));
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
