package com.alnofen.client.main.event;

/** Posted when the ethereal colour preferences change, so open windows restyle themselves. */
public record EtherealPreferenceColorsChangedEvent() {
}
