package com.alnofen.client.user.event;

/**
 * Posted once the lobby server accepted the login.
 */
public class LoginSuccessEvent {
}
