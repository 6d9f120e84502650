/*
 * Each cell loads the icon-button view once in its constructor and reuses that controller for
 * every item it shows. updateItem passes the controller and item to the configurer, then shows the
 * root node; empty cells show nothing.
 */
package com.alnofen.client.fx;

import com.alnofen.client.theme.UiService;
import javafx.scene.control.ListCell;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import java.util.function.Consumer;

/** A list cell built from the icon-button cell view; the configurer fills it for each item. */
public class IconButtonListCell<T> extends ListCell<T> {

  private final Consumer<IconButtonListCellControllerAndItem<T>> configurer;
  private final IconButtonListCellController controller;

  public IconButtonListCell(Consumer<IconButtonListCellControllerAndItem<T>> configurer, UiService uiService) {
    this.configurer = configurer;
    this.controller = uiService.loadFxml("theme/iconButtonListCell.fxml");
  }

  @Override
  protected void updateItem(T item, boolean empty) {
    super.updateItem(item, empty);
    setText(null);
    if (empty || item == null) {
      setGraphic(null);
      return;
    }
    // The same nodes serve every item, so the configurer must set all their state each time or an
    // earlier item's text and handlers remain.
    configurer.accept(new IconButtonListCellControllerAndItem<>(controller, item));
    setGraphic(controller.getRoot());
  }

  /** The cell's controller together with the item it shows. */
  @Getter
  @RequiredArgsConstructor
  public static class IconButtonListCellControllerAndItem<T> {
    private final IconButtonListCellController iconButtonListCellController;
    private final T item;
  }
}
