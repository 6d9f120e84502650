package com.alnofen.client.ui.tray.event;

public class UpdateApplicationBadgeEvent {
}
