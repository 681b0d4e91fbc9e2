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
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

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
        body.addProperty("prescriptionsUploaded", uploaded(user, "PRESCRIPTION"));
        body.addProperty("otherStudiesUploaded", uploaded(user, "CLINIC_HISTORY"));
        return body;
    }

    /** Every document of one kind, photos and PDFs, as the app counts them after each send. */
    private long uploaded(Member user, String kind) {
        return ownedBy(documents, user).filter(d -> kind.equals(text(d, "kind"))).count();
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

    // Profile

    /** A family member's profile as the form reads it: the kept profile with the member's name and document. */
    JsonObject profile(Member account, String sapId) {
        Member member = familyMember(account, sapId);
        if (member == null || member.profile == null) {
            throw new ApiError(ApiError.ERROR, "No se encontró el perfil del afiliado.");
        }
        JsonObject profile = member.profile.deepCopy();
        profile.addProperty("firstName", member.firstName);
        profile.addProperty("lastName", member.lastName);
        profile.addProperty("documentNumber", member.documentNumber);
        return profile;
    }

    /**
     * Keeps the fields of the form that differ from the profile (the document and the verification
     * state are not the member's to edit). A change waits for the plan's verification and stands
     * for the member's confirmation of the data, so logging in no longer asks for it; the app reads
     * pendingVerifyAdmin false as "no changes".
     */
    JsonObject editProfile(Member user, JsonObject edit) {
        JsonObject kept = profile(user, user.sapId);
        boolean changed = false;
        for (String key : edit.keySet()) {
            String value = text(edit, key);
            if (!kept.has(key) || key.equals("documentNumber") || key.equals("pendingVerifyAdmin")
                    || Objects.equals(text(kept, key), value)) {
                continue;
            }
            changed = true;
            if (key.equals("firstName")) {
                user.firstName = value;
            } else if (key.equals("lastName")) {
                user.lastName = value;
            } else {
                user.profile.addProperty(key, value);
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("pendingVerifyAdmin", changed);
        if (changed) {
            user.profile.addProperty("pendingVerifyAdmin", true);
            user.verifyProfile = false;
            body.addProperty("message", "Recibimos sus datos. Serán validados y nos comunicaremos con usted a la brevedad.");
        } else {
            body.addProperty("message", "No se detectaron cambios.");
        }
        return body;
    }

    // Related users

    /** Binds a plan member, named by SAP id and document number, to the account as a family member. */
    JsonObject bindAffiliate(Member account, String sapId, String documentNumber) {
        require(sapId, documentNumber);
        Member member = member(sapId);
        if (member == null || !member.documentNumber.equals(documentNumber)) {
            throw new ApiError(ApiError.ERROR, "No encontramos un afiliado con ese número de afiliado y documento.");
        }
        if (familyMember(account, sapId) != null) {
            throw new ApiError(ApiError.ERROR, "El afiliado ya está vinculado a su cuenta.");
        }
        account.relatedUsers.add(sapId);
        return userJson(member);
    }

    /** Unbinds a family member from the account; answers the account's users, as login does, with the same token. */
    JsonObject unbindAffiliate(Member account, String token, String sapId) {
        if (!account.relatedUsers.remove(sapId)) {
            throw new ApiError(ApiError.ERROR, "El afiliado no está vinculado a su cuenta.");
        }
        return sessionJson(account, token);
    }

    // Notifications

    /** The member's notifications as the app's Notification entity reads them, newest first as kept. */
    List<JsonObject> notificationList(Member user) {
        return ownedBy(notifications, user).map(BackendState::notificationJson).toList();
    }

    /** One of the member's notifications; reading it marks it read. */
    JsonObject readNotification(Member user, String id) {
        JsonObject notification = ownNotification(user, id);
        notification.addProperty("new", false);
        return notificationJson(notification);
    }

    /** Deletes the listed notifications (ids as strings), all of them or, if one is not the member's, none. */
    JsonObject deleteNotifications(Member user, JsonArray ids) {
        if (ids == null || ids.isEmpty()) {
            throw new ApiError(ApiError.ERROR, "Debe seleccionar al menos una notificación.");
        }
        List<JsonObject> deleted = new ArrayList<>();
        for (JsonElement id : ids) {
            deleted.add(ownNotification(user, id.getAsString()));
        }
        notifications.removeAll(deleted);
        JsonObject body = new JsonObject();
        body.add("notifications", ids);
        return body;
    }

    private JsonObject ownNotification(Member user, String id) {
        return ownRecord(notifications, user, "idNotification", id, "La notificación no existe.");
    }

    private static JsonObject notificationJson(JsonObject record) {
        JsonObject notification = record.deepCopy();
        notification.remove("sapId");
        return notification;
    }

    // Queries

    /** Keys of the chat service (stubs/pubnub) that the query detail hands to the app. */
    static final String CHAT_PUBLISH_KEY = "pub-c-consultas";
    static final String CHAT_SUBSCRIBE_KEY = "sub-c-consultas";

    /** The member's queries, newest first, without their messages. */
    List<JsonObject> queryList(Member user) {
        return ownedBy(queries, user)
                .sorted(Comparator.comparingInt((JsonObject q) -> number(q, "idQuery")).reversed())
                .map(q -> {
                    JsonObject summary = q.deepCopy();
                    summary.remove("messages");
                    return summary;
                })
                .collect(Collectors.toList());
    }

    /** One of the member's queries with its messages and the chat channel and keys. */
    JsonObject query(Member user, String idQuery) {
        JsonObject detail = ownQuery(user, idQuery).deepCopy();
        detail.addProperty("channel", "consulta-" + text(detail, "idQuery"));
        detail.addProperty("publishKey", CHAT_PUBLISH_KEY);
        detail.addProperty("subscribeKey", CHAT_SUBSCRIBE_KEY);
        return detail;
    }

    /** Deletes the member's queries with these ids, all or none; only closed queries can go. */
    void deleteQueries(Member user, JsonElement ids) {
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().isEmpty()) {
            throw new ApiError(ApiError.ERROR, "Debe elegir las consultas a eliminar.");
        }
        List<JsonObject> chosen = new ArrayList<>();
        for (JsonElement id : ids.getAsJsonArray()) {
            JsonObject query = ownQuery(user, id.getAsString());
            if (!flag(query, "closed")) {
                throw new ApiError(ApiError.ERROR, "Solo se pueden eliminar las consultas finalizadas.");
            }
            chosen.add(query);
        }
        queries.removeAll(chosen);
    }

    /** Opens a query of the chosen category, with the description as the member's first message. */
    JsonObject createQuery(Member user, String idCategoryType, String description) {
        require(idCategoryType, description);
        JsonObject type = null;
        JsonObject category = null;
        for (JsonObject candidate : queryTypes) {
            for (JsonElement item : candidate.getAsJsonArray("categories")) {
                if (idCategoryType.equals(text(item.getAsJsonObject(), "id"))) {
                    type = candidate;
                    category = item.getAsJsonObject();
                }
            }
        }
        if (category == null) {
            throw new ApiError(ApiError.ERROR, "La categoría elegida no existe.");
        }
        int id = queries.stream().mapToInt(q -> number(q, "idQuery")).max().orElse(3000) + 1;
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
        JsonObject message = new JsonObject();
        message.addProperty("type", "AFILIADO");
        message.addProperty("sapId", Integer.parseInt(user.sapId));
        message.addProperty("message", description);
        message.addProperty("from", "AFILIA");
        message.addProperty("date", now);
        JsonArray messages = new JsonArray();
        messages.add(message);
        JsonObject query = new JsonObject();
        query.addProperty("sapId", user.sapId);
        query.addProperty("idQuery", id);
        query.addProperty("ticket", "T-" + id);
        query.addProperty("idCategoryType", number(category, "id"));
        query.addProperty("queryType", text(type, "name"));
        query.addProperty("categoryType", text(category, "name"));
        query.addProperty("queryDate", now);
        query.addProperty("lastMessage", description);
        query.addProperty("unreadMessages", 0);
        query.addProperty("closed", false);
        query.addProperty("finished", false);
        query.addProperty("toolbarDescription", "Pendiente");
        query.add("footerDescription", null);
        query.add("messages", messages);
        queries.add(query);
        JsonObject body = new JsonObject();
        body.addProperty("idQuery", id);
        return body;
    }

    private JsonObject ownQuery(Member user, String idQuery) {
        return ownRecord(queries, user, "idQuery", idQuery, "No se encontró la consulta.");
    }

    // Orders, deliveries and coordination

    /** Orders per page of order/list. */
    static final int ORDER_PAGE = 10;

    /**
     * One page of the member's orders, newest (highest idOrder) first: the first page without a
     * cursor (or with 0), else the orders that follow the one with that idOrder.
     */
    List<JsonObject> orderList(Member user, String afterIdOrder) {
        int cursor = afterIdOrder == null || afterIdOrder.isEmpty() ? 0 : Integer.parseInt(afterIdOrder);
        return ownedBy(orders, user)
                .filter(o -> cursor == 0 || number(o, "idOrder") < cursor)
                .sorted(Comparator.comparingInt((JsonObject o) -> number(o, "idOrder")).reversed())
                .limit(ORDER_PAGE)
                .map(o -> fields(o, "idOrder", "orderNumber", "type", "status", "statusCode", "deliveryDate",
                        "partial", "coordinable", "allowUploads"))
                .collect(Collectors.toList());
    }

    /** An order as the detail screen reads it (OrderResponseDto). */
    JsonObject orderDetail(Member user, String idOrder) {
        return fields(order(user, idOrder), "idOrder", "orderNumber", "status", "statusCode", "partial", "coordinable",
                "allowUploads", "drugs", "drugsToDeliver", "deliveries");
    }

    /** Every pharmacy, the order's own marked as preferred. */
    List<JsonObject> pharmacySearch(Member user, String idOrder) {
        String preferred = text(order(user, idOrder), "preferredPharmacy");
        return pharmacies.stream().map(p -> {
            JsonObject pharmacy = fields(p, "idPharmacy", "name", "address", "texts", "latitude", "longitude");
            pharmacy.addProperty("preferedPharmacy", text(p, "idPharmacy").equals(preferred));
            return pharmacy;
        }).collect(Collectors.toList());
    }

    /** Where a delivery of the member's that is on its way is: its distributor and vehicle. */
    JsonObject deliveryLocation(Member user, String deliveryNumber) {
        for (JsonObject o : ownedBy(orders, user).collect(Collectors.toList())) {
            for (JsonObject delivery : deliveries(o).collect(Collectors.toList())) {
                if (text(delivery, "deliveryNumber").equals(deliveryNumber) && flag(delivery, "showLocation")) {
                    JsonObject location = fields(delivery, "distributor", "patent", "arrivalTime", "distance");
                    location.add("orderNumber", o.get("orderNumber"));
                    location.addProperty("deliveryNumber", Integer.valueOf(deliveryNumber));
                    return location;
                }
            }
        }
        throw new ApiError(ApiError.ERROR, "La entrega no se encuentra en camino.");
    }

    /** The pending proposal of a coordinable order, with the drugs it would deliver. */
    JsonObject coordination(Member user, String idOrder) {
        JsonObject order = order(user, idOrder);
        JsonObject proposal = pendingProposal(order);
        JsonObject body = fields(proposal, "proposalId", "payment", "proposalList", "paymentMethods");
        body.add("drugs", order.get("drugsToDeliver"));
        return body;
    }

    /**
     * Answers the order's pending proposal: a pharmacy change (the pharmacy's id comes as
     * rejectComment), an acceptance of one address, date and shift (and payment method when payment
     * is due), which makes the delivery, or a rejection with its reason. Each ends the proposal.
     */
    void answerCoordination(Member user, JsonObject answer) {
        JsonObject order = order(user, text(answer, "orderId"));
        JsonObject proposal = pendingProposal(order);
        if (number(proposal, "proposalId") != number(answer, "proposalId")) {
            throw new ApiError(ApiError.ERROR, "La propuesta de entrega ya no está vigente.");
        }
        if (flag(answer, "changePharmacy")) {
            String idPharmacy = text(answer, "rejectComment");
            if (pharmacies.stream().noneMatch(p -> text(p, "idPharmacy").equals(idPharmacy))) {
                throw new ApiError(ApiError.ERROR, "La farmacia elegida no existe.");
            }
            order.addProperty("preferredPharmacy", idPharmacy);
            endProposal(order, "En revisión", "REVISION");
        } else if (flag(answer, "accepted")) {
            JsonObject address = elements(proposal, "proposalList")
                    .filter(a -> number(a, "addressCode") == number(answer, "addressCode"))
                    .findFirst().orElseThrow(() -> new ApiError(ApiError.ERROR, "Debe elegir un domicilio de entrega."));
            JsonObject date = elements(address, "dateList")
                    .filter(d -> text(d, "dateCode").equals(text(answer, "dateCode")) && text(d, "shiftCode").equals(text(answer, "shiftCode")))
                    .findFirst().orElseThrow(() -> new ApiError(ApiError.ERROR, "Debe elegir una fecha y un turno de entrega."));
            JsonObject method = null;
            if (proposal.get("payment").getAsFloat() > 0) {
                method = elements(proposal, "paymentMethods")
                        .filter(m -> text(m, "paymentCode").equals(text(answer, "paymentCode")))
                        .findFirst().orElseThrow(() -> new ApiError(ApiError.ERROR, "Debe elegir un medio de pago."));
            }
            String code = text(date, "dateCode");
            String day = code.substring(6, 8) + "/" + code.substring(4, 6) + "/" + code.substring(0, 4);
            JsonObject delivery = new JsonObject();
            delivery.addProperty("deliveryNumber", String.valueOf(orders.stream().flatMap(BackendState::deliveries)
                    .mapToInt(d -> Integer.parseInt(text(d, "deliveryNumber"))).max().orElse(0) + 1));
            delivery.addProperty("deliveryDate", day);
            delivery.addProperty("deliveryShift", text(date, "shiftText"));
            delivery.addProperty("deliveryAddress", text(address, "address"));
            String pharmacy = text(address, "pharmacy");
            delivery.addProperty("deliveryPharmacy", pharmacy == null ? "" : pharmacy);
            delivery.addProperty("status", "En preparación");
            delivery.addProperty("statusCode", "EN_PREPARACION");
            delivery.addProperty("showLocation", false);
            delivery.addProperty("paymentMethod", method == null ? null : text(method, "paymentText"));
            delivery.add("payment", method == null ? null : proposal.get("payment"));
            delivery.add("drugs", order.get("drugsToDeliver"));
            order.getAsJsonArray("deliveries").add(delivery);
            order.add("drugsToDeliver", new JsonArray());
            order.addProperty("deliveryDate", day);
            endProposal(order, "Coordinado", "COORDINADO");
        } else {
            String comment = text(answer, "rejectComment");
            if (comment == null || comment.isBlank()) {
                throw new ApiError(ApiError.ERROR, "Debe indicar el motivo del rechazo.");
            }
            order.addProperty("rejectComment", comment);
            endProposal(order, "En revisión", "REVISION");
        }
    }

    private JsonObject order(Member user, String idOrder) {
        return ownRecord(orders, user, "idOrder", idOrder, "No se encontró el pedido.");
    }

    private static JsonObject pendingProposal(JsonObject order) {
        JsonElement proposal = order.get("coordination");
        if (!flag(order, "coordinable") || proposal == null || !proposal.isJsonObject()) {
            throw new ApiError(ApiError.ERROR, "El pedido no tiene una entrega para coordinar.");
        }
        return proposal.getAsJsonObject();
    }

    private static void endProposal(JsonObject order, String status, String statusCode) {
        order.addProperty("status", status);
        order.addProperty("statusCode", statusCode);
        order.addProperty("coordinable", false);
        order.remove("coordination");
    }

    private static Stream<JsonObject> deliveries(JsonObject order) {
        return elements(order, "deliveries");
    }

    private static Stream<JsonObject> elements(JsonObject object, String key) {
        JsonElement array = object.get(key);
        return array == null || !array.isJsonArray() ? Stream.empty()
                : StreamSupport.stream(array.getAsJsonArray().spliterator(), false).map(JsonElement::getAsJsonObject);
    }

    /** A copy of the record with only those keys (absent ones as null). */
    private static JsonObject fields(JsonObject record, String... keys) {
        JsonObject copy = new JsonObject();
        for (String key : keys) {
            JsonElement value = record.get(key);
            copy.add(key, value == null ? null : value.deepCopy());
        }
        return copy;
    }

    // Documents

    /** Base of the URLs at which the Volley host serves the documents' bytes (BackendServer). */
    static final String FILES_BASE = "https://" + BackendServer.BACKEND_HOST + ":" + BackendServer.PORT + "/";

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
     * Keeps a photo or PDF that the member sent as a data URL ("data:...;base64,..."; the kind of
     * file is the request's, so the prefix's type is not read) and answers the new document as the
     * list gives it.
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
        return sessionJson(account, token);
    }

    /** The session's token and the account's users, as the app's LoginResponseDto reads them. */
    private JsonObject sessionJson(Member account, String token) {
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

    /** The member's record whose id field holds that id, or the error with that message. */
    private static JsonObject ownRecord(List<JsonObject> records, Member user, String idKey, String id, String missing) {
        return ownedBy(records, user)
                .filter(r -> String.valueOf(number(r, idKey)).equals(id))
                .findFirst()
                .orElseThrow(() -> new ApiError(ApiError.ERROR, missing));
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
