/*
 * Pairs a code with an optional charge for the line_items list that QuoteRequest sends, and
 * Jackson omits null fields, so a code-only item serializes with no charge key.
 */
package llc.sors.sdk.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Service code with an optional associated charge.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LineItem {
    @JsonProperty("code")
    private String code;

    @JsonProperty("charge")
    private Double charge;

    public LineItem() {
    }

    /**
     * In the code-only form, charge stays null and is not written.
     */
    public LineItem(String code) {
        this.code = code;
    }

    public LineItem(String code, Double charge) {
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
    public LineItem code(String code) {
        this.code = code;
        return this;
    }

    /**
     * Chained setters return this, so new LineItem().code(c).charge(12.5) matches new LineItem(c,
     * 12.5).
     */
    public LineItem charge(Double charge) {
        this.charge = charge;
        return this;
    }
}
