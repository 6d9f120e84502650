package com.alnofen.client.api;

/**
 * Signals that the stored session has expired.
 */
public class SessionExpiredEvent {
}
