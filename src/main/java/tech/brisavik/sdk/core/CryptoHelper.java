/*
 * Shared parts of a crypto backend: block padding, folding an HMAC into a short confirmation code,
 * streaming an HMAC over chunked data, and PBKDF2 key derivation with a fixed iteration count.
 * Subclasses supply the Mac instance, ciphers, hashing, signing and key generation. Operations
 * return result objects carrying either data or a PCError rather than throwing.
 * calculateConfirmationCode passes the provider to computeHmac, which uses the subclass's
 * createMac.
 */
package tech.brisavik.sdk.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import tech.brisavik.sdk.v5.utils.PCError;

public abstract class CryptoHelper {

    // Pads data with 0x0B bytes up to a multiple of blockSize
    static byte[] pad(byte[] data, int blockSize) {
        int len = data.length;
        // Rounds the length up to the next multiple of blockSize. For example, 10 bytes with
        // blockSize 8 give 16, with bytes 10..15 set to 0x0B, while 16 bytes stay 16.
        int pLen = len % blockSize != 0 ? len + (blockSize - len % blockSize) : len;
        byte[] padded = new byte[pLen];
        Arrays.fill(padded, (byte) 11);
        System.arraycopy(data, 0, padded, 0, data.length);
        return padded;
    }

    // Strips trailing 0x0B padding, keeping an even length
    static byte[] unpad(byte[] data) {
        int len = data.length;
        while (len > 0 && data[len - 1] == (byte) 11) len--;
        // The result length is kept even: if an odd count remains after stripping, one 0x0B byte
        // is kept back, so {a,b,c,0x0B,0x0B} yields {a,b,c,0x0B}.
        if (len % 2 == 1) len++;

        byte[] plain = new byte[len];
        System.arraycopy(data, 0, plain, 0, len);
        return plain;
    }

    public static String truncate(byte[] data, int i) {
        PcLogger.info("CryptoHelper", "Truncating confirmation code");
        PcLogger.info("CryptoHelper", "D: " + i);
        // Only digit counts 6 to 10 are accepted; anything else, or null data, returns null.
        if (data == null || i < 6 || i > 10) return null;

        // Integer division sets how many bytes are folded: i=6, 7 or 8 gives 4, and i=9 or 10
        // gives 6.
        int Dhex = new BigDecimal((i / 3) * 2).setScale(0, RoundingMode.DOWN).intValue();
        if (Dhex == 0) Dhex = 1;
        PcLogger.info("CryptoHelper", "Dhex: " + Dhex);

        int length = data.length;
        PcLogger.info("CryptoHelper", "L: " + length);

        // Each folded byte is the XOR of blockLen consecutive input bytes. For example, a 32-byte
        // HMAC with Dhex 4 gives blockLen 8, so res[0] folds bytes 0..7 and res[3] folds bytes
        // 24..31.
        int blockLen =
                new BigDecimal(length / Dhex).setScale(0, RoundingMode.UP).intValue();
        PcLogger.info("CryptoHelper", "BL: " + blockLen);

        byte[] res = new byte[Dhex];
        for (int j = 0; j < Dhex; j++) {
            res[j] = data[j * blockLen];
            for (int k = 1; k < blockLen; k++) {
                res[j] = (byte) (res[j] ^ data[j * blockLen + k]);
            }
        }
        return TruncateHelper.truncate(res, i, true);
    }

    HmacResult computeHmac(byte[] key, PCDataProvider provider) {
        HmacResult result = new HmacResult();
        PcLogger.debug("CryptoHelper", "Generating HMAC message");

        try {
            Mac mac = createMac(key);

            byte[] chunk;
            while (provider.hasMoreData()) {
                chunk = provider.nextChunk();
                // Null or empty chunks are skipped rather than treated as the end of the data;
                // only hasMoreData ends the loop.
                if (chunk == null || chunk.length <= 0) continue;
                if (PcLogger.verboseEnabled && chunk.length <= 1024) {
                    PcLogger.verbose("CryptoHelper", "Adding data chuck: " + CodecUtils.toHex(chunk));
                }
                mac.update(chunk);
            }
            // doFinal runs once after all chunks, so the MAC covers every non-empty chunk joined
            // in provider order.
            result.data = mac.doFinal();

        } catch (NoSuchProviderException exc) {
            result.error = new PCError(41, exc);
        } catch (NoSuchAlgorithmException exc) {
            result.error = new PCError(42, exc);
        } catch (Exception exc) {
            PcLogger.error("CryptoHelper", "Caught exception while generating HMAC message", exc);
            result.error = new PCError(48, exc);
        }
        return result;
    }

    public HmacResult calculateConfirmationCode(byte[] macKey, PCDataProvider provider) {
        PcLogger.info("CryptoHelper", "Calculating confirmation code");
        if (macKey == null) {
            PcLogger.errorMessage(
                    "CryptoHelper", "Key value for calculating HMAC is null, Confirmation code will be null");
            // Returns null rather than an HmacResult holding an error, so callers must null-check
            // before reading data or error.
            return null;
        }

        if(PcLogger.debugEnabled){
            PcLogger.debug("CryptoHelper", "Key value length = " + macKey.length);
        }
        return computeHmac(macKey, provider);
    }

    /**
     * Must return a Mac already initialised with key, because computeHmac only calls update and
     * doFinal on it.
     */
    abstract Mac createMac(byte[] key) throws Exception;

    abstract HmacResult decryptWithHmac(SecretKey key, byte[] additionalData, byte[] iv, byte[] data);

    abstract PCError deleteKey(String algo);

    abstract HmacResult encryptWithHmac(SecretKey key, byte[] salt, byte[] iv, byte[] data);

    public HmacResult hashString(String data) {
        return hashBytes(data.getBytes(StandardCharsets.UTF_8));
    }

    public abstract HmacResult decrypt(SecretKey key, byte[] cyphertext, byte[] iv);

    public abstract HmacResult encrypt(SecretKey key, byte[] bytes, byte[] iv);

    abstract HmacResult hashBytes(byte[] data);

    public abstract KeyPairGenerationResult generateKeyPair(byte[] bytes);

    public abstract HmacResult sign(String algo, byte[] additionalData, byte[] iv, PCDataProvider bytes, boolean requestBundle, boolean responseBundle);

    public abstract HmacResult getPublicKey(String data);

    public abstract KeyResult pbkdf2(byte[] pass, byte[] salt, int times);

    public KeyResult deriveKek(byte[] password, byte[] salt) {
        PcLogger.info("CryptoHelper", "   --- PBKDF2SHA256");
        // A null or empty password or salt returns a KeyResult with PCError 4 and no key, and
        // pbkdf2 is not called.
        if (password == null || password.length == 0 || salt == null || salt.length == 0) {
            PcLogger.errorMessage("CryptoHelper", "Password or salt is either null or empty, PBKDF2 will not be applied");
            KeyResult kResult = new KeyResult();
            kResult.error = new PCError(4);
            return kResult;
        }

        if (PcLogger.debugEnabled) {
            PcLogger.verbose("CryptoHelper", "Generating KEK from password and salt");
        }
        // LicenseJson.decryptLicense calls pbkdf2 with this same iteration count.
        return pbkdf2(password, salt, 2000);
    }

    public abstract boolean isSupported();

    public abstract boolean hasValidLicense(List<License2> licenses);

    public static class KeyResult {
        public SecretKey key;
        public PCError error;
    }

    public static class KeyPairGenerationResult {
        public String keyId;
        public byte[] publicKey;
        public byte[] privateKey;
        public PCError error;
    }

    public static class HmacResult {
        public byte[] data;
        public PCError error;
    }
}
