package com.alnofen.client.user.event;

/**
 * Posted after the session ended, so views and services drop what belongs to it.
 */
public class LoggedOutEvent {
}
