/*
 * Holds the controls of the server-message view as public fields: a WebView for the message, plus
 * a title label and a text area for error details. It has no behaviour beyond returning its root,
 * so all filling happens outside it.
 */
package com.alnofen.client.notification;

import com.alnofen.client.fx.Controller;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** View of a message from the server (theme/server_notification.fxml). */
@Component
@Scope("prototype")
public class ServerNotificationController implements Controller<VBox> {

  public VBox serverNotificationRoot;
  public WebView errorMessageView;
  public Label exceptionAreaTitleLabel;
  public TextArea exceptionTextArea;

  @Override
  public VBox getRoot() {
    return serverNotificationRoot;
  }
}
