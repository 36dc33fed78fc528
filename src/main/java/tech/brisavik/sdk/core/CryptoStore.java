package tech.brisavik.sdk.core;

import android.content.Context;
import android.os.Build;

/**
 * Static facade that picks the key store by API level on first use.
 */
public final class CryptoStore {

  private static HardwareKeyStore store;

  /**
   * Delete key from the system
   *
   * @return True if successful
   */
  static boolean deleteKey(Context context) {
    // On AesCbcKeyStoreCipher, isSupported deletes the key and the stored IV, which is what makes
    // this a delete.
    return getStore(context).isSupported();
  }

  /**
   * Created once; later calls, including the null context from encrypt and decrypt, reuse the
   * first instance.
   */
  private static HardwareKeyStore getStore(Context context) {
    if (store == null) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        store = new CipherManager(context);
      } else {
        store = new AesCbcKeyStoreCipher();
      }
    }

    return store;
  }

  static void initialize(Context context) {
    getStore(context).hasKey();
  }

  /**
   * Decrypt specified encoded data
   *
   * @param encodedData data to be decrypted
   * @return decrypted data
   */
  public static byte[] decrypt(byte[] encodedData) {
    return getStore(null).decrypt(encodedData);
  }

  /**
   * Encodes specified data
   *
   * @param data data to be encoded
   * @return encoded data
   */
  public static byte[] encrypt(byte[] data) {
    return getStore(null).encrypt(data);
  }
}
