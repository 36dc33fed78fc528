/*
 * Handles the server's reply to registering the renewed user's new public key. On success it saves
 * the renewal request id as backupKey and passes control to copyUserState with a
 * ReplaceUserCallback. On failure it reports to the renewal's UserCallback on the main thread. It
 * reaches the old user, the request id, the signing data and that callback by walking back through
 * the activation, signature and request callbacks.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.UserCallback;

class RegisterKeyCallback implements ActionCallback {
    final RenewActivationCallback activationCallback;

    RegisterKeyCallback(RenewActivationCallback activationCallback) {
        this.activationCallback = activationCallback;
    }

    @Override
    public void success() {
        PcLogger.info("PCUsersManager", " -- Public key registered successfully");
        PcLogger.info("PCUsersManager",
                " -- STEP 7. Replacing old PCUser with a new one");

        // The request id is saved on the new user before copyUserState stores that user.
        activationCallback.user.backupKey =
                activationCallback.signatureCallback.requestCallback.requestId;

        PCUsersManager.copyUserState(
                activationCallback.signatureCallback.requestCallback.user,
                activationCallback.user,
                activationCallback.signatureCallback.data,
                new ReplaceUserCallback(this)
        );
    }

    @Override
    public void error(SdkError error) {
        PayControlSdk.runOnMainThread(() ->
                failRegisterKey(
                        activationCallback.signatureCallback.requestCallback.userCallback,
                        error
                )
        );
    }

    private static void failRegisterKey(UserCallback callback, SdkError error) {
        callback.error(error);
    }
}
