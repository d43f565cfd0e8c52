package llc.sors.sdk.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import llc.sors.sdk.auth.Token;
import llc.sors.sdk.auth.TokenException;
import llc.sors.sdk.auth.TokenProvider;
import llc.sors.sdk.http.JsonMapper;
import llc.sors.sdk.http.RequestUtil;
import llc.sors.sdk.model.ErrorResponse;
import llc.sors.sdk.model.QuoteRequest;
import llc.sors.sdk.model.QuoteResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API client for SORS quote operations.
 *
 * <p>This class provides methods to call the SORS Pricing API
 */
public class QuotesApi {
  private static final Logger LOG = LoggerFactory.getLogger(QuotesApi.class);

  private static final int HTTP_OK = 200;
  private static final int HTTP_REDIRECT = 300;
  private static final int HTTP_UNAUTHORIZED = 401;
  private static final int HTTP_SERVER_ERROR = 500;
  private final HttpClient httpClient;
  private final List<String> apiBaseUrls;
  private final TokenProvider tokenProvider;
  private final ObjectMapper objectMapper;
  private final Duration requestTimeout;

  /**
   * Constructs a new QuotesApi client.
   *
   * @param httpClient the HTTP client to use
   * @param baseUrl the base URL of the SORS API
   * @param tokenProvider the OAuth 2.0 token provider for JWT acquisition
   * @param requestTimeout the timeout for each API request
   */
  public QuotesApi(
      HttpClient httpClient,
      String baseUrl,
      TokenProvider tokenProvider,
      Duration requestTimeout) {
    this(httpClient, Collections.singletonList(baseUrl), tokenProvider, requestTimeout);
  }

  /**
   * Constructs a new QuotesApi client with a list of API base URLs.
   *
   * @param httpClient the HTTP client to use
   * @param apiBaseUrls list of API base URLs; the first one is used for requests
   * @param tokenProvider the OAuth 2.0 token provider for JWT acquisition
   * @param requestTimeout the timeout for each API request
   */
  public QuotesApi(
      HttpClient httpClient,
      List<String> apiBaseUrls,
      TokenProvider tokenProvider,
      Duration requestTimeout) {
    this.httpClient = Objects.requireNonNull(httpClient, "httpClient required");
    Objects.requireNonNull(apiBaseUrls, "apiBaseUrls required");
    if (apiBaseUrls.isEmpty()) {
      throw new IllegalArgumentException("apiBaseUrls must contain at least one URL");
    }
    // The list is copied, so later changes to the caller's list do not affect this client. Only
    // the first entry is ever used for requests.
    this.apiBaseUrls = new ArrayList<>(apiBaseUrls);
    this.tokenProvider = Objects.requireNonNull(tokenProvider, "tokenProvider required");
    this.requestTimeout = Objects.requireNonNull(requestTimeout, "requestTimeout required");
    this.objectMapper = JsonMapper.shared();
  }

  /**
   * Creates a quote by calling POST /quote.
   *
   * <p>This method:
   *
   * <ul>
   *   <li>Generates a unique request ID for tracing
   *   <li>Serializes the request to JSON
   *   <li>Acquires a JWT from the token provider
   *   <li>Sends a POST request to {SORS_API_BASE_URL}/quote
   *   <li>Parses and returns the quote response
   * </ul>
   *
   * @param request the quote request
   * @return the quote response
   * @throws ApiException if the API returns an error (4xx/5xx) or network failure occurs
   * @throws TokenException if token acquisition fails
   */
  public QuoteResponse createQuote(QuoteRequest request) throws ApiException, TokenException {
    return createQuote(request, Collections.emptyMap());
  }

  /**
   * Creates a quote with custom headers.
   *
   * @param request the quote request
   * @param customHeaders additional headers to include
   * @return the quote response
   * @throws ApiException if the API returns an error or network failure occurs
   * @throws TokenException if token acquisition fails
   */
  public QuoteResponse createQuote(QuoteRequest request, Map<String, String> customHeaders)
      throws ApiException, TokenException {
    Objects.requireNonNull(request, "request required");
    Objects.requireNonNull(customHeaders, "customHeaders required (use empty map if none)");

    // 1. Generate unique request ID for tracing
    String requestId = RequestUtil.generateRequestId();

    // 2. Serialize request to JSON
    byte[] requestBody;
    try {
      // Serialization runs before the token is requested, so a request that cannot be serialized
      // fails without any token call. Status 0 marks that no HTTP exchange took place.
      requestBody = objectMapper.writeValueAsBytes(request);
    } catch (IOException e) {
      throw new ApiException(
          0,
          "SERIALIZATION_ERROR",
          "Failed to serialize request: " + e.getMessage(),
          requestId,
          null);
    }

    // 3. Acquire JWT from token provider
    Token token;
    try {
      token = tokenProvider.getToken();
    } catch (TokenException e) {
      // The TokenException is logged and rethrown unchanged, and no HTTP request has been sent
      // yet.
      LOG.error("Failed to acquire access token: {}", e.getMessage());
      throw e;
    }

    // 4. Build request URL (use primary endpoint - first in list)
    String baseUrl = apiBaseUrls.get(0);
    String url = baseUrl + "/quote";

    LOG.debug("Creating quote: POST {} (requestId: {})", url, requestId);

    // 5. Execute request and handle 401 retry
    try {
      return executeQuoteRequest(url, requestBody, token, customHeaders, requestId);
    } catch (ApiException e) {
      // Handle 401 Unauthorized with a single retry using a fresh token
      if (e.getHttpStatus() == HTTP_UNAUTHORIZED) {
        LOG.debug("Received 401 Unauthorized; invalidating cached token and retrying");
        try {
          // Only a 401 leads here. The retry reuses the same body and request ID, so both attempts
          // carry one X-Request-ID. A 401 from the retry is thrown as is, so there is never a
          // second retry.
          tokenProvider.invalidateToken();
          Token refreshedToken = tokenProvider.getToken();
          // Retry once with fresh token
          return executeQuoteRequest(url, requestBody, refreshedToken, customHeaders, requestId);
        } catch (TokenException retryException) {
          LOG.error("Token refresh failed on 401 retry: {}", retryException.getMessage());
          // If no fresh token can be obtained, the caller gets the original 401 ApiException
          // rather than the TokenException, so the failure still carries the HTTP status and
          // request ID.
          throw e; // Throw original ApiException
        }
      }
      throw e; // throw any other ApiException
    }
  }

  /**
   * Executes the quote request with the given token.
   *
   * @param url the full URL to call
   * @param requestBody the serialized request body
   * @param token the JWT token to use
   * @param customHeaders additional headers
   * @param requestId the request ID for tracing
   * @return the parsed quote response
   * @throws ApiException if the request fails
   */
  private QuoteResponse executeQuoteRequest(
      String url, byte[] requestBody, Token token, Map<String, String> customHeaders, String requestId)
      throws ApiException {

    // Build HTTP request
    HttpRequest.Builder requestBuilder =
        HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(requestTimeout)
            .POST(HttpRequest.BodyPublishers.ofByteArray(requestBody));

    // Add custom headers
    for (Map.Entry<String, String> header : customHeaders.entrySet()) {
      requestBuilder.header(header.getKey(), header.getValue());
    }

    // Add standard headers
    requestBuilder.header("Content-Type", "application/json");
    // Standard headers are added after the custom ones, and HttpRequest.Builder.header appends
    // rather than replaces. A custom header with the same name is therefore sent alongside the
    // SDK's value, not instead of it.
    requestBuilder.header("Authorization", token.getAuthorizationHeader());
    requestBuilder.header("User-Agent", RequestUtil.getUserAgent());
    requestBuilder.header("X-Request-ID", requestId);

    HttpRequest httpRequest = requestBuilder.build();

    // Execute request
    HttpResponse<byte[]> response;
    try {
      response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofByteArray());
    } catch (IOException e) {
      // Network/IO error
      throw new ApiException(
          0, "NETWORK_ERROR", "Network error: " + e.getMessage(), requestId, null);
    } catch (InterruptedException e) {
      // Catching InterruptedException clears the interrupt flag, so it is set again here to keep
      // the interruption visible to callers.
      Thread.currentThread().interrupt();
      throw new ApiException(0, "INTERRUPTED", "Request interrupted", requestId, null);
    }

    // Handle successful response (2xx)
    if (response.statusCode() >= HTTP_OK && response.statusCode() < HTTP_REDIRECT) {
      try {
        QuoteResponse quoteResponse =
            objectMapper.readValue(response.body(), QuoteResponse.class);
        LOG.debug("Quote created successfully: {}", quoteResponse.getQuoteId());
        return quoteResponse;
      } catch (IOException e) {
        // Parse failure of a successful (2xx) response: reported with status 200
        throw new ApiException(
            HTTP_OK,
            "DESERIALIZATION_ERROR",
            "Failed to parse response: " + e.getMessage(),
            requestId,
            null);
      }
    }

    // Handle error response (4xx/5xx)
    ErrorResponse errorResponse = null;
    String errorCode = "HTTP_ERROR";
    String errorMessage = "HTTP " + response.statusCode();

    try {
      // An empty or missing body keeps the defaults. For example, a bare 503 gives code
      // "HTTP_ERROR" and message "HTTP 503".
      if (response.body() != null && response.body().length > 0) {
        errorResponse =
            objectMapper.readValue(response.body(), ErrorResponse.class);
        // Each null field keeps its own default, so a body with only a code still gets the "HTTP
        // <status>" message.
        if (errorResponse.getCode() != null) {
          errorCode = errorResponse.getCode();
        }
        if (errorResponse.getError() != null) {
          errorMessage = errorResponse.getError();
        }
      }
    } catch (IOException e) {
      // Failed to parse error response - use defaults
      LOG.debug("Failed to parse error response body", e);
    }

    // Every status outside 200-299 ends here, 3xx included.
    throw new ApiException(response.statusCode(), errorCode, errorMessage, requestId, errorResponse);
  }
}
