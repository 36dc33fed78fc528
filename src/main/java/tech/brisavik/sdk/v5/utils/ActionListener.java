/*
 * Same shape as ActionCallback: success() or error(SdkError), with TaskCallback's default task
 * hooks.
 */
package tech.brisavik.sdk.v5.utils;

public interface ActionListener extends TaskCallback {
    void success();
    void error(SdkError error);
}
