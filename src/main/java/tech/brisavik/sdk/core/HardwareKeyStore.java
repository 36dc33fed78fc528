/*
 * Abstract contract for a device key store: a support check, a key-presence check, and byte-array
 * encrypt and decrypt.
 */
package tech.brisavik.sdk.core;

import java.util.concurrent.Semaphore;

abstract class HardwareKeyStore {

    /**
     * One fair permit, static and shared by all subclasses.
     */
    protected static Semaphore lock = new Semaphore(1, true);

    /**
     * The alias is fixed once, at class load, from Utilities.isLegacy.
     */
    static final String keyAlias = Utilities.isLegacy() ? "PayControlHWKey" : "PCSDKHWKey";

    protected abstract boolean isSupported();

    protected abstract byte[] encrypt(byte[] data);

    protected abstract boolean hasKey();

    protected abstract byte[] decrypt(byte[] data);
}
