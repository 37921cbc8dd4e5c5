/*
 * Replacement for the app's server (api.service.example can't be reached here): a small HTTP
 * server on 127.0.0.1 that does each endpoint's work on what it is sent. It registers users and
 * issues tokens, refuses requests whose token doesn't match, assigns emergency ids and keeps each
 * emergency's events, counts the SMS and e-mails it is asked to send against the user's free
 * count (it sends none), stores uploaded recordings at the URLs it hands out and credits the SMS
 * of purchase receipts.
 */
package com.alrono.wisoapp.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public final class ReplacementServer {
    /** Answer to check_user_audio for a whistle emergency, whose recording is disabled. */
    public static final int ERROR_RECORDING_DISABLED = 524292;
    /** Answer to check_user_audio while the recording is not uploaded yet. */
    public static final int ERROR_NOT_UPLOADED = 524289;
    /** Answer to check_user_audio for an emergency that recorded nothing. */
    public static final int ERROR_NO_RECORDING = 524291;
    public static final int FREE_SMS = 10;
    private static final long ROUND_TRIP_MS = 100;
    private static final Map<String, Integer> RECHARGES = new HashMap<>();

    static {
        RECHARGES.put("com.alrono.smartwhistle.recharge_sms_type_0", 10);
        RECHARGES.put("com.alrono.smartwhistle.recharge_sms_type_1", 30);
        RECHARGES.put("com.alrono.smartwhistle.recharge_sms_type_2", 60);
        RECHARGES.put("com.alrono.smartwhistle.recharge_sms_type_3", 120);
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private HttpServer http;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final Set<String> creditedOrders = new HashSet<>();
    private long nextEmergencyId = 1;
    private long nextMessageId = 1;
    /** Every request received, as "path user_id", for tests to read. */
    public final List<String> requests = new ArrayList<>();
    /** Low-battery mails asked for, as "recipient device". */
    public final List<String> mails = new ArrayList<>();

    public static final class User {
        public final String id;
        public String name;
        public String token;
        public String type = "free";
        public int freeCount = FREE_SMS;
        public String subscribeDate;
        public int subscribeType;
        public final Map<Long, Emergency> emergencies = new LinkedHashMap<>();
        public final Map<String, String> devices = new LinkedHashMap<>();
        public final Map<String, String> deviceStatus = new LinkedHashMap<>();

        User(String id) {
            this.id = id;
        }
    }

    public static final class Emergency {
        public long id;
        public String groupId;
        public ObjectNode item;
        public final List<JsonNode> events = java.util.Collections.synchronizedList(new ArrayList<>());
        public String audioState = "none";
        public int audioError;
    }

    private ReplacementServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
    }

    /** Starts on a free port of 127.0.0.1. */
    public static ReplacementServer start() throws IOException {
        ReplacementServer server = new ReplacementServer();
        server.http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Starts again on the same port after stop, keeping everything it was sent. */
    public void restart() throws IOException {
        InetSocketAddress address = http.getAddress();
        http = HttpServer.create(address, 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Registers an account as /users.json does; returns its token. */
    public synchronized String register(String id, String name) {
        ObjectNode request = mapper.createObjectNode();
        request.put("id", id);
        request.put("name", name);
        return register(request).path("security_token").asText();
    }

    public synchronized User user(String id) {
        return users.get(id);
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    public synchronized byte[] blob(String path) {
        return blobs.get(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = read(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/blobs/")) {
                blob(exchange, path, body);
                return;
            }
            if (path.startsWith("/maps/")) {
                map(exchange, path);
                return;
            }
            JsonNode request = body.length == 0 ? mapper.createObjectNode() : mapper.readTree(body);
            ObjectNode reply;
            int status = 200;
            synchronized (this) {
                requests.add(path + " " + request.path("user_id").asText(""));
                if (path.equals("/users.json")) {
                    reply = register(request);
                } else {
                    User user = users.get(request.path("user_id").asText(""));
                    if (user == null || user.token == null || !user.token.equals(request.path("security_token").asText(""))) {
                        reply = fail("invalid security token");
                        status = 401;
                    } else {
                        reply = route(path, user, request);
                        if (reply == null) {
                            reply = fail("unknown request");
                            status = 404;
                        }
                    }
                }
            }
            // A reply takes a round trip over the Internet; none comes back at once.
            Thread.sleep(ROUND_TRIP_MS);
            send(exchange, status, mapper.writeValueAsBytes(reply), "application/json");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            send(exchange, 400, mapper.writeValueAsBytes(fail(String.valueOf(e.getMessage()))), "application/json");
        }
    }

    private ObjectNode route(String path, User user, JsonNode request) {
        switch (path) {
            case "/user_notify.json":
                return notify(user, request);
            case "/user_audio.json":
                return audio(user, request);
            case "/check_send_status.json":
                return sendStatus(user, request);
            case "/check_user_audio.json":
                return checkAudio(user, request);
            case "/check_map.json":
                return checkMap(user, request);
            case "/user_subsribe.json":
                return plan(user);
            case "/user_receipts.json":
                return receipts(user, request);
            case "/check_user.json":
                return history(user);
            case "/user_status.json":
                for (JsonNode device : request.path("devices")) {
                    user.devices.put(device.path("mac_address").asText(), device.path("status").asText());
                }
                return ok();
            case "/lowbattery_notify.json":
                mails.add(request.path("recipient_email").asText() + " " + request.path("device_name").asText());
                return ok();
            case "/device_status.json":
                user.deviceStatus.put(request.path("mac_address").asText(), request.path("device_type").asText());
                return ok();
            default:
                return null;
        }
    }

    private ObjectNode register(JsonNode request) {
        String id = request.path("id").asText("");
        String name = request.path("name").asText("");
        if (id.isEmpty() || name.isEmpty()) {
            return fail("id and name are required");
        }
        User user = users.get(id);
        if (user == null) {
            user = new User(id);
            users.put(id, user);
        }
        user.name = name;
        user.token = UUID.randomUUID().toString();
        ObjectNode reply = ok();
        reply.put("security_token", user.token);
        reply.put("type", user.type);
        return reply;
    }

    private Emergency find(User user, JsonNode request) {
        Emergency emergency = user.emergencies.get(request.path("emergency_id").asLong());
        if (emergency == null) {
            String group = request.path("group_id").asText(null);
            for (Emergency e : user.emergencies.values()) {
                if (group != null && group.equals(e.groupId)) {
                    return e;
                }
            }
        }
        return emergency;
    }

    private ObjectNode notify(User user, JsonNode request) {
        String state = request.path("state").asText("");
        Emergency emergency = find(user, request);
        if (emergency == null && state.equals("start")) {
            emergency = new Emergency();
            emergency.id = nextEmergencyId++;
            emergency.groupId = request.path("group_id").asText();
            ObjectNode item = mapper.createObjectNode();
            item.put("emergency_id", emergency.id);
            item.put("user_id", user.id);
            item.put("start_date", now());
            for (String field : new String[]{"sender_name", "device_type", "device_mac", "device_name", "trigger", "type", "language"}) {
                item.put(field, request.path(field).asText(null));
            }
            item.put("client_start_time", request.path("client_time").asText());
            item.put("state", "start");
            item.put("map_url", baseUrl() + "/maps/" + emergency.id);
            item.put("audio", request.path("audio").asBoolean());
            item.put("delayed", request.path("delayed").asBoolean());
            item.putArray("sms");
            item.putArray("email");
            item.putArray("track");
            ObjectNode call = item.putObject("call");
            call.put("call_id", "0");
            emergency.item = item;
            user.emergencies.put(emergency.id, emergency);
        }
        if (emergency == null) {
            return fail("unknown emergency");
        }
        emergency.events.add(request);
        ObjectNode item = emergency.item;
        ObjectNode reply = ok();
        if (request.path("delayed").asBoolean()) {
            item.put("delayed", true);
        }
        if (request.path("alarm").asBoolean()) {
            item.put("alarm", true);
        }
        if (request.has("sms") && !request.get("sms").isNull()) {
            reply.put("sms_id", message(user, request, request.get("sms"), "recipient_number", (ArrayNode) item.get("sms")));
        }
        if (request.has("email") && !request.get("email").isNull()) {
            reply.put("email_id", message(user, request, request.get("email"), "recipient_email", (ArrayNode) item.get("email")));
        }
        if (request.has("call") && !request.get("call").isNull()) {
            ObjectNode call = (ObjectNode) item.get("call");
            JsonNode sent = request.get("call");
            if (call.path("call_id").asText("0").equals("0")) {
                call.put("call_id", String.valueOf(nextMessageId++));
            }
            call.put("callee", sent.path("callee").asText(null));
            call.put("phone_number", sent.path("phone_number").asText(null));
            // The call's outcome over all the states sent: once answered ("success"), it stays so.
            if (!"success".equals(call.path("status").asText())) {
                call.put("status", sent.path("status").asText(null));
            }
        }
        if (request.has("track") && !request.get("track").isNull()) {
            ((ArrayNode) item.get("track")).add(request.get("track"));
        }
        if (state.equals("end")) {
            item.put("state", "end");
            item.put("client_end_time", request.path("client_time").asText());
        }
        reply.put("emergency_id", emergency.id);
        reply.put("map_url", item.path("map_url").asText());
        return reply;
    }

    /**
     * Keeps one message event; one "send" to each recipient uses one free count, and a recipient
     * past the free count fails. "record" events are kept but not sent.
     */
    private long message(User user, JsonNode request, JsonNode message, String addressField, ArrayNode history) {
        long id = nextMessageId++;
        if (!"send".equals(message.path("type").asText())) {
            return id;
        }
        ObjectNode kept = mapper.createObjectNode();
        kept.put("type", "send");
        kept.put("category", message.path("category").asText());
        kept.put("content", message.path("content").asText());
        ArrayNode recipients = kept.putArray("recipients");
        for (JsonNode recipient : message.path("recipients")) {
            boolean sent = user.type.equals("subscribed") || (user.type.equals("free") && user.freeCount > 0);
            if (sent && user.type.equals("free")) {
                user.freeCount--;
            }
            ObjectNode row = recipients.addObject();
            row.put("recipient_name", recipient.path("recipient_name").asText());
            row.put(addressField, recipient.path(addressField).asText());
            row.put("start_time", now());
            row.put("client_time", request.path("client_time").asText());
            row.put("status", sent ? "success" : "failed");
            row.put("error_message", sent ? "" : user.type.equals("block") ? "service blocked" : "no free count left");
        }
        history.add(kept);
        return id;
    }

    private ObjectNode audio(User user, JsonNode request) {
        Emergency emergency = find(user, request);
        if (emergency == null) {
            return fail("unknown emergency");
        }
        String action = request.path("user_audio").asText();
        ObjectNode reply = ok();
        reply.put("emergency_id", emergency.id);
        if (action.equals("get_url")) {
            if (emergency.audioState.equals("complete")) {
                return fail("Audio upload already complete");
            }
            emergency.audioState = "waiting";
            reply.put("url", baseUrl() + blobPath(user, emergency));
        } else if (action.equals("complete")) {
            if (blobs.get(blobPath(user, emergency)) == null) {
                return fail("no recording uploaded");
            }
            emergency.audioState = "complete";
        } else if (action.equals("fail")) {
            emergency.audioState = "fail";
            emergency.audioError = request.path("error_code").asInt();
        } else {
            return fail("unknown audio request");
        }
        return reply;
    }

    private static String blobPath(User user, Emergency emergency) {
        return "/blobs/" + user.id.replaceAll("[^A-Za-z0-9._-]", "_") + "/" + emergency.groupId.replaceAll("[^A-Za-z0-9._-]", "_") + ".mp4";
    }

    private ObjectNode checkAudio(User user, JsonNode request) {
        Emergency emergency = find(user, request);
        if (emergency == null) {
            return fail("unknown emergency");
        }
        ObjectNode reply;
        if (emergency.audioState.equals("complete")) {
            reply = ok();
            reply.put("url", baseUrl() + blobPath(user, emergency));
            reply.put("error_code", 0);
        } else if (emergency.audioState.equals("fail")) {
            reply = fail("recording failed");
            reply.put("error_code", emergency.audioError);
        } else if ("whistle".equals(emergency.item.path("trigger").asText())) {
            reply = fail("recording disabled");
            reply.put("error_code", ERROR_RECORDING_DISABLED);
        } else if (emergency.item.path("audio").asBoolean()) {
            reply = ok();
            reply.put("url", "");
            reply.put("error_code", ERROR_NOT_UPLOADED);
        } else {
            reply = fail("no recording");
            reply.put("error_code", ERROR_NO_RECORDING);
        }
        return reply;
    }

    private ObjectNode checkMap(User user, JsonNode request) {
        Emergency emergency = find(user, request);
        if (emergency == null) {
            return fail("unknown emergency");
        }
        ObjectNode reply = ok();
        reply.put("url", emergency.item.path("map_url").asText());
        return reply;
    }

    private ObjectNode sendStatus(User user, JsonNode request) {
        Emergency emergency = find(user, request);
        if (emergency == null) {
            return fail("unknown emergency");
        }
        ObjectNode reply = ok();
        reply.put("emergency_id", emergency.id);
        reply.set("sms_send_result", counts(emergency.item.get("sms")));
        reply.set("email_send_result", counts(emergency.item.get("email")));
        return reply;
    }

    private ObjectNode counts(JsonNode messages) {
        int total = 0;
        int success = 0;
        for (JsonNode message : messages) {
            for (JsonNode recipient : message.path("recipients")) {
                total++;
                if (recipient.path("status").asText().equals("success")) {
                    success++;
                }
            }
        }
        ObjectNode counts = mapper.createObjectNode();
        counts.put("total_count", total);
        counts.put("success_count", success);
        counts.put("fail_count", total - success);
        return counts;
    }

    private ObjectNode plan(User user) {
        ObjectNode reply = ok();
        reply.put("type", user.type);
        reply.put("free_count", user.freeCount);
        reply.put("subscribe_date", user.subscribeDate);
        reply.put("subscribe_type", user.subscribeType);
        return reply;
    }

    private ObjectNode receipts(User user, JsonNode request) {
        int credited = 0;
        for (JsonNode receipt : request.path("receipts")) {
            JsonNode data = receipt.path("INAPP_PURCHASE_DATA");
            Integer sms = RECHARGES.get(data.path("productId").asText());
            String order = data.path("orderId").asText("");
            if (sms == null || order.isEmpty() || receipt.path("RESPONSE_CODE").asInt(-1) != 0 || !creditedOrders.add(order)) {
                continue;
            }
            user.freeCount += sms;
            credited++;
        }
        return credited > 0 ? ok() : fail("no valid receipt");
    }

    private ObjectNode history(User user) {
        ObjectNode reply = ok();
        ArrayNode list = reply.putArray("emergencies");
        List<Emergency> emergencies = new ArrayList<>(user.emergencies.values());
        for (int i = emergencies.size() - 1; i >= 0; i--) {
            ObjectNode item = emergencies.get(i).item.deepCopy();
            // A kind of event the emergency never had is absent, not an empty list.
            for (String kind : new String[]{"sms", "email", "track"}) {
                if (item.path(kind).size() == 0) {
                    item.putNull(kind);
                }
            }
            list.add(item);
        }
        return reply;
    }

    private void blob(HttpExchange exchange, String path, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        synchronized (this) {
            // A PUT is stored with no check of its headers or signature, where Azure Blob Storage
            // refuses a Put Blob without x-ms-blob-type or valid authorization.
            if (method.equals("PUT")) {
                blobs.put(path, body);
            } else if (!blobs.containsKey(path)) {
                send(exchange, 404, new byte[0], "text/plain");
                return;
            }
        }
        // ETag and Last-Modified are new on every response, even a read of an unchanged recording,
        // where Azure Blob Storage keeps a blob's ETag and last-modified time until it is written
        // again.
        exchange.getResponseHeaders().add("ETag", "\"" + UUID.randomUUID() + "\"");
        exchange.getResponseHeaders().add("Last-Modified", rfc1123(new Date()));
        exchange.getResponseHeaders().add("x-ms-request-id", UUID.randomUUID().toString());
        exchange.getResponseHeaders().add("x-ms-version", "2017-04-17");
        exchange.getResponseHeaders().add("x-ms-request-server-encrypted", "false");
        if (method.equals("PUT")) {
            send(exchange, 201, new byte[0], "text/plain");
        } else {
            // Every read is served whole as audio/mp4, whatever content type the upload carried
            // and whatever range was asked, where Azure Blob Storage returns the stored type and
            // honours ranges.
            send(exchange, 200, method.equals("HEAD") ? null : blob(path), "audio/mp4");
        }
    }

    private void map(HttpExchange exchange, String path) throws IOException {
        StringBuilder page = new StringBuilder("<html><body><h1>Emergency track</h1><ul>");
        synchronized (this) {
            for (User user : users.values()) {
                Emergency emergency = user.emergencies.get(Long.parseLong(path.substring("/maps/".length())));
                if (emergency != null) {
                    for (JsonNode track : emergency.item.path("track")) {
                        page.append("<li>").append(track.path("timestamp").asText()).append(' ')
                                .append(track.path("location").asText()).append("</li>");
                    }
                }
            }
        }
        send(exchange, 200, page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8), "text/html");
    }

    private ObjectNode ok() {
        ObjectNode reply = mapper.createObjectNode();
        reply.put("result", "success");
        reply.put("message", "");
        return reply;
    }

    private ObjectNode fail(String message) {
        ObjectNode reply = mapper.createObjectNode();
        reply.put("result", "fail");
        reply.put("message", message);
        return reply;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String rfc1123(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
