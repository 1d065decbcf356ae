package vessel.utils;

import com.obvimex.design.Callback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The link to the design server: a TCP socket to the address in the system property
 * design.server (host:port, default localhost:8025) that carries one JSON object a line, UTF-8,
 * both ways. The first line out is the connect event; every line in goes to the callback.
 */
public final class ServerConnection {

    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Messages wait here until a connection is open to send them, in order.
     */
    private static final BlockingDeque<JSONObject> queue = new LinkedBlockingDeque<JSONObject>();

    private final String connectLine;
    private final Callback callback;
    private Socket socket;
    /**
     * Counts armed timeouts; a timeout closes the connection only while it is the latest one.
     */
    private int timeouts = 0;

    public ServerConnection(String secretKey, JSONObject deviceInfo, Callback callback) throws JSONException {
        JSONObject connect = new JSONObject();
        connect.put("event_type", "connect");
        connect.put("secret_key", secretKey);
        connect.put("device", deviceInfo);
        this.connectLine = connect.toString();
        this.callback = callback;
        connect();
    }

    public static void enqueueMessage(JSONObject message) {
        // Never refused, as the deque is unbounded. Being static, it keeps messages across
        // connections and reconnects.
        queue.offer(message);
    }

    /**
     * Cancels a pending timeout and connects again if the connection has closed.
     */
    public synchronized void retry() {
        // Makes any armed timeout's number stale, so it no longer closes.
        timeouts++;
        // Also reconnects after a failed connect, since receive closes the socket whenever it
        // ends.
        if (socket.isClosed()) {
            connect();
        }
    }

    /**
     * Closes the connection after the timeout unless retry() comes first.
     */
    public synchronized void armTimeout() {
        // For example, arming makes the count 3 and a retry makes it 4; the timeout, holding 3,
        // then does nothing.
        final int armed = ++timeouts;
        new DelayedAction(TIMEOUT_MILLIS) {
            @Override
            public void execute() {
                synchronized (ServerConnection.this) {
                    if (armed == timeouts) {
                        close(socket);
                    }
                }
            }
        }.schedule();
    }

    private synchronized void connect() {
        final Socket socket = new Socket();
        // Each connection has its own socket, so the finally of an old thread never closes a newer
        // one.
        this.socket = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive(socket);
            }
        }, "vessel-connection").start();
    }

    private void receive(final Socket socket) {
        try {
            String address = System.getProperty("design.server", "localhost:8025");
            // The address must have a colon before the port; lastIndexOf splits "localhost:8025"
            // into localhost and 8025.
            int colon = address.lastIndexOf(':');
            socket.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))));
            final Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            // Written before the sender starts, so the connect line is always first.
            out.write(connectLine + "\n");
            out.flush();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    send(socket, out);
                }
            }, "vessel-sender").start();

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                callback.onResult(line);
            }
        } catch (IOException e) {
            AppLog.log(e);
        } finally {
            close(socket);
        }
    }

    /**
     * Sends queued messages while the socket is open; one that fails goes back to the front.
     */
    private static void send(Socket socket, Writer out) {
        while (!socket.isClosed()) {
            JSONObject message;
            try {
                // The timeout lets the loop notice a closed socket within 200 ms.
                message = queue.poll(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (message == null) {
                continue;
            }
            try {
                out.write(message.toString() + "\n");
                out.flush();
            } catch (IOException e) {
                // Back at the front, so the next connection sends it first, in its old order.
                queue.offerFirst(message);
                return;
            }
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            AppLog.log(e);
        }
    }
}
