/*
 * Keeps the main window's notification list in step with NotificationService. Every change to the
 * persistent list rebuilds all cards from scratch, loading a news card for NewsNotification
 * entries and a plain card for the rest. The "no notifications" label is the one fixed child, and
 * it shows only while the list is empty.
 */
package com.alnofen.client.notification;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.theme.UiService;
import javafx.collections.ListChangeListener;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import lombok.RequiredArgsConstructor;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** The main window's notification list: one card per persistent notification, news posts as news cards. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class PersistentNotificationsController implements Controller<VBox> {

  private final NotificationService notificationService;
  private final UiService uiService;

  public VBox persistentNotificationsRoot;
  public Label noNotificationsLabel;

  @Override
  public void initialize() {
    // Bound so that the label takes no space while hidden.
    noNotificationsLabel.managedProperty().bind(noNotificationsLabel.visibleProperty());
    JavaFxUtil.addListener(notificationService.getPersistentNotifications(),
        (ListChangeListener<PersistentNotification>) change -> refresh());
    // Called once directly, since the listener reacts only to changes made after it was added.
    refresh();
  }

  private void refresh() {
    // Drops every card and keeps only the label, so cards of removed notifications vanish without
    // tracking which entries changed.
    persistentNotificationsRoot.getChildren().retainAll(noNotificationsLabel);
    for (PersistentNotification notification : notificationService.getPersistentNotifications()) {
      if (notification instanceof NewsNotification newsNotification) {
        NewsNotificationController controller = uiService.loadFxml("theme/news_notification.fxml");
        controller.setNotification(newsNotification);
        persistentNotificationsRoot.getChildren().add(controller.getRoot());
      } else {
        PersistentNotificationController controller = uiService.loadFxml("theme/persistent_notification.fxml");
        controller.setNotification(notification);
        persistentNotificationsRoot.getChildren().add(controller.getRoot());
      }
    }
    // Checked after the rebuild, so the label and the cards are never both shown.
    noNotificationsLabel.setVisible(notificationService.getPersistentNotifications().isEmpty());
  }

  @Override
  public VBox getRoot() {
    return persistentNotificationsRoot;
  }
}
