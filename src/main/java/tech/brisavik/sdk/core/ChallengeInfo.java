/*
 * Holds the fields of a challenge response, filled from a JSONObject by parseFrom; of these, only
 * the challenge string can be read back, through getChallenge.
 */
package tech.brisavik.sdk.core;

import org.json.JSONObject;

class ChallengeInfo {

    private String userId;
    private String systemId;
    private int keyFlags;
    private String challenge;
    private String expirationTimestamp;

    protected String getChallenge() {
        return this.challenge;
    }

    protected void setKeyFlags(int keyFlags) {
        this.keyFlags = keyFlags;
    }

    protected void setChallenge(String mChallenge) {
        this.challenge = mChallenge;
    }

    /**
     * Every field is overwritten on each call, so parsing a second response replaces all earlier
     * values rather than merging with them; key_flags is read as an int, and the other keys
     * through the string-or-null helper.
     */
    protected void parseFrom(JSONObject json) {
        setUserId(Utilities.getStringOrNull(json, "user_id"));
        setSystemId(Utilities.getStringOrNull(json, "system_id"));
        setKeyFlags(Utilities.getInt(json, "key_flags"));
        setChallenge(Utilities.getStringOrNull(json, "challenge"));
        setExpirationTimestamp(Utilities.getStringOrNull(json, "expiration_timestamp"));
    }

    protected void setExpirationTimestamp(String mExpirationTimestamp) {
        this.expirationTimestamp = mExpirationTimestamp;
    }

    protected void setSystemId(String mSystemId) {
        this.systemId = mSystemId;
    }

    protected void setUserId(String mUserId) {
        this.userId = mUserId;
    }
}
