/*
 * Keeps a range slider and two text fields in step and builds the filter's predicate from the
 * slider's low and high values. The slider's value listeners write the numbers into the fields and
 * recompute the predicate; pressing Enter in a field parses it and moves the slider, which fires
 * the same listeners. setMinMax sets the bounds and selects all of them.
 */
package com.alnofen.client.filter;

import java.util.function.BiPredicate;

import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.controlsfx.control.RangeSlider;

/**
 * A filter on a number range chosen with a range slider or typed into its two fields; the full
 * range lets everything pass.
 */
public abstract class AbstractRangeSliderFilterController<T> extends AbstractFilterNodeController<T, MenuButton> {

  public MenuButton root;
  public VBox contentVBox;
  public TextField lowValueTextField;
  public TextField highValueTextField;
  public RangeSlider rangeSlider;

  /**
   * Receives the chosen range and the item; it is asked only while the range is narrower than the
   * full slider.
   */
  private BiPredicate<Range, T> filter = (range, item) -> true;

  /** A chosen range of whole numbers, both ends included. */
  public record Range(int low, int high) {
    public boolean contains(double value) {
      return value >= low && value <= high;
    }
  }

  @Override
  public void initialize() {
    rangeSlider.lowValueProperty().addListener((observable, oldValue, newValue) -> {
      lowValueTextField.setText(String.valueOf(newValue.intValue()));
      updatePredicate();
    });
    rangeSlider.highValueProperty().addListener((observable, oldValue, newValue) -> {
      highValueTextField.setText(String.valueOf(newValue.intValue()));
      updatePredicate();
    });
    lowValueTextField.setOnAction(event -> parse(lowValueTextField).ifPresent(rangeSlider::setLowValue));
    highValueTextField.setOnAction(event -> parse(highValueTextField).ifPresent(rangeSlider::setHighValue));
  }

  private static java.util.Optional<Double> parse(TextField field) {
    try {
      return java.util.Optional.of(Double.parseDouble(field.getText().trim()));
    } catch (NumberFormatException e) {
      // Text that is not a number leaves the slider where it is.
      return java.util.Optional.empty();
    }
  }

  public void setText(String text) {
    root.setText(text);
  }

  public void setMinMax(int min, int max) {
    rangeSlider.setMin(min);
    rangeSlider.setMax(max);
    rangeSlider.setLowValue(min);
    rangeSlider.setHighValue(max);
    // The value listeners fire only on a change, so the fields are written here too in case low or
    // high already had these values.
    lowValueTextField.setText(String.valueOf(min));
    highValueTextField.setText(String.valueOf(max));
  }

  public void setFilter(BiPredicate<Range, T> filter) {
    this.filter = filter;
    updatePredicate();
  }

  @Override
  protected void updatePredicate() {
    if (hasDefaultValue()) {
      setPredicate(item -> true);
      return;
    }
    // The ends are cut to whole numbers: a low of 999.6 and a high of 2000.4 give Range(999,
    // 2000).
    Range range = new Range((int) rangeSlider.getLowValue(), (int) rangeSlider.getHighValue());
    setPredicate(item -> filter.test(range, item));
  }

  @Override
  public boolean hasDefaultValue() {
    // Compared with <= and >= so that a value at or past a bound counts as the full range.
    return rangeSlider.getLowValue() <= rangeSlider.getMin() && rangeSlider.getHighValue() >= rangeSlider.getMax();
  }

  @Override
  public void resetFilter() {
    rangeSlider.setLowValue(rangeSlider.getMin());
    rangeSlider.setHighValue(rangeSlider.getMax());
  }

  @Override
  public MenuButton getRoot() {
    return root;
  }
}
