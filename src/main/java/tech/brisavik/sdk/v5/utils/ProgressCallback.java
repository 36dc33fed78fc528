/*
 * onProgressChanged does nothing by default, so implementers need only write success(Transaction)
 * and the error method.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.Transaction;

public interface ProgressCallback extends ErrorWithContextCallback {
    default void onProgressChanged(int processed, int total) {
    }

    void success(Transaction results);
}
