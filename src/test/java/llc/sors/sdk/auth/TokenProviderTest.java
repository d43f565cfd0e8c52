/*
 * Runs each case against both TokenProvider implementations through the "client" and "bootstrap"
 * parameters. A provider caches one token, fetches a new one after invalidateToken() or once the
 * token has expired, and with a scheduler queues a background refresh at 80% of the token
 * lifetime; close() must cancel every queued refresh. The final test maps the token endpoint's
 * error answers onto TokenException fields.
 */
package llc.sors.sdk.auth;

import static llc.sors.sdk.TestServer.TOKEN_PATH;
import static llc.sors.sdk.TestServer.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import llc.sors.sdk.TestServer;
import llc.sors.sdk.http.HttpClientFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TokenProviderTest {
    /**
     * One HttpClient from the SDK factory is shared by every provider in these tests.
     */
    private static final HttpClient HTTP = HttpClientFactory.createDefault();

    private static TokenProvider provider(String kind, TestServer server, ScheduledThreadPoolExecutor scheduler) {
        String url = server.url() + TOKEN_PATH;
        // Any kind other than "bootstrap" builds a client-credentials provider; the scheduler may
        // be null, as in the tests that only check on-demand fetches.
        return kind.equals("bootstrap")
                ? new BootstrapTokenProvider(HTTP, "boot-key", "scope-1", url, scheduler)
                : new ClientCredentialsTokenProvider(HTTP, "client-1", "secret-1", "scope-1", url, scheduler);
    }

    @ParameterizedTest
    @ValueSource(strings = {"client", "bootstrap"})
    void tokenIsCachedUntilInvalidated(String kind) throws Exception {
        try (TestServer server = new TestServer().on(TOKEN_PATH, 200, token("t1", 3600)).on(TOKEN_PATH, 200, token("t2", 3600));
             TokenProvider provider = provider(kind, server, null)) {
            Token first = provider.getToken();
            // Same instance and only one request: the cached token is returned while it is still
            // valid.
            assertSame(first, provider.getToken());
            assertEquals(1, server.calls(TOKEN_PATH).size());

            provider.invalidateToken();
            // After invalidation the next getToken() fetches again, and the script's second answer
            // t2 comes back.
            assertEquals("Bearer t2", provider.getToken().getAuthorizationHeader());
            assertEquals(2, server.calls(TOKEN_PATH).size());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"client", "bootstrap"})
    void expiredTokenIsFetchedAgain(String kind) throws Exception {
        // expires_in 0 yields a token that is expired the moment it arrives, since isExpired() is
        // true at expiresAt itself.
        try (TestServer server = new TestServer().on(TOKEN_PATH, 200, token("t1", 0));
             TokenProvider provider = provider(kind, server, null)) {
            Token first = provider.getToken();
            assertTrue(first.isExpired());
            // The script repeats t1, but a new Token object and a second request show the expired
            // token was not reused.
            assertNotSame(first, provider.getToken());
            assertEquals(2, server.calls(TOKEN_PATH).size());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"client", "bootstrap"})
    void backgroundRefreshRunsAtEightyPercentAndCloseCancelsIt(String kind) throws Exception {
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
        try (TestServer server = new TestServer().on(TOKEN_PATH, 200, token("t1", 3600)).on(TOKEN_PATH, 200, token("t2", 3600));
             TokenProvider provider = provider(kind, server, scheduler)) {
            provider.getToken();
            // The first getToken() queues the background refresh; with one token fetched it is the
            // only entry in the queue.
            Runnable refresh = scheduler.getQueue().peek();
            long delay = ((ScheduledFuture<?>) refresh).getDelay(TimeUnit.MILLISECONDS);
            // 80% of 3600 seconds is 2880 s, which is 2,880,000 ms; the lower bound of 2,870,000
            // allows up to 10 s to pass between scheduling and this check.
            assertTrue(delay > 2_870_000 && delay <= 2_880_000, "delay " + delay);

            // Run the scheduled refresh now instead of waiting for it.
            refresh.run();
            // Running the task replaced the cached token with t2, so the following getToken()
            // makes no further request.
            assertEquals("Bearer t2", provider.getToken().getAuthorizationHeader());
            assertEquals(2, server.calls(TOKEN_PATH).size());

            provider.close();
            // Every task left in the queue, including any queued by the refresh that just ran,
            // must be cancelled.
            assertTrue(scheduler.getQueue().stream().allMatch(f -> ((Future<?>) f).isCancelled()));
        } finally {
            scheduler.shutdownNow();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"client", "bootstrap"})
    void closeCancelsEveryRefreshWhenBackgroundAndOnDemandRefreshOverlap(String kind) throws Exception {
        CountDownLatch backgroundScheduling = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Overrides schedule() so that a call from the thread named "background" waits inside it
        // until release opens, which keeps a background refresh in progress while another refresh
        // starts.
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
                // Hold the background refresh inside schedule() while an on-demand refresh runs.
                if (Thread.currentThread().getName().equals("background")) {
                    backgroundScheduling.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return super.schedule(task, delay, unit);
            }
        };
        try (TestServer server = new TestServer().on(TOKEN_PATH, 200, token("t1", 3600));
             TokenProvider provider = provider(kind, server, scheduler)) {
            provider.getToken();
            // The queued refresh runs on a thread with the name the override checks for.
            Thread background = new Thread(scheduler.getQueue().peek(), "background");
            background.start();
            // Continues only once the background refresh is held inside schedule().
            backgroundScheduling.await();

            Thread onDemand = new Thread(() -> {
                provider.invalidateToken();
                try {
                    provider.getToken();
                } catch (TokenException e) {
                    throw new IllegalStateException(e);
                }
            });
            onDemand.start();
            // Spins until onDemand is waiting to enter a monitor or has ended, so both refreshes
            // are in progress before the background one is let go.
            while (onDemand.isAlive() && onDemand.getState() != Thread.State.BLOCKED) {
                Thread.onSpinWait();
            }
            // Lets the background refresh queue its task; both threads then finish.
            release.countDown();
            background.join();
            onDemand.join();

            provider.close();
            // Whichever refresh queued last, close() must leave no task in the queue uncancelled.
            assertTrue(scheduler.getQueue().stream().allMatch(f -> ((Future<?>) f).isCancelled()));
        } finally {
            scheduler.shutdownNow();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"client", "bootstrap"})
    void tokenEndpointFailuresCarryStatusAndOAuthError(String kind) throws Exception {
        // Three answers in order: an OAuth error as JSON, an HTML gateway page, and a 200 that has
        // no access_token.
        try (TestServer server = new TestServer()
                .on(TOKEN_PATH, 401, "{\"error\":\"invalid_client\",\"error_description\":\"unknown client\"}")
                .on(TOKEN_PATH, 502, "<html>Bad Gateway</html>")
                .on(TOKEN_PATH, 200, "{\"token_type\":\"Bearer\"}");
             TokenProvider provider = provider(kind, server, null)) {
            TokenException e = assertThrows(TokenException.class, provider::getToken);
            assertEquals(401, e.getHttpStatus());
            assertEquals("invalid_client", e.getErrorCode());
            // The OAuth "error" and "error_description" fields become the error code and the
            // description.
            assertEquals("unknown client", e.getErrorDescription());

            e = assertThrows(TokenException.class, provider::getToken);
            assertEquals(502, e.getHttpStatus());
            // The HTML body gives no OAuth error, so only the status is kept.
            assertNull(e.getErrorCode());

            e = assertThrows(TokenException.class, provider::getToken);
            assertEquals(200, e.getHttpStatus());
            // A successful status with no access token is reported as INVALID_RESPONSE and keeps
            // status 200.
            assertEquals("INVALID_RESPONSE", e.getErrorCode());
        }
    }
}
