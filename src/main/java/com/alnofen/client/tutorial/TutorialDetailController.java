/*
 * Holds the nodes of the tutorial detail panel: the title, a web view for the description, the map
 * picture with its name, and the launch button. Its fields are public so that FXML loading can
 * inject them. getRoot hands out the BorderPane for whoever places the panel, and initialize
 * starts the panel with the launch button disabled.
 */
package com.alnofen.client.tutorial;

import com.alnofen.client.fx.Controller;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * The selected tutorial: title, description, its map and the button that launches it.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class TutorialDetailController implements Controller<BorderPane> {

  /**
   * getRoot returns this field as it is, so the field is null until FXML loading injects it.
   */
  public BorderPane root;
  public VBox mapContainer;
  public ImageView mapImage;
  public Label mapNameLabel;
  public Button launchButton;
  public WebView descriptionWebView;
  public Label titleLabel;

  @Override
  public void initialize() {
    // No tutorial is selected yet, so there is nothing to launch.
    launchButton.setDisable(true);
  }

  /** Launches the selected tutorial; the button stays disabled while none is selected. */
  public void launchReplay() {
  }

  @Override
  public BorderPane getRoot() {
    return root;
  }
}
