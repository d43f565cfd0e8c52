/*
 * Serves scripted HTTP answers on the loopback interface and records each request, so SDK tests
 * can run against a real socket. Tests queue answers per path with on(), build a client aimed at
 * the server with clientBuilder(), and then read what was sent with calls(path). The test thread
 * adds scripts while server threads answer and record, so both collections are concurrent.
 */
package llc.sors.sdk;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import llc.sors.sdk.api.SorsClient;

/**
 * Scripted HTTP server on localhost for the tests. Each path answers from its own queue of
 * responses, the last one repeating, and every request is recorded.
 */
public final class TestServer implements AutoCloseable {
    public static final String TOKEN_PATH = "/oauth2/token";

    /** A recorded request. */
    public record Call(String path, Headers headers, String body) {
        /**
         * Returns the first value of the header, or null when the request did not carry it.
         */
        public String header(String name) {
            return headers.getFirst(name);
        }
    }

    private record Answer(int status, String body) {
    }

    private final HttpServer server;
    /**
     * Keyed by exact request path; the answers for a path come back in the order on() added them.
     */
    private final Map<String, Deque<Answer>> scripts = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so calls(path) can stream a stable snapshot while the handler appends.
     */
    private final List<Call> calls = new CopyOnWriteArrayList<>();

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads that port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One context at the root catches every path, and handle() picks the script by exact path.
        server.createContext("/", this::handle);
        server.start();
    }

    /** A token endpoint body with the given access token and lifetime in seconds. */
    public static String token(String accessToken, long expiresIn) {
        // Built by string concatenation with no escaping, so accessToken must not contain quotes
        // or backslashes; expiresIn 0 gives a token that is already expired.
        return "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\",\"expires_in\":" + expiresIn + "}";
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Appends a response to the path's script. */
    public TestServer on(String path, int status, String body) {
        scripts.computeIfAbsent(path, p -> new ConcurrentLinkedDeque<>()).add(new Answer(status, body));
        return this;
    }

    public List<Call> calls(String path) {
        return calls.stream().filter(c -> c.path().equals(path)).collect(Collectors.toList());
    }

    /** A builder with client credentials, pointed at this server. */
    public SorsClient.Builder clientBuilder() {
        return SorsClient.newBuilder()
                .clientCredentials("client-1", "secret-1", "sors-api-dev/write")
                .tokenUrl(url() + TOKEN_PATH)
                .apiBaseUrl(url());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Recording happens before the answer is chosen, so requests to unscripted paths are
        // listed too.
        calls.add(new Call(path, ex.getRequestHeaders(),
                new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Deque<Answer> script = scripts.get(path);
        // A path with no script gets 404 with an empty body. Otherwise the head is removed only
        // while more than one answer is left, so for a script of [401, 200] the first call gets
        // 401 and every later call gets 200.
        Answer answer = script == null ? new Answer(404, "") : script.size() > 1 ? script.poll() : script.peek();
        byte[] bytes = answer.body().getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpExchange there is no response body.
        ex.sendResponseHeaders(answer.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
