/*
 * Backs a free-text filter whose TextField is created here and placed into a VBox given through
 * setTextBox, which must happen before initialize. Each edit is reported as a query change.
 * getCondition turns the trimmed text into a single equality condition.
 */
package com.alnofen.client.query;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.List;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import lombok.Setter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** A free text filter: "property==*text*", or "property==text" when exact. */
@Component
@Scope("prototype")
public class TextFilterController extends AbstractFilterNodeController {

  private final TextField textField = new TextField();
  private VBox textBox;
  @Setter
  private boolean exact;

  public void setTextBox(VBox textBox) {
    this.textBox = textBox;
  }

  @Override
  public void initialize() {
    textBox.getChildren().add(textField);
    textField.textProperty().addListener(this::queryChanged);
  }

  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  public Optional<List<Condition>> getCondition() {
    // Null and whitespace-only text both count as empty and send no condition.
    String text = textField.getText() == null ? "" : textField.getText().strip();
    if (text.isEmpty()) {
      return Optional.empty();
    }
    // Unless exact, the text is wrapped in asterisks, so abc becomes *abc*.
    String value = exact ? text : "*" + text + "*";
    return Optional.of(List.of(qBuilder().string(getPropertyName()).eq(value)));
  }

  @Override
  public void setTitle(String title) {
    textField.setPromptText(title);
  }

  public void setText(String text) {
    textField.setText(text);
  }

  @Override
  public void clear() {
    textField.clear();
  }

  @Override
  public Node getRoot() {
    return textBox;
  }
}
