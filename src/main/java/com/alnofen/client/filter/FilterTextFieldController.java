/*
 * Rebuilds its predicate on every edit of the field, passing the trimmed text and the item to the
 * filter function.
 */
package com.alnofen.client.filter;

import java.util.function.BiPredicate;

import javafx.scene.control.TextField;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** A filter on the text typed into its field; an empty field lets everything pass. */
@Component
@Scope("prototype")
public class FilterTextFieldController<T> extends AbstractFilterNodeController<T, TextField> {

  public TextField root;

  private BiPredicate<String, T> filter = (text, item) -> true;

  @Override
  public void initialize() {
    root.textProperty().addListener(observable -> updatePredicate());
  }

  public void setPromptText(String promptText) {
    root.setPromptText(promptText);
  }

  public void setFilter(BiPredicate<String, T> filter) {
    this.filter = filter;
    updatePredicate();
  }

  @Override
  protected void updatePredicate() {
    // Trimmed first, so a field of only spaces counts as empty and lets all pass, in line with
    // isBlank in hasDefaultValue; " abc " reaches the filter as "abc".
    String text = root.getText() == null ? "" : root.getText().trim();
    setPredicate(text.isEmpty() ? item -> true : item -> filter.test(text, item));
  }

  @Override
  public boolean hasDefaultValue() {
    return root.getText() == null || root.getText().isBlank();
  }

  @Override
  public void resetFilter() {
    // Clearing a non-empty field fires the text listener, which restores the pass-all predicate.
    root.clear();
  }

  @Override
  public TextField getRoot() {
    return root;
  }
}
