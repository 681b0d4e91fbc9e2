// Stand-in replacement of the app's backend for tests and tries: the in-memory state, seeded from
// seed.json, and the operations that the routes run on it.
package backendstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Everything the server knows. The non-transient fields are read from seed.json under the same
 * names; records of other kinds carry the SAP id of the member they belong to. Router calls these
 * methods one at a time, so nothing here is synchronized.
 */
final class BackendState {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** Grant that lets a member upload documentation, as the app checks it. */
    static final String UPLOAD_GRANT = "DOCAFI";

    /** A plan member. Without a password the member has not signed up yet. */
    static final class Member {
        String sapId;
        String documentNumber;
        String firstName;
        String lastName;
        String avatar;
        String role;
        String password;
        Boolean verifyProfile;
        List<String> grants = new ArrayList<>();
        /** SAP ids of the family members bound to this member's account. */
        List<String> relatedUsers = new ArrayList<>();
        JsonObject profile;
        String playerId;
        String registrationId;

        boolean registered() {
            return password != null;
        }
    }

    List<Member> members = new ArrayList<>();
    List<JsonObject> phoneCompanies = new ArrayList<>();
    List<JsonObject> pharmacies = new ArrayList<>();
    List<JsonObject> orders = new ArrayList<>();
    List<JsonObject> notifications = new ArrayList<>();
    List<JsonObject> queryTypes = new ArrayList<>();
    List<JsonObject> queries = new ArrayList<>();
    List<JsonObject> documents = new ArrayList<>();
    List<JsonObject> traces = new ArrayList<>();

    /** Session token to the SAP id of the account holder who logged in. */
    private final transient Map<String, String> sessions = new HashMap<>();
    private final transient List<JsonObject> registrationErrors = new ArrayList<>();

    /**
     * Reads the seed from -Dstub.seed=FILE, else from the class path resource backendstub/seed.json,
     * else from stubs/backend/seed.json under the working directory.
     */
    static BackendState load() {
        String file = System.getProperty("stub.seed");
        InputStream resource = file == null ? BackendState.class.getResourceAsStream("seed.json") : null;
        try (Reader reader = resource != null
                ? new InputStreamReader(resource, StandardCharsets.UTF_8)
                : Files.newBufferedReader(Path.of(file != null ? file : "stubs/backend/seed.json"))) {
            return GSON.fromJson(reader, BackendState.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the backend stub seed", e);
        }
    }

    // Session

    JsonObject login(String userName, String password) {
        require(userName, password);
        Member account = members.stream()
                .filter(m -> m.registered() && m.documentNumber.equals(userName))
                .findFirst()
                .orElse(null);
        if (account == null || !account.password.equals(password)) {
            throw new ApiError(ApiError.ERROR, "Documento o contraseña incorrectos.");
        }
        return openSession(account);
    }

    /** Signs up a plan member who has no account yet. Anything else is a binding error. */
    JsonObject register(String sapId, String documentNumber, String password) {
        require(sapId, documentNumber, password);
        checkPassword(password);
        Member member = member(sapId);
        if (member == null || !member.documentNumber.equals(documentNumber)) {
            throw new ApiError(ApiError.BINDING, "No encontramos un afiliado con ese número de afiliado y documento. "
                    + "Complete sus datos y nos comunicaremos con usted.");
        }
        if (member.registered()) {
            throw new ApiError(ApiError.BINDING, "El afiliado ya se encuentra registrado. "
                    + "Si olvidó su contraseña, puede recuperarla.");
        }
        member.password = password;
        return openSession(member);
    }

    /** Sets a new password for a registered member, ends that account's sessions and logs it in. */
    JsonObject recoverPassword(String sapId, String documentNumber, String password) {
        require(sapId, documentNumber, password);
        checkPassword(password);
        Member account = member(sapId);
        if (account == null || !account.registered() || !account.documentNumber.equals(documentNumber)) {
            throw new ApiError(ApiError.ERROR, "Los datos ingresados no corresponden a un usuario registrado.");
        }
        account.password = password;
        sessions.values().removeIf(account.sapId::equals);
        return openSession(account);
    }

    void logout(String token) {
        sessions.remove(token);
    }

    /** The account holder of a session, or null when the token is unknown. */
    Member sessionAccount(String token) {
        String sapId = token == null ? null : sessions.get(token);
        return sapId == null ? null : member(sapId);
    }

    /** The account holder or one of the account's family members, or null for anyone else. */
    Member familyMember(Member account, String sapId) {
        if (account.sapId.equals(sapId) || account.relatedUsers.contains(sapId)) {
            return member(sapId);
        }
        return null;
    }

    /** Keeps the account's push notification ids. */
    void updatePlayerId(Member account, String playerId, String registrationId) {
        account.playerId = playerId;
        account.registrationId = registrationId;
    }

    /** Keeps the contact data of someone whose sign-up could not be bound to a plan member. */
    JsonObject reportRegistrationError(JsonObject report) {
        require(text(report, "firstName"), text(report, "lastName"), text(report, "sapId"),
                text(report, "documentNumber"), text(report, "telephone"), text(report, "email"));
        JsonObject kept = report.deepCopy();
        kept.remove("password");
        registrationErrors.add(kept);
        JsonObject body = new JsonObject();
        body.addProperty("message", "Recibimos sus datos. Nos comunicaremos con usted a la brevedad.");
        return body;
    }

    // Home

    /** Badge and tile data of the menu for one member. */
    JsonObject home(Member user) {
        JsonObject body = new JsonObject();
        body.addProperty("pendingCoordination", ownedBy(orders, user).anyMatch(o -> flag(o, "coordinable")));
        body.addProperty("unreadNotifications", ownedBy(notifications, user).filter(n -> flag(n, "new")).count());
        body.addProperty("unreadQueries", ownedBy(queries, user).filter(q -> number(q, "unreadMessages") > 0).count());
        body.addProperty("allowUploadDocumentation", user.grants.contains(UPLOAD_GRANT));
        body.addProperty("prescriptionsUploaded", images(user, "PRESCRIPTION"));
        body.addProperty("otherStudiesUploaded", images(user, "CLINIC_HISTORY"));
        return body;
    }

    private long images(Member user, String kind) {
        return ownedBy(documents, user)
                .filter(d -> kind.equals(text(d, "kind")) && "IMAGE".equals(text(d, "format")))
                .count();
    }

    // Traces

    /** A medicine's trace, found by its code or by the scanned DataMatrix (read without separators). */
    JsonObject traceDetails(String code, String qrCode) {
        String scanned = qrCode == null ? "" : qrCode.replace(" ", "");
        return traces.stream()
                .filter(t -> code != null && !code.isEmpty() ? code.equals(text(t, "code")) : scanned.equals(text(t, "qrCode")))
                .findFirst()
                .orElseThrow(() -> new ApiError(ApiError.ERROR, "No se encontraron resultados."));
    }

    // Documents

    /** Base of the URLs at which the Volley host serves the documents' bytes (BackendServer). */
    static final String FILES_BASE = "http://" + BackendServer.BACKEND_HOST + ":" + BackendServer.PORT + "/";

    /** The member's photos and PDFs of one kind, newest first, as ClinicHistoryImage and PDFFile read them. */
    JsonObject documentList(Member user, String kind) {
        JsonArray images = new JsonArray();
        JsonArray files = new JsonArray();
        ownedBy(documents, user)
                .filter(d -> kind.equals(text(d, "kind")))
                .sorted((a, b) -> number(b, "idDocumentation") - number(a, "idDocumentation"))
                .forEach(d -> ("IMAGE".equals(text(d, "format")) ? images : files).add(documentJson(d)));
        JsonObject body = new JsonObject();
        body.add("images", images);
        body.add("files", files);
        return body;
    }

    /**
     * Keeps a photo or PDF that the member sent as a data URL ("data:...;base64,..."; the app
     * sends PDFs with an image/jpeg prefix too, so the prefix's type is not read) and answers the
     * new document as the list gives it.
     */
    JsonObject addDocument(Member user, String kind, String format, String fileName, String dataUrl) {
        require(fileName, dataUrl);
        if (!user.grants.contains(UPLOAD_GRANT)) {
            throw new ApiError(ApiError.ERROR, "El afiliado no puede cargar documentación.");
        }
        int start = dataUrl.indexOf("base64,");
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(start < 0 ? dataUrl : dataUrl.substring(start + "base64,".length()));
        } catch (IllegalArgumentException e) {
            throw new ApiError(ApiError.ERROR, "El archivo enviado no es válido.");
        }
        int id = documents.stream().mapToInt(d -> number(d, "idDocumentation")).max().orElse(0) + 1;
        JsonObject document = new JsonObject();
        document.addProperty("sapId", user.sapId);
        document.addProperty("idDocumentation", id);
        document.addProperty("kind", kind);
        document.addProperty("format", format);
        if ("IMAGE".equals(format)) {
            document.addProperty("imageURL", "documents/" + id + ".jpg");
            document.addProperty("smallImageURL", "documents/" + id + "-small.jpg");
        } else {
            document.addProperty("fileName", fileName);
            document.addProperty("fileURL", "documents/" + id + ".pdf");
        }
        document.addProperty("dateCreation", LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        document.addProperty("content", Base64.getEncoder().encodeToString(bytes));
        documents.add(document);
        return documentJson(document);
    }

    /** The bytes kept for the document served at this path (e.g. "documents/9001.jpg"), or null. */
    byte[] documentBytes(String path) {
        return documents.stream()
                .filter(d -> path.equals(text(d, "imageURL")) || path.equals(text(d, "smallImageURL")) || path.equals(text(d, "fileURL")))
                .map(d -> text(d, "content"))
                .filter(content -> content != null)
                .findFirst()
                .map(Base64.getDecoder()::decode)
                .orElse(null);
    }

    private static JsonObject documentJson(JsonObject document) {
        JsonObject json = new JsonObject();
        if ("IMAGE".equals(text(document, "format"))) {
            json.addProperty("idDocumentation", number(document, "idDocumentation"));
            json.addProperty("imageURL", FILES_BASE + text(document, "imageURL"));
            // The thumbnail is served with the photo's own bytes.
            json.addProperty("smallImageURL", FILES_BASE + text(document, "smallImageURL"));
            json.addProperty("dateCreation", text(document, "dateCreation"));
        } else {
            json.addProperty("fileName", text(document, "fileName"));
            json.addProperty("fileURL", FILES_BASE + text(document, "fileURL"));
        }
        return json;
    }

    // Helpers

    Member member(String sapId) {
        return members.stream().filter(m -> m.sapId.equals(sapId)).findFirst().orElse(null);
    }

    /** Answered by login, registration and recovery: a fresh token and the account's users. */
    private JsonObject openSession(Member account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account.sapId);
        JsonArray related = new JsonArray();
        for (String sapId : account.relatedUsers) {
            related.add(userJson(member(sapId)));
        }
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("role", account.role);
        body.add("user", userJson(account));
        body.add("relatedUsers", related);
        return body;
    }

    /** A member as the app's User entity reads it. */
    static JsonObject userJson(Member member) {
        JsonObject user = new JsonObject();
        user.addProperty("firstName", member.firstName);
        user.addProperty("lastName", member.lastName);
        user.addProperty("sapId", member.sapId);
        user.addProperty("documentNumber", member.documentNumber);
        user.addProperty("verifyProfile", Boolean.TRUE.equals(member.verifyProfile));
        user.addProperty("avatar", member.avatar);
        user.add("grants", GSON.toJsonTree(member.grants));
        return user;
    }

    static Stream<JsonObject> ownedBy(List<JsonObject> records, Member user) {
        return records.stream().filter(r -> user.sapId.equals(text(r, "sapId")));
    }

    static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static boolean flag(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    static int number(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private static void require(String... values) {
        for (String value : values) {
            if (value == null || value.isBlank()) {
                throw new ApiError(ApiError.ERROR, "Debe completar todos los campos.");
            }
        }
    }

    private static void checkPassword(String password) {
        if (password.length() < 6) {
            throw new ApiError(ApiError.ERROR, "La contraseña debe tener al menos 6 caracteres.");
        }
    }
}
