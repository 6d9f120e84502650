/*
 * Backs a numeric range filter whose popup menu holds a RangeSlider and two text fields for its
 * low and high thumbs. The slider is the single source of truth: moving a thumb rewrites the
 * matching field, and pressing Enter in a field moves the thumb. The four setters must be called
 * before initialize, which wires these listeners. setRange sets the bounds and resets the
 * selection to the whole span.
 */
package com.alnofen.client.query;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;

import org.controlsfx.control.RangeSlider;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A numeric range: "property=ge=low;property=le=high". A bound left at the slider's end sends no
 * condition, so open ranges match everything beyond it.
 */
@Component
@Scope("prototype")
public class RangeFilterController extends AbstractFilterNodeController {

  private MenuButton menu;
  private RangeSlider rangeSlider;
  private TextField lowValue;
  private TextField highValue;
  private String title;

  public void setMenu(MenuButton menu) {
    this.menu = menu;
  }

  public void setRangeSlider(RangeSlider rangeSlider) {
    this.rangeSlider = rangeSlider;
  }

  public void setLowValue(TextField lowValue) {
    this.lowValue = lowValue;
  }

  public void setHighValue(TextField highValue) {
    this.highValue = highValue;
  }

  @Override
  public void initialize() {
    rangeSlider.lowValueProperty().addListener((obs, old, value) -> {
      // Values are shown rounded, so a thumb at 12.6 reads 13.
      lowValue.setText(String.valueOf(Math.round(value.doubleValue())));
      queryChanged(obs);
    });
    rangeSlider.highValueProperty().addListener((obs, old, value) -> {
      highValue.setText(String.valueOf(Math.round(value.doubleValue())));
      queryChanged(obs);
    });
    // Typed text takes effect only on Enter.
    lowValue.setOnAction(event -> parseInto(lowValue, true));
    highValue.setOnAction(event -> parseInto(highValue, false));
  }

  private void parseInto(TextField field, boolean low) {
    try {
      double value = Double.parseDouble(field.getText().strip());
      if (low) {
        rangeSlider.setLowValue(value);
      } else {
        rangeSlider.setHighValue(value);
      }
    } catch (NumberFormatException e) {
      // Text that is not a number, blank input included, is replaced by the thumb's current
      // rounded value.
      field.setText(String.valueOf(Math.round(low ? rangeSlider.getLowValue() : rangeSlider.getHighValue())));
    }
  }

  /** Sets the slider's bounds and selects the whole range. */
  public void setRange(double min, double max) {
    rangeSlider.setMin(min);
    rangeSlider.setMax(max);
    clear();
  }

  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  public Optional<List<Condition>> getCondition() {
    List<Condition> conditions = new ArrayList<>();
    // Thumbs and bounds are both rounded before comparing, so with bounds 0 to 100 and thumbs at
    // 0.3 and 80, only the upper condition le 80 is sent.
    long low = Math.round(rangeSlider.getLowValue());
    long high = Math.round(rangeSlider.getHighValue());
    if (low > Math.round(rangeSlider.getMin())) {
      conditions.add(qBuilder().intNum(getPropertyName()).gte((int) low));
    }
    if (high < Math.round(rangeSlider.getMax())) {
      conditions.add(qBuilder().intNum(getPropertyName()).lte((int) high));
    }
    // Empty when both thumbs sit at the ends, so an untouched range adds no condition.
    return conditions.isEmpty() ? Optional.empty() : Optional.of(conditions);
  }

  @Override
  public void setTitle(String title) {
    this.title = title;
    menu.setText(title);
  }

  @Override
  public void clear() {
    // Moving the thumbs also fires the slider listeners, which refresh the fields and report a
    // query change.
    rangeSlider.setLowValue(rangeSlider.getMin());
    rangeSlider.setHighValue(rangeSlider.getMax());
    lowValue.setText(String.valueOf(Math.round(rangeSlider.getMin())));
    highValue.setText(String.valueOf(Math.round(rangeSlider.getMax())));
  }

  @Override
  public Node getRoot() {
    return menu;
  }
}
