/*
 * A minor, user-notifiable failure to start the game, carrying a log message, its cause and the
 * i18n key with its arguments.
 */
package com.alnofen.client.game.error;

import com.alnofen.client.exception.MinorNotifiableException;

/**
 * Thrown when the game can not be started; the key and arguments make the message the player sees.
 */
public class GameLaunchException extends MinorNotifiableException {
    public GameLaunchException(
            final String message, final Throwable cause, final String i18nKey, final Object... i18nArgs) {
        super(message, cause, i18nKey, i18nArgs);
    }
}
