package com.alnofen.client.news;

import com.alnofen.client.AlwaysActiveService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Periodically reloads the news feed of the shared NewsService in the background.
 */
@Component
@Slf4j
@RequiredArgsConstructor
public class NewsRefreshScheduler implements AlwaysActiveService {
    /**
     * 10 × 60 × 1000 = 600000 ms, i.e. ten minutes.
     */
    private static final long REFRESH_INTERVAL_MS = 10L * 60L * 1000L;

    private final ObjectProvider<NewsService> newsService;

    /**
     * The first run comes one interval after startup. Each later run starts ten minutes after the
     * previous call returns, which happens once loadNews has returned its future, not when loading
     * finishes.
     */
    @Scheduled(initialDelay = REFRESH_INTERVAL_MS, fixedDelay = REFRESH_INTERVAL_MS)
    void refresh() {
        // Resolved lazily on each run instead of being injected directly.
        newsService.getObject().loadNews()
                .exceptionally(throwable -> {
                    // A failure is only logged, so later scheduled runs still happen.
                    log.warn("Background news refresh failed", throwable);
                    return null;
                });
    }
}
