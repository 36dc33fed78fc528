/*
 * Builds the JSON body of a device registration call and reads the device address out of the
 * server's reply. Request is filled once through its constructor. getJson always writes the device
 * uid, push address, library version and platform. It adds the tenant pair and a prior device
 * address only when they are present, and getPath names the endpoint. Response.decode passes the
 * same reply to the error readers and then unwraps the nested address object.
 */
package com.elvevan.android.push_lite.repo.push.remote.api;

import com.elvevan.android.push_lite.repo.config.AppId;
import com.elvevan.android.push_lite.repo.push.remote.model.DeviceAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration of this installation and its push token(s); the answer gives the device address.
 */
public final class RegisterDevice {
    public static final class Request implements BaseRequest {
        public final String deviceUid;
        public final String pushAddress;
        public final String libVersion;
        public final AppId appId;
        public final DeviceAddress deviceAddress;

        /**
         * pushAddress is one raw token, or a JSON map of push client name to token.
         */
        public Request(String deviceUid, String pushAddress, String libVersion, AppId appId,
                DeviceAddress deviceAddress) {
            this.deviceUid = deviceUid;
            this.pushAddress = pushAddress;
            this.libVersion = libVersion;
            this.appId = appId;
            this.deviceAddress = deviceAddress;
        }

        @Override
        public JSONObject getJson() throws JSONException {
            // A null deviceUid, pushAddress or libVersion makes JSONObject.put drop that key
            // instead of writing null; platform is always "android".
            final JSONObject obj = new JSONObject()
                    .put("deviceUid", deviceUid)
                    .put("pushAddress", pushAddress)
                    .put("libVersion", libVersion)
                    .put("platform", "android");
            // providerUid and tenantUuid go together: both are written when appId is set, and
            // neither is written when it is null.
            if (appId != null) {
                obj.put("providerUid", appId.getProviderUid()).put("tenantUuid", appId.getTenantUuid());
            }
            if (deviceAddress != null) {
                obj.put("deviceAddress", deviceAddress.toJson());
            }
            return obj;
        }

        @Override
        public String getPath() {
            return "/service/device/register";
        }
    }

    public static final class Response extends BaseResponse {
        private final DeviceAddress deviceAddress;

        private Response(JSONObject source) throws JSONException {
            super(systemError(source), serviceError(source));
            final JSONObject address = source.optJSONObject("deviceAddress");
            // The address arrives nested, as {"deviceAddress": {"deviceAddress": "..."}}. A
            // missing or non-object outer value gives null, but an object without the inner string
            // makes getString throw JSONException.
            this.deviceAddress = address == null ? null : new DeviceAddress(address.getString("deviceAddress"));
        }

        public static Response decode(JSONObject source) throws JSONException {
            return new Response(source);
        }

        /** Null when the server registered nothing. */
        public DeviceAddress getDeviceAddress() {
            return deviceAddress;
        }
    }
}
