/*
 * Encrypts and decrypts byte arrays with a 256-bit AES key kept in the Android KeyStore under one
 * fixed alias, using CBC with no cipher-level padding. encrypt and decrypt take the shared
 * HardwareKeyStore lock and call hasKey, which loads the KeyStore, builds the Cipher and generates
 * the key if it is absent. They then call initCipher, which reloads the store and initializes the
 * cipher with that key and an IV. The IV is created once, saved base64 in the SDK shared
 * preferences under "pcsdk_iv" and cached in the iv field, so every encryption and decryption uses
 * the same IV. padData and unpadData add and strip a 32-byte-block padding around the cipher call,
 * and isSupported wipes both the key and the saved IV.
 */
package tech.brisavik.sdk.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * KeyGenParameterSpec needs API 23. The KeyStore, Cipher, KeyGenerator and IV are instance fields
 * that encrypt and decrypt both use, which is why both run only while holding
 * HardwareKeyStore.lock.
 */
@TargetApi(Build.VERSION_CODES.M)
public class AesCbcKeyStoreCipher extends HardwareKeyStore {

  private static final String TAG = "CryptoStoreAESWithCBC";

  /**
   * The same alias is used to generate, look up and delete the key, so all three steps act on one
   * KeyStore entry.
   */
  private static final String KEY_NAME = "PCSDKv56-KEY";
  /**
   * Holds the shared object that getInstance creates on its first call.
   */
  private static AesCbcKeyStoreCipher instance = null;

  private KeyStore keyStore;
  private javax.crypto.Cipher cipher;
  private KeyGenerator keyGenerator;
  /**
   * Null until getOrCreateIv reads or creates it. isSupported sets it back to null so that the
   * next cipher init loads or makes a new one.
   */
  private byte[] iv;

  protected AesCbcKeyStoreCipher() {

  }

  /**
   * The KeyStore is loaded again before each init, and the mode picks the init helper. Any mode
   * other than encrypt or decrypt returns false without touching the cipher. Exceptions such as a
   * missing key or an unusable IV are logged and turned into false, so callers only ever see a
   * boolean.
   */
  private boolean initCipher(final int encryptMode) {
    try {
      keyStore.load(null);

      switch (encryptMode) {
        case javax.crypto.Cipher.ENCRYPT_MODE:
          // Encryption goes through initCipherWithKeyCopy, which runs the same steps as the
          // decrypt branch.
          initCipherWithKeyCopy(encryptMode);
          break;

        case javax.crypto.Cipher.DECRYPT_MODE:
          initCipherWithKey(encryptMode);
          break;

        default:
          return false;
      }
    } catch (Exception e) {
      PcLogger.error(TAG, "Caught exception while initializing cipher", e);
      return false;
    }

    return true;
  }

  /**
   * Fetches the key by alias and initializes the cipher with the cached IV. If the entry is not a
   * SecretKey, the cast fails and the retry passes the plain Key to init. An exception from that
   * retry goes up to initCipher, which reports false.
   */
  private void initCipherWithKey(int encryptMode) throws Exception {
    try {
      SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
      cipher.init(encryptMode, key, new IvParameterSpec(getOrCreateIv()));
    } catch (ClassCastException e) {
      PcLogger.error(TAG, "Cannot cast key", e);
      cipher.init(encryptMode, keyStore.getKey(KEY_NAME, null), new IvParameterSpec(getOrCreateIv()));
    }
  }

  /**
   * Runs the same steps as initCipherWithKey and is used for ENCRYPT_MODE.
   */
  private void initCipherWithKeyCopy(int encryptMode) throws Exception {
    try {
      SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
      cipher.init(encryptMode, key, new IvParameterSpec(getOrCreateIv()));
    } catch (ClassCastException e) {
      PcLogger.error(TAG, "Cannot cast key", e);
      cipher.init(encryptMode, keyStore.getKey(KEY_NAME, null), new IvParameterSpec(getOrCreateIv()));
    }
  }

  /**
   * Runs only after createKeyGenerator has succeeded. The spec allows encrypt and decrypt, CBC
   * only, no padding and a 256-bit key. setRandomizedEncryptionRequired(false) lets encrypt-mode
   * init accept the IV passed in by getOrCreateIv, which the Android KeyStore rejects otherwise.
   */
  private boolean generateKey() {
    if (createKeyGenerator()) {
      try {
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_NAME,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
        builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setRandomizedEncryptionRequired(false)
                .setKeySize(256)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);

        KeyGenParameterSpec keyGenParameterSpec = builder.build();

        keyGenerator.init(keyGenParameterSpec);
        // The key is written into AndroidKeyStore under KEY_NAME, so the returned SecretKey handle
        // is not kept.
        keyGenerator.generateKey();

        return true;
      } catch (Exception e) {
        PcLogger.error(TAG, "Cannot generate AES key", e);
      }
    } else {
      PcLogger.errorMessage(TAG, "Cannot get KeyGenerator");
    }

    return false;
  }

  /**
   * Pads the data to the next multiple of 32 bytes, and each padding byte holds the pad length. At
   * least one byte is always added: 20 bytes gives 20 % 32 = 20, so 12 bytes of value 12 are added
   * for a total of 32. Already aligned input of 32 bytes gets a full 32 bytes of value 32, for 64
   * in all. 32 is a multiple of the 16-byte AES block, so NoPadding doFinal accepts the result.
   */
  private byte[] padData(byte[] data) {
    final int PAD_BLOCK_SIZE = 32;

    int paddingLength = data.length % PAD_BLOCK_SIZE;
    paddingLength = paddingLength == 0 ? PAD_BLOCK_SIZE : PAD_BLOCK_SIZE - paddingLength;
    byte[] paddedData = new byte[data.length + paddingLength];

    // Filling the whole array first and then copying the data over the front leaves only the tail
    // as padding.
    Arrays.fill(paddedData, (byte) paddingLength);
    System.arraycopy(data, 0, paddedData, 0, data.length);

    return paddedData;
  }

  /**
   * Builds an AES/CBC/NoPadding Cipher. hasKey calls this on every encrypt and decrypt, so the
   * field is replaced each time.
   */
  @SuppressLint("GetInstance")
  private boolean createCipher() {
    try {
      cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
              + KeyProperties.BLOCK_MODE_CBC + "/"
              + KeyProperties.ENCRYPTION_PADDING_NONE);

      return true;
    } catch (Exception e) {
      PcLogger.error(TAG, "Cannot get cipher for AES/CBC/NoPadding", e);
    }

    return false;
  }

  /**
   * Reverses padData by reading only the last byte as the pad count and dropping that many bytes,
   * so 64 bytes ending in 32 become 32 bytes. An empty array makes the index -1 and throws, which
   * decrypt catches and turns into null.
   */
  private byte[] unpadData(byte[] data) {
    int paddingLength = data[data.length - 1];
    byte[] unpaddedData = new byte[data.length - paddingLength];

    System.arraycopy(data, 0, unpaddedData, 0, unpaddedData.length);

    return unpaddedData;
  }

  /**
   * Returns the cached IV if there is one. Otherwise it decodes the saved base64 string, or, when
   * none is saved, makes 16 random bytes, which is the AES block size that CBC needs. Any
   * exception leaves iv null and null is returned. The IvParameterSpec constructor in the init
   * helpers then throws, so initCipher reports false.
   */
  private byte[] getOrCreateIv() {
    if (iv == null) {
      try {
        Context context = PayControlSdk.getContext();
        SharedPreferences sharedPrefs = context.getSharedPreferences(StorageManager.prefsName, Context.MODE_PRIVATE);
        String ivString = sharedPrefs.getString("pcsdk_iv", null);
        if (ivString == null) {
          PcLogger.warning(TAG, "IV not found in shared preferences, generating a new one");
          iv = new byte[16];
          SecureRandom secureRandom = new SecureRandom();
          secureRandom.nextBytes(iv);
          // commit writes the IV synchronously, so it is stored before any data is encrypted with
          // it and a later decryption can load the same value.
          boolean saved = sharedPrefs.edit()
                  .putString("pcsdk_iv", CodecUtils.base64Encode(iv))
                  .commit();

          PcLogger.info(TAG, "IV saved to shared prefs: " + saved);
          if (PcLogger.debugEnabled) {
            PcLogger.verbose(TAG, "Generated IV: " + CodecUtils.toHex(iv));
          }
        } else {
          iv = CodecUtils.base64Decode(ivString);
        }
      } catch (Exception e) {
        PcLogger.error(TAG, "Failed to get IV", e);
      }
    }

    if (iv == null) {
      PcLogger.errorMessage(TAG, "IV is null");
    }

    PcLogger.info(TAG, "IV for cipher: " + CodecUtils.toHex(iv));
    return iv;
  }

  /**
   * Returns true when the alias already exists or generateKey succeeds. Errors from the KeyStore
   * query are logged and reported as false.
   */
  private boolean ensureKeyExists() {
    try {
      if (!keyStore.containsAlias(KEY_NAME) && !generateKey()) {
        return false;
      }
    } catch (Exception e) {
      PcLogger.error(TAG, "Cannot get key", e);
      return false;
    }

    return true;
  }

  /**
   * Asks for the AES generator from the AndroidKeyStore provider, so the key it makes is stored
   * inside the KeyStore rather than returned for storage elsewhere.
   */
  private boolean createKeyGenerator() {
    boolean ok = false;

    try {
      keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      ok = true;
    } catch (Exception e) {
      PcLogger.error(TAG, "Cannot get KeyGenerator", e);
    }

    return ok;
  }

  public static AesCbcKeyStoreCipher getInstance() {
    if (instance == null) {
      instance = new AesCbcKeyStoreCipher();
    }

    return instance;
  }

  /**
   * Replaces the keyStore field on every call. AndroidKeyStore needs load(null) before
   * containsAlias, getKey or deleteEntry can be used.
   */
  private boolean createKeyStore() {
    boolean ok = false;

    try {
      keyStore = KeyStore.getInstance("AndroidKeyStore");

      // Initialize the KeyStore (load and populate it)
      keyStore.load(null);

      ok = true;
    } catch (Exception exception) {
      PcLogger.error(TAG, "Cannot get KeyStore", exception);
    }

    return ok;
  }

  /**
   * Resets the key material: it deletes the KeyStore entry, clears the cached IV and removes the
   * saved IV. It returns true only if these steps run without an exception. Afterwards the next
   * encrypt generates a new key and IV, so data encrypted before the reset cannot be decrypted.
   * apply writes the preference removal asynchronously.
   */
  @Override
  protected boolean isSupported() {
    if (createKeyStore()) {
      // delete key if present
      try {
        keyStore.deleteEntry(KEY_NAME);
        iv = null;

        Context context = PayControlSdk.getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(StorageManager.prefsName, Context.MODE_PRIVATE);
        sharedPreferences.edit().remove("pcsdk_iv").apply();

        return true;
      } catch (Exception e) {
        PcLogger.error(TAG, "Caught exception while deleting key", e);
      }
    } else {
      PcLogger.errorMessage(TAG, "Cannot get KeyStore");
    }

    return false;
  }

  /**
   * Null input returns null without taking the lock. With NoPadding, doFinal needs a length that
   * is a multiple of 16; any other length throws and yields null. Every failure path returns null,
   * and the lock is released in finally.
   */
  @Override
  protected byte[] decrypt(byte[] encodedData) {
    if (encodedData == null) {
      PcLogger.errorMessage(TAG, "Encoded data is null, nothing to decode, returning null");
      return null;
    }

    byte[] decryptedData;
    // Waits even if the thread is interrupted, so the shared cipher and IV fields are never
    // initialized by two threads at once.
    HardwareKeyStore.lock.acquireUninterruptibly();

    try {
      if (hasKey() && initCipher(javax.crypto.Cipher.DECRYPT_MODE)) {
        decryptedData = cipher.doFinal(encodedData);
        return unpadData(decryptedData);
      }

      PcLogger.errorMessage(TAG, "Cannot init cipher for decryption");
      return null;
    } catch (Exception e) {
      PcLogger.error(TAG, "Caught exception while decoding data: ", e);
      return null;
    } finally {
      HardwareKeyStore.lock.release();
    }
  }

  /**
   * The short-circuit order matters: the KeyStore must be loaded before ensureKeyExists queries
   * it, and the cipher must exist before initCipher uses it. This runs on every encrypt and
   * decrypt call.
   */
  @Override
  protected boolean hasKey() {
    return createKeyStore() && createCipher() && ensureKeyExists();
  }

  /**
   * The ciphertext is as long as the padded data, so 20 input bytes give 32 bytes of ciphertext.
   * Null input returns null without locking, and any failure is logged and returns null.
   */
  @Override
  protected byte[] encrypt(byte[] data) {
    if (data == null) {
      PcLogger.errorMessage(TAG, "Data is null, nothing to encode, returning null");
      return null;
    }

    HardwareKeyStore.lock.acquireUninterruptibly();

    try {
      if (hasKey() && initCipher(javax.crypto.Cipher.ENCRYPT_MODE)) {
        data = padData(data);
        return cipher.doFinal(data);
      } else {
        PcLogger.errorMessage(TAG, "Cannot init cipher for encryption");
        return null;
      }
    } catch (Exception e) {
      PcLogger.error(TAG, "Caught exception while encoding data", e);
      return null;
    } finally {
      HardwareKeyStore.lock.release();
    }
  }
}
