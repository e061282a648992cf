/*
 * Stand-in server (not app code): one small JDK-only server on a loopback address that answers for the
 * hosts the app names (config.example, files.scanapp.example, barcode.scanapp.example, push.example, ...).
 * The hosts file that the build writes points those names at -Dstub.ip, and the trust store holds this
 * server's self-signed certificate (pom.xml, README). Each area's endpoints live in a file of their own
 * and are registered in Endpoints; they answer from data files under stubs/server/data (-Dstub.data).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** Plain HTTP ports: 80, and the debug hosts' ports (push-test.example:9000, debug.token-server.example:8080). */
    private static final int[] HTTP_PORTS = {80, 8080, 9000};
    private static final int HTTPS_PORT = 443;

    private static StubServer running;
    private static final String SHARED = "stub.server";

    private final List<Route> routes = new ArrayList<>();
    private final List<HttpServer> servers;
    private final List<String> log;

    private static final class Route {
        final String host;
        final String prefix;
        final HttpHandler handler;

        Route(String host, String prefix, HttpHandler handler) {
            this.host = host;
            this.prefix = prefix;
            this.handler = handler;
        }
    }

    /** Adds a handler for the paths that start with prefix on the given host (null: any host). */
    public void route(String host, String prefix, HttpHandler handler) {
        routes.add(new Route(host == null ? null : host.toLowerCase(Locale.ROOT), prefix, handler));
    }

    private StubServer(List<String> log, List<HttpServer> servers) {
        this.log = log;
        this.servers = servers;
    }

    /**
     * Starts the server once per JVM (tests and the app's launcher call this). Each Robolectric sandbox
     * loads this class anew, so the running server's sockets and request log are kept in the system
     * properties (JDK types only) for the others. When the address is taken by another process (the
     * README command), that server is used.
     */
    public static synchronized StubServer start() throws IOException {
        synchronized (System.getProperties()) {
            if (shared() == null) {
                StubServer s = new StubServer(java.util.Collections.synchronizedList(new ArrayList<>()), new ArrayList<>());
                Endpoints.registerAll(s);
                try {
                    s.listen();
                } catch (BindException e) {
                    s.stop();
                    System.err.println("stub server: " + address() + " is taken, using the server that runs there");
                }
                System.getProperties().put(SHARED, java.util.Arrays.asList(s.log, s.servers));
                running = s;
            }
            return running;
        }
    }

    /** Stops the running server (for "server down" tests); the next start() starts a new one. */
    public static synchronized void shutdown() {
        synchronized (System.getProperties()) {
            if (shared() != null) {
                running.stop();
            }
            System.getProperties().remove(SHARED);
            running = null;
        }
    }

    /** The server another sandbox (or this one) runs, as this sandbox's instance; null when none runs. */
    @SuppressWarnings("unchecked")
    private static StubServer shared() {
        List<Object> shared = (List<Object>) System.getProperties().get(SHARED);
        if (shared != null && (running == null || running.log != shared.get(0))) {
            running = new StubServer((List<String>) shared.get(0), (List<HttpServer>) shared.get(1));
        }
        return shared == null ? null : running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server listening on " + address().getHostAddress() + " (http 80/8080/9000, https 443), data "
                + dataDir().getAbsolutePath());
    }

    /** The loopback address the hosts file gives the app's host names. */
    public static InetAddress address() throws IOException {
        return InetAddress.getByName(System.getProperty("stub.ip", "127.0.0.1"));
    }

    /** A file under the data folder stubs/server/data. */
    public static File data(String relativePath) {
        return new File(dataDir(), relativePath);
    }

    private static File dataDir() {
        return new File(System.getProperty("stub.data", "stubs/server/data"));
    }

    /** The requests answered so far, as "METHOD host/path?query status", oldest first. */
    public List<String> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    private void listen() throws IOException {
        InetAddress ip = address();
        HttpHandler dispatcher = this::dispatch;
        for (int port : HTTP_PORTS) {
            try {
                HttpServer http = HttpServer.create(new InetSocketAddress(ip, port), 0);
                servers.add(http);
                http.createContext("/", dispatcher);
            } catch (BindException e) {
                if (port == HTTP_PORTS[0]) {
                    throw e; // the address is taken: start() uses the server there
                }
                System.err.println("stub server: port " + port + " of " + ip + " is taken, not served");
            }
        }
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, HTTPS_PORT), 0);
            servers.add(https);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", dispatcher);
        } catch (BindException e) {
            System.err.println("stub server: port " + HTTPS_PORT + " of " + ip + " is taken, not served");
        }
        for (HttpServer server : servers) {
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    private void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    /** Uses the default provider (Conscrypt inside Robolectric, SunJSSE in a plain JVM). */
    private static SSLContext sslContext() throws IOException {
        try {
            char[] pw = "secret".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/tls/server.p12"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String host = host(ex);
        String path = ex.getRequestURI().getPath();
        Route best = null;
        for (Route r : routes) {
            if ((r.host == null || r.host.equals(host)) && path.startsWith(r.prefix)
                    && (best == null || r.prefix.length() > best.prefix.length()
                        || (r.prefix.length() == best.prefix.length() && best.host == null))) {
                best = r;
            }
        }
        try {
            if (best == null) {
                send(ex, 404, "text/plain", ("no stand-in for " + host + path).getBytes(StandardCharsets.UTF_8));
            } else {
                best.handler.handle(ex);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            log.add(ex.getRequestMethod() + " " + host + ex.getRequestURI() + " " + ex.getResponseCode());
            ex.close();
        }
    }

    /** The request's host name, lower case, without the port. */
    public static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) {
            return "";
        }
        int colon = h.lastIndexOf(':');
        return (colon > 0 && h.indexOf(']') < colon ? h.substring(0, colon) : h).toLowerCase(Locale.ROOT);
    }

    /** The query parameters, decoded (the last value of a repeated name wins). */
    public static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    public static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** Sends a whole answer; a status given before (an error path) wins over a second one. */
    public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (ex.getResponseCode() != -1) {
            return;
        }
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Text for an XML or HTML page: &, <, > and " escaped. */
    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Sends a data file, or 404 when it is not there. */
    public static void sendFile(HttpExchange ex, File file, String contentType) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "text/plain", ("no data file " + file.getName()).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, contentType, Files.readAllBytes(file.toPath()));
        }
    }

    /** In a plain JVM (the README command) the "PKCS7Padding" that CipherCodec asks for needs BouncyCastle. */
    static void ensureBouncyCastle() {
        if (Security.getProvider("BC") == null) {
            try {
                Security.addProvider((java.security.Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider")
                        .getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("bcprov is not on the class path", e);
            }
        }
    }
}
