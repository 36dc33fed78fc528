package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.ErrorOnlyCallback;
import tech.brisavik.sdk.v5.utils.SdkError;

/**
 * Forwards the stored SdkError through KeyRegistrationCallback.forwardSdkError; the ErrorOnlyCallback
 * constructor argument is not kept.
 */
public final class ResultDispatchTask implements Runnable {
    public final SdkError callback;
    public ResultDispatchTask(ErrorOnlyCallback errorOnlyCallback, SdkError callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        KeyRegistrationCallback.forwardSdkError(null, callback);
    }
}
