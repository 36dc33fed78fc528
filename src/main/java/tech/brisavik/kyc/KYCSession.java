/*
 * Holds the state of one KYC session against a connector URL: system id, app extra data, required
 * media sources, status and a signing key. A session is built from explicit values or from QR code
 * JSON, saved with toJSON and rebuilt by importFromJSON, whose keys match each other.
 * generateKeyPair must run before any signing. It either leaves the private key in a key store
 * under an alias, or wraps the exported key twice: first with a password-derived key, then with
 * CryptoStore. generateSignature undoes that wrapping, and the two header builders use it to sign
 * either the challenge with fresh salt or uploaded media.
 */
package tech.brisavik.kyc;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.core.CodecUtils;
import tech.brisavik.sdk.core.CryptoHelper;
import tech.brisavik.sdk.core.CryptoStore;
import tech.brisavik.sdk.core.PublicKeyHolder;
import tech.brisavik.sdk.core.WesternCryptoHelper;

public class KYCSession {
    /**
     * Saved by name() in toJSON and read back with valueOf, so renaming a constant makes older
     * saved sessions fail to import.
     */
    public enum MediaSourceType { VIDEO_LIVENESS_SMILE, VIDEO_LIVENESS_SCAN, PHOTO_SELFIE, PHOTO_PASSPORT_PAGE_2, PHOTO_PASSPORT_PAGE_3, PHOTO_PASSPORT_PAGES_2_3 };
    /**
     * Sessions are saved by numeric code, not by name. importFromJSON maps an unknown code to
     * UNDEFINED, so codes must stay unique and unchanged.
     */
    public enum SessionStatus {
        UNDEFINED                       (0),
        CREATED                         (1),
        READY_TO_CHECK                  (2),
        ANALYSING                       (3),
        ANALYSING_BIOMETRY              (4),
        BIOMETRY_ANALYSIS_FAILED        (5),
        BIOMETRY_ANALYSIS_SUCCESS       (6),
        OCR_IN_PROGRESS                 (7),
        OCR_FAILED                      (8),
        OCR_SUCCESS                     (9),
        OCR_APPROVED_BY_USER            (10),
        OCR_REJECTED_BY_USER            (11),
        REQUESTING_VERIFIER             (12),
        VERIFYING_OCR_RESULTS           (13),
        VERIFICATION_DECLINED_BY_USER   (14),
        VERIFICATION_FAILED             (15),
        VERIFICATION_SUCCESS            (16),
        ANALYSED_SUCCESSFULLY           (17),
        ANALYSIS_FAILED                 (18),
        WAITING_FOR_APPROVE             (19),
        APPROVED                        (20),
        DECLINED                        (21),
        PCKEY_READY                     (22),
        PCKEY_RETRIEVING_FAILED         (23),
        FINISHED                        (24);

        int code;
        SessionStatus(int code) {
            this.code = code;
        }
    }
    public enum Verifier {
        ASTRAL_PLATFORM, SBER_ID, ESIA, FNS
    };
    public enum VerifierStatus {
        CREDS_REQUESTED, AUTH_CODE_RECEIVED, TOKEN_RECEIVED, VERIFICATION_STARTED, VERIFICATION_POSTPONED, VERIFICATION_SUCCESS, VERIFICATION_FAILED
    }
    private static final String TAG = "PCKYCSession";
    /**
     * Password fed to the derivation in passwordKey; changing it leaves keys wrapped under the old
     * value undecryptable.
     */
    private static final String DEFAULT_PASSWORD = "11111111";

    String sessionId;
    List<MediaSourceType> requiredSources;
    String systemId;
    /**
     * Random for each new session and used as the salt of passwordKey, so an exported key can only
     * be unwrapped with the same UUID.
     */
    String sessionUUID;
    SessionStatus sessionStatus;
    String pcKycConnectorUrl;
    /**
     * Set when the private key stays in the key store; encryptedPrivateKey and privateKeyChecksum
     * are then null, and the reverse holds for an exported key.
     */
    String keyAlias;
    byte[] publicKey;
    /**
     * Hex hash of the password-wrapped private key, taken before the CryptoStore layer is added.
     */
    String privateKeyChecksum;
    byte[] encryptedPrivateKey;
    /**
     * Signed together with a random salt by getAuthHeaders, so it must be set before that call.
     */
    byte[] challenge;
    long challengeValidity;
    String appExtra;
    String analyserType;

    /**
     * Base state that every constructor and importFromJSON start from: an empty source list, a
     * fresh UUID and UNDEFINED status.
     */
    private KYCSession() {
        requiredSources = new ArrayList<>();
        sessionUUID = UUID.randomUUID().toString();
        sessionStatus = SessionStatus.UNDEFINED;
    }

    /**
     * Builds a session from explicit values. The URL must be non-null because endsWith is called
     * on it, and a trailing slash is added so paths can be appended; for example, a URL ending in
     * "api" becomes one ending in "api/".
     */
    @SuppressWarnings("SameParameterValue")
    KYCSession(String pcKycConnectorUrl, String systemId, String appExtra) {
        this();
        this.pcKycConnectorUrl = pcKycConnectorUrl;
        if ( !this.pcKycConnectorUrl.endsWith("/") ) {
            this.pcKycConnectorUrl += "/";
        }
        this.systemId = systemId;
        this.appExtra = appExtra;
    }

    public String getPcKycConnectorUrl() {
        return pcKycConnectorUrl;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public List<MediaSourceType> getRequiredSources() {
        return requiredSources;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSystemId() {
        return systemId;
    }

    public SessionStatus getStatus() {
        return sessionStatus;
    }

    /**
     * Parses QR code JSON. The hyphenated pc-kyc-connector-url key is required, while system_id
     * and app_extra are optional and left null when absent. Any failure, including a missing URL
     * or an app_extra that is not a JSON object, surfaces as a RuntimeException that carries only
     * the cause's message.
     */
    KYCSession(String urlAndData) {
        this();

        try {
            JSONObject jsonObject = new JSONObject(urlAndData);
            if ( jsonObject.has("pc-kyc-connector-url") ) {
                pcKycConnectorUrl = jsonObject.getString("pc-kyc-connector-url");
                if ( !pcKycConnectorUrl.endsWith("/") ) {
                    pcKycConnectorUrl += "/";
                }
            }
            else {
                throw new Exception("Missing URL to interact with KYC-Connector");
            }


            // app_extra must be a JSON object; only its text form is kept and later saved.
            if ( jsonObject.has("app_extra") )
                appExtra = jsonObject.getJSONObject("app_extra").toString();
            else
                appExtra = null;

            if ( jsonObject.has("system_id") )
                systemId = jsonObject.getString("system_id");
            else
                systemId = null;
        } catch (Exception e) {
            throw new RuntimeException("QR code data is wrong: " + e.getMessage());
        }
    }

    /**
     * Returns 0 on success, 3 if generation reports an error, and 4 if either wrapping layer
     * yields null. publicKey is replaced before any wrapping, so it has already changed when 4 is
     * returned.
     */
    int generateKeyPair() {
        CryptoHelper.KeyPairGenerationResult res = crypto().generateKeyPair(null);
        if ( res.error != null ) {
            return 3;
        }
        publicKey = res.publicKey;
        if ( res.privateKey != null ) {
            keyAlias = null;
            encryptedPrivateKey = crypto().encrypt(passwordKey(), res.privateKey, null).data;
            if ( encryptedPrivateKey == null )
                return 4;
            // The checksum covers the inner, password-wrapped bytes, not the final CryptoStore
            // output.
            privateKeyChecksum = CodecUtils.toHex(crypto().hashBytes(encryptedPrivateKey).data);
            encryptedPrivateKey = CryptoStore.encrypt(encryptedPrivateKey);
            if ( encryptedPrivateKey == null )
                return 4;
        }
        else {
            keyAlias = res.keyId;
            encryptedPrivateKey = null;
            privateKeyChecksum = null;
        }

        return 0;
    }

    /**
     * Signs with the key store alias when one is set. Otherwise it removes the two wrapping layers
     * in reverse order, CryptoStore first and then passwordKey, and signs with the raw key.
     * Returns null when no key exists or unwrapping fails.
     */
    byte[] generateSignature(byte[] message) {
        if ( keyAlias != null ) {
            return crypto().sign(keyAlias, null, null, new PublicKeyHolder(message), false, false).data;
        }
        else if ( encryptedPrivateKey != null ){
            byte[] privateKey = crypto().decrypt(passwordKey(), CryptoStore.decrypt(encryptedPrivateKey), null).data;
            if ( privateKey != null )
                return crypto().sign(null, privateKey, null, new PublicKeyHolder(message), false, false).data;
            else
                Logger.e(TAG, "Cannot decrypt private key");
        }
        else {
            Logger.e(TAG, "Cannot find private key");
        }

        return null;
    }

    /**
     * The session key's crypto: EC P-256 keys, ECDSA with SHA-256 (sign), the public
     * key of a key store alias (getPublicKey), and for the exported key padded AES
     * (encrypt and decrypt).
     */
    private static WesternCryptoHelper crypto() {
        return WesternCryptoHelper.getInstance();
    }

    /**
     * The key that wraps an exported private key: PBKDF2 of the default password, salted with the
     * session UUID.
     */
    private javax.crypto.SecretKey passwordKey() {
        return crypto().deriveKek(DEFAULT_PASSWORD.getBytes(), sessionUUID.getBytes()).key;
    }

    /**
     * Serialises the session for importFromJSON using underscore keys. org.json removes a key
     * whose put value is null, so an alias-based session stores only key_alias, and a null
     * analyserType or appExtra is simply absent. A session with neither alias nor public key
     * throws in Base64 encoding; the exception is caught and logged, and the method returns null.
     */
    String toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray photoSourcesArray = new JSONArray();

            for ( MediaSourceType source : requiredSources ) {
                photoSourcesArray.put(source.name());
            }

            jsonObject.put("session_id", sessionId);
            jsonObject.put("session_UUID", sessionUUID);
            if ( systemId != null )
                jsonObject.put("system_id", systemId);
            jsonObject.put("required_sources", photoSourcesArray);
            jsonObject.put("session_status", sessionStatus.code);
            jsonObject.put("analyser_type", analyserType );
            jsonObject.put("pc_kyc_connector_url", pcKycConnectorUrl);
            jsonObject.put("app_extra", appExtra);

            // No key material is written for alias sessions; importFromJSON reads the public key
            // back from the key store.
            if ( keyAlias != null ) {
                jsonObject.put("key_alias", keyAlias);
                jsonObject.put("public_key", null);
                jsonObject.put("private_key_checksum", null);
                jsonObject.put("encrypted_private_key", null);
            }
            else {
                jsonObject.put("key_alias", null);
                jsonObject.put("public_key", Base64.encodeToString(publicKey, Base64.NO_WRAP));
                jsonObject.put("private_key_checksum", privateKeyChecksum);
                jsonObject.put("encrypted_private_key", Base64.encodeToString(encryptedPrivateKey, Base64.NO_WRAP));
            }

            return jsonObject.toString();
        }
        catch (Exception e) {
            Logger.e(TAG,"Got exception while storing the session", e);
        }

        return null;
    }

    /**
     * Required keys are session_id, session_UUID, required_sources, session_status,
     * pc_kyc_connector_url and analyser_type, plus either key_alias or the three exported-key
     * fields. A missing key or an unknown source name makes the method log and return null.
     */
    static KYCSession importFromJSON(String fromString) {
        try {
            Logger.v(TAG, "Importing KYC session from JSON: " + fromString);
            JSONObject jsonObject = new JSONObject(fromString);
            KYCSession session = new KYCSession();
            session.sessionId = jsonObject.getString("session_id");
            // The saved UUID replaces the fresh one from the constructor; passwordKey needs it to
            // unwrap the exported key.
            session.sessionUUID = jsonObject.getString("session_UUID");
            session.systemId = jsonObject.has("system_id") ? jsonObject.getString("system_id") : null;
            JSONArray requiredSourcesArray = jsonObject.getJSONArray("required_sources");
            for ( int indx = 0; indx < requiredSourcesArray.length(); indx++ ) {
                session.requiredSources.add( MediaSourceType.valueOf( requiredSourcesArray.getString(indx) ) );
            }
            int sessionStatusCode = jsonObject.getInt("session_status");
            SessionStatus[] statuses = SessionStatus.values();
            // Fallback for a code no constant has; for example, a stored 99 leaves the session
            // UNDEFINED.
            session.sessionStatus = SessionStatus.UNDEFINED;
            for ( SessionStatus status : statuses ) {
                if ( sessionStatusCode == status.code ) {
                    session.sessionStatus = status;
                }
            }
            session.pcKycConnectorUrl = jsonObject.getString("pc_kyc_connector_url");

            if ( jsonObject.has("key_alias") && !jsonObject.isNull("key_alias") ) {
                session.keyAlias = jsonObject.getString("key_alias");
                // The public key is fetched from the key store by alias, because toJSON saved none
                // for this case.
                session.publicKey = crypto().getPublicKey(session.keyAlias).data;
                session.privateKeyChecksum = null;
                session.encryptedPrivateKey = null;
            }
            else {
                session.keyAlias = null;
                session.publicKey = Base64.decode( jsonObject.getString("public_key"), Base64.NO_WRAP );
                session.privateKeyChecksum = jsonObject.getString("private_key_checksum");
                session.encryptedPrivateKey = Base64.decode( jsonObject.getString("encrypted_private_key"), Base64.NO_WRAP );
            }

            if ( jsonObject.has("app_extra") )
                session.appExtra = jsonObject.getString("app_extra");

            session.analyserType = jsonObject.getString("analyser_type");

            return session;
        }
        catch (Exception e ) {
            Logger.e(TAG, "Exception caught while restoring the session", e);
        }

        return null;
    }

    /**
     * Status report whose fields and constructor are package-private, so only code in this package
     * fills it and the getters are the public view. toString leaves out verifier and
     * verifierStatus.
     */
    public static class ExtendedSessionStatus {
        SessionStatus sessionStatus;
        String createdAt;
        String updatedAt;
        String pcSystemId;
        Map<String, Object> deviceInfo;
        Map<String, Object> analysesResults;
        Map<String, Object> appExtra;
        Verifier verifier;
        VerifierStatus verifierStatus;

        ExtendedSessionStatus() {
        }

        public Map<String, Object> getAnalysesResults() {
            return analysesResults;
        }

        public Map<String, Object> getAppExtra() {
            return appExtra;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public Map<String, Object> getDeviceInfo() {
            return deviceInfo;
        }

        public String getPcSystemId() {
            return pcSystemId;
        }

        public SessionStatus getSessionStatus() {
            return sessionStatus;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public Verifier getVerifier() {
            return verifier;
        }

        public VerifierStatus getVerifierStatus() {
            return verifierStatus;
        }

        @Override
        public String toString() {
            return "ExtendedSessionStatus{" +
                    "sessionStatus=" + sessionStatus +
                    ", deviceInfo='" + deviceInfo + '\'' +
                    ", analysisResults='" + analysesResults + '\'' +
                    ", appExtra='" + appExtra + '\'' +
                    ", pcSystemId='" + pcSystemId + '\'' +
                    ", createdAt=" + createdAt +
                    ", updatedAt=" + updatedAt +
                    '}';
        }
    }

    public String getAnalyserType() {
        return analyserType;
    }

    public String getAppExtra() {
        return appExtra;
    }

    /**
     * Signs the challenge followed by 32 fresh random bytes and returns the salt and the signature
     * in Base64. For example, a 16-byte challenge gives a 48-byte message: challenge at 0–15 and
     * salt at 16–47. If signing yields null, encoding throws and the map holds only PC-Salt; if
     * challenge is null, the map is empty.
     */
    HashMap<String,String> getAuthHeaders() {
        HashMap<String,String> headers = new HashMap<>();
        try {
            byte[] salt = new byte[32];
            SecureRandom random = new SecureRandom();
            // A new salt on each call, so every request signs a different message.
            random.nextBytes(salt);

            byte[] allData = new byte[challenge.length + salt.length];
            System.arraycopy(challenge, 0, allData, 0, challenge.length);
            System.arraycopy(salt, 0, allData, challenge.length, salt.length);

            headers.put("PC-Salt", Base64.encodeToString(salt, Base64.NO_WRAP));
            headers.put("PC-Signature", Base64.encodeToString(generateSignature(allData), Base64.NO_WRAP));
        }
        catch (Exception e) {
            Logger.e(TAG, "Cannot construct headers", e);
        }
        return headers;
    }

    /**
     * Signs the upload bytes themselves, with no salt. If signing yields null, only PC-Source-Type
     * is kept; a null sourceType throws before any header is put, leaving the map empty.
     */
    HashMap<String,String> getAuthHeadersForData(byte[] data, MediaSourceType sourceType) {
        HashMap<String,String> headers = new HashMap<>();
        try {
            headers.put("PC-Source-Type", sourceType.name());
            headers.put("PC-Signature", Base64.encodeToString(generateSignature(data), Base64.NO_WRAP));
        }
        catch (Exception e) {
            Logger.e(TAG, "Cannot construct headers", e);
        }
        return headers;
    }
}
