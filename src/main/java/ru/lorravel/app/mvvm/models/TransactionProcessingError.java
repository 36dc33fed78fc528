/*
 * Pairs a transaction with the SDK error tied to it. Both references are final, set once in the
 * constructor and read only through the getters.
 */
package ru.lorravel.app.mvvm.models;

import tech.brisavik.sdk.core.Transaction;
import tech.brisavik.sdk.v5.utils.SdkError;

public class TransactionProcessingError {
	private final Transaction transaction;
	private final SdkError error;

	public TransactionProcessingError(Transaction transaction, SdkError error) {
		this.transaction = transaction;
		this.error = error;
	}

	public SdkError getError() {
		return error;
	}

	public Transaction getTransaction() {
		return transaction;
	}

}
