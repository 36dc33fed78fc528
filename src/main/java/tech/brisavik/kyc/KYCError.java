package tech.brisavik.kyc;

import tech.brisavik.sdk.v5.utils.SdkError;

public class KYCError extends SdkError {
    /**
     * Type codes passed to SdkError and read back through getType in getMessage.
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
     * Leaves errorCode at 0 and errorMessage at null.
     */
    KYCError(int what) {
        super(what);
    }
    /**
     * The only constructor that sets the code and message; getMessage's NETWORK_ERROR branch
     * switches on this code.
     */
    KYCError(int what, int code, String message) {
        super(what);
        errorCode=code;
        errorMessage=message;
    }

    /**
     * Keeps the cause so its message can be returned for CAUGHT_UNEXPECTED_EXCEPTION.
     */
    KYCError(Throwable t) {
        super(CAUGHT_UNEXPECTED_EXCEPTION);
        throwable=t;
    }

    /**
     * Returns 0 unless the three-argument constructor was used.
     */
    public int getErrorCode() {
        return errorCode;
    }
    /**
     * Returns null unless the three-argument constructor was used.
     */
    public String getErrorMessage() {
        return errorMessage;
    }


    // Only CAUGHT_UNEXPECTED_EXCEPTION yields a message; every other type throws.
    @Override
    public String getMessage() {
        switch(getType()) {
            case CAUGHT_UNEXPECTED_EXCEPTION:
                // A KYCError built without a throwable returns null here.
                return throwable!=null? throwable.getMessage() : null;
            case INVALID_SESSION_DATA:
                KYC.getInstance().getPCSDK();
                ErrorFactory.createError();
                throw null;
            case KEY_PAIR_NOT_GENERATED:
                KYC.getInstance().getPCSDK();
                ErrorFactory.createError();
                throw null;
            case CRYPTOGRAPHIC_OPERATION_FAILED:
                KYC.getInstance().getPCSDK();
                ErrorFactory.createError();
                throw null;
            case INAPPROPRIATE_DATA_TO_UPLOAD:
                KYC.getInstance().getPCSDK();
                ErrorFactory.createError();
                throw null;
            case OPERATION_NOT_SUPPORTED:
                KYC.getInstance().getPCSDK();
                ErrorFactory.createError();
                throw null;
            case CANNOT_IMPORT_PCUSER:
                KYC.getInstance().getPCSDK();
                ErrorFactory.createError();
                throw null;
            case NO_INTERNET_CONNECTION:
                KYC.getInstance().getPCSDK();
                ErrorFactory.createError();
                throw null;
            case CANNOT_PARSE_RESPONSE:
                KYC.getInstance().getPCSDK();
                ErrorFactory.createError();
                throw null;
            case UNEXPECTED_RESPONSE_FORMAT:
                KYC.getInstance().getPCSDK();
                ErrorFactory.createError();
                throw null;
            case NETWORK_ERROR:
                // Codes 404, 500, 503 and 504 are singled out; any other code falls through to the
                // shared NETWORK_ERROR steps below.
                switch (errorCode) {
                    case 404:
                        KYC.getInstance().getPCSDK();
                        ErrorFactory.createError();
                        throw null;
                    case 500:
                        KYC.getInstance().getPCSDK();
                        ErrorFactory.createError();
                        throw null;
                    case 503:
                        KYC.getInstance().getPCSDK();
                        ErrorFactory.createError();
                        throw null;
                    case 504:
                        KYC.getInstance().getPCSDK();
                        ErrorFactory.createError();
                        throw null;
                }
                KYC.getInstance().getPCSDK();
                ErrorFactory.createError();
                throw null;
            case SERVICE_ERROR:
                KYC.getInstance().getPCSDK();
                ErrorFactory.createError();
                throw null;

            // Also covers OK and any type outside the listed constants.
            default:
                KYC.getInstance().getPCSDK();
                ErrorFactory.createError();
                throw null;
        }

    }

}
