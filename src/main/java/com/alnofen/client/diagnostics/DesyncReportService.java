/*
 * Wires the queue to the auto-send preference and a single daemon worker thread. Consent is
 * mirrored into an AtomicBoolean that the queue reads, and turning it off revokes collection at
 * once; every change queues a tick. The worker recovers persisted state first and then ticks every
 * 30 seconds after a 10 second delay.
 */
package com.alnofen.client.diagnostics;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.logging.LoggingService;
import com.alnofen.client.preferences.PreferencesService;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.value.ChangeListener;

import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j @Service
public class DesyncReportService {
    /**
     * One thread means recover and ticks never overlap; it is a daemon so it does not keep the JVM
     * alive.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task -> {
        var thread = new Thread(task, "gap-desync-reports"); thread.setDaemon(true); return thread;
    });
    private final DesyncReportQueue queue;
    public DesyncReportService(PreferencesService preferences, ClientProperties clientProperties) {
        var pref = preferences.getPreferences().getForgedAlliance().autoSendDesyncReportsProperty();
        // Atomic because the preference listener writes it while the worker thread reads it.
        var consent = new AtomicBoolean(pref.get());
        queue = new DesyncReportQueue(LoggingService.FAF_LOG_DIRECTORY.resolve("diagnostics"), consent::get, new DesyncReportTransport(clientProperties));
        pref.addListener((ChangeListener<Boolean>) (ignored, previous, enabled) -> {
            // Revocation runs immediately on the listener thread, before the queued tick, so the
            // sessions stop collecting at once.
            consent.set(enabled); if (!enabled) queue.revokeConsent();
            worker.execute(queue::tick);
        });
        // Queued before the scheduled tick, so on the single thread recover completes before the
        // first tick.
        worker.execute(() -> { try { queue.recover(); } catch (Exception error) { log.warn("Could not recover desync upload queue", error); } });
        worker.scheduleWithFixedDelay(queue::tick, 10, 30, TimeUnit.SECONDS);
    }
    public UUID gameStarting(List<String> command, boolean experimental) { return queue.reserve(command, experimental); }
    /**
     * The tick persists the session file now that it carries a pid.
     */
    public void gameStarted(UUID id, Process process) { queue.started(id, process); worker.execute(queue::tick); }
    public void gameFailed(UUID id) { queue.failed(id); }
    /**
     * Cancels the transport first, then interrupts the worker.
     */
    @PreDestroy public void close() { queue.cancel(); worker.shutdownNow(); }
}
