/*
 * Stand-in network for runs and tests: the app's outside hosts (the relay, the update feeds, the
 * helpdesk server) are served on this machine. One HTTPS server on 127.0.0.1 answers every
 * registered host name with a self-signed certificate made by keytool for those names, and a
 * CONNECT proxy on 127.0.0.1 tunnels "host:443" to it. The JVM is pointed at the proxy
 * (https.proxyHost/https.proxyPort, which the app's unpinned connections honour) and trusts the
 * certificate; the app's origins stay as the code names them. Unknown hosts are refused.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class Hosts {
    /** Every host name that a stand-in may serve; the certificate names them all. */
    static final String[] NAMES = {"relay.pcmonitor.example", "feed-one.example", "feed-two.example", "api.example"};
    private static final char[] PASSWORD = "standin".toCharArray();
    private static Hosts running;

    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private final ServerSocket proxy;

    /** Starts the network once per class loader and points this JVM at it. */
    public static synchronized Hosts start() throws Exception {
        if (running == null) running = new Hosts();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(running.proxy.getLocalPort()));
        return running;
    }

    /** Serves host with handler, replacing an earlier one. */
    public void serve(String host, HttpHandler handler) {
        handlers.put(host, handler);
    }

    private Hosts() throws Exception {
        KeyStore store = keyStore();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(keys.getKeyManagers(), null, null);
        SSLContext clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.setExecutor(Executors.newCachedThreadPool(daemon("standin-https")));
        server.createContext("/", this::dispatch);
        server.start();
        proxy = new ServerSocket(0, 50, loopback);
        Thread accept = daemon("standin-proxy").newThread(this::acceptLoop);
        accept.start();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        HttpHandler handler = handlers.get(host);
        try {
            if (handler == null) send(exchange, 502, "{\"detail\":\"no stand-in for " + host + "\"}");
            else handler.handle(exchange);
        } catch (RuntimeException error) {
            send(exchange, 500, "{\"detail\":\"" + error + "\"}");
        } finally {
            exchange.close();
        }
    }

    /** Sends a JSON (or other) body with the given status. */
    public static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    private void acceptLoop() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                daemon("standin-tunnel").newThread(() -> tunnel(client)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Answers one CONNECT for a served host and pipes the bytes to the HTTPS server. */
    private void tunnel(Socket client) {
        try (Socket in = client) {
            InputStream input = in.getInputStream();
            String head = readHead(input);
            String[] request = head.split("\r\n")[0].split(" ");
            String target = request.length > 1 ? request[1] : "";
            String host = target.replaceFirst(":\\d+$", "");
            OutputStream output = in.getOutputStream();
            if (!request[0].equals("CONNECT") || !target.endsWith(":443") || !handlers.containsKey(host)) {
                output.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
                output.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                output.flush();
                Thread back = daemon("standin-pipe").newThread(() -> pipe(upstream, in));
                back.start();
                pipe(in, upstream);
                back.join();
            }
        } catch (Exception ignored) {
            // The client went away.
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            // One side closed.
        }
    }

    private static String readHead(InputStream input) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int b; (b = input.read()) >= 0 && head.size() < 8192; ) {
            head.write(b);
            if (head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) break;
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    /** The stand-ins' key and certificate, made once with the JDK's keytool under target/. */
    private static KeyStore keyStore() throws Exception {
        File file = new File("target/standin/standin.p12");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            StringBuilder names = new StringBuilder();
            for (String name : NAMES) names.append(names.length() == 0 ? "SAN=" : ",").append("dns:").append(name);
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in", "-ext", names.toString(), "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) { store.load(in, PASSWORD); }
        return store;
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
