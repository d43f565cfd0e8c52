package llc.sors.sdk.auth;

import java.time.Instant;

/**
 * Immutable OAuth 2.0 access token as returned by the token endpoint.
 *
 * Expiry is judged on the local clock against the instant computed when the token was received.
 */
public final class Token {
    private final String accessToken;
    private final String tokenType;
    private final Instant issuedAt;
    private final Instant expiresAt;
    private final String scope;

    public Token(String accessToken, String tokenType, Instant issuedAt, Instant expiresAt, String scope) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.scope = scope;
    }

    public Instant getIssuedAt() {
        return issuedAt;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }

    /**
     * True once the expiry instant is reached, so a token is already expired at expiresAt itself.
     */
    public boolean isExpired() {
        return !Instant.now().isBefore(expiresAt);
    }

    /**
     * Value for the Authorization header: the token type, a space and the access token, e.g.
     * "Bearer eyJ...".
     */
    public String getAuthorizationHeader() {
        return tokenType + " " + accessToken;
    }
}
