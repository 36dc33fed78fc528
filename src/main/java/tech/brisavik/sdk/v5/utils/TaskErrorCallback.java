/*
 * Success without a result, or an ApiError, plus TaskCallback's default task hooks.
 */
package tech.brisavik.sdk.v5.utils;

public interface TaskErrorCallback extends TaskCallback {
    void success();

    void error(ApiError error);
}
