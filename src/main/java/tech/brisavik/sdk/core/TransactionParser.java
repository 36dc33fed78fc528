package tech.brisavik.sdk.core;

/**
 * Turns transaction JSON into a Transaction and returns null on failure.
 */
interface TransactionParser {
    /**
     * Parses JSON and creates {@link Transaction}
     *
     * @param data JSON string to parse
     * @return created {@link Transaction} object if succeeded, NULL otherwise
     */
    Transaction parseTransaction(String data);
}
