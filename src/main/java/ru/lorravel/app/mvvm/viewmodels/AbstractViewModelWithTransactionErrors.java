package ru.lorravel.app.mvvm.viewmodels;

import java.util.ArrayList;

import ru.lorravel.app.mvvm.models.OperationType;
import ru.lorravel.app.mvvm.models.TransactionProcessingError;

/**
 * Class with functionality for statistics after batch processing operation
 */
public abstract class AbstractViewModelWithTransactionErrors extends AbstractViewModelWithUser {

    //Array of transaction data with not found or errors for display to user
    protected ArrayList<TransactionProcessingError> mTransactionProcessingErrors;
    //The type of current operation, which will be processed
    protected OperationType mOperationType;

    /**
     * Subclasses report the successes here; the error list covers only the failures.
     */
    public abstract int getCountOfSuccessfullyProcessedTransactions();

    public OperationType getOperationType() {
        return mOperationType;
    }

    /**
     * Returns the field itself, so callers share the same list. It stays null until a subclass
     * assigns it.
     */
    public ArrayList<TransactionProcessingError> getTransactionProcessingErrors() {
        return mTransactionProcessingErrors;
    }
}
