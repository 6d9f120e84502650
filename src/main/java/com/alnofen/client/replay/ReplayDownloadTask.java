/*
 * Downloads one replay, chosen by id, into a new temporary file in the cache directory and returns
 * that file's path. call() builds the start URI from a configured format and may move it to the
 * mirror domain. It then prepares a cookie header and blocks on a reactive chain. In that chain,
 * tryDownload wraps download, which sends the GET and hands each response to handleResponse.
 * handleResponse either calls download again for a redirect, fails on a non-2xx status, or streams
 * the body to the file while reporting progress. The fields cookieHeader and cookieHost are set in
 * call() before any request and are read while each request is built.
 */
package com.alnofen.client.replay;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.task.CompletableTask;
import com.alnofen.client.util.CookieCryptoUtil;

import java.net.ConnectException;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientRequestException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

@Slf4j
@Component
@Scope("prototype")
public class ReplayDownloadTask extends CompletableTask<Path> {

    private final WebClient.Builder webClientBuilder;
    private final PreferencesService preferencesService;
    private final ClientProperties clientProperties;
    private final I18n i18n;

    /**
     * Boxed so that call() can detect that setReplayId was never invoked.
     */
    private Integer replayId;
    /**
     * Cookie header value and the host of the start URI. call() fills them, and download and
     * isCookieHost read them for every request, redirects included.
     */
    private String cookieHeader;
    private String cookieHost;

    /**
     * download follows at most this many redirects: hops 0 to 5 are allowed and hop 6 fails.
     */
    private static final int MAX_REDIRECTS = 5;

    public ReplayDownloadTask(WebClient.Builder webClientBuilder,
                              PreferencesService preferencesService,
                              ClientProperties clientProperties,
                              I18n i18n) {
        super(Priority.HIGH);
        this.webClientBuilder = webClientBuilder;
        this.preferencesService = preferencesService;
        this.clientProperties = clientProperties;
        this.i18n = i18n;
    }

    /**
     * Must be called before the task runs. It also sets the visible title from the localized
     * template with the id.
     */
    public void setReplayId(int replayId) {
        this.replayId = replayId;
        updateTitle(i18n.get("mapReplayTask.title", replayId));
    }

    @Override
    protected Path call() {
        // This check runs before the try block, so a missing id does not change the title to the
        // failure text.
        Objects.requireNonNull(replayId, "replayId must be set via setReplayId()");

        String enc = clientProperties.getStats().getCookieEnc();
        CookieCryptoUtil.decrypt(enc)
                .replaceFirst("(?i)^set-cookie:\\s*", "")
                .trim();

        String urlTemplate = clientProperties.getVault().getReplayDownloadUrlFormat();
        // The format receives the id as its only argument, e.g. a template ending in "/%d" with id
        // 42 gives a URI ending in "/42".
        URI startUri = URI.create(String.format(urlTemplate, replayId));

        // Use the mirror domain for RKN fix servers
        String vaultBaseUrl = clientProperties.getVault().getBaseUrl();
        // A subdomain host of the primary domain is swapped only when the configured vault base
        // URL is on the mirror domain, e.g. replays.primary-vault.example becomes
        // replays.mirror-vault.example. The bare domain is left as is.
        if (vaultBaseUrl != null && vaultBaseUrl.contains("mirror-vault.example")) {
            String host = startUri.getHost();
            if (host != null && host.endsWith(".primary-vault.example")) {
                String ruHost = host.replace(".primary-vault.example", ".mirror-vault.example");
                startUri = URI.create(startUri.toString().replace(host, ruHost));
                log.debug("Using .ru domain for RKN fix server: {}", startUri);
            }
        }

        try {
            Path cacheDir = preferencesService.getPreferences().getData().getCacheDirectory();
            Files.createDirectories(cacheDir);
            // Creates a unique empty file. Later writes use CREATE and TRUNCATE_EXISTING, so any
            // attempt that writes replaces its content from the start.
            Path target = Files.createTempFile(cacheDir, "replay", ".gapreplay");
            // Both fields are set before the first request because download reads them while
            // building headers.
            cookieHeader = buildCookieHeader();
            cookieHost = startUri.getHost();

            // The 60-second response timeout applies to every request of this download, including
            // redirects and the fallback.
            WebClient client = webClientBuilder
                    .clientConnector(new ReactorClientHttpConnector(
                            HttpClient.create().responseTimeout(Duration.ofSeconds(60))))
                    .defaultHeader(HttpHeaders.USER_AGENT, clientProperties.getUserAgent())
                    .build();

            // block() holds the task thread until the file is written or the chain fails. Any
            // failure, including malformed cookie text, ends up in the catch below.
            Path result = tryDownload(client, startUri, target).block();
            log.info("Replay {} downloaded to {} ({} bytes)", replayId, result, Files.size(result));
            return result;
        } catch (Exception e) {
            updateTitle(i18n.getOrDefault("Replay download failed", "replay.downloadTask.failed"));
            // Wraps the cause with the replay id so callers can see which download failed.
            throw new RuntimeException("Could not download replay " + replayId, e);
        }
    }

    private Mono<Path> download(WebClient client, URI uri, Path target, int hop) {
        // Redirects are counted per attempt, since the fallback in tryDownload starts again at hop
        // 0.
        if (hop > MAX_REDIRECTS) {
            return Mono.error(new IllegalStateException("Too many redirects while downloading replay"));
        }

        return client.get()
                .uri(uri)
                .accept(MediaType.APPLICATION_OCTET_STREAM)
                .headers(headers -> {
                    // The cookie goes only to the start host or a known vault domain, so a
                    // redirect to an outside host does not receive it.
                    if (cookieHeader != null && isCookieHost(uri.getHost())) {
                        headers.set(HttpHeaders.COOKIE, cookieHeader);
                    }
                })
                .exchangeToMono(resp -> handleResponse(resp, client, target, hop));
    }

    /**
     * A null host, as in an opaque URI, never gets the cookie. Otherwise the host is compared to
     * the start host ignoring case, then checked against the known domains.
     */
    private boolean isCookieHost(String host) {
        if (host == null) {
            return false;
        }
        return host.equalsIgnoreCase(cookieHost) || isAlnofenHost(host);
    }

    /**
     * Tries to download from the given URI. If the connection to the primary domain is refused,
     * falls back to the alternate domain.
     */
    private Mono<Path> tryDownload(WebClient client, URI uri, Path target) {
        return download(client, uri, target, 0)
                .onErrorResume(WebClientRequestException.class, ex -> {
                    // Only a refused connection triggers the fallback. Timeouts and other request
                    // errors pass through unchanged.
                    boolean connectRefused = ex.getCause() instanceof ConnectException;
                    if (!connectRefused) {
                        return Mono.error(ex);
                    }
                    // The swap is computed from the start URI even when the refusal happened on a
                    // redirect hop, and it works in both directions between the two domains.
                    String host = uri.getHost();
                    URI fallbackUri;
                    if (host != null && host.endsWith(".primary-vault.example")) {
                        fallbackUri = URI.create(uri.toString().replace(".primary-vault.example", ".mirror-vault.example"));
                    } else if (host != null && host.endsWith(".mirror-vault.example")) {
                        fallbackUri = URI.create(uri.toString().replace(".mirror-vault.example", ".primary-vault.example"));
                    } else {
                        return Mono.error(ex);
                    }
                    log.warn("{} unreachable, trying {}", uri.getHost(), fallbackUri.getHost());
                    // This retry is not wrapped again, so a second refusal fails the download.
                    return download(client, fallbackUri, target, 0);
                });
    }

    /**
     * Returns "" when no encrypted cookie is configured. Otherwise it strips a leading
     * "Set-Cookie:" in any case and keeps only name=value pairs, e.g. "session=abc; Path=/;
     * HttpOnly" gives "session=abc".
     */
    private String buildCookieHeader() {
        String enc = clientProperties.getStats().getCookieEnc();
        if (enc == null || enc.isBlank()) {
            return "";
        }
        String raw = CookieCryptoUtil.decrypt(enc)
                .replaceFirst("(?i)^set-cookie:\\s*", "")
                .trim();
        // HttpCookie.parse throws IllegalArgumentException for malformed text, which call() wraps.
        return HttpCookie.parse(raw).stream()
                .map(c -> c.getName() + "=" + c.getValue())
                .collect(Collectors.joining("; "));
    }

    private Mono<Path> handleResponse(ClientResponse resp,
                                      WebClient client,
                                      Path target,
                                      int hop) {
        HttpStatusCode status = resp.statusCode();

        // 1) Follow redirects
        if (status.is3xxRedirection()) {
            URI loc = resp.headers().asHttpHeaders().getLocation();
            if (loc == null) {
                return Mono.error(new IllegalStateException("Redirect without Location header"));
            }

            loc = resp.request().getURI().resolve(loc);
            loc = rewriteDomainIfNeeded(loc);
            log.debug("Redirect {} → {}", hop, loc);
            // Each redirect re-enters download with hop + 1, so the cookie rule and the redirect
            // limit apply again.
            return download(client, loc, target, hop + 1);
        }

        // 2) Treat any non-2xx as error
        if (!status.is2xxSuccessful()) {
            // The error body is read as text and placed in the exception message.
            return resp.bodyToMono(String.class)
                    .flatMap(errorBody ->
                            Mono.error(new IllegalStateException("Bad HTTP status " + status + " – " + errorBody))
                    );
        }

        // 3) Stream body to file (report real progress if Content-Length exists)
        Flux<DataBuffer> body = resp.bodyToFlux(DataBuffer.class);
        // The total is -1 when the response has no Content-Length, and updateProgress then
        // receives -1 as the total.
        long total = resp.headers().contentLength().orElse(-1);
        AtomicLong done = new AtomicLong();

        // Progress is the running byte count, added per buffer before that buffer is written. The
        // path is emitted only after the whole write completes.
        return DataBufferUtils
                .write(body.doOnNext(buf -> updateProgress(done.addAndGet(buf.readableByteCount()), total)),
                        target,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
                .then(Mono.just(target));
    }

    /**
     * Small helper: if redirect points to a known host, convert http to https
     * and, if needed, switch to the mirror domain.
     */
    private URI rewriteDomainIfNeeded(URI uri) {
        // URIs without a host, such as relative ones, are returned unchanged.
        String host = uri.getHost();
        if (host == null) {
            return uri;
        }

        String url = uri.toString();

        // http -> https for known hosts
        if ("http".equalsIgnoreCase(uri.getScheme()) && isAlnofenHost(host)) {
            url = url.replaceFirst("^http://", "https://");
        }

        // primary -> mirror domain for RKN fix servers
        String vaultBaseUrl = clientProperties.getVault().getBaseUrl();
        // Applies the same mirror rule as call() to every redirect target.
        if (vaultBaseUrl != null && vaultBaseUrl.contains("mirror-vault.example") &&
                host.endsWith(".primary-vault.example")) {
            String ruHost = host.replace(".primary-vault.example", ".mirror-vault.example");
            url = url.replace(host, ruHost);
        }

        return URI.create(url);
    }

    /**
     * Matches the two vault domains and any of their subdomains.
     */
    private boolean isAlnofenHost(String host) {
        return host.isBlank()
                || host.equals("primary-vault.example")
                || host.equals("mirror-vault.example")
                || host.endsWith(".primary-vault.example")
                || host.endsWith(".mirror-vault.example");
    }

}
