/*
 * Shared contract of the controllers: fields are filled from the view, initialize wires them,
 * getRoot hands out the built node.
 */
package com.alnofen.client.fx;

/**
 * A view controller: the builder of its view stores the nodes in its fields, then calls
 * {@link #initialize()}.
 *
 * @param <ROOT> type of the view's root node
 */
public interface Controller<ROOT> {

  /** Runs once after the builder has filled the controller's fields. */
  default void initialize() {
  }

  ROOT getRoot();
}
