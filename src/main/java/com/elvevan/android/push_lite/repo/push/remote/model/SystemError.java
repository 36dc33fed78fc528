package com.elvevan.android.push_lite.repo.push.remote.model;

import org.json.JSONObject;

/**
 * The server's "systemError" object, such as {"errorCode": "DEVICE_NOT_FOUND"}.
 */
public final class SystemError {
    private final String errorCode;

    public SystemError(JSONObject source) {
        this.errorCode = source.optString("errorCode", null);
    }

    public String getErrorCode() {
        return errorCode;
    }
}
