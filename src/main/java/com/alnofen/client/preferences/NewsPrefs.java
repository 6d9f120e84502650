/*
 * Keeps two news preferences, the last-read news URL and the last top-post date, in JavaFX
 * properties so callers can use plain getters and setters or bind to the properties.
 */
package com.alnofen.client.preferences;

import java.time.LocalDateTime;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * News-related preferences.
 */
public class NewsPrefs {

    /**
     * Both properties start out null, so the getters return null until a value is set.
     */
    private final StringProperty lastReadNewsUrl = new SimpleStringProperty();
    private final ObjectProperty<LocalDateTime> lastTopPostDate = new SimpleObjectProperty<>();

    public String getLastReadNewsUrl() {
        return lastReadNewsUrl.get();
    }

    public void setLastReadNewsUrl(String lastReadNewsUrl) {
        this.lastReadNewsUrl.set(lastReadNewsUrl);
    }

    public StringProperty lastReadNewsUrlProperty() {
        return lastReadNewsUrl;
    }

    public LocalDateTime getLastTopPostDate() {
        return lastTopPostDate.get();
    }

    public void setLastTopPostDate(LocalDateTime lastTopPostDate) {
        this.lastTopPostDate.set(lastTopPostDate);
    }

    /**
     * Returns the same instance the getter and setter use, so bindings see every change made
     * through setLastTopPostDate.
     */
    public ObjectProperty<LocalDateTime> lastTopPostDateProperty() {
        return lastTopPostDate;
    }
}
