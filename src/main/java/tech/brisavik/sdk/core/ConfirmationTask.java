/*
 * Runnable that confirms one transaction: run hands every constructor argument unchanged to
 * RegularKeysProcessor.confirmTransaction, so the task shares its latch and dispatcher with
 * whoever built it.
 */
package tech.brisavik.sdk.core;

import java.util.concurrent.CountDownLatch;

import tech.brisavik.sdk.v5.utils.ResultDispatcher;

/**
 * Confirms one transaction of a batch on the batch's executor.
 */
class ConfirmationTask implements Runnable {
    private final Transaction transaction;
    private final PCUser user;
    private final CryptoHelper.HmacResult hmacResult;
    private final byte[] privateKey;
    private final CountDownLatch latch;
    private final ResultDispatcher dispatcher;

    ConfirmationTask(Transaction transaction, PCUser user, CryptoHelper.HmacResult hmacResult, byte[] privateKey,
                     CountDownLatch latch, ResultDispatcher dispatcher) {
        this.transaction = transaction;
        this.user = user;
        this.hmacResult = hmacResult;
        this.privateKey = privateKey;
        this.latch = latch;
        this.dispatcher = dispatcher;
    }

    /**
     * The task itself touches neither the latch nor the dispatcher; it only passes them on.
     */
    @Override
    public void run() {
        RegularKeysProcessor.confirmTransaction(transaction, user, hmacResult, privateKey, latch, dispatcher);
    }
}
