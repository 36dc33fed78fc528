package stubs.signing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in signing server (stubs/, not the real server; README "Signing server and device
 * keystore"). It listens on loopback only, issues keys whose server URL points at it, keeps each
 * key's material in a state folder (SigningState), checks the PC-Authorization HMAC of every
 * authenticated request, and serves the routes the signing SDK calls, answering in its format
 * ({"answer": ...}, errors as {"answer":{"result":{"error_code","error_message"}}}). Confirm and
 * decline codes and signatures are checked against the transaction data and the public key the key
 * registered, and the outcome is kept. get_licenses always refuses. Its user adds transactions,
 * operations, login sessions and certificates with the commands of main().
 */
public final class SigningServer {
    /** The newest API version the SDK speaks (get_licenses came with 7). */
    static final int API_VERSION = 7;

    // Error codes: those the SDK and the app tell apart (ApiError.ErrorCode) and the stand-in's own
    static final int NOT_AUTHORIZED = 201;
    static final int BAD_REQUEST = 202;
    static final int UNKNOWN_OBJECT = 203;
    static final int TRANSACTION_STATUS_INVALID = 210;
    static final int USER_IS_DELETED = 221;
    static final int CONFIRM_CODE_INCORRECT = 211;
    static final int SIGNATURE_INCORRECT = 212;
    static final int CHALLENGE_INVALID = 213;
    static final int PUBKEY_IS_EMPTY = 230;
    static final int PASSWORD_INCORRECT = 240;
    static final int ACTIVATION_CODE_INCORRECT = 241;
    static final int KEY_ALREADY_REGISTERED = 247;
    static final int REMOTE_UPDATE_ERROR = 250;
    static final int NO_CERT_REQUEST = 261;
    static final int NO_LICENCE = 270;

    /** Confirm codes are this many digits; time slots are this many seconds. */
    static final int CODE_LENGTH = 6;
    static final int SLOT_SECONDS = 180;

    final SigningState state;
    private HttpServer http;
    private String url;

    public SigningServer(File stateDir) {
        state = new SigningState(stateDir);
    }

    /** The server on the state folder of -Dsigning.state / $SIGNING_STATE (else target/signing-server). */
    public static SigningServer fromSettings() throws Exception {
        return new SigningServer(SigningState.fromSettings().dir);
    }

    /** Starts on -Dsigning.port, else the port saved in the state, else 8490. */
    public String start() throws Exception {
        return start(port());
    }

    private int port() throws Exception {
        return Integer.getInteger("signing.port", state.server().optInt("port", 8490));
    }

    /**
     * Starts on loopback at the port (0 = any free one), saves the port so that keys issued later
     * point here, and returns the server's URL. If another process already serves this port, that
     * server is used.
     */
    public synchronized String start(int port) throws Exception {
        if (http != null) return url;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            url = urlFor(port);
            return url;
        }
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "signing-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        int bound = http.getAddress().getPort();
        state.update(null, s -> s.put("port", bound));
        url = urlFor(bound);
        return url;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    /** The URL keys carry: http://&lt;-Dsigning.host, else the loopback address&gt;:&lt;port&gt;. */
    public String url() throws Exception {
        return url != null ? url : urlFor(port());
    }

    private static String urlFor(int port) {
        return "http://" + System.getProperty("signing.host", InetAddress.getLoopbackAddress().getHostAddress()) + ":" + port;
    }

    // ---------------------------------------------------------------- the user's commands

    /**
     * Issues a key of version 6: new 64-byte key material (kHmac | kAuth) wrapped under
     * PBKDF2(activation code, user id). An online key is wrapped under a random credential value
     * that key/activate hands out for the right code, eight random digits. Returns user_id,
     * activation_code, key_json (the QR payload) and deep_link.
     */
    public JSONObject issueKey(String systemId, String userName, int flags, boolean online) throws Exception {
        return issueKey(systemId, userName, flags, online, String.format("%08d", SigningCrypto.RANDOM.nextInt(100_000_000)));
    }

    /** The same with the given activation code (the KYC stand-in gives its session id). */
    public JSONObject issueKey(String systemId, String userName, int flags, boolean online, String code) throws Exception {
        String userId = "u" + SigningCrypto.hex(SigningCrypto.random(6));
        long now = System.currentTimeMillis() / 1000;
        state.update(null, s -> {
            // later starts serve the port that this key points at
            if (!s.has("port")) s.put("port", port());
            JSONObject systems = s.optJSONObject("systems");
            if (systems == null) s.put("systems", systems = new JSONObject());
            if (!systems.has(systemId)) systems.put(systemId, new JSONObject().put("name", systemId).put("created", now));
            return null;
        });
        JSONObject key = state.update(userId, k -> {
            k.put("user_id", userId).put("system_id", systemId).put("user_name", userName).put("key_flags", flags)
                    .put("created", now).put("expires", now + 365L * 24 * 3600).put("online", online)
                    .put("activation_code", code);
            newMaterial(k, code);
            return k;
        });
        return keyAnswer(key);
    }

    /** Adds a transaction with text and an optional PDF attachment; returns its id. */
    public String addTransaction(String userId, String text, String snippet, byte[] pdf) throws Exception {
        return addTransaction(userId, text, snippet, pdf, false);
    }

    /** The same, its text and snippet sent for the app to render as markdown when markdown is true. */
    public String addTransaction(String userId, String text, String snippet, byte[] pdf, boolean markdown) throws Exception {
        String id = addItem(userId, "transaction", null, text, snippet, pdf, null);
        if (markdown) state.update(userId, k -> obj(k, "transactions").getJSONObject(id).put("render_type", "markdown"));
        return id;
    }

    /** Adds an operation: a description and one transaction per item text; returns its id. */
    public String addOperation(String userId, String description, List<String> items) throws Exception {
        String operationId = "o" + SigningCrypto.hex(SigningCrypto.random(6));
        List<String> ids = new ArrayList<>();
        for (String item : items) ids.add(addItem(userId, "operation", operationId, item, null, null, null));
        state.update(userId, k -> obj(k, "operations").put(operationId,
                new JSONObject().put("description", description).put("transactions", new JSONArray(ids))));
        return operationId;
    }

    /** Adds a login session of five minutes; returns the login QR JSON (type, sid, expires, sysId, loqUrl, pulp). */
    public JSONObject addLogin(String userId, String text) throws Exception {
        JSONObject key = requireKey(userId);
        String sid = "s" + SigningCrypto.hex(SigningCrypto.random(8));
        String pulp = SigningCrypto.b64(SigningCrypto.random(32));
        long expires = System.currentTimeMillis() / 1000 + 300;
        String txId = addItem(userId, "login", null, text, null, null, pulp);
        state.update(userId, k -> obj(k, "logins").put(sid, new JSONObject().put("transaction_id", txId).put("expires", expires)));
        return new JSONObject().put("type", "login").put("sid", sid).put("expires", expires).put("sysId", key.getString("system_id"))
                .put("loqUrl", url() + "/loq").put("pulp", pulp);
    }

    /** Stores a certificate (DER or PEM) that pki/get_certificate_status then reports as issued. */
    public void addCertificate(String userId, byte[] certificate) throws Exception {
        String text = new String(certificate, StandardCharsets.ISO_8859_1);
        byte[] der = text.contains("-----BEGIN")
                ? SigningCrypto.unb64(text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "")) : certificate;
        requireKey(userId);
        state.update(userId, k -> k.put("certificate", SigningCrypto.b64(der)));
    }

    /** Deletes a key on the server's side: its requests are refused as USER_IS_DELETED from now on. */
    public void deleteKey(String userId) throws Exception {
        requireKey(userId);
        state.update(userId, k -> k.put("deleted", true));
    }

    /** A transaction's record: status (pending, confirmed, declined), confirm_code, signature, decline data, refusals. */
    public JSONObject transaction(String userId, String transactionId) throws Exception {
        JSONObject k = requireKey(userId);
        return obj(k, "transactions").optJSONObject(transactionId);
    }

    /** A key's record as the state holds it. */
    public JSONObject key(String userId) throws Exception {
        return state.key(userId);
    }

    private String addItem(String userId, String kind, String operationId, String text, String snippet, byte[] pdf, String pulp) throws Exception {
        requireKey(userId);
        String id = "t" + SigningCrypto.hex(SigningCrypto.random(6));
        try {
            if (pdf != null) Files.write(state.attachment(id).toPath(), pdf);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        state.update(userId, k -> obj(k, "transactions").put(id, new JSONObject().put("id", id).put("kind", kind)
                .put("operation", operationId).put("text", text).put("snippet", snippet).put("attachment", pdf != null)
                .put("pulp", pulp).put("status", "pending").put("created", System.currentTimeMillis() / 1000)));
        return id;
    }

    private JSONObject requireKey(String userId) throws Exception {
        JSONObject k = state.key(userId);
        if (k == null) throw new IllegalArgumentException("No key " + userId);
        return k;
    }

    /** New key material for a key, wrapped for activation with the code (or an online credential). */
    private void newMaterial(JSONObject k, String code) throws Exception {
        String userId = k.getString("user_id");
        byte[] raw = SigningCrypto.random(64);
        k.put("k_hmac", SigningCrypto.b64(Arrays.copyOfRange(raw, 0, 32)))
                .put("k_auth", SigningCrypto.b64(Arrays.copyOfRange(raw, 32, 64)));
        byte[] password = code.getBytes(StandardCharsets.UTF_8);
        if (k.optBoolean("online")) {
            password = SigningCrypto.random(32);
            k.put("credential_value", SigningCrypto.b64(password)).put("credentials_salt", SigningCrypto.b64(SigningCrypto.random(16)));
        }
        String[] wrapped = SigningCrypto.wrapKey(SigningCrypto.kek(password, userId), raw);
        k.put("encrypted_key", new JSONObject().put("data", wrapped[0]).put("iv", wrapped[1]).put("hmac", wrapped[2]));
        k.remove("public_key");
        k.remove("check_value");
    }

    /** The key JSON (v3 user format) the SDK imports. */
    private JSONObject keyJson(JSONObject k) throws Exception {
        JSONObject json = new JSONObject().put("pc_key_version", 6).put("type", 0)
                .put("system_id", k.getString("system_id")).put("system_name", k.getString("system_id"))
                .put("user_id", k.getString("user_id")).put("user_name", k.optString("user_name"))
                .put("pc_external_url", url()).put("pc_api_version", API_VERSION)
                .put("key_flags", k.optInt("key_flags") | (k.optBoolean("online") ? 0x10000 : 0))
                .put("key_index", 0).put("expiration_timestamp", String.valueOf(k.getLong("expires")))
                .put("ext_auth_available_methods", new JSONArray().put("codeword"))
                .put("system_settings", new JSONObject().put("auth_code_time_sampling_interval", SLOT_SECONDS)
                        .put("confirm_code_time_sampling_interval", SLOT_SECONDS))
                .put("encrypted_key", k.getJSONObject("encrypted_key"));
        if (k.optBoolean("online")) json.put("credentials_salt", k.getString("credentials_salt"));
        return json;
    }

    private JSONObject keyAnswer(JSONObject k) throws Exception {
        String keyJson = keyJson(k).toString();
        String link = scheme() + "://user_key?key_json=" + URLEncoder.encode(keyJson, StandardCharsets.UTF_8);
        return new JSONObject().put("user_id", k.getString("user_id")).put("activation_code", k.getString("activation_code"))
                .put("key_json", keyJson).put("deep_link", link);
    }

    /** The app's deep-link scheme: -Dsigning.scheme, else the manifest's, else "lorravel". */
    public static String scheme() throws Exception {
        String s = System.getProperty("signing.scheme");
        if (s != null) return s;
        try {
            Matcher m = Pattern.compile("android:scheme=\"([\\w.+-]+)\"")
                    .matcher(new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), StandardCharsets.UTF_8));
            while (m.find()) if (!m.group(1).startsWith("http")) return m.group(1);
        } catch (IOException ignored) {
        }
        return "lorravel";
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Refusal extends RuntimeException {
        final int status;
        final int code;

        Refusal(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) {
        try {
            try {
                byte[] body = ex.getRequestBody().readAllBytes();
                String path = ex.getRequestURI().getPath();
                if (path.endsWith("/health_check")) {
                    send(ex, 200, new JSONObject().put("pc_api_version", API_VERSION));
                } else if (path.startsWith("/themes/v52/")) {
                    theme(ex, path.substring("/themes/v52/".length()));
                } else if (path.equals("/themes/ssl-pinning/config-payload")) {
                    sslConfig(ex);
                } else if (path.endsWith("/client/getTransactionId")) {
                    JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    send(ex, 200, new JSONObject().put("transactionId", loginTransaction(req.optString("userId"), req.optString("sessionId"))));
                } else {
                    keyRequest(ex, path, body);
                }
            } catch (Refusal r) {
                send(ex, r.status, new JSONObject().put("answer", new JSONObject().put("result",
                        new JSONObject().put("error_code", r.code).put("error_message", r.getMessage()))));
            } catch (Exception e) {
                send(ex, 400, new JSONObject().put("answer", new JSONObject().put("result",
                        new JSONObject().put("error_code", BAD_REQUEST).put("error_message", String.valueOf(e)))));
            }
        } catch (Exception e) {
            // the answer could not be sent: the client has gone
        } finally {
            ex.close();
        }
    }

    /** Requests under …/{systemId}/users/{userId}[/path]: the key's own routes. */
    private void keyRequest(HttpExchange ex, String path, byte[] body) throws Exception {
        List<String> seg = new ArrayList<>(Arrays.asList(path.replaceAll("^/+|/+$", "").split("/")));
        int u = seg.indexOf("users");
        if (u < 1 || u + 1 >= seg.size()) throw new Refusal(404, UNKNOWN_OBJECT, "No such route");
        String systemId = seg.get(u - 1);
        String userId = seg.get(u + 1);
        String route = String.join("/", seg.subList(u + 2, seg.size()));
        JSONObject key = state.key(userId);
        if (key == null || !key.getString("system_id").equals(systemId) || key.has("renewed_to"))
            throw new Refusal(404, UNKNOWN_OBJECT, "No such key");
        // activation and restore come from a device without the key's material yet; the SDK's GET
        // requests carry no PC-Authorization
        boolean open = route.equals("key/activate") || route.equals("update") || route.equals("templates") && ex.getRequestMethod().equals("GET");
        if (!open) {
            String auth = ex.getRequestHeaders().getFirst("PC-Authorization");
            if (auth == null || !auth.equalsIgnoreCase(SigningCrypto.requestAuthCode(SigningCrypto.unb64(key.getString("k_auth")), body)))
                throw new Refusal(401, NOT_AUTHORIZED, "PC-Authorization does not match the request");
        }
        if (key.optBoolean("deleted")) throw new Refusal(403, USER_IS_DELETED, "The key was deleted");
        JSONObject req = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
        String[] r = route.split("/");
        if (route.isEmpty()) {
            answer(ex, register(userId, req));
        } else if (route.equals("transactions/get_list")) {
            answer(ex, new JSONObject().put("transaction_list", pending(key, "transaction")));
        } else if (r.length == 3 && r[0].equals("transactions")) {
            transactionRequest(ex, key, r[1], r[2], req);
        } else if (route.equals("operations/get_list")) {
            JSONArray ops = new JSONArray();
            for (String id : obj(key, "operations").keySet()) if (!operationPending(key, id).isEmpty()) ops.put(id);
            answer(ex, new JSONObject().put("operations_list", ops));
        } else if (r.length == 3 && r[0].equals("operations") && r[2].equals("get_data")) {
            answer(ex, new JSONObject().put("operation_data", operationData(key, r[1])));
        } else if (r.length == 3 && r[0].equals("operations") && r[2].equals("process")) {
            answer(ex, new JSONObject().put("operation_processed", processOperation(key, r[1], req)));
        } else if (route.equals("key/activate")) {
            answer(ex, credentials("credential_value", activate(key, req)));
        } else if (route.equals("key/credentials/get_salt")) {
            answer(ex, credentials("salt", key.optString("credentials_salt", null)));
        } else if (route.equals("key/credentials/set")) {
            answer(ex, credentials("credential_value", setCredentials(key, req)));
        } else if (route.equals("key/credentials/auth")) {
            answer(ex, credentials("credential_value", authenticate(key, req)));
        } else if (route.equals("key/renew/challenge")) {
            answer(ex, new JSONObject().put("renew_key_challenge", challenge(key)));
        } else if (route.equals("key/renew/response")) {
            answer(ex, new JSONObject().put("key_updated", new JSONObject().put("key_json", renew(key, req).toString())));
        } else if (route.equals("key/renew/register")) {
            registerRenewedKey(key, req);
            answer(ex, new JSONObject());
        } else if (route.equals("remote/templates")) {
            state.update(userId, k -> obj(k, "templates").put(req.getString("template_type"), req.getString("template_value")));
            answer(ex, new JSONObject());
        } else if (route.equals("templates")) {
            answer(ex, new JSONObject().put("auth_template", String.join(",", obj(key, "templates").keySet())));
        } else if (route.equals("update")) {
            answer(ex, new JSONObject().put("key_updated", new JSONObject().put("key_json", restore(key, req).toString())));
        } else if (route.equals("events")) {
            state.update(userId, k -> arr(k, "events").put(req.put("received", System.currentTimeMillis() / 1000)));
            answer(ex, new JSONObject());
        } else if (route.equals("scoring/android")) {
            answer(ex, new JSONObject().put("scoring_settings", new JSONObject().put("gib_sb", new JSONObject()
                    .put("customer_id", systemId).put("target_url", url() + "/scoring/" + systemId))));
        } else if (route.equals("pki/get_certificate_status")) {
            if (!key.has("certificate")) throw new Refusal(400, NO_CERT_REQUEST, "No certificate request for this key");
            answer(ex, new JSONObject().put("certificate_status", new JSONObject().put("status", "CERT_ISSUED")
                    .put("certificate", key.getString("certificate"))));
        } else if (route.equals("get_licenses")) {
            throw new Refusal(403, NO_LICENCE, "No licence is issued for this key");
        } else {
            throw new Refusal(404, UNKNOWN_OBJECT, "No such route: " + route);
        }
    }

    private JSONObject register(String userId, JSONObject req) throws Exception {
        return state.update(userId, k -> {
            if (req.has("public_key")) {
                if (k.has("public_key") && !k.getString("public_key").equalsIgnoreCase(req.getString("public_key")))
                    throw new Refusal(400, KEY_ALREADY_REGISTERED, "The key already has a public key");
                k.put("public_key", req.getString("public_key"));
            }
            for (String f : new String[]{"push_address", "device_fingerprint", "autosign_public_key"})
                if (req.has(f)) k.put(f, req.get(f));
            return new JSONObject();
        });
    }

    private static JSONArray pending(JSONObject key, String kind) throws Exception {
        JSONArray list = new JSONArray();
        JSONObject txs = obj(key, "transactions");
        for (String id : txs.keySet()) {
            JSONObject t = txs.getJSONObject(id);
            if (t.getString("kind").equals(kind) && t.getString("status").equals("pending")) list.put(id);
        }
        return list;
    }

    private static List<String> operationPending(JSONObject key, String operationId) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONObject op = obj(key, "operations").optJSONObject(operationId);
        if (op == null) throw new Refusal(404, UNKNOWN_OBJECT, "No such operation");
        JSONArray items = op.getJSONArray("transactions");
        for (int i = 0; i < items.length(); i++) {
            if (obj(key, "transactions").getJSONObject(items.getString(i)).getString("status").equals("pending")) ids.add(items.getString(i));
        }
        return ids;
    }

    private JSONObject transactionData(JSONObject t) throws Exception {
        JSONObject d = new JSONObject().put("text", t.optString("text")).put("text_render_type", t.optString("render_type", "raw"))
                .put("confirm_code_length", CODE_LENGTH);
        if (t.has("snippet")) d.put("snippet_text", t.getString("snippet")).put("snippet_render_type", t.optString("render_type", "raw"));
        if (t.optBoolean("attachment") || t.has("pulp")) d.put("binary_data_url", url() + "/transactions/" + t.getString("id"));
        if (t.getString("kind").equals("login")) d.put("type", "LOGIN");
        return d;
    }

    private void transactionRequest(HttpExchange ex, JSONObject key, String id, String action, JSONObject req) throws Exception {
        JSONObject t = obj(key, "transactions").optJSONObject(id);
        if (t == null) throw new Refusal(404, UNKNOWN_OBJECT, "No such transaction");
        switch (action) {
            case "get_data":
                answer(ex, new JSONObject().put("transaction_data", transactionData(t)));
                break;
            case "get_binary_data": {
                byte[] data = t.optBoolean("attachment") ? Files.readAllBytes(state.attachment(id).toPath()) : new byte[0];
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(data);
                }
                break;
            }
            case "status": {
                JSONObject s = new JSONObject().put("status", t.getString("status").equals("pending") ? "initialized" : t.getString("status"));
                if (t.has("decline_reason")) s.put("decline_reason", t.getString("decline_reason"));
                answer(ex, new JSONObject().put("transaction_status", s));
                break;
            }
            case "confirm":
            case "decline": {
                int[] result = settle(key, id, action.equals("confirm"), req);
                if (result[1] != 0) throw new Refusal(result[0], result[1], message(result[1]));
                answer(ex, new JSONObject());
                break;
            }
            default:
                throw new Refusal(404, UNKNOWN_OBJECT, "No such route");
        }
    }

    private static String message(int code) {
        switch (code) {
            case TRANSACTION_STATUS_INVALID: return "The transaction is not pending";
            case CONFIRM_CODE_INCORRECT: return "The confirm or decline code does not match the transaction";
            case SIGNATURE_INCORRECT: return "The signature does not match the transaction and the key's public key";
            default: return "Refused";
        }
    }

    /**
     * Checks a confirm (confirm_code, signature) or decline (decline_reason, decline_code) of one
     * transaction and keeps the outcome; a refusal is kept too. Returns {HTTP status, error code},
     * code 0 when accepted.
     */
    private int[] settle(JSONObject key, String id, boolean confirm, JSONObject req) throws Exception {
        String userId = key.getString("user_id");
        return state.update(userId, k -> {
            JSONObject t = obj(k, "transactions").getJSONObject(id);
            int code = t.getString("status").equals("pending") ? check(k, t, confirm, req) : TRANSACTION_STATUS_INVALID;
            long now = System.currentTimeMillis() / 1000;
            if (code != 0) {
                arr(t, "refused").put(new JSONObject().put("action", confirm ? "confirm" : "decline").put("error_code", code).put("time", now));
            } else if (confirm) {
                t.put("status", "confirmed").put("confirm_code", req.optString("confirm_code")).put("signature", req.optString("signature")).put("settled", now);
            } else {
                t.put("status", "declined").put("decline_reason", req.optString("decline_reason", "")).put("decline_code", req.optString("decline_code")).put("settled", now);
            }
            return new int[]{400, code};
        });
    }

    /**
     * Checks a confirm or decline against the transaction data of the current and neighbouring
     * time slots: the code (the truncated HMAC under kHmac) and, for a confirm by a key with a
     * public key, the signature. Operation items carry no code length, so their confirms come with
     * a signature only and their declines with neither: the request's own HMAC authorizes those.
     * Returns 0 or the error code.
     */
    private int check(JSONObject k, JSONObject t, boolean confirm, JSONObject req) throws Exception {
        String code = req.optString(confirm ? "confirm_code" : "decline_code", "");
        boolean operationItem = t.getString("kind").equals("operation");
        if (code.isEmpty() && (!operationItem || confirm && !k.has("public_key"))) return CONFIRM_CODE_INCORRECT;
        if (code.isEmpty() && !confirm) return 0;
        byte[] binary = t.optBoolean("attachment") ? Files.readAllBytes(state.attachment(t.getString("id")).toPath()) : new byte[0];
        if (t.has("pulp")) binary = concat(binary, SigningCrypto.unb64(t.getString("pulp")));
        byte[] kHmac = SigningCrypto.unb64(k.getString("k_hmac"));
        String reason = confirm ? null : req.optString("decline_reason", "");
        long slot = System.currentTimeMillis() / 1000 / SLOT_SECONDS;
        for (long s = slot - 1; s <= slot + 1; s++) {
            byte[] data = SigningCrypto.signedData(t.optString("text", null), binary, reason, t.optString("snippet", null),
                    k.getString("user_id"), req.optString("device_fingerprint", null), s);
            if (!code.isEmpty() && !SigningCrypto.truncate(SigningCrypto.hmac(kHmac, data), CODE_LENGTH).equals(code)) continue;
            if (!confirm || !k.has("public_key") || SigningCrypto.verify(k.getString("public_key"), data, req.optString("signature"))) return 0;
            if (!code.isEmpty()) return SIGNATURE_INCORRECT;
        }
        return code.isEmpty() ? SIGNATURE_INCORRECT : CONFIRM_CODE_INCORRECT;
    }

    private JSONObject operationData(JSONObject key, String operationId) throws Exception {
        List<String> ids = operationPending(key, operationId);
        JSONObject op = obj(key, "operations").getJSONObject(operationId);
        JSONArray items = new JSONArray();
        for (String id : ids) {
            JSONObject t = obj(key, "transactions").getJSONObject(id);
            JSONObject d = transactionData(t);
            d.remove("confirm_code_length");
            items.put(new JSONObject().put("transaction_id", id).put("transaction_data", d));
        }
        return new JSONObject().put("extended_check", false)
                .put("description", new JSONObject().put("text", op.getString("description")).put("text_render_type", "raw"))
                .put("transactions", items);
    }

    private JSONArray processOperation(JSONObject key, String operationId, JSONObject req) throws Exception {
        List<String> ids = operationPending(key, operationId);
        JSONArray out = new JSONArray();
        for (String list : new String[]{"confirm", "decline"}) {
            JSONArray items = req.optJSONArray(list);
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String id = item.getString("transaction_id");
                if (!item.has("device_fingerprint") && req.has("device_fingerprint")) item.put("device_fingerprint", req.get("device_fingerprint"));
                int code = ids.contains(id) ? settle(key, id, list.equals("confirm"), item)[1] : TRANSACTION_STATUS_INVALID;
                out.put(new JSONObject().put("transaction_id", id)
                        .put("result", new JSONObject().put("error_code", code).put("error_message", code == 0 ? "OK" : message(code))));
            }
        }
        return out;
    }

    private String loginTransaction(String userId, String sessionId) throws Exception {
        JSONObject key = state.key(userId);
        JSONObject login = key == null ? null : obj(key, "logins").optJSONObject(sessionId);
        if (login == null) throw new Refusal(404, UNKNOWN_OBJECT, "No such login session");
        if (login.getLong("expires") < System.currentTimeMillis() / 1000) throw new Refusal(400, TRANSACTION_STATUS_INVALID, "The login session has expired");
        return login.getString("transaction_id");
    }

    /** Online activation: activation = b64(SHA-256(SHA-256(code | salt) | time)). */
    private String activate(JSONObject key, JSONObject req) throws Exception {
        if (!key.optBoolean("online")) throw new Refusal(400, BAD_REQUEST, "The key is activated offline");
        byte[] salt = SigningCrypto.unb64(key.getString("credentials_salt"));
        byte[] h = SigningCrypto.sha256(key.getString("activation_code").getBytes(StandardCharsets.UTF_8), salt);
        if (!timedHash(h, req, "activation")) throw new Refusal(400, ACTIVATION_CODE_INCORRECT, "The activation code is incorrect");
        state.update(key.getString("user_id"), k -> k.put("activated", true));
        return key.getString("credential_value");
    }

    /** Sets the password check value: confirm_code = b64(HMAC(kHmac, check_value | time)). */
    private String setCredentials(JSONObject key, JSONObject req) throws Exception {
        byte[] check = SigningCrypto.unb64(req.getString("check_value"));
        long time = req.getLong("timestamp");
        byte[] expected = SigningCrypto.hmac(SigningCrypto.unb64(key.getString("k_hmac")), concat(check, SigningCrypto.longBytes(time)));
        if (!fresh(time) || !Arrays.equals(expected, SigningCrypto.unb64(req.getString("confirm_code"))))
            throw new Refusal(400, CONFIRM_CODE_INCORRECT, "The confirm code does not match");
        String credential = SigningCrypto.b64(SigningCrypto.random(32));
        state.update(key.getString("user_id"), k -> k.put("check_value", req.getString("check_value")).put("credential_value", credential));
        return credential;
    }

    /** Checks the password: auth_value = b64(SHA-256(check_value | time)). */
    private String authenticate(JSONObject key, JSONObject req) throws Exception {
        if (!key.has("check_value") || !timedHash(SigningCrypto.unb64(key.getString("check_value")), req, "auth_value"))
            throw new Refusal(400, PASSWORD_INCORRECT, "The password is incorrect");
        return key.getString("credential_value");
    }

    private static boolean timedHash(byte[] hash, JSONObject req, String field) throws Exception {
        long time = req.optLong("timestamp");
        return fresh(time) && SigningCrypto.b64(SigningCrypto.sha256(hash, SigningCrypto.longBytes(time))).equals(req.optString(field));
    }

    /** A device time within ten minutes of the server's, sent in seconds or milliseconds. */
    private static boolean fresh(long time) {
        long now = time > 100_000_000_000L ? System.currentTimeMillis() : System.currentTimeMillis() / 1000;
        long window = time > 100_000_000_000L ? 600_000 : 600;
        return Math.abs(now - time) <= window;
    }

    private JSONObject challenge(JSONObject key) throws Exception {
        String challenge = SigningCrypto.hex(SigningCrypto.random(16));
        long expires = System.currentTimeMillis() / 1000 + 300;
        state.update(key.getString("user_id"), k -> k.put("challenge", new JSONObject().put("challenge", challenge).put("expires", expires)));
        return new JSONObject().put("user_id", key.getString("user_id")).put("system_id", key.getString("system_id"))
                .put("key_flags", key.optInt("key_flags")).put("challenge", challenge).put("expiration_timestamp", String.valueOf(expires));
    }

    /**
     * Renewal step 2: the device signed challenge | salt. Checks its HMAC (whole or as a code) and,
     * if the key registered a public key, its signature; then issues the successor key, wrapped
     * under the hex SHA-256 of the old key material, and returns its key JSON.
     */
    private JSONObject renew(JSONObject key, JSONObject req) throws Exception {
        JSONObject c = key.optJSONObject("challenge");
        if (c == null || c.getLong("expires") < System.currentTimeMillis() / 1000) throw new Refusal(400, CHALLENGE_INVALID, "No valid renewal challenge");
        byte[] binary = concat(SigningCrypto.unhex(c.getString("challenge")), SigningCrypto.unhex(req.getString("salt")));
        byte[] kHmac = SigningCrypto.unb64(key.getString("k_hmac"));
        String hmac = req.optString("hmac");
        byte[] signed = null;
        long slot = System.currentTimeMillis() / 1000 / SLOT_SECONDS;
        for (long s = slot - 1; s <= slot + 1 && signed == null; s++) {
            byte[] data = SigningCrypto.signedData(null, binary, null, null, key.getString("user_id"), req.optString("device_fingerprint", null), s);
            byte[] mac = SigningCrypto.hmac(kHmac, data);
            if (SigningCrypto.hex(mac).equalsIgnoreCase(hmac) || SigningCrypto.b64(mac).equals(hmac)) signed = data;
            for (int n = 6; n <= 10 && signed == null; n++) if (SigningCrypto.truncate(mac, n).equals(hmac)) signed = data;
        }
        if (signed == null) throw new Refusal(400, CONFIRM_CODE_INCORRECT, "The renewal HMAC does not match");
        if (key.has("public_key") && !SigningCrypto.verify(key.getString("public_key"), signed, req.optString("signature")))
            throw new Refusal(400, SIGNATURE_INCORRECT, "The renewal signature does not match");
        String code = SigningCrypto.hex(SigningCrypto.sha256(kHmac, SigningCrypto.unb64(key.getString("k_auth"))));
        String newId = "u" + SigningCrypto.hex(SigningCrypto.random(6));
        JSONObject successor = state.update(newId, k -> {
            for (String f : new String[]{"system_id", "user_name", "key_flags", "push_address", "device_fingerprint"})
                if (key.has(f)) k.put(f, key.get(f));
            long now = System.currentTimeMillis() / 1000;
            k.put("user_id", newId).put("created", now).put("expires", now + 365L * 24 * 3600).put("online", false)
                    .put("activation_code", code).put("renewed_from", key.getString("user_id"));
            newMaterial(k, code);
            return k;
        });
        state.update(key.getString("user_id"), k -> {
            k.remove("challenge");
            return k.put("renewal", newId);
        });
        return keyJson(successor);
    }

    /** Renewal step 3, sent by the successor key: its public key, signed with the old key's private key. */
    private void registerRenewedKey(JSONObject key, JSONObject req) throws Exception {
        JSONObject old = state.key(key.optString("renewed_from", null));
        if (old == null) throw new Refusal(400, BAD_REQUEST, "The key is not a renewed key");
        String publicKey = req.getString("public_key");
        if (old.has("public_key") && !SigningCrypto.verify(old.getString("public_key"), SigningCrypto.unhex(publicKey), req.optString("public_key_signature")))
            throw new Refusal(400, SIGNATURE_INCORRECT, "The new public key is not signed by the old key");
        state.update(key.getString("user_id"), k -> k.put("public_key", publicKey));
        state.update(old.getString("user_id"), k -> k.put("renewed_to", key.getString("user_id")));
    }

    /**
     * Restore from a codeword backup: authorize_data must equal the template the key enrolled. The
     * key gets new material, wrapped for activation with its user id, and must register again.
     */
    private JSONObject restore(JSONObject key, JSONObject req) throws Exception {
        String template = obj(key, "templates").optString(req.optString("template_type"), null);
        if (template == null || !template.equalsIgnoreCase(req.optString("authorize_data")))
            throw new Refusal(400, REMOTE_UPDATE_ERROR, "The backup does not match an enrolled template");
        return keyJson(state.update(key.getString("user_id"), k -> {
            k.put("online", false).put("activation_code", k.getString("user_id"));
            newMaterial(k, k.getString("user_id"));
            return k;
        }));
    }

    /** The system's theme: a zip with theme.json, its colours drawn from the system id. */
    private void theme(HttpExchange ex, String systemId) throws Exception {
        JSONObject system = state.server().optJSONObject("systems");
        system = system == null ? null : system.optJSONObject(systemId);
        if (system == null) throw new Refusal(404, UNKNOWN_OBJECT, "No such system");
        int hue = Math.floorMod(systemId.hashCode(), 360);
        JSONObject colors = new JSONObject();
        String[] names = {"accentColor", "textButton", "accentText", "barButton"};
        for (int i = 0; i < names.length; i++) {
            colors.put(names[i], new JSONObject().put("light", hsv(hue, 0.8f, 0.45f + 0.1f * i)).put("dark", hsv(hue, 0.5f, 0.85f)));
        }
        JSONObject theme = new JSONObject().put("themeName", system.getString("name")).put("colors", colors);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("theme.json"));
            z.write(theme.toString(2).getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.getResponseHeaders().set("PC-LastModifiedTime", String.valueOf(system.getLong("created")));
        ex.sendResponseHeaders(200, zip.size());
        try (OutputStream os = ex.getResponseBody()) {
            zip.writeTo(os);
        }
    }

    private static String hsv(int hue, float s, float v) {
        int rgb = java.awt.Color.HSBtoRGB(hue / 360f, s, v);
        return String.format("#%06X", rgb & 0xFFFFFF);
    }

    /**
     * SSL-pinning config: a payload listing the pinned domains (none: this server speaks plain HTTP
     * on loopback), signed with the stand-in's own RSA key. The app checks it against its own key,
     * which the stand-in does not hold, so the app refuses it.
     */
    private void sslConfig(HttpExchange ex) throws Exception {
        String pkcs8 = state.update(null, s -> {
            if (!s.has("ssl_signing_key")) {
                try {
                    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                    g.initialize(2048);
                    s.put("ssl_signing_key", SigningCrypto.b64(g.generateKeyPair().getPrivate().getEncoded()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return s.getString("ssl_signing_key");
        });
        byte[] payload = new JSONObject().put("pinnedDomains", new JSONArray()).toString().getBytes(StandardCharsets.UTF_8);
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(SigningCrypto.unb64(pkcs8))));
        sig.update(payload);
        send(ex, 200, new JSONObject().put("payload", SigningCrypto.b64(payload)).put("signatures", new JSONArray().put(SigningCrypto.b64(sig.sign()))));
    }

    private static JSONObject credentials(String field, String value) throws Exception {
        if (value == null) throw new Refusal(400, BAD_REQUEST, "The key has no credentials");
        return new JSONObject().put("credentials", new JSONObject().put(field, value));
    }

    private static void answer(HttpExchange ex, JSONObject content) throws Exception {
        content.put("result", new JSONObject().put("error_code", 0).put("error_message", "OK"));
        send(ex, 200, new JSONObject().put("answer", content));
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws Exception {
        byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    static JSONObject obj(JSONObject parent, String name) throws Exception {
        JSONObject o = parent.optJSONObject(name);
        if (o == null) parent.put(name, o = new JSONObject());
        return o;
    }

    static JSONArray arr(JSONObject parent, String name) throws Exception {
        JSONArray a = parent.optJSONArray(name);
        if (a == null) parent.put(name, a = new JSONArray());
        return a;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // ---------------------------------------------------------------- command line

    /**
     * serve | issue-key [system-id] [user-name] [--online] [--flags N] | add-transaction user-id text [pdf-file] [--markdown]
     * | add-operation user-id description item... | add-login user-id [text] | add-certificate user-id file | show [user-id]
     */
    public static void main(String[] args) throws Exception {
        SigningServer server = fromSettings();
        List<String> a = new ArrayList<>(Arrays.asList(args));
        String command = a.isEmpty() ? "serve" : a.remove(0);
        switch (command) {
            case "serve":
                System.out.println("Signing server stand-in at " + server.start() + ", state in " + server.state.dir);
                Thread.currentThread().join();
                break;
            case "issue-key": {
                boolean online = a.remove("--online");
                int flags = 0;
                int f = a.indexOf("--flags");
                if (f >= 0) {
                    flags = Integer.decode(a.get(f + 1));
                    a.subList(f, f + 2).clear();
                }
                JSONObject key = server.issueKey(a.size() > 0 ? a.get(0) : "demo", a.size() > 1 ? a.get(1) : "Demo user", flags, online);
                System.out.println("Key " + key.getString("user_id") + " at " + server.url());
                System.out.println("Activation code: " + key.getString("activation_code"));
                System.out.println("QR payload: " + key.getString("key_json"));
                System.out.println("Deep link: " + key.getString("deep_link"));
                break;
            }
            case "add-transaction": {
                boolean markdown = a.remove("--markdown");
                System.out.println("Transaction " + server.addTransaction(a.get(0), a.get(1), null,
                        a.size() > 2 ? Files.readAllBytes(new File(a.get(2)).toPath()) : null, markdown));
                break;
            }
            case "add-operation":
                System.out.println("Operation " + server.addOperation(a.get(0), a.get(1), a.subList(2, a.size())));
                break;
            case "add-login": {
                JSONObject login = server.addLogin(a.get(0), a.size() > 1 ? a.get(1) : "Log in to the site");
                System.out.println("Login QR payload: " + login);
                System.out.println("Deep link: " + scheme() + "://loq?login_json=" + URLEncoder.encode(login.toString(), StandardCharsets.UTF_8));
                break;
            }
            case "add-certificate":
                server.addCertificate(a.get(0), Files.readAllBytes(new File(a.get(1)).toPath()));
                break;
            case "show":
                for (String id : a.isEmpty() ? server.state.keyIds() : a) System.out.println(server.state.key(id).toString(2));
                break;
            default:
                System.err.println("Unknown command " + command);
                System.exit(2);
        }
    }
}
