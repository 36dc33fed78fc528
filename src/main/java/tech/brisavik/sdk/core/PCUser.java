/*
 * Keeps one user's key material and account state, and wraps, unwraps and uses those keys to
 * compute codes and signatures. Secrets are wrapped in two layers. The inner layer is a
 * key-encryption key derived from credentials cached in KeyCache under a handle hashed from
 * handleSeed. The outer layer is a hardware key store picked by version. The version field also
 * picks the crypto helper and the storage layout: below 6 the blobs sit in plain byte array
 * fields, and from 6 on in EncryptedKey holders that also carry an iv and hmac. Import and
 * activation split raw key bytes into halves and hand them to exportKeys, which applies both
 * layers; signing and code generation undo that path.
 */
package tech.brisavik.sdk.core;

import android.os.Build;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import javax.crypto.SecretKey;


import org.json.JSONException;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCError;

/**
 * Serializable with no declared serialVersionUID, so Java's default, derived from the class
 * structure, applies. Every non-static field is part of the serialized form, including the
 * codeTimeouts map and the EncryptedKey holders.
 */
public class PCUser implements Serializable {

    /**
     * Each constant carries a lowercase wire string that fromValue matches case-insensitively.
     */
    public enum AuthMethod {
        PC_CODEWORD("codeword"),
        PC_OZ_BIOMETRY("oz_biometry");

        AuthMethod(String value) {
            this.value = value;
        }

        private final String value;

        protected String getValue(){
            return value;
        }

        /**
         * финдер по строковому описанию в виде enum
         *
         * @param strValue описание
         * @return enum
         */
        protected static AuthMethod fromValue(String strValue) {
            // Linear scan over the constants; "CODEWORD" or "codeword" both give PC_CODEWORD.
            // Unknown text gives null, and so does a null argument, because equalsIgnoreCase(null)
            // is false.
            for (AuthMethod item : AuthMethod.values()) {
                if (item.getValue().equalsIgnoreCase(strValue)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Used to indicate type of code (auth or sign code)
     */
    public enum CodeType {
        PC_CODE_TYPE_SIGN,
        PC_CODE_TYPE_AUTH
    }

    /**
     * Used for storing values of auth/sign codes timeouts
     */
    protected HashMap<CodeType, Integer> codeTimeouts = new HashMap<>();

    /**
     * Default constructor
     */
    public PCUser() {
        // Both code types start at 180. The three holders start with null arrays, so their toJson
        // returns null until encryptKey replaces them.
        initCodeTimeouts();

        signatureKeys = new EncryptedKey();
        autoSignKeys = new EncryptedKey();
        ecdsaKeys = new EncryptedKey();
    }

    private void initCodeTimeouts() {
        // 180 matches the fallback in getCodeTimeout, so a fresh user reads the same value either
        // way.
        setCodeTimeout(CodeType.PC_CODE_TYPE_AUTH, 180);
        setCodeTimeout(CodeType.PC_CODE_TYPE_SIGN, 180);
    }

    public boolean isAutoLockEnabled() {
        return UserFlags.isAutoLockEnabled(flags);
    }

    protected boolean locked;
    protected boolean pinEnabled;

    /**
     * Cached result of computePasswordHandle; 0 means not yet computed, and free resets it to 0.
     */
    protected long passwordHandle;
    /**
     * Cached result of computeCredentialsHandle and the KeyCache key under which the current
     * password or PIN bytes are looked up by every signing and export path.
     */
    protected long credentialsHandle;
    protected int attempts;

    /**
     * saltIv and ivKey are passed in the iv and hmac positions of decryptWithHmac by activateUser
     * and importKeysWithPassword.
     */
    protected byte[] saltIv;
    protected byte[] ivKey;

    /**
     * Second half of the raw key bytes, stored hardware-encrypted after exportKeys; only the
     * hardware layer wraps it, not the password KEK.
     */
    protected byte[] kAuth;

    protected String keyStoreAlias;

    // AutoSign key pair
	protected byte[] autoSignPrivate;
	/**
	 * Public half of the AutoSign pair; generateKeyPair treats the pair as existing when this is
	 * set together with an alias or a stored private key.
	 */
	protected byte[] autoPublicKey;
	protected String autoSignAlias;
	/**
	 * Base64 hash of the password-encrypted AutoSign key, set by exportAutoSignKey and cleared
	 * when that encryption fails.
	 */
	protected String autoSignKeyBlob;

    /**
     * Holds one encryptWithHmac output: data is the ciphertext, iv is 16 random bytes and hmac is
     * the 32-byte buffer passed to the helper. decryptKey needs all three to come from the same
     * call.
     */
    static class EncryptedKey implements Serializable {
        byte[] data;
        byte[] iv;
        byte[] hmac;

        JSONObject toJson() {

            // A holder straight from the constructor has all three arrays null, so it serializes
            // as null rather than as a partial object.
            if (data == null || hmac == null || iv == null) {
                return null;
            }

            JSONObject json;
            try {
                json = new JSONObject();
                json.put("data", CodecUtils.base64Encode(data));
                json.put("hmac", CodecUtils.base64Encode(hmac));
                json.put("iv", CodecUtils.base64Encode(iv));
            } catch (JSONException e) {
                PcLogger.error("PCUser", "Failed to construct json for encrypted key", e);
                return null;
            }

            return json;
        }


        @Override public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof EncryptedKey)) {
                return false;
            }

            EncryptedKey another = (EncryptedKey) obj;

            // Compares array contents, not references, so two holders with equal bytes are equal;
            // hashCode below uses the same three arrays to stay consistent with this.
            return Arrays.equals(data, another.data) && Arrays.equals(iv, another.iv) && Arrays.equals(hmac, another.hmac);
        }


        @Override public int hashCode() {
            // Combines the content hashes in the same field order that equals compares.
            int result = Arrays.hashCode(this.data);
            result = 31 * result + Arrays.hashCode(this.iv);
            result = 31 * result + Arrays.hashCode(this.hmac);

            return result;
        }
    }

    /**
     * Below 6 the legacy fields (kHmac, kAuthEncrypted, autoSignPrivate) and WesternCryptoHelper
     * are used; at 6 and above the EncryptedKey holders, and getHardwareLayer also switches on
     * this value.
     */
    protected int version; // Used to determine crypto helper
    // Version 6
    EncryptedKey signatureKeys;
    /**
     * For version 6 and later, holds the AutoSign private key; getAutoSignKey and
     * rewrapAutoSignKey read its data.
     */
    EncryptedKey autoSignKeys;
    /**
     * For version 6 and later, holds the ECDSA private key that getEncryptedPrivateKey returns.
     */
    EncryptedKey ecdsaKeys;

    ScoringSettings scoringSettings;
    protected String scoringToken;
    protected boolean autoSignEnabled;
    protected DeviceType protectionLayer;
    protected String encryptingAlgorithm;

    protected String handleSeed;
    protected String phoneNumber;
    protected String signatureAlias;
    protected String publicId;
    protected byte[] publicKey;
    protected String userId;
    protected String name;
    protected String deviceId;
    /**
     * Bit set interpreted only through UserFlags; every is... status query below reads it.
     */
    protected int flags;
    protected String title;
    /**
     * For versions below 6 this is the storage that getKAuth and setEncryptedKAuth read and write,
     * i.e. the password-encrypted symmetric key after hardware wrapping.
     */
    protected byte[] kHmac;
    /**
     * Base64 hash of the password-encrypted private key taken before hardware wrapping;
     * changePassword compares it with the hardware-decrypted bytes.
     */
    protected String ecdsaChecksum;
    protected int type; // 1 selects GOST crypto helper
    protected String email;
    protected String secondaryName;
    protected String codeName;
    protected String backupKey;
    protected String deviceName;
    protected String label;
    protected int counter;
    /**
     * Base64 hash of the password-encrypted symmetric key followed by plain kAuth, taken in
     * exportKeys before either is hardware-wrapped.
     */
    protected String kHmacChecksum;
    /**
     * For versions below 6 this holds the encrypted ECDSA private key returned by
     * getEncryptedPrivateKey.
     */
    protected byte[] kAuthEncrypted;
    protected Date createdDate;
    protected AuthMethod[] authMethods;

    /**
     * Set once a SIGNATURE pair is generated and passed to every sign call.
     */
    protected boolean keyPairReady;
    /**
     * Read and set only by setKAuth; it becomes ACTIVATED on the first replacement of a non-null
     * kAuth.
     */
    protected ActivationState keyState;
    protected boolean kAuthChanged;

    /**
     * Static, so one permit is shared by all PCUser instances and is not serialized; the fair flag
     * grants waiting threads the permit in request order.
     */
    protected static final Semaphore initLock = new Semaphore(1, true);

    protected Status2 status = Status2.NOT_INITIALIZED;

    /**
     * Returns user authentication methods
     *
     * @return
     */
    public AuthMethod[] getAuthMethods(){
        // Returns the internal array itself, so changes made by a caller change this user.
        return authMethods;
    }

    /**
     * Returns user codename: the app_extra of the key's registration, empty when there is none
     * @return
     */
    public String getCodeName(){
        // Null is mapped to an empty string, so callers never see null here.
        return codeName == null ? "" : codeName;
    }

    /**
     * A default user's key is kept under the default PIN: its policy lets it go without a password,
     * and the credentials the SDK holds for it are the default PIN (a key given a PIN is not one).
     */
    public boolean isDefaultUser() {
        // Both conditions must hold. If the cache has no bytes under the credentials handle,
        // Arrays.equals with a null side returns false, so a flagged user whose credentials are
        // not cached is not treated as default.
        return UserFlags.isDefaultUser(flags)
                && Arrays.equals(KeyCache.getKeyBytes(computeCredentialsHandle()), PasswordPolicy.defaultPin.getBytes(StandardCharsets.UTF_8));
    }

    LicenseStorage getLicenseStorage() {
        // A new LicenseStorage object is created on every call.
        return new LicenseStorage();
    }

    public int getFlagsValue() {
        return UserFlags.getModeBits(flags);
    }

    /**
     * Returns user timeout for authentication code
     *
     * @return
     */
    public int getCodeTimeout(CodeType codeType) {
        // A type missing from the map falls back to 180. Stored values are boxed ints put by
        // setCodeTimeout, so get does not return null here.
        if (codeTimeouts.containsKey(codeType)) {
            return codeTimeouts.get(codeType);
        }
        return 180;
    }


    /**
     * Sets timeouts for user authentication codes
     *
     * @param codeType
     * @param authCodeTimeout
     */
    public void setCodeTimeout(CodeType codeType, int authCodeTimeout) {
        // Stored without checks; getServerTime divides by the auth timeout, so that value must be
        // non-zero.
        codeTimeouts.put(codeType, authCodeTimeout);
    }

    protected byte[] combineKeys() {
        // Order is the stored symmetric blob first, then kAuth; the result is null if either is
        // null.
        return concatBytes(getKAuth(), kAuth);
    }

    /**
     * Returns user's public key
     *
     * @return
     */
    public byte[] getPublicKey() {
        return publicKey;
    }

    public String getBackupKey() {
        return backupKey;
    }

    public int getCounter() {
        return counter;
    }

    /**
     * Return encrypted private key
     *
     * @return
     */
    byte[] getEncryptedPrivateKey() {

        // Picks the storage slot by version, so callers always get the hardware-wrapped,
        // password-encrypted private key or null.
        if(version < 6){
            return kAuthEncrypted;
        }else{
            return ecdsaKeys == null ? null : ecdsaKeys.data;
        }

    }

    /**
     * Encrypts in place, so each call adds another hardware layer; it is meant to run once, right
     * after the key is password-encrypted.
     */
    void rewrapAutoSignKey() {
        if (version < 6) {
            autoSignPrivate = getHardwareLayer().encrypt(autoSignPrivate);
        } else {
            if (autoSignKeys != null) {
                autoSignKeys.data = getHardwareLayer().encrypt(autoSignKeys.data);
            }

        }
    }

    /**
     * Check if status of a user is "Activate"
     *
     * @return
     */
    public boolean isActivated() {
        return status == Status2.ACTIVATED;
    }

    /**
     * Returns user name
     *
     * @return
     */
    public String getName() {
        return name;
    }

    public boolean isPinEnabled() {
        return UserFlags.isPinEnabled(flags);
    }

    public boolean isFingerprintEnabled() {
        return UserFlags.isFingerprintEnabled(flags);
    }

    public boolean isOnline() {
        return UserFlags.isOnline(flags);
    }

    public boolean isLocked() {
        return UserFlags.isLocked(flags);
    }

    public boolean isExpired() {
        return UserFlags.isExpired(flags);
    }

    public boolean isDisabled() {
        return UserFlags.isDisabled(flags);
    }

    /**
     * Return device id
     *
     * @return
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Return user id
     *
     * @return
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Calculate identifier of crypto key to allow further key search inside of cache
     *
     * @return
     */
    protected long computeCredentialsHandle() {
        // Hashes handleSeed with suffix "5" and converts the hex text of the digest to a long via
        // String.hashCode, so the handle lies within int range. A failure returns 0 without
        // caching, so the next call tries again.
        PcLogger.debug("PCUser", "Calculating handle for credentials value");

        // 0 doubles as the not-yet-computed marker, so a hash whose hashCode happens to be 0 is
        // recomputed on every call.
        if (credentialsHandle == 0) {

            CryptoHelper.HmacResult result = selectCryptoHelper().hashString(handleSeed + "5");
            if (result.error != null) {
                PcLogger.errorMessage("PCUser", "Failed to calculate handle: " + result.error);
                return 0;
            }
            byte[] decodedAuth = result.data;
            credentialsHandle = CodecUtils.toHex(decodedAuth).hashCode();
        }

        if (PcLogger.debugEnabled) {
            PcLogger.debug("PCUser", "  -- handle: " + credentialsHandle);
        }

        return credentialsHandle;
    }

    protected  long computePasswordHandle() {
        PcLogger.debug("PCUser", "Calculating handle for password");

        if (passwordHandle == 0) {
            // Suffix "4" instead of "5" keeps the password handle distinct from the credentials
            // handle for the same seed.
            CryptoHelper.HmacResult result = selectCryptoHelper().hashString(handleSeed + "4");
            if (result.error != null) {
                PcLogger.errorMessage("PCUser", "Failed to calculate handle: " + result.error);
                return 0;
            }
            byte[] decodedAuth = result.data;
            passwordHandle = CodecUtils.toHex(decodedAuth).hashCode();
        }

        if (PcLogger.debugEnabled) {
            PcLogger.debug("PCUser", "  -- handle: " + passwordHandle);
        }

        return passwordHandle;
    }

    /**
     * Key types: 1 is symmetric keys, 6 is the ECDSA private key, 7 is the AutoSign private key.
     * For V6 and GOST helpers, the stored iv array goes in the iv position and the stored hmac
     * array in the hmac position, matching the positions encryptKey passes them in. Any exception,
     * including an unknown type or a null EncryptedKey, is returned as PCError(7) instead of being
     * thrown.
     */
    CryptoHelper.HmacResult decryptKey(SecretKey key, byte[] data, int keyType) {

        CryptoHelper.HmacResult result;

        CryptoHelper cryptoHelper = selectCryptoHelper();

        try {
            // Both helpers need the per-key iv and hmac stored next to the ciphertext; the switch
            // picks the holder that encryptKey filled for the same keyType.
            if (cryptoHelper instanceof WesternCryptoHelperV6 || cryptoHelper instanceof GostCryptoHelper) {
                byte[] iv = null;
                byte[] hmac = null;

                // 1 - symmetric keys, 6 - ECDSA private key, 7 - AutoSign private key
                switch (keyType) {
                    case 1:
                        iv = signatureKeys.iv;
                        hmac = signatureKeys.hmac;
                        break;
                    case 6:
                        iv = ecdsaKeys.iv;
                        hmac = ecdsaKeys.hmac;
                        break;
                    case 7:
                        iv = autoSignKeys.iv;
                        hmac = autoSignKeys.hmac;
                        break;
                    default:
                        throw new IllegalStateException("Undefined key type " + keyType);
                }

                // data here is the hardware-decrypted blob; callers peel the hardware layer before
                // passing it in.
                result = cryptoHelper.decryptWithHmac(key, data, iv, hmac);
            } else if (cryptoHelper instanceof WesternCryptoHelper) {
                // The legacy helper takes no separate iv or hmac, so both are passed as null.
                result = cryptoHelper.decryptWithHmac(key, data, null, null);
            } else {
                throw new IllegalStateException("Undefined type of crypto helper: " +
                        (cryptoHelper == null ? "null" : cryptoHelper.getClass().getName()));
            }
        } catch (Exception e) {
            PcLogger.error("PCUser", "Caught exception while decrypting key", e);
            result = new CryptoHelper.HmacResult();
            result.error = new PCError(7, e);
        }

        return result;
    }

    /**
     * Returns null on success or a PCError. On the legacy path the ciphertext goes straight into
     * kHmac, kAuthEncrypted or autoSignPrivate. Callers still apply the hardware layer afterwards.
     */
    PCError encryptKey(SecretKey key, byte[] data, int keyType) {
        try {
            CryptoHelper cryptoHelper = selectCryptoHelper();

            // Each call draws a fresh 16-byte random iv and allocates a 32-byte hmac buffer, both
            // passed to encryptWithHmac in the same positions decryptKey later uses. The whole
            // EncryptedKey object is replaced only after encryption succeeds, so on failure the
            // previous one stays in place.
            if (cryptoHelper instanceof WesternCryptoHelperV6 || cryptoHelper instanceof GostCryptoHelper) {
                EncryptedKey encryptedKey = new EncryptedKey();
                encryptedKey.iv = new byte[16];
                new SecureRandom().nextBytes(encryptedKey.iv);
                encryptedKey.hmac = new byte[32];

                CryptoHelper.HmacResult result = cryptoHelper.encryptWithHmac(key, data, encryptedKey.iv, encryptedKey.hmac);
                if (result.error != null) {
                    return result.error;
                }
                encryptedKey.data = result.data;

                switch (keyType) {
                    case 1:
                        signatureKeys = encryptedKey;
                        break;
                    case 6:
                        ecdsaKeys = encryptedKey;
                        break;
                    case 7:
                        autoSignKeys = encryptedKey;
                        break;
                    default:
                        // This throw comes after encryption, but nothing has been stored yet; the
                        // catch turns it into PCError(7).
                        throw new IllegalStateException("Undefined key type " + keyType);
                }
                return null;
            } else if (cryptoHelper instanceof WesternCryptoHelper) {
                CryptoHelper.HmacResult result = cryptoHelper.encryptWithHmac(key, data, null, null);
                if (result.error != null) {
                    return result.error;
                }

                switch (keyType) {
                    case 1:
                        kHmac = result.data;
                        break;
                    case 6:
                        kAuthEncrypted = result.data;
                        break;
                    case 7:
                        autoSignPrivate = result.data;
                        break;
                    default:
                        // This throw is an IllegalArgumentException, unlike the V6 branch, but
                        // both reach the same catch and become PCError(7).
                        throw new IllegalArgumentException("Undefined key type " + keyType);
                }
                return null;
            } else {
                throw new IllegalStateException("Undefined type of crypto helper: " +
                        (cryptoHelper == null ? "null" : cryptoHelper.getClass().getName()));
            }
        } catch (Exception e) {
            PcLogger.error("PCUser", "Caught exception while encrypting key", e);
            return new PCError(7, e);
        }
    }

    /**
     * Used as the gate for signing and KEK derivation. It is true only when the credentials handle
     * is non-zero and the cache still holds bytes for it.
     */
    public boolean isReadyToSign() {

        // While the SDK instance reports it is paused, expired cache entries are purged first, so
        // credentials past their lifetime are not counted.
        if (PayControlSdk.getInstance().isPaused()) {
            KeyCache.removeExpired(System.currentTimeMillis());
        }

        if (credentialsHandle == 0) {
            computeCredentialsHandle();
        }

        return credentialsHandle != 0 && KeyCache.getKeyBytes(credentialsHandle) != null;
    }

    /**
     * keyType 2 computes the auth code from the hardware-decrypted kAuth and needs no cached
     * credentials. keyType 1 needs them. When isReadyToSign is false this returns null rather than
     * a result with an error, so callers must check for null.
     */
    protected CryptoHelper.HmacResult generateHmac(int keyType, PCDataProvider provider) {
        PcLogger.verbose("PCUser", "   --- generateHMAC");

        if (keyType == 2) {
            // auth code generation - always done with kAuth
            return selectCryptoHelper().calculateConfirmationCode(getHardwareLayer().decrypt(kAuth), provider);
        }

        if (keyType == 1) {

            if (!isReadyToSign()) {
                PcLogger.errorMessage("PCUser", "User is not ready to sign");
                return null;
            }

            CryptoHelper.HmacResult result = new CryptoHelper.HmacResult();

            byte[] kHmacNewEncoded = getHardwareLayer().decrypt(getKAuth());

            // A null from the hardware layer becomes PCError(47) before any KEK work.
            if (kHmacNewEncoded == null) {
                result.error = new PCError(47);
                return result;
            }

            byte[] credentialsBytes = KeyCache.getKeyBytes(credentialsHandle);
            // userId.getBytes() uses the platform default charset; every deriveKek call here salts
            // with the same bytes, so they must keep matching what was used at export.
            CryptoHelper.KeyResult keyResult = selectCryptoHelper().deriveKek(credentialsBytes, userId.getBytes());

            SecretKey key = keyResult.key;

            if (key == null) {
                PcLogger.errorMessage("PCUser", "Failed to generate KEK");
                result.error = keyResult.error;
                return result;
            }

            // keyType is 1 here, so the V6 and GOST helpers use the signatureKeys iv and hmac.
            CryptoHelper.HmacResult decrypted = decryptKey(
                    key,
                    kHmacNewEncoded,
                    keyType
            );
            if (decrypted.error != null) {
                PcLogger.errorMessage("PCUser", "Failed to decrypt key with generated KEK");
                return decrypted;
            }

            return selectCryptoHelper().calculateConfirmationCode(
                    decrypted.data,
                    provider
            );

        }

        PcLogger.errorMessage("PCUser", "Unknown key type " + keyType);
        CryptoHelper.HmacResult result = new CryptoHelper.HmacResult();
        result.error = new PCError(7, new IllegalStateException("Undefined key type " + keyType));

        return result;
    }

    /**
     * The order of checks decides which key is used. A non-null privateKey is used as-is. Next, a
     * keystore alias is used with the cached credentials. Last, the stored encrypted private key
     * is used. With none of these the result is PCError(39).
     */
    protected CryptoHelper.HmacResult signWithProvider(Transaction transaction, long time, byte[] privateKey, boolean flag) {

        CryptoHelper.HmacResult result = new CryptoHelper.HmacResult();

        if (!isReadyToSign()) {
            PcLogger.errorMessage("PCUser", "User is not ready to sign");
            result.error = new PCError(13);
            return result;
        }

        PCDataProvider provider = transaction.getDataProvider(this, time);
        byte[] credentialsBytes = KeyCache.getKeyBytes(credentialsHandle);

        if (privateKey != null) {
            return selectCryptoHelper().sign(null, privateKey, null, provider, keyPairReady, flag);
        }

        // The KEK is derived before the alias check, so a failed derivation also stops alias-based
        // signing, even though that path does not use the key.
        CryptoHelper.KeyResult keyResult = selectCryptoHelper().deriveKek(credentialsBytes, userId.getBytes());

        if (keyResult.key == null) {
            PcLogger.errorMessage("PCUser", "Failed to generate KEK");
            result.error = keyResult.error;
            return result;
        }

        if (signatureAlias != null) {
            return selectCryptoHelper().sign(signatureAlias, null, credentialsBytes, provider, keyPairReady, flag);
        }

        if (getEncryptedPrivateKey() != null) {
            // The stored blob is hardware-decrypted first; the password layer is removed by
            // decryptKey with type 6.
            byte[] hwDecryptedKey = getHardwareLayer().decrypt(getEncryptedPrivateKey());

            if (hwDecryptedKey == null) {
                result.error = new PCError(16);
                return result;
            }

            CryptoHelper.HmacResult decrypted = decryptKey(keyResult.key, hwDecryptedKey, 6);

            // Success is judged by data being present; on failure the decrypt result, with its
            // PCError, is returned as-is.
            if (decrypted.data != null) {
                return selectCryptoHelper().sign(null, decrypted.data, null, provider, keyPairReady, flag);
            }

            PcLogger.errorMessage("PCUser", "Private key cannot be decrypted");
            return decrypted;
        }

        PcLogger.warning("PCUser", "No private key available");
        result.error = new PCError(39);
        return result;
    }

    /**
     * Returns null when either input is null; for example 32 and 32 bytes give one 64-byte array,
     * first input first.
     */
    protected byte[] concatBytes(byte[] one, byte[] another) {
        if (one == null || another == null) {
            return null;
        }
        byte[] buffer = new byte[one.length + another.length];
        System.arraycopy(one, 0, buffer, 0, one.length);
        System.arraycopy(another, 0, buffer, one.length, another.length);
        return buffer;
    }

    /**
     * Writes the same slot getKAuth reads, chosen by version.
     */
    void setEncryptedKAuth(byte[] encryptedKHmac) {
        if (version < 6) {
            kHmac = encryptedKHmac;
        } else {
            signatureKeys.data = encryptedKHmac;
        }
    }

    /**
     * Produces a hash of the decrypted symmetric key followed by the hardware-decrypted kAuth.
     * This is the same byte order exportKeys hashed, but here the symmetric key is in plain form,
     * not encrypted.
     */
    public CryptoHelper.HmacResult generateSignatureHash() {


        CryptoHelper.HmacResult result = new CryptoHelper.HmacResult();

        if (!isReadyToSign()) {
            PcLogger.errorMessage("PCUser", "User is not ready to sign");
            result.error = new PCError(13);
            return result;
        }

        byte[] credentialsBytes = KeyCache.getKeyBytes(credentialsHandle);

        byte[] decryptedKAuth = getHardwareLayer().decrypt(getKAuth());

        CryptoHelper.KeyResult keyResult = selectCryptoHelper().deriveKek(credentialsBytes, userId.getBytes());
        SecretKey key = keyResult.key;

        if (key == null) {
            PcLogger.errorMessage("PCUser", "Failed to generate KEK: " + keyResult.error);
            result.error = keyResult.error;
            return result;
        }

        // Type 1 selects the signatureKeys iv and hmac on the V6 and GOST helpers.
        CryptoHelper.HmacResult decrypted = decryptKey(key, decryptedKAuth, 1);

        if (decrypted.data == null) {
            PcLogger.errorMessage("PCUser", "Failed to decrypt jey with generated KEK: " + decrypted.error);
            result.error = decrypted.error;
            return result;
        }

        result = selectCryptoHelper()
                .hashBytes(concatBytes(
                        decrypted.data,
                        getHardwareLayer().decrypt(kAuth)
                        )
                );

        if (result.data == null) {
            PcLogger.errorMessage("PCUser", "Failed to generate hash with error: " + result.error);
            return result;
        }

        return result;
    }

    /**
     * Returns encrypted AutoSign private key
     *
     * @return
     */
    public byte[] getAutoSignKey() {
        // The returned bytes are still hardware-wrapped and password-encrypted once
        // exportAutoSignKey has run.
        if (version < 6) {
            return autoSignPrivate;
        } else {
            return autoSignKeys == null ? null : autoSignKeys.data;
        }
    }

    /**
     * Returns public id of the user
     *
     * @return
     */
    public String getPublicId() {
        return publicId;
    }

    public boolean isTemporary() {
        return UserFlags.isTemporary(flags);
    }

    public boolean isSuspended() {
        return UserFlags.isSuspended(flags);
    }

    /**
     * Return user created date
     *
     * @return
     */
    public Date getCreatedDate() {
        return createdDate;
    }

    /**
     * A null or empty stored checksum counts as a match, so keys saved without a checksum skip
     * this check. A hashing error counts as a mismatch.
     */
    protected boolean verifyChecksum(String checksum, byte[] data) {

        if (checksum == null || checksum.isEmpty()) {
            return true;
        }

        CryptoHelper.HmacResult result = selectCryptoHelper().hashBytes(data);

        if (result.error != null) {
            PcLogger.errorMessage("PCUser", "Failed to verify checksum: " + result.error);
            return false;
        }
        byte[] currentChecksum = result.data;
        byte[] savedChecksum = CodecUtils.base64Decode(checksum);

        PcLogger.verbose("PCUser", " ---         Saved checksum: " + CodecUtils.toHex(savedChecksum));
        PcLogger.verbose("PCUser", " ---    Calculated checksum: " + CodecUtils.toHex(currentChecksum));

        // Compares the decoded stored bytes with the fresh digest byte by byte.
        return Arrays.equals(savedChecksum, currentChecksum);
    }

    protected long getServerTime() {
        // Integer division turns corrected seconds into a window index. With 180: 540 and 719 both
        // give 3, and 720 gives 4, so the value steps once per auth timeout.
        return SyncTimeUtils.controller.getCorrectedTimeSeconds() / this.getCodeTimeout(CodeType.PC_CODE_TYPE_AUTH);
    }

    /**
     * Re-encrypts stored keys with a new password using the cached credentials
     *
     * @param newPassword new password
     */
    protected PCError changePassword(byte[] newPassword) {

        // The old credentials must still be cached; otherwise PCError(13) is returned before
        // anything changes.
        byte[] kaff = KeyCache.getKeyBytes(credentialsHandle);

        if (kaff == null) {
            return new PCError(13);
        }
        CryptoHelper.KeyResult keyResult = selectCryptoHelper().deriveKek(kaff, userId.getBytes());
        SecretKey hardwareKey = keyResult.key;
        if (hardwareKey == null) {
            PcLogger.errorMessage("PCUser", "No previous KEK available to decrypt keys, password must be submitted");
            return keyResult.error;
        }

        // The stored symmetric blob is still hardware-wrapped; it is peeled below, together with
        // kAuth.
        byte[] combinedKeys = getKAuth();
        if (combinedKeys != null) {
            byte[] kAuthHwDecrypted;
            byte[] eKeyHwDecrypted;

            combinedKeys = getHardwareLayer().decrypt(combinedKeys);
            kAuthHwDecrypted = getHardwareLayer().decrypt(kAuth);

            if (kAuthHwDecrypted == null) {
                return new PCError(16,
                        new IllegalStateException("Hardware-decrypted KAuth is null"));
            }

            // The checksum covers the same bytes exportKeys hashed (password-encrypted symmetric
            // key, then plain kAuth). A mismatch means the hardware layer did not give back what
            // was stored.
            if (!verifyChecksum(
                    kHmacChecksum,
                    concatBytes(
                            combinedKeys,
                            kAuthHwDecrypted
                    )
            )) {
                PcLogger.errorMessage("PCUser", "kAuth and kHMAC cannot be decrypted with a hardware level");
                return new PCError(16,
                        new IllegalStateException("Checksums do not match for hardware-decrypted KAuth is null"));
            }

            // Decrypted with the KEK from the old credentials, before the cache is changed.
            CryptoHelper.HmacResult decrypted = decryptKey(
                    hardwareKey,
                    combinedKeys,
                    1
            );

            if (decrypted.error != null) {
                PcLogger.errorMessage("PCUser", "kHmac cannot be decrypted with last submitted password");
                return decrypted.error;
            }
            byte[] kHmac = decrypted.data;

            byte[] ecdsaPrivateKey = null;
            byte[] encryptedPrivateKey = getEncryptedPrivateKey();

            // The private key is optional; a key held under a keystore alias has no stored blob
            // and is handled by the GOST branch below.
            if (encryptedPrivateKey != null) {

                eKeyHwDecrypted = getHardwareLayer().decrypt(encryptedPrivateKey);

                if (eKeyHwDecrypted == null) {
                    return new PCError(16,
                            new IllegalStateException("Hardware-decrypted private key is null"));
                }


                if (!verifyChecksum(ecdsaChecksum, eKeyHwDecrypted)) {
                    PcLogger.errorMessage("PCUser", "ECDSA cannot be decrypted with a hardware level");
                    return new PCError(16,
                            new IllegalStateException("Checksums do not match for hardware-decrypted key"));
                }

                CryptoHelper.HmacResult decryptedPrivateKey = decryptKey(
                        hardwareKey,
                        eKeyHwDecrypted,
                        6
                );

                if (decryptedPrivateKey.error != null) {
                    PcLogger.errorMessage("PCUser", "ECDSA private key cannot be decrypted with last submitted password");
                    return decryptedPrivateKey.error;
                }
                ecdsaPrivateKey = decryptedPrivateKey.data;
            }

            // The new password replaces the cached entry before re-export, because exportKeys and
            // exportEcdsaKey derive their KEK from whatever is cached under the credentials
            // handle.
            KeyCache.putEntry(computeCredentialsHandle(), newPassword);

            // Given the plain symmetric key and plain kAuth, exportKeys re-applies both layers and
            // refreshes kHmacChecksum.
            PCError error = exportKeys(kHmac, kAuthHwDecrypted);

            if (error != null) {
                PcLogger.errorMessage("PCUser", "Cannot export symmetric with a new password");
                return error;
            }

            if (ecdsaPrivateKey != null) {
                error = exportEcdsaKey(ecdsaPrivateKey);

                if (error != null) {
                    PcLogger.errorMessage("PCUser", "Cannot export ECDSA private key on a new password");
                    return error;
                }
            }

            CryptoHelper cryptoHelper = selectCryptoHelper();
            // A GOST keystore alias is handed old and new credentials through createFailure, and
            // its result becomes this method's result.
            if (signatureAlias != null && cryptoHelper instanceof GostCryptoHelper) {
                PcLogger.verbose("PCUser", "Changing protection in key store");
                return ((GostCryptoHelper) cryptoHelper).createFailure(signatureAlias, kaff, newPassword);
            }
            return null;
        } else {
            PcLogger.errorMessage("PCUser", "No encrypted HMAC key available");
            return new PCError(37,
                    new IllegalStateException("No encrypted HMAC available"));
        }
    }

    protected void splitAndStoreKeys(byte[] keyBytes) {
        // First half goes to the symmetric-key slot, second half to kAuth; a 65-byte input gives
        // 32 and 33 bytes. Both are stored as given, with no wrapping.
        setEncryptedKAuth(KeyCache.copyRange(keyBytes, 0, keyBytes.length / 2));
        setKAuth(KeyCache.copyRange(keyBytes, keyBytes.length / 2, keyBytes.length));
    }

    byte[] getKAuth() {
        if (version < 6) {
            return this.kHmac;
        } else {
            return signatureKeys == null ? null : signatureKeys.data;
        }

    }

    /**
     * kAuthChanged becomes true only when a previous kAuth existed, keyState was already
     * ACTIVATED, and the new bytes differ. So the first replacement of a non-null kAuth only sets
     * ACTIVATED, and only a later differing call flags a change.
     */
    protected void setKAuth(byte[] kAuth) {
        boolean activated;

        if (this.kAuth != null) {
            activated = keyState == ActivationState.ACTIVATED;
        } else {
            activated = false;
        }

        // Arrays.equals compares contents, so storing identical bytes again clears the flag.
        if (activated && !Arrays.equals(this.kAuth, kAuth)) {
            kAuthChanged = true;
        } else {
            kAuthChanged = false;
        }

        if (this.kAuth != null) {
            keyState = ActivationState.ACTIVATED;
        }

        this.kAuth = kAuth;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getLabel() {
        return label;
    }

    /** The server's API version for this key. */
    public int getApiVersion() {
        return attempts;
    }

    /** The push address the key was registered with. */
    public String getRegisteredPushToken() {
        return secondaryName;
    }

    /** The extra data the server gave at registration (its app_extra), empty when it gave none. */
    public String getExtra() {
        return codeName == null ? "" : codeName;
    }

    /** The user name the key suggests. */
    public String getTitle() {
        return title;
    }

    public boolean isDeviceInfoCollectionEnabled() {
        return UserFlags.hasMask4(flags);
    }

    public boolean isSimInfoCollectionEnabled() {
        return UserFlags.hasMask8(flags);
    }

    public boolean isLocationCollectionEnabled() {
        return UserFlags.hasMask10(flags);
    }

    /**
     * Drops this user's cached entries and resets both handles so they are rehashed on next use;
     * the return value is always 0.
     */
    public int free() {
        PcLogger.verbose("PCUser", "   --- free");
        KeyCache.removeUserKeys(this);
        passwordHandle = 0;
        credentialsHandle = 0;
        return 0;
    }

    protected PCError importRawKeys(byte[] data) {
        PcLogger.verbose("PCUser", "   --- importRawKeys");

        if (data == null) {
            PcLogger.errorMessage("PCUser", "Nothing to import");
            return new PCError(7, new IllegalArgumentException("Raw keys are null"));
        }

        // A 64-byte input gives kHmac from bytes 0 to 31 and kAuth from bytes 32 to 63; the second
        // half takes the extra byte when the length is odd.
        byte[] kAuth = Arrays.copyOfRange(data, data.length / 2, data.length);
        byte[] kHmac = Arrays.copyOfRange(data, 0, data.length / 2);

        // The default PIN is cached under both handles before exportKeys, which reads its
        // credentials from the cache.
        KeyCache.putEntry(computePasswordHandle(), PasswordPolicy.defaultPin.getBytes(StandardCharsets.UTF_8));
        KeyCache.putEntry(computeCredentialsHandle(), PasswordPolicy.defaultPin.getBytes(StandardCharsets.UTF_8));

        return exportKeys(kHmac, kAuth);
    }

    protected PCError importEncryptedKeys(byte[] data, byte[] password) {
        PcLogger.verbose("PCUser", "   --- importEncryptedKeys");

        CryptoHelper.KeyResult result = selectCryptoHelper().deriveKek(password, userId.getBytes());

        SecretKey pinKey = result.key;

        if (pinKey == null) {
            return result.error;
        }

        // Type 1 means the V6 and GOST helpers take the iv and hmac currently stored in
        // signatureKeys.
        CryptoHelper.HmacResult decryptedKey = decryptKey(pinKey, data, 1);

        if (decryptedKey.error != null) {
            return decryptedKey.error;
        }

        // The password is cached only after decryption succeeds, so a wrong password leaves the
        // cache as it was.
        KeyCache.putEntry(computeCredentialsHandle(), password);

        byte[] decryptedKeyData = decryptedKey.data;

        // Only a 64-byte result updates kAuth, taking bytes 32 to 63; any other length changes
        // nothing besides the cache, and nothing is re-exported here.
        if (decryptedKeyData.length == 64) {
            setKAuth(Arrays.copyOfRange(decryptedKeyData, decryptedKeyData.length / 2, decryptedKeyData.length));
        }

        return null;
    }

    protected PCError importKeysWithPassword(byte[] data, String password) {
        PcLogger.verbose("PCUser", "   --- importEncryptedKeys");

        CryptoHelper.KeyResult keyResult = selectCryptoHelper().deriveKek(
                password.getBytes(StandardCharsets.UTF_8),
                userId.getBytes()
        );

        if (keyResult.key == null) {
            PcLogger.errorMessage("PCUser", "Failed to generate KEK");
            return keyResult.error;
        }

        // saltIv and ivKey go in the iv and hmac positions, as in activateUser.
        CryptoHelper.HmacResult decrypted = selectCryptoHelper().decryptWithHmac(keyResult.key, data, saltIv, ivKey);

        if (decrypted.error != null) {
            return decrypted.error;
        }
        // importRawKeys caches the default PIN, so the password given here is not what ends up
        // cached.
        return importRawKeys(decrypted.data);
    }

    protected PCError exportEcdsaKey(byte[] privateKeyData) {

        PcLogger.verbose("PCUser", "   --- exportECDSAKey");

        byte[] credentials = KeyCache.getKeyBytes(credentialsHandle);

        CryptoHelper.KeyResult keyResult = selectCryptoHelper().deriveKek(credentials, userId.getBytes());
        SecretKey key = keyResult.key;
        if (key == null) {
            PcLogger.errorMessage("PCUser", "Failed to generate KEK");
            return keyResult.error;
        }

        CryptoHelper.HmacResult result;

        // On failure the checksum is cleared, and verifyChecksum then treats the missing checksum
        // as a match.
        PCError error = encryptKey(key, privateKeyData, 6);
        if (error != null) {
            ecdsaChecksum = null;
            PcLogger.errorMessage("PCUser", "Failed to encrypt ECDSA private key");
            return error;
        }

        PcLogger.verbose("PCUser", "ECDSA private key encrypted with password");

        // The hash covers the password-encrypted blob before hardware wrapping, which is what
        // changePassword gets back after peeling that layer.
        result = selectCryptoHelper().hashBytes(getEncryptedPrivateKey());

        if (result.error != null) {
            return result.error;
        }
        ecdsaChecksum = CodecUtils.base64Encode(result.data);

        reencryptEcdsaKey();

        PcLogger.verbose("PCUser", "Password-encrypted ECDSA key encrypted with hardware layer");

        return null;
    }

    /**
     * Applies the hardware layer in place to the slot chosen by version; signWithProvider and
     * changePassword remove it with getHardwareLayer().decrypt.
     */
    void reencryptEcdsaKey() {
        if (version < 6) {
            kAuthEncrypted = getHardwareLayer().encrypt(kAuthEncrypted);
        } else if (ecdsaKeys != null) {
            ecdsaKeys.data = getHardwareLayer().encrypt(ecdsaKeys.data);
        }
    }

    /**
     * Order matters. First the symmetric key is encrypted under the KEK of the cached credentials.
     * Then the checksum is taken over that ciphertext plus plain kAuth. Last, both values are
     * hardware-wrapped. Taking the checksum before wrapping is what lets changePassword verify it
     * after unwrapping.
     */
    protected PCError exportKeys(byte[] kHmacDecrypted, byte[] kAuthDecrypted) {
        PcLogger.verbose("PCUser", "   --- exportKeys");

        byte[] bytes = KeyCache.getKeyBytes(credentialsHandle);
        CryptoHelper.KeyResult keyResult = selectCryptoHelper().deriveKek(bytes, userId.getBytes());
        SecretKey key = keyResult.key;
        if (key == null) {
            PcLogger.errorMessage("PCUser", "Failed to generate KEK");
            return keyResult.error;
        }

        PCError error = encryptKey(key, kHmacDecrypted, 1);

        if (error != null) {
            PcLogger.errorMessage("PCUser", "Cannot encrypt kHmac with password");
            return error;
        }

        PcLogger.verbose("PCUser", "kHmac encrypted with password");

        // After encryptKey this is the fresh ciphertext, from the new signatureKeys holder or from
        // kHmac.
        byte[] temp = getKAuth();
        byte[] tempHmac = concatBytes(temp, kAuthDecrypted);

        CryptoHelper.HmacResult result;
        result = selectCryptoHelper().hashBytes(tempHmac);
        if (result.error != null) {
            return result.error;
        }

        kHmacChecksum = CodecUtils.base64Encode(result.data);
        // Writes back into the holder encryptKey just created, so the iv and hmac from that
        // encryption stay paired with the data.
        setEncryptedKAuth(getHardwareLayer().encrypt(temp));
        // Goes through setKAuth, so kAuthChanged and keyState are updated from the
        // hardware-encrypted bytes.
        setKAuth(getHardwareLayer().encrypt(kAuthDecrypted));


        PcLogger.verbose("PCUser", "Password-encrypted kHmac encrypted with hardware layer");

        return null;
    }

    HardwareKeyStore getHardwareLayer() {
        // Version 6 and later always use the AES-CBC store. Older users depend on the device: API
        // 23 (M) and later get the keystore ECB store, earlier ones CipherManager.
        if (version >= 6) {
            return AesCbcKeyStoreCipher.getInstance();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return KeyStoreAesEcbStore.getInstance();
            } else {
                return CipherManager.getInstance();
            }

        }
    }

    protected void clearKeyPair(KeyPairType keyPairType) {

        PcLogger.verbose("PCUser", "   --- clearKeyPair");

        // For SIGNATURE both the legacy field and the V6 holder are reset whatever the version,
        // and the holder is replaced with an empty one rather than set to null.
        if (keyPairType == KeyPairType.SIGNATURE) {
            kAuthEncrypted = null;
            ecdsaKeys = new EncryptedKey();
            publicKey = null;
            // The alias is dropped only when deleteKey returns null for it.
            if (signatureAlias != null && selectCryptoHelper().deleteKey(signatureAlias) == null) {
                signatureAlias = null;
            }
        } else if (keyPairType == KeyPairType.AUTO_SIGNATURE) {
            autoSignPrivate = null;
            autoSignKeys = new EncryptedKey();
            autoPublicKey = null;
            if (autoSignAlias != null && selectCryptoHelper().deleteKey(autoSignAlias) == null) {
                autoSignAlias = null;
            }
        }
    }

    /**
     * Checks run in order: for SIGNATURE an existing pair gives 14 and missing cached credentials
     * give 13; for AUTO_SIGNATURE an existing pair gives 14; for any type a non-activated user
     * gives 20. Any exception becomes PCError(45).
     */
    protected PCError generateKeyPair(KeyPairType keyPairType) {
        try {

            PcLogger.verbose("PCUser", "   --- generateKeyPair with type " + keyPairType);

            switch (keyPairType) {
                case SIGNATURE:
                    // A public key alone does not block regeneration; it also needs an alias or a
                    // stored private key.
                    if (publicKey != null && (signatureAlias != null || getEncryptedPrivateKey() != null)) {
                        PcLogger.errorMessage("PCUser", "    keypair exists, return with error");
                        return new PCError(14);
                    }
                    if (!isReadyToSign()) {
                        PcLogger.errorMessage("PCUser", "    handle not valid, return with error");
                        return new PCError(13);
                    }
                    break;

                case AUTO_SIGNATURE:
                    if (autoPublicKey != null && (autoSignAlias != null || getAutoSignKey() != null)) {
                        PcLogger.errorMessage("PCUser", "    keypair exists, return with error");
                        return new PCError(14);
                    }
                    break;
                default:
                    return new PCError(15, new IllegalStateException("Undefined key pair type " + keyPairType));
            }

            if (!isActivated()) {
                PcLogger.errorMessage("PCUser", "    key not completed, return with error");
                return new PCError(20);
            }

            byte[] credentials;

            // Signature keys are protected by the cached user credentials, AutoSign keys always by
            // the default PIN.
            if (keyPairType == KeyPairType.SIGNATURE) {
                credentials = KeyCache.getKeyBytes(credentialsHandle);
            } else {
                credentials = PasswordPolicy.defaultPin.getBytes(StandardCharsets.UTF_8);
            }

            CryptoHelper.KeyPairGenerationResult result = selectCryptoHelper().generateKeyPair(credentials);

            if (result.error != null) {
                return result.error;
            }

            switch (keyPairType) {
                case SIGNATURE:
                    keyPairReady = true;
                    publicKey = result.publicKey;
                    byte[] privateKey = result.privateKey;

                    // Returned private key bytes are exported under the password and hardware
                    // layers; no bytes means the helper kept the key under result.keyId instead.
                    if (privateKey != null) {
                        signatureAlias = null;
                        return exportEcdsaKey(privateKey);
                    } else {
                        signatureAlias = result.keyId;
                        kAuthEncrypted = null;
                    }

                    break;


                case AUTO_SIGNATURE:
                    autoPublicKey = result.publicKey;
                    privateKey = result.privateKey;

                    if (privateKey != null) {
                        autoSignAlias = null;
                        return exportAutoSignKey(privateKey);
                    } else {
                        autoSignAlias = result.keyId;
                        autoSignPrivate = null;
                    }
                    break;
                default:
                    return new PCError(15, new IllegalStateException("Undefined key pair type " + keyPairType));
            }
            return null;
        } catch (Exception e) {
            PcLogger.error("PCUser", "Caught exception while generating key pair", e);
            return new PCError(45, e);
        }
    }
    
    /**
     * The KEK comes from the default PIN, not from the cache, so this works without cached
     * credentials; type 7 selects the autoSignKeys holder.
     */
    protected PCError exportAutoSignKey(byte[] key) {

        PcLogger.verbose("PCUser", "   --- exportAutoSignKey");

        PcLogger.verbose("PCUser", "   --- exportECDSAKey");

        CryptoHelper.HmacResult result;

        byte[] autoSignDefPin = PasswordPolicy.defaultPin.getBytes(StandardCharsets.UTF_8);
        CryptoHelper.KeyResult keyResult = selectCryptoHelper().deriveKek(autoSignDefPin, userId.getBytes());

        SecretKey key2 = keyResult.key;
        if (key2 == null) {
            PcLogger.errorMessage("PCUser", "Failed to generate KEK");
            return keyResult.error;
        }

        PCError error = encryptKey(key2, key, 7);
        if (error != null) {
            autoSignKeyBlob = null;
            PcLogger.errorMessage("PCUser", "Failed to encrypt AutoSign private key");
            return error;
        }

        PcLogger.verbose("PCUser", "AutoSign private key encrypted with password");

        // The hash is taken over the password-encrypted key before rewrapAutoSignKey adds the
        // hardware layer.
        result = selectCryptoHelper().hashBytes(getAutoSignKey());
        error = result.error;

        if (error != null) {
            return error;
        }
        autoSignKeyBlob = CodecUtils.base64Encode(result.data);

        rewrapAutoSignKey();

        PcLogger.verbose("PCUser", "Password-encrypted AutoSign private key encrypted with hardware layer");
        return null;
    }

    protected PCError activateUser(byte[] activationKey, String actPassword) {

        PcLogger.verbose("PCUser", "Activating user");

        // actPassword is Base64 text; its decoded bytes go through PBKDF2 with userId as salt and
        // 2000 iterations.
        byte[] userPasswordBytes = CodecUtils.base64Decode(actPassword);

        CryptoHelper.KeyResult keyResult = selectCryptoHelper().pbkdf2(
                userPasswordBytes,
                userId.getBytes(),
                2000
        );

        SecretKey key = keyResult.key;

        if (key == null) {
            PcLogger.errorMessage("PCUser", "Failed to generate KEK");
            return keyResult.error;
        }

        CryptoHelper.HmacResult decrypted = selectCryptoHelper().decryptWithHmac(key, activationKey, saltIv, ivKey);

        if (decrypted.error != null) {
            return decrypted.error;
        }
        // importRawKeys caches the default PIN and exports the decrypted halves.
        return importRawKeys(decrypted.data);
    }



    CryptoHelper selectCryptoHelper() {
        // Version 6 and later with type 1 selects GOST and any other type selects V6; below 6 the
        // legacy helper is used whatever the type.
        if (version >= 6) {
            return type == 1 ? GostCryptoHelper.getInstance() : WesternCryptoHelperV6.getInstance2();
        }
        return WesternCryptoHelper.getInstance();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PCUser { id = ");
        builder.append(this.userId);
        builder.append("; name = ");
        builder.append(this.name);
        builder.append("; flags = ");
        builder.append(this.flags);
        builder.append("; type = ");
        builder.append(this.type);
        builder.append("; public key is set = ");
        builder.append(this.publicKey != null);
        builder.append("; ready to sign = ");
        // isReadyToSign can purge expired cache entries and compute the credentials handle, so
        // printing a user has those side effects.
        builder.append(isReadyToSign());
        builder.append("}");
        return builder.toString();
    }

    public static enum Status2 {
        NOT_INITIALIZED,
        NOT_ACTIVATED,
        ACTIVATED
    }

    /**
     * Tracked only through setKAuth, separately from the public status field.
     */
    enum ActivationState {
        NOT_ACTIVATED,
        ACTIVATED
    }

    enum KeyPairType {
        SIGNATURE,
        AUTO_SIGNATURE
    }

}
