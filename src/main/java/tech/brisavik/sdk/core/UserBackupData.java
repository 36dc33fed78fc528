/*
 * Carries a user's backup record and converts it to and from a JSON string with snake_case keys.
 * Both fromJson and toJson catch any failure, log it under PCUserBackupData and return null
 * instead of throwing, so callers must check for null.
 */
package tech.brisavik.sdk.core;

import org.json.JSONObject;

public class UserBackupData {
    String externalUrl;
    String userName;
    String userId;
    String systemId;
    String encodedCodeword;
    long creationTime;
    String deviceName;
    int type;
    int keyVersion;
    byte[] iv;

    /**
     * user_id, system_id, user_name, external_url, encoded_codeword, creation_time and device_name
     * are required. A missing one throws inside the try, so the whole record is rejected rather
     * than partly filled.
     */
    public static UserBackupData fromJson(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            UserBackupData result = new UserBackupData();
            result.userId = jsonObject.getString("user_id");
            result.systemId = jsonObject.getString("system_id");
            result.userName = jsonObject.getString("user_name");
            result.externalUrl = jsonObject.getString("external_url");
            result.encodedCodeword = jsonObject.getString("encoded_codeword");
            result.creationTime = jsonObject.getLong("creation_time");
            result.deviceName = jsonObject.getString("device_name");
            if (jsonObject.has("type") && !jsonObject.isNull("type"))
                result.type = jsonObject.getInt("type");
            else
                result.type = 0;
            // A record without key_version is read as version 5, just as one without type is read
            // as 0.
            if (jsonObject.has("key_version") && !jsonObject.isNull("key_version"))
                result.keyVersion = jsonObject.getInt("key_version");
            else
                result.keyVersion = 5;
            // iv is stored as Base64 text and decoded here; if it is absent or JSON null, it stays
            // null.
            if (jsonObject.has("iv") && !jsonObject.isNull("iv"))
                result.iv = CodecUtils.base64Decode(jsonObject.getString("iv"));
            else
                result.iv = null;
            return result;
        } catch (Exception e) {
            PcLogger.error("PCUserBackupData", "Parsing backup data from json failed", e);
        }
        return null;
    }

    public long getCreationTime() {
        return this.creationTime;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public String getEncodedCodeword() {
        return this.encodedCodeword;
    }

    public String getExternalUrl() {
        return this.externalUrl;
    }

    /**
     * Returns the internal array itself, so any change the caller makes alters this record.
     */
    public byte[] getIv() {
        return this.iv;
    }

    public String getSystemId() {
        return this.systemId;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getUserName() {
        return this.userName;
    }

    public String toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            // In org.json, put with a null value removes the key, so a null string field is left
            // out and fromJson would then reject the result.
            jsonObject.put("user_id", userId);
            jsonObject.put("system_id", systemId);
            jsonObject.put("user_name", userName);
            jsonObject.put("external_url", externalUrl);
            jsonObject.put("encoded_codeword", encodedCodeword);
            jsonObject.put("creation_time", creationTime);
            jsonObject.put("device_name", deviceName);
            jsonObject.put("type", type);
            jsonObject.put("key_version", keyVersion);
            if (iv != null)
                jsonObject.put("iv", CodecUtils.base64Encode(iv));
            return jsonObject.toString();
        } catch (Exception e) {
            PcLogger.error("PCUserBackupData", "Creating json failed", e);
        }
        return null;
    }

    @Override
    public String toString() {
        // Includes only the user id, user name, creation time and device name.
        return "PCUserBackupData{" + "pcUserId='" + this.userId + '\'' + ", pcUserName='" + this.userName + '\'' + ", creationTimeMillis=" + this.creationTime + ", deviceName='" + this.deviceName + '\'' + '}';
    }
}
