/*
 * Computes a file's MD5 digest by streaming it through an 8 KB buffer, so large files are never
 * loaded whole, and turns digest bytes into lowercase hex, two digits per byte.
 */
package app.background

import java.io.File
import java.security.MessageDigest

object HashUtils {
    fun md5(file: File): ByteArray {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest()
    }

    fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
