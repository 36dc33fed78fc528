/*
 * Delivers UserBackupData on success; errors arrive as a PCError and ApiError pair.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.UserBackupData;

public interface TypedErrorCallback extends ErrorWithContextCallback {
    void success(UserBackupData login);
}
