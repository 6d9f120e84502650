/*
 * Renders list items as text plus an optional graphic, both computed from the item by the
 * functions given at construction; updateItem applies them whenever the cell gets an item and
 * clears both for empty rows.
 */
package com.alnofen.client.fx;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ListCell;

import java.util.function.Function;

/** A list cell showing an item as text, with an optional graphic made from the item. */
public class StringListCell<T> extends ListCell<T> {

  private final Function<T, String> textFunction;
  private final Function<T, Node> graphicFunction;

  public StringListCell(Function<T, String> textFunction) {
    this(textFunction, null);
  }

  public StringListCell(Function<T, String> textFunction, Function<T, Node> graphicFunction) {
    this.textFunction = textFunction;
    this.graphicFunction = graphicFunction;
  }

  /** Also aligns the cell's content and adds the style classes to the cell. */
  public StringListCell(Function<T, String> textFunction, Function<T, Node> graphicFunction, Pos alignment,
                        String... styleClasses) {
    this(textFunction, graphicFunction);
    setAlignment(alignment);
    // With no style classes passed, the varargs array is empty and nothing is added.
    getStyleClass().addAll(styleClasses);
  }

  @Override
  protected void updateItem(T item, boolean empty) {
    // The ListCell base call comes first so the cell's item and empty state are current before the
    // text is set.
    super.updateItem(item, empty);
    // Cells are reused across rows, so an empty row or a null item must clear both text and
    // graphic, or the previous row's content would stay.
    if (empty || item == null) {
      setText(null);
      setGraphic(null);
      return;
    }
    setText(textFunction.apply(item));
    setGraphic(graphicFunction == null ? null : graphicFunction.apply(item));
  }
}
