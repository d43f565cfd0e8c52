package llc.sors.sdk.http;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Utility class for generating unique request IDs and user agent information.
 */
public class RequestUtil {
    private static final String SDK_VERSION = "0.3.7";
    private static final String USER_AGENT = "sors-java-sdk/" + SDK_VERSION;

    private static final AtomicLong REQUEST_COUNTER = new AtomicLong(0);

    // Process-unique random ID to avoid collisions across multiple runs
    private static final String PROCESS_ID =
        Long.toHexString(ThreadLocalRandom.current().nextLong() & 0x7FFFFFFFFFFFFFFFL);

    private RequestUtil() {
        // Utility class, prevent instantiation
    }

    /**
     * Get the user agent string for this SDK.
     *
     * @return the user agent string (e.g., "sors-java-sdk/0.3.7")
     */
    public static String getUserAgent() {
        return USER_AGENT;
    }

    /**
     * Generate a unique client-side request ID.
     * Format: {process_id}-{counter}-{timestamp}
     *
     * @return unique request ID
     */
    public static String generateRequestId() {
        // Atomic increment gives every call a distinct counter, starting at 1, even across
        // threads. Example: counter 255 at 1700000000000 ms gives "<process>-ff-18bcfe56800".
        long counter = REQUEST_COUNTER.incrementAndGet();
        long timestamp = System.currentTimeMillis();
        // All parts are lowercase hex without padding, so id lengths vary.
        return PROCESS_ID + "-" + Long.toHexString(counter) + "-" + Long.toHexString(timestamp);
    }
}
