/*
 * KYC error whose kind is one of the integer constants handed to the SdkError superclass. A
 * constructor can record only a kind, can add a server code and message, or can wrap a Throwable
 * as CAUGHT_UNEXPECTED_EXCEPTION. The code and message feed the NETWORK_ERROR and SERVICE_ERROR
 * text. getMessage switches on the kind reported by getType to build readable text.
 */
package tech.brisavik.kyc;

import tech.brisavik.sdk.v5.utils.SdkError;

public class KYCError extends SdkError {
    /**
     * OK has no case in getMessage, so an OK error falls through to the default Unexpected error
     * text.
     */
    public static final int OK=0,
            CAUGHT_UNEXPECTED_EXCEPTION=1,
            INVALID_SESSION_DATA=2,
            KEY_PAIR_NOT_GENERATED=3,
            CRYPTOGRAPHIC_OPERATION_FAILED=4,
            INAPPROPRIATE_DATA_TO_UPLOAD=5,
            OPERATION_NOT_SUPPORTED=6,
            CANNOT_IMPORT_PCUSER=7,
            NO_INTERNET_CONNECTION=8,
            CANNOT_PARSE_RESPONSE=9,
            UNEXPECTED_RESPONSE_FORMAT=10,
            NETWORK_ERROR=11,
            SERVICE_ERROR=12;

    private Throwable throwable;
    private int errorCode;
    private String errorMessage;

    /**
     * errorCode stays 0 and errorMessage stays null here, so a NETWORK_ERROR built this way reads
     * Network error (0).
     */
    KYCError(int what) {
        super(what);
    }
    KYCError(int what, int code, String message) {
        super(what);
        errorCode=code;
        errorMessage=message;
    }

    /**
     * The Throwable is kept only for its message. getMessage returns null when t is null or
     * carries no message.
     */
    KYCError(Throwable t) {
        super(CAUGHT_UNEXPECTED_EXCEPTION);
        throwable=t;
    }

    public int getErrorCode() {
        return errorCode;
    }
    public String getErrorMessage() {
        return errorMessage;
    }


    @Override
    public String getMessage() {
        switch(getType()) {
            case CAUGHT_UNEXPECTED_EXCEPTION:
                return throwable!=null? throwable.getMessage() : null;
            case INVALID_SESSION_DATA:
                return "Invalid KYC session data";
            case KEY_PAIR_NOT_GENERATED:
                return "Cannot generate the session key pair";
            case CRYPTOGRAPHIC_OPERATION_FAILED:
                return "Cryptographic operation failed";
            case INAPPROPRIATE_DATA_TO_UPLOAD:
                return "This data is not required for the session";
            case OPERATION_NOT_SUPPORTED:
                return "Operation is not supported";
            case CANNOT_IMPORT_PCUSER:
                return "Cannot import the key";
            case NO_INTERNET_CONNECTION:
                return "No internet connection";
            case CANNOT_PARSE_RESPONSE:
                return "Cannot parse the server response";
            case UNEXPECTED_RESPONSE_FORMAT:
                return "Unexpected server response format";
            case NETWORK_ERROR:
                // Codes 404, 500, 503 and 504 are singled out; any other code gets the shared
                // NETWORK_ERROR message below.
                switch (errorCode) {
                    case 404:
                        return "Not found on the server (404)";
                    case 500:
                        return "Internal server error (500)";
                    case 503:
                        return "Service unavailable (503)";
                    case 504:
                        return "Gateway timeout (504)";
                }
                // Example: code 502 is not singled out and yields Network error (502).
                return "Network error (" + errorCode + ")";
            case SERVICE_ERROR:
                // Example: code 7 with message bad gives Service error 7: bad. With a null message
                // the colon part is dropped.
                return "Service error " + errorCode + (errorMessage != null ? ": " + errorMessage : "");

            default:
                return "Unexpected error";
        }

    }

}
