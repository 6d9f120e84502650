/*
 * Builds auto-hiding, auto-fixed popups; the image viewer uses the same builder, centres the popup
 * once it is shown and closes it on a click.
 */
package com.alnofen.client.util;

import com.alnofen.client.ui.StageHolder;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Popup;
import javafx.stage.PopupWindow.AnchorLocation;
import javafx.stage.Screen;
import javafx.stage.Window;

/** Popups: a panel anchored to a point, and a large image over a window. */
public final class PopupUtil {

  private PopupUtil() {
  }

  /** A popup holding the node, hidden by a click outside it; its anchor is the given corner. */
  public static Popup createPopup(AnchorLocation anchorLocation, Node content) {
    Popup popup = new Popup();
    // Auto-fix moves the popup back on screen when its anchor would push it over an edge;
    // auto-hide closes it on a click outside.
    popup.setAutoFix(true);
    popup.setAutoHide(true);
    popup.setAnchorLocation(anchorLocation);
    popup.getContent().setAll(content);
    return popup;
  }

  /** Shows the image in a popup over the main window. */
  public static Popup showImagePopup(Image image) {
    return showImagePopup(image, StageHolder.getStage());
  }

  /** Shows the image, scaled to fit the screen, centred in a popup over the window; null without a window. */
  public static Popup showImagePopup(Image image, Window owner) {
    if (image == null || owner == null) {
      return null;
    }
    ImageView imageView = new ImageView(image);
    imageView.setPreserveRatio(true);
    var bounds = Screen.getPrimary().getVisualBounds();
    // Each side is capped at 80% of the primary screen's visual bounds and never exceeds the
    // image's own size, so small images are not enlarged.
    imageView.setFitWidth(Math.min(image.getWidth(), bounds.getWidth() * 0.8));
    // Example: a 3000×2000 image on 1920×1040 visual bounds gets a 1536×832 box; preserving the
    // ratio, the height limits it, so it shows at 1248×832.
    imageView.setFitHeight(Math.min(image.getHeight(), bounds.getHeight() * 0.8));
    Popup popup = createPopup(AnchorLocation.WINDOW_TOP_LEFT, imageView);
    imageView.setOnMouseClicked(event -> popup.hide());
    // The popup's size is only known after it is shown, so centring over the owner happens in the
    // onShown handler.
    popup.setOnShown(event -> {
      popup.setX(owner.getX() + (owner.getWidth() - popup.getWidth()) / 2);
      popup.setY(owner.getY() + (owner.getHeight() - popup.getHeight()) / 2);
    });
    popup.show(owner);
    return popup;
  }
}
