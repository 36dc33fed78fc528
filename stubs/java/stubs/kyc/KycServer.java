// Stand-in for the KYC connector server (outside code that can't be had here). It speaks the REST
// calls that tech.brisavik.kyc.KYCManager makes, on 127.0.0.1 only, keeps each session's state in
// memory, checks every request's signature against the session's public key, looks at the uploaded
// media itself (image decoding, video container), and issues the final key through the signing
// server stand-in with the KYC session id as its activation code.
package stubs.kyc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import javax.imageio.ImageIO;

import stubs.signing.SigningServer;

/**
 * Serves a session's run through the identity check from one loopback handler that picks the call
 * from the path and wraps its answer, or a Refusal's codes, in an answer object with a result. The
 * app creates a session with an EC public key, fetches challenges, and uploads each required
 * source as a multipart file signed with that key. Once no source is missing, the uploads are
 * analysed and the status moves on: an OCR approval, a verifier choice, the verifier's check (ESIA
 * and SBER_ID only after their authorize page is opened), then the key from keyIssuer and
 * get_pckey. Other session calls need a PC-Signature over an unexpired challenge plus the PC-Salt,
 * and each setStatus call adds an entry to the session's history.
 */
public class KycServer {
    /** Session statuses, as KYCSession.SessionStatus numbers them. */
    static final int CREATED = 1, READY_TO_CHECK = 2, ANALYSING = 3, BIOMETRY_ANALYSIS_FAILED = 5,
            BIOMETRY_ANALYSIS_SUCCESS = 6, OCR_FAILED = 8, OCR_SUCCESS = 9, OCR_APPROVED_BY_USER = 10,
            OCR_REJECTED_BY_USER = 11, REQUESTING_VERIFIER = 12, VERIFYING_OCR_RESULTS = 13,
            VERIFICATION_DECLINED_BY_USER = 14, VERIFICATION_SUCCESS = 16, APPROVED = 20, DECLINED = 21,
            PCKEY_READY = 22, PCKEY_RETRIEVING_FAILED = 23, FINISHED = 24;

    static final List<String> VIDEO_SOURCES = Arrays.asList("VIDEO_LIVENESS_SMILE", "VIDEO_LIVENESS_SCAN");
    static final List<String> VERIFIERS = Arrays.asList("ESIA", "SBER_ID", "ASTRAL_PLATFORM", "FNS");
    static final int CHALLENGE_SECONDS = 300;

    static class Session {
        String id, systemId;
        PublicKey publicKey;
        JsonObject pushAddress, deviceInfo, appExtra;
        List<String> requiredSources;
        final Map<String, byte[]> media = new LinkedHashMap<>();
        final JsonObject ocrResults = new JsonObject();
        final JsonObject analysesResults = new JsonObject();
        final JsonArray history = new JsonArray();
        int status;
        String createdAt, updatedAt, verifier, verifierStatus, verifierState;
        /** Every challenge issued for the session, to its validity; each is good until it expires. */
        final Map<String, Long> challenges = new ConcurrentHashMap<>();
        JsonObject pcKey;

        void setStatus(int newStatus, int reason) {
            status = newStatus;
            updatedAt = Instant.now().toString();
            JsonObject item = new JsonObject();
            item.addProperty("status", newStatus);
            item.addProperty("reason", reason);
            item.addProperty("timestamp", updatedAt);
            history.add(item);
        }
    }

    /** A refusal that the connector reports as answer.result with an error code. */
    static class Refusal extends Exception {
        final int httpCode, errorCode;

        Refusal(int httpCode, int errorCode, String message) {
            super(message);
            this.httpCode = httpCode;
            this.errorCode = errorCode;
        }
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final List<String> requiredSources;
    /** Issues the final key: (system id, activation code) to the key JSON that the SDK imports. */
    private final BiFunction<String, String, JsonObject> keyIssuer;
    private HttpServer server;

    public KycServer(List<String> requiredSources, BiFunction<String, String, JsonObject> keyIssuer) {
        this.requiredSources = requiredSources;
        this.keyIssuer = keyIssuer;
    }

    /**
     * Starts the signing stand-in (its state folder and port as its README command sets them) and
     * this server on -Dkyc.port (else 8491), and prints the QR payload of a session for the system
     * named by the first argument. -Dkyc.sources lists the required sources.
     */
    public static void main(String[] args) throws Exception {
        SigningServer signing = SigningServer.fromSettings();
        signing.start();
        KycServer kyc = new KycServer(Arrays.asList(System.getProperty("kyc.sources",
                "PHOTO_SELFIE,PHOTO_PASSPORT_PAGES_2_3").split(",")), signingIssuer(signing));
        System.out.println("KYC server stand-in at " + kyc.start(Integer.getInteger("kyc.port", 8491)));
        String qr = kyc.qrPayload(args.length > 0 ? args[0] : "demo");
        System.out.println("QR payload: " + qr);
        System.out.println("Deep link: " + SigningServer.scheme() + "://kyc?kyc_json=" + URLEncoder.encode(qr, StandardCharsets.UTF_8));
        Thread.currentThread().join();
    }

    /** Issues keys through the signing stand-in; the KYC session id is the key's activation code. */
    public static BiFunction<String, String, JsonObject> signingIssuer(SigningServer signing) {
        return (systemId, code) -> {
            try {
                return JsonParser.parseString(signing.issueKey(systemId == null ? "kyc" : systemId, "KYC", 0, false, code)
                        .getString("key_json")).getAsJsonObject();
            } catch (Exception e) {
                throw new IllegalStateException("The signing stand-in issued no key", e);
            }
        };
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the connector URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return url();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The QR payload the app scans to start a session with this connector. */
    public String qrPayload(String systemId) {
        JsonObject qr = new JsonObject();
        qr.addProperty("pc-kyc-connector-url", url());
        qr.addProperty("system_id", systemId);
        return qr.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        JsonObject answer = new JsonObject();
        int http = 200;
        try {
            route(ex, ex.getRequestURI().getPath().substring(1).split("/"), answer);
            answer.add("result", result(0, null));
        } catch (Refusal r) {
            http = r.httpCode;
            answer = new JsonObject();
            answer.add("result", result(r.errorCode, r.getMessage()));
        } catch (Exception e) {
            http = 500;
            answer = new JsonObject();
            answer.add("result", result(500, String.valueOf(e)));
        }
        JsonObject body = new JsonObject();
        body.add("answer", answer);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(http, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject result(int code, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("error_code", code);
        if (message != null) {
            result.addProperty("error_message", message);
        }
        return result;
    }

    private void route(HttpExchange ex, String[] path, JsonObject answer) throws Exception {
        String method = ex.getRequestMethod();
        if (path.length == 1 && path[0].equals("create_session") && method.equals("POST")) {
            createSession(JsonParser.parseString(readBody(ex)).getAsJsonObject(), answer);
            return;
        }
        if (path.length == 3 && path[0].equals("verifiers")) {
            Session s = session(query(ex.getRequestURI()).get("session_id"));
            if (path[2].equals("start_validation")) {
                checkAuth(ex, s);
                startValidation(s, path[1], answer);
            } else if (path[2].equals("authorize")) {
                authorize(s, query(ex.getRequestURI()).get("state"));
            } else {
                throw new Refusal(404, 404, "No such call");
            }
            return;
        }
        Session s = session(path[0]);
        String call = path.length > 1 ? path[1] : "";
        if (call.equals("get_challenge")) {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            String encoded = Base64.getEncoder().encodeToString(bytes);
            long validity = Instant.now().getEpochSecond() + CHALLENGE_SECONDS;
            s.challenges.put(encoded, validity);
            JsonObject challenge = new JsonObject();
            challenge.addProperty("challenge", encoded);
            challenge.addProperty("validity", validity);
            answer.add("challenge", challenge);
            return;
        }
        if (call.equals("upload_source") && method.equals("POST")) {
            upload(ex, s);
            return;
        }
        checkAuth(ex, s);
        switch (call) {
            case "get_required_sources":
                answer.add("required_sources", toArray(missingSources(s)));
                break;
            case "get_session_status":
                answer.add("session_status", status(s));
                break;
            case "get_status_history":
                answer.add("status_history", s.history);
                break;
            case "get_ocr_results":
                require(s, s.status >= OCR_SUCCESS && s.status != OCR_REJECTED_BY_USER, "No OCR results yet");
                answer.add("ocrResults", s.ocrResults);
                break;
            case "user_ocr_decision":
                require(s, s.status == OCR_SUCCESS, "OCR results are not waiting for a decision");
                if (path.length > 2 && path[2].equals("approve")) {
                    s.setStatus(OCR_APPROVED_BY_USER, 0);
                    s.setStatus(REQUESTING_VERIFIER, 0);
                } else {
                    s.setStatus(OCR_REJECTED_BY_USER, 0);
                    s.media.keySet().removeIf(type -> type.startsWith("PHOTO_PASSPORT")); // the pages are asked for again
                }
                break;
            case "get_verifiers":
                require(s, s.status == REQUESTING_VERIFIER, "Verification is not expected now");
                answer.add("verifiers", toArray(VERIFIERS));
                break;
            case "verification_declined":
                require(s, s.status == REQUESTING_VERIFIER || s.status == VERIFYING_OCR_RESULTS, "Nothing to decline");
                s.setStatus(VERIFICATION_DECLINED_BY_USER, 0);
                s.setStatus(DECLINED, VERIFICATION_DECLINED_BY_USER);
                break;
            case "get_pckey":
                require(s, s.status == PCKEY_READY || s.status == FINISHED, "The key is not ready");
                answer.add("pc_key", s.pcKey);
                s.setStatus(FINISHED, 0);
                break;
            default:
                throw new Refusal(404, 404, "No such call");
        }
    }

    private void createSession(JsonObject req, JsonObject answer) throws Refusal {
        Session s = new Session();
        try {
            byte[] der = Base64.getDecoder().decode(req.get("public_key").getAsString());
            s.publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            throw new Refusal(400, 2, "public_key is not an EC public key");
        }
        s.id = UUID.randomUUID().toString();
        s.systemId = req.has("system_id") ? req.get("system_id").getAsString() : null;
        s.pushAddress = req.has("push_address") ? req.getAsJsonObject("push_address") : null;
        s.deviceInfo = req.has("device_info") ? req.getAsJsonObject("device_info") : null;
        s.appExtra = req.has("app_extra") ? req.getAsJsonObject("app_extra") : null;
        s.requiredSources = new ArrayList<>(requiredSources);
        s.createdAt = Instant.now().toString();
        s.setStatus(CREATED, 0);
        sessions.put(s.id, s);
        JsonObject created = new JsonObject();
        created.addProperty("kyc_session_id", s.id);
        created.addProperty("analyser_type", "stand-in");
        created.add("required_sources", toArray(s.requiredSources));
        answer.add("session_created", created);
    }

    private Session session(String id) throws Refusal {
        Session s = id == null ? null : sessions.get(id);
        if (s == null) {
            throw new Refusal(404, 404, "Unknown session");
        }
        return s;
    }

    private static void require(Session s, boolean condition, String message) throws Refusal {
        if (!condition) {
            throw new Refusal(400, 3, message + " (status " + s.status + ")");
        }
    }

    /** PC-Signature must sign an unexpired challenge of the session followed by the PC-Salt bytes. */
    private void checkAuth(HttpExchange ex, Session s) throws Refusal {
        String salt = ex.getRequestHeaders().getFirst("PC-Salt");
        String signature = ex.getRequestHeaders().getFirst("PC-Signature");
        long now = Instant.now().getEpochSecond();
        s.challenges.values().removeIf(validity -> validity < now);
        if (s.challenges.isEmpty()) {
            throw new Refusal(401, 4, "No valid challenge");
        }
        if (salt == null || signature == null) {
            throw new Refusal(401, 5, "Missing PC-Salt or PC-Signature");
        }
        byte[] saltBytes = Base64.getDecoder().decode(salt);
        for (String challenge : s.challenges.keySet()) {
            byte[] bytes = Base64.getDecoder().decode(challenge);
            byte[] signed = Arrays.copyOf(bytes, bytes.length + saltBytes.length);
            System.arraycopy(saltBytes, 0, signed, bytes.length, saltBytes.length);
            try {
                verify(s, signed, signature);
                return;
            } catch (Refusal notThisChallenge) {
                // another challenge of the session may be the one signed
            }
        }
        throw new Refusal(401, 6, "Invalid PC-Signature");
    }

    private static void verify(Session s, byte[] data, String signature) throws Refusal {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(s.publicKey);
            verifier.update(data);
            if (verifier.verify(Base64.getDecoder().decode(signature))) {
                return;
            }
        } catch (Exception e) {
            // falls through to the refusal
        }
        throw new Refusal(401, 6, "Invalid PC-Signature");
    }

    private void upload(HttpExchange ex, Session s) throws Exception {
        String type = ex.getRequestHeaders().getFirst("PC-Source-Type");
        require(s, s.status == CREATED || s.status == OCR_REJECTED_BY_USER, "Uploads are closed");
        if (type == null || !s.requiredSources.contains(type)) {
            throw new Refusal(400, 7, "Source type is not required: " + type);
        }
        byte[] file = multipartFile(ex);
        String signature = ex.getRequestHeaders().getFirst("PC-Signature");
        if (signature == null) {
            throw new Refusal(401, 5, "Missing PC-Signature");
        }
        verify(s, file, signature);
        s.media.put(type, file);
        if (missingSources(s).isEmpty()) {
            analyse(s);
        }
    }

    private static List<String> missingSources(Session s) {
        List<String> missing = new ArrayList<>(s.requiredSources);
        missing.removeAll(s.media.keySet());
        return missing;
    }

    /** Looks at each upload: photos must decode as images, videos must be MP4 containers. */
    private static void analyse(Session s) throws Exception {
        s.setStatus(READY_TO_CHECK, 0);
        s.setStatus(ANALYSING, 0);
        for (Map.Entry<String, byte[]> e : s.media.entrySet()) {
            byte[] data = e.getValue();
            JsonObject facts = new JsonObject();
            facts.addProperty("size", data.length);
            facts.addProperty("sha256", hex(MessageDigest.getInstance("SHA-256").digest(data)));
            boolean ok;
            if (VIDEO_SOURCES.contains(e.getKey())) {
                ok = data.length > 12 && new String(data, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp");
                if (ok) {
                    facts.addProperty("brand", new String(data, 8, 4, StandardCharsets.ISO_8859_1));
                }
            } else {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
                ok = image != null;
                if (ok) {
                    facts.addProperty("width", image.getWidth());
                    facts.addProperty("height", image.getHeight());
                }
            }
            facts.addProperty("readable", ok);
            s.analysesResults.add(e.getKey(), facts);
            if (!ok) {
                s.setStatus(e.getKey().startsWith("PHOTO_PASSPORT") ? OCR_FAILED : BIOMETRY_ANALYSIS_FAILED, 0);
                return;
            }
            if (e.getKey().startsWith("PHOTO_PASSPORT")) {
                s.ocrResults.add(e.getKey(), facts);
            }
        }
        s.setStatus(BIOMETRY_ANALYSIS_SUCCESS, 0);
        s.setStatus(OCR_SUCCESS, 0);
    }

    private void startValidation(Session s, String name, JsonObject answer) throws Refusal {
        require(s, s.status == REQUESTING_VERIFIER, "Verification is not expected now");
        String verifier = name.equals("sberid") ? "SBER_ID" : name.toUpperCase();
        if (!VERIFIERS.contains(verifier)) {
            throw new Refusal(404, 404, "Unknown verifier");
        }
        s.verifier = verifier;
        s.verifierState = UUID.randomUUID().toString();
        s.setStatus(VERIFYING_OCR_RESULTS, 0);
        String authorize = url() + "verifiers/" + name + "/authorize?session_id=" + s.id;
        if (verifier.equals("ESIA")) {
            s.verifierStatus = "CREDS_REQUESTED";
            JsonObject esia = new JsonObject();
            esia.addProperty("url", authorize + "&state=" + s.verifierState);
            answer.add("esia_credentials", esia);
        } else if (verifier.equals("SBER_ID")) {
            s.verifierStatus = "CREDS_REQUESTED";
            byte[] codeVerifier = new byte[32];
            random.nextBytes(codeVerifier);
            JsonObject creds = new JsonObject();
            creds.addProperty("codeChallenge", Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(codeVerifier)));
            creds.addProperty("codeChallengeMethod", "S256");
            creds.addProperty("redirectUrl", authorize);
            creds.addProperty("clientId", s.systemId == null ? "kyc" : s.systemId);
            creds.addProperty("nonce", UUID.randomUUID().toString());
            creds.addProperty("state", s.verifierState);
            answer.add("sber_credentials", creds);
        } else {
            // The registry checks run here at once: the uploaded documents were readable.
            verified(s);
        }
    }

    /** The page the user opens for ESIA and SBER_ID: it ends that verifier's check. */
    private void authorize(Session s, String state) throws Refusal {
        require(s, s.status == VERIFYING_OCR_RESULTS && s.verifierState.equals(state), "No verification to authorize");
        s.verifierStatus = "AUTH_CODE_RECEIVED";
        verified(s);
    }

    private void verified(Session s) {
        s.verifierStatus = "VERIFICATION_SUCCESS";
        s.setStatus(VERIFICATION_SUCCESS, 0);
        s.setStatus(APPROVED, 0);
        try {
            s.pcKey = keyIssuer.apply(s.systemId, s.id);
            s.setStatus(PCKEY_READY, 0);
        } catch (RuntimeException e) {
            s.setStatus(PCKEY_RETRIEVING_FAILED, 0);
        }
    }

    private static JsonObject status(Session s) {
        JsonObject st = new JsonObject();
        st.addProperty("status", s.status);
        st.add("analyses_results", s.analysesResults);
        st.add("app_extra", s.appExtra == null ? new JsonObject() : s.appExtra);
        st.add("device_info", s.deviceInfo == null ? new JsonObject() : s.deviceInfo);
        st.addProperty("created_at", s.createdAt);
        st.addProperty("updated_at", s.updatedAt);
        st.addProperty("pc_system_id", s.systemId);
        if (s.verifier != null) {
            JsonObject v = new JsonObject();
            v.addProperty("name", s.verifier);
            v.addProperty("verifier_status", s.verifierStatus);
            st.add("verifier", v);
        }
        return st;
    }

    /** The bytes of the first part of a multipart/form-data body. */
    private static byte[] multipartFile(HttpExchange ex) throws Exception {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw new Refusal(400, 8, "Not a multipart upload");
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] boundary = ("--" + contentType.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), indexOf(body, boundary, 0));
        int end = indexOf(body, ("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), start + 4);
        if (start < 0 || end < 0) {
            throw new Refusal(400, 8, "Malformed multipart upload");
        }
        return Arrays.copyOfRange(body, start + 4, end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) {
            return -1;
        }
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> params = new LinkedHashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static JsonArray toArray(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
