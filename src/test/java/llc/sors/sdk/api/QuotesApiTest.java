/*
 * Tests quote creation end to end against TestServer: each test scripts the token and /quote
 * answers, builds a real client, and checks either the parsed response and the request that was
 * sent, or the ApiException that comes back. The cases cover request headers, a single new attempt
 * after 401, how error bodies map onto code and message, a success body that will not parse, and
 * failures that happen before any HTTP status exists.
 */
package llc.sors.sdk.api;

import static llc.sors.sdk.TestServer.TOKEN_PATH;
import static llc.sors.sdk.TestServer.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import llc.sors.sdk.TestServer;
import llc.sors.sdk.model.HandlingUnit;
import llc.sors.sdk.model.QuoteRequest;
import llc.sors.sdk.model.QuoteResponse;

import org.junit.jupiter.api.Test;

class QuotesApiTest {
    /**
     * not_in_model is deliberately absent from QuoteResponse, so parsing must ignore unknown
     * properties.
     */
    private static final String QUOTE = "{\"quote_id\":\"q-1\",\"total_pieces\":2,\"rate\":412.5,\"not_in_model\":true}";

    private static QuoteRequest request() {
        return QuoteRequest.basic("30301", "60601").addHandlingUnit(new HandlingUnit(2, 500.0, 48.0, 40.0, 36.0));
    }

    /** Sends one quote request and returns the ApiException it must throw. */
    private static ApiException failure(TestServer server) throws Exception {
        // Builds a fresh client for every call, and building requests a token, so each failure()
        // adds a call to the token path.
        try (SorsClient client = server.clientBuilder().build()) {
            return assertThrows(ApiException.class, () -> client.quotes().createQuote(request()));
        }
    }

    @Test
    void createQuotePostsTheRequestAndParsesTheAnswer() throws Exception {
        // Both paths are scripted before build(), because build() already fetches the first token.
        try (TestServer server = new TestServer().on(TOKEN_PATH, 200, token("t1", 3600)).on("/quote", 200, QUOTE);
             SorsClient client = server.clientBuilder().build()) {
            QuoteResponse response = client.quotes().createQuote(request());

            assertEquals("q-1", response.getQuoteId());
            assertEquals(2, response.getTotalPieces());
            assertEquals(412.5, response.getRateAsDouble());
            TestServer.Call call = server.calls("/quote").get(0);
            assertEquals("Bearer t1", call.header("Authorization"));
            assertEquals("sors-java-sdk/0.3.7", call.header("User-Agent"));
            assertEquals("application/json", call.header("Content-Type"));
            assertNotNull(call.header("X-Request-ID"));
            // The body is passed as the failure message so a mismatch shows what was actually
            // sent.
            assertTrue(call.body().contains("\"origin_zip\":\"30301\""), call.body());
        }
    }

    @Test
    void customHeadersAreSent() throws Exception {
        try (TestServer server = new TestServer().on(TOKEN_PATH, 200, token("t1", 3600)).on("/quote", 200, QUOTE);
             SorsClient client = server.clientBuilder().build()) {
            client.quotes().createQuote(request(), Map.of("X-Tenant", "acme"));
            assertEquals("acme", server.calls("/quote").get(0).header("X-Tenant"));
        }
    }

    @Test
    void unauthorizedIsRetriedOnceWithAFreshToken() throws Exception {
        // The token script yields t1 and then t2, and /quote answers 401 and then 200, so the
        // second attempt must carry the refreshed token.
        try (TestServer server = new TestServer()
                .on(TOKEN_PATH, 200, token("t1", 3600)).on(TOKEN_PATH, 200, token("t2", 3600))
                .on("/quote", 401, "").on("/quote", 200, QUOTE);
             SorsClient client = server.clientBuilder().build()) {
            assertEquals("q-1", client.quotes().createQuote(request()).getQuoteId());

            List<TestServer.Call> calls = server.calls("/quote");
            assertEquals("Bearer t2", calls.get(1).header("Authorization"));
            // Both attempts must carry the same X-Request-ID, so they can be matched up as one
            // logical request.
            assertEquals(calls.get(0).header("X-Request-ID"), calls.get(1).header("X-Request-ID"));
        }
    }

    @Test
    void secondUnauthorizedIsThrown() throws Exception {
        // The lone 401 repeats, so the second attempt also fails; exactly two /quote calls show
        // the client stops there.
        try (TestServer server = new TestServer().on(TOKEN_PATH, 200, token("t1", 3600)).on("/quote", 401, "")) {
            assertEquals(401, failure(server).getHttpStatus());
            assertEquals(2, server.calls("/quote").size());
        }
    }

    @Test
    void tokenFailureOnRetryThrowsTheOriginalUnauthorized() throws Exception {
        // The second token fetch gets 500, so the client must give up and rethrow the first 401,
        // with its code taken from that 401's body and no second /quote call.
        try (TestServer server = new TestServer()
                .on(TOKEN_PATH, 200, token("t1", 3600)).on(TOKEN_PATH, 500, "")
                .on("/quote", 401, "{\"code\":\"UNAUTHORIZED\",\"error\":\"token revoked\"}")) {
            ApiException e = failure(server);
            assertEquals(401, e.getHttpStatus());
            assertEquals("UNAUTHORIZED", e.getCode());
            assertEquals(1, server.calls("/quote").size());
        }
    }

    @Test
    void errorBodiesGiveCodeAndMessageOrTheDefaults() throws Exception {
        // The three failure() calls take the 400, the 503, and then the 502, which stays in place
        // because it is the last answer.
        try (TestServer server = new TestServer().on(TOKEN_PATH, 200, token("t1", 3600))
                .on("/quote", 400, "{\"code\":\"VALIDATION_ERROR\",\"error\":\"origin_zip is required\"}")
                .on("/quote", 503, "")
                .on("/quote", 502, "<html>Bad Gateway</html>")) {
            ApiException e = failure(server);
            assertEquals("VALIDATION_ERROR", e.getCode());
            assertEquals("origin_zip is required", e.getMessage());
            assertEquals("VALIDATION_ERROR", e.getErrorResponse().getCode());
            // The exception reports the same request ID the client sent in the header.
            assertEquals(server.calls("/quote").get(0).header("X-Request-ID"), e.getRequestId());

            e = failure(server);
            assertEquals(503, e.getHttpStatus());
            assertEquals("HTTP_ERROR", e.getCode());
            // An empty body gives the defaults HTTP_ERROR and "HTTP " followed by the status.
            assertEquals("HTTP 503", e.getMessage());

            e = failure(server);
            assertEquals("HTTP_ERROR", e.getCode());
            assertEquals("HTTP 502", e.getMessage());
            // An HTML body does not parse, so no ErrorResponse is attached and the defaults apply.
            assertNull(e.getErrorResponse());
        }
    }

    @Test
    void successBodyThatDoesNotParseIsADeserializationError() throws Exception {
        try (TestServer server = new TestServer().on(TOKEN_PATH, 200, token("t1", 3600)).on("/quote", 200, "not json")) {
            ApiException e = failure(server);
            // The status stays 200 because the exchange succeeded; only parsing failed.
            assertEquals(200, e.getHttpStatus());
            assertEquals("DESERIALIZATION_ERROR", e.getCode());
        }
    }

    @Test
    void networkFailureAndInterruptionHaveNoStatus() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so the API base URL points at a port with no
        // listener, which makes the connection fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (TestServer server = new TestServer().on(TOKEN_PATH, 200, token("t1", 3600));
             SorsClient client = server.clientBuilder().apiBaseUrl("http://localhost:" + closedPort).build()) {
            ApiException e = assertThrows(ApiException.class, () -> client.quotes().createQuote(request()));
            assertEquals(0, e.getHttpStatus());
            assertEquals("NETWORK_ERROR", e.getCode());

            // The interrupt flag is set before the call, so the blocking send is interrupted
            // straight away.
            Thread.currentThread().interrupt();
            e = assertThrows(ApiException.class, () -> client.quotes().createQuote(request()));
            // Checks that the flag is still set after the exception, and clears it so later tests
            // are not interrupted.
            assertTrue(Thread.interrupted());
            assertEquals(0, e.getHttpStatus());
            assertEquals("INTERRUPTED", e.getCode());
        }
    }
}
