/*
 * Tests SorsClient.Builder against TestServer. build() fetches the first token before it returns
 * and tries twice at most; bootstrap-key and client-credentials settings produce different token
 * requests; missing settings fail before any request; close() shuts down only a refresh scheduler
 * that the builder created itself.
 */
package llc.sors.sdk.api;

import static llc.sors.sdk.TestServer.TOKEN_PATH;
import static llc.sors.sdk.TestServer.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import llc.sors.sdk.TestServer;
import llc.sors.sdk.auth.TokenException;
import llc.sors.sdk.model.QuoteRequest;

import org.junit.jupiter.api.Test;

class SorsClientTest {

    @Test
    void clientCredentialsArePostedToTheTokenEndpoint() throws Exception {
        try (TestServer server = new TestServer().on(TOKEN_PATH, 200, token("t1", 3600));
             SorsClient client = server.clientBuilder().build()) {
            TestServer.Call call = server.calls(TOKEN_PATH).get(0);
            // The form body carries the credentials and the scope, with the slash in the scope
            // encoded as %2F.
            assertEquals("grant_type=client_credentials&client_id=client-1&client_secret=secret-1"
                    + "&scope=sors-api-dev%2Fwrite", call.body());
            // Client credentials travel in the body only, never in an Authorization header.
            assertNull(call.header("Authorization"));
        }
    }

    @Test
    void buildRetriesTheFirstTokenOnce() throws Exception {
        // The first token attempt gets 500 and the second gets 200, so build() succeeds after
        // exactly two token requests.
        try (TestServer server = new TestServer()
                .on(TOKEN_PATH, 500, "")
                .on(TOKEN_PATH, 200, token("t1", 3600));
             SorsClient client = server.clientBuilder().build()) {
            assertEquals(2, server.calls(TOKEN_PATH).size());
        }
    }

    @Test
    void buildFailsAfterTwoFailedAttemptsWithTheLastTokenException() throws Exception {
        try (TestServer server = new TestServer()
                .on(TOKEN_PATH, 500, "{\"error\":\"server_error\"}")
                .on(TOKEN_PATH, 401, "{\"error\":\"invalid_client\"}")) {
            // Both attempts fail, so build() throws IllegalStateException whose cause is the
            // TokenException from the second attempt (401), not the first (500).
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> server.clientBuilder().build());
            TokenException cause = assertInstanceOf(TokenException.class, e.getCause());
            assertEquals(401, cause.getHttpStatus());
            assertEquals("invalid_client", cause.getErrorCode());
            assertEquals(2, server.calls(TOKEN_PATH).size());
        }
    }

    @Test
    void bootstrapKeyWinsOverClientCredentialsAndSendsNoClientId() throws Exception {
        try (TestServer server = new TestServer()
                .on(TOKEN_PATH, 200, token("t1", 3600))
                .on("/quote", 200, "{\"quote_id\":\"q1\"}");
             SorsClient client = server.clientBuilder().bootstrapKey("boot-key", "sors-api-stg/write").build()) {
            client.quotes().createQuote(QuoteRequest.basic("30301", "60601"));

            TestServer.Call call = server.calls(TOKEN_PATH).get(0);
            // The bootstrap key itself is sent as a bearer credential to the token endpoint.
            assertEquals("Bearer boot-key", call.header("Authorization"));
            assertEquals("grant_type=client_credentials&scope=sors-api-stg%2Fwrite", call.body());
            assertEquals("Bearer t1", server.calls("/quote").get(0).header("Authorization"));
        }
    }

    @Test
    void missingScopeOrCredentialsThrowBeforeAnyRequest() throws Exception {
        // The builder falls back to SORS_* environment variables, and any of them set could let
        // build() succeed, so the test is skipped in that case.
        assumeTrue(Stream.of("SORS_SCOPE", "SORS_ENV", "SORS_CLIENT_ID", "SORS_CLIENT_SECRET", "SORS_BOOTSTRAP_KEY")
                .allMatch(name -> System.getenv(name) == null), "SORS_* variables are set");
        try (TestServer server = new TestServer().on(TOKEN_PATH, 200, token("t1", 3600))) {
            String tokenUrl = server.url() + TOKEN_PATH;
            // With neither a scope nor any credentials, build() throws NullPointerException.
            assertThrows(NullPointerException.class, () -> SorsClient.newBuilder().tokenUrl(tokenUrl).build());
            // A blank bootstrap key counts as unset, so client credentials are required.
            assertThrows(NullPointerException.class,
                    () -> SorsClient.newBuilder().bootstrapKey(" ", "scope").tokenUrl(tokenUrl).build());
            // Neither failure reached the server, showing validation runs before the token
            // request.
            assertTrue(server.calls(TOKEN_PATH).isEmpty());
        }
    }

    @Test
    void closeShutsDownOnlyTheSchedulerTheBuilderCreated() throws Exception {
        ScheduledExecutorService callerScheduler = Executors.newSingleThreadScheduledExecutor();
        try (TestServer server = new TestServer().on(TOKEN_PATH, 200, token("t1", 3600))) {
            // Threads that exist before build() are noted first, so only the refresh thread this
            // client creates is counted.
            Set<Thread> before = refreshThreads();
            SorsClient owned = server.clientBuilder().build();
            List<Thread> created = refreshThreads().stream().filter(t -> !before.contains(t)).collect(Collectors.toList());
            assertEquals(1, created.size());
            owned.close();
            // Waits up to two seconds for the owned scheduler's thread to finish after close().
            created.get(0).join(2000);
            assertFalse(created.get(0).isAlive());

            // A scheduler supplied by the caller stays owned by the caller, so close() must leave
            // it running.
            server.clientBuilder().tokenRefreshScheduler(callerScheduler).build().close();
            assertFalse(callerScheduler.isShutdown());
        } finally {
            callerScheduler.shutdownNow();
        }
    }

    private static Set<Thread> refreshThreads() {
        // Matches live threads by the refresh thread name.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("sors-token-refresh") && t.isAlive())
                .collect(Collectors.toSet());
    }
}
