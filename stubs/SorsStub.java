// Local stand-in for the SORS OAuth 2.0 token endpoint and the SORS Pricing API, for the example
// and manual runs; it is not the real service and has no pricing model. Binds to localhost only.
//
// Run after `mvn -B verify`: java -cp "$(cat target/classpath.txt)" stubs/SorsStub.java
//
// Settings (environment variables, defaults in brackets):
//   SORS_STUB_PORT          port to listen on [8089]; 0 picks a free port
//   SORS_STUB_CLIENT_ID     accepted client id [demo-client]
//   SORS_STUB_CLIENT_SECRET accepted client secret [demo-secret]
//   SORS_STUB_BOOTSTRAP_KEY accepted bootstrap key [demo-bootstrap-key]
//   SORS_STUB_TOKEN_TTL     lifetime of issued tokens in seconds [3600]

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SorsStub {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String CLIENT_ID = setting("SORS_STUB_CLIENT_ID", "demo-client");
    private static final String CLIENT_SECRET = setting("SORS_STUB_CLIENT_SECRET", "demo-secret");
    private static final String BOOTSTRAP_KEY = setting("SORS_STUB_BOOTSTRAP_KEY", "demo-bootstrap-key");
    private static final long TOKEN_TTL = Long.parseLong(setting("SORS_STUB_TOKEN_TTL", "3600"));

    /** Issued access tokens and their expiry. */
    private static final Map<String, Instant> TOKENS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(setting("SORS_STUB_PORT", "8089"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/oauth2/token", SorsStub::token);
        server.createContext("/quote", SorsStub::quote);
        server.start();

        String base = "http://localhost:" + server.getAddress().getPort();
        System.out.println("SORS stub listening; client id " + CLIENT_ID + ", client secret " + CLIENT_SECRET
                + ", bootstrap key " + BOOTSTRAP_KEY + ", token lifetime " + TOKEN_TTL + "s");
        System.out.println("SORS_TOKEN_URL=" + base + "/oauth2/token");
        System.out.println("SORS_API_BASE_URL=" + base);
    }

    private static String setting(String name, String fallback) {
        String value = System.getenv(name);
        return value != null && !value.isBlank() ? value : fallback;
    }

    private static void token(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 405, Map.of("error", "invalid_request", "error_description", "POST required"));
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!"client_credentials".equals(form.get("grant_type"))) {
            send(ex, 400, Map.of("error", "unsupported_grant_type",
                    "error_description", "grant_type must be client_credentials"));
            return;
        }
        // Client credentials are read only from the form body. An OAuth 2.0 token endpoint must
        // also accept them through HTTP Basic authentication, which this stub answers with 401
        // unless the header carries the bootstrap key as a Bearer value.
        boolean clientOk = CLIENT_ID.equals(form.get("client_id")) && CLIENT_SECRET.equals(form.get("client_secret"));
        boolean keyOk = ("Bearer " + BOOTSTRAP_KEY).equals(ex.getRequestHeaders().getFirst("Authorization"));
        if (!clientOk && !keyOk) {
            send(ex, 401, Map.of("error", "invalid_client",
                    "error_description", "unknown client credentials or bootstrap key"));
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        TOKENS.put(accessToken, Instant.now().plusSeconds(TOKEN_TTL));
        // OAuth 2.0 requires a token response to carry Cache-Control: no-store, but send sets only
        // Content-Type.
        ObjectNode body = MAPPER.createObjectNode()
                .put("access_token", accessToken)
                .put("token_type", "Bearer")
                .put("expires_in", TOKEN_TTL);
        if (form.get("scope") != null) {
            body.put("scope", form.get("scope"));
        }
        send(ex, 200, body);
    }

    private static void quote(HttpExchange ex) throws IOException {
        long started = System.nanoTime();
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 405, Map.of("code", "METHOD_NOT_ALLOWED", "error", "POST required"));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Instant expiry = auth != null && auth.startsWith("Bearer ") ? TOKENS.get(auth.substring(7)) : null;
        if (expiry == null || !Instant.now().isBefore(expiry)) {
            send(ex, 401, Map.of("code", "UNAUTHORIZED", "error", "missing, unknown or expired access token"));
            return;
        }
        JsonNode request;
        try {
            request = MAPPER.readTree(ex.getRequestBody());
        } catch (IOException e) {
            send(ex, 400, Map.of("code", "VALIDATION_ERROR", "error", "body is not valid JSON"));
            return;
        }
        String problem = request == null || !request.isObject() ? "body must be a JSON object"
                : request.path("origin_zip").asText("").isBlank() ? "origin_zip is required"
                : request.path("dest_zip").asText("").isBlank() ? "dest_zip is required"
                : request.path("handling_units").isEmpty() ? "at least one handling unit is required"
                : null;
        if (problem != null) {
            send(ex, 400, Map.of("code", "VALIDATION_ERROR", "error", problem));
            return;
        }

        int pieces = 0;
        double weight = 0;
        double cube = 0;
        for (JsonNode unit : request.get("handling_units")) {
            int unitPieces = unit.path("pieces").asInt(0);
            pieces += unitPieces;
            weight += unit.path("weight").asDouble(0);
            cube += unitPieces * unit.path("length").asDouble(0) * unit.path("width").asDouble(0)
                    * unit.path("height").asDouble(0) / 1728.0;
        }
        // The rate is the line items' charges summed, or the request's cost when there are none.
        Double rate = request.hasNonNull("cost") ? request.get("cost").asDouble() : null;
        JsonNode lineItems = request.path("line_items");
        if (!lineItems.isEmpty()) {
            rate = 0.0;
            for (JsonNode item : lineItems) {
                rate += item.path("charge").asDouble(0);
            }
        }

        ObjectNode body = MAPPER.createObjectNode()
                .put("quote_id", UUID.randomUUID().toString())
                .put("shipment_id", request.hasNonNull("shipment_id")
                        ? request.get("shipment_id").asText() : UUID.randomUUID().toString())
                .put("created_at", Instant.now().toString())
                .put("origin_zip", request.get("origin_zip").asText())
                .put("dest_zip", request.get("dest_zip").asText())
                .put("total_pieces", pieces)
                .put("total_weight", weight)
                .put("total_cube", Math.round(cube * 100) / 100.0)
                .put("rate", rate)
                .put("unadjusted_rate", rate);
        if (request.has("line_items")) {
            body.set("line_items", lineItems);
        }
        body.putObject("timings").put("total_ms", (System.nanoTime() - started) / 1_000_000.0);
        send(ex, 200, body);
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    }
}
