/*
 * Listens for transient notifications and, on the JavaFX thread, puts the toast column in a
 * corner, adds one loaded toast view per notification and starts a timer that dismisses it.
 * initialize must run before any notification is sent, because it is what registers this
 * controller as a listener. The column's alignment is set again for every notification, so the
 * latest notification decides the corner for every toast still showing.
 */
package com.alnofen.client.notification;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.preferences.ToastPosition;
import com.alnofen.client.theme.UiService;
import javafx.animation.PauseTransition;
import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import lombok.RequiredArgsConstructor;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The toast column of the main window: each transient notification shows for a while, then goes. The
 * column sits in the corner the notification names, else in the one the settings name.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class TransientNotificationsController implements Controller<VBox>, OnTransientNotificationListener {

  /**
   * Display time in milliseconds for a notification that gives no duration of its own.
   */
  static final int DEFAULT_DURATION_MS = 5000;

  private final NotificationService notificationService;
  private final UiService uiService;
  private final PreferencesService preferencesService;

  public VBox transientNotificationsRoot;

  @Override
  public void initialize() {
    notificationService.addTransientNotificationListener(this);
  }

  @Override
  public void onTransientNotification(TransientNotification notification) {
    // All scene-graph changes below are queued onto the JavaFX thread, whichever thread sends the
    // notification.
    JavaFxUtil.runLater(() -> {
      ToastPosition position = notification.getPositionOverride() != null ? notification.getPositionOverride()
          : preferencesService.getPreferences().getNotification().getToastPosition();
      // The notification's own position wins over the settings; if both are null, the toasts go
      // bottom right.
      StackPane.setAlignment(transientNotificationsRoot, switch (position == null ? ToastPosition.BOTTOM_RIGHT : position) {
        case TOP_RIGHT -> Pos.TOP_RIGHT;
        case TOP_LEFT -> Pos.TOP_LEFT;
        case BOTTOM_LEFT -> Pos.BOTTOM_LEFT;
        case BOTTOM_RIGHT -> Pos.BOTTOM_RIGHT;
      });
      TransientNotificationController controller = uiService.loadFxml("theme/transient_notification.fxml");
      controller.setNotification(notification);
      transientNotificationsRoot.getChildren().add(controller.getRoot());
      // For example, a null duration gives a 5000 ms pause, and a duration of 2000 gives 2000 ms.
      int durationMs = notification.getDurationMs() == null ? DEFAULT_DURATION_MS : notification.getDurationMs();
      PauseTransition timeout = new PauseTransition(Duration.millis(durationMs));
      // Each toast has its own timer, so toasts shown close together are dismissed one after
      // another in the same order.
      timeout.setOnFinished(event -> controller.dismiss());
      timeout.play();
    });
  }

  @Override
  public VBox getRoot() {
    return transientNotificationsRoot;
  }
}
