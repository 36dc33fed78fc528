/*
 * Success without a result, with failures reported as a PCError and ApiError pair.
 */
package tech.brisavik.sdk.v5.utils;

public interface ContextSuccessCallback extends ErrorWithContextCallback {
    void success();
}
