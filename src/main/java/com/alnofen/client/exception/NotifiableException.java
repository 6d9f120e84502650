/*
 * Passes message and cause to RuntimeException and keeps the i18n key and arguments beside them,
 * read back through the Lombok getters.
 */
package com.alnofen.client.exception;

import lombok.Getter;

/** An error the user is told about: the i18n key and arguments make the message shown. */
@Getter
public class NotifiableException extends RuntimeException {

  private final String i18nKey;
  private final Object[] i18nArgs;

  public NotifiableException(String message, Throwable cause, String i18nKey, Object... i18nArgs) {
    super(message, cause);
    this.i18nKey = i18nKey;
    this.i18nArgs = i18nArgs;
  }
}
