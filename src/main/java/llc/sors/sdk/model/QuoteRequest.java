/*
 * Builds the JSON body of a quote request, with Jackson writing each field under its snake_case
 * key and skipping fields that are null. Callers start from the constructors or basic(), then fill
 * fields with plain setters or with chained methods that return this, and the add methods append
 * to the handling unit, line item and accessorial code lists. The handling unit list starts empty
 * rather than null, so it is sent as an empty array unless replaced, while every other list stays
 * null and is omitted until set. Nested Accessorials, CarrierCandidate and LineItem objects are
 * serialized inside this body under their own null-skipping rules.
 */
package llc.sors.sdk.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Request model for freight quotes.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QuoteRequest {
    /**
     * Zips are plain strings with no format check, and keeping them as String preserves leading
     * zeros.
     */
    @JsonProperty("origin_zip")
    private String originZip;

    @JsonProperty("dest_zip")
    private String destZip;

    /**
     * The no-arg constructor creates this list empty, and addHandlingUnit depends on that. The
     * setter and handlingUnits(...) store the caller's list itself, so later changes to that list
     * show up in the request.
     */
    @JsonProperty("handling_units")
    private List<HandlingUnit> handlingUnits;

    /**
     * The Java name and the wire name differ: this is sent as origin_acc, and the destination
     * field as dest_acc. Renaming the Java field leaves the JSON key unchanged, while editing the
     * annotation changes it.
     */
    @JsonProperty("origin_acc")
    private Accessorials originAccessorials;

    @JsonProperty("dest_acc")
    private Accessorials destAccessorials;

    @JsonProperty("end_customer_id")
    private String endCustomerId;

    /**
     * quoteId, apiKeyId, parameterId, conversionModelPath and priceIndexModelPath have no chained
     * method, so set them through their setters.
     */
    @JsonProperty("quote_id")
    private String quoteId;

    @JsonProperty("shipment_id")
    private String shipmentId;

    @JsonProperty("api_key_id")
    private String apiKeyId;

    @JsonProperty("quote_reference_number")
    private String quoteReferenceNumber;

    @JsonProperty("shipment_reference_number")
    private String shipmentReferenceNumber;

    @JsonProperty("reference_quote_id")
    private String referenceQuoteId;

    @JsonProperty("parameter_id")
    private String parameterId;

    @JsonProperty("conversion_model_path")
    private String conversionModelPath;

    @JsonProperty("price_index_model_path")
    private String priceIndexModelPath;

    /**
     * These numbers are boxed Double, so an unset value is null and left out of the JSON, whereas
     * a primitive would be written as 0.0.
     */
    @JsonProperty("max_optimization_reduction")
    private Double maxOptimizationReduction;

    @JsonProperty("max_optimization_upcharge")
    private Double maxOptimizationUpcharge;

    @JsonProperty("input_price")
    private Double inputPrice;

    @JsonProperty("target_or")
    private Double targetOr;

    /**
     * Null by default, so no carrier_candidates key is sent until a list is set, and an empty list
     * is sent as [].
     */
    @JsonProperty("carrier_candidates")
    private List<CarrierCandidate> carrierCandidates;

    /**
     * Boxed Boolean, so null omits origin_direct from the JSON and false is sent explicitly.
     */
    @JsonProperty("origin_direct")
    private Boolean originDirect;

    @JsonProperty("destination_direct")
    private Boolean destinationDirect;

    @JsonProperty("origin_terminal")
    private String originTerminal;

    @JsonProperty("destination_terminal")
    private String destinationTerminal;

    @JsonProperty("cost")
    private Double cost;

    /**
     * Null by default, unlike handlingUnits, and addLineItem creates the list on first use.
     */
    @JsonProperty("line_items")
    private List<LineItem> lineItems;

    @JsonProperty("minimum_linehaul")
    private Double minimumLinehaul;

    @JsonProperty("max_accessorial_reduction")
    private Double maxAccessorialReduction;

    @JsonProperty("max_accessorial_increase")
    private Double maxAccessorialIncrease;

    @JsonProperty("end_customer_name")
    private String endCustomerName;

    @JsonProperty("routing")
    private List<String> routing;

    /**
     * The setter stores the given list as is, while accessorialCodes(...) copies it, and
     * addAccessorialCode handles either.
     */
    @JsonProperty("accessorial_codes")
    private List<String> accessorialCodes;

    public QuoteRequest() {
        // Starts with an empty mutable list so addHandlingUnit can append without a null check,
        // which also means handling_units is sent as [] when none are added.
        this.handlingUnits = new ArrayList<>();
    }

    public QuoteRequest(String originZip, String destZip) {
        // Delegates to the no-arg constructor so the handling unit list exists before the zips are
        // set.
        this();
        this.originZip = originZip;
        this.destZip = destZip;
    }

    /**
     * Creates a basic quote request with origin and destination zips.
     *
     * @param originZip origin zip code
     * @param destZip   destination zip code
     * @return basic quote request
     */
    public static QuoteRequest basic(String originZip, String destZip) {
        // Same as the two-argument constructor, with every other field left at its default.
        return new QuoteRequest(originZip, destZip);
    }

    // Basic getters and setters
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

    public List<HandlingUnit> getHandlingUnits() {
        // Returns the live list, not a copy, so edits made through it change what gets serialized.
        return handlingUnits;
    }

    public void setHandlingUnits(List<HandlingUnit> handlingUnits) {
        // Passing null here makes a later addHandlingUnit throw NullPointerException, and an
        // unmodifiable list such as List.of() makes it throw UnsupportedOperationException.
        this.handlingUnits = handlingUnits;
    }

    public Accessorials getOriginAccessorials() {
        return originAccessorials;
    }

    public void setOriginAccessorials(Accessorials originAccessorials) {
        this.originAccessorials = originAccessorials;
    }

    public Accessorials getDestAccessorials() {
        return destAccessorials;
    }

    public void setDestAccessorials(Accessorials destAccessorials) {
        this.destAccessorials = destAccessorials;
    }

    public String getEndCustomerId() {
        return endCustomerId;
    }

    public void setEndCustomerId(String endCustomerId) {
        this.endCustomerId = endCustomerId;
    }

    public String getQuoteId() {
        return quoteId;
    }

    public void setQuoteId(String quoteId) {
        this.quoteId = quoteId;
    }

    public String getShipmentId() {
        return shipmentId;
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public String getApiKeyId() {
        return apiKeyId;
    }

    public void setApiKeyId(String apiKeyId) {
        this.apiKeyId = apiKeyId;
    }

    public String getQuoteReferenceNumber() {
        return quoteReferenceNumber;
    }

    public void setQuoteReferenceNumber(String quoteReferenceNumber) {
        this.quoteReferenceNumber = quoteReferenceNumber;
    }

    public String getShipmentReferenceNumber() {
        return shipmentReferenceNumber;
    }

    public void setShipmentReferenceNumber(String shipmentReferenceNumber) {
        this.shipmentReferenceNumber = shipmentReferenceNumber;
    }

    public String getReferenceQuoteId() {
        return referenceQuoteId;
    }

    public void setReferenceQuoteId(String referenceQuoteId) {
        this.referenceQuoteId = referenceQuoteId;
    }

    public String getParameterId() {
        return parameterId;
    }

    public void setParameterId(String parameterId) {
        this.parameterId = parameterId;
    }

    public String getConversionModelPath() {
        return conversionModelPath;
    }

    public void setConversionModelPath(String conversionModelPath) {
        this.conversionModelPath = conversionModelPath;
    }

    public String getPriceIndexModelPath() {
        return priceIndexModelPath;
    }

    public void setPriceIndexModelPath(String priceIndexModelPath) {
        this.priceIndexModelPath = priceIndexModelPath;
    }

    public Boolean getOriginDirect() {
        return originDirect;
    }

    public void setOriginDirect(Boolean originDirect) {
        this.originDirect = originDirect;
    }

    public Boolean getDestinationDirect() {
        return destinationDirect;
    }

    public void setDestinationDirect(Boolean destinationDirect) {
        this.destinationDirect = destinationDirect;
    }

    public String getOriginTerminal() {
        return originTerminal;
    }

    public void setOriginTerminal(String originTerminal) {
        this.originTerminal = originTerminal;
    }

    public String getDestinationTerminal() {
        return destinationTerminal;
    }

    public void setDestinationTerminal(String destinationTerminal) {
        this.destinationTerminal = destinationTerminal;
    }

    public Double getCost() {
        return cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public List<LineItem> getLineItems() {
        // Returns null until lineItems is set or addLineItem is called.
        return lineItems;
    }

    public void setLineItems(List<LineItem> lineItems) {
        this.lineItems = lineItems;
    }

    public Double getMinimumLinehaul() {
        return minimumLinehaul;
    }

    public void setMinimumLinehaul(Double minimumLinehaul) {
        this.minimumLinehaul = minimumLinehaul;
    }

    // Getters and setters for optimization fields
    public Double getMaxOptimizationReduction() {
        return maxOptimizationReduction;
    }

    public void setMaxOptimizationReduction(Double maxOptimizationReduction) {
        this.maxOptimizationReduction = maxOptimizationReduction;
    }

    public Double getMaxOptimizationUpcharge() {
        return maxOptimizationUpcharge;
    }

    public void setMaxOptimizationUpcharge(Double maxOptimizationUpcharge) {
        this.maxOptimizationUpcharge = maxOptimizationUpcharge;
    }

    public Double getInputPrice() {
        return inputPrice;
    }

    public void setInputPrice(Double inputPrice) {
        this.inputPrice = inputPrice;
    }

    public Double getTargetOr() {
        return targetOr;
    }

    public void setTargetOr(Double targetOr) {
        this.targetOr = targetOr;
    }

    public List<CarrierCandidate> getCarrierCandidates() {
        return carrierCandidates;
    }

    public void setCarrierCandidates(List<CarrierCandidate> carrierCandidates) {
        this.carrierCandidates = carrierCandidates;
    }

    public Double getMaxAccessorialReduction() {
        return maxAccessorialReduction;
    }

    public void setMaxAccessorialReduction(Double maxAccessorialReduction) {
        this.maxAccessorialReduction = maxAccessorialReduction;
    }

    public Double getMaxAccessorialIncrease() {
        return maxAccessorialIncrease;
    }

    public void setMaxAccessorialIncrease(Double maxAccessorialIncrease) {
        this.maxAccessorialIncrease = maxAccessorialIncrease;
    }

    public String getEndCustomerName() {
        return endCustomerName;
    }

    public void setEndCustomerName(String endCustomerName) {
        this.endCustomerName = endCustomerName;
    }

    public List<String> getRouting() {
        return routing;
    }

    public void setRouting(List<String> routing) {
        this.routing = routing;
    }

    public List<String> getAccessorialCodes() {
        // Returns the held list itself, which may be null, the caller's own list, or a copy made
        // by accessorialCodes(...).
        return accessorialCodes;
    }

    public void setAccessorialCodes(List<String> accessorialCodes) {
        this.accessorialCodes = accessorialCodes;
    }

    // Builder-style setters
    public QuoteRequest originZip(String originZip) {
        // Each chained method assigns its field and returns this, so calls string together, e.g.
        // QuoteRequest.basic(origin, dest).originAccessorials(new
        // Accessorials().liftgate(true)).addLineItem(new LineItem(code)).
        this.originZip = originZip;
        return this;
    }

    public QuoteRequest destZip(String destZip) {
        this.destZip = destZip;
        return this;
    }

    public QuoteRequest handlingUnits(List<HandlingUnit> handlingUnits) {
        // Stores the reference without copying, so the same null and unmodifiable-list limits on
        // addHandlingUnit apply as with the setter.
        this.handlingUnits = handlingUnits;
        return this;
    }

    public QuoteRequest addHandlingUnit(HandlingUnit unit) {
        // Appends in call order with no null or duplicate check, so adding the same unit twice
        // sends it twice.
        this.handlingUnits.add(unit);
        return this;
    }

    public QuoteRequest originAccessorials(Accessorials accessorials) {
        this.originAccessorials = accessorials;
        return this;
    }

    public QuoteRequest destAccessorials(Accessorials accessorials) {
        this.destAccessorials = accessorials;
        return this;
    }

    public QuoteRequest endCustomerId(String endCustomerId) {
        this.endCustomerId = endCustomerId;
        return this;
    }

    public QuoteRequest shipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
        return this;
    }

    public QuoteRequest quoteReferenceNumber(String quoteReferenceNumber) {
        this.quoteReferenceNumber = quoteReferenceNumber;
        return this;
    }

    public QuoteRequest shipmentReferenceNumber(String shipmentReferenceNumber) {
        this.shipmentReferenceNumber = shipmentReferenceNumber;
        return this;
    }

    public QuoteRequest referenceQuoteId(String referenceQuoteId) {
        this.referenceQuoteId = referenceQuoteId;
        return this;
    }

    public QuoteRequest originDirect(Boolean originDirect) {
        this.originDirect = originDirect;
        return this;
    }

    public QuoteRequest destinationDirect(Boolean destinationDirect) {
        this.destinationDirect = destinationDirect;
        return this;
    }

    public QuoteRequest originTerminal(String originTerminal) {
        this.originTerminal = originTerminal;
        return this;
    }

    public QuoteRequest destinationTerminal(String destinationTerminal) {
        this.destinationTerminal = destinationTerminal;
        return this;
    }

    public QuoteRequest cost(Double cost) {
        this.cost = cost;
        return this;
    }

    public QuoteRequest lineItems(List<LineItem> lineItems) {
        this.lineItems = lineItems;
        return this;
    }

    public QuoteRequest addLineItem(LineItem lineItem) {
        // Creates the list lazily, so the first call turns an absent line_items key into a
        // one-element array.
        if (this.lineItems == null) {
            this.lineItems = new ArrayList<>();
        }
        // Appends to whatever list is held, including one passed to lineItems(...), and if that
        // list cannot grow this add throws UnsupportedOperationException.
        this.lineItems.add(lineItem);
        return this;
    }

    public QuoteRequest minimumLinehaul(Double minimumLinehaul) {
        this.minimumLinehaul = minimumLinehaul;
        return this;
    }

    // Builder-style setters for optimization fields
    public QuoteRequest maxOptimizationReduction(Double maxOptimizationReduction) {
        // Values pass through unchanged, with no bounds or sign checks on reductions, upcharges or
        // prices here.
        this.maxOptimizationReduction = maxOptimizationReduction;
        return this;
    }

    public QuoteRequest maxOptimizationUpcharge(Double maxOptimizationUpcharge) {
        this.maxOptimizationUpcharge = maxOptimizationUpcharge;
        return this;
    }

    public QuoteRequest inputPrice(Double inputPrice) {
        this.inputPrice = inputPrice;
        return this;
    }

    public QuoteRequest targetOr(Double targetOr) {
        this.targetOr = targetOr;
        return this;
    }

    public QuoteRequest carrierCandidates(List<CarrierCandidate> carrierCandidates) {
        // Holds the caller's list by reference, and nothing in this class appends to it, so any
        // List implementation works.
        this.carrierCandidates = carrierCandidates;
        return this;
    }

    public QuoteRequest maxAccessorialReduction(Double maxAccessorialReduction) {
        this.maxAccessorialReduction = maxAccessorialReduction;
        return this;
    }

    public QuoteRequest maxAccessorialIncrease(Double maxAccessorialIncrease) {
        this.maxAccessorialIncrease = maxAccessorialIncrease;
        return this;
    }

    public QuoteRequest endCustomerName(String endCustomerName) {
        this.endCustomerName = endCustomerName;
        return this;
    }

    public QuoteRequest routing(List<String> routing) {
        // Stored by reference with no copy, so later edits to the passed list appear in the
        // request.
        this.routing = routing;
        return this;
    }

    public QuoteRequest accessorialCodes(List<String> accessorialCodes) {
        // Copies into a fresh ArrayList, so the caller's list is untouched and later appends work
        // even when given List.of(...). Null clears the field and removes the key from the JSON.
        this.accessorialCodes = accessorialCodes != null ? new ArrayList<>(accessorialCodes) : null;
        return this;
    }

    public QuoteRequest addAccessorialCode(String code) {
        // There are three cases. Null starts a new list, a list that is not an ArrayList (such as
        // one stored by setAccessorialCodes) is copied first, and an ArrayList is appended to in
        // place. For example, setAccessorialCodes(List.of("A")) then addAccessorialCode("B")
        // yields a new ArrayList [A, B] and leaves the original list unchanged.
        if (this.accessorialCodes == null) {
            this.accessorialCodes = new ArrayList<>();
        } else if (!(this.accessorialCodes instanceof ArrayList)) {
            // Convert immutable lists (like List.of()) to mutable ArrayList
            this.accessorialCodes = new ArrayList<>(this.accessorialCodes);
        }
        // When the held list is an ArrayList passed to setAccessorialCodes, this add also changes
        // the caller's list, since the setter keeps the reference.
        this.accessorialCodes.add(code);
        return this;
    }
}
