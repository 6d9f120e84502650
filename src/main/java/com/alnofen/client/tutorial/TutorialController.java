/*
 * Decides at initialization which part of the tutorial view shows: the overview with the detail
 * panel beside it, or the nothing-to-show notice. The loading spinner is hidden first. The
 * tutorial pane's visibility is then set from whether the overview has children, and the notice
 * takes the opposite value.
 */
package com.alnofen.client.tutorial;

import com.alnofen.client.fx.AbstractViewController;

import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * The tutorials: the overview of categories and tutorials beside the selected one's details, or
 * a notice while there are none.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class TutorialController extends AbstractViewController<StackPane> {

  public StackPane rootPane;
  public VBox loadingSpinner;
  public VBox nothingToShow;
  public HBox tutorialPane;
  public VBox tutorialOverviewPane;
  public TutorialDetailController tutorialDetailController;

  @Override
  public void initialize() {
    // The overview is empty until tutorials are added to it, so the notice shows instead.
    loadingSpinner.setVisible(false);
    tutorialPane.setVisible(!tutorialOverviewPane.getChildren().isEmpty());
    // The notice is derived from the pane's visibility rather than checked on its own. This way
    // exactly one of the two is visible after initialize, and they can never both show or both
    // hide.
    nothingToShow.setVisible(!tutorialPane.isVisible());
  }

  @Override
  public StackPane getRoot() {
    return rootPane;
  }
}
