package com.alnofen.client.event;

public interface IgnorableIfUnhandledEvent {
}
