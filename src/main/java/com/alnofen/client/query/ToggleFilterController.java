/*
 * Backs a check-box filter. setToggleFilter and setCheckBox must be called before initialize,
 * which reports each tick or untick as a query change. While the box is ticked, getCondition
 * yields one equality on the property with the configured value.
 */
package com.alnofen.client.query;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.List;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import lombok.Setter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** When ticked, adds "property==value". */
@Component
@Scope("prototype")
public class ToggleFilterController extends AbstractFilterNodeController {

  @FXML
  public Label title;
  private GridPane toggleFilter;
  private CheckBox checkBox;
  @Setter
  private String value = "true";

  public void setToggleFilter(GridPane toggleFilter) {
    this.toggleFilter = toggleFilter;
  }

  public void setCheckBox(CheckBox checkBox) {
    this.checkBox = checkBox;
  }

  @Override
  public void initialize() {
    checkBox.selectedProperty().addListener(this::queryChanged);
  }

  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  public Optional<List<Condition>> getCondition() {
    if (!checkBox.isSelected()) {
      return Optional.empty();
    }
    return Optional.of(List.of(qBuilder().string(getPropertyName()).eq(value)));
  }

  @Override
  public void setTitle(String title) {
    this.title.setText(title);
  }

  @Override
  public void clear() {
    // Unticking also fires the listener, so clearing a ticked box reports a query change.
    checkBox.setSelected(false);
  }

  @Override
  public Node getRoot() {
    return toggleFilter;
  }
}
