/*
 * Delivers one Transaction on success or an ApiError, plus TaskCallback's task hooks.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.Transaction;

public interface ListResultCallback extends TaskCallback {
    void success(Transaction results);
    void error(ApiError error);
}
