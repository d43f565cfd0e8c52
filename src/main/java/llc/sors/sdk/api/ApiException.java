package llc.sors.sdk.api;

import llc.sors.sdk.model.ErrorResponse;

/**
 * Exception thrown when a SORS Pricing API call fails.
 *
 * Includes the HTTP status, an error code, the client request ID and the parsed error body.
 */
public class ApiException extends Exception {
    private final int httpStatus;
    private final String code;
    private final String requestId;
    private final ErrorResponse errorResponse;

    /**
     * httpStatus is 0 when no HTTP exchange took place; errorResponse is null when the error body
     * is absent or could not be parsed.
     */
    public ApiException(int httpStatus, String code, String message, String requestId, ErrorResponse errorResponse) {
        super(message);
        this.httpStatus = httpStatus;
        this.code = code;
        this.requestId = requestId;
        this.errorResponse = errorResponse;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getCode() {
        return code;
    }

    public String getRequestId() {
        return requestId;
    }

    public ErrorResponse getErrorResponse() {
        return errorResponse;
    }
}
