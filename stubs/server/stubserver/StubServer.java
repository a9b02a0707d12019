// Stand-in servers for every host the app names (all under .example, see stubs/hosts): one process on
// 127.0.0.1, HTTPS on :443 and HTTP on :80, that hands each request to the back end of its Host header.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final Map<String, HttpHandler> HOSTS = new HashMap<>();

    public static void main(String[] args) throws Exception {
        String data = System.getProperty("stub.data", "stubs/server/data");
        String ip = System.getProperty("stub.ip", "127.0.0.1");
        // each back end, by the host names it answers
        NotiBackend.register(HOSTS, data);
        PassportServer.register(HOSTS, data);
        HttpHandler root = StubServer::route;
        HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
        http.createContext("/", root);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", root);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    static void route(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host != null && host.indexOf(':') >= 0) host = host.substring(0, host.indexOf(':'));
        HttpHandler h = host == null ? null : HOSTS.get(host);
        try {
            if (h != null) {
                h.handle(ex);
                return;
            }
            reply(ex, 404, "no such host here: " + host);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, String.valueOf(e));
        }
    }

    public static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
