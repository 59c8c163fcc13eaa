/*
 * STAND-IN for the licence server, which can't be had here: the JDK's HttpServer on 127.0.0.1 at a
 * free port, answering POSTs of {"machine", "email"} on the restore path. It never grants a
 * licence: 400 for a body without both fields, 404 otherwise, each with {"success":false,"error":…}.
 * The app reaches it when the system property valriren.license.url is set to url().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseServer implements AutoCloseable {
    static final String PATH = "/api/v2/license/offline/restore";
    final HttpServer server;

    public LicenseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::restore);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    void restore(HttpExchange exchange) throws IOException {
        int code = 404;
        String error = "No licence for this machine and email";
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!request.has("machine") || !request.has("email")) {
                code = 400;
                error = "machine and email are required";
            }
        } catch (JSONException e) {
            code = 400;
            error = "The body is not JSON";
        }
        byte[] body;
        try {
            body = new JSONObject().put("success", false).put("error", error).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
