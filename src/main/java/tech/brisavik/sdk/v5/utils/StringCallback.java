/*
 * Delivers a single String through onMessage, or an SdkError, plus task hooks.
 */
package tech.brisavik.sdk.v5.utils;

public interface StringCallback extends TaskCallback {
    void onMessage(String msg);

    void error(SdkError error);
}
