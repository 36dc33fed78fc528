package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.UserErrorCallback;

/**
 * The app's entry to restoring a key from its backup with the codeword (CodewordService does the
 * work).
 */
public final class CodewordRestorer {
    private CodewordRestorer() {
    }

    public static void restoreCodeword(UserBackupData data, String password, UserErrorCallback callback) {
        CodewordService.restoreCodeword(data, password, callback);
    }
}
