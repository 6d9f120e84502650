/*
 * Lets the player tick values in a CheckListView and filters items against the ticked ones. Every
 * change to the checked items rebuilds the predicate; with none checked it passes everything
 * without asking the filter function.
 */
package com.alnofen.client.filter;

import java.util.List;
import java.util.function.BiPredicate;

import javafx.collections.ListChangeListener;
import javafx.scene.control.MenuButton;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.controlsfx.control.CheckListView;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** A filter on the values checked in its list; nothing checked lets everything pass. */
@Component
@Scope("prototype")
public class FilterMultiCheckboxController<U, T> extends AbstractFilterNodeController<T, MenuButton> {

  public MenuButton root;
  public VBox contentVBox;
  public CheckListView<U> listView;

  private BiPredicate<List<U>, T> filter = (checked, item) -> true;

  @Override
  public void initialize() {
    listView.getCheckModel().getCheckedItems().addListener((ListChangeListener<U>) change -> updatePredicate());
  }

  public void setText(String text) {
    root.setText(text);
  }

  public void setItems(List<U> items) {
    listView.getItems().setAll(items);
  }

  public void setConverter(StringConverter<U> converter) {
    // Cells bound to the list's item boolean properties keep the ticks in the check model, which
    // the listener in initialize watches, while the converter supplies each value's text.
    listView.setCellFactory(view -> new javafx.scene.control.cell.CheckBoxListCell<>(listView::getItemBooleanProperty, converter));
  }

  public void setFilter(BiPredicate<List<U>, T> filter) {
    this.filter = filter;
    updatePredicate();
  }

  @Override
  protected void updatePredicate() {
    // A copy, so a predicate already handed out keeps the ticks it was built with.
    List<U> checked = List.copyOf(listView.getCheckModel().getCheckedItems());
    setPredicate(checked.isEmpty() ? item -> true : item -> filter.test(checked, item));
  }

  @Override
  public boolean hasDefaultValue() {
    return listView.getCheckModel().getCheckedItems().isEmpty();
  }

  @Override
  public void resetFilter() {
    // Clearing fires the checked-items listener, which sets the pass-all predicate.
    listView.getCheckModel().clearChecks();
  }

  @Override
  public MenuButton getRoot() {
    return root;
  }
}
