package com.alnofen.client.twitch;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.notification.TransientNotification;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.preferences.ToastPosition;
import com.alnofen.client.update.ClientConfiguration;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.scene.image.Image;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Polls the live status of the streamers in the remote client configuration once a minute. It asks
 * decapi for uptime text first, and when that answer is not a clear live it also asks the Twitch
 * Helix streams endpoint with a cached client-credentials token. Results for each login are
 * smoothed, so a login confirmed live is still reported through failed checks and brief offline
 * answers. Live logins are published through liveLogins, cachedLogin and a JavaFX property. A
 * toast is shown for each login that was not live on the previous poll, subject to a preference
 * and a per-login cooldown.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class TwitchLiveNotifier {

    private final WebClient.Builder webClientBuilder;
    private final ClientProperties clientProperties;
    private final NotificationService notificationService;
    private final PlatformService platformService;
    private final I18n i18n;
    private final PreferencesService preferencesService;

    /**
     * Aggregate result of the previous poll, used only to log when all streams have ended.
     */
    private volatile boolean lastLive = false;
    private volatile String appAccessToken;
    /**
     * Token expiry in epoch seconds; it starts at 0 so the first ensureAppToken call always
     * requests a token.
     */
    private final AtomicLong tokenExpiresAtEpochSeconds = new AtomicLong(0);

    private final ReadOnlyBooleanWrapper live = new ReadOnlyBooleanWrapper(false);
    /**
     * Copy-on-write, so callers of getLiveLogins on other threads iterate a snapshot while the
     * poll thread replaces the contents.
     */
    private final List<String> liveLogins = new CopyOnWriteArrayList<>();

    /**
     * First live login of the most recent live poll; it is not cleared when all streams go
     * offline.
     */
    private volatile String cachedLogin;
    /**
     * Live set from the previous poll, compared against the current set to find logins that have
     * just gone live.
     */
    private final Set<String> previousLiveLogins = ConcurrentHashMap.newKeySet();

    /**
     * Consecutive FALSE results needed before a confirmed-live login counts as offline; a live
     * login answered false, false is still reported, and the third false drops it.
     */
    private static final int OFFLINE_CONFIRM_THRESHOLD = 3;
    /**
     * Minimum gap between two toasts for the same login, even if the stream goes offline and comes
     * back in between.
     */
    private static final Duration NOTIFY_COOLDOWN = Duration.ofMinutes(30);
    /**
     * Holds true once a login has been seen live, and false after the offline threshold is
     * reached; a missing entry counts as not live.
     */
    private final Map<String, Boolean> confirmedLiveByLogin = new ConcurrentHashMap<>();
    // Track consecutive offline checks per stream to avoid single false negatives
    private final Map<String, Integer> offlineStreakByLogin = new ConcurrentHashMap<>();
    /**
     * Time of the last toast for each login, checked against NOTIFY_COOLDOWN.
     */
    private final Map<String, Instant> lastNotifiedByLogin = new ConcurrentHashMap<>();

    /**
     * With fixedDelay, each run starts 60 s after the previous run finishes, so blocking HTTP
     * calls never overlap two polls.
     */
    @Scheduled(initialDelay = 7000, fixedDelay = 60000)
    public void pollTwitchLive() {
        // Получим список логинов из актуальной конфигурации.
        List<String> candidateLogins = new ArrayList<>();
        try {
            // getNow returns at once when the configuration is already loaded; otherwise the poll
            // waits up to 3 s, and a timeout leaves cfg null so the poll ends with no logins.
            ClientConfiguration cfg = preferencesService.getRemotePreferencesAsync().getNow(null);
            if (cfg == null) {
                try {
                    cfg = preferencesService.getRemotePreferencesAsync().get(3, TimeUnit.SECONDS);
                } catch (Exception ignored) {}
            }
            if (cfg != null && cfg.getStreamers() != null && !cfg.getStreamers().isEmpty()) {
                // A login comes from the first path segment of the streamer's twitch URL, falling
                // back to the map key when that URL is blank or yields nothing.
                cfg.getStreamers().forEach((key, info) -> {
                    String login = key;
                    if (info != null && StringUtils.isNotBlank(info.getTwitch())) {
                        String parsed = extractLogin(info.getTwitch().trim());
                        if (StringUtils.isNotBlank(parsed)) {
                            login = parsed;
                        }
                    }
                    if (StringUtils.isNotBlank(login)) {
                        candidateLogins.add(login);
                    }
                });
            }
        } catch (Exception ignored) {}
        // With no candidates the method returns early, so the live property, liveLogins and
        // previousLiveLogins all keep their earlier values.
        if (candidateLogins.isEmpty()) {
            return;
        }

        List<String> detected = new ArrayList<>();
        String detectedLogin = null;
        String openUrl = null;
        try {
            WebClient client = webClientBuilder.build();
            // If either credential is blank, only decapi is consulted.
            String clientId = clientProperties.getLinks().get("twitchClientId");
            String clientSecret = clientProperties.getLinks().get("twitchClientSecret");

            for (String login : candidateLogins) {
                Boolean liveResult = queryViaDecapi(login, client);
                // Helix is asked whenever decapi did not say TRUE, so both a FALSE and an unknown
                // decapi answer get a second opinion.
                if (!Boolean.TRUE.equals(liveResult) && StringUtils.isNotBlank(clientId) && StringUtils.isNotBlank(clientSecret)) {
                    ensureAppToken(clientId, clientSecret, client);
                    if (appAccessToken != null) {
                        Boolean helix = queryViaHelix(login, clientId, appAccessToken, client);
                        // A null Helix answer (error or timeout) leaves the decapi result in
                        // place.
                        if (helix != null) {
                            liveResult = helix;
                        }
                    }
                }
                // Read before this poll updates the maps, so the grace rules below compare against
                // the earlier state.
                boolean previouslyLive = Boolean.TRUE.equals(confirmedLiveByLogin.get(login));
                if (Boolean.TRUE.equals(liveResult)) {
                    offlineStreakByLogin.remove(login);
                    confirmedLiveByLogin.put(login, true);
                    detected.add(login);
                } else if (Boolean.FALSE.equals(liveResult)) {
                    // merge starts the streak at 1 and adds 1 for each further consecutive FALSE;
                    // a TRUE removes it.
                    int streak = offlineStreakByLogin.merge(login, 1, Integer::sum);
                    if (previouslyLive && streak < OFFLINE_CONFIRM_THRESHOLD) {
                        // Не спешим переводить в оффлайн — может быть кратковременный сбой API
                        detected.add(login);
                    } else if (streak >= OFFLINE_CONFIRM_THRESHOLD) {
                        confirmedLiveByLogin.put(login, false);
                    }
                } else {
                    // null (ошибка/таймаут). Не трогаем, использую предыдущее состояние наружу только если было LIVE
                    if (previouslyLive) {
                        // An unknown result never starts a live state; it only keeps one that was
                        // already confirmed.
                        detected.add(login);
                    }
                }
            }

            boolean isLive = !detected.isEmpty();
            if (isLive) {
                liveLogins.clear();
                liveLogins.addAll(detected);
                // The first detected login follows the iteration order of the configured streamer
                // map.
                detectedLogin = detected.get(0);
            } else {
                liveLogins.clear();
            }

            if (isLive) {
                cachedLogin = detectedLogin;
                // Подбор url из актуального конфига
                String cfgUrl = null;
                // The open URL is the youtube field of the streamer whose key or twitch login
                // matches case-insensitively, or else the login's twitch.tv channel address.
                try {
                    ClientConfiguration cfg = preferencesService.getRemotePreferencesAsync().getNow(null);
                    if (cfg != null && cfg.getStreamers() != null) {
                        for (Map.Entry<String, ClientConfiguration.StreamerInfo> e : cfg.getStreamers().entrySet()) {
                            String key = e.getKey();
                            ClientConfiguration.StreamerInfo info = e.getValue();
                            String loginByKey = key;
                            String loginByUrl = info != null && StringUtils.isNotBlank(info.getTwitch()) ? extractLogin(info.getTwitch()) : null;
                            if (detectedLogin.equalsIgnoreCase(loginByKey) || (loginByUrl != null && detectedLogin.equalsIgnoreCase(loginByUrl))) {
                                cfgUrl = info != null ? info.getYoutube() : null;
                                break;
                            }
                        }
                    }
                } catch (Exception ignored) {}
                openUrl = StringUtils.isNotBlank(cfgUrl) ? cfgUrl : ("https://www.twitch.tv/" + detectedLogin);
            }
            // Уведомления: показываем для тех логинов, кто стал LIVE, по каждому отдельно
            if (isLive) {
                // Snapshot of the logins that are live now, used both for the toast loop and as
                // the next poll's previous set.
                Set<String> currentSet = new LinkedHashSet<>(this.liveLogins);
                for (String login : currentSet) {
                    // A login that is held live through the grace rules counts as continuing, so
                    // it gets no new toast.
                    boolean newlyLive = !previousLiveLogins.contains(login);
                    if (!newlyLive) {
                        continue;
                    }
                    String target = null;
                    try {
                        ClientConfiguration cfg = preferencesService.getRemotePreferencesAsync().getNow(null);
                        if (cfg != null && cfg.getStreamers() != null) {
                            for (Map.Entry<String, ClientConfiguration.StreamerInfo> e : cfg.getStreamers().entrySet()) {
                                String key = e.getKey();
                                ClientConfiguration.StreamerInfo info = e.getValue();
                                String byKey = key;
                                String byUrl = info != null && StringUtils.isNotBlank(info.getTwitch()) ? extractLogin(info.getTwitch()) : null;
                                if (login.equalsIgnoreCase(byKey) || (byUrl != null && login.equalsIgnoreCase(byUrl))) {
                                    target = info != null && StringUtils.isNotBlank(info.getYoutube()) ? info.getYoutube() : null;
                                    break;
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                    if (StringUtils.isBlank(target)) {
                        target = "https://www.twitch.tv/" + login;
                    }
                    // Иконка: AIVerse -> /images/aiverse.png, остальные -> youtube.png
                    Image icon = null;
                    try {
                        // One specific login gets its own image; if an image fails to load, the
                        // toast is shown without an icon.
                        if ("aiverse_".equalsIgnoreCase(login)) {
                            icon = new Image(getClass().getResourceAsStream("/images/aiverse.png"));
                        } else {
                            icon = new Image(getClass().getResourceAsStream("/images/youtube.png"));
                        }
                    } catch (Exception ignored2) {}
                    String urlToOpen = target;
                    Image finalIcon = icon;
                    String title = login + " начал трансляцию";
                    String action = "ЖМИ СЮДА , ЧТО БЫ СМОТРЕТЬ";
                    // проверим настройки: включены ли тосты и соблюден ли кулдаун по логину
                    if (!preferencesService.getPreferences().getNotification().isStreamToastEnabled()) {
                        continue;
                    }
                    Instant last = lastNotifiedByLogin.get(login);
                    // Example: a toast at minute 0, then offline and live again at minute 20, is
                    // skipped; going live again at minute 31 shows a toast.
                    if (last != null && Duration.between(last, Instant.now()).compareTo(NOTIFY_COOLDOWN) < 0) {
                        continue; // кулдаун еще не истек
                    }
                    // The timestamp is recorded before posting, so the cooldown applies even
                    // though the toast appears later on the FX thread.
                    lastNotifiedByLogin.put(login, Instant.now());
                    // Notifications are UI work, so they are posted to the JavaFX application
                    // thread.
                    Platform.runLater(() -> notificationService.addNotification(
                            new TransientNotification(title, action, finalIcon,
                                    e -> platformService.showDocument(urlToOpen),
                                    40000, ToastPosition.TOP_RIGHT, "stream-toast")
                    ));
                    log.info("TwitchLiveNotifier: LIVE detected for {}", login);
                }
                previousLiveLogins.clear();
                previousLiveLogins.addAll(currentSet);
            } else {
                if (lastLive) {
                    log.info("TwitchLiveNotifier: streams ended");
                }
                // Clearing this set means the next live transition of any login is treated as new,
                // subject only to the cooldown.
                previousLiveLogins.clear();
            }

            lastLive = isLive;
            // The property is set on the FX thread because UI bindings observe it.
            Platform.runLater(() -> live.set(isLive));
        } catch (Exception e) {
            // Map updates made before the failure stay in place; liveLogins and the property keep
            // their earlier values when the failure comes before they are set.
            log.debug("Twitch live poll error", e);
        }
    }

    /**
     * Returns TRUE, FALSE, or null when the answer is unknown or the request failed.
     */
    private Boolean queryViaDecapi(String login, WebClient client) {
        try {
            String url = "https://decapi.me/twitch/uptime/" + login;
            String body = client.get().uri(url)
                    .retrieve()
                    .bodyToMono(String.class)
                    .timeout(Duration.ofSeconds(8))
                    .onErrorResume(err -> Mono.empty())
                    .block();
            if (body == null) return null;
            String lower = body.toLowerCase();
            // A body with an uptime duration counts as live; any other text is unknown.
            if (lower.contains("offline") || lower.contains("is not streaming")) {
                return false;
            }
            // Example: "2 hours 5 minutes" matches and counts as live; (?s) lets the dots span
            // line breaks in the body.
            if (lower.matches("(?s).*\\b\\d+\\s+(second|minute|hour|day)s?\\b.*")) {
                return true;
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reuses the cached token while more than 120 s remain before expiry; with expiry at 1000 s, a
     * call at 870 s reuses it (130 left), but at 890 s a new one is requested.
     */
    private void ensureAppToken(String clientId, String clientSecret, WebClient client) {
        long now = System.currentTimeMillis() / 1000;
        if (appAccessToken != null && (tokenExpiresAtEpochSeconds.get() - now) > 120) {
            return;
        }
        try {
            String tokenJson = client.post()
                    .uri("https://id.twitch.tv/oauth2/token?client_id=" + clientId + "&client_secret=" + clientSecret + "&grant_type=client_credentials")
                    .retrieve()
                    .bodyToMono(String.class)
                    .timeout(Duration.ofSeconds(10))
                    .onErrorResume(err -> Mono.empty())
                    .block();
            // On a failed request the previously cached token and expiry are left unchanged.
            if (tokenJson == null) return;
            Map<String, Object> parsed = parseFlatJson(tokenJson);
            Object accessToken = parsed.get("access_token");
            Object expiresIn = parsed.get("expires_in");
            // Only a string access_token and a numeric expires_in are stored; other types leave
            // the old values.
            if (accessToken instanceof String token) {
                appAccessToken = token;
            }
            if (expiresIn instanceof Number number) {
                tokenExpiresAtEpochSeconds.set(System.currentTimeMillis() / 1000 + number.longValue());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns TRUE when the Helix data array holds a stream object, FALSE when it does not, and
     * null on a request error or timeout.
     */
    private Boolean queryViaHelix(String login, String clientId, String token, WebClient client) {
        try {
            String json = client.get()
                    .uri("https://api.twitch.tv/helix/streams?user_login=" + login)
                    .headers(h -> {
                        h.set("Client-Id", clientId);
                        h.setBearerAuth(token);
                    })
                    .retrieve()
                    .bodyToMono(String.class)
                    .timeout(Duration.ofSeconds(10))
                    .onErrorResume(err -> Mono.empty())
                    .block();
            if (json == null) return null;
            // Простое распознавание по наличию завязанного объекта в массиве data
            // Если data: [ { ... } ] — стрим идёт. Если data: [] — нет.
            String trimmed = json.replaceAll("\\s+", "");
            return trimmed.contains("\"data\":[{");
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String extractLogin(String url) {
        try {
            URI uri = URI.create(url);
            String path = uri.getPath();
            if (path == null) return null;
            String[] parts = path.split("/");
            return parts.length > 1 ? parts[1] : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Read-only view for UI bindings; it is written only on the FX thread.
     */
    public ReadOnlyBooleanProperty liveProperty() {
        return live.getReadOnlyProperty();
    }

    public boolean isLive() {
        return live.get();
    }

    public String getLogin() {
        return cachedLogin;
    }

    /**
     * Unmodifiable live view, so later polls show through it rather than a frozen copy.
     */
    public List<String> getLiveLogins() {
        return Collections.unmodifiableList(liveLogins);
    }

    // Minimal JSON flat-parser for tiny key-value JSON without external libs
    private static Map<String, Object> parseFlatJson(String json) {
        String trimmed = json.replaceAll("[{}]\n?", "");
        // reduce returns an Optional, so input with no lines yields an empty map.
        return trimmed.lines().reduce((a, b) -> a + b)
                .map(s -> s.split(","))
                .stream().flatMap(Arrays::stream)
                .map(String::trim)
                .map(pair -> pair.split(":", 2))
                .filter(kv -> kv.length == 2)
                .collect(Collectors.toMap(kv -> kv[0].replaceAll("^\"|\"$", ""),
                        kv -> {
                            String v = kv[1].trim();
                            if (v.startsWith("\"")) {
                                return v.replaceAll("^\"|\"$", "");
                            }
                            // Non-numeric unquoted values such as true or null are kept as
                            // strings.
                            try { return Long.parseLong(v); } catch (Exception e) { return v; }
                        }));
    }
}
