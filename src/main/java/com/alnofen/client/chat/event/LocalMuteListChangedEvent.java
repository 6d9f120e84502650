package com.alnofen.client.chat.event;

/*
 * Sent when the local mute list changes
 */
public final class LocalMuteListChangedEvent {}
