/*
 * Carries a carrier id, a transit day count and a cost as one element of the carrier_candidates
 * list in QuoteRequest, and Jackson leaves null fields out of the JSON it writes.
 */
package llc.sors.sdk.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Carrier candidate for optimization.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CarrierCandidate {
    @JsonProperty("carrier_id")
    private String carrierId;

    @JsonProperty("transit_days")
    private Integer transitDays;

    @JsonProperty("cost")
    private Double cost;

    public CarrierCandidate() {
    }

    /**
     * Stores the three values as given, with no range checks, and a null argument leaves that key
     * out of the serialized object.
     */
    public CarrierCandidate(String carrierId, Integer transitDays, Double cost) {
        this.carrierId = carrierId;
        this.transitDays = transitDays;
        this.cost = cost;
    }

    public String getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(String carrierId) {
        this.carrierId = carrierId;
    }

    public Integer getTransitDays() {
        return transitDays;
    }

    public void setTransitDays(Integer transitDays) {
        this.transitDays = transitDays;
    }

    public Double getCost() {
        return cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }
}
