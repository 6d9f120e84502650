package com.alnofen.client.user.event;

/**
 * Asks for the own session to end (menu, failed server switch).
 */
public class LogOutRequestEvent {
}
