/*
 * First callback of key renewal. It receives the server challenge and, on a new thread, builds the
 * transaction to sign: the challenge bytes followed by random bytes. It makes a UUID request id
 * and passes the transaction and the id to the key processor's onSignRequest. The
 * RenewRequestCallback it passes along carries the random bytes, the id and the caller's callback
 * to the next step. Errors from the challenge request go to the UserCallback on the main thread.
 */
package tech.brisavik.sdk.core;

import java.util.UUID;

import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.KeyOperationListener;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.UserCallback;

class RenewChallengeCallback implements InteractionManager.EventCallback {
    final UserCallback callback;
    final KeyOperationListener keyListener;
    final PCUser user;

    RenewChallengeCallback(
            UserCallback callback,
            KeyOperationListener keyListener,
            PCUser user
    ) {
        this.callback = callback;
        this.keyListener = keyListener;
        this.user = user;
    }

    @Override
    public void onChallenge(ChallengeInfo challengeInfo) {
        PcLogger.info("PCUsersManager", " -- Challenge from server successfully received");

        // The transaction is built on a new thread rather than the one that delivered the
        // challenge. Later steps post their results to the main thread themselves.
        new Thread(() ->
                composeTransaction(challengeInfo, keyListener, user, callback)
        ).start();
    }

    @Override
    public void error(PCError error, ApiError apiError) {
        PayControlSdk.runOnMainThread(() ->
                failRenew(callback, error, apiError));
    }

    private void composeTransaction(
            ChallengeInfo challengeInfo,
            KeyOperationListener keyProcessor,
            PCUser user,
            UserCallback callback
    ) {
        PcLogger.info("PCUsersManager", " -- STEP 2. Composing transaction...");

        final String requestId = UUID.randomUUID().toString();
        // Kept in RenewRequestCallback so the same bytes appended here are sent to the server in
        // hex.
        final byte[] randomBytes = RandomStringGenerator
                .generateRandomString(32).getBytes();

        byte[] binChallenge = CodecUtils.fromHex(challengeInfo.getChallenge());
        // The length is the challenge length plus the random length. For example, a
        // 64-hex-character challenge gives 32 bytes, and with 32 random bytes the transaction is
        // 64 bytes, challenge first.
        byte[] binTransaction = new byte[binChallenge.length + randomBytes.length];

        System.arraycopy(binChallenge, 0, binTransaction, 0, binChallenge.length);
        System.arraycopy(randomBytes, 0, binTransaction, binChallenge.length, randomBytes.length);

        final Transaction transaction = new Transaction();
        transaction.appendBinary(binTransaction);

        PcLogger.info("PCUsersManager", " -- Transaction composed");
        PcLogger.info("PCUsersManager",
                " -- STEP 3. Getting HMAC and signature, generating new key pair");

        keyProcessor.onSignRequest(
                user,
                transaction,
                requestId,
                new RenewRequestCallback(
                        this,
                        user,
                        randomBytes,
                        requestId,
                        callback
                )
        );
    }

    private static void failRenew(
            UserCallback callback,
            PCError error,
            ApiError apiError
    ) {
        // Passes the PCError when there is one, and otherwise the ApiError.
        callback.error(error == null ? apiError : error);
    }
}
