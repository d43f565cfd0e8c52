package llc.sors.sdk.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Error body returned by the SORS Pricing API with a non-2xx status.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorResponse {
    /**
     * Machine-readable error code, e.g. "VALIDATION_ERROR"; null when the body has none.
     */
    @JsonProperty("code")
    private String code;

    /**
     * Human-readable description of the error; null when the body has none.
     */
    @JsonProperty("error")
    private String error;

    public ErrorResponse() {
    }

    public String getCode() {
        return code;
    }

    public String getError() {
        return error;
    }
}
