/*
 * Maps each voice quality level to a bitrate and a complexity value, and parses stored names with
 * HIGH as the fallback.
 */
package com.alnofen.client.voice;

public enum VoiceQuality {
    LOW(24000, 3),
    MEDIUM(32000, 5),
    HIGH(48000, 8),
    ULTRA(64000, 10);

    private final int bitrate;
    private final int complexity;

    VoiceQuality(int bitrate, int complexity) {
        this.bitrate = bitrate;
        this.complexity = complexity;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getComplexity() {
        return complexity;
    }

    /**
     * A null name, or any name not matching a constant exactly (such as "high"), returns HIGH.
     */
    public static VoiceQuality fromName(String name) {
        if (name == null) return HIGH;
        try {
            return VoiceQuality.valueOf(name);
        } catch (IllegalArgumentException e) {
            return HIGH;
        }
    }
}
