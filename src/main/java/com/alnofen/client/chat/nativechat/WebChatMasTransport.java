/*
 * Every exchange checks the session lease first, then the target's origin against a fixed set, the
 * closed flag, user info and the callback path; any failure yields a failed future carrying the
 * handoff denial rather than a thrown exception. Allowed requests go out through a client owned by
 * this transport, so its cookies live and die with it. When the answer arrives, the lease and the
 * closed flag are checked again, so a response for a session that ended meanwhile is never handed
 * on.
 */
package com.alnofen.client.chat.nativechat;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * Carries the chat's sign-in (MAS) HTTP requests for the embedded web chat, with its own cookie
 * store. Only the sign-in service's origins are reachable, the upstream callback only after the
 * handoff has been confirmed, and redirects are handed back rather than followed.
 */
final class WebChatMasTransport {

    private static final Set<String> ORIGINS = Set.of("http://127.0.0.1:18081",
            "https://chat.service-ru.example", "https://chat.service-com.example");
    private static final String CALLBACK_PATH = "/upstream/callback/";
    private static final int MAX_BODY_BYTES = 4 * 1024 * 1024;

    record Response(int status, String location, String contentType, byte[] body) {}

    private final NativeChatSessionLease lease;
    private final HttpClient http = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)
            .cookieHandler(new CookieManager())
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    /**
     * Volatile so that close on one thread is seen by checks running in callbacks on others.
     */
    private volatile boolean closed;

    WebChatMasTransport(NativeChatSessionLease lease) {
        this.lease = lease;
    }

    /**
     * @param form      form fields to POST, or null for a GET
     * @param confirmed whether the sign-in handoff has been confirmed
     */
    CompletableFuture<Response> exchange(URI uri, Map<String, String> form, boolean confirmed) {
        try {
            lease.requireCurrent();
        } catch (NativeChatHandoffClient.HandoffDenied denied) {
            return CompletableFuture.failedFuture(denied);
        }
        // The origin keeps an explicit port even when it is the default, so a URI naming port 443
        // does not match the https entries.
        String origin = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
        if (closed || uri.getRawUserInfo() != null || !ORIGINS.contains(origin)
                || (!confirmed && uri.getRawPath() != null && uri.getRawPath().contains(CALLBACK_PATH))) {
            return CompletableFuture.failedFuture(new NativeChatHandoffClient.HandoffDenied());
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(15));
        if (form == null) {
            request.GET();
        } else {
            // Fields are URL-encoded in UTF-8 and joined with "&", so a field "a" with value "b c"
            // is sent as "a=b+c"; their order is the map's iteration order.
            request.header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.entrySet().stream()
                            .map(field -> URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8) + "="
                                    + URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8))
                            .collect(Collectors.joining("&"))));
        }
        return http.sendAsync(request.build(), HttpResponse.BodyHandlers.ofByteArray()).thenApply(response -> {
            lease.requireCurrent();
            // The body limit is 4 MiB; larger answers are denied after they have been read.
            if (closed || response.body().length > MAX_BODY_BYTES) {
                throw new NativeChatHandoffClient.HandoffDenied();
            }
            return new Response(response.statusCode(),
                    response.headers().firstValue("Location").orElse(""),
                    response.headers().firstValue("Content-Type").orElse(""), response.body());
        });
    }

    void close() {
        closed = true;
        // shutdownNow stops the client's work, and the flag makes later exchanges fail at once.
        http.shutdownNow();
    }
}
