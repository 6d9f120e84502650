package com.alnofen.client.game.error;

import com.alnofen.client.exception.MinorNotifiableException;

/**
 * Thrown when cleaning up after a game fails.
 */
public class GameCleanupException extends MinorNotifiableException {
    /**
     * Constructor.
     *
     * @param message The error message to log.
     * @param cause The child exception.
     * @param i18nKey The translation key.
     * @param i18nArgs The translation arguments.
     */
    public GameCleanupException(
            final String message, final Throwable cause, final String i18nKey, final Object... i18nArgs) {
        // All four values go unchanged to the superclass; when called with no trailing arguments,
        // i18nArgs is an empty array.
        super(message, cause, i18nKey, i18nArgs);
    }
}
