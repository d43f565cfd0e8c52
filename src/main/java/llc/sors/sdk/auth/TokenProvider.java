package llc.sors.sdk.auth;

/**
 * Extends AutoCloseable for try-with-resources; the close() override drops the checked Exception,
 * so callers need no catch.
 */
public interface TokenProvider extends AutoCloseable {

    /**
     * Returns the current access token, fetching or refreshing as needed.
     *
     * @throws TokenException if token acquisition fails
     */
    Token getToken() throws TokenException;

    /**
     * Invalidates the cached token, forcing a fresh acquisition on the next {@link #getToken()} call.
     * Default implementation is a no-op.
     */
    default void invalidateToken() {
    }

    /**
     * Default close is a no-op since providers without scheduled tasks
     * have no resources to release.
     */
    @Override
    default void close() {
    }
}
