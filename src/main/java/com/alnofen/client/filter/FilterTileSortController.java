/*
 * Maps a combo box of names to comparators and exposes the one picked; the property changes
 * whenever the selection does.
 */
package com.alnofen.client.filter;

import com.alnofen.client.fx.Controller;

import java.util.Comparator;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** Picks the order of the tiles from named comparators. */
@Component
@Scope("prototype")
public class FilterTileSortController<T> implements Controller<VBox> {

  public VBox root;
  public Label sectionLabel;
  public ComboBox<String> comboBox;

  private final ObjectProperty<Comparator<T>> comparator = new SimpleObjectProperty<>();
  private Map<String, Comparator<T>> comparators = Map.of();

  @Override
  public void initialize() {
    // A value that is no key of the map, such as null, sets a null comparator.
    comboBox.valueProperty().addListener((observable, oldValue, newValue) -> comparator.set(comparators.get(newValue)));
  }

  public ObjectProperty<Comparator<T>> comparatorProperty() {
    return comparator;
  }

  public void setComparators(String sectionTitle, Map<String, Comparator<T>> comparators) {
    // Stored before the items change, since selecting the first one fires the listener, which
    // looks the comparator up in this map.
    this.comparators = comparators;
    sectionLabel.setText(sectionTitle);
    // Names appear in the map's iteration order, so an ordered map fixes the order shown and which
    // comparator is chosen first.
    comboBox.getItems().setAll(comparators.keySet());
    if (!comparators.isEmpty()) {
      comboBox.getSelectionModel().selectFirst();
    }
  }

  @Override
  public VBox getRoot() {
    return root;
  }
}
