/*
 * Polls a stats endpoint for live player and game counts and exposes them as read-only JavaFX
 * properties. At startup it builds a WebClient carrying the configured User-Agent and, if
 * configured, a Cookie header built from an encrypted Set-Cookie value. The scheduler first runs
 * the poll five seconds after startup and then again 30 seconds after each poll finishes. Each
 * poll makes two blocking GET requests and passes both parsed numbers to the FX thread together. A
 * poll is skipped until init has finished or when no base URL is configured.
 */
package com.alnofen.client.ui.statusbar;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.config.WebClientConfigurer;
import com.alnofen.client.util.CookieCryptoUtil;

import java.net.HttpCookie;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
public final class LiveStatsService {
    private static final Logger LOG = LoggerFactory.getLogger(LiveStatsService.class);
    private static final int POLL_PERIOD_MS = 30_000;

    private final ClientProperties props;
    private final WebClient.Builder webClientBuilder;
    private final WebClientConfigurer webClientConfigurer;

    private final IntegerProperty playerCount = new SimpleIntegerProperty(0);
    private final IntegerProperty gameCount = new SimpleIntegerProperty(0);

    private volatile WebClient webClient;
    /**
     * Set only after webClient is assigned, so poll never uses a null client.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    @PostConstruct
    void init() {
        final String cookieHeader = buildCookieHeader();
        WebClient.Builder b = this.webClientBuilder
                .defaultHeader("User-Agent", props.getUserAgent());
        if (!cookieHeader.isBlank()) {
            b = b.defaultHeader("Cookie", cookieHeader);
        }
        this.webClient = b.build();
        started.set(true);
    }

    @PreDestroy
    void shutdown() {
        // no caches to clear
    }

    @Scheduled(initialDelay = 5000, fixedDelay = POLL_PERIOD_MS)
    void poll() {
        if (!started.get()) {
            return;
        }
        final String baseUrl = props.getStats().getBaseUrl();
        if (baseUrl == null || baseUrl.isBlank()) {
            return;
        }
        // Rewrite base URL via shared configurer
        final String rewrittenBaseUrl = this.webClientConfigurer.rewriteUrlIfNecessary(baseUrl);
        // Both Monos are cold, so the requests start only at block() and run one after the other,
        // taking up to about ten seconds together.
        try {
            // Make two calls: resource=players and resource=games
            Mono<String> playersMono = webClient.get()
                    .uri(rewrittenBaseUrl + "?resource=players")
                    .retrieve()
                    .bodyToMono(String.class)
                    .timeout(Duration.ofSeconds(5))
                    .onErrorResume(err -> Mono.empty());

            Mono<String> gamesMono = webClient.get()
                    .uri(rewrittenBaseUrl + "?resource=games")
                    .retrieve()
                    .bodyToMono(String.class)
                    .timeout(Duration.ofSeconds(5))
                    .onErrorResume(err -> Mono.empty());

            // Block in the scheduled poller thread
            String ps = playersMono.block();
            String gs = gamesMono.block();
            // The counts change only when both calls returned a body, so a failed poll leaves the
            // previous values unchanged.
            if (ps != null && gs != null) {
                int p = parseIntSafely(ps);
                int g = parseIntSafely(gs);
                // The JavaFX properties are updated on the FX application thread because poll runs
                // on a scheduler thread.
                Platform.runLater(() -> {
                    playerCount.set(p);
                    gameCount.set(g);
                });
            }
        } catch (Exception e) {
            LOG.debug("Live stats poll failed", e);
        }
    }

    /**
     * Surrounding whitespace is ignored, so " 42\n" gives 42, while a body that is not a number
     * gives 0.
     */
    private int parseIntSafely(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private String buildCookieHeader() {
        // Decode a single encrypted Set-Cookie header (with or without leading header name)
        // and convert to a Cookie header value; only name and value of each cookie are kept.
        final String enc = props.getStats().getCookieEnc();
        if (enc == null || enc.isBlank()) return "";
        // Accepts the value with or without a "Set-Cookie:" prefix in any case, so "Set-Cookie:
        // a=1; Path=/" becomes "a=1; Path=/".
        String raw = CookieCryptoUtil.decrypt(enc).replaceFirst("(?i)^set-cookie:\\s*", "").trim();
        List<HttpCookie> cookies = HttpCookie.parse(raw);
        // Attributes such as Path are dropped, and each parsed cookie becomes name=value, joined
        // with "; ".
        return cookies.stream().map(c -> c.getName() + "=" + c.getValue()).collect(Collectors.joining("; "));
    }

    public ReadOnlyIntegerProperty playerCountProperty() {
        return playerCount;
    }

    public ReadOnlyIntegerProperty gameCountProperty() {
        return gameCount;
    }
}
