/*
 * Stand-in for the Widevine provisioning and licence servers: an HTTP server on 127.0.0.1 whose
 * answer to a request is computed from that request (answer), which ShadowMediaDrm checks.
 * Starting it points the device's provisioning URL and the library's licence URL at it.
 */
package widevine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WidevineServer {
    public static final String PROVISIONING_URL = "widevine.provisioningUrl";
    public static final String LICENSE_URL = "ai.nreal.protect.session.licenseUrl";

    private final HttpServer server;

    public WidevineServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The provisioning request comes in the query, the licence request in the body.
        server.createContext("/provisioning", exchange -> reply(exchange, "provisioning",
                exchange.getRequestURI().getRawQuery().replaceFirst(".*signedRequest=", "").getBytes()));
        server.createContext("/license", exchange -> reply(exchange, "license",
                exchange.getRequestBody().readAllBytes()));
        server.start();
        System.setProperty(PROVISIONING_URL, url("/provisioning?key=device"));
        System.setProperty(LICENSE_URL, url("/license?video_id=test"));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** The answer that this server gives, and the device accepts, for a request to a path. */
    public static byte[] answer(String path, byte[] request) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(path.getBytes());
            return digest.digest(request);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, String path, byte[] request) throws IOException {
        byte[] body = answer(path, request);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
