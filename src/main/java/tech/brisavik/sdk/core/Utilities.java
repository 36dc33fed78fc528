/*
 * Static helpers shared by the networking and session code. They build request URLs from a base
 * address and an ApiRequest, turn a Bundle into a query string, read JSON fields with fixed
 * defaults, and map HTTP error responses to ApiError. They also parse numbers leniently,
 * concatenate bytes, choose a content type and create XML parsers. All three URL builders
 * normalise and validate the base the same way. The JSON readers swallow lookup and type errors,
 * so callers get false, 0, -1 or null instead of an exception.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.io.File;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tech.brisavik.sdk.v5.utils.ApiError;

class Utilities {
    /**
     * Integer division truncates, so 1999 ms gives 1.
     */
    static long toSeconds(long n) {
        return n / 1000L;
    }

    /**
     * When not raw, {q: "a b"} gives "?q=a+b", with values URL-encoded as UTF-8; in raw mode it
     * gives "q=a b" with no leading question mark. Pairs follow the bundle's key order, and any
     * exception, such as encoding a null value, returns an empty string.
     */
    static String bundleToQuery(Bundle bundle, boolean rawMode) {
        try {
            int len = bundle.size();
            String[] keys = new String[len];
            int index = 0;
            for (String key : bundle.keySet()) {
                if (key != null) {
                    keys[index] = key;
                    index++;
                }
            }

            String url = "";
            for (int i = 0; i < len; i++) {
                url += keys[i] + "=" + (rawMode ?
                        bundle.getString(keys[i]) :
                        URLEncoder.encode(bundle.getString(keys[i]), "UTF-8")) + "&";
            }
            // Drops the trailing ampersand left by the loop; an empty bundle stays empty and gets
            // no question mark.
            if (!url.equalsIgnoreCase("")) url = url.substring(0, url.length() - 1);

            if (!url.isEmpty() && !rawMode) {
                url = "?" + url;
            }
            return url;
        } catch (Exception e) {
            return "";
        }
    }

    static String toUtf8(String s) {
        try {
            return new String(s.getBytes(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }

        return s;
    }

    static String buildUrl(String baseUrl, String authPath, ApiRequest request, PCUser user) {
        if (!baseUrl.startsWith("http")) baseUrl = "http://" + baseUrl;
        if (!baseUrl.endsWith("/")) baseUrl += "/";

        if (!Utilities.isValidUrl(baseUrl)) {
            return null;
        }

        if (request == null) {
            return baseUrl;
        }

        String requestPath = request.buildPath();
        return baseUrl + authPath + "/"
                + user.getPublicId() + "/users/" + user.getUserId()
                + ((requestPath == null || requestPath.isEmpty()) ? "" : "/" + requestPath);
    }

    /**
     * Same normalisation and validation as buildUrl, but it appends the request path directly,
     * with no user segments.
     */
    static String buildUrlSimple(String baseUrl, ApiRequest request) {
        if (!baseUrl.startsWith("http")) baseUrl = "http://" + baseUrl;
        if (!baseUrl.endsWith("/")) baseUrl += "/";

        if (!Utilities.isValidUrl(baseUrl)) {
            return null;
        }

        if (request == null) {
            return baseUrl;
        }

        return baseUrl + request.buildPath();
    }

    /**
     * Descends one level per key only when that key holds a non-null value. Missing keys are
     * skipped and the next key is tried at the current level, so {"result":{...}} with keys answer
     * and result still reaches the inner object. A key whose value is not an object makes
     * getJSONObject throw.
     */
    static JSONObject parseNestedJson(String jsonString, String... keys) throws Exception {
        JSONObject object = new JSONObject(jsonString);
        for (String key : keys) {
            if (object.has(key) && !object.isNull(key)) {
                object = object.getJSONObject(key);
            }
        }
        return object;
    }


    /**
     * An attachment counts only if the file reports a non-zero length, which also excludes files
     * that do not exist. With neither part, or with only a message, the type is Text.
     */
    static Transaction.DataType resolveContentType(File attachment, String message) {
        boolean hasAttachment = (attachment != null) && (attachment.length() != 0L);
        boolean hasMessage = (message != null) && (!message.isEmpty());
        return hasAttachment && hasMessage
                ? Transaction.DataType.Combined
                : hasAttachment
                ? Transaction.DataType.Binary
                : Transaction.DataType.Text;
    }

    /**
     * Same choice as resolveContentType, with a non-empty string standing in for the file.
     */
    static Transaction.DataType resolveContentTypeByText(String attachment, String message) {
        boolean hasAttachment = (attachment != null) && (!attachment.isEmpty());
        boolean hasMessage = (message != null) && (!message.isEmpty());
        return hasAttachment && hasMessage
                ? Transaction.DataType.Combined
                : hasAttachment
                ? Transaction.DataType.Binary
                : Transaction.DataType.Text;
    }

    /**
     * Only responses below 500 that have a body are parsed. The parser looks under answer and then
     * result for error_message, falls back to error_description, and reads error_code.
     * Registration methods failing with status 400 and code 247 map to ApiError(6). Other failures
     * keep the status and the parsed code, and unreadable JSON leaves the code at -1 and the
     * message empty. Status 500 and above, or a null body, gives code -1 with ApiError(2)'s
     * message.
     */
    static ApiError parseError(ApiRequest.ApiMethod method, int statusCode, String s) {
        if (statusCode < 500 && s != null) {
            String errorCode = "";
            String msg = "";
            try {
                JSONObject object = Utilities.parseNestedJson(s, "answer", "result");
                if (object.has("error_message")) msg = object.getString("error_message");
                else msg = object.getString("error_description");
                errorCode = object.getString("error_code");
                PcLogger.debug("Network", "parseJsonError: error code = " + errorCode + "; response = " + msg);
            } catch (Exception ignored) {
            }

            if ((method == ApiRequest.ApiMethod.METHOD_REGISTER_FINGERPRINT || method == ApiRequest.ApiMethod.METHOD_REGISTER ||
                    method == ApiRequest.ApiMethod.METHOD_REGISTER_AUTOSIGN_PUBLIC_KEY)
                    && statusCode == 400 && Utilities.parseIntFromString(errorCode) == 247)
                return new ApiError(6);
            else return new ApiError(statusCode, Utilities.parseIntFromString(errorCode), msg);

        }
        return new ApiError(statusCode, -1, new ApiError(2).getMessage());
    }

    static void enableTls12() {
        try {
            PcLogger.info("Network", "No need to force TLSv1.2");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs every parameter name with its value; any failure is printed instead of thrown.
     */
    static void logParams(Bundle params) {
        try {
            for (String name : params.keySet()) {
                PcLogger.info("NetworkProvider", "loggingParams name = " + name + ", value =" + params.get(name));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static boolean isNetworkAvailable(Context context) {
        // Treated as available when the connectivity state cannot be read
        boolean isAvailable = true;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A network still in the connecting state counts as available.
            isAvailable = networkInfo != null && networkInfo.isConnectedOrConnecting();
        } catch (Exception ignored) {

        }

        return isAvailable;
    }

    /**
     * Returns false when the key is missing, explicitly null, or not readable as a boolean.
     */
    static boolean getBoolean(JSONObject json, String name) {
        try {
            if (json.has(name) && !json.isNull(name)) {
                return json.getBoolean(name);
            }
        } catch (Exception e) {
            // do nothing
        }
        return false;
    }

    /**
     * When one side is null or empty, the other array is returned itself, not copied, so writes to
     * the result reach the caller's array. Only when both sides have bytes is a new array of
     * a.length + b.length built.
     */
    static byte[] concatBytes(byte[] a, byte[] b) {
        if ((a == null || a.length == 0) && (b == null || b.length == 0)) {
            return new byte[0];
        }
        if (a == null || a.length == 0) {
            return b;
        }
        if (b == null || b.length == 0) {
            return a;
        }
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Defaults to 0 in the same cases, so a missing field cannot be told apart from a stored 0.
     */
    static int getInt(JSONObject json, String name) {
        try {
            if (json.has(name) && !json.isNull(name)) {
                return json.getInt(name);
            }
        } catch (Exception e) {
            // do nothing
        }
        return 0;
    }

    /**
     * Takes the request as ready path text and appends it after the normalised base.
     */
    static String buildUrlPath(String baseUrl, String request) {
        if (!baseUrl.startsWith("http")) baseUrl = "http://" + baseUrl;
        if (!baseUrl.endsWith("/")) baseUrl += "/";

        if (!Utilities.isValidUrl(baseUrl)) {
            return null;
        }
        if (request == null) {
            return baseUrl;
        }
        return baseUrl + request;

    }

    static boolean isLegacy() {
        boolean result = false;
        PcLogger.info("Utilities", "isLegacy = " + result);
        return result;
    }

    static boolean isValidUrl(String url) {
        try {
            (new URL(url)).toURI();
            return true;
        } catch (MalformedURLException e) {
            return false;
        } catch (URISyntaxException e) {
            return false;
        }

    }

    /**
     * Like getInt, but it defaults to -1, so callers can tell a missing field from a stored 0.
     */
    static int optIntOrMinusOne(JSONObject json, String name) {
        try {
            if (json.has(name) && !json.isNull(name)) {
                return json.getInt(name);
            }
        } catch (Exception e) {
            // do nothing
        }
        return -1;
    }

    /**
     * Only a case-insensitive "true" yields true; null and any other text give false.
     */
    static boolean parseBoolean(String s) {
        return Boolean.parseBoolean(s);
    }

    /**
     * All non-digit characters are removed before parsing, and a leading minus restores the sign:
     * "-12a3" gives -123, while "1-2" gives 12. Null, text with no digits, or a value beyond int
     * range gives -1.
     */
    static int parseIntFromString(String s) {
        int result = -1;
        try {
            result = Integer.parseInt(s.replaceAll("[\\D]", ""));
        } catch (Exception e) {
        }
        if ((s != null) && (s.length() > 0) && (s.charAt(0) == '-') && (result > 0)) {
            result *= -1;
        }
        return result;
    }

    /**
     * The literal text "null", in any letter case, is also treated as absent.
     */
    static String getStringOrNull(JSONObject json, String name) {
        try {
            String tmp = (json.has(name) && !json.isNull(name)) ? json.getString(name) : null;
            if (tmp != null) {
                return tmp.equalsIgnoreCase("null") ? null : tmp;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Unlike parseIntFromString, a leading minus is dropped with the other non-digits, so "-5"
     * gives 5. The result is -1 for null, digit-free or out-of-range input.
     */
    static long parseLongFromString(String s) {
        long result = -1L;
        try {
            String numberString = s.replaceAll("[\\D]", "");
            result = Long.parseLong(numberString);
        } catch (Exception localException) {
        }
        return result;
    }

    /**
     * The parser is namespace-aware, so getName returns local names without prefixes. Factory or
     * input errors propagate as XmlPullParserException.
     */
    static XmlPullParser createXmlParser(String source) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();

        parser.setInput(new StringReader(source));
        return parser;
    }
}
