/*
 * Formats a signed rating change into one label, which stays hidden until the first change is set
 * and carries a style class for the direction of the change.
 */
package com.alnofen.client.game;

import com.alnofen.client.fx.Controller;

import javafx.scene.control.Label;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** Shows a rating change after a game, green when it went up and red when it went down. */
@Component
@Scope("prototype")
public class RatingChangeLabelController implements Controller<Label> {

  public Label ratingChangeLabelRoot;

  @Override
  public void initialize() {
    ratingChangeLabelRoot.setVisible(false);
  }

  public void setRatingChange(int change) {
    // Only positive values get a plus sign, while negatives carry their own minus: 5 shows "+5",
    // -3 shows "-3" and 0 shows "0".
    ratingChangeLabelRoot.setText((change > 0 ? "+" : "") + change);
    // Both classes are removed first so that repeated calls leave exactly one of them; zero counts
    // as positive.
    ratingChangeLabelRoot.getStyleClass().removeAll("positive", "negative");
    ratingChangeLabelRoot.getStyleClass().add(change < 0 ? "negative" : "positive");
    ratingChangeLabelRoot.setVisible(true);
  }

  @Override
  public Label getRoot() {
    return ratingChangeLabelRoot;
  }
}
