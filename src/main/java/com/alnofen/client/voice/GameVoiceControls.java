/*
 * Bridges a voice settings panel to the voice subsystem: snapshot() reads stored voice
 * preferences, live levels and connection state into one immutable Settings record, and apply()
 * takes a named action with a string value, validates it, updates both the preferences and the
 * matching capture, playback, voice or hotkey service, then stores preferences in the background.
 * The device lists from the latest snapshot also bound the device indexes apply() accepts, so a
 * snapshot should come before a device change. stop() ends any pending hotkey capture.
 */
package com.alnofen.client.voice;

import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.voice.audio.AudioCaptureService;
import com.alnofen.client.voice.audio.AudioPlaybackService;

import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Lazy
@Service
@RequiredArgsConstructor
public class GameVoiceControls {

    /**
     * Sensitivity is on a 0..100 scale derived from the stored VAD threshold; quality and
     * connection state are enum names; language is the ISO language code of the chosen locale.
     */
    public record Settings(
            boolean enabled, boolean selfMuted, boolean selfDeafened, boolean pushToTalk,
            String pushToTalkKey, String muteKey, String deafenKey, double inputVolume,
            double outputVolume, double sensitivity, boolean agc, String quality,
            int inputDevice, int outputDevice, List<String> inputDevices,
            List<String> outputDevices, double micLevel, double outputLevel, String capturingKey,
            boolean silenced, String language, String connectionState) {
    }

    private final PreferencesService preferences;
    private final VoiceService voice;
    private final AudioCaptureService capture;
    private final AudioPlaybackService playback;
    private final VoiceHotkeyService hotkeys;

    /**
     * Cached device names from the last refresh; empty until the first snapshot, when only index
     * -1 passes validation.
     */
    private List<String> inputs = List.of();
    private List<String> outputs = List.of();
    /**
     * Zero means the lists have never been fetched.
     */
    private long devicesUpdated;

    public Settings snapshot(long now) {
        // Device lists are re-read at most once per 10,000 units of the caller's clock, capped at
        // 64 names each.
        if (devicesUpdated == 0 || now - devicesUpdated > 10_000) {
            inputs = capture.getAvailableInputDevices().stream().limit(64).map(GameVoiceControls::deviceName).toList();
            outputs = playback.getAvailableOutputDevices().stream().limit(64).map(GameVoiceControls::deviceName).toList();
            devicesUpdated = now;
        }
        var p = preferences.getPreferences().getVoice();
        var locale = preferences.getPreferences().getLocalization().getLanguage();
        // With no language set in preferences the JVM's default locale is reported.
        if (locale == null) locale = Locale.getDefault();
        var connection = voice.getConnectionState();
        // Sensitivity 0..100 maps linearly onto a VAD threshold of 0.0075..0.0005
        return new Settings(p.isVoiceEnabled(), p.isSelfMuted(), p.isSelfDeafened(), p.isPushToTalkEnabled(),
                p.getPushToTalkKey(), p.getMuteKey(), p.getDeafenKey(), p.getInputVolume(), p.getOutputVolume(),
                Math.max(0D, Math.min(100D, (0.0075D - p.getVadThreshold()) / 0.007D * 100D)),
                p.isAgcEnabled(), p.getQuality().name(), p.getInputDeviceIndex(), p.getOutputDeviceIndex(),
                inputs, outputs, voice.getLastMicRms(), voice.getLastOutputRms(), hotkeys.getCapturingKey(),
                voice.isSilenced(), locale.getLanguage(),
                connection == null ? VoiceConnectionState.DISCONNECTED.name() : connection.name());
    }

    /**
     * Any unknown action or malformed value ends in IllegalArgumentException, since
     * NumberFormatException and enum lookup failures are subclasses of it.
     */
    public void apply(String action, String value, int sessionId) {
        var p = preferences.getPreferences().getVoice();
        switch (action) {
            case "enabled" -> p.setVoiceEnabled(bool(value));
            case "connect" -> {
                // When voice is disabled this only enables it; the server connection is requested
                // only if it was already enabled.
                if (!p.isVoiceEnabled()) p.setVoiceEnabled(true);
                else voice.connectToServer();
            }
            case "muted" -> {
                // A false result from the voice service returns before preferences are stored.
                if (!voice.setMuted(bool(value))) return;
            }
            case "deafened" -> {
                if (!voice.setDeafened(bool(value))) return;
            }
            case "pushToTalk" -> {
                // Push-to-talk is released before the mode changes so an active transmit state
                // does not carry over.
                voice.setPushToTalkActive(false);
                p.setPushToTalkEnabled(bool(value));
            }
            case "inputVolume" -> {
                var n = number(value, 0, 2);
                p.setInputVolume(n);
                capture.setInputVolume(n);
            }
            case "outputVolume" -> {
                var n = number(value, 0, 2);
                p.setOutputVolume(n);
                playback.setOutputVolume(n);
            }
            case "sensitivity" -> {
                // Inverse of the snapshot mapping: 0 gives threshold 0.0075, 100 gives 0.0005.
                var n = 0.0075D - number(value, 0, 100) / 100D * 0.007D;
                p.setVadThreshold(n);
                capture.setVadThreshold(n);
            }
            case "agc" -> {
                var n = bool(value);
                p.setAgcEnabled(n);
                capture.setAgcEnabled(n);
            }
            case "quality" -> {
                var q = VoiceQuality.valueOf(value);
                p.setQuality(q);
                capture.setQuality(q);
            }
            case "inputDevice" -> {
                // Valid indexes run from -1 up to the size of the cached list minus one.
                var n = device(value, inputs.size());
                p.setInputDeviceIndex(n);
                capture.setDeviceIndex(n);
            }
            case "outputDevice" -> {
                var n = device(value, outputs.size());
                p.setOutputDeviceIndex(n);
                playback.setDeviceIndex(n);
            }
            case "captureKey" -> {
                if (!List.of("pushToTalkKey", "muteKey", "deafenKey").contains(value)) {
                    throw new IllegalArgumentException();
                }
                // The callback runs when a key is captured and stores preferences itself,
                // separately from the store at the end of this call.
                if (!hotkeys.beginCapture(value, key -> {
                    voice.setPushToTalkActive(false);
                    switch (value) {
                        case "pushToTalkKey" -> p.setPushToTalkKey(key);
                        case "muteKey" -> p.setMuteKey(key);
                        case "deafenKey" -> p.setDeafenKey(key);
                    }
                    preferences.storeInBackground();
                })) throw new IllegalStateException("hotkeysUnavailable");
            }
            case "cancelCapture" -> hotkeys.cancelCapture();
            case "clearKey" -> {
                hotkeys.cancelCapture();
                voice.setPushToTalkActive(false);
                switch (value) {
                    // An empty string clears the binding.
                    case "pushToTalkKey" -> p.setPushToTalkKey("");
                    case "muteKey" -> p.setMuteKey("");
                    case "deafenKey" -> p.setDeafenKey("");
                    default -> throw new IllegalArgumentException();
                }
            }
            case "memberMuted", "memberVolume" -> {
                // Only users in the current channel qualify, and the own session is rejected.
                var member = voice.getCurrentChannelUsers().stream()
                        .filter(user -> user.getSessionId() == sessionId && sessionId != voice.getMySessionId())
                        .findFirst().orElseThrow(IllegalArgumentException::new);
                if (action.equals("memberVolume")) voice.setSessionVolume(sessionId, number(value, 0, 2));
                else if (member.isLocallyMuted() != bool(value)) voice.toggleLocalMute(sessionId);
            }
            default -> throw new IllegalArgumentException();
        }
        preferences.storeInBackground();
    }

    public void stop() {
        hotkeys.cancelCapture();
    }

    private static boolean bool(String value) {
        // Only exact lowercase "true" or "false" are accepted, unlike Boolean.parseBoolean alone.
        if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException();
        return Boolean.parseBoolean(value);
    }

    private static String deviceName(String name) {
        // Caps each device name at 96 characters.
        return name.substring(0, Math.min(96, name.length()));
    }

    private static double number(String value, double minimum, double maximum) {
        var n = Double.parseDouble(value);
        // Rejects NaN and infinities as well as values outside the inclusive range.
        if (!Double.isFinite(n) || n < minimum || n > maximum) throw new IllegalArgumentException();
        return n;
    }

    private static int device(String value, int count) {
        var n = Integer.parseInt(value);
        if (n < -1 || n >= count) throw new IllegalArgumentException();
        return n;
    }
}
