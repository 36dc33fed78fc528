/*
 * Gson-mapped body for the create-session request: KYCRequestsManager.createSession fills it, and
 * Retrofit's Gson converter writes each field under its SerializedName key.
 */
package tech.brisavik.kyc;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

class KYCRequest {
    static class SessionRequest {
        @SerializedName("device_info")
        JsonObject deviceInfo;

        @SerializedName("app_extra")
        JsonObject appExtra;

        @SerializedName("system_id")
        String systemId;

        @SerializedName("public_key")
        String publicKey;

        /**
         * Left null when there is no push token, and default Gson omits null fields, so
         * push_address is then absent from the JSON.
         */
        @SerializedName("push_address")
        PushData pushData;

        static class PushData {
            @SerializedName("device_push_id")
            String pushToken;

            @SerializedName("device_type")
            String deviceType;

            @SerializedName("app_id")
            String appId;
        }
    }
}
