/*
 * Finishes online password setting. It takes the access token the server returns, base64-decodes
 * it and uses it as the value storeUserRecord protects the user's keys with. After a successful
 * store it caches the typed password and reports the outcome on the main thread. The user, key
 * name, password and result callback all come from the SaltCallback that created it, so it runs
 * only as that callback's continuation.
 */
package tech.brisavik.sdk.core;

import java.nio.charset.StandardCharsets;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.SimpleCallback;
import tech.brisavik.sdk.v5.utils.StringCallback;

class ExportCallback implements StringCallback {
    /**
     * Holds the user, key name, password and result callback for the whole online chain.
     */
    final SaltCallback saltCallback;

    ExportCallback(SaltCallback saltCallback) {
        this.saltCallback = saltCallback;
    }

    @Override
    public void onMessage(String accessToken) {
        PcLogger.info("PCUsersManager",
                "Successfully set credentials online, exporting user with generated credentials");

        // The decoded token, not the typed password, protects the stored keys. The typed password
        // only reaches the cache below.
        PCError error = PCUsersManager.storeUserRecord(
                saltCallback.user,
                saltCallback.keyName,
                CodecUtils.base64Decode(accessToken)
        );

        if (error == null) {
            // Caching the raw password under the user's password handle is what lets copyUserState
            // re-export keys with the same password during renewal.
            KeyCache.putEntry(
                    saltCallback.user.computePasswordHandle(),
                    saltCallback.password.getBytes(StandardCharsets.UTF_8)
            );

            PayControlSdk.runOnMainThread(saltCallback.callback::success);
        } else {
            PayControlSdk.runOnMainThread(() ->
                    failWithResultCode(saltCallback.callback, error));
        }
    }

    @Override
    public void error(SdkError error) {
        PayControlSdk.runOnMainThread(() ->
                failWithError(saltCallback.callback, error));
    }

    private static void failWithError(SimpleCallback callback, SdkError error) {
        callback.error(error);
    }

    private static void failWithResultCode(SimpleCallback callback, PCError result) {
        callback.error(result);
    }
}
