/*
 * Decodes incoming Opus frames per session and plays each session on its own output line.
 * playFrame creates a SpeakerContext lazily, then decodes, scales by volume, prebuffers and writes
 * while holding that context's monitor. The watchdog thread drains lines that fall idle.
 * Retirement and device switching run on the deviceControl pool, which lock the same contexts. The
 * speakers map, removedSessions and lifecycleGeneration let removals and clears cancel contexts
 * that are still being created. After removeSpeaker, frames from that session are dropped until
 * allowSpeaker is called.
 */
package com.alnofen.client.voice.audio;

import com.sun.jna.Pointer;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Plays back audio from all connected Mumble users.
 *
 * <p>Receives Opus frames from the network layer and plays each speaker
 * on its own SourceDataLine output.
 */
@Slf4j
@Lazy
@Service
public class AudioPlaybackService implements DisposableBean {
    /**
     * Cap on contextsInUse; the control queue holds MAX_CONTEXTS + 8 tasks.
     */
    private static final int MAX_CONTEXTS = 64;
    /**
     * Counts a context from creation until its retirement task finishes, so a slot frees only
     * after the line and decoder are released, not when the context leaves the map.
     */
    private final AtomicInteger contextsInUse = new AtomicInteger();
    /**
     * Bumped by removeSpeaker and clearPlayback; playFrame compares it before and after creating a
     * context and discards the new context if it changed in between.
     */
    private final AtomicLong lifecycleGeneration = new AtomicLong();
    /**
     * True while a device-switch task is queued or running, so at most one such task exists at a
     * time.
     */
    private final AtomicBoolean deviceSwitchPending = new AtomicBoolean();
    /**
     * Bumped on each device index change; the switch task compares it at the end and reschedules
     * itself when a newer change arrived while it ran.
     */
    private final AtomicLong deviceGeneration = new AtomicLong();
    /**
     * Two daemon threads close lines, destroy decoders and switch devices away from the caller's
     * thread; with a fixed pool and bounded queue, execute throws RejectedExecutionException once
     * both threads are busy and the queue is full.
     */
    private final ThreadPoolExecutor deviceControl = new ThreadPoolExecutor(
            2, 2, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(MAX_CONTEXTS + 8),
            task -> {
                Thread thread = new Thread(task, "mumble-playback-control");
                thread.setDaemon(true);
                return thread;
            });

    // 48 kHz mono 16-bit signed little-endian (Mumble/Opus spec)
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;

    // Max Opus frame: 120 ms × 48 000 = 5760 samples
    private static final int MAX_FRAME_SIZE_SAMPLES = 5760;

    // Reset jitter prebuffer when the gap since the last frame exceeds this, treating it as a new utterance
    private static final long UTTERANCE_GAP_MS = 200;
    // Buffer this many frames before first write to absorb jitter
    private static final int PREBUFFER_FRAMES = 2;
    // Drain SourceDataLine after this many ms of inactivity
    private static final long IDLE_DRAIN_MS = 250;
    // Watchdog check interval
    private static final long WATCHDOG_PERIOD_MS = 50;

    /**
     * Two-byte frames (one 16-bit channel), frame rate equal to sample rate, and false selects
     * little-endian byte order.
     */
    private static final AudioFormat AUDIO_FORMAT = new AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED,
            SAMPLE_RATE, BITS_PER_SAMPLE, CHANNELS,
            CHANNELS * (BITS_PER_SAMPLE / 8), SAMPLE_RATE, false
    );

    /**
     * Global multiplier applied on top of each session's own volume.
     */
    private volatile double outputVolume = 1.0;
    /**
     * -1 selects the system default line; other values index only the mixers that support
     * AUDIO_FORMAT, as counted in openOutputLine.
     */
    private volatile int deviceIndex = -1;
    /**
     * Shared by all sessions: holds whatever the most recent playFrame computed.
     */
    private volatile double lastRms = 0.0;
    private volatile long lastFrameMs = 0;

    /**
     * Per-session playback state; decoder, prebuffer and counters are changed only while holding
     * this object's monitor, while closed flips once, in retireContext.
     */
    private static class SpeakerContext {
        /** Swapped when the output device changes. Access under instance lock. */
        volatile SourceDataLine line;
        final AtomicBoolean closed = new AtomicBoolean();
        /** When non-null, native libopus is used for decoding. */
        Pointer nativeDecoder;
        /** Fallback Concentus decoder. Used only if native lib is unavailable. */
        OpusDecoder decoder;

        /**
         * Only used to log the first three frames.
         */
        int framesReceived = 0;
        // Jitter prebuffer: accumulate PREBUFFER_FRAMES before first write
        final ArrayDeque<byte[]> prebuffer = new ArrayDeque<>();
        /**
         * Frames still to collect before the prebuffer is flushed; 0 means frames go straight to
         * the line.
         */
        int prebufferRemaining = PREBUFFER_FRAMES;
        // Timestamp of last write for inter-utterance gap detection
        long lastPlayMs = 0;
        // Set by watchdog when line was drained after idle; cleared on next write
        boolean idle = false;

        /**
         * As built by createSpeakerContext, exactly one of nativeDecoder and decoder is non-null.
         */
        SpeakerContext(SourceDataLine line, Pointer nativeDecoder, OpusDecoder decoder) {
            this.line = line;
            this.nativeDecoder = nativeDecoder;
            this.decoder = decoder;
        }
    }

    /**
     * Session id to live context; entries are removed only with remove(key, value) or before
     * retirement.
     */
    private final Map<Integer, SpeakerContext> speakers = new ConcurrentHashMap<>();
    private final Map<Integer, Double> sessionVolumes = new ConcurrentHashMap<>();

    /**
     * Sessions whose frames are dropped; checked both before and after context creation in
     * playFrame.
     */
    private final Set<Integer> removedSessions = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** Background watchdog that drains idle lines. */
    private final ScheduledExecutorService watchdog =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "mumble-playback-watchdog");
                t.setDaemon(true);
                return t;
            });

    /**
     * The watchdog starts with the bean and runs drainIdleLines every 50 ms until destroy.
     */
    public AudioPlaybackService() {
        watchdog.scheduleAtFixedRate(
                this::drainIdleLines, WATCHDOG_PERIOD_MS, WATCHDOG_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Decode and play an incoming Opus frame from <code>sessionId</code>.
     *
     * <p>Null or empty <code>opusData</code> is ignored. If decoding fails,
     * a PLC (packet loss concealment) frame is played instead.
     */
    public void playFrame(int sessionId, byte[] opusData, boolean isLast) {
        if (opusData == null || opusData.length == 0) return;
        // Late packets from a removed session are ignored so they cannot reopen a line.
        if (removedSessions.contains(sessionId)) return;

        SpeakerContext ctx = speakers.get(sessionId);
        if (ctx == null) {
            // Captured before the slow creation so a removeSpeaker or clearPlayback that runs
            // during it can be detected.
            long generation = lifecycleGeneration.get();
            SpeakerContext created;
            try {
                // Throws when the 64-context limit is reached or no line opens; the frame is
                // dropped and the next frame tries again.
                created = createSpeakerContext(sessionId);
            } catch (Exception e) {
                log.debug("Cannot open playback for session {}: {}", sessionId, e.getMessage());
                return;
            }
            if (removedSessions.contains(sessionId) || generation != lifecycleGeneration.get()) {
                retireContext(created);
                return;
            }
            // When two threads race to create a context, the loser retires its own and uses the
            // winner's.
            SpeakerContext existing = speakers.putIfAbsent(sessionId, created);
            ctx = existing != null ? existing : created;
            if (existing != null) retireContext(created);
            // Re-check after publishing: a removal that ran between the first check and
            // putIfAbsent could not see this context, so it is removed here, only if still mapped
            // to this instance, and retired.
            if (removedSessions.contains(sessionId) || generation != lifecycleGeneration.get()) {
                speakers.remove(sessionId, created);
                retireContext(created);
                return;
            }
        }

        if (ctx == null) return;
        // Serializes decoding and writing with the watchdog, the device switch and retirement,
        // which lock the same context.
        synchronized (ctx) {
            // A caller may have fetched the context just before it was retired; the flag stops it
            // from using a decoder that is being freed.
            if (ctx.closed.get()) return;
            try {
                // Sized for the largest Opus frame, 120 ms at 48 kHz.
                short[] pcmShorts = new short[MAX_FRAME_SIZE_SAMPLES];
                int decodedSamples;
                if (ctx.nativeDecoder != null) {
                    decodedSamples = AudioCaptureService.getOpusNative().decode(
                            ctx.nativeDecoder, opusData, opusData.length, pcmShorts, MAX_FRAME_SIZE_SAMPLES);
                } else {
                    decodedSamples = ctx.decoder.decode(
                            opusData, 0, opusData.length, pcmShorts, 0, MAX_FRAME_SIZE_SAMPLES, false);
                }

                // Non-positive counts are skipped without PLC.
                if (decodedSamples <= 0) {
                    log.warn("RX session={}: decoded {} samples, skipping", sessionId, decodedSamples);
                    return;
                }

                ctx.framesReceived++;
                if (ctx.framesReceived <= 3) {
                    log.debug("RX session={} frame#{}: {}samples opusLen={}",
                            sessionId, ctx.framesReceived, decodedSamples, opusData.length);
                }

                // Combined gain, e.g. output 0.8 × session 1.5 = 1.2.
                double vol = outputVolume * sessionVolumes.getOrDefault(sessionId, 1.0);
                byte[] pcmBytes = new byte[decodedSamples * 2];
                for (int i = 0; i < decodedSamples; i++) {
                    short sample = pcmShorts[i];
                    // Unity gain leaves samples untouched; otherwise the product truncates toward
                    // zero and is clamped, e.g. 30000 × 1.2 = 36000 becomes 32767.
                    if (vol != 1.0) {
                        int amplified = (int) (sample * vol);
                        sample = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, amplified));
                    }
                    // Low byte first, matching the little-endian AUDIO_FORMAT.
                    pcmBytes[i * 2]     = (byte) (sample & 0xFF);
                    pcmBytes[i * 2 + 1] = (byte) ((sample >> 8) & 0xFF);
                }

                long now = System.currentTimeMillis();
                // If line was drained by watchdog, reactivate it
                if (ctx.idle) {
                    // A line the watchdog stopped and flushed must be started again, and the
                    // prebuffer restarts so the fresh line receives two frames at once.
                    ctx.line.start();
                    ctx.idle = false;
                    ctx.prebufferRemaining = PREBUFFER_FRAMES;
                    ctx.prebuffer.clear();
                }

                // New utterance gap: reset prebuffer so we absorb new jitter burst
                if (ctx.lastPlayMs > 0 && now - ctx.lastPlayMs > UTTERANCE_GAP_MS) {
                    ctx.prebufferRemaining = PREBUFFER_FRAMES;
                    ctx.prebuffer.clear();
                }

                // With PREBUFFER_FRAMES of 2, the first frame is queued (1 left), the second is
                // queued (0 left) and both are written back to back; later frames go straight to
                // the line until a gap, idle drain, switch or reset sets the count back to 2.
                if (ctx.prebufferRemaining > 0) {
                    // Buffer frames until prebuffer is full, then flush accumulated data
                    ctx.prebuffer.addLast(pcmBytes);
                    ctx.prebufferRemaining--;
                    if (ctx.prebufferRemaining == 0) {
                        byte[] queued;
                        while ((queued = ctx.prebuffer.pollFirst()) != null) {
                            // SourceDataLine.write blocks until all bytes fit in the line buffer,
                            // and the context lock stays held meanwhile.
                            ctx.line.write(queued, 0, queued.length);
                        }
                    }
                } else {
                    ctx.line.write(pcmBytes, 0, pcmBytes.length);
                }

                // Read by both the utterance-gap check and the watchdog's idle test.
                ctx.lastPlayMs = now;

                // RMS of samples normalized to [-1, 1] and scaled by the unclamped volume, e.g. a
                // constant 16384 at volume 1.0 gives 0.5.
                double sum = 0.0;
                for (int i = 0; i < decodedSamples; i++) {
                    double s = (pcmShorts[i] / 32768.0) * vol;
                    sum += s * s;
                }
                lastRms = Math.sqrt(sum / decodedSamples);
                lastFrameMs = now;

            } catch (OpusException e) {
                // Opus errors and any other exception, including a failed line write, both fall
                // back to one concealment frame.
                log.debug("Opus decode error for session {}: {}, applying PLC", sessionId, e.getMessage());
                applyPlc(ctx, sessionId);
            } catch (Exception e) {
                log.debug("Audio decode error for session {} ({}), applying PLC", sessionId, e.getMessage());
                applyPlc(ctx, sessionId);
            }
        }
    }

    /**
     * Generate a PLC frame: masks one frame of missing audio so the listener
     * hears a brief interpolation rather than a gap when a packet is lost.
     * Each Opus frame is 20 ms; we write 960 samples (one frame at 48 kHz).
     */
    private void applyPlc(SpeakerContext ctx, int sessionId) {
        try {
            // 960 samples is 20 ms at 48000 Hz.
            short[] pcm = new short[960];
            int n;
            if (ctx.nativeDecoder != null) {
                // libopus decodes one PLC frame
                n = AudioCaptureService.getOpusNative().decodePlc(ctx.nativeDecoder, pcm, 960);
            } else {
                // null opusData → Concentus fallback generates a PLC frame
                n = ctx.decoder.decode(null, 0, 0, pcm, 0, 960, false);
            }
            // Nothing is written for a non-positive count.
            if (n <= 0) return;

            // Same volume scaling and clamping as in playFrame.
            double vol = outputVolume * sessionVolumes.getOrDefault(sessionId, 1.0);
            byte[] pcmBytes = new byte[n * 2];
            for (int i = 0; i < n; i++) {
                short sample = pcm[i];
                if (vol != 1.0) {
                    int amplified = (int) (sample * vol);
                    sample = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, amplified));
                }
                pcmBytes[i * 2]     = (byte) (sample & 0xFF);
                pcmBytes[i * 2 + 1] = (byte) ((sample >> 8) & 0xFF);
            }
            // Written directly, bypassing the prebuffer and leaving lastPlayMs unchanged.
            ctx.line.write(pcmBytes, 0, pcmBytes.length);
        } catch (Throwable t) {
            // Catching Throwable covers native errors too; the decoder is rebuilt rather than the
            // context dropped.
            log.warn("PLC failed for session {} ({}), recreating decoder", sessionId, t.getMessage());
            resetDecoder(ctx, sessionId);
        }
    }

    /**
     * Watchdog: find lines that have been idle for > IDLE_DRAIN_MS, fill the
     * hardware buffer with silence, then stop and flush the line. The line
     * restarts on the next incoming frame.
     */
    private void drainIdleLines() {
        long now = System.currentTimeMillis();
        for (var entry : speakers.entrySet()) {
            SpeakerContext ctx = entry.getValue();
            // Unlocked pre-check skips closed, already idle or never-played contexts cheaply; it
            // is repeated under the lock because playFrame may have changed them meanwhile.
            if (ctx.closed.get() || ctx.idle || ctx.lastPlayMs == 0) continue;
            if (now - ctx.lastPlayMs > IDLE_DRAIN_MS) {
                synchronized (ctx) {
                    if (ctx.closed.get() || ctx.idle || ctx.lastPlayMs == 0) continue;
                    // now was read before the lock was taken, so a frame played while waiting
                    // makes this false.
                    if (now - ctx.lastPlayMs <= IDLE_DRAIN_MS) continue;
                    try {
                        // The silence is capped by free space, buffer size and 11520 bytes (5760
                        // samples × 1 channel × 2 bytes), then rounded down to whole 2-byte
                        // frames, e.g. 3001 available becomes 3000.
                        int writable = Math.min(ctx.line.available(), ctx.line.getBufferSize());
                        writable = Math.min(writable, MAX_FRAME_SIZE_SAMPLES * CHANNELS * (BITS_PER_SAMPLE / 8));
                        writable -= writable % 2;
                        if (writable > 0) ctx.line.write(new byte[writable], 0, writable);
                        // stop and flush discard pending data; idle makes the next playFrame start
                        // the line again.
                        ctx.line.stop();
                        ctx.line.flush();
                        ctx.idle = true;
                        ctx.prebuffer.clear();
                        ctx.prebufferRemaining = PREBUFFER_FRAMES;
                    } catch (Exception e) {
                        // On failure idle stays false, so the next watchdog tick tries again.
                        log.debug("Idle drain failed for session {}: {}", entry.getKey(), e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Reached from applyPlc, which runs with the context lock held.
     */
    private void resetDecoder(SpeakerContext ctx, int sessionId) {
        try {
            if (ctx.nativeDecoder != null) {
                OpusNative nativeOpus = AudioCaptureService.getOpusNative();
                Pointer previous = ctx.nativeDecoder;
                // The field is nulled before destroying, so if creation then throws, the context
                // holds no freed pointer and retirement does not destroy it twice.
                ctx.nativeDecoder = null;
                nativeOpus.decoderDestroy(previous);
                ctx.nativeDecoder = nativeOpus.decoderCreate(SAMPLE_RATE, CHANNELS);
            } else {
                ctx.decoder = new OpusDecoder(SAMPLE_RATE, CHANNELS);
            }
            ctx.prebuffer.clear();
            ctx.prebufferRemaining = PREBUFFER_FRAMES;
        } catch (Exception e) {
            // On failure the context is removed only if still mapped to this instance, then
            // retired; the next frame from the session builds a new one.
            log.error("Failed to recreate decoder for session {}, removing", sessionId, e);
            speakers.remove(sessionId, ctx);
            retireContext(ctx);
        }
    }

    /** Set per-user playback volume (0.0 – 1.0+). */
    public void setSessionVolume(int sessionId, double volume) {
        // Stored without range checks; applied from the next decoded or PLC frame.
        sessionVolumes.put(sessionId, volume);
    }

    public void allowSpeaker(int sessionId) {
        // Reverses removeSpeaker so frames from the session create a context again.
        removedSessions.remove(sessionId);
    }

    /** Release the playback context for a disconnected user without blocking the network thread. */
    public void removeSpeaker(int sessionId) {
        // Marking the session and bumping the generation before removing from the map makes any
        // creation in progress see one of them and discard its context.
        removedSessions.add(sessionId);
        lifecycleGeneration.incrementAndGet();
        sessionVolumes.remove(sessionId);
        SpeakerContext ctx = speakers.remove(sessionId);
        if (ctx != null) retireContext(ctx);
    }

    private void retireContext(SpeakerContext ctx) {
        // compareAndSet makes retirement run once even when callers race, so contextsInUse is
        // decremented once per context.
        if (!ctx.closed.compareAndSet(false, true)) return;
        deviceControl.execute(() -> {
            try {
                closeOutput(ctx.line);
                // The decoder is freed under the lock so it cannot be destroyed in the middle of a
                // decode.
                synchronized (ctx) {
                    Pointer previous = ctx.nativeDecoder;
                    ctx.nativeDecoder = null;
                    ctx.decoder = null;
                    if (previous != null) AudioCaptureService.getOpusNative().decoderDestroy(previous);
                    ctx.prebuffer.clear();
                }
            } finally {
                // In finally so the slot is released even if closing or destroying throws.
                contextsInUse.decrementAndGet();
            }
        });
    }

    /**
     * Each step is guarded on its own so a failing stop still lets close run; line is null when
     * creation failed before opening.
     */
    private static void closeOutput(SourceDataLine line) {
        if (line == null) return;
        try { line.stop(); } catch (Exception ignored) {}
        try { line.flush(); } catch (Exception ignored) {}
        try { line.close(); } catch (Exception ignored) {}
    }

    /**
     * Retire all playback contexts and clear the set of removed sessions.
     */
    public void clearPlayback() {
        // The bump cancels contexts being created concurrently.
        lifecycleGeneration.incrementAndGet();
        // Iterates a snapshot; remove(key, value) retires only contexts that this loop itself took
        // out of the map.
        for (var entry : new ArrayList<>(speakers.entrySet())) {
            if (speakers.remove(entry.getKey(), entry.getValue())) retireContext(entry.getValue());
        }
        // Removed marks are dropped too, so every session may play again after a clear.
        removedSessions.clear();
    }

    /** Close all speaker lines and forget per-user volumes. */
    public void removeAllSpeakers() {
        clearPlayback();
        sessionVolumes.clear();
    }

    public void destroy() {
        // Watchdog stops first; shutdown still lets queued retirements run on deviceControl.
        watchdog.shutdownNow();
        removeAllSpeakers();
        deviceControl.shutdown();
    }

    public void setOutputVolume(double volume) {
        this.outputVolume = volume;
    }

    /** RMS level of last decoded frame. Resets to 0 after 300 ms without frames. */
    public double getLastRms() {
        // After 300 ms without a frame from any session the level reads as 0.
        if (System.currentTimeMillis() - lastFrameMs > 300) lastRms = 0.0;
        return lastRms;
    }

    /** Set output device by index
     * @param index -1 = default device, 0..n = specific device index*/
    public void setDeviceIndex(int index) {
        // Re-selecting the current index does nothing.
        if (deviceIndex == index) return;
        deviceIndex = index;
        deviceGeneration.incrementAndGet();
        scheduleDeviceSwitch();
    }

    private void scheduleDeviceSwitch() {
        // If a switch is already pending, the generation bump is enough: the running task
        // reschedules when it finishes.
        if (!deviceSwitchPending.compareAndSet(false, true)) return;
        deviceControl.execute(() -> {
            // Captured at the start to detect changes made while the task runs.
            long generation = deviceGeneration.get();
            try {
                for (var entry : new ArrayList<>(speakers.entrySet())) {
                    SpeakerContext ctx = entry.getValue();
                    if (ctx.closed.get()) continue;
                    // The old line is closed before the context lock is taken.
                    closeOutput(ctx.line);
                    synchronized (ctx) {
                        if (ctx.closed.get()) continue;
                        try {
                            // Opens on whatever deviceIndex holds now.
                            SourceDataLine line = openOutputLine();
                            // Retirement sets closed without the lock, so a line opened after it
                            // started is closed here instead of stored.
                            if (ctx.closed.get()) {
                                closeOutput(line);
                                continue;
                            }
                            ctx.line = line;
                            line.start();
                            ctx.idle = false;
                            ctx.prebuffer.clear();
                            ctx.prebufferRemaining = PREBUFFER_FRAMES;
                            log.info("Reopened playback line for session {} on device index {}", entry.getKey(), deviceIndex);
                        } catch (Exception e) {
                            // The session's context is dropped; its next frame creates one on the
                            // current device.
                            log.warn("Failed to switch playback device for session {}", entry.getKey(), e);
                            speakers.remove(entry.getKey(), ctx);
                            retireContext(ctx);
                        }
                    }
                }
            } finally {
                // Cleared before the generation check so a reschedule can pass compareAndSet; a
                // change arriving after the clear schedules its own task.
                deviceSwitchPending.set(false);
                if (deviceGeneration.get() != generation) scheduleDeviceSwitch();
            }
        });
    }

    /** Return human-readable names of available output (speaker) devices. */
    public List<String> getAvailableOutputDevices() {
        List<String> names = new ArrayList<>();
        // Filters mixers the same way openOutputLine does, so list positions match device indices.
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            Mixer mixer = AudioSystem.getMixer(info);
            if (mixer.isLineSupported(new DataLine.Info(SourceDataLine.class, AUDIO_FORMAT))) {
                names.add(info.getName());
            }
        }
        return names;
    }

    private SpeakerContext createSpeakerContext(int sessionId) throws LineUnavailableException, OpusException {
        // A slot is reserved before opening and released on failure or by the retirement task.
        if (contextsInUse.incrementAndGet() > MAX_CONTEXTS) {
            contextsInUse.decrementAndGet();
            throw new LineUnavailableException("Playback resource limit reached; waiting for retired devices");
        }
        SourceDataLine line = null;
        try {
            line = openOutputLine();
            line.start();
            OpusNative nativeOpus = AudioCaptureService.getOpusNative();
            // Native libopus is used when available, otherwise Concentus.
            SpeakerContext context = nativeOpus != null
                    ? new SpeakerContext(line, nativeOpus.decoderCreate(SAMPLE_RATE, CHANNELS), null)
                    : new SpeakerContext(line, null, new OpusDecoder(SAMPLE_RATE, CHANNELS));
            log.info("Playback context created for session {}: backend={}",
                    sessionId, context.nativeDecoder != null ? "native-libopus" : "concentus");
            return context;
        } catch (Exception e) {
            // Undoes the partial setup before rethrowing.
            closeOutput(line);
            contextsInUse.decrementAndGet();
            throw e;
        }
    }

    SourceDataLine openOutputLine() throws LineUnavailableException {
        // 5760 samples × 1 channel × 2 bytes = 11520 bytes, 120 ms of audio.
        int bufferSize = MAX_FRAME_SIZE_SAMPLES * CHANNELS * (BITS_PER_SAMPLE / 8);
        DataLine.Info lineInfo = new DataLine.Info(SourceDataLine.class, AUDIO_FORMAT);
        // The index counts only capable mixers, e.g. index 1 opens the second mixer that supports
        // AUDIO_FORMAT.
        if (deviceIndex >= 0) {
            int capableIndex = -1;
            for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                Mixer mixer = AudioSystem.getMixer(info);
                if (!mixer.isLineSupported(lineInfo)) continue;
                capableIndex++;
                if (capableIndex != deviceIndex) continue;
                SourceDataLine line = (SourceDataLine) mixer.getLine(lineInfo);
                line.open(AUDIO_FORMAT, bufferSize);
                return line;
            }
        }
        // Used for index -1 or when no capable mixer has the requested index.
        SourceDataLine line = AudioSystem.getSourceDataLine(AUDIO_FORMAT);
        line.open(AUDIO_FORMAT, bufferSize);
        return line;
    }
}
