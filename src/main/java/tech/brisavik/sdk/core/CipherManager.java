/*
 * Encrypts and decrypts byte arrays with an RSA key pair that the Android keystore holds under the
 * inherited keyAlias, and creates that pair on first use. Each encrypt or decrypt call holds
 * HardwareKeyStore.lock and first runs hasKey. hasKey reloads the keystore, builds a fresh
 * RSA/ECB/PKCS1Padding cipher and generates the key pair if the alias is absent. Then initCipher
 * binds that cipher to the certificate's public key for encryption or to the private key for
 * decryption. The keyStore and cipher fields are shared state rewritten by these steps, so
 * initCipher depends on hasKey having set both. Failures are logged and returned as false or null
 * instead of being thrown.
 */
package tech.brisavik.sdk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

class CipherManager extends HardwareKeyStore {
    private static final String TAG = "c";

    @SuppressLint("StaticFieldLeak")
    private static CipherManager instance;

    /**
     * Used only to build the KeyPairGeneratorSpec when a new key pair is generated.
     */
    private final Context context;

    private KeyStore keyStore;
    private KeyPairGenerator keyPairGenerator;
    /**
     * Replaced on every hasKey call, then initialized for one mode and used by encrypt or decrypt
     * while the lock is held.
     */
    private Cipher cipher;

    protected CipherManager(Context context) {
        this.context = context;
    }

    /**
     * Implementation of {@link HardwareKeyStore#hasKey()}
     */
    @Override
    protected boolean hasKey() {
        // The short-circuit order matters: isKeyAvailable reads the keyStore set by initKeyStore,
        // and the cipher created here is the one initCipher later initializes. A failure at any
        // step returns false without running the later steps.
        return initKeyStore() && getCipherInstance() && isKeyAvailable();
    }

    /**
     * Implementation of {@link HardwareKeyStore#encrypt(byte[])}
     */
    @Override
    protected byte[] encrypt(byte[] data) {
        if (data == null) {
            PcLogger.errorMessage(TAG, "Data is null, nothing to encode, returning null");
            return null;
        }

        // The lock covers key checks, cipher setup and use, because cipher and keyStore are
        // instance fields shared by all callers; finally releases it even when an exception is
        // caught.
        HardwareKeyStore.lock.acquireUninterruptibly();
        try {
            if (hasKey() && initCipher(Cipher.ENCRYPT_MODE)) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                CipherOutputStream cipherOutputStream =
                        new CipherOutputStream(
                                outputStream, cipher);
                cipherOutputStream.write(data);
                // Closing finishes the cipher operation and writes the final RSA block to
                // outputStream, so the buffer is read only after close.
                cipherOutputStream.close();

                return outputStream.toByteArray();
            } else {
                PcLogger.errorMessage(TAG, "Cannot init cipher for encryption");
            }
        } catch (Exception e) {
            PcLogger.error(TAG, "Caught exception while encoding data", e);
        } finally {
            HardwareKeyStore.lock.release();
        }
        // Reached when key or cipher setup fails or an exception is caught, so callers get null
        // rather than an exception.
        return null;
    }

    /**
     * Implementation of {@link HardwareKeyStore#decrypt(byte[])}
     */
    @Override
    protected byte[] decrypt(byte[] encodedData) {
        if (encodedData == null) {
            PcLogger.errorMessage(TAG, "Encoded data is null, nothing to decode, returning null");
            return null;
        }

        HardwareKeyStore.lock.acquireUninterruptibly();
        try {

            if (hasKey() && initCipher(Cipher.DECRYPT_MODE)) {
                CipherInputStream cipherInputStream = new CipherInputStream(
                        new ByteArrayInputStream(encodedData), cipher);
                // The decrypted length is not known in advance, so bytes are collected one at a
                // time until read returns -1 and then copied into an array of exactly that size.
                ArrayList<Byte> values = new ArrayList<Byte>();
                int nextByte;
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte) nextByte);
                }

                byte[] bytes = new byte[values.size()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = values.get(i).byteValue();
                }

                cipherInputStream.close();
                return bytes;
            } else {
                PcLogger.errorMessage(TAG, "Cannot init cipher for decryption");

            }
        } catch (Exception e) {
            PcLogger.error(TAG, "Caught exception while decoding data: ", e);
        } finally {
            HardwareKeyStore.lock.release();
        }
        return null;
    }

    /**
     * Implementation of {@link HardwareKeyStore#isSupported()}; deletes the stored key.
     */
    @Override
    protected boolean isSupported() {
        PcLogger.info(TAG, "deleteInvalidKey");

        // Returns true only when the keystore loads and deleteEntry does not throw; after that,
        // the next hasKey call generates a fresh pair because the alias is gone.
        if (initKeyStore()) {
            try {
                this.keyStore.deleteEntry(keyAlias);
            } catch (Exception e) {
                PcLogger.error(TAG, "Caught exception while deleting key", e);
                return false;
            }
            return true;
        } else {
            PcLogger.errorMessage(TAG, "Cannot get KeyStore");
            return false;
        }
    }

    @SuppressLint("GetInstance")
    private boolean getCipherInstance() {
        try {
            // A new Cipher from the AndroidOpenSSL provider is requested on every hasKey call; if
            // this throws, hasKey returns false.
            this.cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            return true;
        } catch (Exception e) {
            PcLogger.error(TAG, "Cannot get cipher for RSA/ECB/PKCS1Padding", e);
            return false;
        }
    }

    public static CipherManager getInstance() {
        // Built with the context from PayControlSdk the first time; later calls return the same
        // object.
        if (instance == null) {
            instance = new CipherManager(PayControlSdk.getContext());
        }
        return instance;
    }

    private boolean initKeyStore() {
        try {
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded before it can be queried; it takes no
            // stream or password, hence null.
            this.keyStore.load(null);
            return true;
        } catch (Exception e) {
            PcLogger.error(TAG, "Cannot get KeyStore", e);
            return false;
        }
    }

    private boolean initCipher(int mode) {
        try {
            this.keyStore.load(null);
            // Encryption uses the certificate's public key and decryption the private key; any
            // mode other than these two returns false.
            if (mode == Cipher.ENCRYPT_MODE) {
                initPublicKeyCipher(mode);
            } else if (mode == Cipher.DECRYPT_MODE) {
                initPrivateKeyCipher(mode);
            } else {
                return false;
            }
            return true;
        } catch (Exception e) {
            PcLogger.error(TAG, "Caught exception while initializing cipher", e);
            return false;
        }
    }

    private void initPrivateKeyCipher(int mode) throws Exception {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)
                this.keyStore.getEntry(keyAlias, null);
        try {
            RSAPrivateKey privateKey = (RSAPrivateKey) privateKeyEntry.getPrivateKey();
            this.cipher.init(mode, privateKey);
        } catch (ClassCastException e) {
            PcLogger.error(TAG, "Cannot cast RSA private key", e);
            this.cipher.init(mode, privateKeyEntry.getPrivateKey());
        }
    }

    private void initPublicKeyCipher(int mode) throws Exception {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)
                this.keyStore.getEntry(keyAlias, null);
        try {
            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();
            this.cipher.init(mode, publicKey);
        } catch (ClassCastException e) {
            PcLogger.error(TAG, "Cannot cast RSA public key", e);
            this.cipher.init(mode, privateKeyEntry.getCertificate().getPublicKey());
        }
    }

    private boolean isKeyAvailable() {
        try {
            // An existing alias counts as available; otherwise createKeyPair runs, and its result
            // decides.
            boolean exist = keyStore.containsAlias(keyAlias) || createKeyPair();
            PcLogger.info(TAG, "getKey::exist = " + exist);
            return exist;
        } catch (Exception e) {
            PcLogger.error(TAG, "Cannot get key", e);
            return false;
        }
    }

    private boolean initKeyPairGenerator() {
        try {
            this.keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            return true;
        } catch (Exception e) {
            PcLogger.error(TAG, "Cannot get KeyPairGenerator", e);
            return false;
        }
    }

    private boolean createKeyPair() {
        if (initKeyPairGenerator()) {
            try {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The certificate generated with the pair is valid from now until 30 years ahead.
                end.add(Calendar.YEAR, 30);

                KeyPairGeneratorSpec spec =
                        new KeyPairGeneratorSpec.Builder(this.context)
                                .setAlias(keyAlias)
                                .setSubject(new X500Principal("CN=PCSDK, O=Android Authority"))
                                .setSerialNumber(BigInteger.ONE)
                                .setStartDate(start.getTime())
                                .setEndDate(end.getTime())
                                .setKeySize(2048)
                                .build();

                this.keyPairGenerator.initialize(spec);
                // The AndroidKeyStore provider stores the generated pair under keyAlias, so the
                // returned object is not kept.
                this.keyPairGenerator.generateKeyPair();
                PcLogger.info(TAG, "new RSA key has been generated");
                return true;
            } catch (Exception e) {
                PcLogger.error(TAG, "Cannot generate RSA key pair", e);
                return false;
            }
        } else {
            PcLogger.errorMessage(TAG, "Cannot get KeyPairGenerator");
            return false;
        }
    }
}
