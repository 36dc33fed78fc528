/*
 * Builds the JSON body for the /service/messages/resetNewMessageCounter endpoint and decodes the
 * reply into error fields. A Request is made only through its Builder, which fixes the device
 * address. getJson serialises that address and getPath names the endpoint. Response.decode reads
 * an optional systemError object and serviceError string into a private Builder, then hands both
 * to BaseResponse.
 */
package com.elvevan.android.push_lite.repo.push.remote.api;

import com.elvevan.android.push_lite.repo.push.remote.model.DeviceAddress;
import com.elvevan.android.push_lite.repo.push.remote.model.SystemError;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResetNewMessageCounter {
    public static final class Request implements BaseRequest {
        public final DeviceAddress deviceAddress;

        @Override
        public JSONObject getJson() throws JSONException {
            JSONObject object = new JSONObject();
            DeviceAddress deviceAddress = this.deviceAddress;
            // A null address is skipped rather than failing, so the body becomes an empty object
            // {}.
            if (deviceAddress != null) {
                object.put("deviceAddress", deviceAddress.toJson());
            }
            return object;
        }

        @Override
        public String getPath() {
            return "/service/messages/resetNewMessageCounter";
        }

        public static class Builder {
            private final DeviceAddress deviceAddress;

            public Builder(DeviceAddress deviceAddress) {
                this.deviceAddress = deviceAddress;
            }

            static DeviceAddress getDeviceAddress(Builder builder) {
                return builder.deviceAddress;
            }

            public Request build() {
                return new Request(this);
            }

        }

        private Request(Builder builder) {
            // The address is copied from the builder as is and may be null.
            this.deviceAddress = Builder.getDeviceAddress(builder);
        }
    }

    public static final class Response extends BaseResponse {
        private Response(Builder builder) {
            // BaseResponse receives systemError first, then serviceError, and any field that
            // decode did not set is passed as null.
            super(Builder.getSystemError(builder), Builder.getServiceError(builder));
        }

        public static Response decode(JSONObject object) throws JSONException {
            Builder builder = new Builder();
            // Checking has first keeps getJSONObject from throwing a JSONException when the key is
            // absent; a value that is present but not an object still throws.
            if (object.has("systemError")) {
                JSONObject systemErrorJson = object.getJSONObject("systemError");
                if (systemErrorJson != null) {
                    builder.systemError(new SystemError(systemErrorJson));
                }
            }
            // isNull is true both for a missing key and for an explicit JSON null, so in either
            // case serviceError is not read and stays null.
            if (!object.isNull("serviceError")) {
                builder.serviceError(object.getString("serviceError"));
            }
            return builder.build();
        }

        private static final class Builder {
            private String serviceError;
            private SystemError systemError;

            public Response build() {
                return new Response(this);
            }

            public Builder serviceError(String serviceError) {
                this.serviceError = serviceError;
                return this;
            }

            public Builder systemError(SystemError systemError) {
                this.systemError = systemError;
                return this;
            }

            static String getServiceError(Builder builder) {
                return builder.serviceError;
            }

            static SystemError getSystemError(Builder builder) {
                return builder.systemError;
            }

        }

    }

}
