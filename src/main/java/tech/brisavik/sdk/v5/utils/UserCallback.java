/*
 * Delivers a PCUser on success or an SdkError, plus TaskCallback's task hooks.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.PCUser;

public interface UserCallback extends TaskCallback {

    void success(PCUser u);

    void error(SdkError error);
}
