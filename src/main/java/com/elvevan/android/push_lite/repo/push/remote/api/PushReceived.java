package com.elvevan.android.push_lite.repo.push.remote.api;

import com.elvevan.android.push_lite.repo.push.remote.model.DeviceAddress;
import com.elvevan.android.push_lite.repo.push.remote.model.SystemError;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A holder object for Server Received data models.
 *
 */

public final class PushReceived {
    /** Response object for Server Received API call. */
    public static final class Response extends BaseResponse {
        /**
         * Parse a {@link JSONObject} into a {@link Response}.
         *
         * @param source {@link JSONObject} from which {@link Response} is decoded.
         *
         * @return A {@link Response}.
         *
         * @throws JSONException When the JSONObject cannot be parsed into a valid {@link Response}
         */
        public static PushReceived.Response decode(final JSONObject source) throws JSONException {
            // Only the error fields are read. Missing keys leave the matching fields null.
            final Builder builder = new Builder();

            if (source.has("systemError")) {
                // getJSONObject throws JSONException when systemError is not an object, so the
                // decode fails.
                final JSONObject errorObj = source.getJSONObject("systemError");
                if (errorObj != null) {
                    builder.systemError(new SystemError(errorObj));
                }
            }

            if (!source.isNull("serviceError")) {
                builder.serviceError(source.getString("serviceError"));
            }

            return builder.build();
        }

        /**
         * Holds no state beyond what BaseResponse keeps for the errors.
         */
        private Response(final Builder builder) {
            super(builder.systemError, builder.serviceError);
        }

        /** Builder pattern for building {@link PushReceived.Response} object. */
        private static final class Builder {
            private SystemError systemError;
            private String serviceError;

            /**
             * Set the {@link SystemError}.
             *
             * @param systemError A {@link SystemError} object.
             *
             * @return instance of {@link Response.Builder}.
             */
            public Builder systemError(final SystemError systemError) {
                this.systemError = systemError;
                return this;
            }

            /**
             * Set the error message from service.
             *
             * @param serviceError Error message from service.
             *
             * @return instance of {@link Response.Builder}.
             */
            public Builder serviceError(final String serviceError) {
                this.serviceError = serviceError;
                return this;
            }

            public Response build() {
                return new Response(this);
            }
        } 
    } // class Response

    /** Request object for Server Received API call. */
    public static final class Request implements BaseRequest {
        public final DeviceAddress deviceAddress;
        public final List<String> serverMessageIds;
        public final String pns;

        @Override
        public JSONObject getJson() throws JSONException {
            final JSONObject obj = new JSONObject();
            if (deviceAddress != null) {
                obj.put("deviceAddress", deviceAddress.toJson());
            }

            // A null list leaves the key out. An empty list is sent as an empty array.
            if (serverMessageIds != null) {
                final JSONArray receivedMessageIds = new JSONArray();
                // The list is read here, when getJson runs, so changes made to the caller's list
                // before this call are included.
                for(String item : this.serverMessageIds) {
                    receivedMessageIds.put(item);
                }
                // The ids are sent under the key serverMessageId, not under the builder's method
                // name.
                obj.put("serverMessageId", receivedMessageIds);
            }
            // The pns value is sent as "lib". A null pns removes the key from the body.
            obj.put("lib", this.pns);
            return obj;
        }

        @Override
        public String getPath() {
            return "/service/messages/pushReceived";
        }

        private Request(final Builder builder) {
            this.deviceAddress = builder.deviceAddress;
            this.serverMessageIds = builder.serverMessageIds;
            this.pns = builder.pns;
        }

        /** Builder pattern for building {@link PushReceived.Request} object. */
        public static class Builder {
            private final DeviceAddress deviceAddress;

            /**
             * Both fields are optional and stay null unless they are set.
             */
            private List<String> serverMessageIds;
            private String pns;

            /**
             * Initialize {@link PushReceived.Request} object.
             *
             * @param deviceAddress A {@link DeviceAddress} object.
             */
            public Builder(final DeviceAddress deviceAddress) {
                this.deviceAddress = deviceAddress;
            }

            /**
             * Set the list of received message ID's.
             *
             * @param serverMessageIds List of message ID's.
             *
             * @return An instance of {@link PushReceived.Request.Builder}
             */
            public Builder receivedMessageIds(final List<String> serverMessageIds) {
                // The caller's list is stored by reference, not copied.
                this.serverMessageIds = serverMessageIds;
                return this;
            }

            /**
             * Set the push library name.
             *
             * @param pns String value of mobile OS push library.
             *
             * @return An instance of {@link PushReceived.Request.Builder}
             */
            public Builder pns(final String pns) {
                this.pns = pns;
                return this;
            }

            public Request build() {
                return new Request(this);
            }
        } // class Builder
    } // class Request
}
