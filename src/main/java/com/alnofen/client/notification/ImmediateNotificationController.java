/*
 * Fills a dialog body from an ImmediateNotification: setNotification shows the text, reveals the
 * error section only when a throwable is present, and appends a row of action buttons. Closing is
 * not done here. A button whose action is not OK_STAY runs the listener given to setCloseListener,
 * so the dialog's owner must set that listener before the user clicks.
 */
package com.alnofen.client.notification;

import com.alnofen.client.fx.Controller;
import java.io.PrintWriter;
import java.io.StringWriter;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Content of an immediate notification's dialog: the text, the error's stack trace if there is one,
 * and a button per action. Its builder may create it with {@code new}, so it has no dependencies.
 */
@Component
@Scope("prototype")
public class ImmediateNotificationController implements Controller<VBox> {

  public VBox immediateNotificationRoot;
  public Label notificationText;
  public TitledPane exceptionArea;
  public TextArea exceptionTextArea;
  public Label helpText;
  public Label versionText;

  /**
   * Starts as a no-op, so the buttons work even when no listener has been set.
   */
  private Runnable closeListener = () -> {};

  @Override
  public void initialize() {
    // Hidden parts give up their layout space, so a plain notification leaves no gap where the
    // error section would be.
    exceptionArea.managedProperty().bind(exceptionArea.visibleProperty());
    helpText.managedProperty().bind(helpText.visibleProperty());
    versionText.managedProperty().bind(versionText.visibleProperty());
  }

  public void setNotification(ImmediateNotification notification) {
    notificationText.setText(notification.getText());
    Throwable throwable = notification.getThrowable();
    boolean hasError = throwable != null;
    exceptionArea.setVisible(hasError);
    helpText.setVisible(hasError);
    versionText.setVisible(hasError);
    if (hasError) {
      StringWriter stackTrace = new StringWriter();
      // The full trace, causes included, is written into a string for the text area.
      throwable.printStackTrace(new PrintWriter(stackTrace));
      exceptionTextArea.setText(stackTrace.toString());
      Package clientPackage = ImmediateNotificationController.class.getPackage();
      // The version comes from the package manifest. It is null when the classes run without that
      // manifest entry, and the label then stays empty.
      versionText.setText(clientPackage.getImplementationVersion() == null ? "" : clientPackage.getImplementationVersion());
    }
    // Without actions, no button row is added at all; each call appends a new row to the root.
    if (!notification.getActions().isEmpty()) {
      HBox buttons = new HBox(10);
      buttons.getStyleClass().add("notification-actions");
      for (Action action : notification.getActions()) {
        Button button = new Button(action.getTitle());
        button.setOnAction(event -> {
          action.call(event);
          // The action runs first, so its callback happens before the dialog closes.
          if (action.getType() != Action.Type.OK_STAY) {
            closeListener.run();
          }
        });
        buttons.getChildren().add(button);
      }
      immediateNotificationRoot.getChildren().add(buttons);
    }
  }

  /** Called when an action closes the notification. */
  public void setCloseListener(Runnable closeListener) {
    this.closeListener = closeListener;
  }

  @Override
  public VBox getRoot() {
    return immediateNotificationRoot;
  }
}
