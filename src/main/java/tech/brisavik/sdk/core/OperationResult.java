/*
 * Abstract base for operation results: subclasses fill the protected transaction payload and
 * SdkError, and callers read them through the two getters.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.SdkError;

public abstract class OperationResult {
    protected Transaction payload;

    protected SdkError dataBlock;

    protected OperationResult() {
    }

    public SdkError getDataBlock() {
        return dataBlock;
    }

    public Transaction getPayload() {
        return payload;
    }
}
