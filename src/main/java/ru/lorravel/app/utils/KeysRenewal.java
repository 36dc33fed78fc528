/*
 * Renews a user's keys only when they are close to expiry and no transactions are pending.
 * checkUserKeysExpiring checks the user synchronously. checkTransactionsCount then requests the
 * transaction list, and tryRenewKeys requests renewal only if that list is empty. Each branch here
 * ends in a single call to the caller's callback.
 */
package ru.lorravel.app.utils;

import ru.lorravel.app.mvvm.models.UserStatus;
import ru.lorravel.app.utils.interfaces.Logger;

import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.TransactionsManager;
import tech.brisavik.sdk.v5.utils.UserCallback;
import tech.brisavik.sdk.v5.utils.StringArrayListener;
import tech.brisavik.sdk.v5.utils.ApiError;
import tech.brisavik.sdk.core.PCUsersManager;

public class KeysRenewal implements Logger {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static KeysRenewal instance;

    public static KeysRenewal getInstance() {
        if (instance == null) {
            instance = new KeysRenewal();
        }
        return instance;
    }

    private KeysRenewal() {
    }

    /**
     * Receives the result of a renewal check: success only after renewal succeeded, error with a
     * reason in every other case, including keys that are not expiring.
     */
    public interface UserUpdateCallback {
        void success();

        void error(String errorMessage);
    }

    /**
     * The callback must be non-null. A null user, a user not ready to sign, or any status other
     * than EXPIRING ends in error with no further calls.
     */
    public void checkUserKeysExpiring(PCUser user, UserUpdateCallback callback) {
        if (user == null) {
            callback.error("Illegal argument");
            return;
        }
        if (!user.isReadyToSign()) {
            callback.error("User is not ready to sign");
            return;
        }
        // The status is derived from the user alone; the second argument is passed as null.
        UserStatus status = new UserStatus(user, null);
        if (status.getStatus() == UserStatus.Status.EXPIRING) {
            i("Keys are expiring, trying to renew");
            checkTransactionsCount(user, callback);
        } else {
            callback.error("Keys are not expiring");
        }
    }

    private void checkTransactionsCount(PCUser pcUser, UserUpdateCallback callback) {
        TransactionsManager.getTransactionList(pcUser, new StringArrayListener() {
            @Override
            public void success(String[] createdTransactionIDs) {
                // Renewal proceeds only on an empty list, so a single returned ID is enough to
                // block it.
                if (createdTransactionIDs.length == 0) {
                    tryRenewKeys(pcUser, callback);
                } else {
                    callback.error("User has unfinished transactions");
                }
            }

            @Override
            public void error(ApiError sdkError) {
                callback.error("Failed to load transactions: " + sdkError.getMessage());
            }
        });
    }

    private void tryRenewKeys(PCUser user, UserUpdateCallback callback) {
        PCUsersManager.renewUser(user, new UserCallback() {
            @Override
            public void success(PCUser pcUser) {
                KeysRenewal.this.i("Expiration date updated for the user " + user.getUserId());
                callback.success();
            }

            @Override
            public void error(tech.brisavik.sdk.v5.utils.SdkError sdkError) {
                // Reports the failure through the caller's callback with the error text appended.
                callback.error("Error renewing expiration date: " + sdkError.getMessage());
            }
        });
    }

}
