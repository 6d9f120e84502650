package com.alnofen.client.preferences;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * User preferences for the client lobby: the global UI profile, per-autohost UI profiles and sound volumes.
 * Per-autohost UI lives in {@link ClientLobbyUiPrefs} profiles; {@link #uiForAutohost(int)} resolves the active one.
 */
public class ClientLobbyPrefs extends ClientLobbyUiPrefs {
    private final DoubleProperty soundVolume = new SimpleDoubleProperty(0.08);
    private final DoubleProperty voiceSoundVolume = new SimpleDoubleProperty(0.24);
    private final BooleanProperty separateUiPerAutohost = new SimpleBooleanProperty(true);
    /** Autohost lobby id → that host's UI profile, used while {@link #separateUiPerAutohost} is on. */
    private Map<Integer, ClientLobbyUiPrefs> autohostUiProfiles = new HashMap<>();

    /** Whether each autohost keeps its own UI profile instead of all sharing the global one. */
    public boolean isSeparateUiPerAutohost() { return separateUiPerAutohost.get(); }
    public void setSeparateUiPerAutohost(boolean v) { separateUiPerAutohost.set(v); }
    public BooleanProperty separateUiPerAutohostProperty() { return separateUiPerAutohost; }

    /** The per-autohost UI profiles, keyed by the autohost's lobby id. */
    public Map<Integer, ClientLobbyUiPrefs> getAutohostUiProfiles() { return autohostUiProfiles; }

    public void setAutohostUiProfiles(Map<Integer, ClientLobbyUiPrefs> v) {
        // A null map becomes empty, so uiForAutohost never calls computeIfAbsent on null. The map
        // itself is copied, so later changes to the caller's map do not reach these profiles,
        // although the profile objects are shared.
        autohostUiProfiles = v == null ? new HashMap<>() : new HashMap<>(v);
    }

    /**
     * The UI profile for {@code lobbyId}: the host's own profile when separate UI per autohost is on and
     * {@code lobbyId > 0} (created from the global profile on first use); otherwise this (the global profile).
     */
    public ClientLobbyUiPrefs uiForAutohost(int lobbyId) {
        // A lobby id of zero or below always resolves to the global profile, even while separate
        // UI is on.
        if (!isSeparateUiPerAutohost() || lobbyId <= 0) return this;
        // computeIfAbsent stores the seeded profile, so later calls for the same id return that
        // same object and keep its changes.
        return autohostUiProfiles.computeIfAbsent(lobbyId, id -> {
            var fresh = new ClientLobbyUiPrefs();
            fresh.copyFrom(this);   // seed a new host's profile from the global layout, then let it diverge
            return fresh;
        });
    }

    /**
     * Toggles separate UI per autohost. When disabling with a real host id, the current host's profile is
     * copied into the global profile first, so its layout stays in effect.
     */
    public void useSeparateUi(boolean separate, int lobbyId) {
        // Toggling to the current state does nothing, so disabling twice never copies a host
        // profile over the global one again.
        if (separate == isSeparateUiPerAutohost()) return;
        // uiForAutohost only returns the host's profile while still separate, so copy BEFORE the flag flips
        if (!separate && lobbyId > 0) copyFrom(uiForAutohost(lobbyId));
        setSeparateUiPerAutohost(separate);
    }

    /** Volume of the UI sound effects. */
    public double getSoundVolume() { return soundVolume.get(); }
    public void setSoundVolume(double v) { soundVolume.set(v); }
    public DoubleProperty soundVolumeProperty() { return soundVolume; }

    /** Volume of the voice sound effects. */
    public double getVoiceSoundVolume() { return voiceSoundVolume.get(); }
    public void setVoiceSoundVolume(double v) { voiceSoundVolume.set(v); }
    public DoubleProperty voiceSoundVolumeProperty() { return voiceSoundVolume; }
}
