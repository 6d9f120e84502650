package com.alnofen.client.voice.audio;

import com.alnofen.client.voice.VoiceQuality;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import de.maxhenkel.rnnoise4j.Denoiser;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Lazy
@Service
public class AudioCaptureService {

    private static final int OPUS_SAMPLE_RATE = 48000;
    private static final int CHANNELS = 1;
    private static final int FRAME_SIZE_MS = 20;
    private static final int FRAME_SIZE_SAMPLES = OPUS_SAMPLE_RATE * FRAME_SIZE_MS / 1000; // 960
    private static final int FRAME_SIZE_BYTES = FRAME_SIZE_SAMPLES * CHANNELS * 2;          // 1920

    private static final AudioFormat OPUS_FORMAT = new AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED,
            OPUS_SAMPLE_RATE, 16, CHANNELS, CHANNELS * 2, OPUS_SAMPLE_RATE, false);

    // Formats the microphone may natively support (tried in order)
    private static final AudioFormat[] CAPTURE_CANDIDATES = {
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 48000f, 16, 1, 2, 48000f, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100f, 16, 1, 2, 44100f, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 48000f, 16, 2, 4, 48000f, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100f, 16, 2, 4, 44100f, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 16000f, 16, 1, 2, 16000f, false),
    };

    private static final double HPF_ALPHA = 0.9922;

    /** Silence gate: fraction of the open threshold below which hangover counts down. */
    private static final double GATE_CLOSE_RATIO = 0.30;
    /**
     * Number of quiet frames before the gate closes (hangover).
     * 25 frames × 20ms each = 500ms.
     */
    private static final int GATE_HANGOVER_FRAMES = 25;
    /**
     * Fade multiplier below which a frame during hangover is skipped rather
     * than encoded.
     */
    private static final double FADE_SKIP_THRESHOLD = 0.08;

    /**
     * Noise-floor multiplier for the gate open threshold when RNNoise is NOT active.
     * Speech must be at least this many times louder than the tracked noise baseline.
     */
    private static final double NOISE_OPEN_RATIO = 3.5;
    /** Slow EMA coefficient — how quickly the noise floor adapts (0=frozen, 1=instant). */
    private static final double NOISE_FLOOR_ALPHA = 0.005;

    /**
     * RNNoise output halves with RMS below this are zeroed before further
     * processing.
     */
    private static final double BREATH_GATE_RMS = 0.0002;

    /** Pre-roll frame count — captures 100ms of audio before gate opens. */
    private static final int PREROLL_FRAMES = 5;

    private volatile boolean capturing = false;
    private volatile boolean pushToTalkActive = false;
    private volatile boolean pushToTalkMode = false;
    private volatile double vadThreshold = 0.002;
    private volatile double inputVolume = 1.0;
    private volatile boolean agcEnabled = true;
    private volatile int deviceIndex = -1;
    private volatile double lastRms = 0.0;

    /** Active voice-quality profile; re-applied to the encoder live on change. */
    private volatile VoiceQuality quality = VoiceQuality.HIGH;

    /** Tracks ambient noise level while the gate is closed (EMA). */
    private double noiseFloor = 0.001;

    private double hpfPrevIn  = 0.0;
    private double hpfPrevOut = 0.0;

    private final AutoGainControl agc = new AutoGainControl();

    private TargetDataLine microphone;
    /** Converting wrapper around {@link #microphone}, or null when no conversion is needed. */
    private AudioInputStream convertedStream;
    private AudioFormat capturedFormat;

    // Native libopus encoder — bypasses the pure Java Concentus encoder so voice
    // runs at full-band VBR.
    private static volatile OpusNative opusNative;
    private static volatile boolean opusLoadAttempted;

    /**
     * Lazily load native libopus from the "nativeDir" system property.
     * Loading is attempted only once.
     */
    static OpusNative getOpusNative() {
        // Double-checked load. Both fields are volatile, and the flag is written after the result,
        // so a reader that sees true also sees opusNative. A failed load leaves null and is never
        // retried.
        if (!opusLoadAttempted) {
            synchronized (AudioCaptureService.class) {
                if (!opusLoadAttempted) {
                    opusNative = OpusNative.tryLoad(System.getProperty("nativeDir"));
                    opusLoadAttempted = true;
                }
            }
        }
        return opusNative;
    }
    private Pointer nativeEncoder;

    // Fallback pure-Java encoder (used if native libopus fails to load)
    private OpusEncoder encoder;

    private Denoiser rnNoise;
    private volatile Thread captureThread;
    private volatile BiConsumer<byte[], Boolean> frameConsumer;
    private BiConsumer<byte[], Boolean> pendingConsumer;

    /**
     * codecLock guards the encoders and the denoiser. The start, stop and ownership fields below
     * are guarded by this object's monitor.
     */
    private final Object codecLock = new Object();
    private volatile long startGeneration;
    private boolean starting;
    private boolean closingInput;

    @Autowired(required = false)
    private MacMicrophonePermissionService microphonePermission;

    /**
     * Start microphone capture. Each invocation creates and owns all capture
     * resources; a previous capture thread must finish releasing its device
     * before a new one is created.
     */
    public synchronized void start(BiConsumer<byte[], Boolean> consumer) {
        if (capturing || starting) {
            log.warn("Audio capture already running");
            return;
        }
        // While the old thread or its closer still owns a device, only the consumer is recorded. A
        // later call replaces it, so the last one wins. startPendingIfReady launches it once both
        // have finished.
        if (captureThread != null || closingInput) {
            pendingConsumer = consumer;
            log.info("Capture restart deferred until the previous audio thread releases its device");
            return;
        }
        if (Platform.isMac() && microphonePermission != null) {
            // Both this increment and stop() advance the generation, so a permission answer that
            // arrives after a stop or a newer start fails the check below and is dropped.
            long generation = ++startGeneration;
            starting = true;
            // request() yields a future of a future, which thenCompose flattens. The result is
            // handled on another thread under this monitor. A denial or a null answer only clears
            // starting and opens nothing.
            CompletableFuture.supplyAsync(microphonePermission::request)
                    .thenCompose(future -> future)
                    .whenCompleteAsync((allowed, failure) -> {
                        synchronized (this) {
                            if (startGeneration != generation) return;
                            starting = false;
                            if (failure != null) {
                                log.warn("Microphone permission request failed", failure);
                            } else if (Boolean.TRUE.equals(allowed)) {
                                startAuthorized(consumer);
                            }
                        }
                    });
            return;
        }
        startAuthorized(consumer);
    }

    private void startAuthorized(BiConsumer<byte[], Boolean> consumer) {
        this.frameConsumer = consumer;
        try {
            synchronized (codecLock) {
                OpusNative nativeOpus = getOpusNative();
                if (nativeOpus != null) {
                    nativeEncoder = opusNative.encoderCreate(
                            OPUS_SAMPLE_RATE, CHANNELS, OpusNative.OPUS_APPLICATION_VOIP);
                    // This must follow encoderCreate, because it reads the nativeEncoder field.
                    applyEncoderQuality(quality);
                    // VBR on
                    opusNative.encoderCtl(nativeEncoder, OpusNative.OPUS_SET_VBR_REQUEST, 1);
                    // Max bandwidth: fullband
                    opusNative.encoderCtl(nativeEncoder, OpusNative.OPUS_SET_MAX_BANDWIDTH_REQUEST, OpusNative.OPUS_BANDWIDTH_FULLBAND);
                    // In-band FEC off
                    opusNative.encoderCtl(nativeEncoder, OpusNative.OPUS_SET_INBAND_FEC_REQUEST, 0);
                    // Expected packet-loss hint (%).
                    opusNative.encoderCtl(nativeEncoder, OpusNative.OPUS_SET_PACKET_LOSS_PERC_REQUEST, 5);
                    log.info("Native libopus encoder: VOIP VBR {}bps fullband complexity={} FEC=off (quality={})",
                            quality.getBitrate(), quality.getComplexity(), quality);
                } else {
                    // Fallback: pure Java Concentus encoder
                    encoder = new OpusEncoder(OPUS_SAMPLE_RATE, CHANNELS, OpusApplication.OPUS_APPLICATION_VOIP);
                    encoder.setBitrate(quality.getBitrate());
                    log.info("Concentus encoder (native libopus not available, quality={})", quality);
                }
            }

            try {
                rnNoise = new Denoiser();
                log.info("RNNoise active");
            } catch (Exception | LinkageError e) {
                log.warn("RNNoise unavailable: {}", e.getMessage());
                rnNoise = null;
            }

            openMicrophoneWithFallback();
            microphone.start();
            capturing = true;
            agc.reset();

            // The thread keeps the generation current at launch; stop() increments
            // startGeneration, so this loop sees the mismatch in captureActive and exits even if a
            // later run has started.
            long generation = startGeneration;
            // The line and stream are handed to the thread as locals, because stop() nulls the
            // fields while the thread may still be blocked reading from them.
            TargetDataLine input = microphone;
            AudioInputStream stream = convertedStream;
            captureThread = new Thread(
                    () -> captureLoop(generation, input, stream), "mumble-capture");
            captureThread.setDaemon(true);
            captureThread.start();

            log.info("Audio capture started (format={}, rnnoise={})",
                    capturedFormat, rnNoise != null);
        } catch (Exception | LinkageError e) {
            // Clean up whatever was opened before the failure. closeLines retires the input
            // asynchronously, so a retry is deferred until the close completes.
            capturing = false;
            closeLines();
            releaseCodecs();
            log.error("Failed to start audio capture", e);
            logAvailableMixers();
        }
    }

    /**
     * Request capture shutdown and immediately advance ownership.
     * The capture thread releases its input and codecs before a replacement
     * input can open.
     */
    public void stop() {
        Thread previous;
        synchronized (this) {
            // Advancing the generation invalidates both a pending permission callback and the
            // running loop.
            ++startGeneration;
            starting = false;
            capturing = false;
            frameConsumer = null;
            pendingConsumer = null;
            lastRms = 0.0;
            previous = captureThread;
            TargetDataLine input = microphone;
            AudioInputStream stream = convertedStream;
            microphone = null;
            convertedStream = null;
            if (input != null || stream != null) {
                retireInput(input, stream);
            }
        }
        // The interrupt is sent outside the monitor. captureActive checks the interrupt flag, so
        // the loop exits at its next check.
        if (previous != null) previous.interrupt();
        log.info("Audio capture stop requested");
    }

    /**
     * Destroy the native Opus encoder and drop the Java encoder and the
     * RNNoise instance.
     */
    private void releaseCodecs() {
        // Encoders are swapped and destroyed under codecLock, so encodeFrame and setQuality never
        // use one while it is being destroyed.
        synchronized (codecLock) {
            Pointer previous = nativeEncoder;
            nativeEncoder = null;
            encoder = null;
            if (previous != null) {
                try {
                    opusNative.encoderDestroy(previous);
                } catch (Exception | LinkageError e) {
                    log.warn("Error destroying opus encoder", e);
                }
            }
            if (rnNoise != null) {
                try { rnNoise.close(); } catch (Exception | LinkageError ignored) {}
                rnNoise = null;
            }
        }
    }

    /** Encode one 20 ms PCM frame with whichever encoder is active. Thread-safe. */
    private int encodeFrame(short[] pcm, byte[] output) throws OpusException {
        synchronized (codecLock) {
            if (nativeEncoder != null) {
                return opusNative.encode(nativeEncoder, pcm, FRAME_SIZE_SAMPLES, output);
            }
            return encoder.encode(pcm, 0, FRAME_SIZE_SAMPLES, output, 0, output.length);
        }
    }

    private boolean captureActive(long generation) {
        return capturing
                && startGeneration == generation
                && !Thread.currentThread().isInterrupted();
    }

    /**
     * The consumer is read once so that a stop() nulling the field between the check and the call
     * cannot cause a null dereference.
     */
    private void deliverFrame(long generation, byte[] data, boolean endOfUtterance) {
        BiConsumer<byte[], Boolean> consumer = frameConsumer;
        if (captureActive(generation) && consumer != null) {
            consumer.accept(data, endOfUtterance);
        }
    }

    public boolean isCapturing()               { return capturing; }
    public double  getLastRms()                { return lastRms;   }
    public void    setPushToTalkMode(boolean e) {
        this.pushToTalkMode = e;
        log.debug("PTT mode: {}", e);
    }
    public void    setPushToTalkActive(boolean a) { this.pushToTalkActive = a; }
    public void    setVadThreshold(double t) {
        // Thresholds below 0.0005 are raised to 0.0005.
        this.vadThreshold = Math.max(0.0005, t);
        log.debug("VAD threshold set to {}", this.vadThreshold);
    }

    /**
     * Set the voice-quality profile (bitrate + encoder complexity). Applied live
     * to the active encoder so it takes effect mid-connection.
     */
    public void setQuality(VoiceQuality q) {
        if (q == null) return;
        VoiceQuality old = this.quality;
        this.quality = q;
        // The new profile is stored even when no encoder exists, and the next start picks it up.
        // Only a real change touches the encoder.
        if (old == q) return;
        log.info("Voice quality changed: {} → {} ({} bps, complexity {})",
                old, q, q.getBitrate(), q.getComplexity());
        synchronized (codecLock) {
            try {
                if (nativeEncoder != null && opusNative != null) {
                    applyEncoderQuality(q);
                } else if (encoder != null) {
                    encoder.setBitrate(q.getBitrate());
                }
            } catch (Exception e) {
                log.warn("Failed to apply new voice quality {}: {}", q, e.getMessage());
            }
        }
    }

    /** Apply the bitrate/complexity of a quality profile to the live native encoder. */
    private void applyEncoderQuality(VoiceQuality q) {
        opusNative.encoderCtl(nativeEncoder, OpusNative.OPUS_SET_BITRATE_REQUEST, q.getBitrate());
        opusNative.encoderCtl(nativeEncoder, OpusNative.OPUS_SET_COMPLEXITY_REQUEST, q.getComplexity());
    }

    /** Scale PCM before encoding. Range: 0.1 (–20 dB) to 2.0 (+6 dB boost). Default 1.0. */
    public void setInputVolume(double v)      { this.inputVolume = v; }

    /** Enable or disable AGC. State is reset on each toggle. */
    public void setAgcEnabled(boolean enabled) {
        // A toggle to the current value does not reset the AGC.
        if (this.agcEnabled == enabled) return;
        this.agcEnabled = enabled;
        agc.reset();
        log.info("AGC {}", enabled ? "enabled" : "disabled");
    }

    public boolean isAgcEnabled() { return agcEnabled; }

    /** Switch the capture device by index (-1 = system default). Restarts capture if running. */
    public synchronized void setDeviceIndex(int index) {
        if (deviceIndex == index) return;
        deviceIndex = index;
        if (capturing && frameConsumer != null) {
            BiConsumer<byte[], Boolean> consumer = frameConsumer;
            // stop() leaves captureThread set, so this start is normally deferred through
            // pendingConsumer until the old loop and the closer thread finish.
            stop();
            start(consumer);
            log.info("Restarted audio capture on device index {}", index);
        }
    }

    /**
     * Enumerate available audio input devices that support at least one
     * format we can capture from.
     */
    public List<String> getAvailableInputDevices() {
        List<String> names = new ArrayList<>();
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            Mixer mixer = AudioSystem.getMixer(info);
            for (AudioFormat fmt : CAPTURE_CANDIDATES) {
                if (mixer.isLineSupported(new DataLine.Info(TargetDataLine.class, fmt))) {
                    names.add(info.getName());
                    break;
                }
            }
        }
        return names;
    }

    private void captureLoop(long generation, TargetDataLine input, AudioInputStream stream) {
        byte[]  pcmBuffer     = new byte[FRAME_SIZE_BYTES];
        short[] pcmShorts     = new short[FRAME_SIZE_SAMPLES];
        byte[]  encodedBuffer = new byte[1275];
        // RNNoise works on 480-sample blocks (10 ms at 48 kHz), so each 960-sample frame is
        // denoised as two halves.
        final int RNN_FRAME   = 480;
        short[] rnnHalf0      = rnNoise != null ? new short[RNN_FRAME] : null;
        short[] rnnHalf1      = rnNoise != null ? new short[RNN_FRAME] : null;

        int frameCount = 0, sentCount = 0;

        // Reset per-run DSP state.
        noiseFloor  = vadThreshold * 0.5;
        // The noise floor above starts at half the VAD threshold (0.001 for the default 0.002).
        // The filter history is zeroed so the last samples of a previous run do not affect the
        // first frame.
        hpfPrevIn   = 0.0; hpfPrevOut  = 0.0;

        // ── Gate / hangover state ──────────────────────────────────────────────
        boolean gateOpen = false;

        int hangover      = 0;
        // ── Push-to-talk state ────────────────────────────────────────────────
        boolean prevPttActive = false;
        // ── Pre-roll circular buffer (captures onset before gate opens) ───────
        short[][] prerollBuf  = new short[PREROLL_FRAMES][FRAME_SIZE_SAMPLES];
        int prerollHead       = 0;   // write position (next slot to fill)
        boolean prerollFull   = false;

        log.info("Capture loop started (vad={}, ptt={}, hangover={}f, preroll={}f, rnnoise={})",
                vadThreshold, pushToTalkMode, GATE_HANGOVER_FRAMES, PREROLL_FRAMES, rnNoise != null);

        try {
            while (captureActive(generation)) {
                try {
                    int bytes = readFully(pcmBuffer, input, stream, generation);
                    // Checked again after the read, which may have blocked across a stop() or an
                    // interrupt.
                    if (!captureActive(generation)) return;
                    // A short read means the stream ended or the line was stopped or closed. The
                    // loop ends rather than encode a partial frame.
                    if (bytes < FRAME_SIZE_BYTES) {
                        log.warn("Microphone stopped providing complete audio frames: {} < {} bytes; stopping capture",
                                bytes, FRAME_SIZE_BYTES);
                        return;
                    }

                    frameCount++;
                    for (int i = 0; i < FRAME_SIZE_SAMPLES; i++) {
                        // Assembles little-endian signed 16-bit samples: the low byte is masked
                        // with 0xFF so it is not sign-extended, while the high byte keeps its
                        // sign, so bytes 0x00,0x80 give -32768.
                        pcmShorts[i] = (short) ((pcmBuffer[i * 2] & 0xFF) | (pcmBuffer[i * 2 + 1] << 8));
                    }

                    // ── DSP: RNNoise noise suppression (or HPF fallback) ─────────
                    if (rnNoise != null) {
                        System.arraycopy(pcmShorts, 0,       rnnHalf0, 0, RNN_FRAME);
                        System.arraycopy(pcmShorts, RNN_FRAME, rnnHalf1, 0, RNN_FRAME);
                        short[] out0 = rnNoise.denoise(rnnHalf0);
                        short[] out1 = rnNoise.denoise(rnnHalf1);
                        // Hard-zero any half RNNoise attenuated to near-silence.
                        if (computeRms(out0) < BREATH_GATE_RMS) silenceFrame(out0);
                        if (computeRms(out1) < BREATH_GATE_RMS) silenceFrame(out1);
                        System.arraycopy(out0, 0, pcmShorts, 0,       RNN_FRAME);
                        System.arraycopy(out1, 0, pcmShorts, RNN_FRAME, RNN_FRAME);
                    } else {
                        applyHighPassFilter(pcmShorts);
                    }

                    // Compute RMS after DSP so noise floor tracks cleaner signal
                    double rms = computeRms(pcmShorts);
                    lastRms = rms;

                    // ── Always fill pre-roll (captures onset before gate opens) ─
                    System.arraycopy(pcmShorts, 0, prerollBuf[prerollHead], 0, FRAME_SIZE_SAMPLES);
                    // The ring wraps every five frames. When the head returns to 0, all five slots
                    // hold real audio.
                    prerollHead = (prerollHead + 1) % PREROLL_FRAMES;
                    if (prerollHead == 0) prerollFull = true;

                    // ── Silence gate ─────────────────────────────────────────────
                    boolean isEndOfUtterance = false;
                    boolean justOpened       = false;
                    double gateFade          = 1.0;
                    boolean shouldSend;

                    if (!pushToTalkMode) {
                        // Open threshold: when RNNoise is active, the user-set threshold is used as is.
                        // When only HPF is active, use noise floor × NOISE_OPEN_RATIO for noisy rooms.
                        double openThresh = rnNoise != null
                            ? vadThreshold
                            : Math.max(vadThreshold, noiseFloor * NOISE_OPEN_RATIO);
                        // For example, an open threshold of 0.002 gives a close threshold of
                        // 0.0006.
                        double closeThresh = openThresh * GATE_CLOSE_RATIO;

                        boolean wasClosed = !gateOpen;

                        // Every loud frame refills the hangover to the full 25, including frames
                        // while the gate is already open.
                        if (rms >= openThresh) {
                            // Speech detected — open / hold gate unconditionally
                            gateOpen  = true;
                            justOpened = wasClosed;
                            hangover  = GATE_HANGOVER_FRAMES;
                        } else if (hangover > 0) {
                            // Hangover: keep gate open for a grace period after speech ends
                            // so natural pauses don't cut sentences short.
                            if (rms < closeThresh) hangover--;
                            // Hangover counts down only on frames below the close threshold.
                            // Frames between the close and open thresholds hold it, so the gate
                            // stays open for at least 25 quiet frames (500 ms), and often longer.
                            if (hangover == 0) {
                                // The hangover has run out — close the gate and
                                // mark the end of the utterance.
                                gateOpen             = false;
                                isEndOfUtterance     = true;
                            }
                        } else {
                            gateOpen = false;
                            // When RNNoise is NOT active, track the noise baseline while gate is closed
                            if (rnNoise == null) {
                                // With alpha 0.005 the floor follows about the last 200 frames (4
                                // s). The cap of 0.008 limits the noise-derived open threshold to
                                // 0.008 × 3.5 = 0.028.
                                noiseFloor = noiseFloor * (1.0 - NOISE_FLOOR_ALPHA) + rms * NOISE_FLOOR_ALPHA;
                                noiseFloor = Math.min(noiseFloor, 0.008);
                            }
                        }

                        // ── Gate-close tail: quiet hangover frames fade out quadratically
                        //    as the hangover runs down; frames faded below the skip
                        //    threshold are not sent.
                        if ((gateOpen || isEndOfUtterance) && rms < closeThresh && hangover < GATE_HANGOVER_FRAMES) {
                            // The fade is the square of the remaining hangover fraction. For
                            // example, hangover 10 gives 0.4² = 0.16. Hangover 7 gives 0.28² =
                            // 0.0784, which is below 0.08, so that frame and every later one in
                            // the tail are skipped.
                            double p = (double) hangover / GATE_HANGOVER_FRAMES;
                            gateFade = p * p;
                        }

                        shouldSend = gateOpen || isEndOfUtterance;
                    } else {
                        // PTT: detect release edge to mark end-of-utterance
                        boolean pttNow = pushToTalkActive;
                        // A release is seen as a true-to-false edge. That last frame is still sent
                        // and carries the end-of-utterance flag.
                        if (prevPttActive && !pttNow) {
                            isEndOfUtterance = true;
                            shouldSend       = true; // send this last frame
                        } else {
                            shouldSend = pttNow;
                        }
                        prevPttActive = pttNow;
                    }

                    if (shouldSend && (gateFade <= 0.0 || gateFade >= FADE_SKIP_THRESHOLD)) {
                        // Reset AGC on onset so the first frame is at unity gain (avoids initial boost pop).
                        if (justOpened) agc.reset();

                        // For example, a volume of 3.0 is used as 2.0, and 0.05 is used as 0.1.
                        double userBoost = Math.max(0.1, Math.min(2.0, inputVolume));

                        // ── Onset: flush the buffered pre-roll frames (all but the
                        //    current one) ahead of the live frame.
                        if (justOpened) {
                            // On onset, flush the ring oldest-first. The newest slot already holds
                            // the live frame, which is sent after the loop, hence count - 1. A
                            // full ring starts at prerollHead and sends 4 frames (80 ms). After
                            // only 3 captured frames it starts at 0 and sends 2.
                            int total = PREROLL_FRAMES;
                            int count = prerollFull ? total : prerollHead;
                            int start = prerollFull ? prerollHead : 0;
                            for (int i = 0; i < count - 1; i++) {
                                int idx = (start + i) % total;
                                // The frame is copied so that gain is applied to the copy and the
                                // ring keeps the unscaled samples.
                                short[] preFrame = prerollBuf[idx].clone();
                                applyGainStage(preFrame, userBoost);
                                int sz = encodeFrame(preFrame, encodedBuffer);
                                if (sz > 0 && frameConsumer != null) {
                                    sentCount++;
                                    byte[] frame = new byte[sz];
                                    System.arraycopy(encodedBuffer, 0, frame, 0, sz);
                                    deliverFrame(generation, frame, false);
                                }
                            }
                            log.trace("Gate opened — flushed {} pre-roll frames", count - 1);
                        }

                        // Gain is applied before the fade, so the tail fades the post-AGC level.
                        applyGainStage(pcmShorts, userBoost);

                        // Gate-close fade — only applies within hangover.
                        if (gateFade < 1.0) {
                            for (int i = 0; i < pcmShorts.length; i++) {
                                pcmShorts[i] = (short) (pcmShorts[i] * gateFade);
                            }
                        }

                        int encodedSize = encodeFrame(pcmShorts, encodedBuffer);
                        if (encodedSize > 0 && frameConsumer != null) {
                            sentCount++;
                            byte[] frame = new byte[encodedSize];
                            System.arraycopy(encodedBuffer, 0, frame, 0, encodedSize);
                            deliverFrame(generation, frame, isEndOfUtterance);
                        }
                    }

                } catch (OpusException e) {
                    // An encoding failure drops only this frame. Capture continues.
                    log.warn("Opus encoding error: {}", e.getMessage());
                } catch (Exception e) {
                    // Exceptions raised after capture is no longer active, such as from a line
                    // closed by the closer thread, end the loop without an error log.
                    if (captureActive(generation)) {
                        log.error("Audio capture failed; stopping this device", e);
                    }
                    return;
                }
            }
        } finally {
            synchronized (this) {
                // Retire the line only if it is still this run's line. A stop() has already nulled
                // the field and handed the line to a closer thread, so it is never closed twice.
                if (microphone == input) {
                    microphone = null;
                    convertedStream = null;
                    retireInput(input, stream);
                }
            }
            // start() defers while captureThread is set, so the codecs released here can only
            // belong to this run.
            releaseCodecs();
            synchronized (this) {
                capturing = false;
                captureThread = null;
                lastRms = 0.0;
                // captureThread must be cleared before this call, or the deferred start would see
                // it and stay deferred.
                startPendingIfReady();
            }
            log.info("Capture loop ended: {} frames read, {} sent ({}%)",
                    frameCount, sentCount,
                    frameCount > 0 ? String.format("%.1f", 100.0 * sentCount / frameCount) : "0.0");
        }
    }

    /**
     * A converting stream may return fewer bytes than requested, so it is read until the frame is
     * full or capture stops. A direct TargetDataLine read blocks until the buffer fills or the
     * line is stopped or closed.
     */
    private int readFully(byte[] buffer, TargetDataLine input, AudioInputStream stream,
                          long generation) throws IOException {
        if (stream != null) {
            int total = 0;
            while (total < buffer.length && captureActive(generation)) {
                int read = stream.read(buffer, total, buffer.length - total);
                // A return of zero or less ends the read early. The short total then stops the
                // capture loop.
                if (read <= 0) return total;
                total += read;
            }
            return total;
        }
        return input.read(buffer, 0, buffer.length);
    }

    // ── Microphone opening ────────────────────────────────────────────────────

    void openMicrophoneWithFallback() throws LineUnavailableException {
        // Candidates are tried in array order, and the first that opens wins.
        for (AudioFormat fmt : CAPTURE_CANDIDATES) {
            try {
                tryOpenFormat(fmt);
                return;              // success
            } catch (LineUnavailableException e) {
                log.debug("Format {} not available: {}", fmt, e.getMessage());
            }
        }
        throw new LineUnavailableException("No supported microphone format found");
    }

    private void tryOpenFormat(AudioFormat nativeFmt)
            throws LineUnavailableException {

        TargetDataLine line = openLineForFormat(nativeFmt);

        // Line buffer holds four 20 ms frames in the native format.
        int nativeFrameBytes = Math.round(
                nativeFmt.getFrameSize() * nativeFmt.getFrameRate()
                        * FRAME_SIZE_MS / 1000f);
        // For example, 48 kHz mono has 2 × 48000 × 20 / 1000 = 1920 bytes per frame, so the buffer
        // is 7680 bytes. 44.1 kHz stereo gives 3528 × 4 = 14112 bytes.
        line.open(nativeFmt, nativeFrameBytes * 4);

        this.microphone     = line;
        this.capturedFormat = nativeFmt;

        if (!formatsMatch(nativeFmt, OPUS_FORMAT)) {
            // Need conversion on the native line
            AudioInputStream rawStream = new AudioInputStream(line);
            // The target format comes first in this check. The raw line is then wrapped so that
            // reads produce 48 kHz mono.
            if (AudioSystem.isConversionSupported(OPUS_FORMAT, nativeFmt)) {
                this.convertedStream = AudioSystem.getAudioInputStream(OPUS_FORMAT, rawStream);
                log.info("Microphone opened with conversion: {} → {}", nativeFmt, OPUS_FORMAT);
                return;
            }
            // Without a converter, the line is closed so the next candidate can open the device.
            line.close();
            this.microphone = null;
            throw new LineUnavailableException(
                    "No converter from " + nativeFmt + " to " + OPUS_FORMAT);
        }
        this.convertedStream = null;
        log.info("Microphone opened (no conversion): {}", nativeFmt);
    }

    /** Get a TargetDataLine for the given format, respecting the device selection. */
    private TargetDataLine openLineForFormat(AudioFormat fmt)
            throws LineUnavailableException {

        DataLine.Info info = new DataLine.Info(TargetDataLine.class, fmt);

        // The index counts mixers that support any capture candidate, as listed by
        // getAvailableInputDevices. An index past the last such mixer falls through to the system
        // default.
        if (deviceIndex >= 0) {
            int i = 0;
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                Mixer mixer = AudioSystem.getMixer(mi);
                if (supportsAnyCandidate(mixer)) {
                    if (i == deviceIndex) {
                        if (!mixer.isLineSupported(info)) {
                            throw new LineUnavailableException(
                                    "Mixer " + mi.getName() + " does not support line: " + info);
                        }
                        log.debug("Trying mixer '{}' for format {}", mi.getName(), fmt);
                        return (TargetDataLine) mixer.getLine(info);
                    }
                    i++;
                }
            }
            // fall through to default if device not found
        }

        if (!AudioSystem.isLineSupported(info)) {
            throw new LineUnavailableException("System does not support line: " + info);
        }
        return (TargetDataLine) AudioSystem.getLine(info);
    }

    private static boolean supportsAnyCandidate(Mixer mixer) {
        for (AudioFormat fmt : CAPTURE_CANDIDATES) {
            if (mixer.isLineSupported(new DataLine.Info(TargetDataLine.class, fmt))) return true;
        }
        return false;
    }

    /**
     * Frame size and frame rate are not compared. They follow from the fields checked here for
     * PCM.
     */
    private static boolean formatsMatch(AudioFormat a, AudioFormat b) {
        return a.getSampleRate() == b.getSampleRate()
                && a.getChannels() == b.getChannels()
                && a.getSampleSizeInBits() == b.getSampleSizeInBits()
                && a.isBigEndian() == b.isBigEndian()
                && a.getEncoding().equals(b.getEncoding());
    }

    private void closeLines() {
        TargetDataLine input = microphone;
        AudioInputStream stream = convertedStream;
        microphone = null;
        convertedStream = null;
        if (input != null || stream != null) retireInput(input, stream);
    }

    /**
     * Must be called with this object's monitor held, because closingInput and pendingConsumer are
     * guarded by it. Closing runs on its own thread, so the caller never waits on the device.
     */
    private void retireInput(TargetDataLine input, AudioInputStream stream) {
        // While this flag is set, start() only records its consumer, so a new line never opens
        // before the old one is closed.
        closingInput = true;
        Thread closer = new Thread(() -> {
            try {
                closeInput(input, stream);
            } finally {
                synchronized (this) {
                    closingInput = false;
                    startPendingIfReady();
                }
            }
        }, "mumble-capture-close");
        closer.setDaemon(true);
        closer.start();
    }

    private void startPendingIfReady() {
        if (captureThread != null || closingInput) return;
        BiConsumer<byte[], Boolean> pending = pendingConsumer;
        pendingConsumer = null;
        if (pending != null) start(pending);
    }

    private static void closeInput(TargetDataLine input, AudioInputStream stream) {
        if (input != null) {
            // Each step is attempted separately, so a failure in one still lets the others run.
            try { input.stop(); } catch (Exception ignored) {}
            try { input.flush(); } catch (Exception ignored) {}
            try { input.close(); } catch (Exception ignored) {}
        }
        if (stream != null) {
            try { stream.close(); } catch (IOException ignored) {}
        }
    }

    // ── DSP ───────────────────────────────────────────────────────────────────

    /** First-order high-pass filter — used as fallback when RNNoise absent. */
    private void applyHighPassFilter(short[] samples) {
        for (int i = 0; i < samples.length; i++) {
            double x = samples[i] / 32768.0;
            // y[n] = a·(y[n-1] + x[n] − x[n-1]). This removes DC, and its state carries across
            // frames.
            double y = HPF_ALPHA * (hpfPrevOut + x - hpfPrevIn);
            hpfPrevIn  = x;
            hpfPrevOut = y;
            // Samples are scaled in by 32768 and out by 32767, then clamped, so the cast to short
            // cannot wrap.
            samples[i] = (short) Math.max(-32767, Math.min(32767, (int) (y * 32767)));
        }
    }

    private double computeRms(short[] samples) {
        double sum = 0.0;
        for (short s : samples) { double n = s / 32768.0; sum += n * n; }
        // Only 480- or 960-sample arrays reach this method. An empty array would give NaN.
        return Math.sqrt(sum / samples.length);
    }

    private void silenceFrame(short[] samples) {
        Arrays.fill(samples, (short) 0);
    }

    /** Run AGC, then apply the residual user boost as a clean linear gain with soft-clip ceiling. */
    private void applyGainStage(short[] samples, double userBoost) {
        if (agcEnabled) {
            agc.process(samples);
            // Apply any user boost away from unity on top of AGC's output.
            if (Math.abs(userBoost - 1.0) > 0.01) {
                applyGainWithSoftLimit(samples, userBoost);
            }
        } else {
            applyGainWithSoftLimit(samples, userBoost);
        }
    }

    /**
     * Multiply every sample by {@code gain} with a tanh soft-clip so peaks approaching
     * ±1.0 are smoothly tapered instead of hard-clipped. Below 0.85 the gain is linear;
     * above, the signal is soft-saturated.
     */
    private void applyGainWithSoftLimit(short[] samples, double gain) {
        final double ceiling = 0.85;
        final double scale = 1.0 / ceiling;
        for (int i = 0; i < samples.length; i++) {
            double s = (samples[i] / 32768.0) * gain;
            double abs = Math.abs(s);
            if (abs > ceiling) {
                double sign = s < 0 ? -1.0 : 1.0;
                // For example, a sample of 1.2 gives excess 0.35 / 0.85 ≈ 0.412 and tanh ≈ 0.390,
                // so the output is 0.85 + 0.15 × 0.390 ≈ 0.9085. Output approaches but never
                // reaches 1.0.
                double excess = (abs - ceiling) * scale;
                s = sign * (ceiling + (1.0 - ceiling) * Math.tanh(excess));
            }
            // Both sides are clamped to ±32767, which keeps the output symmetric.
            samples[i] = (short) Math.max(-32767, Math.min(32767, (int) (s * 32767)));
        }
    }

    private void logAvailableMixers() {
        log.info("Available audio mixers / capture lines:");
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            Mixer mixer = AudioSystem.getMixer(info);
            StringBuilder supported = new StringBuilder();
            for (AudioFormat fmt : CAPTURE_CANDIDATES) {
                if (mixer.isLineSupported(new DataLine.Info(TargetDataLine.class, fmt))) {
                    supported.append(String.format("  + %s%n", fmt));
                }
            }
            if (supported.length() > 0) {
                log.info("  [{}] {}", info.getName(), info.getDescription());
                log.info("{}", supported);
            }
        }
    }
}
