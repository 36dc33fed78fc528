/*
 * Receives the new user the server created and activates it through PCUsersManager.activateUser.
 * The activation code is data.type from the signing result. RenewActivationCallback continues from
 * there. Server errors go to the caller's UserCallback on the main thread, with the PCError
 * preferred over the ApiError.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.UserCallback;

class RenewSignatureCallback implements InteractionManager.SuccessCallback {
    final RenewRequestCallback requestCallback;
    /**
     * Later steps reuse this signing result: type as the activation code, binaryData and
     * checkValue for key registration, and source for the key export in copyUserState.
     */
    final TransactionDataBase data;

    RenewSignatureCallback(
            RenewRequestCallback requestCallback,
            TransactionDataBase data
    ) {
        this.requestCallback = requestCallback;
        this.data = data;
    }

    @Override
    public void success(PCUser user) {
        PcLogger.info("PCUsersManager",
                " -- Successfully got new PCUser " + user);
        PcLogger.info("PCUsersManager",
                " -- STEP 5. Activating renewed PCUser");

        PCUsersManager.activateUser(
                user,
                data.type,
                new RenewActivationCallback(
                        this,
                        user
                )
        );
    }

    @Override
    public void error(PCError error, ApiError apiError) {
        PayControlSdk.runOnMainThread(() ->
                failRenewSignature(requestCallback.userCallback, error, apiError));
    }

    private static void failRenewSignature(
            UserCallback callback,
            PCError error,
            ApiError apiError
    ) {
        callback.error(error == null ? apiError : error);
    }
}
