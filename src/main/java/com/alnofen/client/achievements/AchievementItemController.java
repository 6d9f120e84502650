/*
 * Holds the nodes of one achievement entry in public fields that nothing in the class sets, and
 * returns the grid as the entry's root. The prototype scope gives each requested entry its own
 * controller instance, so two entries never share these node references.
 */
package com.alnofen.client.achievements;

import com.alnofen.client.fx.Controller;

import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * One achievement: its icon, name, description, points and progress.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class AchievementItemController implements Controller<GridPane> {

  public GridPane achievementItemRoot;
  public Label nameLabel;
  public Label descriptionLabel;
  public Label pointsLabel;
  public ProgressBar progressBar;
  public Label progressLabel;
  public ImageView imageView;

  @Override
  public GridPane getRoot() {
    return achievementItemRoot;
  }
}
