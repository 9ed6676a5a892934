/*
 * Firmware server stand-in for the vendor's web server: serves index.json, the firmware files and
 * the reset-defaults files from a folder (stubs/firmware) on 127.0.0.1. "${base}" in a served text
 * file becomes this server's address, so the index's links point back at it. start() points the
 * app's firmware index setting (the system property firmware.index.url) at it.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirmwareServer {
    private final HttpServer server;
    private final File folder;
    public final String base;
    private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());

    public FirmwareServer(String folderPath) throws IOException {
        folder = new File(folderPath);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            File file = new File(folder, path.substring(1));
            byte[] body;
            int status = 200;
            if (!path.contains("..") && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                if (path.endsWith(".json") || path.endsWith(".txt")) {
                    body = new String(body, StandardCharsets.UTF_8).replace("${base}", base)
                            .getBytes(StandardCharsets.UTF_8);
                }
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public FirmwareServer start() {
        server.start();
        System.setProperty("firmware.index.url", base + "/index.json");
        return this;
    }

    /** The setting keeps pointing here, so a later request is refused rather than sent elsewhere. */
    public void stop() {
        server.stop(0);
    }

    public List<String> requested() {
        return new ArrayList<>(requested);
    }
}
