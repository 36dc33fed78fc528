/*
 * Success, or an error carrying a PCError, an ApiError and a ByteCallback passed alongside them.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.ByteCallback;

public interface ExtendedCallback extends TaskCallback {
    void success();
    void error(PCError pcError, ApiError apiError, ByteCallback idKeepCallback);
}
