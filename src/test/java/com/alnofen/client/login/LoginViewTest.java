/*
 * Builds the login view with LoginBuilder onto a mocked LoginController, shows it in a real
 * window, and uses the JavaFX Robot to click the centre of the server host field. The click comes
 * back through the window system, so focus is polled on the FX thread until some text field owns
 * it. The test then checks that it is the host field.
 */
package com.alnofen.client.login;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.Mockito.mock;

import com.alnofen.client.fx2j.theme.login.LoginBuilder;

import java.util.ResourceBundle;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** The server settings of the login view take what the user clicks and types. */
class LoginViewTest {

  @Test
  void clickOnTheServerHostFieldFocusesIt() throws Exception {
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
    LoginController controller = mock(LoginController.class);
    onFxThread(() -> {
      // The mocked controller receives the built nodes in its fields, which the test reads
      // afterwards.
      new LoginBuilder().build(controller, null, ResourceBundle.getBundle("i18n/messages"), type -> mock(type));
      // the sign-in page has loaded
      controller.loginFormPane.setVisible(true);
      Stage stage = new Stage();
      stage.setScene(new Scene(controller.loginRoot, 1000, 720));
      stage.show();
    });
    onFxThread(() -> {
      // The Robot moves the real pointer, so the field's local bounds are turned into screen
      // coordinates.
      Bounds host = controller.serverHostField.localToScreen(controller.serverHostField.getBoundsInLocal());
      Robot robot = new Robot();
      robot.mouseMove(host.getCenterX(), host.getCenterY());
      robot.mouseClick(MouseButton.PRIMARY);
    });
    // the click comes back through the window system, a little later
    Node[] focused = new Node[1];
    // Polls at most 50 times, 100 ms apart, about five seconds in all, stopping once any TextField
    // holds focus.
    for (int i = 0; i < 50 && !(focused[0] instanceof TextField); i++) {
      Thread.sleep(100);
      onFxThread(() -> focused[0] = controller.loginRoot.getScene().getFocusOwner());
    }

    assertSame(controller.serverHostField, focused[0]);
  }

  private static void onFxThread(Runnable action) throws Exception {
    // The FutureTask lets the caller wait for the action and see its failure as an
    // ExecutionException; the wait is capped at ten seconds.
    FutureTask<Void> task = new FutureTask<>(action, null);
    Platform.runLater(task);
    task.get(10, TimeUnit.SECONDS);
  }
}
