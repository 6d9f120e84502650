/*
 * Tests the login view built by LoginBuilder on the JavaFX application thread. One test shows the
 * view in a real stage, clicks the server host field with a Robot and polls for keyboard focus.
 * The other builds a real LoginController with mocked services and checks that the remembered
 * server choice is applied as soon as the view is built. The onFxThread helper runs each step on
 * the FX thread and waits for it, so steps run strictly in order.
 */
package com.alnofen.client.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.api.TokenService;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.fx.ClientRestartService;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.fx2j.theme.login.LoginBuilder;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.update.ClientConfiguration;
import com.alnofen.client.update.ClientConfiguration.ServerEndpoints;
import com.alnofen.client.update.ClientConfiguration.SocketEndpoint;
import com.alnofen.client.user.UserService;

import java.net.URI;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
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

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.reactive.function.client.WebClient;

/** The login view signs in to the chosen server, and its server settings take what the user clicks and types. */
class LoginViewTest {

  /**
   * Platform.startup throws IllegalStateException if another test already started the toolkit in
   * this JVM.
   */
  @BeforeAll
  static void startToolkit() {
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
  }

  @Test
  void clickOnTheServerHostFieldFocusesIt() throws Exception {
    // The builder still fills the mocked controller's fields with real nodes, and type ->
    // mock(type) mocks every sub-controller it asks for.
    LoginController controller = mock(LoginController.class);
    onFxThread(() -> {
      new LoginBuilder().build(controller, null, ResourceBundle.getBundle("i18n/messages"), type -> mock(type));
      // the sign-in page has loaded
      controller.loginFormPane.setVisible(true);
      // A real, shown stage is needed so that the Robot's click passes through the window system
      // to the scene.
      Stage stage = new Stage();
      stage.setScene(new Scene(controller.loginRoot, 1000, 720));
      stage.show();
    });
    // This runs only after the first step has finished, so the stage is already showing when
    // screen bounds are read.
    onFxThread(() -> {
      // Converts the field's local bounds to screen coordinates, which is what the Robot moves in.
      Bounds host = controller.serverHostField.localToScreen(controller.serverHostField.getBoundsInLocal());
      Robot robot = new Robot();
      robot.mouseMove(host.getCenterX(), host.getCenterY());
      robot.mouseClick(MouseButton.PRIMARY);
    });
    // the click comes back through the window system, a little later
    Node[] focused = new Node[1];
    // Polls up to 50 times at 100 ms, about 5 seconds, until some TextField owns focus; the
    // one-element array lets the lambda store the result.
    for (int i = 0; i < 50 && !(focused[0] instanceof TextField); i++) {
      Thread.sleep(100);
      onFxThread(() -> focused[0] = controller.loginRoot.getScene().getFocusOwner());
    }

    // Focus on any other text field fails here even though the loop ended.
    assertSame(controller.serverHostField, focused[0]);
  }

  @Test
  void theServerChosenLastTimeIsTheOneSignedInTo() throws Exception {
    ClientConfiguration configuration = new ClientConfiguration();
    configuration.setEndpoints(List.of(endpoint("Main", "lobby.main"), endpoint("Test", "lobby.test")));
    Preferences preferences = new Preferences();
    // Index 1 selects the second endpoint, "Test" with lobby host lobby.test.
    preferences.getLogin().setLastServer(1);
    PreferencesService preferencesService = mock(PreferencesService.class);
    when(preferencesService.getPreferences()).thenReturn(preferences);
    // The remote configuration is an already completed future, so the choice can be applied during
    // the build itself.
    when(preferencesService.getRemotePreferencesAsync()).thenReturn(CompletableFuture.completedFuture(configuration));
    TokenService tokenService = mock(TokenService.class);
    when(tokenService.getAuthorizationUri(any(), any())).thenReturn(URI.create("about:blank"));
    ClientProperties clientProperties = new ClientProperties();
    LoginController controller = new LoginController(mock(UserService.class), tokenService, clientProperties,
        preferencesService, mock(CredentialsStoreService.class), mock(PlatformService.class),
        mock(ClientRestartService.class), mock(UiService.class), mock(I18n.class), mock(WebClient.Builder.class));

    // Only building the view happens here; the assertions expect the choice to be applied by that
    // alone.
    onFxThread(() -> new LoginBuilder().build(controller, null, ResourceBundle.getBundle("i18n/messages"), type -> mock(type)));

    assertEquals("Test", controller.selectedServerLabel.getText());
    // The chosen endpoint's lobby host is copied into the client properties.
    assertEquals("lobby.test", clientProperties.getServer().getHost());
  }

  private static ServerEndpoints endpoint(String name, String lobbyHost) {
    SocketEndpoint lobby = new SocketEndpoint();
    lobby.setHost(lobbyHost);
    ServerEndpoints endpoint = new ServerEndpoints();
    endpoint.setName(name);
    endpoint.setLobby(lobby);
    return endpoint;
  }

  /**
   * Fails with a TimeoutException after 10 seconds, and an exception thrown by the action surfaces
   * as an ExecutionException.
   */
  private static void onFxThread(Runnable action) throws Exception {
    FutureTask<Void> task = new FutureTask<>(action, null);
    Platform.runLater(task);
    task.get(10, TimeUnit.SECONDS);
  }
}
