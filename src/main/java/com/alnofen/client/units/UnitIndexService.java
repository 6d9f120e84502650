/*
 * Fetches a remote unit database into a local cache and turns its JSON index into view models,
 * away from the caller's thread. loadUnits reads the site's index page and takes from it the
 * hashed paths of the JSON index and the stylesheet. Each file is downloaded only when a file of
 * that exact name is not yet cached; the stylesheet is then read for three sprite-sheet names,
 * which are fetched the same way. It then hands the cached paths to SpritesheetService.load and
 * parses the index. The public path getters only look in the cache, returning null until files
 * exist.
 */
package com.alnofen.client.units;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.util.CustomAddressResolverGroup;

import io.netty.channel.ChannelOption;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Flux;
import reactor.netty.http.client.HttpClient;

/**
 * Downloads and parses the spooky-db unit index and the sprite sheets it uses,
 * caching them locally.
 *
 * <p>Two-step index download:
 * <ol>
 *   <li>GET {@code /index.html} &rarr; scrape hashed index filename from {@code data-src}</li>
 *   <li>GET {@code /data/units.{hash}.index.json} &rarr; parse blueprints</li>
 * </ol>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class UnitIndexService {

    /**
     * Captures the relative path, starting with data/ and ending in .index.json, from the first
     * data-src attribute. A new hash means a new filename, and so a cache miss.
     */
    private static final Pattern DATA_SRC_PATTERN =
            Pattern.compile("data-src=\"(data/[^\"]+\\.index\\.json)\"");

    private final ObjectMapper objectMapper;
    private final ClientProperties clientProperties;
    private final SpritesheetService spritesheetService;
    private final PreferencesService preferencesService;

    /**
     * Built in init after construction; every fetch and download goes through it.
     */
    private WebClient webClient;

    @PostConstruct
    void init(){
        // Connection attempts give up after 15 seconds and responses after 60, and redirects are
        // followed. The 64 MiB limit caps bodies read whole into memory, such as the index page in
        // fetchString; downloadFile streams buffers to disk instead.
        webClient = WebClient.builder()
                .clientConnector(new ReactorClientHttpConnector(HttpClient.create()
                        .resolver(CustomAddressResolverGroup.INSTANCE)
                        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 15_000)
                        .responseTimeout(Duration.ofSeconds(60))
                        .followRedirect(true)))
                .codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(64 * 1024 * 1024))
                .build();
    }

    /**
     * Result of loading the spooky-db index.
     */
    public record LoadResult(
            String version,
            String lastUpdate,
            List<UnitViewModel> units
    ) {}

    /**
     * Downloads the index and sprite sheets from spooky-db.
     * Returns parsed data.
     */
    public CompletableFuture<LoadResult> loadUnits() {
        // No executor is passed, so the work runs on the common fork-join pool. Exceptions end as
        // an empty LoadResult rather than a failed future.
        return CompletableFuture.supplyAsync(() -> {
            try {
                Path cacheDir = getCacheDir();
                // Created up front because cleanOldFiles and the downloads below work inside this
                // directory.
                Files.createDirectories(cacheDir);

                String baseUrl = resolveBaseUrl();
                log.info("[UnitIndexService] Base URL: {}", baseUrl);

                // 1. Fetch index.html and extract hashed data filename
                String indexHtml = fetchString(baseUrl + "/index.html");
                String hashedDataPath = parsePattern(DATA_SRC_PATTERN, indexHtml);

                if (hashedDataPath == null) {
                    log.error("[UnitIndexService] Could not find data-src in index.html");
                    // Without the index path nothing else is fetched, and the stylesheet and
                    // sprites are left untouched.
                    return new LoadResult(null, null, Collections.emptyList());
                }

                // Keeps only the name after the last slash, so data/units.abc.index.json is cached
                // as units.abc.index.json.
                String indexFilename = hashedDataPath.substring(hashedDataPath.lastIndexOf('/') + 1);
                Path cachedIndex = cacheDir.resolve(indexFilename);

                // 2. Download index if not cached
                if (Files.exists(cachedIndex)) {
                    log.info("[UnitIndexService] Cache hit for index: {}", indexFilename);
                } else {
                    log.info("[UnitIndexService] Downloading index: {}", hashedDataPath);
                    // Removes every earlier index file first, so the cache keeps at most one. The
                    // same suffix-based cleanup comes before the stylesheet and sprite downloads,
                    // where findCachedFile relies on a single match.
                    cleanOldFiles(cacheDir, ".index.json");
                    downloadFile(baseUrl + "/" + hashedDataPath, cachedIndex);
                }

                // Download main.css and the sprite sheets it references
                downloadSpriteSheets(baseUrl, indexHtml, cacheDir);

                // Load CSS viewport data
                spritesheetService.load(getMainCssPath(), getUnitSpritePath(), getStrategicSpritePath(), getUiSpritePath());

                // Comes from the file's modification time, which is roughly when it was
                // downloaded, not a date taken from the data itself.
                String lastUpdate = getLastUpdateFromCache(cachedIndex);

                // 3. Parse index
                LoadResult parsed = parseIndex(cachedIndex);
                // parseIndex leaves lastUpdate null, and it is filled in here.
                return new LoadResult(parsed.version(), lastUpdate, parsed.units());

            } catch (Exception e) {
                log.error("[UnitIndexService] Failed to load units", e);
                return new LoadResult(null, null, Collections.emptyList());
            }
        });
    }

    /**
     * Returns the path to the cached main.css file, or null if not found.
     */
    public Path getMainCssPath() {
        // Picks whichever stylesheet findCachedFile meets first in the css subfolder. The cleanup
        // before each download normally leaves only one.
        return findCachedFile(getCacheDir().resolve("css"), ".main.css");
    }

    /**
     * Returns the path to the cached units sprite, or null if not found.
     */
    public Path getUnitSpritePath() {
        return findCachedFile(getCacheDir().resolve("img"), ".units.png");
    }

    /**
     * Returns the path to the cached strategic icon sprite, or null if not found.
     */
    public Path getStrategicSpritePath() {
        return findCachedFile(getCacheDir().resolve("img"), ".strategic.png");
    }

    /**
     * Returns the path to the cached UI sprite, or null if not found.
     */
    public Path getUiSpritePath() {
        return findCachedFile(getCacheDir().resolve("img"), ".ui.png");
    }

    /**
     * Returns the path to a cached filter icon PNG, or null if not found.
     */
    public Path getFilterIconPath(String name) {
        // For the name "foo", this checks img/foo.png under the cache folder.
        Path cached = getCacheDir().resolve("img").resolve(name + ".png");
        if (Files.exists(cached)) {
            return cached;
        }
        return null;
    }

    /**
     * Returns the path to a cached unit image PNG by unit ID, or null if not found.
     */
    public Path getUnitImagePath(String unitId) {
        // Unit images live in img/units and are named by unit ID, so ID ABC123 maps to
        // img/units/ABC123.png.
        Path cached = getCacheDir().resolve("img").resolve("units").resolve(unitId + ".png");
        return Files.exists(cached) ? cached : null;
    }

    /**
     * Returns the path to a cached strategic icon by faction and CSS icon name,
     * or null if not found.
     */
    public Path getStrategicImagePath(String faction, String iconName) {
        // Guards the concatenation below, which would otherwise build names containing "null".
        if (faction == null || iconName == null) {
            return null;
        }
        // Faction and icon name are joined with an underscore, so UEF and land1 give
        // img/strategic/UEF_land1.png.
        Path cached = getCacheDir().resolve("img").resolve("strategic")
                .resolve(faction + "_" + iconName + ".png");
        return Files.exists(cached) ? cached : null;
    }

    /**
     * Derives the date of the last data update from the cached index file's
     * last-modified timestamp.
     */
    private String getLastUpdateFromCache(Path cachedIndex) {
        try {
            // Formats the date as yyyy-MM-dd in the system time zone. If the attributes cannot be
            // read, today's date is used.
            BasicFileAttributes attrs = Files.readAttributes(cachedIndex, BasicFileAttributes.class);
            Instant modified = attrs.lastModifiedTime().toInstant();
            return modified.atZone(ZoneId.systemDefault())
                    .toLocalDate().toString();
        } catch (Exception e) {
            return LocalDate.now().toString();
        }
    }

    /**
     * Returns the configured spooky-db base URL with any query string, fragment
     * and trailing slashes stripped.
     */
    private String resolveBaseUrl() {
        String url = clientProperties.getUnitDatabase().getSpookiesUrl();
        if (url == null || url.isBlank()) {
            // loadUnits catches this and returns an empty result.
            throw new IllegalStateException("faf-client.unit-database.spookiesUrl is not configured");
        }
        int q = url.indexOf('?');
        int h = url.indexOf('#');
        int end = url.length();
        // The URL is cut at whichever of ? or # comes first, then trailing slashes are dropped. So
        // a setting ending in /db//?v=2#top becomes one ending in /db, ready for "/index.html" to
        // be appended.
        if (q >= 0) end = Math.min(end, q);
        if (h >= 0) end = Math.min(end, h);
        String base = url.substring(0, end);
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    /** Regex to find the hashed main.css reference in index.html. */
    private static final Pattern MAIN_CSS_PATTERN =
            Pattern.compile("href=\"(css/[^\"]+\\.main\\.css)\"");

    /** Regex to extract the UI sprite filename from main.css. */
    private static final Pattern UI_SPRITE_PATTERN =
            Pattern.compile("\\.\\./img/([^\"')]+\\.ui\\.png)");

    /** Regex to extract the units sprite filename from main.css. */
    private static final Pattern UNITS_SPRITE_PATTERN =
            Pattern.compile("\\.\\./img/([^\"')]+\\.units\\.png)");

    /** Regex to extract the strategic sprite filename from main.css. */
    private static final Pattern STRATEGIC_SPRITE_PATTERN =
            Pattern.compile("\\.\\./img/([^\"')]+\\.strategic\\.png)");

    /**
     * Downloads main.css and the sprite sheets it references, skipping files
     * that are already cached.
     */
    private void downloadSpriteSheets(String baseUrl, String indexHtml, Path cacheDir) {
        // Without a stylesheet reference nothing below runs, and SpritesheetService.load later
        // gets whatever older cached files remain, if any.
        String mainCssPath = parsePattern(MAIN_CSS_PATTERN, indexHtml);
        if (mainCssPath == null) {
            log.warn("[UnitIndexService] Could not find main.css reference in index.html");
            return;
        }

        try {
            Path cssDir = cacheDir.resolve("css");
            Files.createDirectories(cssDir);

            // Download main.css
            String cssFilename = mainCssPath.substring(mainCssPath.lastIndexOf('/') + 1);
            Path cachedCss = cssDir.resolve(cssFilename);
            // The stylesheet is cached under its hashed filename, so an existing file counts as
            // current and is not fetched again.
            if (!Files.exists(cachedCss)) {
                cleanOldFiles(cssDir, ".main.css");
                log.info("[UnitIndexService] Downloading CSS: {}", mainCssPath);
                downloadFile(baseUrl + "/" + mainCssPath, cachedCss);
            }

            // Read CSS to find sprite sheet references
            String cssContent = Files.readString(cachedCss);
            Path imgDir = cacheDir.resolve("img");
            Files.createDirectories(imgDir);

            // Each sprite path is found by its suffix in the stylesheet text. Only the part after
            // the last slash is kept, and the file is fetched from img under the base URL.
            String unitsSprite = parsePattern(UNITS_SPRITE_PATTERN, cssContent);
            if (unitsSprite != null) {
                String spriteName = unitsSprite.substring(unitsSprite.lastIndexOf('/') + 1);
                Path dest = imgDir.resolve(spriteName);
                if (!Files.exists(dest)) {
                    // Older sprites of the same kind are removed first, so getUnitSpritePath finds
                    // only the new one.
                    cleanOldFiles(imgDir, ".units.png");
                    log.info("[UnitIndexService] Downloading units sprite: {}", spriteName);
                    downloadFile(baseUrl + "/img/" + spriteName, dest);
                }
            }

            // Same steps as the units sprite, for the .strategic.png sheet.
            String strategicSprite = parsePattern(STRATEGIC_SPRITE_PATTERN, cssContent);
            if (strategicSprite != null) {
                String spriteName = strategicSprite.substring(strategicSprite.lastIndexOf('/') + 1);
                Path dest = imgDir.resolve(spriteName);
                if (!Files.exists(dest)) {
                    cleanOldFiles(imgDir, ".strategic.png");
                    log.info("[UnitIndexService] Downloading strategic sprite: {}", spriteName);
                    downloadFile(baseUrl + "/img/" + spriteName, dest);
                }
            }

            // Same steps again, for the .ui.png sheet.
            String uiSprite = parsePattern(UI_SPRITE_PATTERN, cssContent);
            if (uiSprite != null) {
                String spriteName = uiSprite.substring(uiSprite.lastIndexOf('/') + 1);
                Path dest = imgDir.resolve(spriteName);
                if (!Files.exists(dest)) {
                    cleanOldFiles(imgDir, ".ui.png");
                    log.info("[UnitIndexService] Downloading UI sprite: {}", spriteName);
                    downloadFile(baseUrl + "/img/" + spriteName, dest);
                }
            }
        } catch (Exception e) {
            // Any failure stops the remaining sprite downloads. loadUnits still goes on to load
            // whatever is cached and parse the index.
            log.warn("[UnitIndexService] Could not download sprite sheets: {}", e.getMessage());
        }
    }

    /**
     * Returns group 1 of the first match only, or null when there is no match.
     */
    private String parsePattern(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Returns the first file whose name ends with the suffix, in directory-listing order, which is
     * unspecified. Returns null if the directory is missing, nothing matches or listing fails.
     */
    private Path findCachedFile(Path dir, String suffix) {
        if (!Files.isDirectory(dir)) return null;
        try (Stream<Path> files = Files.list(dir)) {
            return files
                    .filter(p -> p.getFileName().toString().endsWith(suffix))
                    .findFirst()
                    .orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Deletes every file with the suffix and ignores all errors. A leftover .part file is not
     * matched, since its name ends in .part.
     */
    private void cleanOldFiles(Path dir, String suffix) {
        try (Stream<Path> files = Files.list(dir)) {
            files
                    .filter(p -> p.getFileName().toString().endsWith(suffix))
                    .forEach(p -> {
                        try { Files.deleteIfExists(p); } catch (IOException ignored) {}
                    });
        } catch (IOException ignored) {}
    }

    private Path getCacheDir() {
        // Read on every call, so a changed cache directory in the preferences takes effect on the
        // next lookup.
        return preferencesService.getPreferences().getData()
                .getCacheDirectory()
                .resolve("spooky-db");
    }

    /**
     * Blocks the calling thread for up to 30 seconds. An empty body and an HTTP error status both
     * become IOException; timeouts and other errors pass through unchanged to loadUnits.
     */
    private String fetchString(String url) throws IOException {
        try {
            String body = webClient.get()
                    .uri(URI.create(url))
                    .retrieve()
                    .bodyToMono(String.class)
                    .block(Duration.ofSeconds(30));
            if (body == null) {
                throw new IOException("Empty response for " + url);
            }
            return body;
        } catch (WebClientResponseException e) {
            throw new IOException("HTTP " + e.getStatusCode().value() + " for " + url, e);
        }
    }

    private void downloadFile(String url, Path dest) throws IOException {
        // The body goes to a sibling file first and is moved to dest only once complete.
        Path part = dest.resolveSibling(dest.getFileName() + ".part");
        try {
            Flux<DataBuffer> dataBuffer = webClient.get()
                    .uri(URI.create(url))
                    .retrieve()
                    .bodyToFlux(DataBuffer.class);

            // Streams buffers straight to the part file, truncating any leftover from an earlier
            // attempt, and waits up to 120 seconds.
            DataBufferUtils.write(dataBuffer, part,
                            StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING)
                    .block(Duration.ofSeconds(120));
            // REPLACE_EXISTING lets a redownload overwrite dest. After this move the finally block
            // finds no part file.
            Files.move(part, dest, StandardCopyOption.REPLACE_EXISTING);
        } catch (WebClientResponseException e) {
            throw new IOException("HTTP " + e.getStatusCode().value() + " for " + url, e);
        } finally {
            // On any failure the partial file is removed. dest therefore only ever appears
            // complete, and the Files.exists cache checks never accept a half-written download.
            Files.deleteIfExists(part);
        }
    }

    private LoadResult parseIndex(Path indexFile) throws IOException {
        // A null units list gives an empty list. Blueprints without an ID are dropped, each
        // remaining one becomes a UnitViewModel, and lastUpdate is left null for the caller.
        IndexJson index = objectMapper.readValue(indexFile.toFile(), IndexJson.class);

        if (index.getUnits() == null) {
            return new LoadResult(index.getVersion(), null, Collections.emptyList());
        }

        List<UnitViewModel> units = index.getUnits().stream()
                .filter(bp -> bp.getId() != null)
                .map(UnitViewModel::new)
                .collect(Collectors.toList());

        return new LoadResult(index.getVersion(), null, units);
    }

    /**
     * Unknown JSON fields are ignored, so only version and units are read from the index. Lombok
     * generates the accessors, with setters that return this for chaining.
     */
    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class IndexJson {
        @JsonProperty("version")
        private String version;

        @JsonProperty("units")
        private List<UnitBlueprint> units;
    }
}
