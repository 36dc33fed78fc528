/*
 * Delivers a PCUser on success; errors arrive as a PCError and ApiError pair.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.PCUser;

public interface UserErrorCallback extends ErrorWithContextCallback {
    void success(PCUser u);
}
