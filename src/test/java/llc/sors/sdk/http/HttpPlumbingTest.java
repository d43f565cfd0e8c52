/*
 * Checks the HTTP helpers: the factory hands the given connect timeout and executor to the JDK
 * HttpClient, its default client gets a one-second connect timeout, the JDK connection-pool
 * properties are set once the factory has run, request ids differ between calls and have a
 * three-part hex form, and the user agent names the SDK and its version.
 */
package llc.sors.sdk.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

class HttpPlumbingTest {

    @Test
    void factoryAppliesTimeoutExecutorAndPoolSettings() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            HttpClient client = HttpClientFactory.create(Duration.ofSeconds(3), executor);
            assertEquals(Optional.of(Duration.ofSeconds(3)), client.connectTimeout());
            assertEquals(Optional.of(executor), client.executor());
            assertEquals(Optional.of(Duration.ofSeconds(1)), HttpClientFactory.createDefault().connectTimeout());
            // Only the presence of the properties is checked, not their values.
            assertNotNull(System.getProperty("jdk.httpclient.connectionPoolSize"));
            assertNotNull(System.getProperty("jdk.httpclient.keepalive.timeout"));
        } finally {
            // Runs even when an assertion fails, so the worker thread does not outlive the test.
            executor.shutdownNow();
        }
    }

    @Test
    void requestIdsAreUniqueAndUserAgentNamesTheSdk() {
        String first = RequestUtil.generateRequestId();
        String second = RequestUtil.generateRequestId();
        assertNotEquals(first, second);
        assertTrue(first.matches("[0-9a-f]+-[0-9a-f]+-[0-9a-f]+"), first);
        assertEquals("sors-java-sdk/0.3.7", RequestUtil.getUserAgent());
    }
}
