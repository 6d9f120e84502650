/*
 * Keeps the player's words in a ListView and rebuilds the predicate whenever that list changes,
 * whether from onAddItem, a double click or a reset. With no words every item passes; otherwise
 * the filter function gets a copy of the words and the item.
 */
package com.alnofen.client.filter;

import java.util.List;
import java.util.function.BiPredicate;

import javafx.collections.ListChangeListener;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** A filter on a list of words that the player adds; a double click removes a word. */
@Component
@Scope("prototype")
public class MutableListFilterController<T> extends AbstractFilterNodeController<T, MenuButton> {

  public MenuButton root;
  public TextField addItemTextField;
  public ListView<String> listView;

  private BiPredicate<List<String>, T> filter = (words, item) -> true;

  @Override
  public void initialize() {
    listView.getItems().addListener((ListChangeListener<String>) change -> updatePredicate());
    // The custom cell clears its text when empty, so a reused cell shows no stale word.
    listView.setCellFactory(view -> {
      ListCell<String> cell = new ListCell<>() {
        @Override
        protected void updateItem(String item, boolean empty) {
          super.updateItem(item, empty);
          setText(empty ? null : item);
        }
      };
      cell.setOnMouseClicked(event -> {
        // Empty rows have no item, so the isEmpty check keeps a double click on them from removing
        // anything.
        if (event.getClickCount() == 2 && !cell.isEmpty()) {
          listView.getItems().remove(cell.getItem());
        }
      });
      return cell;
    });
  }

  public void setText(String text) {
    root.setText(text);
  }

  public void setFilter(BiPredicate<List<String>, T> filter) {
    this.filter = filter;
    updatePredicate();
  }

  public void onAddItem() {
    String text = addItemTextField.getText() == null ? "" : addItemTextField.getText().trim();
    // Blank input and a word already listed are ignored, e.g. adding " x " when "x" is listed
    // changes nothing; the field is cleared either way.
    if (!text.isEmpty() && !listView.getItems().contains(text)) {
      listView.getItems().add(text);
    }
    addItemTextField.clear();
  }

  @Override
  protected void updatePredicate() {
    List<String> words = List.copyOf(listView.getItems());
    setPredicate(words.isEmpty() ? item -> true : item -> filter.test(words, item));
  }

  @Override
  public boolean hasDefaultValue() {
    return listView.getItems().isEmpty();
  }

  @Override
  public void resetFilter() {
    listView.getItems().clear();
  }

  @Override
  public MenuButton getRoot() {
    return root;
  }
}
