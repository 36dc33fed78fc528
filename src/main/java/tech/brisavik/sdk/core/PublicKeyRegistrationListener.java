/*
 * Handles the response to the public key upload and decides whether device registration goes on.
 * Cancellation ends the chain. A failure clears the user's signature key pair and then either
 * stops with the error or carries on. Success may persist the user with the key cached under its
 * credentials handle. Whenever the chain continues, it ends in registerDevice with the context
 * held by the owning PublicKeyGenerationCallback.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.SdkError;

class PublicKeyRegistrationListener implements PcNetworkClient.ResultListener {
    final PublicKeyGenerationCallback owner;

    PublicKeyRegistrationListener(PublicKeyGenerationCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onTaskCreated(PayTask task) {
        PayControlSdk.runOnMainThread(() -> owner.callback.onTaskCreated(task));
    }

    @Override
    public void onResult(TaskResult result) {
        if (result.getStatus() == TaskResult.Status.TaskCancelled) {
            PayControlSdk.runOnMainThread(() -> owner.callback.onTaskCancelled());
            return;
        } else if (result.getStatus() == TaskResult.Status.RequestFail) {
            // The signature key pair is cleared on every failure, whether or not registration then
            // goes on.
            owner.user.clearKeyPair(PCUser.KeyPairType.SIGNATURE);
            SdkError error = (SdkError) result.getData();

            // Example: status 400 with code 10 does not stop, so registration continues to
            // registerDevice despite the failed upload; status 503 with type 1 also continues.
            if (error instanceof ApiError) {
                final ApiError apiError = (ApiError) error;
                // Server failures and error 277 stop the registration unless the error type is 1
                if ((apiError.getStatusCode() >= 500 ||
                        apiError.getErrorCode() == 277) && apiError.getType() != 1) {
                    PayControlSdk.runOnMainThread(() -> deliverApiError(owner.callback, apiError));
                    return;
                }

            } else {
                // A failure that is not an ApiError stops the chain.
                PayControlSdk.runOnMainThread(() -> deliverError(owner.callback, error));
                return;
            }

        } else if (owner.user.keyStoreAlias != null && KeyCache.hasKey(owner.user.credentialsHandle)) {
            // Persists the user with the cached key bytes turned into a String using the platform
            // default charset.
            PCUsersManager.storeUser(owner.user, null,
                    new String(KeyCache.getKeyBytes(owner.user.credentialsHandle)));
        }
        owner.interactor.registerDevice(owner.user, owner.deviceName, owner.deviceType, owner.callback);
    }

    private static void deliverError(ActionCallback callback, SdkError error) {
        callback.error(error);
    }

    private static void deliverApiError(ActionCallback callback, ApiError apiError) {
        callback.error(apiError);
    }
}
