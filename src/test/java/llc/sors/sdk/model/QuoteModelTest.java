/*
 * Pins the exact JSON that the shared JsonMapper writes and reads for the quote model. Comparing
 * whole strings fixes the snake-case names, the field order, the dropping of null fields and the
 * short codes written for accessorial enum values. The read test shows that unknown fields are
 * ignored and that rates keep their raw JSON form.
 */
package llc.sors.sdk.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import llc.sors.sdk.http.JsonMapper;

import org.junit.jupiter.api.Test;

class QuoteModelTest {

    @Test
    void quoteRequestSerializesToSnakeCaseWithoutNulls() throws Exception {
        QuoteRequest request = QuoteRequest.basic("30301", "60601")
                .addHandlingUnit(new HandlingUnit(2, 500.0, 48.0, 40.0, null))
                .destAccessorials(new Accessorials(true, null))
                .addLineItem(new LineItem("FUEL", 12.5))
                .addLineItem(new LineItem(WardAccessorialCode.LIFTGATE_DELIVERY))
                .carrierCandidates(List.of(new CarrierCandidate("WARD", 3, null)))
                .accessorialCodes(List.of(WardAccessorialCode.RESIDENTIAL_DELIVERY))
                .addAccessorialCode(WardAccessorialCode.COD)
                .maxOptimizationReduction(0.1);

        // Nulls are dropped at every level: the unit's height, the second value of Accessorials
        // and the third value of the candidate. Calling accessorialCodes and then
        // addAccessorialCode yields both codes, so the add appends rather than replaces.
        assertEquals("{\"origin_zip\":\"30301\",\"dest_zip\":\"60601\","
                        + "\"handling_units\":[{\"pieces\":2,\"weight\":500.0,\"length\":48.0,\"width\":40.0}],"
                        + "\"dest_acc\":{\"residential\":true},"
                        + "\"max_optimization_reduction\":0.1,"
                        + "\"carrier_candidates\":[{\"carrier_id\":\"WARD\",\"transit_days\":3}],"
                        + "\"line_items\":[{\"code\":\"FUEL\",\"charge\":12.5},{\"code\":\"LIFTG\"}],"
                        + "\"accessorial_codes\":[\"RDC\",\"FEE\"]}",
                JsonMapper.shared().writeValueAsString(request));
        // handling_units is sent even when no unit was added.
        assertEquals("{\"handling_units\":[]}", JsonMapper.shared().writeValueAsString(new QuoteRequest()));
    }

    @Test
    void ratesReadAsDoubleOnlyWhenNumeric() throws Exception {
        QuoteResponse response = JsonMapper.shared().readValue(
                "{\"quote_id\":\"q-1\",\"rate\":412.5,\"unadjusted_rate\":\"450.00\",\"extra\":1}", QuoteResponse.class);
        // The number 412.5 converts, but the quoted "450.00" stays text, and its AsDouble getter
        // returns null instead of parsing it.
        assertEquals(412.5, response.getRateAsDouble());
        assertEquals("450.00", response.getUnadjustedRate().asText());
        assertNull(response.getUnadjustedRateAsDouble());
    }
}
