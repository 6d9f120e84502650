/*
 * Draws one persistent notification as a card and wires its buttons to NotificationService. The
 * close button, or an action that is not OK_STAY, removes the notification from the service's
 * list; the list view then rebuilds, and that is what takes this card off screen.
 */
package com.alnofen.client.notification;

import com.alnofen.client.fx.Controller;
import javafx.css.PseudoClass;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import lombok.RequiredArgsConstructor;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** One card of the notification list: the text, a severity icon, the action buttons and a close button. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class PersistentNotificationController implements Controller<GridPane> {

  private final NotificationService notificationService;

  public GridPane notificationRoot;
  public Label messageLabel;
  public Region icon;
  public HBox actionButtonsContainer;
  public ImageView closeImageView;

  private PersistentNotification notification;

  public void setNotification(PersistentNotification notification) {
    this.notification = notification;
    messageLabel.setText(notification.getText());
    // The severity name in lower case becomes a CSS pseudo-class on the icon, so the stylesheet
    // can pick the icon; for example, WARN turns on :warn.
    icon.pseudoClassStateChanged(PseudoClass.getPseudoClass(notification.getSeverity().name().toLowerCase()), true);
    // Cleared first, so that setting a second notification replaces the buttons instead of adding
    // to them.
    actionButtonsContainer.getChildren().clear();
    for (Action action : notification.getActions()) {
      Button button = new Button(action.getTitle());
      button.setOnAction(event -> {
        action.call(event);
        if (action.getType() != Action.Type.OK_STAY) {
          // The removal is posted to the FX thread, so the card stays until that runs.
          notificationService.removeNotification(notification);
        }
      });
      actionButtonsContainer.getChildren().add(button);
    }
  }

  public void onCloseButtonClicked() {
    // setNotification must have run first, since the card removes the notification it was given.
    notificationService.removeNotification(notification);
  }

  @Override
  public GridPane getRoot() {
    return notificationRoot;
  }
}
