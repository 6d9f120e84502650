/*
 * Same message, cause, i18n key and arguments as NotifiableException; nothing is added.
 */
package com.alnofen.client.exception;

/** The device identifier could not be made. */
public class UIDException extends NotifiableException {

  public UIDException(String message, Throwable cause, String i18nKey, Object... i18nArgs) {
    super(message, cause, i18nKey, i18nArgs);
  }
}
