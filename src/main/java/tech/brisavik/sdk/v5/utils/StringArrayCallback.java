/*
 * Delivers a String array on success or an ApiError, plus task hooks.
 */
package tech.brisavik.sdk.v5.utils;

public interface StringArrayCallback extends TaskCallback {
    void success(String[] libPcs);

    void error(ApiError error);
}
