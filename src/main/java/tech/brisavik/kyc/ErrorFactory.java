/*
 * Throws a new IncompatibleClassChangeError instead of returning the error object its signature
 * declares.
 */
package tech.brisavik.kyc;

public final class ErrorFactory {
    public static IncompatibleClassChangeError createIncompatibleChangeError() {
        throw new IncompatibleClassChangeError();
    }
}
