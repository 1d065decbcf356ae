/*
 * Stand-in for the design server, which can't be had here: a small console server that plays the
 * designer's side of a design session. It takes the library's connection on localhost (a newer
 * one replaces an older one), prints every line the library sends, with a snapshot's base64 image
 * shown as its length only, and sends every line typed on standard input to the library as it is.
 *
 * Start: java stubs/DesignServer.java [port]   (default 8025)
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DesignServer {

    private static final Pattern IMAGE = Pattern.compile("\"image\":\"([^\"]*)\"");

    private static Socket client;
    private static PrintWriter toClient;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8025;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("design server listening on localhost:" + port);
        Thread console = new Thread(DesignServer::console, "console");
        console.setDaemon(true);
        console.start();
        while (true) {
            Socket socket = server.accept();
            synchronized (DesignServer.class) {
                if (client != null) {
                    client.close();
                }
                client = socket;
                toClient = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            }
            System.out.println("library connected from " + socket.getRemoteSocketAddress());
            new Thread(() -> receive(socket), "receive").start();
        }
    }

    private static void receive(Socket socket) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("< " + shortenImage(line));
            }
        } catch (IOException e) {
            // the connection was closed or replaced
        }
        System.out.println("connection closed");
    }

    /** Replaces the base64 screenshot by its length, so the view tree stays readable. */
    static String shortenImage(String line) {
        Matcher m = IMAGE.matcher(line);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            int length = m.group(1).replace("\\", "").length();
            m.appendReplacement(out, Matcher.quoteReplacement("\"image\":\"<" + length + " base64 chars>\""));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static void console() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                synchronized (DesignServer.class) {
                    if (toClient == null) {
                        System.out.println("no library connected yet");
                    } else {
                        toClient.println(line);
                        System.out.println("> sent");
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("console closed: " + e);
        }
    }
}
