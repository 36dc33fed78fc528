/*
 * Keeps AES keys in the Android Keystore and hands out Ciphers initialised with them, plus helpers
 * that turn text into Base64 ciphertext and back. Callers first get a cipher from
 * getInitializedCipherForEncryption or getInitializedCipherForDecryption, which set the shared
 * mIsForLegacyKey flag that picks both key alias and transformation, then pass that cipher to
 * encrypt or decrypt. Keys are generated on first use and require user authentication. A key
 * reported as permanently invalidated is deleted, and isKeyInvalidated reports this until the next
 * initialisation.
 */
package ru.lorravel.app.utils;

import android.annotation.SuppressLint;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import logging.LoggerDefaults;

import ru.lorravel.app.utils.interfaces.Logger;

import tech.brisavik.sdk.v5.utils.SdkError;

public class CryptoUtils implements Logger {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS_FOR_LEGACY_KEYS = "key_for_pin";
    private static final String KEY_ALIAS_FOR_PASSWORD_ENCRYPTION = "key_for_password_encryption";

    /**
     * The legacy transformation has no padding, so its plaintext must be a multiple of 16 bytes: a
     * 16-byte string encrypts, while a 4-byte one makes doFinal throw and encrypt return null.
     */
    @SuppressLint("InlinedApi")
    private static final String TRANSFORMATION_FOR_LEGACY_KEYS = KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_ECB + "/" + KeyProperties.ENCRYPTION_PADDING_NONE;
    @SuppressLint("InlinedApi")
    private static final String TRANSFORMATION_FOR_NEW_KEYS = KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;

    private static CryptoUtils sInstance;

    /**
     * Loaded on each cipher request and null before the first one, in which case deleteKey fails
     * and returns false.
     */
    private KeyStore mKeyStore;

    private Cipher mCipher;

    private boolean mIsForLegacyKey;
    /**
     * Set only by a KeyPermanentlyInvalidatedException and reset to false by the next successful
     * keystore load.
     */
    private boolean mIsKeyInvalidated;

    private CryptoUtils() {}

    @SuppressLint("GetInstance")
    private boolean getCipherAnsKeyStore() {
        try {
            mCipher = Cipher.getInstance(mIsForLegacyKey ? TRANSFORMATION_FOR_LEGACY_KEYS : TRANSFORMATION_FOR_NEW_KEYS);
            mKeyStore = KeyStore.getInstance(KEY_STORE);
            mKeyStore.load(null);
            mIsKeyInvalidated = false;

            return true;
        }

        catch (Exception e) {
            e("Caught exception while initializing cipher or keystore", e);
        }

        return false;
    }

    @SuppressLint("NewApi")
    private Cipher getInitializedCipher(int mode, byte[] iv) {
        if (!getCipherAnsKeyStore()) {
            return null;
        }

        String keyAlias = mIsForLegacyKey ? KEY_ALIAS_FOR_LEGACY_KEYS : KEY_ALIAS_FOR_PASSWORD_ENCRYPTION;

        try {
            SecretKey key = getSecretKey(keyAlias);
            if (key == null) {
                e("Secret key was not generated, returning null instead of cipher");
                return null;
            }
            // The IV is passed only when decrypting with one supplied, since CBC ciphertext needs
            // the IV used at encryption; every other call inits without parameters.
            if (mode == Cipher.DECRYPT_MODE && iv != null) {
                mCipher.init(mode, key, new IvParameterSpec(iv));
            }
            else {
                mCipher.init(mode, key);
            }
            return mCipher;
        }

        catch (KeyPermanentlyInvalidatedException e) {
            e("Seems that key is invalidated", e);
            mIsKeyInvalidated = true;
            boolean deleted = deleteKey(keyAlias);
            i("Invalidated key is deleted: " + deleted);
        }

        catch (Exception e) {
            e("Caught exception while initializing cipher", e);
        }

        return null;
    }

    public static CryptoUtils getInstance() {
        if (sInstance == null) {
            sInstance = new CryptoUtils();
        }

        return sInstance;
    }

    @SuppressLint("NewApi")
    private SecretKey getSecretKey(String keyAlias) {
        try {
            SecretKey key = (SecretKey) mKeyStore.getKey(keyAlias, null);
            if (key != null) {
                i("The secret key is already available");
                return key;
            }

            i("Generating new secret key");
            KeyGenParameterSpec.Builder keyParamsBuilder = new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
            keyParamsBuilder.setBlockModes(mIsForLegacyKey ? KeyProperties.BLOCK_MODE_ECB : KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(mIsForLegacyKey ? KeyProperties.ENCRYPTION_PADDING_NONE : KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true)
                    .setRandomizedEncryptionRequired(false);

            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
            keyGenerator.init(keyParamsBuilder.build());

            return keyGenerator.generateKey();
        }

        catch (Exception e) {
            e("Caught exception while obtaining secret key", e);
        }

        return null;
    }

    /**
     * Expects Base64 without line breaks, as encrypt produces; bad Base64 or any doFinal failure
     * is logged and yields null.
     */
    public String decrypt(String encryptedText, Cipher cipher) {
        try {
            byte[] bytes = Base64.decode(encryptedText, Base64.NO_WRAP);
            bytes = cipher.doFinal(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        catch (Exception e) {
            e("Cannot decrypt data", e);
            return null;
        }
    }

    /**
     * Removes the entry from the keystore loaded by the last cipher request; any failure is logged
     * and reported as false.
     */
    public boolean deleteKey(String keyAlias) {
        try {
            mKeyStore.deleteEntry(keyAlias);
            return true;
        }

        catch (Exception e) {
            e("Cannot delete " + keyAlias, e);
        }

        return false;
    }

    /**
     * Encodes the text as UTF-8, runs it through the given cipher and returns Base64 without line
     * breaks; a null text or a doFinal failure yields null.
     */
    public String encrypt(String decryptedText, Cipher cipher) {
        try {
            byte[] bytes = decryptedText.getBytes(StandardCharsets.UTF_8);
            bytes = cipher.doFinal(bytes);
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }

        catch (Exception e) {
            e("Cannot encrypt data", e);
            return null;
        }
    }

    /**
     * Decryption always uses the CBC key; the legacy key is reachable only through encryption.
     */
    public Cipher getInitializedCipherForDecryption(byte[] iv) {
        mIsForLegacyKey = false;

        return getInitializedCipher(Cipher.DECRYPT_MODE, iv);
    }

    /**
     * Passing true selects the legacy alias and ECB transformation; false selects the CBC key that
     * decryption uses.
     */
    public Cipher getInitializedCipherForEncryption(boolean isForLegacyKey) {
        mIsForLegacyKey = isForLegacyKey;

        return getInitializedCipher(Cipher.ENCRYPT_MODE, null);
    }

    public boolean isKeyInvalidated() {
        return mIsKeyInvalidated;
    }

    /**
     * Each Logger method forwards to LoggerDefaults with this instance.
     */
    @Override
    public void d(String s) {
        LoggerDefaults.d(this, s);
    }

    @Override
    public void e(String s) {
        LoggerDefaults.e(this, s);
    }

    @Override
    public void i(String s) {
        LoggerDefaults.i(this, s);
    }

    @Override
    public void mf(String s) {
        LoggerDefaults.mf(this, s);
    }

    @Override
    public void ms(String s) {
        LoggerDefaults.ms(this, s);
    }

    @Override
    public String tag() {
        return LoggerDefaults.tag(this);
    }

    @Override
    public void v(String s) {
        LoggerDefaults.v(this, s);
    }

    @Override
    public void w(String s) {
        LoggerDefaults.w(this, s);
    }

    @Override
    public void e(String s, Throwable e) {
        LoggerDefaults.e(this, s, e);
    }

    @Override
    public void w(String s, Throwable e) {
        LoggerDefaults.w(this, s, e);
    }

    @Override
    public void e(SdkError error) {
        LoggerDefaults.e(this, error);
    }

}
