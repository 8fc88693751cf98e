/*
 * Stand-in for the remote log viewer, the desktop program that BaseLogger.connect sends log lines
 * to. It listens on 127.0.0.1 at the given port (the library uses 50007), over TLS when asked, as
 * the library connects with useSSL set; its certificate is a self-signed one that keytool makes for
 * each run, and trustContext() gives the SSL context a client needs to accept it. Each line
 * received is printed and kept for lines().
 */
package stubs.viewer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class LogViewer implements AutoCloseable {
    private static final char[] PASSWORD = "viewer".toCharArray();

    private final ServerSocket server;
    private final SSLContext trust;
    private final List<String> lines = new ArrayList<>();

    private LogViewer(ServerSocket server, SSLContext trust) {
        this.server = server;
        this.trust = trust;
        Thread accept = new Thread(this::accept, "LogViewer");
        accept.setDaemon(true);
        accept.start();
    }

    public static LogViewer start(int port, boolean useSSL) throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        if (!useSSL) return new LogViewer(new ServerSocket(port, 5, local), null);
        File file = File.createTempFile("viewer", ".p12");
        file.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "viewer", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "viewer").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD);
        }
        file.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trusts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trusts.init(store);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);
        SSLContext trust = SSLContext.getInstance("TLS");
        trust.init(null, trusts.getTrustManagers(), null);
        return new LogViewer(serverContext.getServerSocketFactory().createServerSocket(port, 5, local), trust);
    }

    /** The client context that accepts this viewer's certificate (null without TLS). */
    public SSLContext trustContext() {
        return trust;
    }

    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> read(socket), "LogViewer-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket socket) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                System.out.println("[viewer] " + line);
                synchronized (this) {
                    lines.add(line);
                }
            }
        } catch (IOException ignored) {
            // the logger went away
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
