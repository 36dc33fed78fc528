/*
 * Holds scoring settings read from a JSON object by the package-private parse method and exposed
 * through getters. The session token is the only value that can change after parsing, through
 * setSessionToken. parse reads everything from one nested object and returns either a complete
 * instance or null.
 */
package tech.brisavik.sdk.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scoring  settings parsed from json
 */
public class ScoringSettings implements Serializable {
    private String customerId;
    private String sessionToken;
    private String targetUrl;
    private String logUrl;
    private List<String> capabilities;
    private Map<String, String> attributes;

    static ScoringSettings parse(JSONObject settings) {
        try {
            // The session token starts null and the collections start empty, so an input without
            // the nested object still yields an instance. That instance has empty, non-null
            // capabilities and attributes and null customer id, target URL and log URL.
            ScoringSettings ss = new ScoringSettings();
            ss.sessionToken = null;
            ss.capabilities = new ArrayList<>();
            ss.attributes = new HashMap<>();
            if (settings.has("gib_sb")) {
                JSONObject gibSettings = settings.getJSONObject("gib_sb");
                // customer_id and target_url are required once the nested object exists. getString
                // throws JSONException when either is absent, and the catch below then logs and
                // returns null instead of a half-filled object.
                ss.customerId = gibSettings.getString("customer_id");
                ss.targetUrl = gibSettings.getString("target_url");
                // log_url, enableCapability and setAttribute are optional. Each is skipped when
                // absent or when it holds JSON null.
                if (gibSettings.has("log_url") && !gibSettings.isNull("log_url")) {
                    ss.logUrl = gibSettings.getString("log_url");
                }
                if (gibSettings.has("enableCapability") && !gibSettings.isNull("enableCapability")) {
                    JSONArray capabilities = gibSettings.getJSONArray("enableCapability");
                    for (int i = 0; i < capabilities.length(); i++) {
                        ss.capabilities.add(capabilities.getString(i));
                    }
                }
                if (gibSettings.has("setAttribute") && !gibSettings.isNull("setAttribute")) {
                    JSONArray capabilities = gibSettings.getJSONArray("setAttribute");
                    for (int i = 0; i < capabilities.length(); i++) {
                        JSONObject attr = capabilities.getJSONObject(i);
                        // Each setAttribute entry must be an object with key and value fields. A
                        // repeated key keeps the last value: entries (a,1) then (a,2) leave a
                        // mapped to 2.
                        ss.attributes.put(attr.getString("key"), attr.getString("value"));
                    }
                }
            }
            return ss;
        } catch (JSONException e) {
            // Any JSON error, including one from a single bad array entry, discards the whole
            // result, so callers must handle null.
            PcLogger.error("ScoringSettings", "Cannot parse scoring settings", e);
            return null;
        }
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public List<String> getCapabilities() {
        return capabilities;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

}
