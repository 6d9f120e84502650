/*
 * Builds the filter panel for custom games. Each filter loads a widget with addFilter and gives it
 * a predicate that takes the widget's value and a game. All text matching is case-insensitive and
 * treats a null game field as no match.
 */
package com.alnofen.client.game;

import com.alnofen.client.domain.GameBean;
import com.alnofen.client.filter.AbstractFilterController;
import com.alnofen.client.filter.AbstractRangeSliderFilterController.Range;
import com.alnofen.client.filter.FilterCheckboxController;
import com.alnofen.client.filter.FilterMultiCheckboxController;
import com.alnofen.client.filter.FilterTextFieldController;
import com.alnofen.client.filter.MutableListFilterController;
import com.alnofen.client.filter.RangeSliderFilterController;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.theme.UiService;

import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** The filters of the custom games list. */
@Component
@Scope("prototype")
public class CustomGamesFilterController extends AbstractFilterController<GameBean> {

  /**
   * The choices offered by the featured-mod checkboxes.
   */
  static final List<String> FEATURED_MODS = List.of("faf", "fafbeta", "fafdevelop", "coop");

  /**
   * The text matches the title, host or map folder. A game whose three fields are all null never
   * matches, even for empty text.
   */
  static final BiPredicate<String, GameBean> TEXT = (text, game) -> {
    String needle = text.toLowerCase(Locale.ROOT);
    return contains(game.getTitle(), needle) || contains(game.getHost(), needle) || contains(game.getMapFolderName(), needle);
  };
  /**
   * Off lets every game through; on keeps only games without a password.
   */
  static final BiPredicate<Boolean, GameBean> HIDE_PRIVATE = (selected, game) -> !selected || !game.isPasswordProtected();
  /**
   * A game with null or empty sim mods counts as unmodded.
   */
  static final BiPredicate<Boolean, GameBean> HIDE_MODDED = (selected, game) -> !selected
      || game.getSimMods() == null || game.getSimMods().isEmpty();
  /**
   * A game passes only if its featured mod is checked, so unchecking every box hides all games.
   */
  static final BiPredicate<List<String>, GameBean> FEATURED_MOD = (mods, game) -> mods.contains(game.getFeaturedMod());
  static final BiPredicate<Range, GameBean> PLAYERS = (range, game) -> range.contains(game.getNumActivePlayers());
  /**
   * A game is hidden if its title contains any listed word. For example, the word "Noob" hides the
   * title "no noobs", since both are lowercased before matching.
   */
  static final BiPredicate<List<String>, GameBean> HIDDEN_WORDS = (words, game) -> words.stream()
      .noneMatch(word -> contains(game.getTitle(), word.toLowerCase(Locale.ROOT)));

  private final I18n i18n;

  public CustomGamesFilterController(UiService uiService, I18n i18n) {
    super(uiService);
    this.i18n = i18n;
  }

  private static boolean contains(String value, String lowerCaseNeedle) {
    return value != null && value.toLowerCase(Locale.ROOT).contains(lowerCaseNeedle);
  }

  @Override
  protected void build() {
    FilterTextFieldController<GameBean> text = addFilter("theme/filter/textfield_filter.fxml");
    text.setPromptText(i18n.get("game.filter.search"));
    text.setFilter(TEXT);

    FilterCheckboxController<GameBean> hidePrivate = addFilter("theme/filter/checkbox_filter.fxml");
    hidePrivate.setText(i18n.get("game.filter.hidePrivate"));
    hidePrivate.setFilter(HIDE_PRIVATE);

    FilterCheckboxController<GameBean> hideModded = addFilter("theme/filter/checkbox_filter.fxml");
    hideModded.setText(i18n.get("game.filter.hideModded"));
    hideModded.setFilter(HIDE_MODDED);

    FilterMultiCheckboxController<String, GameBean> featuredMod = addFilter("theme/filter/multicheckbox_filter.fxml");
    featuredMod.setText(i18n.get("game.filter.featuredMod"));
    featuredMod.setItems(FEATURED_MODS);
    featuredMod.setFilter(FEATURED_MOD);

    RangeSliderFilterController<GameBean> players = addFilter("theme/filter/range_slider_filter.fxml");
    players.setText(i18n.get("game.filter.players"));
    // The players range runs from 0 to 16 active players.
    players.setMinMax(0, 16);
    players.setFilter(PLAYERS);

    MutableListFilterController<GameBean> hiddenWords = addFilter("theme/filter/mutable_list_filter.fxml");
    hiddenWords.setText(i18n.get("game.filter.hiddenWords"));
    hiddenWords.setFilter(HIDDEN_WORDS);
  }
}
