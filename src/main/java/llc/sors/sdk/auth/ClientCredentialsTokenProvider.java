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
import java.util.concurrent.locks.ReentrantLock;

import llc.sors.sdk.http.JsonMapper;
import llc.sors.sdk.http.RequestUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OAuth 2.0 Client Credentials token provider with caching, automatic refresh,
 * background scheduling, and error handling.
 *
 * Thread-safe token management with double-checked locking pattern.
 *
 * Schedules background refresh at 80% of token lifetime via the provided scheduler.
 * Uses ReentrantLock with tryLock timeout to prevent stampede and ensure consistent view.
 * Graceful degradation: if background refresh fails, next getToken() retries automatically.
 */
public class ClientCredentialsTokenProvider implements TokenProvider {

    private static final Logger log = LoggerFactory.getLogger(ClientCredentialsTokenProvider.class);
    private static final String DEFAULT_TOKEN_URL = "https://auth.vendor.example/oauth2/token";
    /**
     * Shorter than the 10 s default request timeout, so a waiter can give up while the holder's
     * POST is still within its allowed time.
     */
    private static final long REFRESH_LOCK_TIMEOUT_MS = 5000; // 5 seconds

    /**
     * Default timeout for the OAuth token POST. Caps how long a blocked
     * token acquisition can hang while holding the refresh lock.
     */
    static final Duration DEFAULT_TOKEN_REQUEST_TIMEOUT = Duration.ofSeconds(10);

    private final HttpClient httpClient;
    private final String clientId;
    private final String clientSecret;
    private final String scope;
    private final String tokenUrl;
    private final Duration tokenRequestTimeout;
    private final ObjectMapper objectMapper;
    private final ScheduledExecutorService scheduler;
    /**
     * Guards only backgroundRefresh against overlapping runs; the on-demand path uses refreshLock
     * and ignores this flag.
     */
    private final AtomicBoolean refreshInProgress = new AtomicBoolean(false);

    /**
     * Pre-encoded form body computed once at construction. clientId/clientSecret/scope
     * are immutable, so the URL-encoded body can be reused on every refresh.
     */
    private final String encodedRequestBody;

    /**
     * Currently scheduled background-refresh task. Volatile for cross-thread visibility.
     */
    private volatile ScheduledFuture<?> scheduledRefresh;

    /**
     * Null before the first fetch and after invalidateToken(). The fast path in getToken() reads
     * it without the lock.
     */
    private final AtomicReference<Token> cachedToken = new AtomicReference<>();
    /**
     * A ReentrantLock rather than synchronized, so waiters can stop waiting after
     * REFRESH_LOCK_TIMEOUT_MS.
     */
    private final ReentrantLock refreshLock = new ReentrantLock();

    /**
     * Creates a ClientCredentialsTokenProvider without background scheduling.
     * Token refresh happens on-demand only (when getToken() is called and token is expired).
     *
     * @param httpClient HTTP client for token endpoint requests (must not be null)
     * @param clientId   OAuth client ID (must not be null)
     * @param clientSecret OAuth client secret (must not be null)
     * @param scope      OAuth scope to request (must not be null)
     * @param tokenUrl   OAuth token endpoint URL (trimmed; null or blank uses the default)
     */
    public ClientCredentialsTokenProvider(HttpClient httpClient, String clientId, String clientSecret,
                                         String scope, String tokenUrl) {
        this(httpClient, clientId, clientSecret, scope, tokenUrl, null, null);
    }

    /**
     * Creates a ClientCredentialsTokenProvider with optional scheduler for background refresh.
     * If scheduler is provided, schedules refresh at 80% of token lifetime.
     *
     * @param httpClient HTTP client for token endpoint requests (must not be null)
     * @param clientId   OAuth client ID (must not be null)
     * @param clientSecret OAuth client secret (must not be null)
     * @param scope      OAuth scope to request (must not be null)
     * @param tokenUrl   OAuth token endpoint URL (trimmed; null or blank uses the default)
     * @param scheduler  optional scheduler for background token refresh (null = on-demand refresh only)
     */
    public ClientCredentialsTokenProvider(HttpClient httpClient, String clientId, String clientSecret,
                                         String scope, String tokenUrl, ScheduledExecutorService scheduler) {
        this(httpClient, clientId, clientSecret, scope, tokenUrl, scheduler, null);
    }

    /**
     * Creates a ClientCredentialsTokenProvider with optional scheduler and token-request timeout.
     *
     * @param httpClient           HTTP client for token endpoint requests (must not be null)
     * @param clientId             OAuth client ID (must not be null)
     * @param clientSecret         OAuth client secret (must not be null)
     * @param scope                OAuth scope to request (must not be null)
     * @param tokenUrl             OAuth token endpoint URL (trimmed; null or blank uses the default)
     * @param scheduler            optional scheduler for background token refresh (null = on-demand only)
     * @param tokenRequestTimeout  per-request timeout for the token POST (null = 10 s default)
     */
    public ClientCredentialsTokenProvider(HttpClient httpClient, String clientId, String clientSecret,
                                         String scope, String tokenUrl, ScheduledExecutorService scheduler,
                                         Duration tokenRequestTimeout) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient required");
        this.clientId = Objects.requireNonNull(clientId, "clientId required");
        this.clientSecret = Objects.requireNonNull(clientSecret, "clientSecret required");
        this.scope = Objects.requireNonNull(scope, "scope required");
        this.objectMapper = JsonMapper.shared();
        this.scheduler = scheduler;
        // A null timeout means 10 s; any other value is used unchanged.
        this.tokenRequestTimeout = tokenRequestTimeout != null ? tokenRequestTimeout : DEFAULT_TOKEN_REQUEST_TIMEOUT;

        // Blank or whitespace-only input selects DEFAULT_TOKEN_URL; other values are stored
        // trimmed.
        if (tokenUrl == null || tokenUrl.trim().isEmpty()) {
            this.tokenUrl = DEFAULT_TOKEN_URL;
        } else {
            this.tokenUrl = tokenUrl.trim();
        }

        // Pre-encode the OAuth form body once — fields are immutable after construction.
        this.encodedRequestBody = "grant_type=client_credentials"
                + "&client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8)
                + "&client_secret=" + URLEncoder.encode(clientSecret, StandardCharsets.UTF_8)
                + "&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8);
    }

    @Override
    public Token getToken() throws TokenException {
        // Missing and expired tokens both take the locked path; a valid token is returned without
        // touching the lock.
        Token current = cachedToken.get();

        // Fast path: cached token still valid
        if (current != null && !current.isExpired()) {
            return current;
        }

        // Slow path: need refresh - use tryLock with timeout
        return refreshTokenWithLock();
    }

    /**
     * Refreshes the token using ReentrantLock with timeout.
     * Uses tryLock(5s) to prevent indefinite blocking.
     * Returns the existing token (even if expired) if the lock timeout is reached.
     */
    private Token refreshTokenWithLock() throws TokenException {
        boolean lockAcquired = false;
        // A failed fetch throws before the cache is written, so the previous token, expired or
        // not, stays cached.
        try {
            // The wait is interruptible. An interrupt lands in the catch below with lockAcquired
            // still false, so the finally skips unlock().
            lockAcquired = refreshLock.tryLock(REFRESH_LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS);

            if (!lockAcquired) {
                // Lock timeout reached - return existing token (even if expired) or throw
                Token fallback = cachedToken.get();
                // The fallback may already be expired, so callers can receive a token the server
                // rejects instead of an exception. Only an empty cache throws here.
                if (fallback != null) {
                    log.warn("Lock timeout waiting for token refresh; using existing token (expired: {})",
                            fallback.isExpired());
                    return fallback;
                }
                // httpStatus 0 marks that no HTTP exchange took place.
                throw new TokenException(
                        "Timeout waiting for token refresh (another thread is refreshing)",
                        0,
                        "REFRESH_TIMEOUT",
                        "Lock acquisition timed out after " + REFRESH_LOCK_TIMEOUT_MS + "ms"
                );
            }

            // Double-check: might have been updated while we were waiting for the lock
            Token current = cachedToken.get();
            // A token that is valid here was refreshed by another thread or by the scheduler
            // during the wait.
            if (current != null && !current.isExpired()) {
                return current;
            }

            // Perform the refresh
            Token newToken = performTokenRefresh();

            // Update cache atomically
            cachedToken.set(newToken);

            // Schedule background refresh for the new token
            scheduleNextRefresh(newToken);

            return newToken;

        } catch (InterruptedException e) {
            // Restore the interrupt flag before converting to TokenException.
            Thread.currentThread().interrupt();
            throw new TokenException("Interrupted while waiting for token refresh lock", e);
        } finally {
            // unlock() by a thread that does not hold the lock throws
            // IllegalMonitorStateException, hence the guard.
            if (lockAcquired) {
                refreshLock.unlock();
            }
        }
    }

    private Token performTokenRefresh() throws TokenException {
        log.debug("Attempting token refresh from {}", tokenUrl);
        return fetchToken(tokenUrl);
    }

    /**
     * Core token acquisition logic shared by on-demand refresh and background refresh.
     *
     * @param tokenUrl the OAuth token endpoint URL
     * @return a new Token
     * @throws TokenException if token acquisition fails
     */
    private Token fetchToken(String tokenUrl) throws TokenException {
        try {
            // Client credentials travel in the pre-encoded form body; this request sends no
            // Authorization header.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(tokenUrl))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("User-Agent", RequestUtil.getUserAgent())
                    .POST(HttpRequest.BodyPublishers.ofString(encodedRequestBody))
                    .timeout(tokenRequestTimeout)
                    .build();

            // The request timeout bounds this wait, and refreshLock is held throughout on the
            // on-demand path.
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            // Only 200 counts as success; every other status, including other 2xx codes, becomes a
            // TokenException.
            if (response.statusCode() != 200) {
                String errorCode = null;
                String errorDescription = null;
                try {
                    // A body that is not JSON throws IOException here, leaving both error fields
                    // null while the status is still reported.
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

            // Parse as JsonNode so a 200 with a missing or empty access_token can be
            // rejected instead of being cached.
            JsonNode json = objectMapper.readTree(response.body());

            JsonNode accessTokenNode = json.get("access_token");
            // Object and array nodes have empty asText(), so they are rejected as well. Status 200
            // with INVALID_RESPONSE separates this from HTTP failures.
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
            // An absent expires_in means 3600 s. An absent token_type means Bearer, and an absent
            // scope keeps the requested one.
            long expiresIn = json.has("expires_in") ? json.get("expires_in").asLong() : 3600L;
            String returnedScope = json.has("scope") ? json.get("scope").asText() : scope;

            // Measured after the response arrives, so the local expiry trails the server's by
            // about the round-trip time.
            Instant issuedAt = Instant.now();
            Instant expiresAt = issuedAt.plusSeconds(expiresIn);

            log.debug("Token acquired successfully, expires in {} seconds", expiresIn);

            return new Token(accessToken, tokenType, issuedAt, expiresAt, returnedScope);

        } catch (HttpConnectTimeoutException e) {
            // HttpConnectTimeoutException is a subclass of HttpTimeoutException, itself an
            // IOException; the catches must stay in this order to compile.
            throw new TokenException("Token request connect timed out (is the token endpoint reachable?)", e);
        } catch (HttpTimeoutException e) {
            throw new TokenException("Token request timed out (server did not respond within " +
                    tokenRequestTimeout.toSeconds() + "s)", e);
        } catch (IOException e) {
            throw new TokenException("Token request failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restore the interrupt flag so the calling or scheduler thread still sees the
            // interruption.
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
        // With no scheduler, refresh happens only inside getToken().
        if (scheduler == null) {
            return;
        }

        // Cancel any previously scheduled refresh
        ScheduledFuture<?> existing = scheduledRefresh;
        if (existing != null) {
            // cancel(false) lets an already running refresh finish.
            existing.cancel(false);
        }

        // A zero or negative lifetime here is lifted by the 5 s floor below.
        Duration lifetime = Duration.between(token.getIssuedAt(), token.getExpiresAt());
        // Example: a 3600 s lifetime gives 2880 s, which is 2,880,000 ms.
        Duration refreshAt = lifetime.multipliedBy(80).dividedBy(100);

        // Floor: never less than 5s from now
        long delayMs = Math.max(refreshAt.toMillis(), 5_000L);

        // Random jitter 0-5s
        int jitterMs = ThreadLocalRandom.current().nextInt(0, 5_000);
        // Jitter runs from 0 to 4999 ms, so 3600 s yields 2,875,001 to 2,880,000 ms. A 4 s
        // lifetime has a 3200 ms target, floored to 5000, and ends between 1000 and 5000 ms.
        delayMs = Math.max(delayMs - jitterMs, 1_000L); // At least 1s

        // Overwriting the field means later cancellations reach only this newest task.
        scheduledRefresh = scheduler.schedule(this::backgroundRefresh, delayMs, TimeUnit.MILLISECONDS);
        log.debug("Scheduled background token refresh in {}ms", delayMs);
    }

    /**
     * Background refresh task. Uses AtomicBoolean to ensure only one refresh at a time.
     * On failure, logs a warning but does NOT throw — next getToken() call will retry.
     */
    private void backgroundRefresh() {
        // Skips this run if a previous background refresh is still going.
        if (!refreshInProgress.compareAndSet(false, true)) {
            log.debug("Background refresh already in progress, skipping");
            return;
        }

        // On failure the old token stays cached and no new task is scheduled, so the next
        // getToken() that sees expiry does the fetch.
        try {
            log.debug("Starting background token refresh");
            // Runs without refreshLock, so it may overlap an on-demand refresh.
            Token newToken = performTokenRefresh();
            cachedToken.set(newToken);
            scheduleNextRefresh(newToken);
            log.debug("Background token refresh succeeded");
        } catch (TokenException e) {
            // Graceful degradation: don't throw, next getToken() will retry
            log.warn("Background token refresh failed: {}. Next getToken() call will retry.", e.getMessage());
        } finally {
            // In finally so an unchecked exception cannot leave the flag set.
            refreshInProgress.set(false);
        }
    }

    @Override
    public void invalidateToken() {
        // Atomic swap: only the call that actually cleared a token logs and cancels.
        Token current = cachedToken.getAndSet(null);
        if (current != null) {
            log.debug("Token invalidated (was expiring at {})", current.getExpiresAt());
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
            // Nulling the field makes repeated close() calls no-ops. The caller keeps ownership of
            // the scheduler, which is not shut down.
            scheduledRefresh = null;
        }
        log.debug("Token provider closed");
    }

}
