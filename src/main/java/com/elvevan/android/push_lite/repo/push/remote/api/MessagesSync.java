/*
 * Builds the sync request for one device from an optional session key, sync token and location
 * fields. It decodes the server's answer into pushed messages, ids read since, a continuation flag
 * and the next token. Both id lists are prefixed with the server id at decode time, giving the
 * "serverId:id" form that MessagesMark sends.
 */
package com.elvevan.android.push_lite.repo.push.remote.api;

import com.elvevan.android.push_lite.repo.push.remote.model.DeviceAddress;
import com.elvevan.android.push_lite.repo.push.remote.model.PushMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the device's messages after a sync token, with the ids read since.
 */
public final class MessagesSync {
    public static final class Request implements BaseRequest {
        public final DeviceAddress deviceAddress;
        public final String sessionKey;
        public final String syncToken;
        public final String geoMessageId;
        public final String longitude;
        public final String latitude;

        /** Null fields are left out of the body. */
        public Request(DeviceAddress deviceAddress, String sessionKey, String syncToken,
                String geoMessageId, String longitude, String latitude) {
            this.deviceAddress = deviceAddress;
            this.sessionKey = sessionKey;
            this.syncToken = syncToken;
            this.geoMessageId = geoMessageId;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        @Override
        public JSONObject getJson() throws JSONException {
            // deviceAddress is required, since toJson is called on it; the other fields may be
            // null.
            return new JSONObject()
                    .put("deviceAddress", deviceAddress.toJson())
                    .put("sessionKey", sessionKey)
                    .put("syncToken", syncToken)
                    .put("geoMessageId", geoMessageId)
                    .put("longitude", longitude)
                    .put("latitude", latitude);
        }

        @Override
        public String getPath() {
            return "/service/messages/sync";
        }
    }

    public static final class Response extends BaseResponse {
        private final List<PushMessage> pushMessages = new ArrayList<>();
        private final List<String> readMessageIds = new ArrayList<>();
        private final Boolean needYetAnotherRequest;
        private final String nextSyncToken;

        /**
         * The server's ids are given the server id, so "42" from server "primary" becomes
         * "primary:42".
         */
        private Response(JSONObject source, String serverId) throws JSONException {
            // Error fields are read first, then the lists; a missing pushMessages or
            // readMessageIds array gives an empty list.
            super(systemError(source), serviceError(source));
            final JSONArray messages = source.optJSONArray("pushMessages");
            for (int i = 0; messages != null && i < messages.length(); i++) {
                // Only each entry's messageId is read. An entry without one makes getString throw
                // JSONException, which fails the whole decode.
                pushMessages.add(new PushMessage(serverId + ":" + messages.getJSONObject(i).getString("messageId")));
            }
            final JSONArray read = source.optJSONArray("readMessageIds");
            for (int i = 0; read != null && i < read.length(); i++) {
                // Read ids get the same server prefix as pushed messages.
                readMessageIds.add(serverId + ":" + read.getString(i));
            }
            // Kept as a Boolean, so an absent flag stays null, distinct from false.
            needYetAnotherRequest = source.has("needYetAnotherRequest") ? source.getBoolean("needYetAnotherRequest") : null;
            // The token is null when the key is absent.
            nextSyncToken = source.optString("nextSyncToken", null);
        }

        /**
         * Needs the server id because the prefix is not taken from the JSON.
         */
        public static Response decode(JSONObject source, String serverId) throws JSONException {
            return new Response(source, serverId);
        }

        public List<PushMessage> getPushMessages() {
            return pushMessages;
        }

        public List<String> getReadMessageIds() {
            return readMessageIds;
        }

        public Boolean getNeedYetAnotherRequest() {
            return needYetAnotherRequest;
        }

        public String getNextSyncToken() {
            return nextSyncToken;
        }
    }
}
