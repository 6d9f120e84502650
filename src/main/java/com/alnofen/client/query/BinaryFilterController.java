/*
 * Turns two check boxes into an equality condition on the property. Listeners fire on any tick
 * change, and getCondition reads both boxes when asked. The setters must run before initialize and
 * setOptions, since those two methods use the boxes.
 */
package com.alnofen.client.query;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.List;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Two exclusive-ish choices, both ticked by default. With both (or neither) ticked nothing is
 * filtered; with one ticked, "property==thatValue".
 */
@Component
@Scope("prototype")
public class BinaryFilterController extends AbstractFilterNodeController {

  private HBox binaryFilter;
  private CheckBox firstCheckBox;
  private CheckBox secondCheckBox;
  private String firstValue;
  private String secondValue;

  public void setBinaryFilter(HBox binaryFilter) {
    this.binaryFilter = binaryFilter;
  }

  public void setFirstCheckBox(CheckBox firstCheckBox) {
    this.firstCheckBox = firstCheckBox;
  }

  public void setSecondCheckBox(CheckBox secondCheckBox) {
    this.secondCheckBox = secondCheckBox;
  }

  @Override
  public void initialize() {
    firstCheckBox.selectedProperty().addListener(this::queryChanged);
    secondCheckBox.selectedProperty().addListener(this::queryChanged);
  }

  public void setOptions(String firstLabel, String firstValue, String secondLabel, String secondValue) {
    firstCheckBox.setText(firstLabel);
    secondCheckBox.setText(secondLabel);
    this.firstValue = firstValue;
    this.secondValue = secondValue;
  }

  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  public Optional<List<Condition>> getCondition() {
    // Equal states mean both or neither box is ticked, so nothing is singled out and no condition
    // is sent.
    if (firstCheckBox.isSelected() == secondCheckBox.isSelected()) {
      return Optional.empty();
    }
    // For example, with only the second box ticked and secondValue "false", the condition is
    // property==false.
    String value = firstCheckBox.isSelected() ? firstValue : secondValue;
    return Optional.of(List.of(qBuilder().string(getPropertyName()).eq(value)));
  }

  @Override
  public void setTitle(String title) {
    // The title goes to the accessible text of the row, not to a visible label.
    binaryFilter.setAccessibleText(title);
  }

  @Override
  public void clear() {
    // Both boxes ticked is the unfiltered state, which getCondition reads as no condition.
    firstCheckBox.setSelected(true);
    secondCheckBox.setSelected(true);
  }

  @Override
  public Node getRoot() {
    return binaryFilter;
  }
}
