package tech.brisavik.sdk.core;

/**
 * A transaction's confirmation: its confirm code and signature, as sent to the server or shown
 * for offline confirmation.
 */
public class ByteCallback {
    protected String confirmCode;
    protected String signature;
    protected String hmac;

    public String getConfirmCode() {
        return confirmCode;
    }

    public String getCode() {
        return confirmCode;
    }

    public String getSignature() {
        return signature;
    }
}
