// Stand-in replacement of the PubNub real-time messaging service for tests and tries: own code, written
// from the requests the PubNub Java SDK 4.6.5 sends and the answers it parses. It keeps the published
// messages in memory and hands each one to every subscriber of its channel, the sender included.
package pubnubstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * Serves https://ps.pndsn.com (the SDK's default origin, over TLS as setSecure(true) asks) at the
 * address the JVM's hosts file gives that name:
 * <ul>
 * <li>GET /v2/subscribe/{subKey}/{channels}/0?tt=T: with tt=0 answers at once with a fresh
 * timetoken; otherwise answers with the messages of those channels published after T, waiting
 * for one up to a while, then answers with none and the same timetoken.</li>
 * <li>GET /publish/{pubKey}/{subKey}/0/{channel}/0/{message}: keeps the JSON message and answers
 * [1,"Sent","timetoken"].</li>
 * <li>GET /v2/presence/sub-key/{subKey}/channel/{channels}/leave and .../heartbeat: answer OK.</li>
 * </ul>
 * Channels are kept per subscribe key; keys are not checked. Presence events are not produced.
 */
public final class PubNubServer implements HttpHandler {

    static final String HOST = "ps.pndsn.com";
    static final int PORT = 443;
    /** How long a subscribe call waits for a message before it answers with none. */
    static final long LONG_POLL_MILLIS = 20_000;

    private static boolean started;

    private record Message(long timetoken, String subKey, String channel, JsonElement payload, String publisher) {
    }

    private final List<Message> messages = new ArrayList<>();
    private long lastTimetoken;

    private PubNubServer() {
    }

    /**
     * Starts the listener once per JVM, with the given TLS keys. Nothing is started when the hosts
     * file does not name ps.pndsn.com; a bound port is taken as this server started by another
     * class loader of the same JVM.
     */
    public static synchronized void start(SSLContext tls) {
        if (started) {
            return;
        }
        started = true;
        InetAddress address;
        try {
            address = InetAddress.getByName(HOST);
        } catch (UnknownHostException e) {
            System.err.println("PubNub stub not started: the hosts file does not name " + HOST);
            return;
        }
        try {
            HttpsServer server = HttpsServer.create();
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.bind(new InetSocketAddress(address, PORT), 0);
            server.createContext("/", new PubNubServer());
            // Subscribe calls wait, so each call gets its own thread.
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "pubnub-stub");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        } catch (BindException e) {
            // Already served in this JVM.
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot start the PubNub stub", e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (Boolean.getBoolean("stub.log")) {
            System.out.println("[pubnub stub] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        }
        try {
            if (path.length == 5 && path[0].equals("v2") && path[1].equals("subscribe")) {
                respond(exchange, 200, subscribe(decode(path[2]), channels(path[3]), query.getOrDefault("tt", "0")));
            } else if (path.length == 7 && path[0].equals("publish")) {
                respond(exchange, 200, publish(decode(path[2]), decode(path[4]), decode(path[6]), query.get("uuid")));
            } else if (path.length == 7 && path[0].equals("v2") && path[1].equals("presence")
                    && (path[6].equals("leave") || path[6].equals("heartbeat"))) {
                JsonObject ok = new JsonObject();
                ok.addProperty("status", 200);
                ok.addProperty("message", "OK");
                if (path[6].equals("leave")) {
                    ok.addProperty("action", "leave");
                }
                ok.addProperty("service", "Presence");
                respond(exchange, 200, ok);
            } else {
                JsonObject error = new JsonObject();
                error.addProperty("status", 404);
                error.addProperty("error", true);
                error.addProperty("message", "Not served by the PubNub stub");
                respond(exchange, 404, error);
            }
        } catch (JsonParseException e) {
            JsonArray invalid = new JsonArray();
            invalid.add(0);
            invalid.add("Invalid JSON");
            invalid.add(String.valueOf(nextTimetoken()));
            respond(exchange, 400, invalid);
        }
    }

    private JsonObject subscribe(String subKey, Set<String> channels, String tt) {
        long since = Long.parseLong(tt);
        List<Message> found = new ArrayList<>();
        long timetoken;
        synchronized (this) {
            if (since == 0) {
                timetoken = nextTimetoken();
            } else {
                long end = System.currentTimeMillis() + LONG_POLL_MILLIS;
                collect(found, subKey, channels, since);
                while (found.isEmpty() && System.currentTimeMillis() < end) {
                    try {
                        wait(Math.max(1, end - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    collect(found, subKey, channels, since);
                }
                timetoken = found.isEmpty() ? since : found.get(found.size() - 1).timetoken();
            }
        }
        JsonObject metadata = new JsonObject();
        metadata.addProperty("t", String.valueOf(timetoken));
        metadata.addProperty("r", 1);
        JsonArray list = new JsonArray();
        for (Message message : found) {
            JsonObject published = new JsonObject();
            published.addProperty("t", String.valueOf(message.timetoken()));
            published.addProperty("r", 1);
            JsonObject item = new JsonObject();
            item.addProperty("a", "1");
            item.addProperty("f", 0);
            item.addProperty("i", message.publisher());
            item.add("p", published);
            item.addProperty("k", message.subKey());
            item.addProperty("c", message.channel());
            item.add("d", message.payload());
            list.add(item);
        }
        JsonObject envelope = new JsonObject();
        envelope.add("t", metadata);
        envelope.add("m", list);
        return envelope;
    }

    private void collect(List<Message> found, String subKey, Set<String> channels, long since) {
        for (Message message : messages) {
            if (message.timetoken() > since && message.subKey().equals(subKey) && channels.contains(message.channel())) {
                found.add(message);
            }
        }
    }

    private JsonArray publish(String subKey, String channel, String message, String publisher) {
        JsonElement payload = JsonParser.parseString(message);
        long timetoken;
        synchronized (this) {
            timetoken = nextTimetoken();
            messages.add(new Message(timetoken, subKey, channel, payload, publisher));
            notifyAll();
        }
        JsonArray sent = new JsonArray();
        sent.add(1);
        sent.add("Sent");
        sent.add(String.valueOf(timetoken));
        return sent;
    }

    /** A timetoken (tenths of microseconds since 1970), each one greater than the last. */
    private synchronized long nextTimetoken() {
        lastTimetoken = Math.max(System.currentTimeMillis() * 10_000, lastTimetoken + 1);
        return lastTimetoken;
    }

    private static Set<String> channels(String raw) {
        return new HashSet<>(Arrays.asList(decode(raw).split(",")));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
            }
        }
        return query;
    }

    /** Percent-decoding of a path segment or parameter, where '+' stays itself. */
    private static String decode(String value) {
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=\"UTF-8\"");
        try {
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (IOException e) {
            // The client gave up waiting (a stopped or unsubscribed SDK cancels its call).
            exchange.close();
        }
    }
}
