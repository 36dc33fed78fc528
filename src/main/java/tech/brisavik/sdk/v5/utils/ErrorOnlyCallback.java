package tech.brisavik.sdk.v5.utils;

/**
 * Adds a success without a result to error(PCError, ApiError) and the TaskCallback events.
 */
public interface ErrorOnlyCallback extends ErrorWithContextCallback {
    void success(Void result);
}
