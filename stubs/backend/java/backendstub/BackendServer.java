// Stand-in replacement of the app's backend for tests and tries: starts the HTTPS listeners of the
// Retrofit host and the Volley host, and the PubNub replacement (stubs/pubnub).
package backendstub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;

import pubnubstub.PubNubServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves https://api.example:8100/api/ (Retrofit) and https://backend.example:8100/api/ (Volley)
 * from one state seeded at start. The addresses are those of stubs/backend/hosts, which the JVM
 * that runs the app reads through -Djdk.net.hosts.file. The HTTPS key comes from the PKCS12 file
 * named by -Dstub.keystore, with the password -Dstub.keystore.password (default "changeit").
 */
public final class BackendServer {

    /** Host name of the Retrofit calls, bound at its address in the hosts file. */
    static final String API_HOST = "api.example";
    /** Host name of the Volley calls, bound at its address in the hosts file. */
    static final String BACKEND_HOST = "backend.example";
    static final int PORT = 8100;

    private static boolean started;
    private static BackendState state;

    private BackendServer() {
    }

    /**
     * Starts both listeners once per JVM. A port that is already bound is taken as this server
     * started by another class loader of the same JVM, and is left as it is.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            state = BackendState.load();
            Router router = new Router(state);
            SSLContext tls = sslContext();
            listen(https(tls), API_HOST, router);
            listen(https(tls), BACKEND_HOST, router);
            // The query chat's messaging service, which the app reaches with the PubNub SDK.
            PubNubServer.start(tls);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot start the backend stub", e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot read the backend stub keystore", e);
        }
        started = true;
    }

    private static HttpsServer https(SSLContext tls) throws IOException {
        HttpsServer https = HttpsServer.create();
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        return https;
    }

    private static void listen(HttpServer server, String host, Router router) throws IOException {
        try {
            server.bind(new InetSocketAddress(InetAddress.getByName(host), PORT), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext(Router.PREFIX, router);
        if (host.equals(BACKEND_HOST)) {
            server.createContext(Router.FILES, router::serveFile);
        }
        server.start();
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        String file = System.getProperty("stub.keystore");
        if (file == null) {
            throw new IllegalStateException("Set -Dstub.keystore to a PKCS12 keystore for api.example and backend.example");
        }
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /**
     * A plan member's record as the server holds it now, as JSON, or null for an unknown SAP id:
     * lets a test see what a call stored that no answer shows (such as the push player id).
     */
    public static JsonObject member(String sapId) {
        synchronized (state) {
            BackendState.Member member = state.member(sapId);
            return member == null ? null : BackendState.GSON.toJsonTree(member).getAsJsonObject();
        }
    }

    /** Starts the server and blocks, for standalone use. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Backend stub serving https://api.example:" + PORT + Router.PREFIX
                + " and https://backend.example:" + PORT + Router.PREFIX);
        new CountDownLatch(1).await();
    }
}
