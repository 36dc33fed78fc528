/*
 * Ends the renewal path that registered a new public key. copyUserState reports here, and the new
 * user or the error is passed to the UserCallback given to renewUserKeys, in both cases on the
 * main thread. That callback and the new user are reached through RegisterKeyCallback and then
 * RenewActivationCallback.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.SimpleCallback;
import tech.brisavik.sdk.v5.utils.UserCallback;

class ReplaceUserCallback implements SimpleCallback {
    final RegisterKeyCallback registerKeyCallback;

    ReplaceUserCallback(RegisterKeyCallback registerKeyCallback) {
        this.registerKeyCallback = registerKeyCallback;
    }

    @Override
    public void success() {
        // This point is reached only after the old user has been deleted and the new one stored
        // with the old password.
        PcLogger.info("PCUsersManager",
                " -- Symmetric and asymmetric keys renewed successfully");

        PayControlSdk.runOnMainThread(() ->
                succeedReplaceUser(
                        registerKeyCallback.activationCallback.signatureCallback
                                .requestCallback.userCallback,
                        registerKeyCallback.activationCallback.user
                )
        );
    }

    @Override
    public void error(SdkError error) {
        PayControlSdk.runOnMainThread(() ->
                failReplaceUser(
                        registerKeyCallback.activationCallback.signatureCallback
                                .requestCallback.userCallback,
                        error
                )
        );
    }

    private static void succeedReplaceUser(UserCallback callback, PCUser user) {
        callback.success(user);
    }

    private static void failReplaceUser(UserCallback callback, SdkError error) {
        callback.error(error);
    }
}
