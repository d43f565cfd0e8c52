package llc.sors.sdk.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import llc.sors.sdk.http.JsonMapper;
import llc.sors.sdk.http.RequestUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TokenProvider that uses a bootstrap key as the Bearer credential on the token
 * endpoint and requests an access token with {@code grant_type=client_credentials}.
 *
 * Schedules background refresh at 80% of token lifetime via the provided scheduler.
 * On-demand refresh is serialized with a synchronized lock.
 * Graceful degradation: if background refresh fails, next getToken() retries automatically.
 */
public class BootstrapTokenProvider implements TokenProvider {

    private static final Logger log = LoggerFactory.getLogger(BootstrapTokenProvider.class);
    private static final String DEFAULT_TOKEN_URL = "https://auth.vendor.example/oauth2/token";

    /**
     * Default timeout for the OAuth token POST. Caps how long a blocked
     * token acquisition can hang while holding the refresh lock.
     */
    static final Duration DEFAULT_TOKEN_REQUEST_TIMEOUT = Duration.ofSeconds(10);

    private final HttpClient httpClient;
    private final String bootstrapKey;
    private final String scope;
    private final String tokenUrl;
    private final Duration tokenRequestTimeout;
    private final ObjectMapper objectMapper;
    private final ScheduledExecutorService scheduler;
    /**
     * Guards only backgroundRefresh against overlapping runs; getToken() serializes through
     * refreshLock and never reads this flag.
     */
    private final AtomicBoolean refreshInProgress = new AtomicBoolean(false);
    /**
     * Volatile so close() and invalidateToken() on caller threads see the future assigned on the
     * scheduler thread.
     */
    private volatile ScheduledFuture<?> scheduledRefresh;

    /**
     * Null before the first fetch and after invalidateToken(). The valid-token path reads it
     * without taking refreshLock.
     */
    private final AtomicReference<Token> cachedToken = new AtomicReference<>();
    private final Object refreshLock = new Object();

    /**
     * Creates a BootstrapTokenProvider without background scheduling.
     *
     * @param httpClient    HTTP client for token endpoint requests (must not be null)
     * @param bootstrapKey  the bootstrap key used as Bearer credential (must not be null)
     * @param scope         OAuth scope to request (must not be null)
     * @param tokenUrl      OAuth token endpoint URL (trimmed; null or blank uses the default)
     */
    public BootstrapTokenProvider(HttpClient httpClient, String bootstrapKey, String scope, String tokenUrl) {
        this(httpClient, bootstrapKey, scope, tokenUrl, null, null);
    }

    /**
     * Creates a BootstrapTokenProvider with optional scheduler for background refresh.
     *
     * @param httpClient    HTTP client for token endpoint requests (must not be null)
     * @param bootstrapKey  the bootstrap key used as Bearer credential (must not be null)
     * @param scope         OAuth scope to request (must not be null)
     * @param tokenUrl      OAuth token endpoint URL (trimmed; null or blank uses the default)
     * @param scheduler     optional scheduler for background token refresh (null = on-demand refresh only)
     */
    public BootstrapTokenProvider(HttpClient httpClient, String bootstrapKey, String scope, String tokenUrl,
                                  ScheduledExecutorService scheduler) {
        this(httpClient, bootstrapKey, scope, tokenUrl, scheduler, null);
    }

    /**
     * Creates a BootstrapTokenProvider with optional scheduler and token-request timeout.
     *
     * @param httpClient           HTTP client for token endpoint requests (must not be null)
     * @param bootstrapKey         the bootstrap key used as Bearer credential (must not be null)
     * @param scope                OAuth scope to request (must not be null)
     * @param tokenUrl             OAuth token endpoint URL (trimmed; null or blank uses the default)
     * @param scheduler            optional scheduler for background token refresh (null = on-demand only)
     * @param tokenRequestTimeout  timeout for the token POST (null = 10 s default)
     */
    public BootstrapTokenProvider(HttpClient httpClient, String bootstrapKey, String scope, String tokenUrl,
                                  ScheduledExecutorService scheduler, Duration tokenRequestTimeout) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient required");
        this.bootstrapKey = Objects.requireNonNull(bootstrapKey, "bootstrapKey required");
        this.scope = Objects.requireNonNull(scope, "scope required");
        this.objectMapper = JsonMapper.shared();
        this.scheduler = scheduler;
        // A null timeout falls back to 10 s; any other value is used as given.
        this.tokenRequestTimeout = tokenRequestTimeout != null ? tokenRequestTimeout : DEFAULT_TOKEN_REQUEST_TIMEOUT;

        // Whitespace-only input counts as blank and selects DEFAULT_TOKEN_URL; other values lose
        // leading and trailing spaces before URI.create sees them.
        if (tokenUrl == null || tokenUrl.trim().isEmpty()) {
            this.tokenUrl = DEFAULT_TOKEN_URL;
        } else {
            this.tokenUrl = tokenUrl.trim();
        }
    }

    @Override
    public Token getToken() throws TokenException {
        // Read once so the null and expiry checks below look at the same instance.
        Token current = cachedToken.get();

        // No cached token at all — acquire under lock
        if (current == null) {
            synchronized (refreshLock) {
                // Re-read under the lock: threads that queued behind the first fetch return its
                // token instead of each sending a POST.
                current = cachedToken.get();
                if (current != null) {
                    return current;
                }

                // A TokenException propagates with the cache still null, so the next call tries
                // again.
                Token newToken = performTokenRefresh();
                cachedToken.set(newToken);
                scheduleNextRefresh(newToken);
                return newToken;
            }
        }

        // Cached token expired — refresh under lock
        if (current.isExpired()) {
            synchronized (refreshLock) {
                current = cachedToken.get();
                // Another thread or the scheduler may have refreshed while this one waited; fetch
                // only if the token is still missing or expired.
                if (current != null && !current.isExpired()) {
                    return current;
                }

                Token newToken = performTokenRefresh();
                cachedToken.set(newToken);
                scheduleNextRefresh(newToken);
                return newToken;
            }
        }

        // Cached token still valid — no lock needed
        return current;
    }

    private Token performTokenRefresh() throws TokenException {
        log.debug("Attempting token refresh from {} (bootstrap)", tokenUrl);
        return fetchToken(tokenUrl);
    }

    /**
     * Core token acquisition logic shared by on-demand refresh and background refresh.
     * Sends Bearer {@code bootstrapKey} with {@code grant_type=client_credentials}.
     */
    private Token fetchToken(String tokenUrl) throws TokenException {
        try {
            // Rebuilt per request, but scope is final, so the body never changes. The bootstrap
            // key in the Bearer header is the only credential; no client_id is sent.
            String requestBody = "grant_type=" + URLEncoder.encode("client_credentials", StandardCharsets.UTF_8)
                    + "&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(tokenUrl))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Authorization", "Bearer " + bootstrapKey)
                    .header("User-Agent", RequestUtil.getUserAgent())
                    .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                    .timeout(tokenRequestTimeout)
                    .build();

            // The request timeout bounds this wait. When called from getToken() the lock is held,
            // so other callers wait as well.
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            // Any status other than 200, including other 2xx codes, is treated as a failure.
            if (response.statusCode() != 200) {
                String errorCode = null;
                String errorDescription = null;
                try {
                    // A non-JSON error body throws IOException here, leaving errorCode and
                    // errorDescription null; the status is still reported.
                    JsonNode errorJson = objectMapper.readTree(response.body());
                    errorCode = errorJson.has("error") ? errorJson.get("error").asText() : null;
                    errorDescription = errorJson.has("error_description") ? errorJson.get("error_description").asText() : null;
                } catch (IOException ignored) {
                    // Use defaults
                }

                throw new TokenException(
                        "Token endpoint returned HTTP " + response.statusCode(),
                        response.statusCode(),
                        errorCode,
                        errorDescription
                );
            }

            // Parse JSON manually so a 200 with a missing or empty access_token can be rejected.
            JsonNode json = objectMapper.readTree(response.body());

            JsonNode accessTokenNode = json.get("access_token");
            // asText() of an object or array node is empty, so those shapes are rejected too.
            // INVALID_RESPONSE with status 200 separates this case from HTTP errors.
            if (accessTokenNode == null || accessTokenNode.isNull() || accessTokenNode.asText().isEmpty()) {
                throw new TokenException(
                        "Token response missing or empty access_token field",
                        200,
                        "INVALID_RESPONSE",
                        "OAuth server returned 200 but access_token was missing or empty"
                );
            }

            String accessToken = accessTokenNode.asText();
            String tokenType = json.has("token_type") ? json.get("token_type").asText() : "Bearer";
            // Defaults when the server omits a field: token_type Bearer, a lifetime of 3600 s, and
            // the requested scope.
            long expiresIn = json.has("expires_in") ? json.get("expires_in").asLong() : 3600L;
            String returnedScope = json.has("scope") ? json.get("scope").asText() : scope;

            // Lifetime counts from receipt of the response, so expiresAt lands later than the
            // server's own expiry by roughly the round-trip time.
            Instant issuedAt = Instant.now();
            Instant expiresAt = issuedAt.plusSeconds(expiresIn);

            log.debug("Token acquired successfully (bootstrap), expires in {} seconds", expiresIn);

            return new Token(accessToken, tokenType, issuedAt, expiresAt, returnedScope);

        } catch (HttpConnectTimeoutException e) {
            // HttpConnectTimeoutException extends HttpTimeoutException, which extends IOException,
            // so these catches must stay most specific first.
            throw new TokenException("Token request connect timed out (is the token endpoint reachable?)", e);
        } catch (HttpTimeoutException e) {
            throw new TokenException("Token request timed out (server did not respond within " +
                    tokenRequestTimeout.toSeconds() + "s)", e);
        } catch (IOException e) {
            throw new TokenException("Token request failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restore the interrupt flag so the caller or the scheduler thread can still observe
            // the interruption.
            Thread.currentThread().interrupt();
            throw new TokenException("Token request interrupted: " + e.getMessage(), e);
        }
    }

    /**
     * Schedules the next background refresh at 80% of the token's lifetime.
     * Subtracts 0-5s random jitter.
     * No-op if no scheduler was provided.
     * Synchronized, as is close(), so overlapping background and on-demand refreshes leave one live task.
     */
    private synchronized void scheduleNextRefresh(Token token) {
        // Without a scheduler, tokens are refreshed only when getToken() finds them missing or
        // expired.
        if (scheduler == null) {
            return;
        }

        // Cancel any previously scheduled refresh
        ScheduledFuture<?> existing = scheduledRefresh;
        if (existing != null) {
            // cancel(false) does not interrupt a refresh that is already running.
            existing.cancel(false);
        }

        // A zero or negative expires_in gives a lifetime of zero or less; the 5 s floor below then
        // applies.
        Duration lifetime = Duration.between(token.getIssuedAt(), token.getExpiresAt());
        // Example: expires_in 3600 gives 3600 s; 80% is 2880 s, or 2,880,000 ms.
        Duration refreshAt = lifetime.multipliedBy(80).dividedBy(100);

        // Floor: never less than 5s from now
        long delayMs = Math.max(refreshAt.toMillis(), 5_000L);

        // Random jitter 0-5s
        int jitterMs = ThreadLocalRandom.current().nextInt(0, 5_000);
        // Jitter is 0 to 4999 ms. With 3600 s the delay falls in 2,875,001 to 2,880,000 ms. With
        // expires_in 4, the 3200 ms target rises to 5000, then jitter brings it to 1000 to 5000
        // ms.
        delayMs = Math.max(delayMs - jitterMs, 1_000L); // At least 1s

        // The new future replaces the field, so close() and invalidateToken() cancel only the
        // latest task.
        scheduledRefresh = scheduler.schedule(this::backgroundRefresh, delayMs, TimeUnit.MILLISECONDS);
        log.debug("Scheduled background token refresh in {}ms (bootstrap)", delayMs);
    }

    /**
     * Background refresh task. Uses AtomicBoolean to ensure only one refresh at a time.
     * On failure, logs a warning but does NOT throw — next getToken() call will retry.
     */
    private void backgroundRefresh() {
        // CAS: only proceed if no other refresh is in progress
        if (!refreshInProgress.compareAndSet(false, true)) {
            log.debug("Background refresh already in progress, skipping (bootstrap)");
            return;
        }

        // The cached token is replaced only on success. On failure the old token stays and nothing
        // is rescheduled, so background refresh stops until getToken() fetches again.
        try {
            log.debug("Starting background token refresh (bootstrap)");
            // Runs on the scheduler thread without refreshLock, so it can overlap an on-demand
            // fetch from getToken().
            Token newToken = performTokenRefresh();
            cachedToken.set(newToken);
            scheduleNextRefresh(newToken);
            log.debug("Background token refresh succeeded (bootstrap)");
        } catch (TokenException e) {
            // Graceful degradation: don't throw, next getToken() will retry
            log.warn("Background token refresh failed (bootstrap): {}. Next getToken() call will retry.", e.getMessage());
        } finally {
            // Reset in finally so an exception other than TokenException cannot leave the flag
            // stuck at true.
            refreshInProgress.set(false);
        }
    }

    @Override
    public void invalidateToken() {
        // getAndSet makes the swap atomic: only the call that actually removed a token logs and
        // cancels.
        Token current = cachedToken.getAndSet(null);
        if (current != null) {
            log.debug("Token invalidated (bootstrap, was expiring at {})", current.getExpiresAt());
            // Cancel any scheduled refresh since we no longer have a valid token
            ScheduledFuture<?> existing = scheduledRefresh;
            if (existing != null) {
                existing.cancel(false);
            }
        }
    }

    /**
     * Closes this token provider by cancelling any scheduled background refresh.
     *
     * <p>Safe to call multiple times. After close, {@link #getToken()} will still
     * work, and a later token refresh schedules background refresh again.
     */
    @Override
    public synchronized void close() {
        // Cancel any scheduled refresh
        ScheduledFuture<?> existing = scheduledRefresh;
        if (existing != null) {
            existing.cancel(false);
            // Clearing the field makes a repeat close() a no-op. The scheduler itself is not shut
            // down; it belongs to the caller.
            scheduledRefresh = null;
        }
        log.debug("Token provider closed (bootstrap)");
    }
}
