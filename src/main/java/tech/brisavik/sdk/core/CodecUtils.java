/*
 * Converts between bytes and the text forms used across the package: Base64 without line breaks,
 * lowercase hex, and a minimal big-endian form of longs. All methods are static, and the only
 * state is the constant digit table.
 */
package tech.brisavik.sdk.core;

import android.util.Base64;

import java.nio.ByteBuffer;

public final class CodecUtils {
    protected static byte[] longToBytes(Long longNum) {
        // Writes the value as 8 big-endian bytes and drops leading zero bytes. For example, 300
        // becomes {0x01, 0x2C} and 0 becomes an empty array, while any negative value keeps all 8
        // bytes.
        return stripLeadingZeros(ByteBuffer.allocate(Long.SIZE / 8).putLong(longNum).array());
    }

    private static byte[] stripLeadingZeros(byte[] data) {
        int i = 0;
        while (i < data.length && data[i] == (byte) 0) i++;
        byte[] stripped = new byte[data.length - i];
        System.arraycopy(data, i, stripped, 0, stripped.length);
        return stripped;
    }

    public static byte[] base64Decode(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }

    public static String base64Encode(byte[] data) {
        try {
            // If the "UTF8" charset name is rejected, this falls back to the platform default
            // charset; Base64 output is ASCII either way.
            return new String(Base64.encode(data, Base64.NO_WRAP), "UTF8");
        } catch (Exception ex) {
            return new String(Base64.encode(data, Base64.NO_WRAP));
        }
    }

    protected static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    public static String toHex(byte[] data) {
        return toHexString(data, false);
    }

    public static String toHexString(byte[] bytes, boolean uppercase) {
        if (bytes == null) return null;
        char[] chars = new char[2 * bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Masking makes the byte unsigned, so 0xC3 gives v=195 and the characters 'c','3'
            // instead of a negative table index.
            int v = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[v >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(chars);
    }

    public static byte[] fromHex(String data) {
        // Null, empty or non-hex input returns null; both letter cases are accepted.
        if (data == null || !data.matches("[0-9a-fA-F]+")) return null;
        int len = data.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
            bytes[i / 2] =
                    (byte)
                            ((Character.digit(data.charAt(i), 16) << 4)
                                    + Character.digit(data.charAt(i + 1), 16));
        return bytes;
    }
}
