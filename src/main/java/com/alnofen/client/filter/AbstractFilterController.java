/*
 * Collects filter controllers into one panel and keeps a combined predicate for the list it
 * filters. build, called from initialize after the FXML fields are set, adds each filter through
 * addFilter, which loads it, shows its node and listens to its predicate. Any change of one
 * filter's predicate rebuilds the panel's predicate and the reset button's state.
 */
package com.alnofen.client.filter;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.theme.UiService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Button;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.VBox;

/**
 * A panel of filters. Subclasses add their filters in {@link #build()}; the panel's predicate is
 * the conjunction of theirs, and "reset all" sets each back to its default.
 */
public abstract class AbstractFilterController<T> implements Controller<SplitPane> {

  protected final UiService uiService;

  public SplitPane root;
  public Button resetAllButton;
  public VBox filtersContent;

  private final List<AbstractFilterNodeController<T, ?>> filters = new ArrayList<>();
  private final ObjectProperty<Predicate<T>> predicate = new SimpleObjectProperty<>(item -> true);

  protected AbstractFilterController(UiService uiService) {
    this.uiService = uiService;
  }

  @Override
  public void initialize() {
    build();
  }

  protected abstract void build();

  public ObjectProperty<Predicate<T>> predicateProperty() {
    return predicate;
  }

  public boolean isAnyFilterActive() {
    return filters.stream().anyMatch(filter -> !filter.hasDefaultValue());
  }

  protected <C extends AbstractFilterNodeController<T, ?>> C addFilter(String fxml) {
    C filter = uiService.loadFxml(fxml);
    filters.add(filter);
    filtersContent.getChildren().add(filter.getRoot());
    // updatePredicate reads every filter's predicate, which keeps this invalidation listener
    // firing on the next change.
    filter.predicateProperty().addListener(observable -> updatePredicate());
    updatePredicate();
    return filter;
  }

  private void updatePredicate() {
    // The predicates are copied now, so the combined one is replaced, not changed, each time; with
    // no filters allMatch is true and all items pass.
    List<Predicate<T>> predicates = filters.stream().map(filter -> filter.predicateProperty().get()).toList();
    predicate.set(item -> predicates.stream().allMatch(filter -> filter.test(item)));
    resetAllButton.setDisable(!isAnyFilterActive());
  }

  public void onResetAllButtonClicked() {
    // Each reset changes that filter's input, whose own listener then rebuilds its predicate and
    // so this panel's.
    filters.forEach(AbstractFilterNodeController::resetFilter);
  }

  @Override
  public SplitPane getRoot() {
    return root;
  }
}
