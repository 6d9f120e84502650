/*
 * Holds the API property name and the listeners registered by whoever assembles the query, and
 * gives subclasses queryChanged to call when their input changes and qBuilder to start each
 * condition.
 */
package com.alnofen.client.query;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;

import lombok.Getter;
import lombok.Setter;

/**
 * Shared part of the filter nodes: the API property that the node filters on and the listeners
 * that are told when the node's input changes.
 */
public abstract class AbstractFilterNodeController implements FilterNodeController {

  /**
   * Listeners are kept in the order added, and one added twice is told twice.
   */
  private final List<InvalidationListener> queryListeners = new ArrayList<>();
  @Getter
  @Setter
  private String propertyName;

  @Override
  public void addQueryListener(InvalidationListener queryListener) {
    queryListeners.add(queryListener);
  }

  /** Tells every query listener that the condition of this node changed. */
  protected void queryChanged(Observable source) {
    queryListeners.forEach(listener -> listener.invalidated(source));
  }

  @SuppressWarnings("rawtypes")
  protected static QBuilder qBuilder() {
    return new QBuilder();
  }
}
