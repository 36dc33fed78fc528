package tech.brisavik.kyc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tech.brisavik.sdk.core.CryptoStore;

/**
 * Encrypts a stored session record with AES-CBC: a block of IV, then the ciphertext. The record's
 * key is the SHA-256 of the session id encrypted by the device key store, so only this device reads
 * it back.
 */
final class SessionDataCryptor {
    static final int BLOCK_SIZE = 16;

    static byte[] getEncryptedBytesForStorage(PCSDKCore sdk, String sessionId, byte[] data) throws Exception {
        byte[] iv = new byte[BLOCK_SIZE];
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, sessionId, iv).doFinal(data);
        byte[] stored = new byte[BLOCK_SIZE + encrypted.length];
        System.arraycopy(iv, 0, stored, 0, BLOCK_SIZE);
        System.arraycopy(encrypted, 0, stored, BLOCK_SIZE, encrypted.length);
        return stored;
    }

    static KYCSession decryptDataForSession(PCSDKCore sdk, String sessionId, byte[] encryptedData, byte[] iv) throws Exception {
        byte[] json = cipher(Cipher.DECRYPT_MODE, sessionId, iv).doFinal(encryptedData);
        return KYCSession.importFromJSON(new String(json, StandardCharsets.UTF_8));
    }

    private static Cipher cipher(int mode, String sessionId, byte[] iv) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(CryptoStore.encrypt(sessionId.getBytes(StandardCharsets.UTF_8)));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
