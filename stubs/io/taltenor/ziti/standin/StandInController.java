// STAND-IN for the Ziti controller, written for this library's tests and example; not the controller itself.
package io.taltenor.ziti.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the Ziti controller, which can't be had here (a server that commands other machines).
 * It is not the controller: it keeps entities in memory and answers the edge management API
 * (under /edge/management/v1 and /edge/v1), the fabric API (/fabric/v1) and the OIDC login, as this
 * library calls them, computing every answer from what it holds and was sent. Its JWTs are signed
 * with a key of its own and checked by nobody: a plain stand-in.
 */
public class StandInController {

    static final ObjectMapper JSON = new ObjectMapper();

    static final String CONTROLLER_ID = "stand-in-controller";

    private static final List<String> ENTITY_TYPES = List.of("config-types", "configs", "edge-routers",
            "edge-router-policies", "identities", "service-edge-router-policies", "service-policies", "services",
            "sessions", "terminators", "transit-routers", "authenticators", "cas", "posture-checks", "auth-policies",
            "external-jwt-signers", "enrollments");

    private static final Set<String> READ_ONLY_TYPES = Set.of("identity-types", "controllers");

    /** Types whose records need no name. */
    private static final Set<String> UNNAMED_TYPES = Set.of("sessions", "terminators", "authenticators", "enrollments");

    private static final Pattern COMMON_NAME = Pattern.compile("CN=([^,]+)");

    private final String username;
    private final String password;
    private final String version;
    private final Duration sessionLifetime;
    private final Integer httpsPort;
    private final Path keyStore;
    private final String keyStorePassword;

    private final Map<String, Map<String, ObjectNode>> store = new LinkedHashMap<>();
    private final Map<String, Instant> sessions = new ConcurrentHashMap<>();
    private final List<ObjectNode> members = new ArrayList<>();
    private final Map<String, ObjectNode> authRequests = new HashMap<>();
    private final Map<String, ObjectNode> authorizationCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];

    private HttpServer server;
    private HttpsServer httpsServer;

    public StandInController(String username, String password, String version, Duration sessionLifetime) {
        this(username, password, version, sessionLifetime, null, null, null);
    }

    /**
     * With an HTTPS port and a PKCS12 key store, the same API and the OIDC login are also served over
     * HTTPS on that port.
     */
    public StandInController(String username, String password, String version, Duration sessionLifetime,
                             Integer httpsPort, Path keyStore, String keyStorePassword) {
        this.username = username;
        this.password = password;
        this.version = version;
        this.sessionLifetime = sessionLifetime;
        this.httpsPort = httpsPort;
        this.keyStore = keyStore;
        this.keyStorePassword = keyStorePassword;
        random.nextBytes(signingKey);
        ENTITY_TYPES.forEach(type -> store.put(type, new LinkedHashMap<>()));
        Map<String, ObjectNode> identityTypes = new LinkedHashMap<>();
        for (String name : List.of("Default", "User", "Device", "Service", "Router")) {
            identityTypes.put(name, stamped(JSON.createObjectNode().put("id", name).put("name", name)));
        }
        store.put("identity-types", identityTypes);
    }

    /** Starts on the given loopback port, 0 for a free one. */
    public StandInController start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        ObjectNode controller = stamped(JSON.createObjectNode().put("id", CONTROLLER_ID).put("name", "stand-in")
                .put("address", getAddress().toString()).put("certPem", "").put("fingerprint", "")
                .put("isOnline", true).put("version", version));
        store.put("controllers", new LinkedHashMap<>(Map.of(CONTROLLER_ID, controller)));
        members.add(JSON.createObjectNode().put("id", CONTROLLER_ID).put("address", "tls:127.0.0.1:" + getPort())
                .put("isVoter", true).put("isLeader", true).put("isConnected", true).put("version", version));
        if (httpsPort != null) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyStore)) {
                keys.load(in, keyStorePassword.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, keyStorePassword.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);
            httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
            httpsServer.createContext("/", this::handle);
            httpsServer.setExecutor(Executors.newFixedThreadPool(2));
            httpsServer.start();
        }
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public URI getAddress() {
        return URI.create("http://127.0.0.1:" + getPort());
    }

    /** Ends every session and OIDC token at once, as a controller restart would. */
    public void endAllSessions() {
        sessions.clear();
    }

    public void stop() {
        server.stop(0);
        if (httpsServer != null) httpsServer.stop(0);
    }

    /** Arguments: port, admin username, admin password, reported version (for example v1.2.3). */
    public static void main(String[] args) throws Exception {
        StandInController controller = new StandInController(args[1], args[2], args[3], Duration.ofMinutes(30))
                .start(Integer.parseInt(args[0]));
        System.out.println("Stand-in controller listening on " + controller.getAddress());
        Thread.currentThread().join();
    }

    private record Reply(int status, String contentType, byte[] body, Map<String, String> headers) { }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(exchange, body);
            }
        } catch (Exception e) {
            reply = error(e instanceof IllegalArgumentException ? 400 : 500, "COULD_NOT_VALIDATE", e.toString());
        }
        reply.headers().forEach(exchange.getResponseHeaders()::set);
        if (reply.contentType() != null) exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        if (reply.body().length > 0) exchange.getResponseBody().write(reply.body());
        exchange.close();
    }

    private Reply route(HttpExchange exchange, byte[] body) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery(), false);
        if (path.startsWith("/oidc/")) {
            return oidc(path.substring("/oidc/".length()), method, query, exchange, body);
        }
        String rest;
        boolean fabric = path.startsWith("/fabric/v1/");
        if (fabric) rest = path.substring("/fabric/v1/".length());
        else if (path.startsWith("/edge/management/v1/")) rest = path.substring("/edge/management/v1/".length());
        else if (path.startsWith("/edge/v1/")) rest = path.substring("/edge/v1/".length());
        else return error(404, "NOT_FOUND", "no such path " + path);
        List<String> parts = Arrays.stream(rest.split("/")).map(p -> URLDecoder.decode(p, StandardCharsets.UTF_8)).toList();

        if (!fabric && parts.equals(List.of("authenticate")) && method.equals("POST")) {
            return authenticate(query.get("method"), exchange, body);
        }
        if (!isAuthorized(exchange)) return error(401, "UNAUTHORIZED", "no valid session token");
        return fabric ? fabric(parts, method, body) : management(parts, method, query, body);
    }

    // ---------------------------------------------------------------- management API

    private Reply management(List<String> parts, String method, Map<String, String> query, byte[] body) throws Exception {
        String type = parts.get(0);
        if (parts.size() == 1) {
            switch (type) {
                case "version":
                    return data(200, JSON.createObjectNode().put("version", version).put("buildDate", "2024-01-01 00:00:00")
                            .put("revision", "stand-in").put("runtimeVersion", Runtime.version().toString()));
                case "network-jwts":
                    return data(200, JSON.createArrayNode().add(JSON.createObjectNode().put("name", "default")
                            .put("token", jwt(Map.of("iss", getAddress().toString(), "sub", "network")))));
                case "summary":
                    ObjectNode counts = JSON.createObjectNode();
                    store.forEach((name, records) -> counts.put(camelCase(name), records.size()));
                    counts.put("routers", store.get("edge-routers").size() + store.get("transit-routers").size());
                    return data(200, counts);
                default:
            }
        }
        Map<String, ObjectNode> records = store.get(type);
        if (records == null) return error(404, "NOT_FOUND", "no such type " + type);
        boolean readOnly = READ_ONLY_TYPES.contains(type) && !method.equals("GET");
        if (readOnly) return error(405, "METHOD_NOT_ALLOWED", type + " are read-only");
        if (parts.size() == 1) {
            if (method.equals("GET")) return list(new ArrayList<>(records.values()), query);
            if (method.equals("POST")) return create(type, object(body));
        }
        String id = parts.get(1);
        ObjectNode record = records.get(id);
        if (parts.size() == 2) {
            if (record == null) return error(404, "NOT_FOUND", type + " " + id + " not found");
            switch (method) {
                case "GET":
                    return data(200, record);
                case "PUT":
                    ObjectNode replacement = object(body).put("id", id).put("createdAt", record.get("createdAt").asText());
                    records.put(id, stamped(replacement));
                    return data(200, JSON.createObjectNode());
                case "PATCH":
                    record.setAll(object(body));
                    record.put("id", id).put("updatedAt", Instant.now().toString());
                    return data(200, JSON.createObjectNode());
                case "DELETE":
                    records.remove(id);
                    return data(200, JSON.createObjectNode());
                default:
                    return error(405, "METHOD_NOT_ALLOWED", method);
            }
        }
        if (record == null) return error(404, "NOT_FOUND", type + " " + id + " not found");
        String action = type + "/" + parts.get(2) + " " + method;
        if (parts.size() == 4 && action.equals("identities/policy-advice GET")) {
            return policyAdvice(record, store.get("services").get(parts.get(3)));
        }
        switch (action) {
            case "identities/posture-data GET":
                ObjectNode mfa = JSON.createObjectNode().put("isMfaEnabled", record.path("isMfaEnabled").asBoolean());
                return data(200, JSON.createObjectNode().put("identityId", id).put("disabled", record.path("disabled").asBoolean())
                        .set("mfa", mfa));
            case "identities/mfa DELETE":
                record.put("isMfaEnabled", false).put("updatedAt", Instant.now().toString());
                return data(200, JSON.createObjectNode());
            case "identities/disable POST":
                long minutes = object(body).path("durationMinutes").asLong();
                record.put("disabled", true).put("updatedAt", Instant.now().toString());
                if (minutes > 0) record.put("disabledUntil", Instant.now().plus(Duration.ofMinutes(minutes)).toString());
                else record.putNull("disabledUntil");
                return data(200, JSON.createObjectNode());
            case "identities/enable POST":
                record.put("disabled", false).putNull("disabledUntil").put("updatedAt", Instant.now().toString());
                return data(200, JSON.createObjectNode());
            case "authenticators/re-enroll POST":
                ObjectNode enrollment = newEnrollment("updb", record.path("identityId").asText(), object(body).path("expiresAt").asText(null));
                enrollment.put("username", record.path("username").asText());
                records.remove(id);
                return data(201, JSON.createObjectNode().put("id", enrollment.get("id").asText()));
            case "edge-routers/re-enroll POST":
                enrollRouter(record);
                return data(200, JSON.createObjectNode());
            case "cas/verify POST":
                return verify(record, new String(body, StandardCharsets.UTF_8));
            case "cas/jwt GET":
                return new Reply(200, "application/jwt", jwt(Map.of("iss", getAddress().toString(), "sub", id, "em", "ca"))
                        .getBytes(StandardCharsets.UTF_8), Map.of());
            case "enrollments/refresh POST":
                issueToken(record, object(body).path("expiresAt").asText(null));
                record.put("updatedAt", Instant.now().toString());
                return data(200, JSON.createObjectNode().put("id", id));
            default:
        }
        if (parts.size() == 3 && method.equals("GET")) return related(type, record, parts.get(2), query);
        return error(404, "NOT_FOUND", "no such call " + action);
    }

    private Reply list(List<ObjectNode> records, Map<String, String> query) {
        StandInQuery filter;
        try {
            filter = StandInQuery.parse(query.get("filter"));
        } catch (RuntimeException e) {
            return error(400, "INVALID_FILTER", "can't read filter '" + query.get("filter") + "': " + e.getMessage());
        }
        List<ObjectNode> found = filter.apply(records);
        int offset = filter.skip != null ? filter.skip : Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Math.min(filter.limit != null ? filter.limit : Integer.parseInt(query.getOrDefault("limit", "10")), 500);
        ArrayNode page = JSON.createArrayNode();
        found.stream().skip(offset).limit(limit).forEach(page::add);
        ObjectNode reply = JSON.createObjectNode();
        reply.set("data", page);
        reply.putObject("meta").putObject("pagination").put("offset", offset).put("limit", limit).put("totalCount", found.size());
        return json(200, reply);
    }

    private Reply create(String type, ObjectNode record) {
        // This stub checks only that a name is present. The Ziti controller also rejects a name
        // that is already taken by another entity of the same type, but here duplicate names are
        // stored side by side.
        if (!UNNAMED_TYPES.contains(type) && record.path("name").asText("").isBlank()) {
            return error(400, "COULD_NOT_VALIDATE", "name is required");
        }
        String id = UUID.randomUUID().toString();
        record.put("id", id);
        stamped(record);
        switch (type) {
            case "identities" -> {
                if (record.has("type")) record.set("typeId", record.get("type"));
                record.put("isMfaEnabled", false).put("disabled", false);
                JsonNode asked = record.path("enrollment");
                ObjectNode enrollment = JSON.createObjectNode();
                if (asked.path("ott").asBoolean()) {
                    enrollment.set("ott", newEnrollment("ott", id, null));
                }
                if (asked.hasNonNull("updb")) {
                    enrollment.set("updb", newEnrollment("updb", id, null).put("username", asked.get("updb").asText()));
                }
                if (asked.hasNonNull("ottca")) {
                    enrollment.set("ottca", newEnrollment("ottca", id, null).put("caId", asked.get("ottca").asText()));
                }
                record.set("enrollment", enrollment);
            }
            case "edge-routers" -> enrollRouter(record.put("isOnline", false));
            case "cas" -> record.put("isVerified", false).put("verificationToken", HexFormat.of().formatHex(randomBytes(10)));
            case "enrollments" -> issueToken(record, record.path("expiresAt").asText(null));
            default -> { }
        }
        store.get(type).put(id, record);
        return data(201, JSON.createObjectNode().put("id", id));
    }

    private ObjectNode newEnrollment(String method, String identityId, String expiresAt) {
        ObjectNode enrollment = stamped(JSON.createObjectNode().put("id", UUID.randomUUID().toString())
                .put("method", method).put("identityId", identityId));
        issueToken(enrollment, expiresAt);
        store.get("enrollments").put(enrollment.get("id").asText(), enrollment);
        return enrollment;
    }

    private void issueToken(ObjectNode enrollment, String expiresAt) {
        Instant expiry = expiresAt == null ? Instant.now().plus(Duration.ofDays(1)) : Instant.parse(expiresAt);
        String token = UUID.randomUUID().toString();
        enrollment.put("token", token).put("expiresAt", expiry.toString())
                .put("jwt", jwt(Map.of("iss", getAddress().toString(), "sub", enrollment.path("id").asText(),
                        "jti", token, "em", enrollment.path("method").asText(), "exp", expiry.getEpochSecond())));
    }

    private void enrollRouter(ObjectNode router) {
        String token = UUID.randomUUID().toString();
        Instant now = Instant.now();
        router.put("isVerified", false).put("enrollmentToken", token)
                .put("enrollmentJwt", jwt(Map.of("iss", getAddress().toString(), "sub", router.get("id").asText(), "jti", token, "em", "erott")))
                .put("enrollmentCreatedAt", now.toString()).put("enrollmentExpiresAt", now.plus(Duration.ofDays(1)).toString())
                .put("updatedAt", now.toString());
    }

    private Reply verify(ObjectNode ca, String pem) {
        if (ca.path("isVerified").asBoolean()) return error(409, "CA_ALREADY_VERIFIED", "the CA is already verified");
        X509Certificate certificate;
        try {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return error(400, "COULD_NOT_VALIDATE", "not a PEM certificate: " + e.getMessage());
        }
        Matcher commonName = COMMON_NAME.matcher(certificate.getSubjectX500Principal().getName());
        // This stub compares only the certificate's common name with the verification token. The
        // Ziti controller also requires the verification certificate to be signed by the CA being
        // verified.
        if (!commonName.find() || !commonName.group(1).equals(ca.path("verificationToken").asText())) {
            return error(400, "INVALID_COMMON_NAME", "the common name is not the verification token");
        }
        ca.put("isVerified", true).put("updatedAt", Instant.now().toString());
        return data(200, JSON.createObjectNode());
    }

    private Reply policyAdvice(ObjectNode identity, ObjectNode service) {
        if (service == null) return error(404, "NOT_FOUND", "service not found");
        Predicate<String> allowed = kind -> store.get("service-policies").values().stream()
                .anyMatch(p -> kind.equals(p.path("type").asText()) && matches(p, "serviceRoles", service) && matches(p, "identityRoles", identity));
        long identityRouters = store.get("edge-routers").values().stream()
                .filter(router -> store.get("edge-router-policies").values().stream()
                        .anyMatch(p -> matches(p, "identityRoles", identity) && matches(p, "edgeRouterRoles", router)))
                .count();
        long serviceRouters = store.get("edge-routers").values().stream()
                .filter(router -> store.get("service-edge-router-policies").values().stream()
                        .anyMatch(p -> matches(p, "serviceRoles", service) && matches(p, "edgeRouterRoles", router)))
                .count();
        return data(200, JSON.createObjectNode().put("identityId", identity.get("id").asText())
                .put("serviceId", service.get("id").asText()).put("isDialAllowed", allowed.test("Dial"))
                .put("isBindAllowed", allowed.test("Bind")).put("identityRouterCount", identityRouters)
                .put("serviceRouterCount", serviceRouters));
    }

    /** Entities of one type related to a source: named in a field, listed by id, or matched by roles. */
    private Reply related(String sourceType, ObjectNode source, String type, Map<String, String> query) {
        Map<String, ObjectNode> targets = store.get(type);
        if (targets == null) return error(404, "NOT_FOUND", "no such type " + type);
        String sourceName = singular(sourceType);
        String targetName = singular(type);
        String sourceId = source.get("id").asText();
        List<ObjectNode> found = targets.values().stream().filter(target ->
                sourceId.equals(target.path(sourceName + "Id").asText())
                        || matches(target, sourceName + "Roles", source)
                        || matches(source, targetName + "Roles", target)
                        || lists(source.path(type), target.get("id").asText())
                        || lists(target.path(sourceType), sourceId)).toList();
        Map<String, String> paging = new HashMap<>(query);
        paging.remove("filter");
        return list(found, paging);
    }

    private static boolean lists(JsonNode array, String id) {
        return array.isArray() && StreamSupport.stream(array.spliterator(), false).anyMatch(e -> id.equals(e.asText()));
    }

    /** Whether a policy's role list picks the entity: #all, @id or #attribute, all of them under AllOf. */
    private static boolean matches(ObjectNode policy, String rolesField, ObjectNode entity) {
        JsonNode roles = policy.path(rolesField);
        if (!roles.isArray() || roles.isEmpty()) return false;
        Predicate<JsonNode> picks = role -> role.asText().equals("#all")
                || role.asText().equals("@" + entity.get("id").asText())
                || (role.asText().startsWith("#") && lists(entity.path("roleAttributes"), role.asText().substring(1)));
        return "AllOf".equals(policy.path("semantic").asText())
                ? StreamSupport.stream(roles.spliterator(), false).allMatch(picks)
                : StreamSupport.stream(roles.spliterator(), false).anyMatch(picks);
    }

    // ---------------------------------------------------------------- fabric API

    private Reply fabric(List<String> parts, String method, byte[] body) throws IOException {
        String call = String.join("/", parts) + " " + method;
        ObjectNode request = object(body);
        switch (call) {
            case "inspections POST": {
                Pattern apps = Pattern.compile(request.path("appRegex").asText());
                List<ObjectNode> known = new ArrayList<>(store.get("controllers").values());
                known.addAll(store.get("edge-routers").values());
                ArrayNode values = JSON.createArrayNode();
                for (ObjectNode app : known) {
                    if (!apps.matcher(app.get("id").asText()).matches()) continue;
                    for (JsonNode name : request.path("requestedValues")) {
                        if (app.has(name.asText())) {
                            values.addObject().put("appId", app.get("id").asText()).put("name", name.asText())
                                    .set("value", app.get(name.asText()));
                        }
                    }
                }
                ObjectNode reply = JSON.createObjectNode().put("success", true);
                reply.set("values", values);
                return json(200, reply);
            }
            case "cluster/list-members GET": {
                ArrayNode list = JSON.createArrayNode();
                members.forEach(list::add);
                return data(200, list);
            }
            case "cluster/add-member POST": {
                String address = request.path("address").asText();
                if (members.stream().anyMatch(m -> m.get("address").asText().equals(address))) {
                    return error(409, "CLUSTER_MEMBER_EXISTS", address + " is already a member");
                }
                members.add(JSON.createObjectNode().put("id", "member-" + HexFormat.of().formatHex(randomBytes(4)))
                        .put("address", address).put("isVoter", request.path("isVoter").asBoolean())
                        .put("isLeader", false).put("isConnected", true).put("version", version));
                return data(200, JSON.createObjectNode());
            }
            case "cluster/remove-member POST": {
                ObjectNode member = member(request.path("id").asText());
                if (member == null) return error(404, "NOT_FOUND", "no member " + request.path("id").asText());
                members.remove(member);
                return data(200, JSON.createObjectNode());
            }
            case "cluster/transfer-leadership POST": {
                ObjectNode leader = member(request.path("newLeaderId").asText());
                if (leader == null) return error(404, "NOT_FOUND", "no member " + request.path("newLeaderId").asText());
                members.forEach(m -> m.put("isLeader", m == leader));
                return data(200, JSON.createObjectNode());
            }
            default:
                return error(404, "NOT_FOUND", "no such call " + call);
        }
    }

    private ObjectNode member(String id) {
        return members.stream().filter(m -> m.get("id").asText().equals(id)).findFirst().orElse(null);
    }

    // ---------------------------------------------------------------- sign-in

    private Reply authenticate(String method, HttpExchange exchange, byte[] body) throws IOException {
        boolean accepted = false;
        if ("password".equals(method)) {
            ObjectNode credentials = object(body);
            // Only the single username and password given to the constructor are accepted here.
            // The Ziti controller instead checks the credentials against the updb authenticators
            // of its identities.
            accepted = username.equals(credentials.path("username").asText()) && password.equals(credentials.path("password").asText());
        } else if ("ext-jwt".equals(method)) {
            // claims() only decodes the token's payload, so the stub accepts any token whose iss
            // claim matches an enabled signer. The Ziti controller also verifies the token's
            // signature against that signer's certificate or JWKS before it accepts the token.
            String issuer = claims(bearer(exchange)).path("iss").asText(null);
            accepted = issuer != null && store.get("external-jwt-signers").values().stream()
                    .anyMatch(s -> s.path("enabled").asBoolean() && issuer.equals(s.path("issuer").asText()));
        }
        if (!accepted) return error(401, "INVALID_AUTH", "the authentication request failed");
        String token = UUID.randomUUID().toString();
        Instant expiresAt = Instant.now().plus(sessionLifetime);
        sessions.put(token, expiresAt);
        return data(200, JSON.createObjectNode().put("id", UUID.randomUUID().toString()).put("token", token)
                .put("expiresAt", expiresAt.toString()));
    }

    private boolean isAuthorized(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("zt-session");
        if (token == null) token = bearer(exchange);
        Instant expiresAt = token == null ? null : sessions.get(token);
        return expiresAt != null && expiresAt.isAfter(Instant.now());
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    /** The authorization-code flow with PKCE (S256) that a password login with an OIDC token runs. */
    private Reply oidc(String call, String method, Map<String, String> query, HttpExchange exchange, byte[] body) throws Exception {
        switch (call + " " + method) {
            case "authorize GET": {
                if (!"S256".equals(query.get("code_challenge_method")) || !"code".equals(query.get("response_type"))) {
                    return new Reply(400, "application/json", "{\"error\":\"invalid_request\"}".getBytes(StandardCharsets.UTF_8), Map.of());
                }
                String id = UUID.randomUUID().toString();
                authRequests.put(id, JSON.valueToTree(query));
                return new Reply(200, "text/html", "<html>login</html>".getBytes(StandardCharsets.UTF_8), Map.of("Auth-Request-Id", id));
            }
            case "login/username POST": {
                Map<String, String> form = parameters(new String(body, StandardCharsets.UTF_8), true);
                ObjectNode request = authRequests.get(query.get("authRequestID"));
                if (request == null || !username.equals(form.get("username")) || !password.equals(form.get("password"))) {
                    return error(401, "INVALID_AUTH", "the login failed");
                }
                String code = UUID.randomUUID().toString();
                authorizationCodes.put(code, request);
                String location = request.path("redirect_uri").asText() + "?code=" + code + "&state=" + request.path("state").asText();
                return new Reply(302, null, new byte[0], Map.of("Location", location));
            }
            case "oauth/token POST": {
                Map<String, String> form = parameters(new String(body, StandardCharsets.UTF_8), true);
                ObjectNode request = authorizationCodes.remove(String.valueOf(form.get("code")));
                String verifier = form.getOrDefault("code_verifier", "");
                String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
                if (request == null || !"authorization_code".equals(form.get("grant_type"))
                        || !request.path("redirect_uri").asText().equals(form.get("redirect_uri"))
                        || !challenge.equals(request.path("code_challenge").asText())) {
                    return new Reply(400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8), Map.of());
                }
                String accessToken = UUID.randomUUID().toString();
                sessions.put(accessToken, Instant.now().plus(sessionLifetime));
                ObjectNode tokens = JSON.createObjectNode().put("access_token", accessToken).put("token_type", "Bearer")
                        .put("expires_in", sessionLifetime.toSeconds()).put("scope", "openid")
                        .put("id_token", jwt(Map.of("iss", "https://localhost/oidc", "sub", username, "aud", "openziti",
                                "exp", Instant.now().plus(sessionLifetime).getEpochSecond(), "iat", Instant.now().getEpochSecond())));
                return new Reply(200, "application/json", JSON.writeValueAsBytes(tokens), Map.of("Cache-Control", "no-store"));
            }
            default:
                return error(404, "NOT_FOUND", "no such call " + call);
        }
    }

    // ---------------------------------------------------------------- helpers

    private String jwt(Map<String, Object> claims) {
        try {
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            String unsigned = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                    + "." + base64.encodeToString(JSON.writeValueAsBytes(claims));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return unsigned + "." + base64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonNode claims(String jwt) {
        try {
            return JSON.readTree(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]));
        } catch (Exception e) {
            return JSON.createObjectNode();
        }
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static ObjectNode stamped(ObjectNode record) {
        String now = Instant.now().toString();
        if (!record.hasNonNull("createdAt")) record.put("createdAt", now);
        record.put("updatedAt", now);
        if (!record.has("tags") || record.get("tags").isNull()) record.putObject("tags");
        return record;
    }

    private static ObjectNode object(byte[] body) throws IOException {
        if (body.length == 0) return JSON.createObjectNode();
        JsonNode node = JSON.readTree(body);
        if (!(node instanceof ObjectNode object)) throw new IllegalArgumentException("the body is not a JSON object");
        return object;
    }

    /** Query strings decode %XX only; form bodies also read + as a space. */
    private static Map<String, String> parameters(String raw, boolean form) {
        Map<String, String> parameters = new HashMap<>();
        if (raw == null || raw.isEmpty()) return parameters;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            if (!form) value = value.replace("+", "%2B");
            parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return parameters;
    }

    private static String camelCase(String pathName) {
        StringBuilder camel = new StringBuilder();
        for (String word : pathName.split("-")) {
            camel.append(camel.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return camel.toString();
    }

    private static String singular(String pathName) {
        String camel = camelCase(pathName);
        if (camel.endsWith("ies")) return camel.substring(0, camel.length() - 3) + "y";
        return camel.endsWith("s") ? camel.substring(0, camel.length() - 1) : camel;
    }

    private static Reply data(int status, JsonNode data) {
        ObjectNode reply = JSON.createObjectNode();
        reply.set("data", data);
        reply.putObject("meta");
        return json(status, reply);
    }

    private static Reply error(int status, String code, String message) {
        ObjectNode reply = JSON.createObjectNode();
        reply.putObject("error").put("code", code).put("message", message);
        return json(status, reply);
    }

    private static Reply json(int status, JsonNode body) {
        try {
            return new Reply(status, "application/json", JSON.writeValueAsBytes(body), Map.of());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
