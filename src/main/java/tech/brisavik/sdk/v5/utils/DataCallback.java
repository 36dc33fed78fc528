/*
 * Delivers a TransactionDataBase through onResult or an SdkError; it has no TaskCallback hooks.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.TransactionDataBase;

public interface DataCallback {
    void onResult(TransactionDataBase data);
    void error(SdkError error);
}
