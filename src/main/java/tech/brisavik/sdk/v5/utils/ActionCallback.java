/*
 * Reports a result-less action: success() when done, error(SdkError) otherwise, plus task hooks.
 */
package tech.brisavik.sdk.v5.utils;

public interface ActionCallback extends TaskCallback {
    void success();
    void error(SdkError error);
}
