package ru.lorravel.app.utils;

import ru.lorravel.app.mvvm.models.UserStatus;
import ru.lorravel.app.utils.interfaces.Logger;

import tech.brisavik.sdk.core.g2_2;
import tech.brisavik.sdk.core.u1_2;
import tech.brisavik.sdk.v5.utils.d0_2;
import tech.brisavik.sdk.v5.utils.t_2;
import tech.brisavik.sdk.v5.utils.z_2;
import tech.brisavik.sdk.core.v2_2;

/**
 * Renews key expiration for a user whose keys are about to expire. Every outcome is reported
 * through UserUpdateCallback, never as a return value.
 */
public class KeysRenewal implements Logger {
    private static KeysRenewal instance;

    public static KeysRenewal getInstance() {
        if (instance == null) {
            instance = new KeysRenewal();
        }
        return instance;
    }

    private KeysRenewal() {
    }

    public interface UserUpdateCallback {
        void success();

        void error(String errorMessage);
    }

    /**
     * callback must not be null; it is called even when user is null. Renewal is attempted only
     * when the status is EXPIRING.
     */
    public void checkUserKeysExpiring(g2_2 user, UserUpdateCallback callback) {
        if (user == null) {
            callback.error("Illegal argument");
            return;
        }
        if (!user.b0()) {
            callback.error("User is not ready to sign");
            return;
        }
        UserStatus status = new UserStatus(user, null);
        if (status.getStatus() == UserStatus.Status.EXPIRING) {
            i("Keys are expiring, trying to renew");
            checkTransactionsCount(user, callback);
        } else {
            callback.error("Keys are not expiring");
        }
    }

    /**
     * Renewal goes ahead only when the returned array of transaction IDs is empty; any listed
     * transaction stops it with an error.
     */
    private void checkTransactionsCount(g2_2 pcUser, UserUpdateCallback callback) {
        u1_2.q(pcUser, new t_2() {
            @Override
            public void success(String[] createdTransactionIDs) {
                if (createdTransactionIDs.length == 0) {
                    tryRenewKeys(pcUser, callback);
                } else {
                    callback.error("User has unfinished transactions");
                }
            }

            @Override
            public void error(z_2 sdkError) {
                callback.error("Failed to load transactions: " + sdkError.getMessage());
            }
        });
    }

    /**
     * The success handler here ignores the user object it receives.
     */
    private void tryRenewKeys(g2_2 user, UserUpdateCallback callback) {
        v2_2.X(user, new d0_2() {
            @Override
            public void success(g2_2 pcUser) {
                KeysRenewal.this.i("Expiration date updated for the user " + ru.lorravel.app.R());
                callback.success();
            }

            @Override
            public void error(tech.brisavik.sdk.v5.utils.a_2 sdkError) {
                callback.error("Error renewing expiration date: " + sdkError.getMessage());
            }
        });
    }

}
