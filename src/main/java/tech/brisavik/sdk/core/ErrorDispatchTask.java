package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.ErrorOnlyCallback;
import tech.brisavik.sdk.v5.utils.SdkError;

/**
 * Forwards the stored SdkError through KeyRegistrationCallback.forwardServerError; the ErrorOnlyCallback
 * constructor argument is not kept.
 */
public final class ErrorDispatchTask implements Runnable {
    public final SdkError callback;
    public ErrorDispatchTask(ErrorOnlyCallback errorOnlyCallback, SdkError callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        KeyRegistrationCallback.forwardServerError(null, callback);
    }
}
