/*
 * Persists desync reports across client restarts under a root directory and uploads them.
 * `reserve` records each launching game, `started`, `finished` and `failed` update that record,
 * and `tick` writes started sessions to session-<id>.json so that `recover` can restore them after
 * a restart. Nothing is collected or uploaded unless consent is on, every session is finished, and
 * the settle delay after the newest exit has passed. `tick` then turns each collecting session's
 * dumps into pending-<hash>.zip plus a .json record, uploads these with retries and backoff, and
 * leaves sent-<hash> markers for deduplication.
 */
package com.alnofen.client.diagnostics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

/** Reserves one reportable game before launch and drains only after every reserved game has exited or failed to start. */
@lombok.extern.slf4j.Slf4j
class DesyncReportQueue {
    /**
     * Serves both as the window in which a session may still collect dumps and as the time a
     * pending report may keep retrying.
     */
    static final long RETRY_LIFETIME = Duration.ofDays(7).toMillis();
    private final Path root; private final BooleanSupplier consent; private final DesyncReportTransport transport;
    /**
     * idleAfter is an epoch-millis time before which idle() is false; it is volatile because
     * process-exit callbacks write it from other threads.
     */
    private final long settleMillis; private volatile long idleAfter;
    /**
     * Concurrent because onExit callbacks update sessions outside the worker thread.
     */
    private final ConcurrentHashMap<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * pid 0 with an empty processStarted means not yet started; processStarted lets recover tell a
     * reused pid apart from the original process; collect says whether to gather dumps; finished
     * marks exit or launch failure.
     */
    record Session(String id, String game, String log, long started, long pid, String processStarted, boolean collect, boolean finished) {}
    /**
     * sourceHash names the outbox files, bodyHash verifies the payload before upload, nextAttempt
     * is epoch millis, and attempts counts failed uploads.
     */
    record Pending(String name, String sourceHash, String bodyHash, long created, long nextAttempt, int attempts) {}
    DesyncReportQueue(Path root, BooleanSupplier consent, DesyncReportTransport transport) { this(root, consent, transport, Duration.ofSeconds(10)); }
    DesyncReportQueue(Path root, BooleanSupplier consent, DesyncReportTransport transport, Duration settleDelay) {
        this.root = root; this.consent = consent; this.transport = transport; settleMillis = settleDelay.toMillis();
    }

    synchronized UUID reserve(List<String> command, boolean experimental) {
        UUID id = UUID.randomUUID(); String game = ""; String logPath = "";
        // Takes the argument after a case-insensitive "/log", and the last one naming game_N.log
        // wins; paths that fail to parse are skipped.
        for (int i = 0; i + 1 < command.size(); i++) if (command.get(i).equalsIgnoreCase("/log")) try {
            Path path = Path.of(command.get(i + 1)).toAbsolutePath().normalize();
            var match = Pattern.compile("game_([1-9][0-9]*)\\.log").matcher(path.getFileName().toString());
            if (match.matches()) { game = match.group(1); logPath = path.toString(); }
        } catch (RuntimeException ignored) { }
        // Collects only for experimental launches with consent, a recognised game id and no
        // /replay flag.
        boolean collect = experimental && consent.getAsBoolean() && !game.isEmpty() && command.stream().noneMatch(option -> "/replay".equalsIgnoreCase(option));
        // The new session is unfinished, so idle() stays false from here until the game ends or
        // fails.
        sessions.put(id, new Session(id.toString(), game, logPath, System.currentTimeMillis(), 0, "", collect, false));
        transport.cancel(); return id;
    }
    void started(UUID id, Process process) {
        // Unknown ids are ignored; the start instant is kept as a string so recover can compare it
        // later.
        sessions.computeIfPresent(id, (ignored, old) -> new Session(old.id, old.game, old.log, old.started, process.pid(), process.info().startInstant().map(Object::toString).orElse(""), old.collect, false));
        // The exit callback marks the session finished and restarts the settle delay.
        process.onExit().thenRun(() -> finished(id));
    }
    /**
     * Each exit pushes idleAfter forward, so the delay always counts from the newest exit.
     */
    void finished(UUID id) { idleAfter = System.currentTimeMillis() + settleMillis; sessions.computeIfPresent(id, (ignored, old) -> new Session(old.id, old.game, old.log, old.started, old.pid, old.processStarted, old.collect, true)); }
    /**
     * A failed launch ends the session without collecting and without moving idleAfter.
     */
    void failed(UUID id) { sessions.computeIfPresent(id, (ignored, old) -> new Session(old.id, old.game, old.log, old.started, old.pid, old.processStarted, false, true)); }
    boolean idle() { return System.currentTimeMillis() >= idleAfter && sessions.values().stream().allMatch(Session::finished); }

    /** False without consent, while any known game is running, and until the settle delay after the newest exit has passed. */
    boolean allowed() { return consent.getAsBoolean() && idle(); }
    void cancel() { transport.cancel(); }
    /**
     * Clears collect on every current session, so these games are never collected even if consent
     * returns.
     */
    void revokeConsent() { cancel(); sessions.replaceAll((id, s) -> new Session(s.id, s.game, s.log, s.started, s.pid, s.processStarted, false, s.finished)); }
    /**
     * Sets idleAfter first so nothing drains right after startup. A restored session stays
     * unfinished only if its pid is alive and its start instant matches or is unknown; unreadable
     * files are deleted.
     */
    void recover() throws IOException {
        idleAfter = System.currentTimeMillis() + settleMillis;
        Files.createDirectories(root); restrictRoot();
        for (Path file : files("session-", ".json")) try {
            Session old = DesyncReportArchive.JSON.readValue(Files.readAllBytes(file), Session.class);
            // For example, a saved pid now used by another program with a different start time is
            // treated as exited.
            Optional<ProcessHandle> process = ProcessHandle.of(old.pid).filter(ProcessHandle::isAlive).filter(p -> old.processStarted.isEmpty()
                    || p.info().startInstant().isEmpty() || p.info().startInstant().map(Object::toString).orElse("").equals(old.processStarted));
            UUID id = UUID.fromString(old.id);
            boolean alive = !old.finished && process.isPresent();
            sessions.put(id, new Session(old.id, old.game, old.log, old.started, old.pid, old.processStarted, old.collect, !alive));
            if (alive) process.get().onExit().thenRun(() -> finished(id));
        } catch (Exception invalid) { Files.deleteIfExists(file); }
    }
    void tick() {
        try {
            Files.createDirectories(root); restrictRoot();
            // Only started sessions are persisted, since a reservation without a process has
            // nothing to track after a restart.
            for (Session session : sessions.values()) if (session.pid > 0)
                write(root.resolve("session-" + session.id + ".json"), session);
            if (!consent.getAsBoolean()) {
                cancel();
                for (Path file : files("pending-", "")) Files.deleteIfExists(file);
                sessions.replaceAll((id, s) -> new Session(s.id, s.game, s.log, s.started, s.pid, s.processStarted, false, s.finished));
                // Finished sessions are dropped; unfinished ones stay so that idle() keeps
                // reporting running games.
                for (var item : sessions.entrySet()) if (item.getValue().finished) removeSession(item.getKey());
                return;
            }
            if (!idle()) return;
            prune();
            // A session that collects and is younger than RETRY_LIFETIME is kept when collect
            // returns false and retried next tick; any other session is removed, with or without
            // collecting.
            for (var item : sessions.entrySet()) {
                Session session = item.getValue();
                // Rechecked on each step because a new launch or consent change can happen
                // mid-loop.
                if (!allowed()) return;
                if (session.collect && System.currentTimeMillis() - session.started < RETRY_LIFETIME && !collect(session)) continue;
                if (!allowed()) return;
                removeSession(item.getKey());
            }
            for (Path pendingFile : files("pending-", ".json")) {
                if (!allowed()) return;
                Pending pending;
                try { pending = DesyncReportArchive.JSON.readValue(Files.readAllBytes(pendingFile), Pending.class); }
                catch (IOException invalid) { Files.deleteIfExists(pendingFile); continue; }
                if (System.currentTimeMillis() - pending.created > RETRY_LIFETIME) {
                    Files.deleteIfExists(pendingFile); Files.deleteIfExists(pendingFile.resolveSibling(pendingFile.getFileName().toString().replace(".json", ".zip"))); continue;
                }
                if (pending.nextAttempt > System.currentTimeMillis()) continue;
                Path payload = pendingFile.resolveSibling(pendingFile.getFileName().toString().replace(".json", ".zip"));
                try {
                    // The payload must exist, fit the limit and match the recorded body hash,
                    // otherwise this counts as a failed attempt.
                    if (!Files.isRegularFile(payload) || Files.size(payload) > DesyncReportArchive.MAX_COMPRESSED || !DesyncReportArchive.hash(payload).equals(pending.bodyHash))
                        throw new IOException("Outbox integrity failure");
                    // Passes allowed as a supplier so the transport can consult it during the
                    // transfer.
                    transport.upload(payload, pending.name, this::allowed);
                    // The marker is keyed by source hash, so collect skips this dump from now on.
                    Files.writeString(root.resolve("sent-" + pending.sourceHash), pending.name);
                    Files.deleteIfExists(pendingFile); Files.deleteIfExists(payload); log.info("Gap Engine desync report sent: {}", pending.name);
                } catch (Exception error) {
                    // If permission was lost, for example because a game launched or consent was
                    // revoked, the loop returns without counting an attempt.
                    if (!allowed()) return;
                    int attempt = pending.attempts + 1;
                    // The sixth failure deletes the report; otherwise the delay is one minute
                    // shifted by the attempt count plus up to 30 s of jitter, so attempts 1 to 5
                    // wait about 2, 4, 8, 16 and 32 minutes.
                    if (attempt >= 6) { Files.deleteIfExists(pendingFile); Files.deleteIfExists(payload); }
                    else write(pendingFile, new Pending(pending.name, pending.sourceHash, pending.bodyHash, pending.created,
                            System.currentTimeMillis() + Math.min(Duration.ofHours(1).toMillis(), Duration.ofMinutes(1).toMillis() << attempt)
                                    + ThreadLocalRandom.current().nextLong(30_000), attempt));
                    log.warn("Gap Engine desync upload deferred: {} (attempt {})", pending.name, attempt);
                }
            }
        } catch (Exception error) { log.warn("Could not maintain Gap Engine diagnostics outbox", error); }
    }
    /**
     * Returns true when the session needs no further work, and false to keep it for another tick.
     */
    private boolean collect(Session session) throws IOException {
        Path gameLog = Path.of(session.log);
        if (!Files.isDirectory(gameLog.getParent())) return true;
        try (var paths = Files.list(gameLog.getParent())) { for (Path source : paths
                .filter(p -> p.getFileName().toString().startsWith("desync_" + session.game + "_")).sorted().limit(16).toList()) {
            if (!allowed()) return false;
            // Skips symlinks and files modified more than 2 s before the session began, which
            // ignores dumps left by earlier runs of the same game id.
            if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) || Files.getLastModifiedTime(source).toMillis() < session.started - 2_000) continue;
            try {
                var prepared = DesyncReportArchive.prepare(source, gameLog, session.game);
                String key = prepared.sourceHash();
                // Already sent or already queued.
                if (Files.exists(root.resolve("sent-" + key)) || Files.exists(root.resolve("pending-" + key + ".json"))) continue;
                long bytes = 0; var queued = files("pending-", ".zip"); for (Path path : queued) bytes += Files.size(path);
                // The outbox holds at most 16 archives or 256 MiB; returning false keeps the
                // session for a later tick.
                if (queued.size() >= 16 || bytes + prepared.body().length > 256L * 1024 * 1024) return false;
                // The zip is written before its record; prune deletes a zip without a record, so a
                // crash between the two writes leaves nothing stuck.
                Files.write(root.resolve("pending-" + key + ".zip"), prepared.body());
                write(root.resolve("pending-" + key + ".json"), new Pending(source.getFileName().toString(), key,
                        DesyncReportArchive.hash(prepared.body()), System.currentTimeMillis(), 0, 0));
            } catch (DesyncReportArchive.InvalidDumpException | ZipException invalid) {
                log.debug("Skipping ineligible desync report {}", source.getFileName());
            } catch (IOException temporarilyUnavailable) { return false; }
        } }
        return true;
    }
    private void removeSession(UUID id) throws IOException { Files.deleteIfExists(root.resolve("session-" + id + ".json")); sessions.remove(id); }
    /**
     * Deletes pending files older than RETRY_LIFETIME by modification time, sent markers older
     * than 30 days, leftover .tmp files, and pending zips whose .json record is missing.
     */
    private void prune() throws IOException {
        long now = System.currentTimeMillis();
        for (Path path : files("", "")) {
            String name = path.getFileName().toString(); long age = now - Files.getLastModifiedTime(path).toMillis();
            if ((name.startsWith("pending-") && age > RETRY_LIFETIME) || (name.startsWith("sent-") && age > Duration.ofDays(30).toMillis())
                    || name.endsWith(".tmp") || (name.startsWith("pending-") && name.endsWith(".zip") && !Files.exists(path.resolveSibling(name.replace(".zip", ".json"))))) Files.deleteIfExists(path);
        }
    }
    /**
     * Lists only regular files, not symlinks, sorted by name; an empty prefix and suffix match
     * every file.
     */
    private List<Path> files(String prefix, String suffix) throws IOException { try (var paths = Files.list(root)) { return paths.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).filter(p -> p.getFileName().toString().startsWith(prefix) && p.getFileName().toString().endsWith(suffix)).sorted().toList(); } }
    /**
     * Owner-only access where POSIX permissions exist; otherwise nothing changes.
     */
    private void restrictRoot() throws IOException { if (root.getFileSystem().supportedFileAttributeViews().contains("posix")) Files.setPosixFilePermissions(root, PosixFilePermissions.fromString("rwx------")); }
    /**
     * Writes to a .tmp sibling and then renames it atomically, so readers see either the old or
     * the new complete file; prune removes stray .tmp files.
     */
    private static void write(Path path, Object value) throws IOException { Path temp = path.resolveSibling(path.getFileName() + ".tmp"); Files.write(temp, DesyncReportArchive.JSON.writeValueAsBytes(value)); Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
}
