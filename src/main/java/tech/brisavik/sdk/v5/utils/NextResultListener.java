/*
 * Receives a CallbackHolder through onNextResult, or an SdkError; it has no task hooks.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.CallbackHolder;

public interface NextResultListener {
    void onNextResult(CallbackHolder res);
    void error(SdkError sdkError);
}
