/*
 * Models one voice participant as a fixed session id plus JavaFX observable properties for name,
 * channel, mute and deafen flags, talking state and local playback settings. The constructor fills
 * in name and channel. Every other property starts at its default and changes only through its
 * setter or property, with no validation or coupling between properties.
 */
package com.alnofen.client.voice;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.Getter;

public class VoiceUser {

    /**
     * The only non-observable field: Lombok generates getSessionId, and because it is final it
     * stays fixed after construction while name and channel may change.
     */
    @Getter
    private final int sessionId;
    private final StringProperty name = new SimpleStringProperty();
    /**
     * The -1 default is always replaced by the constructor argument.
     */
    private final IntegerProperty channelId = new SimpleIntegerProperty(-1);
    /**
     * The four mute and deafen flags are independent: setting deafened, for example, leaves muted
     * untouched, so callers that want one to imply the other must set both.
     */
    private final BooleanProperty muted = new SimpleBooleanProperty(false);
    private final BooleanProperty deafened = new SimpleBooleanProperty(false);
    private final BooleanProperty selfMuted = new SimpleBooleanProperty(false);
    private final BooleanProperty selfDeafened = new SimpleBooleanProperty(false);
    private final BooleanProperty talking = new SimpleBooleanProperty(false);
    /**
     * Local mute and local volume are kept apart from the other flags and do not alter them;
     * localVolume starts at 1.0 and accepts any double.
     */
    private final BooleanProperty locallyMuted = new SimpleBooleanProperty(false);
    private final DoubleProperty localVolume = new SimpleDoubleProperty(1.0);

    public VoiceUser(int sessionId, String name, int channelId) {
        this.sessionId = sessionId;
        this.name.set(name);
        this.channelId.set(channelId);
    }

    public String getName()                          { return name.get(); }
    public void setName(String value)                { name.set(value); }
    public StringProperty nameProperty()             { return name; }

    public int getChannelId()                        { return channelId.get(); }
    public void setChannelId(int id)                 { channelId.set(id); }
    public IntegerProperty channelIdProperty()       { return channelId; }

    public boolean isMuted()                         { return muted.get(); }
    public void setMuted(boolean value)              { muted.set(value); }
    public BooleanProperty mutedProperty()           { return muted; }

    public boolean isDeafened()                      { return deafened.get(); }
    public void setDeafened(boolean value)           { deafened.set(value); }
    public BooleanProperty deafenedProperty()        { return deafened; }

    public boolean isSelfMuted()                     { return selfMuted.get(); }
    public void setSelfMuted(boolean value)          { selfMuted.set(value); }
    public BooleanProperty selfMutedProperty()       { return selfMuted; }

    public boolean isSelfDeafened()                  { return selfDeafened.get(); }
    public void setSelfDeafened(boolean value)       { selfDeafened.set(value); }
    public BooleanProperty selfDeafenedProperty()    { return selfDeafened; }

    public boolean isTalking()                       { return talking.get(); }
    public void setTalking(boolean value)            { talking.set(value); }
    public BooleanProperty talkingProperty()         { return talking; }

    public boolean isLocallyMuted()                  { return locallyMuted.get(); }
    public void setLocallyMuted(boolean value)       { locallyMuted.set(value); }
    public BooleanProperty locallyMutedProperty()    { return locallyMuted; }

    public double getLocalVolume()                   { return localVolume.get(); }
    public void setLocalVolume(double value)         { localVolume.set(value); }
    public DoubleProperty localVolumeProperty()      { return localVolume; }

    @Override
    public String toString() {
        // Only the session id and name appear, so two users with the same name still print
        // differently.
        return "VoiceUser{session=" + sessionId + ", name=" + name.get() + "}";
    }
}
