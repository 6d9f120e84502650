/*
 * Drives sign-in through an OAuth authorization page shown in a WebView. initialize sets up the
 * view, reads the remote client configuration in the background, and then either signs in with the
 * stored refresh token or loads the authorization page. Each page load gets a fresh state and code
 * verifier; the location listener waits for the redirect URI, checks the returned state and passes
 * the code with that verifier to runLogin. While a login runs, loginInProgress keeps page-load
 * events from swapping the progress view back to the form. runLogin saves or clears remembered
 * credentials on success and reloads the page on failure.
 */
package com.alnofen.client.login;

import com.alnofen.client.api.TokenService;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.fx.ClientRestartService;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.LoginPrefs;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.update.ClientConfiguration;
import com.alnofen.client.update.ClientConfiguration.ServerEndpoints;
import com.alnofen.client.update.Version;
import com.alnofen.client.user.UserService;
import com.alnofen.client.util.ConcurrentUtil;

import java.net.URI;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javafx.concurrent.Worker;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.util.StringConverter;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import netscape.javascript.JSObject;

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The login view: the sign-in server's page in a web view, whose redirect with a code signs in;
 * remember-me signs in with the stored refresh token instead. Server choice, the server settings
 * (shown by a triple click on the environment label), the offline-services list and
 * announcements, retry, play offline, forget account.
 */
@Slf4j
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class LoginController implements Controller<VBox> {

  private final UserService userService;
  private final TokenService tokenService;
  private final ClientProperties clientProperties;
  private final PreferencesService preferencesService;
  private final CredentialsStoreService credentialsStoreService;
  private final PlatformService platformService;
  private final ClientRestartService clientRestartService;
  private final UiService uiService;
  private final I18n i18n;
  private final WebClient.Builder webClientBuilder;

  public VBox loginRoot;
  public VBox messagesContainer;
  public Region loginLogo;
  public Label welcomeLabel;
  public VBox errorPane;
  public Label loginErrorLabel;
  public Button downloadUpdateButton;
  public VBox loginProgressPane;
  public Label loginProgressTitleLabel;
  public Label loginWebViewLoadingLabel;
  public VBox loginFormPane;
  public Label selectedServerLabel;
  public Button retryOAuthButton;
  public StackPane loginWebViewContainer;
  public ComboBox<ServerEndpoints> environmentComboBox;
  public Button playOfflineButton;
  public CheckBox rememberMeCheckBox;
  public Button discordButton;
  public ImageView discordImageView;
  public Button telegramButton;
  public ImageView telegramImageView;
  public Button forgetAccountButton;
  public GridPane serverConfigPane;
  public TextField serverHostField;
  public TextField serverPortField;
  public TextField replayServerHostField;
  public TextField replayServerPortField;
  public TextField apiBaseUrlField;
  public TextField oauthBaseUrlField;
  public TextField ircServerHostField;
  public TextField ircServerPortField;
  public TextField oauthRedirectUriField;
  public TextField vaultBaseUrlField;
  public TextField vaultReplayDownloadUrlFormat;
  public TextField newsFeedUrlField;
  public TextField websiteBaseUrlField;
  public TextField forgedAllianceExeUrlField;
  public TextField linksTecHelpDiscordField;
  public TextField linksTecHelpForumField;
  public TextField linksRulesField;
  public TextField linksModerationReportField;
  public TextField linksFacebookField;
  public TextField linksYoutubeField;
  public TextField twitchField;
  public TextField patreonField;
  public TextField twitterField;
  public TextField wikiField;
  public TextField statpingApiRootField;

  private WebView webView;
  /**
   * Both are replaced on every showOAuthPage call; the redirect must carry this exact state, and
   * the code is exchanged with this exact verifier.
   */
  private String state;
  private String codeVerifier;
  /**
   * True from runLogin until its result arrives on the FX thread; page-load and server-selection
   * handlers check it.
   */
  private boolean loginInProgress;
  /** What was typed into the sign-in page's form, kept for remember-me. */
  private CapturedCredentials capturedCredentials;
  /**
   * The saved credentials sign in by themselves only until the first login of this run (the
   * start's remember-me); the login view that a log out brings back waits for the user.
   */
  private static boolean savedCredentialsSubmitted;
  /** Called by the sign-in page's script; held here since the page only keeps a weak reference. */
  private final FormBridge formBridge = new FormBridge();

  /** The sign-in page's form hands what was typed to this object. */
  public class FormBridge {
    public void capture(String username, String password) {
      // Overwrites any earlier capture; the page script passes an empty username when the form has
      // no matching username field.
      capturedCredentials = new CapturedCredentials(username, password);
    }
  }

  @Override
  public VBox getRoot() {
    return loginRoot;
  }

  @Override
  public void initialize() {
    // After this binding only visibility is set on these nodes; a hidden one takes no layout
    // space.
    JavaFxUtil.bindManagedToVisible(errorPane, downloadUpdateButton, loginProgressPane, loginFormPane, serverConfigPane,
        retryOAuthButton, forgetAccountButton);
    errorPane.setVisible(false);
    downloadUpdateButton.setVisible(false);
    serverConfigPane.setVisible(false);
    // The play-offline button is not in the bound list, so visible and managed are both cleared by
    // hand.
    playOfflineButton.setVisible(false);
    playOfflineButton.setManaged(false);

    LoginPrefs loginPrefs = preferencesService.getPreferences().getLogin();
    rememberMeCheckBox.setSelected(loginPrefs.isRememberMe());
    // Every toggle is written to the preferences and stored at once in the background.
    rememberMeCheckBox.selectedProperty().addListener((observable, oldValue, selected) -> {
      loginPrefs.setRememberMe(selected);
      preferencesService.storeInBackground();
    });
    // Shown when either a refresh token or saved credentials exist.
    forgetAccountButton.setVisible(tokenService.hasStoredRefreshToken() || credentialsStoreService.hasSavedCredentials());
    discordButton.setOnAction(event -> openLink("discord"));
    telegramButton.setOnAction(event -> openLink("telegram"));

    environmentComboBox.setConverter(new StringConverter<>() {
      @Override
      public String toString(ServerEndpoints endpoint) {
        return endpoint == null ? "" : endpoint.getName();
      }

      @Override
      public ServerEndpoints fromString(String name) {
        // Text is never turned back into an endpoint; this always yields null.
        return null;
      }
    });
    // The configuration arrives off the FX thread, so it is handled through runLater; a failure is
    // only logged, leaving the server list empty and the login relying on the current client
    // properties.
    preferencesService.getRemotePreferencesAsync()
        .thenAccept(configuration -> JavaFxUtil.runLater(() -> onClientConfiguration(configuration)))
        .exceptionally(throwable -> {
          log.warn("Could not read the remote client configuration", throwable);
          return null;
        });
    // Filled from the current properties now; onServerSelected refills them once a server is
    // chosen.
    fillServerConfigFields();

    // The refresh-token path needs both the preference and a stored token; the sign-in page is
    // then loaded only if that login fails.
    if (loginPrefs.isRememberMe() && tokenService.hasStoredRefreshToken()) {
      showProgress(i18n.get("login.loggingIn"));
      runLogin(userService.loginWithRefreshToken());
    } else {
      showOAuthPage();
    }
  }

  private void onClientConfiguration(ClientConfiguration configuration) {
    List<ServerEndpoints> endpoints = configuration.getEndpoints();
    if (endpoints != null && !endpoints.isEmpty()) {
      // Clamps the stored index into 0..size-1: a stored 5 with three endpoints gives 2, and a
      // negative value gives 0.
      int index = Math.max(0, Math.min(preferencesService.getPreferences().getLogin().getLastServer(), endpoints.size() - 1));
      environmentComboBox.getItems().setAll(endpoints);
      selectedServerLabel.setText(endpoints.get(index).getName());
      environmentComboBox.getSelectionModel().selectedIndexProperty().addListener((observable, oldIndex, newIndex) -> {
        // Ignores a cleared selection (-1) and an unchanged index.
        if (newIndex.intValue() >= 0 && newIndex.intValue() != oldIndex.intValue()) {
          onServerSelected(newIndex.intValue(), endpoints.get(newIndex.intValue()));
        }
      });
      // selected after the listener, so the stored server's endpoints are applied as well
      environmentComboBox.getSelectionModel().select(index);
      // Service status and announcements are fetched only for the server selected at this point,
      // not on later switches.
      if (endpoints.get(index).getStatping() != null) {
        showServiceStatus(endpoints.get(index).getStatping().getApiRoot());
      }
    }
    ClientConfiguration.ReleaseInfo release = configuration.getLatestRelease();
    // Skipped in development mode; both versions lose their prefix and are compared as Maven
    // versions, so a current 1.9.0 against a minimum 1.10.0 counts as too old and shows the error
    // with the download button.
    if (release != null && release.getMinimumVersion() != null && !Version.isDevelopmentMode()
        && new ComparableVersion(Version.removePrefix(Version.getCurrentVersion()))
        .compareTo(new ComparableVersion(Version.removePrefix(release.getMinimumVersion()))) < 0) {
      showError(i18n.get("login.clientTooOld", release.getMinimumVersion()));
      downloadUpdateButton.setVisible(true);
    }
  }

  private void onServerSelected(int index, ServerEndpoints endpoint) {
    // The shared client properties change first, so the refilled fields and a reloaded page use
    // the new endpoint.
    clientProperties.updateFromEndpoint(endpoint);
    preferencesService.getPreferences().getLogin().setLastServer(index);
    preferencesService.storeInBackground();
    selectedServerLabel.setText(endpoint.getName());
    fillServerConfigFields();
    // While a login is running the page is not reloaded, so its progress view stays and no new
    // state or verifier is made.
    if (!loginInProgress) {
      showOAuthPage();
    }
  }

  private void showServiceStatus(String statpingApiRoot) {
    // A null or blank root sends no requests.
    if (statpingApiRoot == null || statpingApiRoot.isBlank()) {
      return;
    }
    WebClient webClient = webClientBuilder.build();
    // The two requests are independent; each one that fails only logs at debug level and adds
    // nothing.
    webClient.get().uri(statpingApiRoot + "/services").retrieve()
        .bodyToFlux(OfflineServicesController.ServiceStatus.class).collectList()
        .subscribe(services -> JavaFxUtil.runLater(() -> {
          OfflineServicesController offlineServices = uiService.loadFxml("theme/login/offline_services.fxml");
          // The view is added only when setServices returns true.
          if (offlineServices.setServices(services)) {
            messagesContainer.getChildren().add(offlineServices.getRoot());
          }
        }), throwable -> log.debug("Could not read the service status", throwable));
    webClient.get().uri(statpingApiRoot + "/messages").retrieve()
        .bodyToFlux(AnnouncementController.Announcement.class)
        .filter(announcement -> announcement.isActive(OffsetDateTime.now()))
        .collectList()
        .subscribe(announcements -> JavaFxUtil.runLater(() -> announcements.forEach(announcement -> {
          AnnouncementController controller = uiService.loadFxml("theme/login/announcement.fxml");
          controller.setAnnouncement(announcement);
          messagesContainer.getChildren().add(controller.getRoot());
        })), throwable -> log.debug("Could not read the announcements", throwable));
  }

  private void fillServerConfigFields() {
    serverHostField.setText(clientProperties.getServer().getHost());
    serverPortField.setText(String.valueOf(clientProperties.getServer().getPort()));
    replayServerHostField.setText(clientProperties.getReplay().getRemoteHost());
    replayServerPortField.setText(String.valueOf(clientProperties.getReplay().getRemotePort()));
    apiBaseUrlField.setText(clientProperties.getApi().getBaseUrl());
    oauthBaseUrlField.setText(clientProperties.getOauth().getBaseUrl());
    oauthRedirectUriField.setText(clientProperties.getOauth().getRedirectUri());
    ircServerHostField.setText(clientProperties.getIrc().getHost());
    ircServerPortField.setText(String.valueOf(clientProperties.getIrc().getPort()));
    vaultBaseUrlField.setText(clientProperties.getVault().getBaseUrl());
    vaultReplayDownloadUrlFormat.setText(clientProperties.getVault().getReplayDownloadUrlFormat());
    newsFeedUrlField.setText(clientProperties.getNews().getFeedUrl());
    websiteBaseUrlField.setText(clientProperties.getWebsite().getBaseUrl());
    forgedAllianceExeUrlField.setText(clientProperties.getForgedAlliance().getGameDownloadUrl());
    // A key missing from the map gives null. These link fields are only shown:
    // applyServerConfigFields does not write them back.
    Map<String, String> links = clientProperties.getLinks();
    linksTecHelpDiscordField.setText(links.get("linksTecHelpDiscord"));
    linksTecHelpForumField.setText(links.get("linksTecHelpForum"));
    linksRulesField.setText(links.get("linksRules"));
    linksModerationReportField.setText(links.get("linksModerationReport"));
    linksFacebookField.setText(links.get("linksFacebook"));
    linksYoutubeField.setText(links.get("linksYoutube"));
    twitchField.setText(links.get("twitch"));
    patreonField.setText(links.get("patreon"));
    twitterField.setText(links.get("twitter"));
    wikiField.setText(links.get("wiki"));
  }

  /** Takes over what the user typed in the server settings, when they are shown. */
  private void applyServerConfigFields() {
    // Nothing is taken over while the pane is hidden, so values typed and then hidden are not
    // applied.
    if (!serverConfigPane.isVisible()) {
      return;
    }
    clientProperties.getServer().setHost(serverHostField.getText());
    // strip tolerates surrounding spaces; non-numeric text throws NumberFormatException here,
    // leaving the later fields unapplied and stopping onRetryOAuthLoginButtonClicked before the
    // page reloads.
    clientProperties.getServer().setPort(Integer.parseInt(serverPortField.getText().strip()));
    clientProperties.getReplay().setRemoteHost(replayServerHostField.getText());
    clientProperties.getReplay().setRemotePort(Integer.parseInt(replayServerPortField.getText().strip()));
    clientProperties.getApi().setBaseUrl(apiBaseUrlField.getText());
    clientProperties.getOauth().setBaseUrl(oauthBaseUrlField.getText());
    clientProperties.getOauth().setRedirectUri(oauthRedirectUriField.getText());
    clientProperties.getIrc().setHost(ircServerHostField.getText());
    clientProperties.getIrc().setPort(Integer.parseInt(ircServerPortField.getText().strip()));
    clientProperties.getVault().setBaseUrl(vaultBaseUrlField.getText());
    clientProperties.getVault().setReplayDownloadUrlFormat(vaultReplayDownloadUrlFormat.getText());
    clientProperties.getNews().setFeedUrl(newsFeedUrlField.getText());
    clientProperties.getWebsite().setBaseUrl(websiteBaseUrlField.getText());
    clientProperties.getForgedAlliance().setGameDownloadUrl(forgedAllianceExeUrlField.getText());
  }

  private void showOAuthPage() {
    // Clears any error first, so callers that want an error shown call showError after this
    // method.
    hideError();
    showProgress(i18n.get("login.oauthLoadingInitial"));
    retryOAuthButton.setVisible(false);
    // The WebView and its two listeners are created once and reused on later calls, so listeners
    // are never added twice.
    if (webView == null) {
      webView = new WebView();
      loginWebViewContainer.getChildren().setAll(webView);
      // The redirect is caught on the location change, before any load of that address completes.
      webView.getEngine().locationProperty().addListener((observable, oldLocation, location) -> onLocation(location));
      webView.getEngine().getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
        // Runs after every successful load while no login is running, so pages reached after a
        // failed submit are hooked again too.
        if (newState == Worker.State.SUCCEEDED && !loginInProgress) {
          loginProgressPane.setVisible(false);
          loginFormPane.setVisible(true);
          hookLoginForm();
        } else if (newState == Worker.State.FAILED && !loginInProgress) {
          showError(i18n.get("login.oauth.loadFailed"));
          loginProgressPane.setVisible(false);
          loginFormPane.setVisible(true);
          retryOAuthButton.setVisible(true);
        }
      });
    }
    state = UUID.randomUUID().toString();
    codeVerifier = tokenService.newCodeVerifier();
    // The verifier passed here is the one onLocation later sends with the code, so the two stay
    // paired.
    webView.getEngine().load(tokenService.getAuthorizationUri(state, codeVerifier).toString());
  }

  /**
   * Lets the page's login form report what is typed on submit; with remember-me and saved
   * credentials it fills the form and submits it once.
   */
  private void hookLoginForm() {
    ((JSObject) webView.getEngine().executeScript("window")).setMember("gafLogin", formBridge);
    // The script returns true only when a password input inside a form exists; its submit listener
    // hands the username value (or an empty string) and the password to the bridge.
    Object hooked = webView.getEngine().executeScript("""
        (function() {
          var password = document.querySelector('input[type=password]');
          if (!password || !password.form) return false;
          var username = password.form.querySelector('input[name=username], input[type=email], input[type=text]');
          password.form.addEventListener('submit', function() { gafLogin.capture(username ? username.value : '', password.value); });
          return true;
        })()""");
    Optional<SavedCredentials> saved = credentialsStoreService.getSavedCredentials();
    // Auto-submit needs a hooked form, remember-me ticked, saved credentials and no earlier submit
    // in this run; the flag is set before submitting so a page reloaded after a rejected password
    // does not submit again.
    if (Boolean.TRUE.equals(hooked) && rememberMeCheckBox.isSelected() && saved.isPresent() && !savedCredentialsSubmitted) {
      savedCredentialsSubmitted = true;
      // Filled here because calling the form's submit method directly does not fire the submit
      // event, so the bridge never captures these values.
      capturedCredentials = new CapturedCredentials(saved.get().username(), saved.get().password());
      JSObject window = (JSObject) webView.getEngine().executeScript("window");
      // Passed as window members instead of text inside the script, so quotes or other characters
      // in the values cannot change the script.
      window.setMember("gafSavedUsername", saved.get().username());
      window.setMember("gafSavedPassword", saved.get().password());
      // The password member is deleted from window after filling; the username member stays.
      webView.getEngine().executeScript("""
          (function() {
            var password = document.querySelector('input[type=password]');
            var username = password.form.querySelector('input[name=username], input[type=email], input[type=text]');
            if (username) username.value = gafSavedUsername;
            password.value = gafSavedPassword;
            delete window.gafSavedPassword;
            HTMLFormElement.prototype.submit.call(password.form);
          })()""");
    }
  }

  private void onLocation(String location) {
    String redirectUri = clientProperties.getOauth().getRedirectUri();
    // Any other address, and a null location or redirect URI, leaves the page alone.
    if (location == null || redirectUri == null || !location.startsWith(redirectUri)) {
      return;
    }
    // Cancelled so the WebView does not go on to load the redirect target.
    webView.getEngine().getLoadWorker().cancel();
    UriComponents redirect = UriComponentsBuilder.fromUri(URI.create(location)).build();
    String code = redirect.getQueryParams().getFirst("code");
    String error = redirect.getQueryParams().getFirst("error");
    // A state that differs from the one sent, or a missing code, reloads the page with a new
    // state; the error is shown afterwards because showOAuthPage hides it.
    if (!state.equals(redirect.getQueryParams().getFirst("state")) || code == null) {
      log.warn("Sign-in redirect without a valid code: {}", error);
      showOAuthPage();
      showError(i18n.get("login.failed"));
      return;
    }
    showProgress(i18n.get("login.loggingIn"));
    // The code is exchanged with the verifier from the same showOAuthPage call that produced the
    // state.
    runLogin(userService.login(code, codeVerifier));
  }

  private void runLogin(CompletableFuture<Void> login) {
    loginInProgress = true;
    // The result is handled on the FX thread, where the flag is cleared again.
    login.whenComplete((ignored, throwable) -> JavaFxUtil.runLater(() -> {
      loginInProgress = false;
      if (throwable == null) {
        // After any successful login, saved credentials no longer auto-submit for the rest of this
        // run.
        savedCredentialsSubmitted = true;
        // With remember-me, captured credentials are saved; without it, existing saved credentials
        // are cleared; a refresh-token login with remember-me on captures nothing and changes
        // nothing.
        if (capturedCredentials != null && rememberMeCheckBox.isSelected()) {
          credentialsStoreService.save(capturedCredentials.username(), capturedCredentials.password());
        } else if (!rememberMeCheckBox.isSelected() && credentialsStoreService.hasSavedCredentials()) {
          credentialsStoreService.clear();
        }
        capturedCredentials = null;
        return;
      }
      // Unwraps a CompletionException so the failure checks below see the real cause.
      Throwable cause = ConcurrentUtil.unwrapIfCompletionException(throwable);
      log.warn("Login failed", cause);
      // The page reloads before the error is set, because showOAuthPage hides the error pane.
      showOAuthPage();
      // When the kept token is to be discarded, no message is shown; the user sees the plain
      // sign-in page.
      if (LoginFailureMessages.shouldDiscardRefreshToken(cause)) {
        // The kept sign-in is no longer valid: the user signs in on the page again.
        tokenService.invalidateToken();
      } else {
        showError(LoginFailureMessages.message(cause, i18n));
      }
    }));
  }

  private void showProgress(String stage) {
    // The progress pane replaces the form; the page-load listener switches back when a load ends
    // and no login is running.
    loginWebViewLoadingLabel.setText(stage);
    loginProgressPane.setVisible(true);
    loginFormPane.setVisible(false);
  }

  private void showError(String message) {
    loginErrorLabel.setText(message);
    errorPane.setVisible(true);
  }

  private void hideError() {
    errorPane.setVisible(false);
  }

  private void openLink(String name) {
    String url = clientProperties.getLinks().get(name);
    // A missing or blank link does nothing.
    if (url != null && !url.isBlank()) {
      platformService.showDocument(url);
    }
  }

  public void onDownloadUpdateButtonClicked() {
    platformService.showDocument(clientProperties.getWebsite().getBaseUrl());
  }

  public void onRetryOAuthLoginButtonClicked() {
    // Typed settings take effect first, so onLocation compares against a newly typed redirect URI.
    applyServerConfigFields();
    showOAuthPage();
  }

  public void onPlayOfflineButtonClicked() {
    log.info("Playing offline is not offered by this client");
  }

  public void onRestartClientButtonClicked() {
    clientRestartService.restartAndExit();
  }

  public void onForgetAccountButtonClicked() {
    // Removes both stored ways of signing in, then shows a fresh sign-in page.
    tokenService.invalidateToken();
    credentialsStoreService.clear();
    forgetAccountButton.setVisible(false);
    showOAuthPage();
  }

  /** A triple click on the environment label shows or hides the server settings. */
  public void onMouseClicked(MouseEvent event) {
    // Only a click count of exactly 3 toggles, so a fourth rapid click does not toggle back.
    if (event.getClickCount() == 3) {
      serverConfigPane.setVisible(!serverConfigPane.isVisible());
    }
  }
}
