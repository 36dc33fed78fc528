/*
 * Chains string and number puts into one JSON object, which toString prints.
 */
package json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a flat JSON object; a null value is written as JSON null.
 */
public class JsonBuilder {
    private final JSONObject mJson = new JSONObject();

    public JsonBuilder put(String key, String value) {
        return set(key, value);
    }

    public JsonBuilder putNumber(String key, Number value) {
        return set(key, value);
    }

    private JsonBuilder set(String key, Object value) {
        // A JSONException, raised for instance for a NaN or infinite number, is rethrown unchecked
        // so calls can still be chained.
        try {
            mJson.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
