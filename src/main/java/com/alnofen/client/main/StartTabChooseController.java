/*
 * Fills the combo box with the start views the moderator service allows, shows each by its
 * translated title and preselects the first. The public root and combo box fields must be set
 * before initialize runs. The allowed list and the texts are read only once, in initialize, so
 * later changes to rights or language don't reach this combo box.
 */
package com.alnofen.client.main;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.main.event.NavigationItem;
import com.alnofen.client.moderator.ModeratorService;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;
import lombok.RequiredArgsConstructor;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** Lets the user pick the view the main window opens on, among the views the user may open. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class StartTabChooseController implements Controller<HBox> {

  private final ModeratorService moderatorService;
  private final I18n i18n;

  public HBox root;
  public ComboBox<NavigationItem> tabItemChoiceBox;

  @Override
  public void initialize() {
    // The display text comes from the item's i18n key, and a null item, as with no selection,
    // shows as an empty string.
    tabItemChoiceBox.setConverter(new StringConverter<>() {
      @Override
      public String toString(NavigationItem item) {
        return item == null ? "" : i18n.get(item.getI18nKey());
      }

      @Override
      public NavigationItem fromString(String string) {
        // Typed text can't be turned back into an item, so this holds only while the combo box
        // stays non-editable.
        throw new UnsupportedOperationException("Not editable");
      }
    });
    tabItemChoiceBox.getItems().setAll(moderatorService.allowedStartNavigationItems());
    // If the allowed list is empty, selectFirst leaves nothing selected.
    tabItemChoiceBox.getSelectionModel().selectFirst();
  }

  @Override
  public HBox getRoot() {
    return root;
  }
}
