package com.alnofen.client.event;

/** An event that may have no subscriber: posting it with none is not worth a warning. */
public interface IgnorableIfUnhandledEvent {
}
