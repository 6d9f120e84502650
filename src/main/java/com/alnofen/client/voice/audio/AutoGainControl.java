package com.alnofen.client.voice.audio;

/**
 * Max-level normalization for mic capture.
 *
 * <p>Two stages:
 * <ol>
 *   <li><b>AGC</b> tracks per-frame peak, exponentially released, and
 *       computes a gain that pushes the envelope to
 *       {@value #TARGET_PEAK}. Gain changes are slew-limited per frame
 *       so we don't introduce audible pumping.</li>
 *   <li><b>Soft limiter</b> compresses samples above {@value #LIMITER_KNEE}
 *       using a tanh curve to avoid hard clipping.</li>
 * </ol>
 *
 * <p>Below {@value #SILENCE_PEAK} we freeze gain rather than chase a
 * higher value.
 */
final class AutoGainControl {

    /** Target peak level after normalization. */
    private static final double TARGET_PEAK = 0.5;
    /** Below this peak level treat as silence — freeze gain. */
    private static final double SILENCE_PEAK = 0.010;
    /** Minimum gain (never attenuate more than −6 dB). */
    private static final double MIN_GAIN = 0.5;
    /** Maximum gain (up to +16 dB). */
    private static final double MAX_GAIN = 6.0;
    /** Attack speed in dB per frame (how fast gain tracks louder signal). */
    private static final double ATTACK_DB_PER_FRAME = 0.25;
    /** Release speed in dB per frame (how fast gain drops after loud moment). */
    private static final double RELEASE_DB_PER_FRAME = 1.5;
    /** Per-frame decay of the peak envelope. */
    private static final double ENVELOPE_DECAY = 0.985;
    /** Value at which soft limiting begins. */
    private static final double LIMITER_KNEE = 0.95;

    /**
     * Carried across calls; reset() returns to unity gain and an empty envelope.
     */
    private double currentGain = 1.0;
    private double peakEnvelope = 0.0;

    void reset() {
        currentGain = 1.0;
        peakEnvelope = 0.0;
    }

    /** Applies AGC + soft limiting in place. */
    void process(short[] samples) {
        double peak = 0.0;
        for (short s : samples) {
            // -32768 maps to 1.0, so peak stays within [0, 1].
            double abs = Math.abs(s) / 32768.0;
            if (abs > peak) peak = abs;
        }
        // Instant rise, slow fall. For example, a peak of 0.4 followed by silence gives 0.394 on
        // the next frame.
        peakEnvelope = Math.max(peak, peakEnvelope * ENVELOPE_DECAY);

        if (peakEnvelope > SILENCE_PEAK) {
            // For example, an envelope of 0.1 gives a target of 5.0 (+14 dB). An envelope of 0.02
            // wants 25 and is clamped to 6.0.
            double targetGain = TARGET_PEAK / peakEnvelope;
            targetGain = Math.max(MIN_GAIN, Math.min(MAX_GAIN, targetGain));
            double currentDb = 20.0 * Math.log10(currentGain);
            double targetDb = 20.0 * Math.log10(targetGain);
            double deltaDb = targetDb - currentDb;
            // Raising gain is limited to 0.25 dB per frame, lowering to 1.5 dB. Going from 1.0 to
            // 5.0 (about 14 dB) takes about 56 frames.
            if (deltaDb > 0) deltaDb = Math.min(deltaDb, ATTACK_DB_PER_FRAME);
            else deltaDb = Math.max(deltaDb, -RELEASE_DB_PER_FRAME);
            currentGain = Math.pow(10.0, (currentDb + deltaDb) / 20.0);
        }

        double gain = currentGain;
        double knee = LIMITER_KNEE;
        double kneeRange = 1.0 - knee;
        // kneeRange is 0.05 and tanhScale is 20. Output approaches but never exceeds 1.0; an input
        // of 1.2 maps to about 0.99999.
        double tanhScale = 1.0 / kneeRange; // gentle roll-off starting at knee
        for (int i = 0; i < samples.length; i++) {
            double s = (samples[i] / 32768.0) * gain;
            double abs = Math.abs(s);
            if (abs > knee) {
                double sign = s < 0 ? -1.0 : 1.0;
                s = sign * (knee + kneeRange * Math.tanh((abs - knee) * tanhScale));
            }
            int scaled = (int) Math.round(s * 32767.0);
            // Symmetric ±32767 clamp, so -32768 is never produced.
            if (scaled > 32767) scaled = 32767;
            if (scaled < -32767) scaled = -32767;
            samples[i] = (short) scaled;
        }
    }

    /** Current gain factor (1.0 = unity). */
    double getCurrentGain() {
        return currentGain;
    }
}
