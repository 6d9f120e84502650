/*
 * Shows one language as a selectable card and reports the choice to a listener. setLocale fills
 * both labels and must come before a click has any effect. onSelected passes the locale to
 * whatever listener was set; the card does not change the client's language itself.
 */
package com.alnofen.client.settings;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.i18n.I18n;
import java.util.Locale;
import java.util.function.Consumer;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import lombok.RequiredArgsConstructor;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** A card for one client language: its name in itself and in the user's language; a click selects it. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class LanguageItemController implements Controller<GridPane> {

  private final I18n i18n;

  public GridPane languageItemRoot;
  public Label localLanguageLabel;
  public Label translatedLanguageLabel;
  public ImageView localeImageView;

  private Locale locale;
  private Consumer<Locale> onSelectedListener;

  public void setLocale(Locale locale) {
    this.locale = locale;
    // The first label names the language in itself and the second in the user's language, so
    // German reads "Deutsch" and, for an English user, "German".
    localLanguageLabel.setText(locale.getDisplayName(locale));
    translatedLanguageLabel.setText(locale.getDisplayName(i18n.getUserSpecificLocale()));
  }

  public Locale getLocale() {
    return locale;
  }

  public void setOnSelectedListener(Consumer<Locale> onSelectedListener) {
    this.onSelectedListener = onSelectedListener;
  }

  public void onSelected() {
    // A click before setLocale, or with no listener set, is ignored.
    if (onSelectedListener != null && locale != null) {
      onSelectedListener.accept(locale);
    }
  }

  @Override
  public GridPane getRoot() {
    return languageItemRoot;
  }
}
