// Stand-in for the face verification server, which can't be had here. It takes
// POST /{projectId}/{firstImageSize}, splits the body at firstImageSize and answers 200 with a
// plain-text line naming the project and the two sizes when both parts are JPEG images, else 400.
// Start it with: java -cp target/classes faceserver.FaceServer [port]   (default 8090)
package faceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class FaceServer {
    private final HttpServer server;
    private volatile byte[] lastBody;

    public FaceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The body of the last request, as received. */
    public byte[] getLastBody() {
        return lastBody;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        lastBody = body;
        String[] parts = exchange.getRequestURI().getPath().split("/");
        int status = 400;
        String reply = "bad request";
        if ("POST".equals(exchange.getRequestMethod()) && parts.length == 3) {
            try {
                int first = Integer.parseInt(parts[2]);
                if (first > 0 && first < body.length && isJpeg(body, 0, first) && isJpeg(body, first, body.length)) {
                    status = 200;
                    reply = "verified " + parts[1] + ": images of " + first + " and " + (body.length - first) + " bytes";
                }
            } catch (NumberFormatException e) {
                reply = "bad image size";
            }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static boolean isJpeg(byte[] data, int from, int to) {
        return to - from >= 4 && (data[from] & 0xFF) == 0xFF && (data[from + 1] & 0xFF) == 0xD8
                && (data[to - 2] & 0xFF) == 0xFF && (data[to - 1] & 0xFF) == 0xD9;
    }

    public static void main(String[] args) throws IOException {
        FaceServer faceServer = new FaceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("face server listening on port " + faceServer.getPort());
    }
}
