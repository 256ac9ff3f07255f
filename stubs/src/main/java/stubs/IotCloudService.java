/*
 * Stand-in for the IoT cloud service's REST API: not the real service, a small in-memory server
 * written from the calls that IOTCSAccessManager makes (devices, tokens, direct and indirect
 * activation, messages, device models, asset and production monitoring).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base URL http://localhost:&lt;port&gt;. Admin calls need HTTP Basic with the user and password given
 * at start; activation and messaging need the bearer tokens this server hands out for client
 * assertions it can verify. Every accepted call is logged as one line on standard output.
 * Usage: IotCloudService &lt;port&gt; &lt;user&gt; &lt;password&gt;
 */
public class IotCloudService {

    static final String INDIRECT_ACTIVATION_CAPABILITY = "urn:oracle:iot:dcd:capability:indirect_activation";
    private static final String ACTIVATION_SCOPE = "oracle/iot/activation";
    private static final long TOKEN_LIFETIME_SECONDS = 900;

    /** A registered device or endpoint. */
    public static class Device {
        public final String id;
        public final String hardwareId;
        public final String name;
        public final byte[] sharedSecret;
        /** The gateway that activated this device indirectly, or null. */
        public final String gatewayId;
        PublicKey publicKey;
        public List<String> deviceModels = new ArrayList<>();
        public boolean activated;

        Device(String hardwareId, String name, byte[] sharedSecret, String gatewayId) {
            this.id = UUID.randomUUID().toString();
            this.hardwareId = hardwareId;
            this.name = name;
            this.sharedSecret = sharedSecret;
            this.gatewayId = gatewayId;
        }
    }

    /** What a bearer token stands for. */
    private static class Grant {
        final String subject;
        final boolean activation;
        final long expires;

        Grant(String subject, boolean activation) {
            this.subject = subject;
            this.activation = activation;
            this.expires = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS;
        }
    }

    /** The HTTP status and body of a call. */
    private static class Reply {
        final int status;
        final String body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body == null ? null : body.toString();
        }
    }

    private final String basicAuthorization;
    private final HttpServer server;
    private final Map<String, Grant> tokens = new ConcurrentHashMap<>();

    /** Devices by id. */
    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** Device models by urn. */
    public final Map<String, JSONObject> deviceModels = new ConcurrentHashMap<>();
    /** Asset and production monitoring records by "assetMonitoring/assets" style collection, then id. */
    public final Map<String, Map<String, JSONObject>> appModels = new ConcurrentHashMap<>();
    /** Every accepted data message, in order. */
    public final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("IoT cloud service stand-in listening on http://localhost:" + args[0]);
    }

    public static IotCloudService start(int port, String user, String password) throws IOException {
        return new IotCloudService(port, user, password);
    }

    private IotCloudService(int port, String user, String password) throws IOException {
        basicAuthorization = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Reply reply;
        try {
            reply = route(exchange, method, path, body);
        } catch (RuntimeException | GeneralSecurityException e) {
            reply = new Reply(400, new JSONObject().put("message", String.valueOf(e.getMessage())));
        }
        byte[] bytes = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(HttpExchange exchange, String method, String path, String body)
            throws GeneralSecurityException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String[] parts = path.substring(1).split("/");
        if (method.equals("POST") && path.equals("/iot/api/v2/oauth2/token")) {
            return token(body);
        }
        if (method.equals("POST") && path.equals("/iot/api/v2/activation/direct")) {
            return directActivation(bearer(authorization, true), exchange.getRequestHeaders().getFirst("X-ActivationId"),
                    new JSONObject(body));
        }
        if (method.equals("POST") && path.equals("/iot/api/v2/activation/indirect/device")) {
            return indirectActivation(bearer(authorization, false), exchange.getRequestHeaders().getFirst("X-EndpointId"),
                    new JSONObject(body));
        }
        if (method.equals("POST") && path.equals("/iot/api/v2/messages")) {
            return messages(bearer(authorization, false), exchange.getRequestHeaders().getFirst("X-EndpointId"),
                    new JSONArray(body));
        }
        if (!basicAuthorization.equals(authorization)) {
            return new Reply(401, null);
        }
        if (method.equals("POST") && path.equals("/iot/api/v2/devices")) {
            return registerDevice(new JSONObject(body));
        }
        if (method.equals("POST") && path.matches("/iot/api/v2/apps/[^/]+/deviceModels")) {
            JSONObject model = new JSONObject(body);
            if (deviceModels.putIfAbsent(model.getString("urn"), model) != null) {
                return new Reply(409, null);
            }
            return accepted(201, model, "device model " + model.getString("urn"));
        }
        if (method.equals("DELETE") && parts.length == 5 && path.startsWith("/iot/api/v2/")) {
            Object removed = parts[3].equals("deviceModels") ? deviceModels.remove(parts[4])
                    : parts[3].equals("devices") ? devices.remove(parts[4]) : null;
            return removed == null ? new Reply(404, null) : accepted(204, null, "deleted " + parts[3] + " " + parts[4]);
        }
        if (parts.length >= 4 && parts[1].equals("webapi") && parts[2].equals("v2")
                && (parts[0].equals("assetMonitoring") || parts[0].equals("productionMonitoring"))) {
            Map<String, JSONObject> collection = appModels.computeIfAbsent(parts[0] + "/" + parts[3],
                    name -> new ConcurrentHashMap<>());
            if (method.equals("POST") && parts.length == 4) {
                JSONObject model = new JSONObject(body);
                if (parts[0].equals("productionMonitoring")) {
                    model.put("id", UUID.randomUUID().toString());
                }
                String id = model.getString(parts[0].equals("assetMonitoring") ? "name" : "id");
                collection.put(id, model);
                return accepted(201, model, parts[0] + "/" + parts[3] + " " + id + ": " + body);
            }
            if (method.equals("DELETE") && parts.length == 5) {
                return collection.remove(parts[4]) == null ? new Reply(404, null)
                        : accepted(204, null, "deleted " + parts[0] + "/" + parts[3] + " " + parts[4]);
            }
        }
        return new Reply(404, null);
    }

    private Reply registerDevice(JSONObject request) {
        String hardwareId = request.getString("hardwareId");
        if (devices.values().stream().anyMatch(device -> device.hardwareId.equals(hardwareId))) {
            return new Reply(409, null);
        }
        Device device = new Device(hardwareId, request.optString("name"),
                Base64.getDecoder().decode(request.getString("sharedSecret")), null);
        devices.put(device.id, device);
        return accepted(201, new JSONObject().put("id", device.id).put("hardwareId", hardwareId),
                "registered device " + device.id + " (" + hardwareId + ")");
    }

    /**
     * Client credentials grant: the activation scope takes an HS256 assertion by a registered
     * device's shared secret, the empty scope an RS256 assertion by an activated endpoint's key.
     */
    private Reply token(String form) throws GeneralSecurityException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            fields.put(nameValue[0], nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        boolean activation = ACTIVATION_SCOPE.equals(fields.get("scope"));
        String[] jwt = fields.getOrDefault("client_assertion", "").split("\\.");
        if (jwt.length != 3) {
            return new Reply(401, null);
        }
        Base64.Decoder decoder = Base64.getUrlDecoder();
        JSONObject header = new JSONObject(new String(decoder.decode(jwt[0]), StandardCharsets.UTF_8));
        JSONObject claims = new JSONObject(new String(decoder.decode(jwt[1]), StandardCharsets.UTF_8));
        byte[] signed = (jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8);
        byte[] signature = decoder.decode(jwt[2]);
        String issuer = claims.getString("iss");
        Device device = activation ? byHardwareId(issuer) : devices.get(issuer);
        boolean valid;
        if (device == null || claims.getLong("exp") < System.currentTimeMillis() / 1000) {
            valid = false;
        } else if (activation) {
            valid = header.getString("alg").equals("HS256")
                    && java.security.MessageDigest.isEqual(hmac(device.sharedSecret, signed), signature);
        } else {
            valid = header.getString("alg").equals("RS256") && device.activated && device.publicKey != null
                    && verify("SHA256withRSA", device.publicKey, signed, signature);
        }
        if (!valid) {
            return new Reply(401, null);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Grant(issuer, activation));
        return accepted(200, new JSONObject().put("access_token", token).put("token_type", "Bearer")
                .put("expires_in", TOKEN_LIFETIME_SECONDS), (activation ? "activation" : "messaging") + " token for " + issuer);
    }

    private Reply directActivation(Grant grant, String activationId, JSONObject payload) throws GeneralSecurityException {
        Device device = byHardwareId(activationId);
        if (grant == null || device == null || !grant.subject.equals(activationId)) {
            return new Reply(401, null);
        }
        JSONObject requestInfo = payload.getJSONObject("certificationRequestInfo");
        JSONObject keyInfo = requestInfo.getJSONObject("subjectPublicKeyInfo");
        byte[] encodedKey = Base64.getDecoder().decode(keyInfo.getString("publicKey"));
        PublicKey publicKey = KeyFactory.getInstance(keyInfo.getString("algorithm"))
                .generatePublic(new X509EncodedKeySpec(encodedKey));
        byte[] header = (activationId + "\n" + keyInfo.getString("algorithm") + "\n" + keyInfo.getString("format")
                + "\n" + keyInfo.getString("secretHashAlgorithm") + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] secretHash = hmac(device.sharedSecret, activationId.getBytes(StandardCharsets.UTF_8));
        byte[] signed = new byte[header.length + secretHash.length + encodedKey.length];
        System.arraycopy(header, 0, signed, 0, header.length);
        System.arraycopy(secretHash, 0, signed, header.length, secretHash.length);
        System.arraycopy(encodedKey, 0, signed, header.length + secretHash.length, encodedKey.length);
        if (!requestInfo.getString("subject").equals(activationId) || !verify(payload.getString("signatureAlgorithm"),
                publicKey, signed, Base64.getDecoder().decode(payload.getString("signature")))) {
            return new Reply(400, null);
        }
        device.publicKey = publicKey;
        device.deviceModels = toList(payload.getJSONArray("deviceModels"));
        device.activated = true;
        return accepted(200, new JSONObject().put("endpointId", device.id),
                "activated gateway " + device.id + " with " + device.deviceModels);
    }

    private Reply indirectActivation(Grant grant, String gatewayId, JSONObject request) {
        Device gateway = gatewayId == null ? null : devices.get(gatewayId);
        if (grant == null || gateway == null || !grant.subject.equals(gatewayId)) {
            return new Reply(401, null);
        }
        if (!gateway.deviceModels.contains(INDIRECT_ACTIVATION_CAPABILITY)) {
            return new Reply(400, null);
        }
        Device device = new Device(request.getString("hardwareId"), request.getString("endpointName"),
                Base64.getDecoder().decode(request.getString("sharedSecret")), gatewayId);
        device.deviceModels = toList(request.getJSONArray("deviceModels"));
        device.activated = true;
        devices.put(device.id, device);
        return accepted(200, new JSONObject().put("endpointId", device.id), "activated device " + device.id + " ("
                + device.name + ", " + device.deviceModels + ") through gateway " + gatewayId);
    }

    private Reply messages(Grant grant, String endpointId, JSONArray batch) {
        if (grant == null || endpointId == null || !grant.subject.equals(endpointId)) {
            return new Reply(401, null);
        }
        for (int i = 0; i < batch.length(); i++) {
            Device source = devices.get(batch.getJSONObject(i).getString("source"));
            if (source == null || !(source.id.equals(endpointId) || endpointId.equals(source.gatewayId))) {
                return new Reply(400, null);
            }
        }
        for (int i = 0; i < batch.length(); i++) {
            JSONObject message = batch.getJSONObject(i);
            JSONObject payload = message.getJSONObject("payload");
            messages.add(message);
            log("message from " + message.getString("source") + " format " + payload.optString("format")
                    + " data " + payload.opt("data"));
        }
        return new Reply(202, null);
    }

    /**
     * The grant of a valid bearer token of the given kind, or null.
     */
    private Grant bearer(String authorization, boolean activation) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Grant grant = tokens.get(authorization.substring("Bearer ".length()));
        boolean valid = grant != null && grant.activation == activation
                && grant.expires >= System.currentTimeMillis() / 1000;
        return valid ? grant : null;
    }

    private Device byHardwareId(String hardwareId) {
        return devices.values().stream().filter(device -> device.hardwareId.equals(hardwareId)).findFirst().orElse(null);
    }

    private Reply accepted(int status, Object body, String what) {
        log(what);
        return new Reply(status, body);
    }

    private static void log(String line) {
        System.out.println("[iot] " + line);
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static boolean verify(String algorithm, PublicKey key, byte[] data, byte[] signature)
            throws GeneralSecurityException {
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    private static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<>();
        array.forEach(item -> list.add(item.toString()));
        return list;
    }
}
