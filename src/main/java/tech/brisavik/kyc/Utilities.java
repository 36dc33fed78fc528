/*
 * Package helpers for an online check through the KYC SDK, reading files and streams into byte
 * arrays, Base64 decoding and Gson map conversion. The first four helpers log failures and return
 * a fallback value instead of throwing.
 */
package tech.brisavik.kyc;

import android.util.Base64;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

class Utilities {
    private static final String TAG = "Utilities";

    static boolean isOnline() {
        try {
            return KYC.getInstance().getPCSDK().isOnline();
        }
        catch (Exception e) {
            Logger.e(TAG, "Cannot determine if we are online", e);
            // An error in the check is reported as online.
            return true;
        }
    }

    static byte[] readFileToByteArray(File file) {
        // The array is sized from file.length(); on IOException the zero-filled array is still
        // returned, not null.
        byte[] bytes = new byte[(int) file.length()];
        try {
            try (FileInputStream input = new FileInputStream(file)) {
                input.read(bytes);
            }
        } catch (IOException e) {
            Logger.e(TAG, "Cannot read data from file to byte array", e);
        }
        return bytes;
    }

    static byte[] readInputStreamToByteArray(InputStream stream) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads in 16 KiB chunks until read returns -1; any exception yields null.
            byte[] data = new byte[16384];

            int nRead;
            while ((nRead = stream.read(data, 0, data.length)) != -1) {
                bos.write(data, 0, nRead);
            }

            return bos.toByteArray();
        } catch (Exception ex) {
            Logger.e(TAG, "Cannot read data from input stream", ex);
        }
        return null;
    }

    /**
     * Returns null when the text is not valid Base64.
     */
    static byte[] decodeBase64(String data) {
        try {
            return Base64.decode(data, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "Cannot decode Base64 data", e);
            return null;
        }
    }

    /**
     * With a raw Map target, Gson turns nested objects into maps and numbers into Double, so
     * {"n":1} gives n=1.0. Malformed JSON throws.
     */
    static Map parseJSON(String json) {
        return new Gson().fromJson(json, Map.class);
    }

    static String serializeJSON(Map map) {
        return new Gson().toJson(map);
    }
}
