// Stand-in for the Paper server (a host program) written so ZendaLor can run here: a Discord webhook endpoint.
package standin.discord;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Listens on 127.0.0.1, prints each POSTed JSON body on one line and answers 204.
 * Usage: {@code java standin.discord.WebhookEndpoint PORT}.
 */
public final class WebhookEndpoint {

    private WebhookEndpoint() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = start(port);
        System.out.println("[discord] listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the endpoint (port 0 picks a free one); stop it with {@code server.stop(0)}. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange; InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                    System.out.println("[discord] " + exchange.getRequestURI().getPath() + " " + body);
                    System.out.flush();
                    exchange.sendResponseHeaders(204, -1);
                } else {
                    exchange.sendResponseHeaders(405, -1);
                }
            }
        });
        server.start();
        return server;
    }
}
