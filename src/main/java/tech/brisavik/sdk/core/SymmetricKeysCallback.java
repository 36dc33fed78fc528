/*
 * Ends the renewal path that has no new public key. copyUserState reports here after storing the
 * new user. The new user or the error is passed to the UserCallback given to renewUserKeys on the
 * main thread, reached through RenewActivationCallback.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.SimpleCallback;
import tech.brisavik.sdk.v5.utils.UserCallback;

class SymmetricKeysCallback implements SimpleCallback {
    final RenewActivationCallback activationCallback;

    SymmetricKeysCallback(RenewActivationCallback activationCallback) {
        this.activationCallback = activationCallback;
    }

    @Override
    public void success() {
        // This point is reached only after the old user has been deleted and the new one stored
        // with the old password.
        PcLogger.info("PCUsersManager", " -- Symmetric keys renewed successfully");

        PayControlSdk.runOnMainThread(() ->
                succeedSymmetricKeys(
                        activationCallback.signatureCallback.requestCallback.userCallback,
                        activationCallback.user
                )
        );
    }

    @Override
    public void error(SdkError error) {
        PayControlSdk.runOnMainThread(() ->
                failSymmetricKeys(
                        activationCallback.signatureCallback.requestCallback.userCallback,
                        error
                )
        );
    }

    private static void succeedSymmetricKeys(
            UserCallback callback,
            PCUser user
    ) {
        callback.success(user);
    }

    private static void failSymmetricKeys(
            UserCallback callback,
            SdkError error
    ) {
        callback.error(error);
    }
}
