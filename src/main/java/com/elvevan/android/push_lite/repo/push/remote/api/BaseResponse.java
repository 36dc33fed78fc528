/*
 * Holds the two error fields shared by server answers. Its static helpers are called by subclasses
 * in their super constructor to read those fields from JSON.
 */
package com.elvevan.android.push_lite.repo.push.remote.api;

import com.elvevan.android.push_lite.repo.push.remote.model.SystemError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The error fields every answer of the push server may carry; both null on success.
 */
public abstract class BaseResponse {
    private final SystemError systemError;
    private final String serviceError;

    protected BaseResponse(final SystemError systemError, final String serviceError) {
        this.systemError = systemError;
        this.serviceError = serviceError;
    }

    public SystemError getSystemError() {
        return systemError;
    }

    public String getServiceError() {
        return serviceError;
    }

    /**
     * A present key must hold an object; a JSON null there makes getJSONObject throw
     * JSONException.
     */
    static SystemError systemError(final JSONObject source) throws JSONException {
        return source.has("systemError") ? new SystemError(source.getJSONObject("systemError")) : null;
    }

    /**
     * isNull covers both a missing key and a JSON null, so neither becomes the text "null".
     */
    static String serviceError(final JSONObject source) {
        return source.isNull("serviceError") ? null : source.optString("serviceError", null);
    }
}
