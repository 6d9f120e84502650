/*
 * Renders one toast from a TransientNotification and removes its own node when dismissed. A
 * primary click runs the notification's action callback and then dismisses; the close button only
 * dismisses. Dismissal works on whatever Pane holds the node, so the controller needs no reference
 * to its container.
 */
package com.alnofen.client.notification;

import com.alnofen.client.fx.Controller;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** One toast: title, text and image; a click runs the notification's action, the close button dismisses it. */
@Component
@Scope("prototype")
public class TransientNotificationController implements Controller<StackPane> {

  public StackPane transientNotificationRoot;
  public ImageView imageView;
  public Label titleLabel;
  public Label messageLabel;

  private TransientNotification notification;

  public void setNotification(TransientNotification notification) {
    this.notification = notification;
    titleLabel.setText(notification.getTitle());
    messageLabel.setText(notification.getText());
    imageView.setImage(notification.getImage());
    // With no image, the view is hidden and unmanaged, so the text takes the freed width.
    imageView.setVisible(notification.getImage() != null);
    imageView.setManaged(notification.getImage() != null);
    if (notification.getStyleClass() != null) {
      // The extra style class is optional and lets a notification restyle its own toast.
      transientNotificationRoot.getStyleClass().add(notification.getStyleClass());
    }
  }

  /** Removes the toast from the column or tray that shows it. */
  public void dismiss() {
    // Does nothing when the node has no parent or the parent is not a Pane, so calling it twice is
    // harmless.
    if (transientNotificationRoot.getParent() instanceof Pane parent) {
      parent.getChildren().remove(transientNotificationRoot);
    }
  }

  public void onCloseButtonClicked() {
    dismiss();
  }

  public void onClicked(MouseEvent event) {
    // Right and middle clicks are ignored and leave the toast open.
    if (event.getButton() != MouseButton.PRIMARY) {
      return;
    }
    if (notification != null && notification.getActionCallback() != null) {
      // The callback gets the mouse event and runs before dismissal; a toast without a callback
      // just closes.
      notification.getActionCallback().call(event);
    }
    dismiss();
  }

  @Override
  public StackPane getRoot() {
    return transientNotificationRoot;
  }
}
