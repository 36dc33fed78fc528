package com.elvevan.android.push_lite.repo.push.remote.api;

import com.elvevan.android.push_lite.repo.push.remote.model.DeviceAddress;
import com.elvevan.android.push_lite.repo.push.remote.model.SystemError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A holder object for SendInMessage data models.
 *
 */
public final class InMessageSend {
    /** Response object for SendInMessage API call. */
    public static final class Response extends BaseResponse {

        private final String messageId;
        private final DateTime sentAt;

        /**
         * Parse a {@link JSONObject} into a {@link Response}.
         *
         * @param source {@link JSONObject} from which {@link Response} is decoded.
         *
         * @return A {@link Response}.
         *
         * @throws JSONException When the JSONObject cannot be parsed into a valid {@link Response}
         */
        public static Response decode(final JSONObject source) throws JSONException {
            // Any field missing from the source stays null in the builder, so the decoded Response
            // may carry null values.
            final Builder builder = new Builder();

            if (source.has("systemError")) {
                // getJSONObject throws JSONException when systemError is not an object, which
                // fails the whole decode instead of skipping the field.
                final JSONObject errorObj = source.getJSONObject("systemError");
                if (errorObj != null) {
                    builder.systemError(new SystemError(errorObj));
                }
            }

            if (!source.isNull("serviceError")) {
                builder.serviceError(source.getString("serviceError"));
            }

            if (source.has("messageId")) {
                builder.messageId(source.getString("messageId"));
            }

            // sentAt is read as a nested object holding a millis value, for example
            // {"sentAt":{"millis":1000}} gives getMillis() of 1000.
            if (source.has("sentAt")) {
                final JSONObject dateTimeObj = source.getJSONObject("sentAt");

                // If the millis key is missing, sentAt stays null and no error is raised.
                if (dateTimeObj.has("millis")) {
                    builder.sentAt(new DateTime(dateTimeObj.getLong("millis")));
                }
            }

            return builder.build();
        }

        /**
         * Message id that assigned to sent message.
         *
         * @return Message id value.
         */
        public String getMessageId() {
            // Null when the response had no messageId.
            return messageId;
        }

        /**
         * Sent message the date time.
         *
         * @return Date time value.
         */
        public DateTime getSentAt() {
            // Null when sentAt or its millis key was absent.
            return sentAt;
        }

        /**
         * Private, so outside code can only get a Response through decode.
         */
        private Response(final Response.Builder builder) {
            super(builder.systemError, builder.serviceError);
            this.messageId = builder.messageId;
            this.sentAt = builder.sentAt;
        }

        /** Builder pattern for building {@link Response} object. */
        private static final class Builder {
            private SystemError systemError;
            private String serviceError;
            private String messageId;
            private DateTime sentAt;

            /**
             * Set the {@link SystemError}.
             *
             * @param systemError A {@link SystemError} object.
             *
             * @return instance of {@link Response.Builder}.
             */
            public Response.Builder systemError(final SystemError systemError) {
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
            public Response.Builder serviceError(final String serviceError) {
                this.serviceError = serviceError;
                return this;
            }

            /**
             * Set the message id assigned to sent message.
             *
             * @param messageId Value of message id
             *
             * @return instance of {@link Response.Builder}.
             */
            public Response.Builder messageId(final String messageId) {
                this.messageId = messageId;
                return this;
            }

            /**
             * Set the message sent date time.
             *
             * @param sentAt Date time value.
             *
             * @return instance of {@link Response.Builder}.
             */
            public Response.Builder sentAt(final DateTime sentAt) {
                this.sentAt = sentAt;
                return this;
            }

            public Response build() {
                return new Response(this);
            }
        } // class Builder

        /** Date time object. */
        public static final class DateTime {
            /**
             * Kept exactly as received, with no unit or time zone conversion.
             */
            private final long millis;

            /**
             * Date time milliseconds value.
             *
             * @return Milliseconds value.
             */
            public long getMillis() {
                return millis;
            }

            /**
             * Initialize date time object.
             *
             * @param millis Milliseconds value.
             */
            public DateTime(long millis) {
                this.millis = millis;
            }
        }
    } // class Response

    /** Request object for SendInMessage API call. */
    public static final class Request implements BaseRequest {
        /**
         * Fields are set once from the builder and do not change after that.
         */
        public final DeviceAddress deviceAddress;
        public final String content;
        public final boolean systemType;

        @Override
        public JSONObject getJson() throws JSONException {
            final JSONObject obj = new JSONObject();
            // deviceAddress is left out of the JSON when it is null. content and systemType are
            // always written.
            if (deviceAddress != null) {
                obj.put("deviceAddress", deviceAddress.toJson());
            }

            // In org.json, putting a null value removes the key, so a null content is absent from
            // the body and is not sent as JSON null.
            obj.put("content", this.content);
            // Sent as false unless the builder set it.
            obj.put("systemType", this.systemType);

            return obj;
        }

        @Override
        public String getPath() {
            // The same fixed path is used for every request of this type.
            return "/service/inbox/send";
        }

        private Request(final Builder builder) {
            this.deviceAddress = builder.deviceAddress;
            this.content = builder.content;
            this.systemType = builder.systemType;
        }

        /** Builder pattern for building {@link Request} object. */
        public static class Builder {
            /**
             * deviceAddress and content can only be given through the constructor. systemType is
             * optional.
             */
            private final DeviceAddress deviceAddress;
            private final String content;

            private boolean systemType;

            /**
             * Initialize {@link InMessageSend.Request} object.
             *
             * @param deviceAddress A {@link DeviceAddress} object.
             * @param content String value of message content which needs to be sent.
             */
            public Builder(final DeviceAddress deviceAddress, final String content) {
                this.deviceAddress = deviceAddress;
                this.content = content;
            }

            /**
             * Set the system type flag for the sent message.
             *
             * @param systemType Boolean value of message type.
             *
             * @return instance of {@link InMessageSend.Request.Builder}.
             */
            public InMessageSend.Request.Builder systemType(final boolean systemType) {
                this.systemType = systemType;
                return this;
            }

            public Request build() {
                return new Request(this);
            }
        } // class Builder
    } // class Request
}
