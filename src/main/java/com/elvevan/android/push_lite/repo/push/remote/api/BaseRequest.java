package com.elvevan.android.push_lite.repo.push.remote.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the push server: its JSON body is posted to the server's base URL plus its path.
 */
public interface BaseRequest {
    JSONObject getJson() throws JSONException;

    String getPath();
}
