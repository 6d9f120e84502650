/*
 * Holds the one predicate a filter exposes to its panel, starting as one that passes everything.
 * Subclasses watch their input, call updatePredicate on each change and set a new predicate
 * through setPredicate; resetFilter must bring back the input for which hasDefaultValue is true.
 */
package com.alnofen.client.filter;

import com.alnofen.client.fx.Controller;

import java.util.function.Predicate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

/**
 * One filter of a filter panel. Its predicate follows the filter's input; a filter that holds its
 * default value lets every item pass.
 *
 * @param <T> the type of the filtered items
 */
public abstract class AbstractFilterNodeController<T, N extends Node> implements Controller<N> {

  private final ObjectProperty<Predicate<T>> predicate = new SimpleObjectProperty<>(item -> true);

  public ObjectProperty<Predicate<T>> predicateProperty() {
    return predicate;
  }

  /** Recomputes the predicate from the current input. */
  protected abstract void updatePredicate();

  public abstract boolean hasDefaultValue();

  public abstract void resetFilter();

  protected void setPredicate(Predicate<T> predicate) {
    this.predicate.set(predicate);
  }
}
