/*
 * Adds error(PCError, ApiError) to TaskCallback; several success-only callbacks here extend it.
 */
package tech.brisavik.sdk.v5.utils;

public interface ErrorWithContextCallback extends TaskCallback {
    void error(PCError pcError, ApiError apiError);
}
