package com.alnofen.client.coop;

import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.commons.io.ByteCountListener;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;

import reactor.core.scheduler.Schedulers;

/**
 * Uploads a mission archive.
 */
@Service
@RequiredArgsConstructor
public class CoopMissionUploadService {

    private final GapApiAccessor api;
    private final CacheManager caches;

    /**
     * Uploads the selected archive.
     *
     * @param archive         mission ZIP archive
     * @param targetMissionId database identifier to replace, or {@code null} for a new mission
     * @param name            display name for a new mission
     * @param description     mission description for a new mission
     * @param category        category index for a new mission
     * @param progress        progress listener called with bytes written and total bytes
     * @return completion of the upload and cache refresh
     */
    public CompletableFuture<Void> upload(Path archive, Integer targetMissionId, String name,
            String description, int category, ByteCountListener progress) {
        // Only one shape is sent. An update sends just the target id, while a new mission sends
        // name, description and category. The LinkedHashMap keeps the fields in insertion order.
        Map<String, Object> metadata = new LinkedHashMap<>();
        if (targetMissionId != null) {
            metadata.put("targetMissionId", targetMissionId);
        } else {
            metadata.put("name", name);
            metadata.put("description", description);
            metadata.put("category", category);
        }
        // The upload is subscribed on boundedElastic, so it does not run on the calling (UI)
        // thread.
        return api.uploadFile("/coop/upload", archive, progress, Map.of("metadata", metadata))
                .subscribeOn(Schedulers.boundedElastic())
                .doOnSuccess(ignored -> {
                    // The cache is cleared only after a successful upload, so the next read of
                    // coopMaps fetches fresh data. A failed upload leaves the cache untouched, and
                    // a missing cache is skipped.
                    Cache cache = caches.getCache("coopMaps");
                    if (cache != null) {
                        cache.clear();
                    }
                })
                .toFuture();
    }
}
