/*
 * Draws one star as a fill region laid over a background region and clipped to a fraction of its
 * own width. initialize installs the clip, setFill changes the fraction, and a click is passed on
 * to whatever listener was set from outside.
 */
package com.alnofen.client.vault.review;

import com.alnofen.client.fx.Controller;

import javafx.fxml.FXML;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;

import lombok.Setter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** One star of a rating, filled from 0 (empty) to 1 (full). */
@Component
@Scope("prototype")
public class StarController implements Controller<StackPane> {

  @FXML
  public StackPane starRoot;
  @FXML
  public Region starBackground;
  @FXML
  public Region starFill;

  private final Rectangle fillClip = new Rectangle();
  private double fill;
  @Setter
  private Runnable onClickListener;

  @Override
  public void initialize() {
    fillClip.heightProperty().bind(starFill.heightProperty());
    // The region's width is known only after layout and may change later, so the clip is resized
    // on every width change, not just once here.
    starFill.widthProperty().addListener((obs, old, width) -> updateClip());
    starFill.setClip(fillClip);
    updateClip();
  }

  public void setFill(double fill) {
    // The value is clamped to 0..1 so a caller can pass a rating minus the star's index as is: 1.7
    // fills the star fully and -0.3 leaves it empty.
    this.fill = Math.max(0, Math.min(1, fill));
    updateClip();
  }

  private void updateClip() {
    // A width of 20 with fill 0.4 leaves 8 units of the fill showing.
    fillClip.setWidth(starFill.getWidth() * fill);
  }

  public void onMouseClicked() {
    if (onClickListener != null) {
      onClickListener.run();
    }
  }

  @Override
  public StackPane getRoot() {
    return starRoot;
  }
}
