package tech.brisavik.sdk.core;

/**
 * Delivers results of the key processors to the caller on the SDK's main thread.
 */
final class CallbackExecutor {
    static void post(Runnable callback) {
        PayControlSdk.runOnMainThread(callback);
    }
}
