/*
 * Derives one AES key and IV from two strings returned by a native library, then uses them to
 * encrypt and decrypt data and to check signed licenses. initialize must run first, because it
 * fills the two lateinit fields. Each public method rebuilds the key and IV from those fields by
 * XOR-ing the decoded strings and splitting the result. verifyLicense decrypts the license's RSA
 * public key with the AES key, then checks the payload's SHA512withRSA signature against that
 * public key.
 */
package com.zenmebex.liveness.sdk.security

import android.util.Base64

import com.zenmebex.liveness.sdk.security.model.License

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object CryptoModule {
    // Loads the native library and fetches the masked key material for this package
    fun initialize() {
        System.loadLibrary("sdk_secrets")
        // Both native calls receive this object's own package name, and the !! throws if the class
        // reports no package.
        xored = getXored(packageName = this.javaClass.`package`!!.name)
        xorKey = getXorKey(packageName = this.javaClass.`package`!!.name)
    }

    private external fun getXored(packageName: String): String

    private external fun getXorKey(packageName: String): String

    private lateinit var xored: String

    private lateinit var xorKey: String

    private fun encryptAes(data: ByteArray, aesKey: ByteArray, aesIv: ByteArray): ByteArray {
        val encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding").also {
            val key = SecretKeySpec(aesKey, "AES")
            it.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(aesIv))
        }
        return encryptCipher.doFinal(data)
    }

    private fun decryptAes(data: ByteArray, aesKey: ByteArray, aesIv: ByteArray): ByteArray {
        val decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding").also {
            val key = SecretKeySpec(aesKey, "AES")
            it.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(aesIv))
        }
        return decryptCipher.doFinal(data)
    }

    /**
     * The key is repeated cyclically over the data. For 5 data bytes and a 2-byte key, data bytes
     * 0 to 4 use key bytes 0,1,0,1,0, and the output is always as long as the data.
     */
    private fun xorBase64(data: String, key: String): String {
        val dataBytes = Base64.decode(data, Base64.NO_WRAP)
        val keyBytes = Base64.decode(key, Base64.NO_WRAP)

        return Base64.encodeToString(ByteArray(dataBytes.size) {
            (dataBytes[it].toInt() xor keyBytes[it % keyBytes.size].toInt()).toByte()
        }, Base64.NO_WRAP)
    }

    // The first 32 bytes form the AES key, the last 16 bytes the IV
    private fun splitKeyAndIv(b64: String): Pair<ByteArray, ByteArray> =
        Base64.decode(b64, Base64.DEFAULT).let { bytes ->
            bytes.take(32).toByteArray() to bytes.takeLast(16).toByteArray()
        }

    /**
     * key must be an X.509-encoded RSA public key, and a malformed key throws instead of returning
     * false.
     */
    private fun verifySignature(message: ByteArray, sign: ByteArray, key: ByteArray): Boolean {
        val publicKey = key.toPublicKey()
        return Signature.getInstance("SHA512withRSA").apply {
            initVerify(publicKey)
            update(message)
        }.verify(sign)
    }

    /**
     * Any exception, such as bad Base64, bad padding after decryption, a malformed key or a call
     * made before initialize, gives false instead of propagating.
     */
    fun verifyLicense(license: License): Boolean =
        try {
            val (aesKey, aesIv) = splitKeyAndIv(b64 = xorBase64(data = xored, key = xorKey))

            val data = license.encodedPublicKey
                .toByteArray()
                .let { Base64.decode(it, Base64.NO_WRAP) }

            val decrypted = decryptAes(
                data = data,
                aesKey = aesKey,
                aesIv = aesIv
            )
            verifySignature(
                message = Base64.decode(license.payloadB64, Base64.NO_WRAP),
                sign = Base64.decode(license.signature, Base64.NO_WRAP),
                key = decrypted
            )
        } catch (ignored: Exception) {
            false
        }

    private fun ByteArray.toPublicKey(): PublicKey = KeyFactory.getInstance("RSA")
        .generatePublic(X509EncodedKeySpec(this))

    /**
     * Uses the same derived key and IV as decrypt, so decrypt(encrypt(x)) returns x. Unlike in
     * verifyLicense, failures here propagate to the caller.
     */
    fun encrypt(data: ByteArray): ByteArray {
        val (aesKey, aesIv) = splitKeyAndIv(b64 = xorBase64(data = xored, key = xorKey))

        return encryptAes(
            data = data,
            aesKey = aesKey,
            aesIv = aesIv
        )
    }

    fun decrypt(data: ByteArray): ByteArray {
        val (aesKey, aesIv) = splitKeyAndIv(b64 = xorBase64(data = xored, key = xorKey))

        return decryptAes(
            data = data,
            aesKey = aesKey,
            aesIv = aesIv
        )
    }
}
