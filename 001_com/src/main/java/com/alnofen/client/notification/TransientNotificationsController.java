package com.alnofen.client.notification;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.theme.UiService;
import javafx.animation.PauseTransition;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import lombok.RequiredArgsConstructor;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** The toast column of the main window: each transient notification shows for a while, then goes. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class TransientNotificationsController implements Controller<VBox>, OnTransientNotificationListener {

  static final int DEFAULT_DURATION_MS = 5000;

  private final NotificationService notificationService;
  private final UiService uiService;

  public VBox transientNotificationsRoot;

  @Override
  public void initialize() {
    notificationService.addTransientNotificationListener(this);
  }

  @Override
  public void onTransientNotification(TransientNotification notification) {
    JavaFxUtil.runLater(() -> {
      TransientNotificationController controller = uiService.loadFxml("theme/transient_notification.fxml");
      controller.setNotification(notification);
      transientNotificationsRoot.getChildren().add(controller.getRoot());
      int durationMs = notification.getDurationMs() == null ? DEFAULT_DURATION_MS : notification.getDurationMs();
      PauseTransition timeout = new PauseTransition(Duration.millis(durationMs));
      timeout.setOnFinished(event -> controller.dismiss());
      timeout.play();
    });
  }

  @Override
  public VBox getRoot() {
    return transientNotificationsRoot;
  }
}
