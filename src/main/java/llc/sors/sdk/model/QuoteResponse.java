/*
 * Receives a quote result that Jackson reads from snake_case JSON keys. Identifiers, zips and the
 * creation time stay plain strings, and the totals are boxed numbers that remain null when their
 * key is missing. Rate, unadjusted rate, line items and timings are kept as raw JsonNode trees, so
 * whatever shape the response carries is retained. The two AsDouble helpers turn a numeric rate
 * node into a Double and give null otherwise.
 */
package llc.sors.sdk.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Response model for freight quotes.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QuoteResponse {
    @JsonProperty("shipment_id")
    private String shipmentId;

    @JsonProperty("quote_id")
    private String quoteId;

    /**
     * Kept as the text received, with no date parsing, so callers parse it in whatever format the
     * response uses.
     */
    @JsonProperty("created_at")
    private String createdAt;

    @JsonProperty("origin_zip")
    private String originZip;

    @JsonProperty("dest_zip")
    private String destZip;

    @JsonProperty("total_weight")
    private Double totalWeight;

    @JsonProperty("total_cube")
    private Double totalCube;

    @JsonProperty("total_pieces")
    private Integer totalPieces;

    /**
     * Typed as JsonNode rather than Double so an object or text value still deserializes;
     * getRateAsDouble extracts the number.
     */
    @JsonProperty("rate")
    private JsonNode rate;

    @JsonProperty("unadjusted_rate")
    private JsonNode unadjustedRate;

    /**
     * A raw tree rather than a list of LineItem, so callers walk it with the JsonNode API.
     */
    @JsonProperty("line_items")
    private JsonNode lineItems;

    @JsonProperty("timings")
    private JsonNode timings;

    public String getShipmentId() {
        return shipmentId;
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public String getQuoteId() {
        return quoteId;
    }

    public void setQuoteId(String quoteId) {
        this.quoteId = quoteId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getOriginZip() {
        return originZip;
    }

    public void setOriginZip(String originZip) {
        this.originZip = originZip;
    }

    public String getDestZip() {
        return destZip;
    }

    public void setDestZip(String destZip) {
        this.destZip = destZip;
    }

    public Double getTotalWeight() {
        return totalWeight;
    }

    public void setTotalWeight(Double totalWeight) {
        this.totalWeight = totalWeight;
    }

    public Double getTotalCube() {
        return totalCube;
    }

    public void setTotalCube(Double totalCube) {
        this.totalCube = totalCube;
    }

    public Integer getTotalPieces() {
        return totalPieces;
    }

    public void setTotalPieces(Integer totalPieces) {
        this.totalPieces = totalPieces;
    }

    public JsonNode getRate() {
        return rate;
    }

    public void setRate(JsonNode rate) {
        this.rate = rate;
    }

    /**
     * Get rate as a Double, or null if it is not numeric.
     */
    public Double getRateAsDouble() {
        // Only numeric nodes convert: 125 gives 125.0 and 125.5 gives 125.5, while text such as
        // "125.5", an object, a JSON null or a missing key all give null.
        if (rate != null && rate.isNumber()) {
            return rate.asDouble();
        }
        return null;
    }

    public JsonNode getUnadjustedRate() {
        return unadjustedRate;
    }

    public void setUnadjustedRate(JsonNode unadjustedRate) {
        this.unadjustedRate = unadjustedRate;
    }

    /**
     * Get unadjusted rate as Double, or null if it is not numeric.
     */
    public Double getUnadjustedRateAsDouble() {
        // Same rule as getRateAsDouble, applied to unadjusted_rate.
        if (unadjustedRate != null && unadjustedRate.isNumber()) {
            return unadjustedRate.asDouble();
        }
        return null;
    }

    public JsonNode getLineItems() {
        return lineItems;
    }

    public void setLineItems(JsonNode lineItems) {
        this.lineItems = lineItems;
    }

    public JsonNode getTimings() {
        return timings;
    }

    public void setTimings(JsonNode timings) {
        this.timings = timings;
    }
}
