/*
 * Receives three key steps, each with a PCUser: onKeysReady gets revoke and emergency Transaction
 * lists plus a ResultDispatcher; onSignRequest gets a Transaction, text and a DataCallback;
 * onBytesReady gets a KeyPairCallback to answer through.
 */
package tech.brisavik.sdk.v5.utils;

import java.util.List;

import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.Transaction;

public interface KeyOperationListener {
    void onKeysReady(PCUser user, List<Transaction> revokes, List<Transaction> emergency, ResultDispatcher dispatcher);

    void onSignRequest(PCUser user, Transaction transaction, String text, DataCallback callback);

    void onBytesReady(PCUser user, KeyPairCallback dispatcher);
}
