/*
 * Success or SdkError without a result, plus TaskCallback's default task hooks.
 */
package tech.brisavik.sdk.v5.utils;

public interface SimpleTaskCallback extends TaskCallback {
    void success();
    void error(SdkError error);
}
