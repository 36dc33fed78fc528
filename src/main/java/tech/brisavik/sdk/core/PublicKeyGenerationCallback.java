/*
 * Receives the outcome of key generation. On onBytes it uploads the user's public key as hex,
 * along with the system and user ids and an auth_code HMAC over that hex and the corrected time.
 * The response goes to a PublicKeyRegistrationListener, which reads this object's fields to finish
 * with registerDevice. Errors from generation or from the HMAC reach the ActionCallback on the
 * main thread and stop the chain.
 */
package tech.brisavik.sdk.core;

import android.os.Bundle;

import tech.brisavik.sdk.v5.utils.ActionCallback;
import tech.brisavik.sdk.v5.utils.KeyPairCallback;
import tech.brisavik.sdk.v5.utils.SdkError;

class PublicKeyGenerationCallback implements KeyPairCallback {
    /**
     * Registration context kept for PublicKeyRegistrationListener, which reads these fields
     * directly.
     */
    final NetworkInteractor interactor;
    final PCUser user;
    final ActionCallback callback;
    final String deviceName;
    final DeviceType deviceType;

    PublicKeyGenerationCallback(NetworkInteractor interactor, PCUser user,
                                ActionCallback callback, String deviceName, DeviceType deviceType) {
        this.interactor = interactor;
        this.user = user;
        this.callback = callback;
        this.deviceName = deviceName;
        this.deviceType = deviceType;
    }

    @Override
    public void onBytes(byte[] bytes) {
        PcLogger.info("PCNetworkInteractorV1", "    Sending request");
        Bundle params = new Bundle();
        // The key is read from user.publicKey, so it must already be stored on the user when
        // onBytes runs.
        final String key = CodecUtils.toHex(user.publicKey);
        params.putString("public_key", key);
        params.putString("system_id", user.getPublicId());
        final String userId = user.getUserId();
        params.putString("user_id", userId);
        CryptoHelper.HmacResult result = PCUsersManager.makeVerifyRequest(user, key, SyncTimeUtils.controller.getCorrectedTimeSeconds());
        if (result.error != null) {
            PayControlSdk.runOnMainThread(() -> failWithCause(callback, result));
            return;
        }
        params.putString("auth_code", CodecUtils.toHex(result.data));
        // Sent through the owning interactor, so the response path ends back in its
        // registerDevice.
        interactor.sendRequest(new ApiRequest(ApiRequest.ApiMethod.METHOD_REGISTER_PUBLIC_KEY), ApiService.HttpMethod.POST, params,
                PayControlSdk.getInstance().sessionTimer, user, new PublicKeyRegistrationListener(this));
    }

    @Override
    public void error(SdkError error) {
        PcLogger.info("PCNetworkInteractorV1", "Done with result: " + error.getMessage());
        PayControlSdk.runOnMainThread(() -> failWithError(callback, error));
    }

    private static void failWithError(ActionCallback callback, SdkError error) {
        callback.error(error);
    }

    private static void failWithCause(ActionCallback callback, CryptoHelper.HmacResult result) {
        callback.error(result.error);
    }
}
