package llc.sors.sdk.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Service code with an optional associated charge.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EvaCode {
    @JsonProperty("code")
    private String code;

    /**
     * Boxed so a missing charge stays null rather than reading as 0.0.
     */
    @JsonProperty("charge")
    private Double charge;

    public EvaCode() {
    }

    /**
     * Leaves charge null, so only "code" appears in the serialized JSON.
     */
    public EvaCode(String code) {
        this.code = code;
    }

    public EvaCode(String code, Double charge) {
        this.code = code;
        this.charge = charge;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Double getCharge() {
        return charge;
    }

    public void setCharge(Double charge) {
        this.charge = charge;
    }

    // Builder-style setters
    public EvaCode code(String code) {
        this.code = code;
        return this;
    }

    public EvaCode charge(Double charge) {
        this.charge = charge;
        return this;
    }
}
