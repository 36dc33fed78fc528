/*
 * Receives DeclinationResult items through onNextResult, or an SdkError; it has no task hooks.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.DeclinationResult;

public interface NextProgressListener {
    void error(SdkError error);

    void onNextResult(DeclinationResult res);
}
