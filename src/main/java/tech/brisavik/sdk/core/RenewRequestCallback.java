/*
 * Receives the signed renewal data from the key processor and sends it to the server through
 * confirmPayment, with the random bytes in hex and the data's name and value. The server's reply
 * goes to a RenewSignatureCallback, which keeps this object and the data for the later steps.
 * Signing errors reach the caller's UserCallback on the main thread.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.DataCallback;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.UserCallback;

class RenewRequestCallback implements DataCallback {
    final RenewChallengeCallback challengeCallback;
    final PCUser user;
    /**
     * The same bytes that were appended to the challenge in the signed transaction.
     */
    final byte[] randomBytes;
    /**
     * UUID made for this renewal. It later becomes the new user's backupKey.
     */
    final String requestId;
    final UserCallback userCallback;

    RenewRequestCallback(
            RenewChallengeCallback challengeCallback,
            PCUser user,
            byte[] randomBytes,
            String requestId,
            UserCallback userCallback
    ) {
        this.challengeCallback = challengeCallback;
        this.user = user;
        this.randomBytes = randomBytes;
        this.requestId = requestId;
        this.userCallback = userCallback;
    }

    @Override
    public void onResult(TransactionDataBase data) {
        PcLogger.info("PCUsersManager", " -- Renew request is ready");
        PcLogger.info("PCUsersManager",
                " -- STEP 4. Sending HMAC and signature to get symmetric keys");

        PayControlSdk.getInstance().eventSender.confirmPayment(
                user,
                CodecUtils.toHex(randomBytes),
                data.name,
                data.value,
                new RenewSignatureCallback(
                        this,
                        data
                )
        );
    }

    @Override
    public void error(SdkError error) {
        PayControlSdk.runOnMainThread(() ->
                failRenewRequest(userCallback, error));
    }

    private static void failRenewRequest(
            UserCallback callback,
            SdkError error
    ) {
        callback.error(error);
    }
}
