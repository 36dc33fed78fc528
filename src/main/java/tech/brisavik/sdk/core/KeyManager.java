package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.TypedErrorCallback;

/**
 * The app's entry to a key's backup: enrols a codeword for it (CodewordService does the work).
 */
public final class KeyManager {
    private KeyManager() {
    }

    public static void enrollCodeword(PCUser user, String password, TypedErrorCallback callback) {
        CodewordService.enrollCodeword(user, password, callback);
    }
}
