package tech.brisavik.sdk.core;

import java.nio.ByteBuffer;

/**
 * Helper class for truncating binary data to decimal codes
 */
class TruncateHelper {

    /**
     * Parse a hexadecimal string into a long value
     * @param hex - hexadecimal string
     * @return long value parsed from string
     */
    private static long parseHex(String hex) {
        // Lower-case digits are upper-cased so they match the charset. Example: "1f" gives 1*16 +
        // 15 = 31. More than 16 hex digits overflow the long and wrap around.
        hex = hex.toUpperCase();
        String charset = "0123456789ABCDEF";
        long total = 0;
        for(int i = 0; i < hex.length(); i++) {
            total *= 16;
            total += charset.indexOf(hex.charAt(i));
        }
        return total;
    }

    private static String padLeft(String value, int length, char padChar){
        String format = "%1$" + length + "s";
        // Pads on the left to the given width with spaces, then turns the spaces into padChar.
        // Example: ("42", 5, '0') gives "00042".
        return String.format(format, value).replace(' ', padChar);
    }

    /**
     * Truncate the given bytes to a decimal code
     * @param bytes - bytes to truncate
     * @param modulo - length of decimal code
     * @param decimal - mode indicator
     * @return decimal code
     */
    protected static String truncate(byte[] bytes, int modulo, boolean decimal) {
        String code;

        // This writes into the caller's array, so the change is visible after the call.
        if(bytes[0] == 0x4c)
            bytes[0] = 0;

        String binary;
        if(decimal) {
            byte[] longBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
            for (int i = 0; i < bytes.length; i++) {
                // Right-aligns the bytes in a big-endian 8-byte buffer. Example: {0x01, 0x02}
                // gives 258. More than 8 bytes makes the index negative and throws.
                longBytes[8 - bytes.length + i] = bytes[i];
            }

            long d1 = ByteBuffer.wrap(longBytes).getLong();
            // Shifting left then unsigned-right clears the top bit, so DT is never negative.
            long d2 = d1 << 1;
            long DT = d2 >>> 1;
            String DTstring = String.valueOf(DT);
            // pad with leading zeros to the code length
            DTstring = padLeft(DTstring, modulo, '0');
            // Keeps only the last modulo digits. Example: 1234567 with modulo 6 gives "234567",
            // and 258 with modulo 6 gives "000258".
            code = DTstring.substring(DTstring.length() - modulo);
        } else {
            long DT = parseHex(CodecUtils.toHex(bytes));
            @SuppressWarnings("UnnecessaryLocalVariable")
            String DTstring = String.valueOf(DT);
            // pad with leading zeros to the code length
            DTstring = padLeft(DTstring, modulo, '0');
            code = DTstring.substring(DTstring.length() - modulo);
        }

        return code;
    }
}
