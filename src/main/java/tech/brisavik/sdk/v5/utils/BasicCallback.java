/*
 * Success or SdkError outcome without a result; unlike ActionCallback, it does not extend
 * TaskCallback.
 */
package tech.brisavik.sdk.v5.utils;

public interface BasicCallback {
    void success();
    void error(SdkError ex);
}
