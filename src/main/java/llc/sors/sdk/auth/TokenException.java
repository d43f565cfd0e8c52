/*
 * Carries a token failure's message plus optional HTTP status, OAuth error code and description,
 * which the providers fill from a non-200 response body or set themselves for local failures.
 */
package llc.sors.sdk.auth;

/**
 * Exception thrown when token operations fail.
 *
 * Includes HTTP status code, error code, and error description from OAuth response.
 */
public class TokenException extends Exception {
    private final int httpStatus;
    private final String errorCode;
    private final String errorDescription;

    public TokenException(String message, Throwable cause) {
        super(message, cause);
        // Status 0 marks failures with no HTTP response, such as timeouts, I/O errors or
        // interrupts.
        this.httpStatus = 0;
        this.errorCode = null;
        this.errorDescription = null;
    }

    public TokenException(String message, int httpStatus, String errorCode, String errorDescription) {
        super(message);
        this.httpStatus = httpStatus;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    /**
     * Null when a non-200 body was not JSON or had no "error" field.
     */
    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
