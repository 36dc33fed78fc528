/*
 * Implements the V6 crypto operations with AES in CBC mode and PKCS5 padding. Every method reports
 * through an HmacResult holding either data or a PCError, and none of them throws. The
 * key-wrapping pair, encryptWithHmac and decryptWithHmac, also computes HMAC-SHA256 over the
 * plaintext with the same AES key. Encryption writes the 32-byte tag into a caller buffer, and
 * decryption recomputes it and returns the plaintext only on an exact match. Each method checks
 * that an IV is present but leaves its length to the cipher, which rejects any IV that is not 16
 * bytes.
 */
package tech.brisavik.sdk.core;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import tech.brisavik.sdk.core.CryptoHelper.HmacResult;
import tech.brisavik.sdk.v5.utils.PCError;

/**
 * Crypto helper using AES/CBC/PKCS5Padding for keys and data, with HMAC-SHA256 integrity values for keys
 */
public final class WesternCryptoHelperV6 extends WesternCryptoHelper {

    private static final String TAG = "WesternCryptoHelperV6";

    private static WesternCryptoHelperV6 instance2 = null;

    /**
     * Returns the shared instance, creating it on first use
     *
     * @return the crypto helper instance
     */
    public static WesternCryptoHelperV6 getInstance2() {
        if(instance2 == null) {
            instance2 = new WesternCryptoHelperV6();
        }

        return instance2;
    }

    /**
     * Decrypts in DECRYPT_MODE. It then returns the plaintext only if
     * HMAC-SHA256 of that plaintext, under the same key, equals originalHmacToCheck.
     */
    @Override
    HmacResult decryptWithHmac(SecretKey key, byte[] toEncrypt, byte[] iv, byte[] originalHmacToCheck) {
        HmacResult result = new HmacResult();

        try {
            // Argument checks run before any cipher work. A missing tag and a missing IV both
            // report PCError(51).
            if(originalHmacToCheck == null || originalHmacToCheck.length == 0) {
                PcLogger.errorMessage(TAG, "No hmac value passed to be checked");
                result.error = (new PCError(51, new IllegalArgumentException("HMAC for key decryption is null")));
                return result;
            }

            if(iv == null || iv.length == 0) {
                PcLogger.errorMessage(TAG, "IV must be set");
                result.error = (new PCError(51, new IllegalArgumentException("IV for key decryption is null")));
                return result;
            }

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

            // With a wrong key the padding check usually fails, which lands in the
            // BadPaddingException branch as PCError(5), the same code as a tag mismatch.
            byte[] rawKey = cipher.doFinal(toEncrypt);

            if(rawKey == null) {
                PcLogger.errorMessage(TAG, "Decrypted key is null");
                result.error = (new PCError(47, new IllegalStateException("Decrypted key is null")));
                return result;
            }

            // The HMAC is computed over the plaintext with the AES key itself. This matches what
            // encryptWithHmac stores.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);

            byte[] digest = mac.doFinal(rawKey);

            if(digest == null) {
                PcLogger.errorMessage(TAG, "Calculated hmac is null");
                result.error = (new PCError(47, new IllegalStateException("Calculated HMAC of decrypted key is null")));
                return result;
            }

            // Both tags are written to the log in hex, but only when debug logging is enabled.
            if(PcLogger.debugEnabled) {
                PcLogger.verbose(TAG, "Original HMAC: " + CodecUtils.toHex(originalHmacToCheck));
                PcLogger.verbose(TAG, "Calculated HMAC: " + CodecUtils.toHex(digest));
            }

            // Arrays.equals needs equal lengths and equal bytes, so a truncated stored tag also
            // fails. On a mismatch the decrypted plaintext is not returned.
            if(!Arrays.equals(originalHmacToCheck, digest)) {
                PcLogger.errorMessage(TAG, "HMACs do not match");
                result.error = (new PCError(5));
                return result;
            }

            // data is assigned only after every check passes, so an error result never carries
            // plaintext.
            result.data = rawKey;
        } catch(NoSuchAlgorithmException e) {
            // An unavailable algorithm maps to 42. Any other failure, such as a 12-byte IV or
            // ciphertext that is not a multiple of 16 bytes, maps to 47.
            result.error = (new PCError(42, e));
        } catch(BadPaddingException bpe) {
            PcLogger.error(TAG, "Bad padding, probably the decryption key is wrong", bpe);
            result.error = (new PCError(5));
        } catch(Exception e) {
            PcLogger.error(TAG, "Failed to decrypt key", e);
            result.error = (new PCError(47, e));
        }

        return result;
    }

    @Override
    HmacResult encryptWithHmac(SecretKey key, byte[] toEncrypt, byte[] iv, byte[] hmacBuffer) {
        HmacResult result = new HmacResult();

        try {
            // hmacBuffer is an output parameter. It must be exactly 32 bytes, the HMAC-SHA256
            // length, because the full digest is copied into it.
            if(hmacBuffer == null || hmacBuffer.length != 32) {
                PcLogger.errorMessage(TAG, "No array passed for hmac value to be saved");
                result.error = (new PCError(51, new IllegalArgumentException("HMAC buffer's length for key encryption is not " + 32 + " bytes")));
                return result;
            }

            if(iv == null || iv.length == 0) {
                PcLogger.errorMessage(TAG, "IV must be set");
                result.error = (new PCError(51, new IllegalArgumentException("IV for key encryption is null")));
                return result;
            }

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

            // PKCS5 padding always adds 1 to 16 bytes, so a 32-byte key encrypts to 48 bytes and a
            // 20-byte key to 32 bytes.
            byte[] encryptedKey = cipher.doFinal(toEncrypt);

            if(encryptedKey == null) {
                PcLogger.errorMessage(TAG, "Encrypted key is null");
                result.error = (new PCError(46, new IllegalStateException("Encrypted key is null")));
                return result;
            }

            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            sha256_HMAC.init(key);

            // The HMAC covers the plaintext, not the ciphertext. decryptWithHmac recomputes it after
            // decrypting, so the two must stay in step.
            byte[] digest = sha256_HMAC.doFinal(toEncrypt);

            if(digest == null) {
                PcLogger.errorMessage(TAG, "Calculated hmac is null");
                result.error = (new PCError(46, new IllegalStateException("Calculated HMAC to be saved is null")));
                return result;
            }

            if(PcLogger.debugEnabled) {

                PcLogger.verbose(TAG, "Calculated HMAC: " + CodecUtils.toHex(digest));
            }


            // The tag reaches the caller's buffer only after encryption and hashing both
            // succeeded. After an earlier failure the buffer is left untouched.
            System.arraycopy(digest, 0, hmacBuffer, 0, 32);

            result.data = encryptedKey;
        } catch(NoSuchAlgorithmException e) {
            // Same mapping as decryption, except that other failures use 46, the encryption code.
            result.error = (new PCError(42, e));
        } catch(Exception e) {
            PcLogger.error(TAG, "Failed to encrypt key", e);
            result.error = (new PCError(46, e));
        }

        return result;
    }


    @Override
    public HmacResult decrypt(SecretKey key, byte[] toDecrypt, byte[] iv) {
        HmacResult result = new HmacResult();
        try {

            if(iv==null || iv.length == 0) {
                PcLogger.errorMessage(TAG, "IV must be set");
                result.error = (new PCError(51, new IllegalArgumentException("IV for data decryption is null")));
                return result;
            }

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

            // No integrity tag is checked here, so a wrong key is only noticed when it breaks the
            // padding. That case is reported as PCError(5).
            byte[] decryptedData = cipher.doFinal(toDecrypt);

            if(decryptedData == null) {
                PcLogger.errorMessage(TAG, "Decrypted data is null");
                result.error = (new PCError(47, new IllegalStateException("Decrypted data is null")));
                return result;
            }

            result.data = decryptedData;
        } catch(NoSuchAlgorithmException e) {
            result.error = (new PCError(42, e));
        } catch(BadPaddingException bpe) {
            PcLogger.error(TAG, "Bad padding, probably the decryption key is wrong", bpe);
            result.error = (new PCError(5));
        } catch(Exception e) {
            PcLogger.error(TAG, "Failed to decrypt data", e);
            // Other failures, such as an IV of the wrong length or ciphertext that is not a
            // multiple of 16 bytes, map to 47.
            result.error = (new PCError(47, e));
        }

        return result;
    }

    /**
     * Encrypts in ENCRYPT_MODE. No HMAC is produced.
     */
    @Override
    public HmacResult encrypt(SecretKey key, byte[] toEncrypt, byte[] iv) {
        HmacResult result = new HmacResult();

        try {
            if(iv == null || iv.length == 0) {
                PcLogger.errorMessage(TAG, "IV must be set");
                result.error = (new PCError(51, new IllegalArgumentException("IV for data encryption is null")));
                return result;
            }

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

            // Output length follows the padding rule above: it is always a multiple of 16 and
            // always longer than the input.
            byte[] encryptToData = cipher.doFinal(toEncrypt);

            if(encryptToData == null) {
                PcLogger.errorMessage(TAG, "Encrypted data is null");
                result.error = (new PCError(46, new IllegalStateException("Encrypted data is null")));
                return result;
            }

            result.data = encryptToData;
        } catch(NoSuchAlgorithmException e) {
            // Error codes match encryptWithHmac: 51 for a missing IV, 42 for an unavailable
            // algorithm, and 46 for any other failure.
            result.error = (new PCError(42, e));
        } catch(Exception e) {
            PcLogger.error(TAG, "Failed to encrypt data", e);
            result.error = (new PCError(46, e));
        }
        return result;
    }
}
