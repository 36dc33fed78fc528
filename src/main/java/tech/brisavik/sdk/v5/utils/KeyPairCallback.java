/*
 * Receives a byte array through onBytes or an SdkError; it has no task hooks.
 */
package tech.brisavik.sdk.v5.utils;

public interface KeyPairCallback {
    void onBytes(byte [] bytes);
    void error(SdkError ex);
}
