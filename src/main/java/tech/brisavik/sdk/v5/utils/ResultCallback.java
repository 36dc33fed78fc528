/*
 * Delivers an Operation with its CallbackHolder and DeclinationResult lists in one result call, or
 * an SdkError, plus TaskCallback's task hooks.
 */
package tech.brisavik.sdk.v5.utils;

import java.util.List;

import tech.brisavik.sdk.core.CallbackHolder;
import tech.brisavik.sdk.core.DeclinationResult;
import tech.brisavik.sdk.core.Operation;

public interface ResultCallback extends TaskCallback {
    void result(Operation operation, List<CallbackHolder> callbacks, List<DeclinationResult> declinationResults);
    void error(SdkError error);
}
