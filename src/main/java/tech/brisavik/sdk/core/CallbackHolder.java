/*
 * Holds a byte callback as the payload of an operation result.
 */
package tech.brisavik.sdk.core;

public final class CallbackHolder extends OperationResult {
    protected ByteCallback callback;

    public ByteCallback getCallback() {
        return callback;
    }

}
