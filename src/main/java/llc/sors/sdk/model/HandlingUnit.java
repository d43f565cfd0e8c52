package llc.sors.sdk.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Handling unit of a shipment: pieces with their weight in pounds and dimensions in inches.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HandlingUnit {
    /**
     * Boxed types let each field be null, and NON_NULL then drops it from the JSON instead of
     * sending 0.
     */
    @JsonProperty("pieces")
    private Integer pieces;

    @JsonProperty("weight")
    private Double weight;

    @JsonProperty("length")
    private Double length;

    @JsonProperty("width")
    private Double width;

    @JsonProperty("height")
    private Double height;

    public HandlingUnit() {
    }

    /**
     * No values are checked; nulls are stored as given.
     */
    public HandlingUnit(Integer pieces, Double weight, Double length, Double width, Double height) {
        this.pieces = pieces;
        this.weight = weight;
        this.length = length;
        this.width = width;
        this.height = height;
    }

    public Integer getPieces() {
        return pieces;
    }

    public void setPieces(Integer pieces) {
        this.pieces = pieces;
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public Double getLength() {
        return length;
    }

    public void setLength(Double length) {
        this.length = length;
    }

    public Double getWidth() {
        return width;
    }

    public void setWidth(Double width) {
        this.width = width;
    }

    public Double getHeight() {
        return height;
    }

    public void setHeight(Double height) {
        this.height = height;
    }
}
