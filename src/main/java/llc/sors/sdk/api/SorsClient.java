package llc.sors.sdk.api;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import llc.sors.sdk.auth.BootstrapTokenProvider;
import llc.sors.sdk.auth.ClientCredentialsTokenProvider;
import llc.sors.sdk.auth.Token;
import llc.sors.sdk.auth.TokenException;
import llc.sors.sdk.auth.TokenProvider;
import llc.sors.sdk.http.HttpClientFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main client for the SORS Pricing Client.
 *
 * <p>This client provides a fluent API for interacting with the SORS Pricing API. It handles
 * OAuth 2.0 authentication, credential refresh and request timeouts.
 *
 * <h2>Basic Usage</h2>
 *
 * <pre>{@code
 * // Create client with credentials
 * SorsClient client = SorsClient.newBuilder()
 *     .clientCredentials("abc-123", "secret-xyz", "sors-api-prod/write")
 *     .environment("prod")
 *     .build();
 *
 * // Create a quote
 * QuoteResponse response = client.quotes().createQuote(request);
 * System.out.println("Quote ID: " + response.getQuoteId());
 *
 * // Always close when done
 * client.close();
 * }</pre>
 *
 * <h2>Advanced Configuration</h2>
 *
 * <pre>{@code
 * SorsClient client = SorsClient.newBuilder()
 *     .clientCredentials("abc-123", "secret-xyz", "sors-api-prod/write")
 *     .environment("prod")
 *     .apiBaseUrl("https://api.pricing.example")
 *     .tokenRequestTimeout(Duration.ofSeconds(2))
 *     .connectTimeout(Duration.ofSeconds(2))
 *     .requestTimeout(Duration.ofSeconds(5))
 *     .build();
 * }</pre>
 *
 * <h2>Environment Variables</h2>
 *
 * All configuration can be provided via environment variables:
 *
 * <ul>
 *   <li>SORS_CLIENT_ID - OAuth 2.0 client ID
 *   <li>SORS_CLIENT_SECRET - OAuth 2.0 client secret
 *   <li>SORS_BOOTSTRAP_KEY - Bootstrap key (used instead of client credentials when set)
 *   <li>SORS_SCOPE - OAuth scope (e.g., "sors-api-prod/write")
 *   <li>SORS_ENV - Environment name (if token/API URLs are omitted)
 *   <li>SORS_TOKEN_URL - OAuth token endpoint override
 *   <li>SORS_API_BASE_URL - Pricing API base URL override
 * </ul>
 *
 * <h2>Resource Management</h2>
 *
 * SorsClient implements AutoCloseable and should be properly closed when no longer needed:
 *
 * <pre>{@code
 * try (SorsClient client = SorsClient.newBuilder()...build()) {
 *     // Use client
 * } // Resources are automatically cleaned up
 * }</pre>
 */
public class SorsClient implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(SorsClient.class);

    private static final String DEFAULT_TOKEN_URL = "https://auth.pricing.example/oauth2/token";
    private static final String DEFAULT_API_BASE_URL = "https://api.pricing.example";

    private final HttpClient httpClient;
    private final TokenProvider tokenProvider;
    private final List<String> apiBaseUrls;
    private final Duration requestTimeout;

    private final ScheduledExecutorService tokenRefreshScheduler;
    private final boolean ownsScheduler;
    private final QuotesApi quotesApi;

    private SorsClient(
            HttpClient httpClient,
            TokenProvider tokenProvider,
            List<String> apiBaseUrls,
            Duration requestTimeout,
            ScheduledExecutorService tokenRefreshScheduler,
            boolean ownsScheduler) {
        this.httpClient = httpClient;
        this.tokenProvider = tokenProvider;
        this.apiBaseUrls = apiBaseUrls;
        this.requestTimeout = requestTimeout;
        this.tokenRefreshScheduler = tokenRefreshScheduler;
        this.ownsScheduler = ownsScheduler;
        // The quotes client shares this client's HttpClient and token provider, and close() closes
        // that same provider.
        this.quotesApi = new QuotesApi(httpClient, apiBaseUrls, tokenProvider, requestTimeout);
    }

    /**
     * Creates a new builder for configuring a SorsClient.
     *
     * @return a new builder instance
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Gets the quotes API client.
     *
     * @return the quotes API
     */
    public QuotesApi quotes() {
        return quotesApi;
    }

    /**
     * Closes the client and releases resources.
     *
     * Closes the token provider and shuts down the scheduler if this client owns it.
     */
    @Override
    public void close() {
        // The provider is closed first, then the owned scheduler is shut down. shutdown() lets
        // already queued tasks run but does not wait for them.
        if (tokenProvider != null) {
            tokenProvider.close();
        }

        if (ownsScheduler && tokenRefreshScheduler != null) {
            tokenRefreshScheduler.shutdown();
            log.debug("Token refresh scheduler shut down");
        }
    }

    /**
     * Builder for configuring a SorsClient.
     *
     * <p>Supports two authentication modes:
     *
     * <ul>
     *   <li>Client Credentials: Use clientId and clientSecret
     *   <li>Bootstrap Key: Use a bootstrap key
     * </ul>
     */
    public static class Builder {
        private String environment;
        private String tokenUrl;
        private String clientId;
        private String clientSecret;
        private String scope;
        private String bootstrapKey;
        private String apiBaseUrl;
        private Duration connectTimeout;
        private Duration requestTimeout;
        private Duration tokenRequestTimeout;
        private HttpClient httpClient;
        private Executor executor;
        /**
         * Async refresh is on unless explicitly disabled.
         */
        private boolean asyncTokenRefresh = true;
        private ScheduledExecutorService tokenRefreshScheduler;

        /**
         * Configures client credentials authentication.
         *
         * @param clientId     the OAuth 2.0 client ID
         * @param clientSecret the OAuth 2.0 client secret
         * @param scope        the OAuth scope (e.g., "sors-api-prod/write")
         * @return this builder for chaining
         * @throws NullPointerException if any parameter is null
         */
        public Builder clientCredentials(String clientId, String clientSecret, String scope) {
            this.clientId = Objects.requireNonNull(clientId, "clientId required");
            this.clientSecret = Objects.requireNonNull(clientSecret, "clientSecret required");
            // Both authentication methods write the same scope field, so whichever of
            // clientCredentials() or bootstrapKey() is called last sets it.
            this.scope = Objects.requireNonNull(scope, "scope required");
            return this;
        }

        /**
         * Configures bootstrap key authentication.
         *
         * @param bootstrapKey the bootstrap key
         * @param scope        the OAuth scope (e.g., "sors-api-prod/write")
         * @return this builder for chaining
         * @throws NullPointerException if any parameter is null
         */
        public Builder bootstrapKey(String bootstrapKey, String scope) {
            // This does not clear client credentials set earlier. When both are present, the
            // non-blank key wins in build().
            this.bootstrapKey = Objects.requireNonNull(bootstrapKey, "bootstrapKey required");
            this.scope = Objects.requireNonNull(scope, "scope required");
            return this;
        }

        /**
         * Overrides the OAuth token endpoint URL.
         * If not set, uses SORS_TOKEN_URL or derives it from the environment (production when none is set).
         *
         * @param tokenUrl the OAuth token endpoint
         * @return this builder for chaining
         */
        public Builder tokenUrl(String tokenUrl) {
            this.tokenUrl = tokenUrl;
            return this;
        }

        /**
         * Sets the SORS environment (e.g., "dev", "stg", "prod").
         *
         * @param environment the environment name
         * @return this builder for chaining
         */
        public Builder environment(String environment) {
            if (environment != null) {
                // A null argument leaves any previously set environment unchanged.
                this.environment = environment.trim().toLowerCase();
            }
            return this;
        }

        /**
         * Overrides the API base URL.
         *
         * @param apiBaseUrl the API base URL
         * @return this builder for chaining
         */
        public Builder apiBaseUrl(String apiBaseUrl) {
            this.apiBaseUrl = apiBaseUrl;
            return this;
        }

        /**
         * Configures the token acquisition HTTP timeout.
         *
         * @param tokenRequestTimeout the timeout for a single token endpoint request
         * @return this builder for chaining
         */
        public Builder tokenRequestTimeout(Duration tokenRequestTimeout) {
            this.tokenRequestTimeout = tokenRequestTimeout;
            return this;
        }

        /**
         * Configures the HTTP connection timeout (default: 2 seconds).
         *
         * @param connectTimeout the TCP connection timeout
         * @return this builder for chaining
         */
        public Builder connectTimeout(Duration connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        /**
         * Configures the HTTP response timeout per request (default: 5 seconds).
         *
         * @param requestTimeout the timeout for a single HTTP request
         * @return this builder for chaining
         */
        public Builder requestTimeout(Duration requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        /**
         * Configures the underlying {@link java.net.http.HttpClient} for SDK calls.
         * When not specified, a default client with a 2-second connect timeout is created.
         *
         * @param httpClient the HTTP client to use
         * @return this builder for chaining
         */
        public Builder httpClient(HttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        /**
         * Sets a custom executor for the default HttpClient.
         * Only used when {@link #httpClient(HttpClient)} is not called.
         *
         * @param executor the executor to use
         * @return this builder for chaining
         */
        public Builder executor(Executor executor) {
            this.executor = executor;
            return this;
        }

        /**
         * Enables asynchronous token refresh (default: true).
         *
         * @param enabled true to enable background refresh, false for synchronous
         * @return this builder for chaining
         */
        public Builder asyncTokenRefresh(boolean enabled) {
            this.asyncTokenRefresh = enabled;
            return this;
        }

        /**
         * Supplies a custom scheduled executor for token refresh.
         * Only used when {@link #asyncTokenRefresh(boolean)} is true.
         *
         * @param scheduler the scheduler to use
         * @return this builder for chaining
         */
        public Builder tokenRefreshScheduler(ScheduledExecutorService scheduler) {
            this.tokenRefreshScheduler = scheduler;
            return this;
        }

        /**
         * Builds and initializes the SorsClient.
         *
         * <p>This method:
         *
         * <ol>
         *   <li>Resolves environment from explicit value or SORS_ENV
         *   <li>Resolves credentials from builder values or environment variables
         *   <li>Creates a default HttpClient if none was provided
         *   <li>Initializes the token provider
         *   <li>Validates the configuration by acquiring an initial token
         * </ol>
         *
         * @return a fully configured and ready-to-use SorsClient
         * @throws NullPointerException if the scope or credentials are missing
         * @throws IllegalStateException if the initial token cannot be acquired
         */
        public SorsClient build() {
            // Resolve environment
            String envFromEnvVar = System.getenv("SORS_ENV");
            // Environment variables are read when build() runs, not when the builder is created.
            // The builder's environment wins over SORS_ENV. Both are trimmed and lowercased, so "
            // PROD " matches "prod".
            String effectiveEnv =
                    environment != null ? environment : (envFromEnvVar != null ? envFromEnvVar.trim().toLowerCase() : null);

            // Resolve credentials
            String envClientId = System.getenv("SORS_CLIENT_ID");
            String envClientSecret = System.getenv("SORS_CLIENT_SECRET");
            String envBootstrapKey = System.getenv("SORS_BOOTSTRAP_KEY");
            String envScope = System.getenv("SORS_SCOPE");
            String envTokenUrl = System.getenv("SORS_TOKEN_URL");
            String envApiBaseUrl = System.getenv("SORS_API_BASE_URL");

            String finalClientId = clientId != null ? clientId : envClientId;
            String finalClientSecret = clientSecret != null ? clientSecret : envClientSecret;
            String finalBootstrapKey = bootstrapKey != null ? bootstrapKey : envBootstrapKey;
            // Each setting resolves in this order: builder value, then environment variable, then
            // a default derived from the environment. Scope has no default without an environment,
            // so with no builder scope, no SORS_SCOPE and no environment, the check below throws
            // NullPointerException.
            String finalScope = scope != null ? scope : (envScope != null ? envScope : deriveDefaultScope(effectiveEnv));
            String finalTokenUrl =
                    tokenUrl != null ? tokenUrl : (envTokenUrl != null ? envTokenUrl : deriveDefaultTokenUrl(effectiveEnv));
            String finalApiBaseUrl =
                    apiBaseUrl != null ? apiBaseUrl : (envApiBaseUrl != null ? envApiBaseUrl : deriveDefaultApiBaseUrl(effectiveEnv));

            // These checks run before any HttpClient, scheduler or token provider is created, so a
            // missing setting leaves nothing to clean up.
            Objects.requireNonNull(finalScope, "SORS_SCOPE required (set via builder or SORS_SCOPE env var)");
            // A blank bootstrap key counts as unset. A non-blank key, whether from the builder or
            // SORS_BOOTSTRAP_KEY, selects bootstrap mode even when client credentials were also
            // given. Setting that variable therefore overrides clientCredentials() on the builder.
            boolean useBootstrap = finalBootstrapKey != null && !finalBootstrapKey.isBlank();
            if (!useBootstrap) {
                Objects.requireNonNull(finalClientId, "SORS_CLIENT_ID required (builder or env)");
                Objects.requireNonNull(
                        finalClientSecret, "SORS_CLIENT_SECRET required (builder or env)");
            }

            // The builder only ever configures a single base URL.
            List<String> apiBaseUrls = Collections.singletonList(finalApiBaseUrl);

            log.debug(
                    "Building SorsClient with tokenUrl={}, apiBaseUrl={}",
                    finalTokenUrl,
                    finalApiBaseUrl);

            // Defaults are a 2 s connect timeout and a 5 s per-request timeout.
            // tokenRequestTimeout has no default here and is passed to the provider as given,
            // possibly null.
            Duration finalConnectTimeout =
                    connectTimeout != null ? connectTimeout : Duration.ofSeconds(2);
            Duration finalRequestTimeout =
                    requestTimeout != null ? requestTimeout : Duration.ofSeconds(5);

            // Create default HttpClient if not provided
            HttpClient finalHttpClient = httpClient;
            // connectTimeout and executor only shape the default client. A client passed to
            // httpClient() is used as is, and both settings are ignored.
            if (finalHttpClient == null) {
                finalHttpClient =
                        executor != null
                                ? HttpClientFactory.create(finalConnectTimeout, executor)
                                : HttpClientFactory.create(finalConnectTimeout);
            }

            // Set up scheduler for async token refresh
            ScheduledExecutorService finalScheduler = null;
            boolean ownsScheduler = false;
            // With async refresh disabled, the scheduler stays null and any supplied
            // tokenRefreshScheduler is ignored. The provider then receives null.
            if (asyncTokenRefresh) {
                if (tokenRefreshScheduler != null) {
                    finalScheduler = tokenRefreshScheduler;
                } else {
                    finalScheduler =
                            Executors.newSingleThreadScheduledExecutor(
                                    r -> {
                                        Thread t = new Thread(r, "sors-token-refresh");
                                        // The thread is a daemon, so it alone does not keep the
                                        // JVM alive if close() is never called.
                                        t.setDaemon(true);
                                        return t;
                                    });
                    // Only a scheduler created here is owned. close() shuts it down, while a
                    // caller-supplied scheduler is left running for the caller to manage.
                    ownsScheduler = true;
                }
            }

            // Create TokenProvider (strategy-based)
            TokenProvider tokenProvider =
                    useBootstrap
                            ? new BootstrapTokenProvider(
                            finalHttpClient,
                            finalBootstrapKey,
                            finalScope,
                            finalTokenUrl,
                            finalScheduler,
                            tokenRequestTimeout)
                            : new ClientCredentialsTokenProvider(
                            finalHttpClient,
                            finalClientId,
                            finalClientSecret,
                            finalScope,
                            finalTokenUrl,
                            finalScheduler,
                            tokenRequestTimeout);

            // Acquire initial token with one retry to certify the configuration
            TokenException lastError = null;
            // There are two attempts with no pause between them, and a first failure is only
            // logged as a warning.
            for (int attempt = 1; attempt <= 2; attempt++) {
                try {
                    Token initialToken = tokenProvider.getToken();
                    log.debug(
                            "Initial token acquired (attempt {}), expires at {}",
                            attempt,
                            initialToken.getExpiresAt());
                    // Cleared on success so that a failed first attempt does not fail the build.
                    lastError = null;
                    break;
                } catch (TokenException e) {
                    lastError = e;
                    if (attempt == 1) {
                        log.warn("Initial token acquisition failed (attempt 1), retrying: {}", e.getMessage());
                    }
                }
            }
            // Both attempts failed. Only a scheduler this builder created is shut down before
            // throwing, and the IllegalStateException keeps the last TokenException as its cause.
            if (lastError != null) {
                // Clean up resources if we created them
                if (ownsScheduler && finalScheduler != null) {
                    finalScheduler.shutdown();
                }
                throw new IllegalStateException(
                        "Failed to acquire initial token: " + lastError.getMessage(), lastError);
            }

            return new SorsClient(
                    finalHttpClient,
                    tokenProvider,
                    apiBaseUrls,
                    finalRequestTimeout,
                    finalScheduler,
                    ownsScheduler);
        }

        private static String deriveDefaultTokenUrl(String env) {
            if (env == null || env.isBlank() || env.equals("prod") || env.equals("production")) {
                return DEFAULT_TOKEN_URL;
            }
            return "https://auth-" + env + ".pricing.example/oauth2/token";
        }

        private static String deriveDefaultApiBaseUrl(String env) {
            if (env == null || env.isBlank() || env.equals("prod") || env.equals("production")) {
                return DEFAULT_API_BASE_URL;
            }
            return "https://api-" + env + ".pricing.example";
        }

        private static String deriveDefaultScope(String env) {
            // Derive default scope from environment; no default without one
            if (env == null || env.isBlank()) {
                // Without an environment there is no scope default, so scope must come from the
                // builder or SORS_SCOPE.
                return null;
            }
            // "production" is shortened to "prod", so both give "sors-api-prod/write", while "stg"
            // gives "sors-api-stg/write".
            String suffix = env.equals("prod") || env.equals("production") ? "prod" : env;
            return "sors-api-" + suffix + "/write";
        }
    }
}
