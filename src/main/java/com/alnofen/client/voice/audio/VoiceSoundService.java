package com.alnofen.client.voice.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Plays short audio cues for mute and deafen toggle events.
 *
 * <p>Each cue is a sequence of sine-wave tones generated at runtime — no audio files
 * required. Tones are played on a daemon thread so they never block the caller.
 *
 * <ul>
 *   <li>Unmuting  — one short ascending chirp</li>
 *   <li>Muting    — two short descending glides, the second slightly lower</li>
 *   <li>Deafening — lower, slightly longer two-tone drop</li>
 *   <li>Undeafen  — ascending chirp</li>
 * </ul>
 */
@Slf4j
@Service
public class VoiceSoundService {

    private static final int   SAMPLE_RATE = 44100;
    private static final float AMPLITUDE   = 0.3f;

    /**
     * Plays the appropriate mute/unmute cue.
     *
     * @param muted {@code true} if the user just muted their microphone
     */
    public void playMuteSound(boolean muted) {
        if (muted) {
            // Two descending glides — signals the mic was cut
            playAsync(seg(350f, 150f, 85),
                      silence(20),
                      seg(300f, 120f, 75));
        } else {
            // Clean rising chirp — signals the mic is live
            playAsync(seg(400f, 750f, 150));
        }
    }

    /**
     * Plays the appropriate deafen/undeafen cue.
     *
     * @param deafened {@code true} if the user just deafened their output
     */
    public void playDeafenSound(boolean deafened) {
        if (deafened) {
            // Two-tone drop — signals audio is cut off
            playAsync(seg(300f, 120f, 90),
                      silence(25),
                      seg(280f, 100f, 80));
        } else {
            // Rising chirp — signals audio is back
            playAsync(seg(350f, 650f, 160));
        }
    }

    // -----------------------------------------------------------------------
    // Internals
    // -----------------------------------------------------------------------

    /** A sine-wave segment gliding from {@code startHz} to {@code endHz} over {@code durationMs}, or a silent gap. */
    private record Segment(float startHz, float endHz, int durationMs, boolean isSilence) {}

    private static Segment seg(float startHz, float endHz, int durationMs) {
        return new Segment(startHz, endHz, durationMs, false);
    }

    private static Segment silence(int durationMs) {
        return new Segment(0, 0, durationMs, true);
    }

    /** Plays the given segments on a background daemon thread. */
    private void playAsync(Segment... segments) {
        Thread t = new Thread(() -> {
            try {
                // 44.1 kHz, 16-bit, mono, signed, little-endian. The little-endian flag must match
                // the low-byte-first order written by buildTone.
                AudioFormat fmt = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
                try (SourceDataLine line = AudioSystem.getSourceDataLine(fmt)) {
                    // Buffer of 4410 bytes, which is 2205 mono 16-bit frames, about 50 ms.
                    line.open(fmt, SAMPLE_RATE / 10);
                    line.start();
                    for (Segment seg : segments) {
                        // Silence is a zero-filled buffer, since a signed 16-bit sample of 0 is
                        // silent.
                        byte[] data = seg.isSilence()
                                ? new byte[msToBytes(seg.durationMs())]
                                : buildTone(seg.startHz(), seg.endHz(), seg.durationMs());
                        line.write(data, 0, data.length);
                    }
                    // Waits until queued audio has played; otherwise closing the line at the end
                    // of the try would cut off the last segment.
                    line.drain();
                }
            } catch (LineUnavailableException e) {
                // Playback failures are only logged at debug level, so a missing audio device just
                // drops the cue.
                log.debug("Audio line unavailable for voice sound", e);
            } catch (Exception e) {
                log.debug("Voice sound playback failed", e);
            }
        }, "voice-sound");
        // Daemon, so a cue still playing never keeps the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Builds a 16-bit mono PCM buffer for a sine wave gliding from {@code startHz} to {@code endHz}.
     * Applies a short fade-in/fade-out envelope to eliminate click artefacts.
     */
    private byte[] buildTone(float startHz, float endHz, int durationMs) {
        // For example, 85 ms gives 44100 × 85 / 1000 = 3748 samples, which is 7496 bytes.
        int n = msToSamples(durationMs);
        byte[] pcm = new byte[n * 2];
        double phase = 0.0;
        for (int i = 0; i < n; i++) {
            float t    = (float) i / n;                          // 0.0 → 1.0 progress
            float freq = startHz + (endHz - startHz) * t;
            // Phase is accumulated per sample instead of computed as sin(2πft). This keeps the
            // waveform continuous while the frequency glides.
            phase += 2.0 * Math.PI * freq / SAMPLE_RATE;
            // Peak is 0.3 × 32767 ≈ 9830, well inside the short range.
            short sample = (short) (Math.sin(phase) * envelope(t) * AMPLITUDE * Short.MAX_VALUE);
            pcm[i * 2]     = (byte) (sample & 0xFF);
            pcm[i * 2 + 1] = (byte) ((sample >> 8) & 0xFF);
        }
        return pcm;
    }

    /**
     * Raised-cosine envelope: 15 % fade-in, 70 % sustain, 15 % fade-out.
     * Prevents pops at start/end of each segment.
     */
    private static double envelope(float t) {
        float fadeRatio = 0.15f;
        if (t < fadeRatio) {
            // Rises from 0 at t = 0 to 1 at t = 0.15; the fade-out mirrors it over the last 15 %.
            return (1.0 - Math.cos(Math.PI * t / fadeRatio)) / 2.0;
        } else if (t > 1f - fadeRatio) {
            return (1.0 - Math.cos(Math.PI * (1f - t) / fadeRatio)) / 2.0;
        }
        return 1.0;
    }

    private static int msToSamples(int ms) {
        // Integer division truncates; 44100 × ms stays within int for durations up to about 48
        // seconds.
        return SAMPLE_RATE * ms / 1000;
    }

    private static int msToBytes(int ms) {
        return msToSamples(ms) * 2;
    }
}
