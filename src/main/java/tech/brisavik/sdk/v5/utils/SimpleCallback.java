/*
 * Success or SdkError without a result; same shape as BasicCallback, with no task hooks.
 */
package tech.brisavik.sdk.v5.utils;

public interface SimpleCallback {
    void success();
    void error(SdkError ex);
}
