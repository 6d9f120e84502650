/*
 * Holds one lobby UI profile as JavaFX properties: background path, window size and maximize
 * state, a UI scale with an auto flag, five container scales, and two per-panel maps keyed by
 * panel name. Defaults are a 1280x960 window, not maximized, auto UI scale on and every scale at
 * 1.0. ClientLobbyPrefs extends this class as the global profile and also keeps separate instances
 * per autohost. copyFrom moves a whole profile from one instance to another, and the map setters
 * copy their input so that two profiles never share a map.
 */
package com.alnofen.client.preferences;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A lobby UI profile: background, the window's geometry and maximize state, and the layout scales. Used as
 * the global profile and as the per-autohost profiles.
 */
public class ClientLobbyUiPrefs {
    /** Path to an image used as the lobby window background, or {@code null} for the default. */
    private final StringProperty backgroundPath = new SimpleStringProperty();

    /** The lobby window's remembered size. */
    private final IntegerProperty windowWidth = new SimpleIntegerProperty(1280);
    private final IntegerProperty windowHeight = new SimpleIntegerProperty(960);
    /** Whether the window is maximized. */
    private final BooleanProperty windowMaximized = new SimpleBooleanProperty(false);
    /**
     * Manual UI scale factor. autoUiScale is stored beside it, and copyFrom carries both, but
     * nothing in this class makes one depend on the other.
     */
    private final DoubleProperty uiScale = new SimpleDoubleProperty(1d);
    private final BooleanProperty autoUiScale = new SimpleBooleanProperty(true);

    /** Scale multipliers for the lobby containers. */
    private final DoubleProperty slotsScale = new SimpleDoubleProperty(1.0);
    private final DoubleProperty mapScale = new SimpleDoubleProperty(1.0);
    private final DoubleProperty gameInfoScale = new SimpleDoubleProperty(1.0);
    private final DoubleProperty observersScale = new SimpleDoubleProperty(1.0);
    private final DoubleProperty chatScale = new SimpleDoubleProperty(1.0);

    /** Per-panel placement offsets, keyed by panel. */
    private Map<String, Double> panelOffsets = new HashMap<>();
    /** Per-panel size multipliers, keyed by panel. */
    private Map<String, Double> panelScales = new HashMap<>();

    /** Copies every UI setting from {@code source}. */
    public void copyFrom(ClientLobbyUiPrefs source) {
        // Each value goes through its setter, so listeners bound to this instance's properties see
        // the changes. ClientLobbyPrefs.uiForAutohost relies on this to seed a new host profile
        // from the global one, for example a fresh profile starting at 1280x960 with all scales
        // 1.0.
        setBackgroundPath(source.getBackgroundPath());
        setWindowWidth(source.getWindowWidth());
        setWindowHeight(source.getWindowHeight());
        setWindowMaximized(source.getWindowMaximized());
        setUiScale(source.getUiScale());
        setAutoUiScale(source.isAutoUiScale());
        setSlotsScale(source.getSlotsScale());
        setMapScale(source.getMapScale());
        setGameInfoScale(source.getGameInfoScale());
        setObserversScale(source.getObserversScale());
        setChatScale(source.getChatScale());
        // The map setters copy into new HashMaps, so later edits to either profile's panel maps do
        // not leak into the other. Double values are immutable, so a shallow copy is enough.
        setPanelOffsets(source.getPanelOffsets());
        setPanelScales(source.getPanelScales());
    }
    /** Per-panel size multipliers (see {@link #panelScales}). */
    public Map<String, Double> getPanelScales() { return panelScales; }
    /**
     * A null map becomes an empty map, so the getter never returns null after this call. A
     * non-null map is copied, so changes the caller later makes to its own map have no effect
     * here.
     */
    public void setPanelScales(Map<String, Double> o) { panelScales = o == null ? new HashMap<>() : new HashMap<>(o); }

    /**
     * Returns the live map rather than a copy, so puts by a caller change this profile directly,
     * without any property change event.
     */
    public Map<String, Double> getPanelOffsets() { return panelOffsets; }
    public void setPanelOffsets(Map<String, Double> o) { panelOffsets = o == null ? new HashMap<>() : new HashMap<>(o); }

    public String getBackgroundPath() { return backgroundPath.get(); }
    public void setBackgroundPath(String v) { backgroundPath.set(v); }
    public StringProperty backgroundPathProperty() { return backgroundPath; }

    /**
     * Width and height are stored exactly as given, with no bounds check, so zero or negative
     * sizes are kept as they are.
     */
    public int getWindowWidth() { return windowWidth.get(); }
    public void setWindowWidth(int v) { windowWidth.set(v); }
    public IntegerProperty windowWidthProperty() { return windowWidth; }

    public int getWindowHeight() { return windowHeight.get(); }
    public void setWindowHeight(int v) { windowHeight.set(v); }
    public IntegerProperty windowHeightProperty() { return windowHeight; }

    public boolean getWindowMaximized() { return windowMaximized.get(); }
    public void setWindowMaximized(boolean v) { windowMaximized.set(v); }
    public BooleanProperty windowMaximizedProperty() { return windowMaximized; }

    public double getUiScale() { return uiScale.get(); }
    public void setUiScale(double v) { uiScale.set(v); }
    public DoubleProperty uiScaleProperty() { return uiScale; }

    public boolean isAutoUiScale() { return autoUiScale.get(); }

    /**
     * Only stores the flag and leaves uiScale untouched.
     */
    public void setAutoUiScale(boolean v) {
        autoUiScale.set(v);
    }

    public BooleanProperty autoUiScaleProperty() { return autoUiScale; }

    public double getSlotsScale() { return slotsScale.get(); }
    public void setSlotsScale(double v) { slotsScale.set(v); }
    public DoubleProperty slotsScaleProperty() { return slotsScale; }

    public double getMapScale() { return mapScale.get(); }
    public void setMapScale(double v) { mapScale.set(v); }
    public DoubleProperty mapScaleProperty() { return mapScale; }

    public double getGameInfoScale() { return gameInfoScale.get(); }
    public void setGameInfoScale(double v) { gameInfoScale.set(v); }
    public DoubleProperty gameInfoScaleProperty() { return gameInfoScale; }

    public double getObserversScale() { return observersScale.get(); }
    public void setObserversScale(double v) { observersScale.set(v); }
    public DoubleProperty observersScaleProperty() { return observersScale; }

    public double getChatScale() { return chatScale.get(); }
    public void setChatScale(double v) { chatScale.set(v); }
    public DoubleProperty chatScaleProperty() { return chatScale; }
}
