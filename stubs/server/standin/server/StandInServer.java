package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for the agent's device-management server, on HTTPS at 127.0.0.1. It keeps its own
 * state for the run: the users it is started with, the devices that register (id, key, tokens),
 * the jobs queued for each device (signed with the stand-in's own RSA key), the job responses and
 * the events that arrive. It checks passwords, tokens and the devices' signatures, and refuses what
 * fails with the status codes the agent handles ({"error": text} bodies).
 *
 * Its provisioning answer is signed through a chain of its own keys. The agent checks that chain
 * against the root key it names, which no key here can sign for, so the agent refuses it.
 *
 * Besides the agent's API it answers a few calls of its own under /standin/ (README.md).
 */
public final class StandInServer {

    /** The time stamp form the agent writes (MDMUtils.convertTimeIntoISO8601Format). */
    private static final String ISO8601 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String COMPANY = "Stand-in Company";
    private static final String TENANT = "stand-in";
    private static final String DEFAULT_SERVICE_KEY = "/com.hp.lmms.devicemanagement/v1";

    /** A user of the users file; "-" or an empty field means none. */
    public static final class User {
        final String email;
        final String password;
        final String pin;

        public User(String email, String password, String pin) {
            this.email = email;
            this.password = password;
            this.pin = pin;
        }
    }

    private static final class Device {
        final String id;
        final String publicKeyString;
        final PublicKey publicKey;
        final User user;
        final JsonObject registration;
        final List<String> tokens = new ArrayList<>();
        final List<QueuedJob> jobs = new ArrayList<>();
        final JsonArray events = new JsonArray();
        boolean enrolled = true;

        Device(String id, String publicKeyString, PublicKey publicKey, User user, JsonObject registration) {
            this.id = id;
            this.publicKeyString = publicKeyString;
            this.publicKey = publicKey;
            this.user = user;
            this.registration = registration;
        }
    }

    private static final class QueuedJob {
        final int id;
        final String type;
        final String parameters;
        final JsonObject element;
        String state = "queued";
        JsonElement result;

        QueuedJob(int id, String type, String parameters, JsonObject element) {
            this.id = id;
            this.type = type;
            this.parameters = parameters;
            this.element = element;
        }
    }

    /** A refusal: the status code and the text of the {"error": text} body. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final List<User> users;
    private final Map<String, User> signInTokens = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Device> deviceTokens = new HashMap<>();
    private int nextJobId = 1;

    /** Signs the jobs; its public half goes out in the provisioning data. */
    private final KeyPair serverKeys;
    /** The stand-in's own provisioning chain: root signs ca (final), ca signs signer. */
    private final KeyPair chainRoot;
    private final KeyPair chainCa;
    private final KeyPair chainSigner;

    private final HttpsServer http;
    private final ExecutorService executor;
    private final String url;
    private volatile PrintStream log;

    private StandInServer(int port, List<User> users) throws Exception {
        this.users = new ArrayList<>(users);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        serverKeys = generator.generateKeyPair();
        chainRoot = generator.generateKeyPair();
        chainCa = generator.generateKeyPair();
        chainSigner = generator.generateKeyPair();

        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(Tls.selfSignedContext()));
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        url = "https://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * Starts the stand-in on 127.0.0.1.
     *
     * @param port 0 for a free port
     * @param stateDir where server_public_key.txt is written, or null for none
     */
    public static StandInServer start(int port, List<User> users, File stateDir) throws Exception {
        StandInServer server = new StandInServer(port, users);
        if (stateDir != null) {
            stateDir.mkdirs();
            Files.write(new File(stateDir, "server_public_key.txt").toPath(),
                    (server.getServerPublicKey() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return server;
    }

    /**
     * Reads a users file: one user a line, "email password PIN" split by blanks or commas, "-" for
     * a field the user lacks; blank lines and lines starting with # are skipped.
     */
    public static List<User> readUsers(File file) throws IOException {
        List<User> result = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("[\\s,]+");
            if (fields.length != 3) {
                throw new IOException("Expected \"email password PIN\" in " + file + ": " + line);
            }
            result.add(new User(field(fields[0]), field(fields[1]), field(fields[2])));
        }
        return result;
    }

    private static String field(String value) {
        return "-".equals(value) ? null : value;
    }

    /** The base URL, e.g. https://127.0.0.1:8443; the region call answers it. */
    public String getUrl() {
        return url;
    }

    /** Base64 of the X.509 form of the key that signs the jobs, as KeyStoreUtils keeps it. */
    public String getServerPublicKey() {
        return base64(serverKeys.getPublic().getEncoded());
    }

    /** Prints one line per request to the stream, or nothing for null. */
    public void setLog(PrintStream log) {
        this.log = log;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * Queues a job for a registered device, signed for it.
     *
     * @param parameters the job's options as JSON text, an object (an array for Wi-Fi networks);
     *            the payload carries it as a string
     * @param serviceKey null for the default
     * @param method null for none
     * @return the job id
     */
    public synchronized int queueJob(String deviceId, String type, String parameters, String serviceKey,
            String method) throws Exception {
        Device device = devices.get(deviceId);
        if (device == null || !device.enrolled) {
            throw new Refusal(404, "No enrolled device " + deviceId);
        }
        if (type == null || type.isEmpty()) {
            throw new Refusal(400, "A job needs a type");
        }
        int id = nextJobId++;
        JsonObject payload = new JsonObject();
        payload.addProperty("id", id);
        payload.addProperty("job_type", type);
        if (method != null) {
            payload.addProperty("method", method);
        }
        payload.addProperty("service_key", serviceKey != null ? serviceKey : DEFAULT_SERVICE_KEY);
        payload.addProperty("parameters", parameters != null ? parameters : "{}");
        payload.addProperty("state", "queued");

        // Key order of JsonParser.JobSecurityBlockSerializer: the agent checks the signature over that text.
        JsonObject block = new JsonObject();
        block.addProperty("timestamp", now());
        block.addProperty("device_pub_key", device.publicKeyString);
        block.addProperty("server_pub_key", getServerPublicKey());
        block.addProperty("job_payload_hash", base64(sha256(payload.toString())));

        JsonObject job = new JsonObject();
        job.add("job_payload", payload);
        job.add("security_block", block);
        job.addProperty("security_block_signature", sign(serverKeys.getPrivate(), block.toString()));
        JsonObject element = new JsonObject();
        element.add("job", job);
        device.jobs.add(new QueuedJob(id, type, parameters, element));
        return id;
    }

    /**
     * What the stand-in holds for a device: registration, jobs with their states and results, and
     * the events received; null for an unknown device.
     */
    public synchronized JsonObject describeDevice(String deviceId) {
        Device device = devices.get(deviceId);
        if (device == null) {
            return null;
        }
        JsonObject out = new JsonObject();
        out.addProperty("device_id", device.id);
        out.addProperty("user", device.user.email);
        out.addProperty("enrolled", device.enrolled);
        out.addProperty("public_key", device.publicKeyString);
        out.add("registration", device.registration.deepCopy());
        JsonArray jobs = new JsonArray();
        for (QueuedJob job : device.jobs) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", job.id);
            entry.addProperty("type", job.type);
            entry.addProperty("parameters", job.parameters);
            entry.addProperty("state", job.state);
            if (job.result != null) {
                entry.add("result", job.result);
            }
            jobs.add(entry);
        }
        out.add("jobs", jobs);
        out.add("events", device.events.deepCopy());
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // Requests

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JsonObject answer;
        try {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            synchronized (this) {
                answer = route(exchange, body);
            }
            status = answer.has("_status") ? answer.remove("_status").getAsInt() : 200;
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = error(refusal.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = error("Malformed request: " + e);
        } catch (Exception e) {
            status = 500;
            answer = error(e.toString());
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        PrintStream out = log;
        if (out != null) {
            out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status
                    + (answer.has("error") ? " " + answer.get("error").getAsString() : ""));
        }
    }

    private JsonObject route(HttpExchange exchange, String body) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String[] p = path.replaceAll("/+$", "").split("/");
        String query = exchange.getRequestURI().getRawQuery();
        String deviceToken = exchange.getRequestHeaders().getFirst("L-Device-Auth-Token");

        if (path.equals("/api/versions") && method.equals("GET")) {
            JsonObject out = new JsonObject();
            JsonArray versions = new JsonArray();
            versions.add("v1");
            versions.add("v1.1");
            out.add("versions", versions);
            return out;
        }
        if (path.startsWith("/api/location-registry/v1/locations/") && p.length == 6 && method.equals("GET")) {
            return region(p[5]);
        }
        if (path.equals("/api/v1.1/users/sign_in.json") && method.equals("POST")) {
            return signIn(parse(body));
        }
        if ((path.equals("/api/v1/devices/provision") || path.equals("/api/v1.1/devices/provision"))
                && method.equals("GET")) {
            return provision(queryParam(query, "auth_token"));
        }
        if (path.equals("/api/v1.1/devices") && method.equals("POST")) {
            return register(queryParam(query, "auth_token"), parse(body));
        }
        if (path.equals("/api/v1.1/devices/authenticate") && method.equals("POST")) {
            return authenticate(parse(body));
        }
        if (path.equals("/api/v1.1/devices/unenroll") && method.equals("POST")) {
            return unenroll(queryParam(query, "auth_token"), parse(body));
        }
        if (p.length == 6 && path.startsWith("/api/v1.1/devices/") && p[5].equals("jobs") && method.equals("GET")) {
            return jobs(checkDeviceToken(p[4], deviceToken));
        }
        if (p.length == 7 && path.startsWith("/api/v1.1/devices/") && p[5].equals("jobs") && method.equals("PUT")) {
            return jobResponse(checkDeviceToken(p[4], deviceToken), p[6], parse(body));
        }
        if (p.length == 6 && path.startsWith("/api/v1.1/devices/") && p[5].equals("events") && method.equals("POST")) {
            return event(checkDeviceToken(p[4], deviceToken), parse(body));
        }

        // The stand-in's own calls
        if (path.equals("/standin/server-key") && method.equals("GET")) {
            JsonObject out = new JsonObject();
            out.addProperty("server_public_key", getServerPublicKey());
            return out;
        }
        if (path.equals("/standin/devices") && method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (Device device : devices.values()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("device_id", device.id);
                entry.addProperty("user", device.user.email);
                entry.addProperty("enrolled", device.enrolled);
                list.add(entry);
            }
            JsonObject out = new JsonObject();
            out.add("devices", list);
            return out;
        }
        if (p.length == 4 && path.startsWith("/standin/devices/") && method.equals("GET")) {
            JsonObject out = describeDevice(p[3]);
            if (out == null) {
                throw new Refusal(404, "No device " + p[3]);
            }
            return out;
        }
        if (p.length == 5 && path.startsWith("/standin/devices/") && p[4].equals("jobs") && method.equals("POST")) {
            JsonObject request = parse(body);
            JsonElement parameters = request.get("parameters");
            String parametersText = parameters == null || parameters.isJsonNull() ? null
                    : parameters.isJsonPrimitive() ? parameters.getAsString() : parameters.toString();
            int id = queueJob(p[3], string(request, "type"), parametersText, string(request, "service_key"),
                    string(request, "method"));
            JsonObject out = new JsonObject();
            out.addProperty("_status", 201);
            out.addProperty("id", id);
            return out;
        }
        throw new Refusal(404, "No such call: " + method + " " + path);
    }

    private JsonObject region(String login) throws Refusal {
        for (User user : users) {
            if (login.equalsIgnoreCase(user.email) || login.equals(user.pin)) {
                JsonObject out = new JsonObject();
                out.addProperty("region", url);
                return out;
            }
        }
        throw new Refusal(404, "Unknown user");
    }

    private JsonObject signIn(JsonObject body) throws Refusal {
        JsonObject request = body.getAsJsonObject("user");
        if (request == null) {
            throw new Refusal(400, "Missing user");
        }
        String email = string(request, "email");
        String credentials = string(request, "credentials");
        String authority = string(request, "authority");
        User found = null;
        if ("hptpm/basic".equals(authority)) {
            User user = userByEmail(email);
            if (user != null && user.password != null && user.password.equals(credentials)) {
                found = user;
            }
        } else if ("hptpm/otp".equals(authority)) {
            for (User user : users) {
                if (user.pin != null && user.pin.equals(credentials)) {
                    found = user;
                }
            }
        } else if ("hptpm/aad".equals(authority)) {
            // An Azure AD token can't be checked here: a known user with a token is let in.
            User user = userByEmail(email);
            if (user != null && credentials != null && !credentials.isEmpty()) {
                found = user;
            }
        } else {
            throw new Refusal(400, "Unsupported authority " + authority);
        }
        if (found == null) {
            throw new Refusal(401, "hptpm/otp".equals(authority) ? "Invalid PIN" : "Invalid email or password");
        }
        String token = signInToken(found);
        signInTokens.put(token, found);
        JsonObject out = new JsonObject();
        out.addProperty("authentication_token", token);
        return out;
    }

    private JsonObject provision(String token) throws Exception {
        User user = signInTokens.get(token);
        if (user == null && deviceTokens.containsKey(token)) {
            user = deviceTokens.get(token).user;
        }
        if (user == null) {
            throw new Refusal(401, "Invalid authentication token");
        }
        // Key order of JsonParser.ProvisionDataSerializer, the text the signature covers.
        JsonObject data = new JsonObject();
        data.addProperty("owner_email", user.email);
        data.addProperty("company_name", COMPANY);
        data.addProperty("timestamp", now());
        data.addProperty("server_public_key", getServerPublicKey());

        // Walked from the last key to the first: the final key is signed by the root, each key
        // before it by the one after it, and the first key signs the data.
        JsonArray keys = new JsonArray();
        keys.add(chainKey(chainSigner.getPublic(), chainCa.getPrivate(), false));
        keys.add(chainKey(chainCa.getPublic(), chainRoot.getPrivate(), true));
        JsonObject chain = new JsonObject();
        chain.addProperty("provisioning_data_signature", sign(chainSigner.getPrivate(), data.toString()));
        chain.add("signing_keys", keys);

        JsonObject out = new JsonObject();
        out.add("provisioning_data", data);
        out.add("provisioning_signature_chain", chain);
        return out;
    }

    private JsonObject chainKey(PublicKey key, PrivateKey signer, boolean isFinal) throws Exception {
        JsonObject entry = new JsonObject();
        entry.addProperty("public_key", base64(key.getEncoded()));
        entry.addProperty("public_key_signature", sign(signer, key.getEncoded()));
        entry.addProperty("final", isFinal);
        return entry;
    }

    private JsonObject register(String token, JsonObject body) throws Refusal {
        User user = signInTokens.get(token);
        if (user == null) {
            throw new Refusal(401, "Invalid authentication token");
        }
        String deviceId = string(body, "device_id");
        String publicKeyString = string(body, "public_key");
        PublicKey publicKey = publicKey(publicKeyString);
        if (deviceId == null || deviceId.isEmpty() || publicKey == null || string(body, "client_type") == null) {
            throw new Refusal(400, "Invalid or missing device details");
        }
        Device existing = devices.get(deviceId);
        if (existing != null && existing.enrolled && existing.user != user) {
            throw new Refusal(409, "The device is enrolled by another user");
        }
        if (existing != null) {
            forgetTokens(existing);
        }
        devices.put(deviceId, new Device(deviceId, publicKeyString, publicKey, user, body));
        JsonObject out = new JsonObject();
        out.addProperty("_status", 201);
        out.addProperty("device_id", deviceId);
        return out;
    }

    private JsonObject authenticate(JsonObject body) throws Exception {
        JsonObject request = body.getAsJsonObject("device");
        if (request == null) {
            throw new Refusal(400, "Missing device");
        }
        Device device = devices.get(string(request, "device_id"));
        if (device == null || !device.enrolled) {
            throw new Refusal(401, "Unknown device");
        }
        String signature = string(request, "device_id_signature");
        if (!verify(device.publicKey, signature, Base64.getMimeDecoder().decode(device.publicKeyString))) {
            throw new Refusal(401, "Invalid device signature");
        }
        String token = newToken();
        device.tokens.add(token);
        deviceTokens.put(token, device);
        JsonObject out = new JsonObject();
        out.addProperty("token", token);
        out.addProperty("user_display_name", device.user.email);
        out.addProperty("org_display_name", COMPANY);
        return out;
    }

    private JsonObject unenroll(String token, JsonObject body) throws Refusal {
        Device device = deviceTokens.get(token);
        JsonObject request = body.getAsJsonObject("device");
        if (device == null || request == null || !device.id.equals(string(request, "device_id"))) {
            throw new Refusal(401, "Invalid device token");
        }
        device.enrolled = false;
        forgetTokens(device);
        return new JsonObject();
    }

    private Device checkDeviceToken(String deviceId, String token) throws Refusal {
        Device device = token == null ? null : deviceTokens.get(token);
        if (device == null || !device.id.equals(deviceId) || !device.enrolled) {
            throw new Refusal(401, "Invalid device token");
        }
        return device;
    }

    private JsonObject jobs(Device device) {
        JsonArray list = new JsonArray();
        for (QueuedJob job : device.jobs) {
            if ("queued".equals(job.state)) {
                list.add(job.element);
            }
        }
        JsonObject out = new JsonObject();
        out.add("jobs", list);
        return out;
    }

    private JsonObject jobResponse(Device device, String jobId, JsonObject body) throws Exception {
        QueuedJob job = null;
        for (QueuedJob candidate : device.jobs) {
            if (String.valueOf(candidate.id).equals(jobId)) {
                job = candidate;
            }
        }
        if (job == null) {
            throw new Refusal(404, "Job does not exist");
        }
        JsonObject response = body.getAsJsonObject("job");
        JsonObject payload = checkSigned(device, response, "job_payload", "job_payload_hash");
        job.state = string(payload, "state");
        job.result = parseLoose(string(payload, "result"));
        return new JsonObject();
    }

    private JsonObject event(Device device, JsonObject body) throws Exception {
        JsonObject payload = checkSigned(device, body.getAsJsonObject("event"), "event_payload", "event_payload_hash");
        JsonObject entry = new JsonObject();
        entry.addProperty("received", now());
        entry.add("service_key", payload.get("service_key"));
        entry.add("event_type", payload.get("event_type"));
        entry.add("severity", payload.get("severity"));
        entry.add("payload", parseLoose(string(payload, "payload")));
        device.events.add(entry);
        return new JsonObject();
    }

    /**
     * Checks a device's signed envelope (a job response or an event) as the agent builds it: the
     * block names the device's key, holds the hash of the payload's JSON text and is signed, as
     * JSON text, with the device's key.
     */
    private JsonObject checkSigned(Device device, JsonObject envelope, String payloadName, String hashName)
            throws Exception {
        if (envelope == null || !envelope.has(payloadName) || !envelope.has("security_block")) {
            throw new Refusal(400, "Missing " + payloadName + " or security_block");
        }
        JsonObject payload = envelope.getAsJsonObject(payloadName);
        JsonObject block = envelope.getAsJsonObject("security_block");
        if (!device.publicKeyString.equals(string(block, "device_pub_key"))) {
            throw new Refusal(400, "The device key does not match");
        }
        if (!base64(sha256(payload.toString())).equals(string(block, hashName))) {
            throw new Refusal(400, "The payload hash does not match");
        }
        String signature = string(envelope, "security_block_signature");
        if (!verify(device.publicKey, signature, block.toString().getBytes(StandardCharsets.UTF_8))) {
            throw new Refusal(400, "Invalid signature");
        }
        return payload;
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private User userByEmail(String email) {
        for (User user : users) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private void forgetTokens(Device device) {
        for (String token : device.tokens) {
            deviceTokens.remove(token);
        }
        device.tokens.clear();
    }

    /**
     * The agent reads its sign-in token as a JWT: the "user" and "tenant" of its second part
     * (LighthouseUtils.getUserIdFromAuthToken, getTenantIdFromAuthToken); it checks nothing else.
     * Left unsigned ("alg":"none") and short: the stand-in looks its tokens up in its own table.
     */
    private String signInToken(User user) {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "none");
        JsonObject claims = new JsonObject();
        claims.addProperty("user", user.email);
        claims.addProperty("tenant", TENANT);
        claims.addProperty("jti", newToken());
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JsonObject parse(String body) throws Refusal {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refusal(400, "The body is not a JSON object");
        }
    }

    /** JSON text as JSON, anything else as a string. */
    private static JsonElement parseLoose(String text) {
        if (text == null) {
            return null;
        }
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return new JsonPrimitive(text);
        }
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String queryParam(String rawQuery, String name) {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static JsonObject error(String text) {
        JsonObject out = new JsonObject();
        out.addProperty("error", text);
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat(ISO8601, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sign(PrivateKey key, String text) throws Exception {
        return sign(key, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sign(PrivateKey key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(data);
        return base64(signature.sign());
    }

    private static boolean verify(PublicKey key, String signatureBase64, byte[] data) {
        if (signatureBase64 == null) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update(data);
            return signature.verify(Base64.getMimeDecoder().decode(signatureBase64));
        } catch (Exception e) {
            return false;
        }
    }

    private static PublicKey publicKey(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            return KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
        } catch (Exception e) {
            return null;
        }
    }
}
