/*
 * Builds a cell row with a left and a right label. The left label carries a tooltip that displays
 * only an embedded WebView. The row, both labels and the WebView are stored in
 * DualStringListCellController fields, and only then is initialize called, so it can rely on all
 * four. getRoot returns null before build.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.fx.DualStringListCellController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebView;
import javafx.util.Duration;

public class DualStringListCellEtherealBuilder implements Fx2jBuilder<DualStringListCellController, HBox> {
  private DualStringListCellController controller;

  private HBox root;

  public DualStringListCellController getController() {
    return controller;
  }

  /**
   * Takes the given controller first, then the factory's DualStringListCellController. If both are
   * null the field is untouched, and the first field write in build fails.
   */
  private void setController(DualStringListCellController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
    if(builderProvidedController != null) {
      this.controller = builderProvidedController;
    }
    else if(controllerFactory != null) {
      this.controller = (DualStringListCellController) controllerFactory.apply(DualStringListCellController.class);
    }
  }

  @Override
  public HBox getRoot() {
    return root;
  }

  private void setRoot(HBox root) {
    this.root = root;
  }

  @Override
  public void build(DualStringListCellController builderProvidedController, HBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
    setController(builderProvidedController, controllerFactory);
    HBox root = new HBox();
    controller.root = root;
    root.setId("root");
    // Double.MAX_VALUE as maximum width lets the row stretch to the full width its parent offers.
    root.setMaxWidth(Double.MAX_VALUE);
    root.setSpacing(10.0D);
    root.getStyleClass().add("dual-string-list-cell");
    Label left = new Label();
    controller.left = left;
    left.setId("left");
    left.getStyleClass().add("left-label");
    Tooltip tooltip = new Tooltip();
    // Only the graphic, the WebView, is shown; tooltip text is suppressed.
    tooltip.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    // Parsed durations: the tooltip hides 2 seconds after the pointer leaves, shows after half a
    // second, and disappears after at most 30 seconds.
    tooltip.setHideDelay(Duration.valueOf("2s"));
    tooltip.setShowDelay(Duration.valueOf(".5s"));
    tooltip.setShowDuration(Duration.valueOf("30s"));
    WebView webViewToolTip = new WebView();
    controller.webViewToolTip = webViewToolTip;
    webViewToolTip.setId("webViewToolTip");
    // Preferred size is 250 high by 300 wide.
    webViewToolTip.setPrefHeight(250.0D);
    webViewToolTip.setPrefWidth(300.0D);
    tooltip.setGraphic(webViewToolTip);
    left.setTooltip(tooltip);
    root.getChildren().add(left);
    Label right = new Label();
    controller.right = right;
    right.setId("right");
    right.getStyleClass().add("right-label");
    root.getChildren().add(right);
    setRoot(root);
    controller.initialize();
  }
}
