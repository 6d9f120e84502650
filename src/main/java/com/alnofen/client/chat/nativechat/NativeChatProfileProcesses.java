/*
 * Remembers the last started chat process of each profile and hands out a future that completes
 * when that process is gone. track must be called for every start; a process removes itself from
 * the map when it exits.
 */
package com.alnofen.client.chat.nativechat;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chat processes by profile, so a new start waits until the previous process of the same
 * profile has exited (a profile can be used by one process only).
 */
final class NativeChatProfileProcesses {

    private final Map<String, Process> processes = new ConcurrentHashMap<>();

    void track(String profile, Process process) {
        processes.put(profile, process);
        // The two-argument remove drops the entry only if it still maps to this process, so the
        // exit of an older process never forgets a newer one of the same profile.
        process.onExit().thenRun(() -> processes.remove(profile, process));
    }

    /**
     * Completes once no process of the profile is running (at once when there is none).
     */
    CompletableFuture<Void> exit(String profile) {
        Process process = processes.get(profile);
        if (process == null || !process.isAlive()) {
            return CompletableFuture.completedFuture(null);
        }
        // thenApply turns the future of the Process into one of Void.
        return process.onExit().thenApply(ignored -> null);
    }
}
