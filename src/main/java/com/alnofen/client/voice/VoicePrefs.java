/*
 * Holds the client's voice settings as JavaFX observable properties, each reached through a getter
 * and setter and, for most, a property accessor that lets callers bind or listen. Values are
 * stored as given, with no range or null checks. The one exception is quality, which is kept as
 * the enum constant's name string and converted through VoiceQuality.fromName on read.
 * migrateInGameDefault is the only method with logic: it reads a Jackson node of saved voice
 * settings and switches voice on once. Per-user volume levels live in a separate observable map
 * keyed by string.
 */
package com.alnofen.client.voice;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

public class VoicePrefs {

    /**
     * Voice starts enabled, and migrateInGameDefault can force it back to true but never sets it
     * false.
     */
    private final BooleanProperty voiceEnabled = new SimpleBooleanProperty(true);
    /**
     * Defaults to true, so a fresh instance already reports the default as applied; whether voice
     * is forced on depends only on the saved node passed to migrateInGameDefault.
     */
    private final BooleanProperty inGameControlsDefaultApplied = new SimpleBooleanProperty(true);
    private final BooleanProperty pushToTalkEnabled = new SimpleBooleanProperty(false);
    /**
     * Push-to-talk is off by default, yet its key is pre-bound to "CAPS", while mute and deafen
     * start unbound.
     */
    private final StringProperty pushToTalkKey = new SimpleStringProperty("CAPS");
    private final StringProperty muteKey = new SimpleStringProperty("");
    private final StringProperty deafenKey = new SimpleStringProperty("");
    private final BooleanProperty selfMuted = new SimpleBooleanProperty(false);
    private final BooleanProperty selfDeafened = new SimpleBooleanProperty(false);
    /**
     * Input gain defaults to 4.0 against 1.0 for output; neither setter clamps, so any double,
     * including negative values or NaN, is stored as given.
     */
    private final DoubleProperty inputVolume = new SimpleDoubleProperty(4.0);
    private final DoubleProperty outputVolume = new SimpleDoubleProperty(1.0);
    private final DoubleProperty vadThreshold = new SimpleDoubleProperty(0.002);
    private final BooleanProperty agcEnabled = new SimpleBooleanProperty(true);
    /**
     * Both device indexes start at -1 and accept any int; nothing here checks them against a
     * device list.
     */
    private final IntegerProperty inputDeviceIndex = new SimpleIntegerProperty(-1);
    private final IntegerProperty outputDeviceIndex = new SimpleIntegerProperty(-1);
    /**
     * Kept as the enum name rather than the enum, so the raw property can hold text that matches
     * no constant.
     */
    private final StringProperty quality = new SimpleStringProperty(VoiceQuality.HIGH.name());
    /**
     * Position and size start at -1 and are stored unvalidated; -1 is also a legal screen
     * coordinate, so a window really placed at -1 cannot be told apart from the default.
     */
    private final DoubleProperty etherealVoiceWindowX = new SimpleDoubleProperty(-1);
    private final DoubleProperty etherealVoiceWindowY = new SimpleDoubleProperty(-1);
    private final BooleanProperty etherealVoiceWindowAlwaysOnTop = new SimpleBooleanProperty(false);
    private final DoubleProperty etherealVoiceWindowWidth = new SimpleDoubleProperty(-1);
    private final DoubleProperty etherealVoiceWindowHeight = new SimpleDoubleProperty(-1);

    /**
     * Backed by a HashMap, so iteration order is unspecified; changes made through the map notify
     * any MapChangeListener attached to it.
     */
    private final ObservableMap<String, Double> userVolumes = FXCollections.observableMap(new HashMap<>());

    public boolean isVoiceEnabled()                             { return voiceEnabled.get(); }
    public void setVoiceEnabled(boolean value)                  { voiceEnabled.set(value); }
    public BooleanProperty voiceEnabledProperty()               { return voiceEnabled; }

    /**
     * Unlike most settings here, this flag has no property accessor, so outside code can read and
     * set it but cannot bind to it.
     */
    public boolean isInGameControlsDefaultApplied()             { return inGameControlsDefaultApplied.get(); }
    public void setInGameControlsDefaultApplied(boolean value)  { inGameControlsDefaultApplied.set(value); }

    /**
     * One-time migration: unless the saved voice prefs already carry the
     * inGameControlsDefaultApplied flag, force voice on and set the flag.
     */
    public void migrateInGameDefault(JsonNode savedVoice) {
        // path returns a missing node rather than null for an absent field, and asBoolean(false)
        // turns that into false. A null node, an absent field or a false value therefore all count
        // as not applied; saved {"voiceEnabled":false} without the flag still ends with voice on.
        boolean alreadyApplied = savedVoice != null
                && savedVoice.path("inGameControlsDefaultApplied").asBoolean(false);
        // When the flag is not applied, voice is switched on even if the loaded value was off.
        // This call must therefore come after voiceEnabled is loaded, or the load would overwrite
        // the forced true.
        if (!alreadyApplied) {
            setVoiceEnabled(true);
            setInGameControlsDefaultApplied(true);
        }
    }

    public boolean isPushToTalkEnabled()                        { return pushToTalkEnabled.get(); }
    public void setPushToTalkEnabled(boolean value)             { pushToTalkEnabled.set(value); }
    public BooleanProperty pushToTalkEnabledProperty()          { return pushToTalkEnabled; }

    public String getPushToTalkKey()                            { return pushToTalkKey.get(); }
    public void setPushToTalkKey(String value)                  { pushToTalkKey.set(value); }
    public StringProperty pushToTalkKeyProperty()               { return pushToTalkKey; }

    /** Key binding for self-mute, or "" for unbound. */
    public String getMuteKey()                                  { return muteKey.get(); }
    public void setMuteKey(String value)                        { muteKey.set(value); }
    public StringProperty muteKeyProperty()                     { return muteKey; }

    /** Key binding for deafen, or "" for unbound. */
    public String getDeafenKey()                                { return deafenKey.get(); }
    public void setDeafenKey(String value)                      { deafenKey.set(value); }
    public StringProperty deafenKeyProperty()                   { return deafenKey; }

    /** Current self-mute state. */
    public boolean isSelfMuted()                                { return selfMuted.get(); }
    public void setSelfMuted(boolean value)                     { selfMuted.set(value); }
    public BooleanProperty selfMutedProperty()                  { return selfMuted; }

    /** Current deafen state. */
    public boolean isSelfDeafened()                             { return selfDeafened.get(); }
    public void setSelfDeafened(boolean value)                  { selfDeafened.set(value); }
    public BooleanProperty selfDeafenedProperty()               { return selfDeafened; }

    public double getInputVolume()                              { return inputVolume.get(); }
    public void setInputVolume(double value)                    { inputVolume.set(value); }
    public DoubleProperty inputVolumeProperty()                 { return inputVolume; }

    public double getOutputVolume()                             { return outputVolume.get(); }
    public void setOutputVolume(double value)                   { outputVolume.set(value); }
    public DoubleProperty outputVolumeProperty()                { return outputVolume; }

    public double getVadThreshold()                             { return vadThreshold.get(); }
    public void setVadThreshold(double value)                   { vadThreshold.set(value); }
    public DoubleProperty vadThresholdProperty()                { return vadThreshold; }

    public boolean isAgcEnabled()                               { return agcEnabled.get(); }
    public void setAgcEnabled(boolean value)                    { agcEnabled.set(value); }
    public BooleanProperty agcEnabledProperty()                 { return agcEnabled; }

    public int getInputDeviceIndex()                            { return inputDeviceIndex.get(); }
    public void setInputDeviceIndex(int value)                  { inputDeviceIndex.set(value); }
    public IntegerProperty inputDeviceIndexProperty()           { return inputDeviceIndex; }

    public int getOutputDeviceIndex()                           { return outputDeviceIndex.get(); }
    public void setOutputDeviceIndex(int value)                 { outputDeviceIndex.set(value); }
    public IntegerProperty outputDeviceIndexProperty()          { return outputDeviceIndex; }

    /**
     * Reads through fromName, so a stored value of "ultra" (valueOf is case-sensitive), "" or null
     * yields HIGH instead of throwing.
     */
    public VoiceQuality getQuality()                            { return VoiceQuality.fromName(quality.get()); }
    /**
     * A null argument stores HIGH's name, so this setter never writes null into the property.
     */
    public void setQuality(VoiceQuality value)                  { quality.set(value == null ? VoiceQuality.HIGH.name() : value.name()); }
    /**
     * Exposes the raw string: writes through it bypass setQuality's null handling, and getQuality
     * maps any unknown name to HIGH.
     */
    public StringProperty qualityProperty()                     { return quality; }

    public double getEtherealVoiceWindowX()                         { return etherealVoiceWindowX.get(); }
    public void setEtherealVoiceWindowX(double value)               { etherealVoiceWindowX.set(value); }
    public DoubleProperty etherealVoiceWindowXProperty()            { return etherealVoiceWindowX; }

    public double getEtherealVoiceWindowY()                         { return etherealVoiceWindowY.get(); }
    public void setEtherealVoiceWindowY(double value)               { etherealVoiceWindowY.set(value); }
    public DoubleProperty etherealVoiceWindowYProperty()            { return etherealVoiceWindowY; }

    public boolean isEtherealVoiceWindowAlwaysOnTop()                       { return etherealVoiceWindowAlwaysOnTop.get(); }
    public void setEtherealVoiceWindowAlwaysOnTop(boolean value)            { etherealVoiceWindowAlwaysOnTop.set(value); }
    public BooleanProperty etherealVoiceWindowAlwaysOnTopProperty()         { return etherealVoiceWindowAlwaysOnTop; }

    public double getEtherealVoiceWindowWidth()                             { return etherealVoiceWindowWidth.get(); }
    public void setEtherealVoiceWindowWidth(double value)                   { etherealVoiceWindowWidth.set(value); }
    public DoubleProperty etherealVoiceWindowWidthProperty()                { return etherealVoiceWindowWidth; }

    public double getEtherealVoiceWindowHeight()                            { return etherealVoiceWindowHeight.get(); }
    public void setEtherealVoiceWindowHeight(double value)                  { etherealVoiceWindowHeight.set(value); }
    public DoubleProperty etherealVoiceWindowHeightProperty()               { return etherealVoiceWindowHeight; }

    /** Per-user volume levels. */
    public ObservableMap<String, Double> getUserVolumes() { return userVolumes; }

}
