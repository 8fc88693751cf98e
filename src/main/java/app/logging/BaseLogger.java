/*
 * Writes log lines to android.util.Log while enabled and, once connect has been called, also
 * sends each line to a remote log viewer over TCP (TLS when useSSL is set). Sending runs on its
 * own thread, so logging never waits for the network.
 */
package app.logging;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocketFactory;

public class BaseLogger {
    private static final String TAG = "BaseLogger";

    protected final Context context;
    private volatile boolean enabled;
    private volatile BlockingQueue<String> remote;

    public BaseLogger(Context context) {
        this.context = context;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Connects to the viewer at host:port; lines logged from now on are sent there. A failed
     * connection is logged and the lines then go to Log only.
     */
    public void connect(String host, int port, boolean useSSL) {
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        remote = queue;
        Thread sender = new Thread(() -> {
            try (Socket socket = useSSL ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port)) {
                OutputStream out = socket.getOutputStream();
                while (remote == queue) {
                    out.write((queue.take() + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                Log.w(TAG, "Log viewer " + host + ":" + port + " unavailable: " + e);
            } finally {
                if (remote == queue) remote = null;
            }
        }, TAG);
        sender.setDaemon(true);
        sender.start();
    }

    protected void print(String tag, int priority, String message) {
        if (!enabled) return;
        Log.println(priority, tag, message);
        BlockingQueue<String> queue = remote;
        if (queue != null) queue.add(priority + " " + tag + ": " + message);
    }

    protected void printWithSource(String fileName, int line, String method, String tag, int priority, String message) {
        print(tag, priority, "(" + fileName + ":" + line + ") " + method + " " + message);
    }

    protected void logMark(String message) {
        print(TAG, Log.INFO, "---------- " + message + " ----------");
    }
}
