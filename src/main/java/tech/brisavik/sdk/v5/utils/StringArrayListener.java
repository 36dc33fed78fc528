/*
 * Same methods as StringArrayCallback: a String array or an ApiError, with task hooks.
 */
package tech.brisavik.sdk.v5.utils;

public interface StringArrayListener extends TaskCallback {
    void success(String[] libPcs);

    void error(ApiError error);
}
