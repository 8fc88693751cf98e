/*
 * Stand-in for the vendor's firmware update server, used by tests: serves on 127.0.0.1 (free port)
 * the update manifest that FirmwareUpdate.parse reads, an enclosure naming version, length and
 * Ed25519 signature, and at the URL it names a firmware zip holding firmware.xml (the OtaManifest
 * format, version only, so every pattern stays ".*") and firmware.bin. All content is built from
 * the caller's version, firmware and signature, written as given. Point the updater at it with
 * System.setProperty("airid.updateUrl", server.manifestUrl()).
 */
package stubs.ota;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateServer implements AutoCloseable {
    private final HttpServer http;
    private final byte[] zip;

    private UpdateServer(HttpServer http, byte[] zip) {
        this.http = http;
        this.zip = zip;
    }

    public static UpdateServer start(String version, byte[] firmware, String signature) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("firmware.xml"));
            out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<manifest>\n    <version>" + version
                    + "</version>\n</manifest>\n").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("firmware.bin"));
            out.write(firmware);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        UpdateServer server = new UpdateServer(http, bytes.toByteArray());
        String manifest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:sparkle=\"http://www.andymatuschak.org/xml-namespaces/sparkle\">\n"
                + "<channel><item>\n<enclosure url=\"" + server.url("/firmware.zip") + "\" length=\"" + server.zip.length
                + "\" sparkle:version=\"" + version + "\" sparkle:edSignature=\"" + signature
                + "\" type=\"application/octet-stream\"/>\n</item></channel>\n</rss>\n";
        serve(http, "/manifest.xml", manifest.getBytes(StandardCharsets.UTF_8));
        serve(http, "/firmware.zip", server.zip);
        http.start();
        return server;
    }

    private static void serve(HttpServer http, String path, byte[] body) {
        http.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    public String manifestUrl() {
        return url("/manifest.xml");
    }

    /** The zip served at the manifest's URL. */
    public byte[] zip() {
        return zip.clone();
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
