// Stand-in replacement of the app's backend for tests and tries: the route table and the answer
// envelope shared by the Retrofit and the Volley host.
package backendstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves every path under /api/ on both hosts. Each answer is
 * {"header":{"code":0,"error":null},"body":...}; a route throws ApiError for codes 1 to 3.
 * To add a call, add one line to the table in the constructor and its operation to BackendState.
 */
final class Router implements HttpHandler {

    static final String PREFIX = "/api/";
    /** Path under which the Volley host serves the documents' bytes. */
    static final String FILES = "/documents/";

    /** A request as a route sees it. account and user are set only for routes with a session. */
    static final class Call {
        final JsonObject body;
        final Map<String, String> query = new HashMap<>();
        final String token;
        final String sapId;
        /** Holder of the session's account. */
        BackendState.Member account;
        /** The member named by the SapId header: the holder or one of the account's family. */
        BackendState.Member user;

        Call(HttpExchange exchange) throws IOException {
            token = exchange.getRequestHeaders().getFirst("Token");
            sapId = exchange.getRequestHeaders().getFirst("SapId");
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
                }
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                JsonElement json = text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
                if (!json.isJsonObject()) {
                    throw new JsonParseException("not an object");
                }
                body = json.getAsJsonObject();
            } catch (JsonParseException e) {
                throw new ApiError(ApiError.ERROR, "La solicitud no es válida.");
            }
        }

        String text(String key) {
            return BackendState.text(body, key);
        }

        String param(String key) {
            return query.get(key);
        }

        private static String decode(String value) {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        }
    }

    interface Handler {
        /** Returns the body of a successful answer, or null for none. */
        Object handle(Call call);
    }

    private record Route(boolean session, Handler handler) {
    }

    private final BackendState state;
    private final Map<String, Route> routes = new HashMap<>();

    Router(BackendState state) {
        this.state = state;

        // Session: Retrofit SessionService, and the same paths in Volley's UserService
        open("POST", "login", c -> state.login(c.text("userName"), c.text("password")));
        open("POST", "registration", c -> state.register(c.text("sapId"), c.text("documentNumber"), c.text("password")));
        open("POST", "password-recovery", c -> state.recoverPassword(c.text("sapId"), c.text("documentNumber"), c.text("password")));
        open("POST", "registration-error", c -> state.reportRegistrationError(c.body));
        // Needs no valid session, so that an expired token still lets the user out.
        open("POST", "logout", c -> {
            state.logout(c.token);
            return null;
        });

        // Retrofit UserService
        withSession("POST", "updatePlayerId", c -> {
            state.updatePlayerId(c.account, c.text("playerId"), c.text("registrationId"));
            return null;
        });

        // Retrofit HomeService
        withSession("GET", "home", c -> state.home(c.user));

        // Volley TraceDetailsService
        withSession("GET", "trace/details", c -> state.traceDetails(c.param("code"), c.param("QRcode")));

        // Volley ProfileService: the profile form and its cell phone companies
        withSession("GET", "profile/get", c -> state.profile(c.account, c.param("sapId")));
        withSession("POST", "profile/edit", c -> state.editProfile(c.user, c.body));
        withSession("GET", "entity/cellCompanyList", c -> state.phoneCompanies);

        // Retrofit UserService: related users of the session's account
        withSession("POST", "bindAffiliate", c -> state.bindAffiliate(c.account, c.text("sapId"), c.text("documentNumber")));
        withSession("POST", "unbindAffiliate", c -> state.unbindAffiliate(c.account, c.token, c.text("sapId")));

        // Retrofit NotificationService
        withSession("GET", "notification/list", c -> state.notificationList(c.user));
        withSession("GET", "notification/get", c -> state.readNotification(c.user, c.param("idNotification")));
        withSession("POST", "notification/deletebatch", c -> state.deleteNotifications(c.user, c.body.getAsJsonArray("notifications")));

        // Retrofit QueryService: queries and their types
        withSession("GET", "query/list", c -> state.queryList(c.user));
        withSession("GET", "query/get", c -> state.query(c.user, c.param("idQuery")));
        withSession("POST", "query/deletebatch", c -> {
            state.deleteQueries(c.user, c.body.get("queries"));
            return null;
        });
        withSession("POST", "query/create", c -> state.createQuery(c.user, c.text("idCategoryType"), c.text("description")));
        withSession("GET", "entity/queryTypeList", c -> state.queryTypes);

        // Retrofit OrderService: orders, deliveries and coordination
        withSession("GET", "order/list", c -> state.orderList(c.user, c.param("idOrder")));
        withSession("GET", "order/get", c -> state.orderDetail(c.user, c.param("idOrder")));
        withSession("GET", "order/pharmacySearch", c -> state.pharmacySearch(c.user, c.param("idOrder")));
        withSession("GET", "order/deliveryLocation", c -> state.deliveryLocation(c.user, c.param("deliveryNumber")));
        withSession("GET", "order/coordination", c -> state.coordination(c.user, c.param("idOrder")));
        withSession("POST", "order/coordination", c -> {
            state.answerCoordination(c.user, c.body);
            return null;
        });

        // Volley ClinicHistoryService and PrescriptionService: the lists, and photos and PDFs sent
        // as data URLs; their bytes are served at FILES (serveFile)
        withSession("GET", "documentation/clinic-history/list", c -> state.documentList(c.user, "CLINIC_HISTORY"));
        withSession("POST", "documentation/clinic-history/image", c -> state.addDocument(c.user, "CLINIC_HISTORY", "IMAGE", c.text("fileName"), c.text("image")));
        withSession("POST", "documentation/clinic-history/pdf", c -> state.addDocument(c.user, "CLINIC_HISTORY", "PDF", c.text("fileName"), c.text("file")));
        withSession("GET", "documentation/prescription/list", c -> state.documentList(c.user, "PRESCRIPTION"));
        withSession("POST", "documentation/prescription/image", c -> state.addDocument(c.user, "PRESCRIPTION", "IMAGE", c.text("fileName"), c.text("image")));
        withSession("POST", "documentation/prescription/pdf", c -> state.addDocument(c.user, "PRESCRIPTION", "PDF", c.text("fileName"), c.text("file")));
    }

    private void open(String method, String path, Handler handler) {
        routes.put(method + " " + path, new Route(false, handler));
    }

    private void withSession(String method, String path, Handler handler) {
        routes.put(method + " " + path, new Route(true, handler));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Route route = routes.get(method + " " + path);
        int code = 0;
        String error = null;
        Object body = null;
        try {
            if (route == null) {
                throw new ApiError(ApiError.ERROR, "El servicio solicitado no existe.");
            }
            Call call = new Call(exchange);
            synchronized (state) {
                if (route.session()) {
                    authorize(call);
                }
                body = route.handler().handle(call);
            }
        } catch (ApiError e) {
            code = e.code;
            error = e.getMessage();
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = ApiError.ERROR;
            error = "Hubo un error en el servidor. Por favor intente nuevamente.";
        }
        if (Boolean.getBoolean("stub.log")) {
            System.out.println("[backend stub] " + method + " " + path + " -> " + code);
        }
        respond(exchange, code, error, body);
    }

    /**
     * Serves a document's bytes at the URL that the lists give (FILES + "9001.jpg"), outside the
     * envelope and without a session, as the image loader and the DownloadManager ask for them.
     */
    void serveFile(HttpExchange exchange) throws IOException {
        byte[] bytes;
        synchronized (state) {
            bytes = state.documentBytes(exchange.getRequestURI().getPath().substring(1));
        }
        if (Boolean.getBoolean("stub.log")) {
            System.out.println("[backend stub] GET " + exchange.getRequestURI().getPath() + " -> " + (bytes == null ? 404 : 200));
        }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".pdf") ? "application/pdf" : "image/jpeg");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void authorize(Call call) {
        call.account = state.sessionAccount(call.token);
        if (call.account == null) {
            throw new ApiError(ApiError.SESSION, "Su sesión ha expirado. Por favor ingrese nuevamente.");
        }
        call.user = state.familyMember(call.account, call.sapId);
        if (call.user == null) {
            throw new ApiError(ApiError.ERROR, "El afiliado no está vinculado a su cuenta.");
        }
    }

    /**
     * Always HTTP 200: the app reads the envelope of every answer, and both its Retrofit wrapper
     * and Volley would turn any other status into a connection error.
     */
    private static void respond(HttpExchange exchange, int code, String error, Object body) throws IOException {
        JsonObject header = new JsonObject();
        header.addProperty("code", code);
        header.addProperty("error", error);
        JsonObject envelope = new JsonObject();
        envelope.add("header", header);
        envelope.add("body", BackendState.GSON.toJsonTree(body));
        byte[] bytes = BackendState.GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
