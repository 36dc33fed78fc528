package stubs.signing;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in signing server (stubs/, not the real server): the server's side of the signing SDK's
 * crypto. It wraps issued keys for activation, checks the PC-Authorization HMAC of a request, and
 * recomputes a transaction's signed data (TLV) to check confirm codes, decline codes and ECDSA
 * signatures.
 */
final class SigningCrypto {
    static final SecureRandom RANDOM = new SecureRandom();

    private SigningCrypto() {
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** PC-Authorization: lower-case hex of HMAC-SHA256(kAuth, SHA-256(body)). */
    static String requestAuthCode(byte[] kAuth, byte[] body) {
        return hex(hmac(kAuth, sha256(body)));
    }

    /** Key-encryption key: PBKDF2-HMAC-SHA256 over raw password bytes, 2000 iterations, one 32-byte block, salt = user id. */
    static SecretKeySpec kek(byte[] password, String userId) {
        byte[] u = hmac(password, ByteBuffer.allocate(userId.getBytes(StandardCharsets.UTF_8).length + 4)
                .put(userId.getBytes(StandardCharsets.UTF_8)).putInt(1).array());
        byte[] t = u.clone();
        for (int i = 1; i < 2000; i++) {
            u = hmac(password, u);
            for (int j = 0; j < t.length; j++) t[j] ^= u[j];
        }
        return new SecretKeySpec(t, "AES");
    }

    /** The key wrap of key version 6: AES-256-CBC with a random IV and HMAC-SHA256 of the plain key. */
    static String[] wrapKey(SecretKeySpec kek, byte[] rawKey) {
        try {
            byte[] iv = random(16);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, kek, new IvParameterSpec(iv));
            byte[] data = c.doFinal(rawKey);
            return new String[]{b64(data), b64(iv), b64(hmac(kek.getEncoded(), rawKey))};
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] tlv(int tag, byte[] value) {
        return ByteBuffer.allocate(value.length + 5).put((byte) tag).putInt(value.length).put(value).array();
    }

    /** A long as big-endian bytes without leading zero bytes. */
    static byte[] longBytes(long v) {
        byte[] b = ByteBuffer.allocate(8).putLong(v).array();
        int i = 0;
        while (i < b.length && b[i] == 0) i++;
        byte[] r = new byte[b.length - i];
        System.arraycopy(b, i, r, 0, r.length);
        return r;
    }

    /**
     * The data a confirm code, decline code and signature cover: text TLV (its length counts the
     * attachment and decline reason that follow it), attachment, decline reason, snippet TLV, user
     * id TLV, device fingerprint TLV if the device sends one, time-slot TLV.
     */
    static byte[] signedData(String text, byte[] binary, String declineReason, String snippet, String userId, String fingerprint, long slot) {
        byte[] t = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        byte[] b = binary == null ? new byte[0] : binary;
        byte[] d = declineReason == null ? new byte[0] : declineReason.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x11);
        out.writeBytes(ByteBuffer.allocate(4).putInt(t.length + b.length + d.length).array());
        out.writeBytes(t);
        out.writeBytes(b);
        out.writeBytes(d);
        if (snippet != null && !snippet.isEmpty()) out.writeBytes(tlv(0x23, snippet.getBytes(StandardCharsets.UTF_8)));
        out.writeBytes(tlv(0x12, userId.getBytes(StandardCharsets.UTF_8)));
        if (fingerprint != null && !fingerprint.isEmpty()) out.writeBytes(tlv(0x13, fingerprint.getBytes(StandardCharsets.UTF_8)));
        out.writeBytes(tlv(0x14, longBytes(slot)));
        return out.toByteArray();
    }

    /**
     * A decimal code of the given length (6 to 10) from an HMAC: the HMAC is folded by XOR into 4
     * bytes (6 to 8 digits) or 6 bytes (9, 10 digits), read as a big-endian number with its top
     * bit cleared, and its last digits kept.
     */
    static String truncate(byte[] mac, int digits) {
        int n = digits / 3 * 2;
        int block = mac.length / n;
        byte[] folded = new byte[n];
        for (int j = 0; j < n; j++) {
            for (int k = 0; k < block; k++) folded[j] ^= mac[j * block + k];
        }
        if (folded[0] == 0x4c) folded[0] = 0;
        byte[] lb = new byte[8];
        System.arraycopy(folded, 0, lb, 8 - n, n);
        long v = ByteBuffer.wrap(lb).getLong() & Long.MAX_VALUE;
        String s = String.format("%0" + digits + "d", v);
        return s.substring(s.length() - digits);
    }

    /** ECDSA P-256 with SHA-256 over data; the public key is hex X.509, the signature DER in hex or base64. */
    static boolean verify(String publicKeyHex, byte[] data, String signature) {
        if (publicKeyHex == null || signature == null || signature.isEmpty()) return false;
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(unhex(publicKeyHex)));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(key);
            s.update(data);
            byte[] sig = signature.matches("[0-9a-fA-F]+") ? unhex(signature) : Base64.getDecoder().decode(signature);
            return s.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static byte[] unhex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return r;
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    static byte[] unb64(String s) {
        return Base64.getDecoder().decode(s.trim());
    }
}
