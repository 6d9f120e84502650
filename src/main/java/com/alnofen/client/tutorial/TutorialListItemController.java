/*
 * Holds the nodes of one tutorial entry in the overview: a grid root returned by getRoot, an
 * image, an ordinal label and a title label. It has no logic, and its public fields are injected
 * by FXML loading.
 */
package com.alnofen.client.tutorial;

import com.alnofen.client.fx.Controller;

import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * A tutorial in the overview: its picture, number and title.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class TutorialListItemController implements Controller<GridPane> {

  public GridPane root;
  public ImageView imageView;
  public Label titleLabel;
  public Label ordinalLabel;

  @Override
  public GridPane getRoot() {
    return root;
  }
}
