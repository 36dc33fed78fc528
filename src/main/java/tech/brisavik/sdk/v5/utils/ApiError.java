package tech.brisavik.sdk.v5.utils;

/**
 * Error of a server request. The type says what went wrong on the SDK's side (1 no network,
 * 2 server unavailable, 3 nothing to do, 4 no server address, 6 key already registered,
 * 7 not supported, 9 bad answer, 10 no binary data, 11 no API version, 12 interrupted,
 * 14 no valid licence, 15 already confirmed, 16 declined, 17 cancelled, 18 timed out,
 * 19 SDK not initialised). An error the server reported carries its HTTP status and the
 * error_code and error_message of its answer.
 */
public class ApiError extends SdkError {
    private static final String[] MESSAGES = {
            "",
            "No network connection",
            "The server is unavailable or did not answer in time",
            "The request was not performed",
            "The key has no server address",
            "",
            "The key is already registered",
            "The operation is not supported by the server",
            "",
            "The server answer has a wrong format",
            "The transaction has no binary data",
            "The server API version could not be determined",
            "The request was interrupted",
            "",
            "No valid licence",
            "The transaction is already confirmed",
            "The transaction is declined",
            "The transaction is cancelled",
            "The transaction timed out",
            "The SDK is not initialised",
    };

    private int statusCode;
    private int errorCode;
    private String message;

    public ApiError(int type) {
        super(type);
        this.message = type >= 0 && type < MESSAGES.length ? MESSAGES[type] : "";
    }

    /**
     * Error reported by the server: its HTTP status, error code and message.
     */
    public ApiError(int statusCode, int errorCode, String message) {
        super(0);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ApiError{type=" + getType() + ", status=" + statusCode + ", code=" + errorCode + ", message=" + message + "}";
    }

    /**
     * The server's error codes that the SDK and the app tell apart.
     */
    public enum ErrorCode {
        TRANSACTION_STATUS_INVALID(210),
        USER_IS_BLOCKED(220),
        USER_IS_DELETED(221),
        PUBKEY_IS_EMPTY(230),
        PUBKEY_IS_NOT_EMPTY(231),
        PASSWORD_INCORRECT(240),
        ACTIVATION_CODE_INCORRECT(241),
        REMOTE_UPDATE_ERROR(250),
        NO_PKI_SETTINGS_DEFINED(260),
        NO_CERT_REQUEST(261);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public int getValue() {
            return code;
        }
    }
}
