/*
 * Continues renewal after the renewed user has been activated. If signing produced public key
 * bytes, it registers them with the server in hex together with checkValue, and
 * RegisterKeyCallback continues. Otherwise it copies the old user's state at once, and
 * SymmetricKeysCallback reports the result. Activation errors go to the original UserCallback on
 * the main thread.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.ActionListener;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.UserCallback;

class RenewActivationCallback implements ActionListener {
    final RenewSignatureCallback signatureCallback;
    final PCUser user;

    RenewActivationCallback(
            RenewSignatureCallback signatureCallback,
            PCUser user
    ) {
        this.signatureCallback = signatureCallback;
        this.user = user;
    }

    @Override
    public void success() {
        PcLogger.info("PCUsersManager", " -- renewed PCUser activated");

        // This choice decides which final callback reports to the caller.
        if (signatureCallback.data.binaryData != null) {
            PcLogger.info("PCUsersManager", " -- STEP 6. Registering new public key");

            PayControlSdk.getInstance().eventSender.requestTransaction(
                    user,
                    CodecUtils.toHex(signatureCallback.data.binaryData),
                    signatureCallback.data.checkValue,
                    new RegisterKeyCallback(this)
            );
        } else {
            PcLogger.info("PCUsersManager", " -- STEP 6. Replacing old PCUser with a new one");

            // The renewal's UUID request id is kept on the new user as backupKey in both branches.
            user.backupKey = signatureCallback.requestCallback.requestId;

            PCUsersManager.copyUserState(
                    signatureCallback.requestCallback.user,
                    user,
                    signatureCallback.data,
                    new SymmetricKeysCallback(this)
            );
        }
    }

    @Override
    public void error(SdkError error) {
        PayControlSdk.runOnMainThread(() ->
                failRenewActivation(signatureCallback.requestCallback.userCallback, error));
    }

    private static void failRenewActivation(UserCallback callback, SdkError error) {
        callback.error(error);
    }
}
