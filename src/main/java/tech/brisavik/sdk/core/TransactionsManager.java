package tech.brisavik.sdk.core;

import java.util.List;

import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.v5.utils.ContextSuccessCallback;
import tech.brisavik.sdk.v5.utils.ExtendedCallback;
import tech.brisavik.sdk.v5.utils.KeyOperationListener;
import tech.brisavik.sdk.v5.utils.ListResultCallback;
import tech.brisavik.sdk.v5.utils.NextProgressListener;
import tech.brisavik.sdk.v5.utils.NextResultListener;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.ProgressCallback;
import tech.brisavik.sdk.v5.utils.ResultDispatcher;
import tech.brisavik.sdk.v5.utils.SdkError;
import tech.brisavik.sdk.v5.utils.StatusCallback;
import tech.brisavik.sdk.v5.utils.StringArrayListener;

/**
 * Transactions of a key: fetched from the server, confirmed or declined there, or confirmed and
 * declined offline with codes the user types in. A confirmation is the HMAC of the transaction
 * data under kHmac, truncated to the transaction's code length, and the ECDSA signature of the
 * same data when the key has a key pair.
 */
public final class TransactionsManager {
    /**
     * Reason sent with a declination the user made.
     */
    static final String DECLINE_REASON = "declined";

    private TransactionsManager() {
    }

    /**
     * A transaction from a server answer or deep link (JSON), or from QR text.
     */
    public static Transaction parseTransaction(String data) {
        if (data == null || !data.trim().startsWith("{")) {
            return new QrTransactionParser().parseTransaction(data);
        }
        return data.contains("\"answer\"") ? new TransactionAnswerParser().parseTransaction(data)
                : new TransactionParserImpl().parseTransaction(data);
    }

    public static void getTransactionList(PCUser user, StringArrayListener listener) {
        PayControlSdk.getInstance().eventSender.getTransactions(user, listener);
    }

    public static void getTransaction(PCUser user, String transactionId, ListResultCallback callback) {
        PayControlSdk.getInstance().eventSender.getTransactionData(user, transactionId, callback);
    }

    /**
     * Downloads the transaction's binary data.
     */
    public static void getTransactionInfo(PCUser user, Transaction transaction, ProgressCallback callback) {
        PayControlSdk.getInstance().eventSender.sendTransactionData(user, transaction, callback);
    }

    /**
     * Confirms one transaction on the server with the key's cached password. A failed request
     * hands back the confirmation, so it can be shown for offline confirmation.
     */
    public static void signTransaction(PCUser user, Transaction transaction, ExtendedCallback callback) {
        CallbackHolder holder = sign(user, transaction, null, null, false);
        if (holder.dataBlock != null) {
            PayControlSdk.runOnMainThread(() -> callback.error((PCError) holder.dataBlock, null, null));
            return;
        }
        PayControlSdk.getInstance().eventSender.confirmTransaction(user, transaction.id, holder.callback, user.scoringToken,
                new ContextSuccessCallback() {
                    @Override
                    public void success() {
                        callback.success();
                    }

                    @Override
                    public void error(PCError pcError, ApiError apiError) {
                        callback.error(pcError, apiError, holder.callback);
                    }
                });
    }

    /**
     * Declines one transaction on the server. A failed request hands back the declination, so it
     * can be shown for offline declination.
     */
    public static void declineTransaction(PCUser user, Transaction transaction, StatusCallback callback) {
        DeclinationResult result = declineOfflineInternal(user, transaction, null);
        if (result.dataBlock != null) {
            PayControlSdk.runOnMainThread(() -> callback.error((PCError) result.dataBlock, null, null));
            return;
        }
        PayControlSdk.getInstance().eventSender.declineTransaction(user, transaction.id, result.key,
                new ContextSuccessCallback() {
                    @Override
                    public void success() {
                        callback.success();
                    }

                    @Override
                    public void error(PCError pcError, ApiError apiError) {
                        callback.error(pcError, apiError, result.key);
                    }
                });
    }

    /**
     * Confirms the transactions with the keys that the listener unlocks. Online transactions are
     * then sent to the server, with the scoring session when there is one and, for those that ask
     * for an extended check, the auth handler's data; each result, with its confirmation or error,
     * goes to the listener.
     */
    public static void signTransactions(PCUser user, List<Transaction> transactions, KeyOperationListener keys,
                                        ScoringSettings scoring, AuthHandler authHandler, NextResultListener listener) {
        String session = scoring == null ? null : scoring.getSessionToken();
        new Thread(() -> keys.onKeysReady(user, transactions, null, new ResultDispatcher() {
            @Override
            public void onResultReady(CallbackHolder holder) {
                if (holder.dataBlock != null || holder.payload.mode == Transaction.Mode.Offline) {
                    PayControlSdk.runOnMainThread(() -> listener.onNextResult(holder));
                    return;
                }
                ContextSuccessCallback sender = resultSender(holder, () -> listener.onNextResult(holder));
                if (authHandler != null && holder.payload.ready) {
                    PayControlSdk.getInstance().eventSender.makePayment(user, holder.payload.id, holder.callback,
                            authHandler, session, sender);
                } else {
                    PayControlSdk.getInstance().eventSender.confirmTransaction(user, holder.payload.id, holder.callback,
                            session, sender);
                }
            }

            @Override
            public void onProgressResult(DeclinationResult res) {
            }

            @Override
            public void error(SdkError error) {
                listener.error(error);
            }
        })).start();
    }

    /**
     * Declines the transactions with the keys that the listener unlocks, as signTransactions
     * confirms them.
     */
    public static void decline(PCUser user, List<Transaction> transactions, KeyOperationListener keys,
                               NextProgressListener listener) {
        new Thread(() -> keys.onKeysReady(user, null, transactions, new ResultDispatcher() {
            @Override
            public void onProgressResult(DeclinationResult result) {
                if (result.dataBlock != null || result.payload.mode == Transaction.Mode.Offline) {
                    PayControlSdk.runOnMainThread(() -> listener.onNextResult(result));
                    return;
                }
                PayControlSdk.getInstance().eventSender.declineTransaction(user, result.payload.id, result.key,
                        resultSender(result, () -> listener.onNextResult(result)));
            }

            @Override
            public void onResultReady(CallbackHolder holder) {
            }

            @Override
            public void error(SdkError error) {
                listener.error(error);
            }
        })).start();
    }

    private static ContextSuccessCallback resultSender(OperationResult result, Runnable deliver) {
        return new ContextSuccessCallback() {
            @Override
            public void success() {
                deliver.run();
            }

            @Override
            public void error(PCError pcError, ApiError apiError) {
                result.dataBlock = apiError != null ? apiError : pcError;
                deliver.run();
            }
        };
    }

    /**
     * The confirmation to show for offline confirmation; null when the key can't sign now (locked
     * or expired).
     */
    public static ByteCallback confirmOffline(PCUser user, Transaction transaction) {
        return sign(user, transaction, null, null, false).callback;
    }

    /**
     * The declination to show for offline declination; null when the key can't sign now.
     */
    public static DeclineInfo declineOffline(PCUser user, Transaction transaction) {
        return declineOfflineInternal(user, transaction, null).key;
    }

    /**
     * Computes the confirmation of a transaction. kHmac and privateKey are the decrypted keys,
     * or null to have the user decrypt them with its cached password.
     */
    static CallbackHolder sign(PCUser user, Transaction transaction, byte[] kHmac, byte[] privateKey, boolean flag) {
        CallbackHolder holder = new CallbackHolder();
        holder.payload = transaction;
        int state = SyncTimeUtils.checkStatus(user); // unlocked, and the key not expired
        if (state != 0) {
            holder.dataBlock = new PCError(state);
            return holder;
        }
        long time = SyncTimeUtils.controller.getCorrectedTimeSeconds();
        CryptoHelper.HmacResult hmac = PCUsersManager.makeSignRequest(user, transaction, time, kHmac);
        if (hmac == null || hmac.error != null) {
            holder.dataBlock = hmac == null ? new PCError(13) : hmac.error;
            return holder;
        }
        ByteCallback confirmation = new ByteCallback();
        confirmation.hmac = CodecUtils.toHex(hmac.data);
        confirmation.confirmCode = CryptoHelper.truncate(hmac.data, transaction.amount);
        if (user.publicKey != null) {
            CryptoHelper.HmacResult signature = user.signWithProvider(transaction, time, privateKey, flag);
            if (signature.error != null) {
                holder.dataBlock = signature.error;
                return holder;
            }
            confirmation.signature = CodecUtils.toHex(signature.data);
        }
        holder.callback = confirmation;
        return holder;
    }

    /**
     * Computes the declination of a transaction: its decline code is the truncated HMAC of the
     * transaction data with the decline reason.
     */
    static DeclinationResult declineOfflineInternal(PCUser user, Transaction transaction, byte[] kHmac) {
        DeclinationResult result = new DeclinationResult();
        result.payload = transaction;
        int state = SyncTimeUtils.checkStatus(user);
        if (state != 0) {
            result.dataBlock = new PCError(state);
            return result;
        }
        CryptoHelper.HmacResult hmac = PCUsersManager.makeSignRequestWithString(user, transaction, DECLINE_REASON,
                SyncTimeUtils.controller.getCorrectedTimeSeconds(), kHmac);
        if (hmac == null || hmac.error != null) {
            result.dataBlock = hmac == null ? new PCError(13) : hmac.error;
            return result;
        }
        result.key = new DeclineInfo();
        result.key.reason = DECLINE_REASON;
        result.key.code = CryptoHelper.truncate(hmac.data, transaction.amount);
        return result;
    }
}
