/*
 * Checks that PictureFileItem fetches its content from the URL it is given. A local HTTP server on
 * a free port serves fixed bytes, and a path with no handler, which gets a 404, must make
 * construction fail with IOException.
 */
package kd.bos.org.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.org.OrgTestData;

class PictureFileItemTest {

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
    }

    @Test
    void contentIsReadFromTheUrl() throws IOException {
        byte[] picture = "头像图片".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port; the actual port is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.png", exchange -> {
            // The declared length equals the number of bytes written, so the client reads the
            // whole body.
            exchange.sendResponseHeaders(200, picture.length);
            exchange.getResponseBody().write(picture);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            PictureFileItem item = new PictureFileItem("p.png", "/t1/a1/p.png", base + "/p.png");
            assertArrayEquals(picture, item.getInputStream().readAllBytes());
            // The failure comes from the constructor, so the URL is already fetched when the item
            // is built.
            assertThrows(IOException.class, () -> new PictureFileItem("x.png", "/x.png", base + "/none.png"));
        } finally {
            // Stopping the server in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }
}
