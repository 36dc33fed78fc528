/*
 * Builds the request that reports a set of message ids to one of two server paths, and decodes the
 * ids the server confirms. The caller picks the path through the RECEIVED or READ constant. The
 * ids are sent exactly as given, without adding a server prefix.
 */
package com.elvevan.android.push_lite.repo.push.remote.api;

import com.elvevan.android.push_lite.repo.push.remote.model.DeviceAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks messages ("serverId:id") as received or as read; the answer lists the ids the server
 * marked.
 */
public final class MessagesMark {
    public static final String RECEIVED = "/service/messages/received";
    public static final String READ = "/service/messages/read";

    public static final class Request implements BaseRequest {
        public final String path;
        public final DeviceAddress deviceAddress;
        public final Collection<String> messageIds;

        public Request(String path, DeviceAddress deviceAddress, Collection<String> messageIds) {
            this.path = path;
            this.deviceAddress = deviceAddress;
            this.messageIds = messageIds;
        }

        @Override
        public JSONObject getJson() throws JSONException {
            // deviceAddress must be non-null, since toJson is called on it; the ids go out as a
            // JSON array.
            return new JSONObject()
                    .put("deviceAddress", deviceAddress.toJson())
                    .put("messageIds", new JSONArray(messageIds));
        }

        @Override
        public String getPath() {
            return path;
        }
    }

    public static final class Response extends BaseResponse {
        private final List<String> messageIds = new ArrayList<>();

        private Response(JSONObject source) throws JSONException {
            super(systemError(source), serviceError(source));
            // A missing messageIds array yields an empty list. So {"messageIds":["primary:42"]}
            // gives ["primary:42"], and {} gives [].
            final JSONArray ids = source.optJSONArray("messageIds");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                messageIds.add(ids.getString(i));
            }
        }

        public static Response decode(JSONObject source) throws JSONException {
            return new Response(source);
        }

        /**
         * Returns the list itself, not a copy.
         */
        public List<String> getMessageIds() {
            return messageIds;
        }
    }
}
