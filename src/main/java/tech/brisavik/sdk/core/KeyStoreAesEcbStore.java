/*
 * Wraps bytes with an AES-256 AndroidKeyStore key under the inherited keyAlias. encrypt pads the
 * data to a multiple of 32 bytes. run makes sure the key exists through hasKey and runs the cipher
 * while holding the inherited lock. decrypt strips the pad, and getInstance lazily creates and
 * reuses one instance.
 */
package tech.brisavik.sdk.core;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Hardware layer of keys below version 6 from API 23: an AES-256 AndroidKeyStore key under
 * keyAlias, used in ECB mode with the data padded to 32 bytes (each pad byte holds the pad length).
 */
@TargetApi(Build.VERSION_CODES.M)
class KeyStoreAesEcbStore extends HardwareKeyStore {
    private static final String TAG = "KeyStoreAesEcbStore";
    private static KeyStoreAesEcbStore instance;

    /**
     * Synchronized so that concurrent first calls don't each build an instance.
     */
    static synchronized KeyStoreAesEcbStore getInstance() {
        if (instance == null) {
            instance = new KeyStoreAesEcbStore();
        }
        return instance;
    }

    private KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with a null parameter, before entries are read, created
        // or deleted.
        keyStore.load(null);
        return keyStore;
    }

    /**
     * Deletes the key, so that data wrapped under it can no longer be read.
     */
    @Override
    protected boolean isSupported() {
        try {
            loadKeyStore().deleteEntry(keyAlias);
            return true;
        } catch (Exception e) {
            PcLogger.error(TAG, "Caught exception while deleting key", e);
            return false;
        }
    }

    /**
     * Creates the key when it is missing.
     */
    @Override
    protected boolean hasKey() {
        try {
            if (!loadKeyStore().containsAlias(keyAlias)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(keyAlias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build());
                generator.generateKey();
            }
            return true;
        } catch (Exception e) {
            PcLogger.error(TAG, "Cannot create AES key", e);
            return false;
        }
    }

    private byte[] run(int mode, byte[] data) {
        if (data == null) {
            return null;
        }
        // The lock is released in finally, so each return below, the early null included, frees
        // it.
        lock.acquireUninterruptibly();
        try {
            // hasKey creates the key on first use; false means creation failed.
            if (!hasKey()) {
                return null;
            }
            // NoPadding needs a length that is a multiple of the 16-byte block, which encrypt's
            // padding to multiples of 32 bytes gives.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, (SecretKey) loadKeyStore().getKey(keyAlias, null));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Any failure, such as ciphertext whose length is not a block multiple, is logged and
            // returns null.
            PcLogger.error(TAG, "Caught exception in cipher", e);
            return null;
        } finally {
            lock.release();
        }
    }

    @Override
    protected byte[] encrypt(byte[] data) {
        if (data == null) {
            return null;
        }
        // The pad is 1 to 32 bytes: 20 bytes get 12 pad bytes of value 12 (32 in total), while 32
        // bytes get a whole extra block of 32s (64 in total).
        int pad = 32 - data.length % 32;
        byte[] padded = Arrays.copyOf(data, data.length + pad);
        Arrays.fill(padded, data.length, padded.length, (byte) pad);
        return run(Cipher.ENCRYPT_MODE, padded);
    }

    @Override
    protected byte[] decrypt(byte[] data) {
        byte[] plain = run(Cipher.DECRYPT_MODE, data);
        // The last byte is the pad length; a value above the array length returns null instead of
        // cutting to a negative size.
        if (plain == null || plain.length == 0 || plain[plain.length - 1] > plain.length) {
            return null;
        }
        // For example, 32 plain bytes ending in 12 give back the first 20.
        return Arrays.copyOf(plain, plain.length - plain[plain.length - 1]);
    }
}
