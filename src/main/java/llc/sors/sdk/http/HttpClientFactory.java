package llc.sors.sdk.http;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class for creating and configuring HttpClient instances.
 * This factory configures connection pooling via JVM system properties which are
 * set during class initialization, before the HttpClient is created.
 *
 * <p>System properties are automatically set to configure connection pooling:
 * <pre>
 * -Djdk.httpclient.connectionPoolSize = Maximum HTTP connections (default: 150)
 * -Djdk.httpclient.keepalive.timeout = Connection idle timeout in seconds (default: 30)
 * </pre>
 *
 * Users can override these by setting the properties before this class is loaded.
 */
public class HttpClientFactory {
    private static final Logger log = LoggerFactory.getLogger(HttpClientFactory.class);
    private static final String DEFAULT_POOL_SIZE = "150";
    private static final String DEFAULT_KEEPALIVE_TIMEOUT = "30";

    static {
        // Configure connection pool system properties at class load time
        configureConnectionPool();
    }

    private HttpClientFactory() {
        // Utility class, prevent instantiation
    }

    /**
     * Configure connection pooling via JDK HttpClient system properties.
     * Sets defaults if not already specified by user.
     */
    private static void configureConnectionPool() {
        // Set connection pool size if not already specified
        String poolSize = System.getProperty("jdk.httpclient.connectionPoolSize");
        // Only a missing property gets the default; any value already set, even an empty string,
        // is kept and passed on unchanged.
        if (poolSize == null) {
            System.setProperty("jdk.httpclient.connectionPoolSize", DEFAULT_POOL_SIZE);
            log.debug("Set jdk.httpclient.connectionPoolSize={}", DEFAULT_POOL_SIZE);
        } else {
            log.debug("Using existing jdk.httpclient.connectionPoolSize={}", poolSize);
        }

        // Set keepalive timeout if not already specified
        String keepalive = System.getProperty("jdk.httpclient.keepalive.timeout");
        if (keepalive == null) {
            System.setProperty("jdk.httpclient.keepalive.timeout", DEFAULT_KEEPALIVE_TIMEOUT);
            log.debug("Set jdk.httpclient.keepalive.timeout={}", DEFAULT_KEEPALIVE_TIMEOUT);
        } else {
            log.debug("Using existing jdk.httpclient.keepalive.timeout={}", keepalive);
        }
    }

    /**
     * Creates a new HttpClient with default settings:
     * - HTTP/2 preferred
     * - 1-second connect timeout
     * - Connection pool enabled (configured via system properties)
     */
    public static HttpClient createDefault() {
        return create(Duration.ofSeconds(1), null);
    }

    /**
     * Creates a new HttpClient with custom connect timeout.
     *
     * @param connectTimeout the connection timeout
     */
    public static HttpClient create(Duration connectTimeout) {
        return create(connectTimeout, null);
    }

    /**
     * Creates a new HttpClient with custom settings.
     * Connection pooling is configured via static initializer system properties.
     *
     * @param connectTimeout the connection timeout
     * @param executor       optional executor for the client (can be null)
     */
    public static HttpClient create(Duration connectTimeout, Executor executor) {
        // HTTP/2 is only a preference, so servers without it are spoken to over HTTP/1.1. A null
        // connectTimeout throws NullPointerException, and a zero or negative one throws
        // IllegalArgumentException.
        HttpClient.Builder builder = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_2)
                .connectTimeout(connectTimeout)
                .followRedirects(HttpClient.Redirect.NORMAL);

        // Without an executor the builder keeps the client's own default executor.
        if (executor != null) {
            builder.executor(executor);
        }

        // Each call builds a new client; nothing is cached or shared between calls.
        return builder.build();
    }
}
