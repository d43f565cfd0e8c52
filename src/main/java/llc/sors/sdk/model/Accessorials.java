/*
 * Holds yes/no service flags that Jackson writes under snake_case keys, skipping any that are
 * null, so a flag left unset is absent from the JSON rather than false. Callers fill it through
 * the constructors, plain setters or chained setters, and QuoteRequest keeps separate instances
 * for origin and destination.
 */
package llc.sors.sdk.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Accessorial services associated with a shipment.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Accessorials {
    /**
     * Boxed Boolean gives three states: null (key omitted), true and false (both written).
     */
    @JsonProperty("residential")
    private Boolean residential;

    @JsonProperty("liftgate")
    private Boolean liftgate;

    @JsonProperty("limited_access")
    private Boolean limitedAccess;

    @JsonProperty("guaranteed")
    private Boolean guaranteed;

    public Accessorials() {
    }

    /**
     * Sets only these two flags; limitedAccess and guaranteed stay null and are left out of the
     * serialized object.
     */
    public Accessorials(Boolean residential, Boolean liftgate) {
        this.residential = residential;
        this.liftgate = liftgate;
    }

    public Boolean getResidential() {
        return residential;
    }

    public void setResidential(Boolean residential) {
        this.residential = residential;
    }

    public Boolean getLiftgate() {
        return liftgate;
    }

    public void setLiftgate(Boolean liftgate) {
        this.liftgate = liftgate;
    }

    public Boolean getLimitedAccess() {
        return limitedAccess;
    }

    public void setLimitedAccess(Boolean limitedAccess) {
        this.limitedAccess = limitedAccess;
    }

    public Boolean getGuaranteed() {
        return guaranteed;
    }

    public void setGuaranteed(Boolean guaranteed) {
        this.guaranteed = guaranteed;
    }

    // Builder-style setters
    public Accessorials residential(Boolean residential) {
        // Returns this so calls chain, e.g. new Accessorials().liftgate(true).guaranteed(false)
        // serializes as {"liftgate":true,"guaranteed":false}.
        this.residential = residential;
        return this;
    }

    public Accessorials liftgate(Boolean liftgate) {
        this.liftgate = liftgate;
        return this;
    }

    public Accessorials limitedAccess(Boolean limitedAccess) {
        this.limitedAccess = limitedAccess;
        return this;
    }

    public Accessorials guaranteed(Boolean guaranteed) {
        this.guaranteed = guaranteed;
        return this;
    }
}
