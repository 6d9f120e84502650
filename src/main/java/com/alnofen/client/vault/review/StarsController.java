/*
 * Shows a rating across five star controllers by giving each the part of the value that falls on
 * it. The value lives in one float property. A change to it, whether from setValue, from the
 * property or from a star click, re-renders every star. Clicks change the value only while
 * selectable is on, and setSelectable also toggles a CSS pseudo-class on the row.
 */
package com.alnofen.client.vault.review;

import com.alnofen.client.fx.Controller;

import java.util.List;

import javafx.beans.property.FloatProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.fxml.FXML;
import javafx.scene.layout.HBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Five stars showing a value from 0 to 5 (fractions fill part of a star). When selectable, a click
 * on a star sets the value to that star's number.
 */
@Component
@Scope("prototype")
public class StarsController implements Controller<HBox> {

  @FXML
  public HBox starsRoot;
  @FXML
  public StarController star1Controller;
  @FXML
  public StarController star2Controller;
  @FXML
  public StarController star3Controller;
  @FXML
  public StarController star4Controller;
  @FXML
  public StarController star5Controller;

  private final FloatProperty value = new SimpleFloatProperty();
  private boolean selectable;

  @Override
  public void initialize() {
    List<StarController> stars = stars();
    for (int i = 0; i < stars.size(); i++) {
      int number = i + 1;
      // Each listener captures its star's 1-based number. The selectable flag is checked at click
      // time, so toggling it later takes effect without registering the listeners again.
      stars.get(i).setOnClickListener(() -> {
        if (selectable) {
          value.set(number);
        }
      });
    }
    value.addListener((obs, old, newValue) -> render());
    render();
  }

  private List<StarController> stars() {
    return List.of(star1Controller, star2Controller, star3Controller, star4Controller, star5Controller);
  }

  private void render() {
    List<StarController> stars = stars();
    for (int i = 0; i < stars.size(); i++) {
      // Star i gets the value minus i and clamps it itself. For 3.5 the first three stars fill
      // fully, the fourth fills half and the fifth stays empty.
      stars.get(i).setFill(value.get() - i);
    }
  }

  public void setSelectable(boolean selectable) {
    this.selectable = selectable;
    starsRoot.pseudoClassStateChanged(javafx.css.PseudoClass.getPseudoClass("selectable"), selectable);
  }

  public float getValue() {
    return value.get();
  }

  public void setValue(float value) {
    this.value.set(value);
  }

  public FloatProperty valueProperty() {
    return value;
  }

  @Override
  public HBox getRoot() {
    return starsRoot;
  }
}
