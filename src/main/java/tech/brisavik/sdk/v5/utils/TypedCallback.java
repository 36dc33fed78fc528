/*
 * Delivers an Operation on success or an ApiError, plus TaskCallback's task hooks.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.Operation;

public interface TypedCallback extends TaskCallback {
    void success(Operation model);
    void error(ApiError error);
}
