/*
 * Checks that a requested URI is a front-end file and fetches it asynchronously with a shared
 * client that follows no redirects and times out after 10 s connecting and 30 s per request. The
 * result carries the status, content type, cache header and raw body.
 */
package com.alnofen.client.chat.nativechat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * Fetches the web chat's files for the embedded browser. Only files of the chat front end
 * ({@code https://chat.frontend.example/...}) are allowed; the system property
 * {@code gaf.chatFrontendUrl} points that origin at another server (a local one in tests and runs).
 */
final class WebChatFrontend {

    private static final String ORIGIN = "https://chat.frontend.example";
    private static final int MAX_BODY_BYTES = 32 * 1024 * 1024;
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    record Response(int status, String contentType, String cacheControl, byte[] body) {}

    private WebChatFrontend() {
    }

    /**
     * Accepted URIs use https and the front end's host with no explicit port, no user info and no
     * fragment, and have a path starting with "/" and free of "..". A null URI is rejected.
     */
    static boolean allowed(URI uri) {
        return uri != null && "https".equals(uri.getScheme()) && "chat.frontend.example".equals(uri.getHost())
                && uri.getPort() == -1 && uri.getRawUserInfo() == null && uri.getRawFragment() == null
                && uri.getRawPath() != null && uri.getRawPath().startsWith("/") && !uri.getRawPath().contains("..");
    }

    static CompletableFuture<Response> fetch(URI uri) {
        if (!allowed(uri)) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Not a chat front-end file"));
        }
        String base = System.getProperty("gaf.chatFrontendUrl", ORIGIN);
        // Trailing slashes of the base are cut before the raw path is appended, so a base "X//"
        // with path "/a.js" and query "v=1" gives "X/a.js?v=1".
        URI target = URI.create(base.replaceAll("/+$", "") + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        HttpRequest request = HttpRequest.newBuilder(target).timeout(Duration.ofSeconds(30)).GET().build();
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).thenApply(response -> {
            byte[] body = response.body();
            // The whole body is read first; one over 32 MiB fails the future instead of being
            // returned.
            if (body.length > MAX_BODY_BYTES) {
                throw new IllegalStateException("Chat front-end file too large: " + uri.getRawPath());
            }
            // Missing headers fall back to a generic binary type and to no-cache; a 3xx answer
            // comes back as it is, since redirects are not followed.
            return new Response(response.statusCode(),
                    response.headers().firstValue("Content-Type").orElse("application/octet-stream"),
                    response.headers().firstValue("Cache-Control").orElse("no-cache"), body);
        });
    }
}
