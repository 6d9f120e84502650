/*
 * Implements a selection model whose selection is always empty. Every select and clear call does
 * nothing, isSelected is always false and isEmpty is always true. The selected index and item
 * properties it inherits are never set here, so a list using it shows no highlighted row and
 * reports no selection change.
 */
package com.alnofen.client.ui.list;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.MultipleSelectionModel;

/** A list selection model that never selects anything. */
public class NoSelectionModelListView<T> extends MultipleSelectionModel<T> {

  @Override
  public ObservableList<Integer> getSelectedIndices() {
    // Both getters return an empty list from FXCollections rather than a list kept by this model,
    // because there is never anything to hold.
    return FXCollections.emptyObservableList();
  }

  @Override
  public ObservableList<T> getSelectedItems() {
    return FXCollections.emptyObservableList();
  }

  @Override public void selectIndices(int index, int... indices) { }
  @Override public void selectAll() { }
  @Override public void clearAndSelect(int index) { }
  @Override public void select(int index) { }
  @Override public void select(T obj) { }
  @Override public void clearSelection(int index) { }
  @Override public void clearSelection() { }
  @Override public boolean isSelected(int index) { return false; }
  @Override public boolean isEmpty() { return true; }
  @Override public void selectPrevious() { }
  @Override public void selectNext() { }
  @Override public void selectFirst() { }
  @Override public void selectLast() { }
}
