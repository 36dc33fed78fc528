/*
 * Fills the CryptoHelper contract for GOST algorithms by refusing every operation. Each method
 * that returns a result object hands back one whose error is PCError code 15 wrapping an
 * IllegalStateException, createMac throws that exception directly, and both capability checks
 * report false. Callers reach it through the shared instance from getInstance, so code that
 * selects GOST gets this error instead of a key, hash or signature. Only deleteKey and
 * createPlaceholder differ: the first returns code 15 with no cause, and the second returns null.
 */
package tech.brisavik.sdk.core;

import java.util.List;
import java.util.concurrent.Semaphore;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import tech.brisavik.sdk.v5.utils.PCError;

public class GostCryptoHelper extends CryptoHelper {
    private static GostCryptoHelper instance;
    static Semaphore semaphore;

    /**
     * Created on the first call and returned on every later call.
     */
    public static GostCryptoHelper getInstance() {
        if (instance == null) instance = new GostCryptoHelper();
        return instance;
    }

    @Override
    public KeyResult pbkdf2(byte[] password, byte[] salt, int iterations) {
        KeyResult r = new KeyResult();
        r.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return r;
    }

    /**
     * Unlike the other operations, this throws instead of returning an error object, so callers
     * must catch it.
     */
    @Override
    Mac createMac(byte[] secret) throws Exception {
        throw new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms");
    }

    @Override
    HmacResult decryptWithHmac(SecretKey secret, byte[] input, byte[] userSalt, byte[] encryptedKey) {
        HmacResult r = new HmacResult();
        r.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return r;
    }

    @Override
    HmacResult computeHmac(byte[] encryptedKey, PCDataProvider provider) {
        HmacResult r = new HmacResult();
        r.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return r;
    }

    @Override
    PCError deleteKey(String text) {
        return new PCError(15);
    }

    @Override
    HmacResult encryptWithHmac(SecretKey key, byte[] iv, byte[] salt, byte[] data) {
        HmacResult r = new HmacResult();
        r.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return r;
    }

    @Override
    public HmacResult decrypt(SecretKey key, byte[] iv, byte[] data) {
        HmacResult r = new HmacResult();
        r.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return r;
    }

    @Override
    public HmacResult encrypt(SecretKey key, byte[] iv, byte[] data) {
        HmacResult r = new HmacResult();
        r.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return r;
    }

    /**
     * CodewordAuthData calls this when its algorithm code is 1, so that path receives this error
     * result.
     */
    @Override
    public HmacResult hashBytes(byte[] input) {
        HmacResult r = new HmacResult();
        r.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return r;
    }

    @Override
    public KeyPairGenerationResult generateKeyPair(byte[] salt) {
        KeyPairGenerationResult r = new KeyPairGenerationResult();
        r.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return r;
    }

    @Override
    public HmacResult sign(String label, byte[] iv, byte[] data, PCDataProvider provider, boolean signTransaction, boolean doEncrypt) {
        HmacResult r = new HmacResult();
        r.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return r;
    }

    @Override
    public HmacResult getPublicKey(String value) {
        HmacResult r = new HmacResult();
        r.error = new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
        return r;
    }

    /**
     * Reports false, so callers that check support first can avoid the GOST path altogether.
     */
    @Override
    public boolean isSupported() {
        return false;
    }

    /**
     * Rejects every license list, including an empty or null one, without reading it.
     */
    @Override
    public boolean hasValidLicense(List<License2> list) {
        return false;
    }

    /**
     * Returns null instead of an error object, unlike the other operations here.
     */
    PCError createPlaceholder(String item, boolean value) {
        return null;
    }

    /**
     * Returns the error directly instead of inside a result object, with the same code and cause
     * as the other refusals.
     */
    public PCError createFailure(String item, byte[] data, byte[] signature) {
        return new PCError(15, new IllegalStateException("This version of PCSDK is not designed to work with GOST algorithms"));
    }
}
