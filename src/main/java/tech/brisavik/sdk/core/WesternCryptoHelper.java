/*
 * Implements the CryptoHelper operations with standard JCA algorithms and the Android KeyStore:
 * PBKDF2-HMAC-SHA256 key derivation, AES encryption of data padded to 32-byte units with an
 * optional appended HMAC-SHA256 tag, SHA-256 hashing, and ECDSA P-256 key generation and signing.
 * Each overridden operation catches its own exceptions and reports them through a result object's
 * error field, or a returned PCError, instead of throwing. On Android 6+, generated keys live in
 * the AndroidKeyStore under a random alias. sign, getPublicKey and deleteKey later find them by
 * that alias. Keys from the software fallback are returned as PKCS#8 bytes, which the caller
 * passes back to sign. encryptWithHmac and decryptWithHmac form a pair: both compute the tag over
 * the padded plaintext, so decryption checks it before unpadding.
 */
package tech.brisavik.sdk.core;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import tech.brisavik.sdk.v5.utils.PCError;

public class WesternCryptoHelper extends CryptoHelper {
    private static final String LOG_TAG = "WesternCryptoHelper";

    /**
     * Shared instance, created lazily by getInstance and reused for the life of the process.
     */
    private static WesternCryptoHelper instance;


    /**
     * The first call creates the instance. Every later call returns that same object, so the class
     * holds no per-caller state.
     */
    public static WesternCryptoHelper getInstance() {
        if (instance == null) {
            instance = new WesternCryptoHelper();
        }
        return instance;
    }

    @Override
    Mac createMac(byte[] macKey) throws Exception {
        // Returns a Mac that is already initialised with the raw key bytes, so callers can feed
        // data and call doFinal straight away.
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKey = new SecretKeySpec(macKey, "HmacSHA256");
        sha256_HMAC.init(secretKey);
        return sha256_HMAC;
    }

        @Override
    public KeyResult pbkdf2(byte[] passwd, byte[] salt, int rounds) {
        // On success only result.key is set, and on failure only result.error is set: 42 when
        // HmacSHA256 is unavailable, 44 for any other exception.
        KeyResult result = new KeyResult();
        try {
            if (PcLogger.debugEnabled) {
                PcLogger.verbose(LOG_TAG, "S = " + CodecUtils.toHex(salt));
            }

            int dkLen = 32; // 32 bytes for AES-256
            int hLen = 32; // 256 bits / 8 bits/byte
            // Block count l = ceil(dkLen / hLen). With both at 32 this gives l = (32 + 31) / 32 =
            // 1, and the last-block length r = 32 - 0 * 32 = 32, so one full HMAC block covers the
            // key.
            int l = (dkLen + hLen - 1) / hLen;
            int r = dkLen - (l - 1) * hLen;

            PcLogger.verbose(LOG_TAG, "c = " + rounds + "; dkLen = " + dkLen);
            PcLogger.verbose(LOG_TAG, "l = " + l + "; r = " + r);

            // The 32 derived bytes become an AES-256 key. Changing dkLen above 32 would need more
            // blocks (i = 2, 3, ...) concatenated here, because only T[1] is computed.
            byte[] dk = new byte[dkLen];
            // Only the case where dkLen equals hLen is implemented.
            byte[] Ti = pbkdf2Block(passwd, salt, rounds, 1);
            // dkLen is fixed, so the single block T[1] is the whole derived key
            System.arraycopy(Ti, 0, dk, 0, dkLen);
            result.key = new SecretKeySpec(dk, "AES");
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (Exception e) {
            PcLogger.error(LOG_TAG, "Caught exception computing PBKDF2", e);
            result.error = new PCError(44, e);
        }
        return result;
    }

    /**
     * Computes one PBKDF2 block: U1 = HMAC(passwd, salt || INT(i)), then Uj = HMAC(passwd, Uj-1),
     * and the block is the XOR of U1..Ucount. With rounds = 1, or any value below 2, the loop
     * never runs and U1 is returned unchanged.
     */
    private byte[] pbkdf2Block(byte[] passwd, byte[] salt, int rounds, int i) throws Exception {
        byte[] ik = new byte[salt.length + 4];
        System.arraycopy(salt, 0, ik, 0, salt.length);
        // The block index is appended as a 4-byte big-endian integer. For example, i = 1 gives
        // salt followed by 00 00 00 01.
        ik[salt.length] = (byte) ((i >> 24) & 0xff);
        ik[salt.length + 1] = (byte) ((i >> 16) & 0xff);
        ik[salt.length + 2] = (byte) ((i >> 8) & 0xff);
        ik[salt.length + 3] = (byte) (i & 0xff);

        byte[] Ti = hmacSha256(passwd, ik);
        // aux carries the previous U value into the next HMAC, while Ti accumulates the running
        // XOR. Both start as U1.
        byte[] aux = Ti;
        for (int j = 2; j <= rounds; j++) {
            aux = hmacSha256(passwd, aux);
            Ti = xorBytes(Ti, aux);
        }
        return Ti;
    }

    /**
     * A fresh Mac is created and keyed with the password for each call, so no Mac state carries
     * over between iterations.
     */
    private byte[] hmacSha256(byte[] key, byte[] message) throws Exception {
        final String HMAC_SHA256 = "HmacSHA256";

        Mac mac = Mac.getInstance(HMAC_SHA256);
        SecretKeySpec secret = new SecretKeySpec(key, HMAC_SHA256);
        mac.init(secret);

        return mac.doFinal(message);
    }

    /**
     * The output has the length of a. Both inputs here are 32-byte HMAC-SHA256 outputs, so the
     * lengths match.
     */
    private byte[] xorBytes(byte[] a, byte[] b) {
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    @Override
    HmacResult decryptWithHmac(SecretKey encryptKey, byte[] encryptedKey, byte[] iv, byte[] hmac) {
        HmacResult result = null;
        result = new HmacResult();

        // Input layout is ciphertext followed by a 32-byte HMAC. The 64-byte minimum leaves at
        // least 32 bytes of ciphertext, which is two AES blocks.
        if (encryptedKey.length < 64) {
            PcLogger.errorMessage(LOG_TAG, "Data to be decrypted is too short");
            result.error = new PCError(51, new IllegalArgumentException("Encrypted key length is less than 64 bytes which is weird"));
            return result;
        }


        // Received encryptedKey data contains two elements:
        // - encrypted AES key
        // - calculated hmac: 32 bytes

        int encryptedLen = encryptedKey.length - 32;
        // For example, 96 input bytes split into 64 bytes of ciphertext, copied here, and the
        // final 32 bytes of tag, copied further down.
        byte[] encrypted = new byte[encryptedLen];

        System.arraycopy(encryptedKey,0, encrypted, 0, encryptedKey.length - 32);

        try {
            // Decrypt the AES Key
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            // NoPadding means the ciphertext length must be a multiple of the 16-byte AES block.
            // Otherwise doFinal throws, and the general catch reports error 47.
            cipher.init(Cipher.DECRYPT_MODE, encryptKey);

            byte[] decipheredKey = cipher.doFinal(encrypted);
            if (decipheredKey == null) {
                PcLogger.errorMessage(LOG_TAG, "Decrypted data is null");
                result.error = new PCError(47,
                        new IllegalStateException("Decrypted key is null"));
                return result;
            }
            // Calculate HMAC of decrypted key
            Mac mac = Mac.getInstance("HmacSHA256");
            // The same AES key is used as the HMAC key. encryptWithHmac does the same, so the two
            // sides derive matching tags.
            mac.init(encryptKey);

            // The HMAC is computed over the still-padded plaintext, matching encryptWithHmac,
            // which tags the padded data before encryption. Unpadding before this step would break
            // the comparison.
            byte[] calculatedHmac = mac.doFinal(decipheredKey);
            if (calculatedHmac == null) {
                PcLogger.errorMessage(LOG_TAG, "Calculated hmac is null");
                result.error = new PCError(47,
                        new IllegalStateException("Calculated HMAC for decrypted key is null"));
                return result;
            }
            // Extract received HMAC from received data
            byte[] receivedHmac = new byte[32];
            System.arraycopy(encryptedKey, encryptedLen, receivedHmac, 0, 32);
            // compare calculated and received HMACs
            if (!MessageDigest.isEqual(receivedHmac, calculatedHmac)) {
                PcLogger.errorMessage(LOG_TAG, "HMACs do not match");
                result.error = new PCError(5);
                return result;
            }

            // everything is ok, we have decreypted key
            result.data = unpad(decipheredKey);
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (Exception e) {
            PcLogger.error(LOG_TAG, "Got exception while decrypting key", e);
            result.error = new PCError(47, e);
        }
        return result;
    }

    @Override
    PCError deleteKey(String alias) {
        PcLogger.info(LOG_TAG, "Trying to delete key from KeyStore with alias " + alias);
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore needs load(null) before any query. It takes no stream or
            // password.
            keyStore.load(null);

            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            } else {
                PcLogger.warning(LOG_TAG, "No key with alias " + alias + " found in key store");
            }
        } catch (Exception e) {
            PcLogger.error(LOG_TAG, "Got exception trying to delete key", e);
            return new PCError(39, e);
        }

        // No errors: null means success

        return null;
    }

    @Override
    HmacResult encryptWithHmac(SecretKey encryptKey, byte[] encryptedKey, byte[] iv, byte[] hmac) {
        HmacResult result = null;
        result = new HmacResult();

        // Padding to 32-byte units keeps the length a multiple of the 16-byte AES block that
        // NoPadding requires.
        byte[] paddedEncryptedKey = CryptoHelper.pad(encryptedKey, 32);

        PcLogger.debug(LOG_TAG, "Data size: " + paddedEncryptedKey.length);

        try {
            // Encrypt the AES Key
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, encryptKey);

            byte[] cipheredKey = cipher.doFinal(paddedEncryptedKey);
            PcLogger.info(LOG_TAG, "Ciphering done");
            if (cipheredKey == null) {
                PcLogger.errorMessage(LOG_TAG, "Encrypted data is null");
                result.error = new PCError(46,
                        new IllegalStateException("Encrypted key is null"));
                return result;
            }
            // Calculate HMAC of the padded key
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(encryptKey);

            byte[] calculatedHmac = mac.doFinal(paddedEncryptedKey);
            if (calculatedHmac == null) {
                PcLogger.errorMessage(LOG_TAG, "Calculated hmac is null");
                result.error = new PCError(46,
                        new IllegalStateException("Calculated HMAC for key is null"));
                return result;
            }

            if (PcLogger.debugEnabled) {
                PcLogger.verbose(LOG_TAG, "Generated HMAC = " + CodecUtils.toHex(calculatedHmac));
            }

            // Output length is ciphertext plus 32 bytes. For example, 32 bytes of padded input
            // yield 32 + 32 = 64 bytes, exactly the minimum that decryptWithHmac accepts.
            byte[] dataToSend = new byte[cipheredKey.length + calculatedHmac.length];
            System.arraycopy(cipheredKey, 0, dataToSend, 0, cipheredKey.length);
            System.arraycopy(calculatedHmac, 0, dataToSend, cipheredKey.length, calculatedHmac.length);
            PcLogger.debug(LOG_TAG, "Hmac appended to encrypted data");

            result.data = dataToSend;
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (Exception e) {
            PcLogger.error(LOG_TAG, "Got exception while encrypting key", e);
            result.error = new PCError(46, e);
        }
        return result;
    }

    @Override
    public HmacResult decrypt(SecretKey key, byte[] encryptedData, byte[] hmac) {
        HmacResult result = null;
        result = new HmacResult();

        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);

            byte[] decryptedData = cipher.doFinal(encryptedData);

            if (decryptedData == null) {
                PcLogger.errorMessage(LOG_TAG, "Decrypted data is null");
                result.error = new PCError(47,
                        new IllegalStateException("Decrypted key is null"));
                return result;
            }

            byte[] dataToSend = CryptoHelper.unpad(decryptedData);

            result.data = dataToSend;


        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (Exception e) {
            PcLogger.error(LOG_TAG, "Got exception while decrypting data", e);
            result.error = new PCError(47, e);
        }
        return result;
    }

    @Override
    public HmacResult encrypt(SecretKey key, byte[] data, byte[] hmac) {
        HmacResult result = new HmacResult();

        byte[] paddedData = CryptoHelper.pad(data, 32);

        PcLogger.debug(LOG_TAG, "Data size: " + paddedData.length);

        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] encryptedData = cipher.doFinal(paddedData);
            PcLogger.info(LOG_TAG, "Ciphering done");
            if (encryptedData == null) {
                PcLogger.errorMessage(LOG_TAG, "Encrypted data is null");
                result.error = new PCError(46,
                        new IllegalStateException("Encrypted data is null"));
                return result;
            }

            result.data = encryptedData;
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (Exception e) {
            PcLogger.error(LOG_TAG, "Got exception while encrypting data", e);
            result.error = new PCError(46, e);
        }
        return result;
    }

    @Override
    public HmacResult hashBytes(byte[] data) {
        HmacResult result = new HmacResult();

        try {
            if (data == null) {
                PcLogger.warning(LOG_TAG, "Given data to be hashed is null, returning null");
                result.error = new PCError(51, new IllegalArgumentException("Data for hashing is null"));
            } else {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(data);
                result.data = digest.digest();
            }
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (Exception e) {
            PcLogger.error(LOG_TAG, "Got exception generating hash", e);
            result.error = new PCError(50, e);
        }
        return result;
    }

    @Override
    public HmacResult getPublicKey(String keyId) {
        HmacResult result = new HmacResult();

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            Certificate certificate = keyStore.getCertificate(keyId);
            if (certificate == null) {
                throw new IllegalStateException("Certificate for alias " + keyId + " is null");
            }
            PublicKey publicKey = certificate.getPublicKey();
            if (publicKey == null) {
                throw new IllegalStateException("Public key for alias " + keyId + " is null");
            }
            // getEncoded on a public key gives its X.509 SubjectPublicKeyInfo form, the same form
            // that generateKeyPair returns in publicKey.
            byte[] data = publicKey.getEncoded();
            if ((data == null) || (data.length == 0)) {
                throw new IllegalStateException("Encoded public key for alias " + keyId + " is null or empty");
            }

            result.data = data;
        } catch (Exception e) {
            PcLogger.error(LOG_TAG, "Cannot extract public key by alias " + keyId, e);
            result.error = new PCError(39, e);
        }

        return result;
    }

    @Override
    public boolean isSupported() {
        // Always reports support, with no runtime check.
        return true;
    }

    @Override
    public boolean hasValidLicense(List<License2> licenses) {
        // No licensing in Western version
        return true;
    }

    @Override
    public KeyPairGenerationResult generateKeyPair(byte[] keyNameData) {
        KeyPairGenerationResult result = new KeyPairGenerationResult();
        final String ALIAS_DELIMITER = "_";


        // First of all, trying to use Android built-in Key store
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0+
            PcLogger.info(LOG_TAG, "Running on Android 6+, trying to use KeyStore for key pair generation");

            // The alias combines a random UUID with the current time in milliseconds joined by
            // "_", so each call stores a new entry and never overwrites an earlier key.
            String alias = UUID.randomUUID().toString() + ALIAS_DELIMITER + System.currentTimeMillis();
            PcLogger.info(LOG_TAG, "Alias will be used to store a key: " + alias);
            try {
                PcLogger.info(LOG_TAG, "get KeyPairGenerator instance");
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");

                PcLogger.info(LOG_TAG, "initialize");
                // P-256 key restricted to sign and verify. DIGEST_NONE is listed so that sign can
                // use NONEwithECDSA with this key, and SHA256 allows both SHA256withECDSA and the
                // self-test.
                kpg.initialize(new KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_SIGN|KeyProperties.PURPOSE_VERIFY)
                        .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("prime256v1"))
                        .build());
                PcLogger.info(LOG_TAG, "generate");
                KeyPair kp = kpg.generateKeyPair();

                PcLogger.info(LOG_TAG, "extracting values");
                PublicKey publicKey = kp.getPublic();
                PrivateKey privateKey = kp.getPrivate();

                PcLogger.info(LOG_TAG, "public key is " + CodecUtils.toHex(publicKey.getEncoded()));

                if (PcLogger.debugEnabled) {
                    PcLogger.debug(LOG_TAG, "private key is " + CodecUtils.toHex(privateKey.getEncoded()));
                }

                // Test that the generated key pair produces a valid signature
                if (!verifySignature(privateKey, publicKey)) {
                    PcLogger.errorMessage(LOG_TAG, "Generated key pair produces invalid signature, throwing exception");
                    PcLogger.info(LOG_TAG, "Invalid key pair was removed: " + (deleteKey(alias) == null));
                    throw new Exception("Generated key pair is invalid, trying to use default programmatic provider instead");
                }

                PcLogger.info(LOG_TAG, "The key is generated in KeyStore");
                result.error = null;
                result.publicKey = publicKey.getEncoded();
                result.privateKey = null;
                result.keyId = alias;
                return result;
            } catch (Exception e) {
                // Any KeyStore failure falls through to the software generator below, so a caller
                // on Android 6+ can still receive a key with keyId null.
                PcLogger.error(LOG_TAG, "Failed to generate KeyPair in Android Key store, programmatic implementation will be used", e);
            }
        }

        try {
            PcLogger.info(LOG_TAG, "Building ECGenParameterSpec with prime256v1");

            ECGenParameterSpec parameterSpec = new ECGenParameterSpec("prime256v1");


            PcLogger.info(LOG_TAG, "get KeyPairGenerator instance");
            java.security.KeyPairGenerator kpg = java.security.KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC);

            PcLogger.info(LOG_TAG, "initialize");
            // Software generation on the default EC provider, with a fresh SecureRandom.
            kpg.initialize(parameterSpec, new SecureRandom());
            PcLogger.info(LOG_TAG, "generate");
            java.security.KeyPair kp = kpg.genKeyPair();

            PcLogger.info(LOG_TAG, "extracting values");
            Key publicKey = kp.getPublic();
            Key privateKey = kp.getPrivate();

            PcLogger.info(LOG_TAG, "public key is " + CodecUtils.toHex(publicKey.getEncoded()));


            // We are going to perform actual conversion of PrivateKey object to its bytes
            // in PKCS#8/RFC 5208 format.

            PKCS8EncodedKeySpec pkcsSpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());

            // Test that the generated key pair produces a valid signature

            if (!verifyKeyPair(pkcsSpec.getEncoded(), publicKey.getEncoded())) {
                PcLogger.errorMessage(LOG_TAG, "Generated key pair produces invalid signature");
                result.error = new PCError(15);
                result.privateKey = null;
                result.publicKey = null;
                result.keyId = null;
                return result;
            }

            result.error = null;
            result.privateKey = pkcsSpec.getEncoded();
            result.publicKey = publicKey.getEncoded();
            result.keyId = null;
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
            result.privateKey = null;
            result.publicKey = null;
            result.keyId = null;
        } catch (Exception e) {
            PcLogger.error(LOG_TAG, "Got exception while generating key pair with SC", e);
            result.error = new PCError(39, e);
            result.privateKey = null;
            result.publicKey = null;
            result.keyId = null;
        }
        return result;
    }

    @Override
    public HmacResult sign(String keyId, byte[] privateKey, byte[] transactionHash, PCDataProvider dataToSign, boolean isHash, boolean useDefaultKeyId) {


        HmacResult result = new HmacResult();

        PcLogger.info(LOG_TAG, "Generating signature");

        // With both sources null there is nothing to sign with, so error 51 is returned before any
        // crypto work.
        if ((keyId == null) && (privateKey == null)) {
            // Nor key in a RAM, nor key alias
            result.error = new PCError(51, new IllegalArgumentException("Both key alias and key value are null"));
            return result;
        }

        try {
            PrivateKey key = null;

            if (keyId != null) {
                PcLogger.info(LOG_TAG, "Extracting key from KeyStore");
                key = loadPrivateKey(keyId);
                if (PcLogger.debugEnabled) {
                    PcLogger.debug(LOG_TAG, "Private key is: " + ((key == null) ? null : CodecUtils.toHex(key.getEncoded())));
                }
            } else {
                PcLogger.info(LOG_TAG, "Extracting key from RAM");

                KeyFactory keyFactory = KeyFactory.getInstance("EC");
                PcLogger.info(LOG_TAG, "Factory created for algorithm EC");
                PKCS8EncodedKeySpec setting = new PKCS8EncodedKeySpec(privateKey);
                // Rebuilds the key from the PKCS#8 bytes, which is the format that generateKeyPair
                // returns on its software path.
                key = keyFactory.generatePrivate(setting);
            }

            // loadPrivateKey returns null for a missing alias or any KeyStore failure, so both
            // cases end here with error 39.
            if (key == null) {
                PcLogger.errorMessage(LOG_TAG, "Private key is null, cannot continue");
                result.error = new PCError(39);
                return result;
            }

            PcLogger.info(LOG_TAG, "Private key imported");

            String algorithm = null;

            // Both branches give ECDSA over SHA-256 of the data. With isHash the digest is
            // computed here and NONEwithECDSA signs the 32 digest bytes as given. Otherwise
            // SHA256withECDSA hashes internally.
            if (isHash) {
                algorithm = "NONEwithECDSA";
            } else {
                algorithm = "SHA256withECDSA";
            }

            Signature signer = Signature.getInstance(algorithm);
            PcLogger.info(LOG_TAG, "Signer created for algorithm " + algorithm);

            signer.initSign(key);

            if (!isHash) {
                // Null or empty chunks are skipped. Verbose logging shows only chunks of 1024
                // bytes or less, so large chunks are not written out in hex.
                while (dataToSign.hasMoreData()) {
                    byte[] chunk = dataToSign.nextChunk();
                    if ((chunk == null) || (chunk.length <= 0)) {
                        continue;
                    }
                    if (PcLogger.verboseEnabled) {
                        if (chunk.length <= 1024) {
                            PcLogger.verbose(LOG_TAG, "Adding data chunk: " + CodecUtils.toHex(chunk));
                        }
                    }
                    signer.update(chunk);
                }
            } else {
                PcLogger.info(LOG_TAG, "Generating hash before signing");
                // then to calculate hash separately, and then to sign it
                try {
                    MessageDigest instance = MessageDigest.getInstance("SHA-256");
                    while (dataToSign.hasMoreData()) {
                        byte[] chunk = dataToSign.nextChunk();
                        if ((chunk == null) || (chunk.length <= 0)) {
                            continue;
                        }
                        if (PcLogger.verboseEnabled) {
                            if (chunk.length <= 1024) {
                                PcLogger.verbose(LOG_TAG, "Adding data chunk: " + CodecUtils.toHex(chunk));
                            }
                        }
                        instance.update(chunk);
                    }
                    byte[] digest = instance.digest();
                    PcLogger.debug(LOG_TAG, "Generated hash: " + CodecUtils.toHex(digest));
                    // The 32-byte digest is the only input given to the NONEwithECDSA signer.
                    signer.update(digest);
                } catch (NoSuchAlgorithmException e) {
                    result.error = new PCError(42, e);
                    return result;
                } catch (Exception e) {
                    PcLogger.error(LOG_TAG, "Got exception generating hash", e);
                    result.error = new PCError(50, e);
                    return result;
                }
            }

            // JCA ECDSA returns a DER-encoded signature, whose length varies by a few bytes from
            // one signature to the next.
            byte[] signature = signer.sign();

            if ((signature == null) || (signature.length == 0)) {
                result.error = new PCError(49, new IllegalStateException("Generated signature is null or empty"));
                return result;
            }

            PcLogger.info(LOG_TAG, "Signature generated: " + signature.length + " bytes");

            result.data = signature;
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (Exception e) {
            // NoSuchProviderException is a subtype of Exception, not of NoSuchAlgorithmException,
            // so it is singled out here as error 41. Every other failure becomes 49.
            if (e instanceof NoSuchProviderException) {
                result.error = new PCError(41, e);
            } else {
                PcLogger.error(LOG_TAG, "Got exception while generating signature", e);
                result.error = new PCError(49, e);
            }
        }

        return result;
    }

    /**
     * Signs a fixed 32-character ASCII text with the private key and checks the result with the
     * public key. It returns true only when verification succeeds, and any exception counts as
     * false.
     */
    boolean verifySignature(PrivateKey privateKey, PublicKey publicKey) {
        try {
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(privateKey);
            final String textForTest = "12345678901234567890123456789012";
            signer.update(textForTest.getBytes());
            byte[] signature = signer.sign();

            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            verifier.update(textForTest.getBytes());
            if (!verifier.verify(signature)) {
                PcLogger.errorMessage(LOG_TAG, "signCheck failed, verify result is negative");
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            PcLogger.error(LOG_TAG, "Exception caught while signCheck", e);
            return false;
        }
    }

    /**
     * Returns null instead of throwing. KeyStore.getKey gives null for an unknown alias, and any
     * load failure is caught here and also yields null.
     */
    PrivateKey loadPrivateKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            return (PrivateKey) keyStore.getKey(alias, null);
        } catch (Exception e) {
            PcLogger.error(LOG_TAG, "Cannot extract key by alias " + alias, e);
        }
        return null;
    }

    /**
     * Expects PKCS#8 private and X.509 public key bytes. Rebuilding the key objects from them
     * catches encodings that do not parse, and verifySignature then checks that the two keys
     * belong together.
     */
    boolean verifyKeyPair(byte[] privateKey, byte[] publicKey) {
        try {
            KeyFactory keyFactory1 = KeyFactory.getInstance("EC");
            PrivateKey x = keyFactory1.generatePrivate(new PKCS8EncodedKeySpec(privateKey));

            KeyFactory keyFactory2 = KeyFactory.getInstance("EC");
            PublicKey y = keyFactory2.generatePublic(new X509EncodedKeySpec(publicKey));

            return verifySignature(x, y);
        } catch (Exception e) {
            PcLogger.error(LOG_TAG, "Exception caught while getting keys from byte values", e);
            return false;
        }
    }
}
