package com.alnofen.client.news;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.NewsNotification;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.util.CustomAddressResolverGroup;

import io.netty.channel.ChannelOption;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.scene.image.Image;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Flux;
import reactor.netty.http.client.HttpClient;

/**
 * Loads and serves the site news feed.
 * <p>
 * The whole feed is fetched from a single configurable URL
 * and cached to disk so that the news list is visible even if the website is briefly unreachable.
 * Media (images/gifs) are downloaded lazily in the background and cached to disk as well.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class NewsService {

    /**
     * The feed is cached as a single file, replaced whole after each successful fetch.
     */
    private static final String CACHE_FILE = "news.json";

    private final ObjectMapper objectMapper;
    private final ClientProperties clientProperties;
    private final PreferencesService preferencesService;
    private final NotificationService notificationService;
    private final I18n i18n;
    private final EventBus eventBus;

    private WebClient webClient;
    /**
     * With one thread, media downloads run one at a time in submission order. As a daemon thread
     * it does not keep the JVM alive at exit.
     */
    private final ExecutorService mediaExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "news-media-loader");
        t.setDaemon(true);
        return t;
    });
    private int lastPostCount = 0;
    private LocalDateTime lastTopPostDate = null;

    @PostConstruct
    void init() {
        // Timeouts stack up: 8 s to connect, 20 s for a response, and each caller's block() adds
        // its own cap. The 16 MiB in-memory limit applies to the feed read as a String; a larger
        // feed fails and falls back to the cache.
        webClient = WebClient.builder()
                .clientConnector(new ReactorClientHttpConnector(
                        HttpClient.create()
                                .resolver(CustomAddressResolverGroup.INSTANCE)
                                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 8000)
                                .responseTimeout(Duration.ofSeconds(20))
                                .followRedirect(true)))
                .defaultHeader(HttpHeaders.USER_AGENT, clientProperties.getUserAgent())
                .codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(16 * 1024 * 1024))
                .build();
    }

    @PreDestroy
    void shutdown() {
        if (mediaExecutor != null && !mediaExecutor.isShutdown()) {
            mediaExecutor.shutdown();
            try {
                // Running downloads get up to 5 s to finish before being interrupted.
                if (!mediaExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    mediaExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                mediaExecutor.shutdownNow();
                // The interrupt flag is restored so the shutting-down thread still sees it.
                Thread.currentThread().interrupt();
            }
        }
        log.info("[NewsService] News service shutdown complete");
    }

    /**
     * Fetches the whole news feed from the configured URL and parses it into a list of posts.
     * Falls back to the last cached copy if the website is unreachable.
     *
     * @return the list of posts (possibly empty), completed asynchronously
     */
    public CompletableFuture<List<NewsPost>> loadNews() {
        // This runs on the common pool with no executor given, and it blocks there on HTTP and
        // disk I/O.
        return CompletableFuture.supplyAsync(() -> {
            String feedUrl = clientProperties.getNews().getFeedUrl();
            // Without a feed URL the cache is not read either, so the result is always empty.
            if (feedUrl == null || feedUrl.isBlank()) {
                log.warn("[NewsService] news-feed-url is not configured");
                return List.of();
            }

            String json = null;
            try {
                json = fetchString(feedUrl);
                objectMapper.readValue(json, objectMapper.getTypeFactory()
                        .constructCollectionType(List.class, NewsPost.class));
                // The cache is written only after a successful fetch that parses as a feed. writeCache
                // swallows its own IO errors, so a failed write never triggers the cache fallback.
                writeCache(json);
            } catch (Exception e) {
                log.warn("[NewsService] Could not fetch news feed, falling back to cache: {}", e.getMessage());
                json = readCache();
            }

            // A blank body or a missing cache gives an empty list; the stored top date and the
            // count stay unchanged.
            if (json == null || json.isBlank()) {
                return List.of();
            }

            try {
                var type = objectMapper.getTypeFactory()
                        .constructCollectionType(List.class, NewsPost.class);
                List<NewsPost> posts = objectMapper.readValue(json, type);
                // Newest news first; by date desc, then by sortIndex desc as tie-breaker when dates are equal.
                Comparator<NewsPost> newsOrder = Comparator
                        .comparing(NewsPost::parsedDate, Comparator.nullsLast(Comparator.reverseOrder()))
                        .thenComparing(NewsPost::sortIndex, Comparator.nullsLast(Comparator.reverseOrder()));
                // Posts with a null date sort after all dated ones, and a null sortIndex sorts
                // last among equal dates.
                List<NewsPost> sorted = posts.stream()
                        .sorted(newsOrder)
                        .toList();
                // Posts in category 999 are kept out of the news cards.
                List<NewsPost> cardPosts = sorted.stream()
                        .filter(post -> post.category() == null || !post.category().contains(999))
                        .toList();
                // Only card posts count toward notifications and lastPostCount. Category 999 posts
                // are still returned in the sorted list.
                if (!cardPosts.isEmpty()) {
                    LocalDateTime currentTopDate = cardPosts.get(0).parsedDate();
                    // The stored date is read from preferences only while the in-memory value is
                    // null, normally once.
                    if (lastTopPostDate == null) {
                        lastTopPostDate = preferencesService.getPreferences().getNews().getLastTopPostDate();
                    }
                    // A notification needs a previous date and a strictly newer top date. With no
                    // stored date, the first load only records the date, and an equal date does
                    // not notify.
                    if (lastTopPostDate != null && currentTopDate != null && currentTopDate.isAfter(lastTopPostDate)) {
                        notificationService.addNotification(new NewsNotification(cardPosts.get(0)));
                        eventBus.post(new UnreadNewsEvent(true));
                    }
                    // An undated top post leaves the recorded date untouched.
                    if (currentTopDate != null) {
                        lastTopPostDate = currentTopDate;
                        preferencesService.getPreferences().getNews().setLastTopPostDate(currentTopDate);
                        preferencesService.storeInBackground();
                    }
                }
                lastPostCount = cardPosts.size();
                return sorted;
            } catch (Exception e) {
                log.error("[NewsService] Failed to parse news feed", e);
                return List.of();
            }
        });
    }

    /**
     * Lazily loads a media image (image/gif) referenced by a news item, downloading and caching it to disk on first use.
     *
     * @param url the media url
     * @return the loaded image, or null if it could not be loaded
     */
    public CompletableFuture<Image> loadMediaImage(String url) {
        // A null or blank url completes at once without queueing on the media thread.
        if (url == null || url.isBlank()) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                Path file = getCachedMedia(url);
                if (file == null) {
                    return null;
                }
                Image image = new Image(file.toUri().toString());
                // Without background loading the Image loads synchronously, so isError is already
                // settled here.
                return image.isError() ? null : image;
            } catch (Exception e) {
                log.warn("[NewsService] Could not load media {}: {}", url, e.getMessage());
                return null;
            }
        }, mediaExecutor);
    }

    /**
     * Returns the local cached path for a media url, downloading it first if needed.
     *
     * @param url the media url
     * @return the local file path, or null if it could not be downloaded
     */
    private Path getCachedMedia(String url) {
        try {
            // Media lives in news/media, beside the news.json cache file.
            Path mediaDir = preferencesService.getPreferences().getData().getCacheDirectory()
                    .resolve("news").resolve("media");
            Files.createDirectories(mediaDir);
            Path dest = mediaDir.resolve(mediaFileName(url));
            // Only a non-empty file counts as cached, so a zero-byte leftover is downloaded again.
            if (Files.exists(dest) && Files.size(dest) > 0) {
                return dest;
            }
            log.info("[NewsService] Downloading media {}", url);
            downloadFile(url, dest);
            // A download that completes with an empty body is treated as a failure, and the next
            // call retries it.
            boolean ok = Files.exists(dest) && Files.size(dest) > 0;
            log.info("[NewsService] Media {} -> {} ({} bytes)", url, ok ? "OK" : "EMPTY",
                    ok ? Files.size(dest) : 0L);
            return ok ? dest : null;
        } catch (Exception e) {
            log.warn("[NewsService] Could not cache media {}: {}", url, e.toString());
            return null;
        }
    }

    /**
     * Builds a stable filename for a media url, preserving its extension (jpg/png/gif/...).
     */
    private String mediaFileName(String url) {
        String ext = "";
        int slash = url.lastIndexOf('/');
        String last = slash >= 0 ? url.substring(slash + 1) : url;
        int dot = last.lastIndexOf('.');
        // A trailing dot gives no extension. Non-alphanumerics are stripped and anything over 5
        // characters is dropped: "a/pic.PNG" gives ".png", "x.webmanifest" gives none.
        if (dot >= 0 && dot < last.length() - 1) {
            String candidate = last.substring(dot + 1).replaceAll("[^A-Za-z0-9]", "");
            if (!candidate.isBlank() && candidate.length() <= 5) {
                ext = "." + candidate.toLowerCase();
            }
        }
        // The same url always maps to the same name. A negative hash gives eight hex digits from
        // toHexString.
        return Integer.toHexString(url.hashCode()) + ext;
    }

    /**
     * Downloads a file to disk, making up to two attempts before giving up.
     *
     * @throws IOException if all attempts fail
     */
    private void downloadFile(String url, Path dest) throws IOException {
        int attempts = 2;
        IOException last = null;
        for (int i = 1; i <= attempts; i++) {
            try {
                // Each attempt may block up to 60 s. TRUNCATE_EXISTING makes a retry overwrite any
                // bytes left by a failed attempt.
                Flux<DataBuffer> dataBuffer = webClient.get()
                        .uri(URI.create(url))
                        .retrieve()
                        .bodyToFlux(DataBuffer.class);
                DataBufferUtils.write(dataBuffer, dest, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
                        .block(Duration.ofSeconds(60));
                return;
            } catch (WebClientResponseException e) {
                // HTTP error status -> no point retrying
                throw new IOException("HTTP " + e.getStatusCode().value() + " for " + url, e);
            } catch (Exception e) {
                // Other error (timeout/network) -> retry
                last = new IOException("Attempt " + i + "/" + attempts + " failed for " + url + ": " + e, e);
                log.debug("[NewsService] media download attempt {}/{} failed for {}: {}", i, attempts, url, e.toString());
            }
        }
        // With two attempts, last is always set here; the generic exception covers only zero
        // attempts.
        Files.deleteIfExists(dest);
        throw last != null ? last : new IOException("Download failed for " + url);
    }

    private String fetchString(String url) throws IOException {
        try {
            String body = webClient.get()
                    .uri(URI.create(url))
                    .retrieve()
                    .bodyToMono(String.class)
                    .block(Duration.ofSeconds(30));
            // block() returns null when the body is empty, which is thrown so loadNews falls back
            // to the cache.
            if (body == null) {
                throw new IOException("Empty response for " + url);
            }
            return body;
        } catch (WebClientResponseException e) {
            throw new IOException("HTTP " + e.getStatusCode().value() + " for " + url, e);
        }
    }

    private Path getCacheFile() {
        return preferencesService.getPreferences().getData().getCacheDirectory()
                .resolve("news").resolve(CACHE_FILE);
    }

    private void writeCache(String json) {
        try {
            Path cacheFile = getCacheFile();
            Files.createDirectories(cacheFile.getParent());
            // Writing to a sibling temp file and then moving it means readers see the old cache or
            // the new one, not a partly written file.
            Path tmp = cacheFile.resolveSibling(CACHE_FILE + ".tmp");
            Files.writeString(tmp, json);
            Files.move(tmp, cacheFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.warn("[NewsService] Could not write news cache: {}", e.getMessage());
        }
    }

    private String readCache() {
        try {
            Path cacheFile = getCacheFile();
            if (!Files.exists(cacheFile)) {
                return null;
            }
            return Files.readString(cacheFile);
        } catch (IOException e) {
            log.warn("[NewsService] Could not read news cache: {}", e.getMessage());
            return null;
        }
    }
}
