/*
 * Adds no fields or behaviour to NotifiableException; the type alone sets these errors apart from
 * the others.
 */
package com.alnofen.client.exception;

/** A notifiable error that does not stop the client: shown as a warning. */
public class MinorNotifiableException extends NotifiableException {

  public MinorNotifiableException(String message, Throwable cause, String i18nKey, Object... i18nArgs) {
    super(message, cause, i18nKey, i18nArgs);
  }
}
