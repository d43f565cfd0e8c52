package llc.sors.sdk.http;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Holds the single ObjectMapper shared by the whole SDK.
 *
 * <p>An ObjectMapper is thread-safe once configured, so one instance serves every request. The
 * API's answers carry fields the models do not declare, so unknown properties are ignored.
 */
public class JsonMapper {
    private static final ObjectMapper SHARED =
        new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonMapper() {
        // Utility class, prevent instantiation
    }

    /**
     * Get the shared ObjectMapper. It must not be reconfigured by callers.
     *
     * @return the shared ObjectMapper
     */
    public static ObjectMapper shared() {
        return SHARED;
    }
}
