/*
 * Takes DeclinationResult items through onProgressResult, a CallbackHolder through onResultReady,
 * or an SdkError through error.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.CallbackHolder;
import tech.brisavik.sdk.core.DeclinationResult;

public interface ResultDispatcher {
    void onProgressResult(DeclinationResult res);
    void error(SdkError pcError);
    void onResultReady(CallbackHolder holder);
}
