/*
 * Embeds a native chat host process in a JavaFX view and runs its lifecycle for the logged-in
 * session. Display and navigation events register the controller on the event bus and schedule
 * starts on the FX executor. In authenticated mode a start takes a session lease and waits for the
 * player's profile to be released. It then launches the host with a protocol whose callbacks are
 * dropped once that lease stops being current or is replaced. Host status changes drive the
 * recovery panel; when the host is ready they also flush queued conversation and room requests and
 * push the current appearance. Logout sets a permanent retired flag, after which every entry point
 * returns early.
 */
package com.alnofen.client.chat.nativechat;

import com.alnofen.client.api.TokenService;
import com.alnofen.client.chat.ChatPlatformSupport;
import com.alnofen.client.chat.InitiatePrivateChatEvent;
import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.main.event.JoinChannelEvent;
import com.alnofen.client.main.event.NavigateEvent;
import com.alnofen.client.main.event.NavigationItem;
import com.alnofen.client.main.event.ShowReplayEvent;
import com.alnofen.client.net.ConnectionState;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.preferences.WindowPrefs;
import com.alnofen.client.ui.StageHolder;
import com.alnofen.client.user.UserService;
import com.alnofen.client.user.event.LoggedOutEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Starts the packaged native chat host in the main window.
 */
@Component
@Scope("prototype")
public class NativeChatController extends AbstractViewController<BorderPane> {

  private final Environment environment;
  private final EventBus eventBus;
  private final UserService userService;
  private final TokenService tokenService;
  private final I18n i18n;
  private final PlatformService platformService;
  private final PreferencesService preferences;
  private final NativeChatConnectionStatus connectionStatus;
  private final NativeChatNotifications chatNotifications;
  /**
   * Preference properties that currently carry appearanceChanged; bindAppearance fills the list
   * and unbindAppearance empties it, so listeners are never attached twice across restarts.
   */
  private final List<Observable> appearanceProperties = new ArrayList<>();
  /**
   * A change to any bound preference re-sends the appearance; sendPresentation itself moves to the
   * FX thread and skips values equal to the last one sent.
   */
  private final InvalidationListener appearanceChanged = ignored -> sendPresentation();
  /**
   * Last appearance the host accepted; it is reset to null on unbind, so the next READY status
   * sends a full copy again.
   */
  private NativeChatHostCommand.Presentation lastPresentation;
  private final NativeChatPlayerActions playerActions;
  private final NativeChatPlayerMenus playerMenus;
  private final NativeChatConversationLink conversations;
  private final NativeChatRoomLink notificationRooms;
  private final NotificationService notifications;
  /**
   * Prevents overlapping reconnects; while it is set, onStart returns at once, so only the
   * reconnect's own completion restarts the host.
   */
  private boolean reconnectRequested;
  /**
   * Set once at logout and never cleared; volatile because host callbacks and executor tasks read
   * it from other threads.
   */
  private volatile boolean retired;
  /**
   * True while a start waits for a previous process to release the player's profile; further
   * onStart calls return instead of queueing more waits.
   */
  private boolean waitingForProfile;
  /**
   * Session whose notifications were begun, kept so logout clears exactly that session.
   */
  private UserService.AuthenticatedSession notificationSession;
  /**
   * Lease of the session the current host start belongs to; each host callback compares its own
   * lease against it and ignores events from a superseded start.
   */
  private volatile NativeChatSessionLease pendingLease;
  private final NativeChatHost host;
  private final Executor fx;
  private final BiFunction<NativeChatSessionLease, Consumer<NativeChatAuthProtocol.PlayerActionRequest>, NativeChatAuthProtocol> protocolFactory;
  /**
   * Held as one instance so that clearReconnect at logout removes the same reference that
   * initialize passed to onReconnect.
   */
  private final Runnable reconnectAction = this::requestReconnect;
  public BorderPane nativeChatRoot;
  public Label nativeChatStatus;
  public Label nativeChatHeading;
  public StackPane nativeChatContent;
  public VBox nativeChatRecovery;
  public Button nativeChatRetry;
  public Button nativeChatBrowser;
  /**
   * Tracks event bus membership so the controller registers at most once and unregisters only if
   * it registered.
   */
  private boolean registered;

  /**
   * Production wiring: a fresh host, Platform.runLater as the FX executor, and a null factory so
   * that createProtocol is used.
   */
  @Autowired
  public NativeChatController(Environment environment, EventBus eventBus,
                              UserService userService, TokenService tokenService,
                              I18n i18n, NativeChatPlayerActions playerActions,
                              NativeChatPlayerMenus playerMenus,
                              PlayerService players,
                              NotificationService notifications,
                              PreferencesService preferences,
                              NativeChatConnectionStatus connectionStatus,
                              NativeChatNotifications chatNotifications,
                              PlatformService platformService) {
    this(environment, eventBus, userService, tokenService, i18n, playerActions, playerMenus, players,
      notifications, preferences, connectionStatus, chatNotifications, NativeChatHost.create(), Platform::runLater, null, platformService);
  }

  /**
   * Host, executor and protocol factory are parameters here; both links built below send their
   * open commands to this same host.
   */
  NativeChatController(Environment environment, EventBus eventBus,
                       UserService userService, TokenService tokenService, I18n i18n,
                       NativeChatPlayerActions playerActions,
                       NativeChatPlayerMenus playerMenus, PlayerService players,
                       NotificationService notifications,
                       PreferencesService preferences,
                       NativeChatConnectionStatus connectionStatus,
                       NativeChatNotifications chatNotifications,
                       NativeChatHost host, Executor fx,
                       BiFunction<NativeChatSessionLease, Consumer<NativeChatAuthProtocol.PlayerActionRequest>, NativeChatAuthProtocol> protocolFactory,
                       PlatformService platformService) {
    this.environment = environment;
    this.eventBus = eventBus;
    this.userService = userService;
    this.tokenService = tokenService;
    this.i18n = i18n;
    this.platformService = platformService;
    this.preferences = preferences;
    this.notifications = notifications;
    this.connectionStatus = connectionStatus;
    this.chatNotifications = chatNotifications;
    this.playerActions = playerActions;
    this.playerMenus = playerMenus;
    this.host = host;
    this.fx = fx;
    this.protocolFactory = protocolFactory == null
      ? this::createProtocol
      : protocolFactory;
    conversations = new NativeChatConversationLink(players, notifications,
      userService::getAuthenticatedSession,
      id -> host.sendCommand(new NativeChatHostCommand.OpenConversation(id)), fx);
    notificationRooms = new NativeChatRoomLink(userService::getAuthenticatedSession,
      room -> host.sendCommand(new NativeChatHostCommand.OpenRoom(room)), () -> {
        // Runs when a room notification is activated: it restores and focuses the main window,
        // navigates to chat and starts the host if none is running.
        Stage stage = StageHolder.getStage();
        stage.setIconified(false);
        stage.show();
        stage.toFront();
        stage.requestFocus();
        eventBus.post(new NavigateEvent(NavigationItem.CHAT));
        // A processId of -1 means no host process exists, so a start is queued on the FX executor.
        if (host.processId() == -1) {
          fx.execute(this::onStart);
        }
      });
  }

  /**
   * The host goes in at index 0 of the content stack, so later children draw above it. The initial
   * status is rendered directly because the listener fires only on later changes.
   */
  @Override
  public void initialize() {
    nativeChatContent.getChildren().add(0, host);
    connectionStatus.onReconnect(reconnectAction);
    host.statusProperty().addListener(
        (observable, before, current) -> updatePresentation(current));
    updatePresentation(host.statusProperty().get());
  }

  /**
   * Does nothing after logout, during a reconnect or without a session. The session read on the FX
   * thread is compared again after the old process exits. If the user logged out or switched
   * accounts in between, no start happens.
   */
  void requestReconnect() {
    if (retired || reconnectRequested || userService.getAuthenticatedSession() == null) {
      return;
    }
    reconnectRequested = true;
    eventBus.post(new NavigateEvent(NavigationItem.CHAT));
    fx.execute(() -> {
      if (retired) {
        return;
      }
      var expected = userService.getAuthenticatedSession();
      if (expected == null) {
        reconnectRequested = false;
        return;
      }
      // The exit future is read before onStop closes the host. The restart below waits on it
      // whether the process exits normally or with an error.
      var exited = host.processExit();
      onStop();
      connectionStatus.update(ConnectionState.CONNECTING);
      exited.whenComplete((ignored, error) -> fx.execute(() -> {
        if (retired) {
          return;
        }
        // The flag is cleared before onStart, which would otherwise return early.
        reconnectRequested = false;
        if (expected.equals(userService.getAuthenticatedSession())) {
          onStart();
        }
      }));
    });
  }

  /**
   * Maps a raw host status to a phase and shows it. Example: a STARTING status shows the panel
   * with the connecting texts and hides both buttons. An unrecognised status marks the connection
   * DISCONNECTED and shows retry and browser.
   */
  private void updatePresentation(String status) {
    if (retired) {
      return;
    }
    var phase = NativeChatPresentation.phase(status);
    boolean ready = phase == NativeChatPresentation.Phase.READY;
    boolean starting = phase == NativeChatPresentation.Phase.STARTING;
    // This is the exact status onStart reports for unsupported platforms; retry is hidden because
    // a restart cannot succeed there, while the browser option stays.
    boolean unsupported = "GAF Chat unsupported platform: WINDOWS_BEFORE_10".equals(status);
    if (!ready && !starting) {
      connectionStatus.update(ConnectionState.DISCONNECTED);
    }
    // Conversation and room requests made before the host could accept them are sent now.
    if (ready) {
      conversations.ready();
      notificationRooms.ready();
      sendPresentation();
    }
    nativeChatRecovery.setVisible(!ready);
    nativeChatRecovery.setManaged(!ready);
    nativeChatRetry.setVisible(!ready && !starting && !unsupported);
    nativeChatRetry.setManaged(!ready && !starting && !unsupported);
    nativeChatBrowser.setVisible(!ready && !starting);
    nativeChatBrowser.setManaged(!ready && !starting);
    nativeChatHeading.setText(i18n.get(unsupported
      ? "nativeChat.unsupportedWindows"
      : starting
      ? "nativeChat.connecting" : "nativeChat.disconnected"));
    nativeChatStatus.setText(i18n.get(unsupported
      ? "nativeChat.unsupportedWindowsDetails"
      : starting
      ? "nativeChat.connectingDetails" : "nativeChat.disconnectedDetails"));
    // A null status means the host has not been started.
    nativeChatStatus.setTooltip(new Tooltip(status == null ? "Not started" : status));
  }

  /**
   * connectInBackground runs first so the controller is registered and may auto-start. Private
   * chat and channel targets are then queued and the host is started if needed; the queued target
   * opens once the host reports READY.
   */
  @Override
  protected void onDisplay(NavigateEvent event) {
    connectInBackground();
    if (retired) {
      return;
    }
    if (event instanceof InitiatePrivateChatEvent privateChat) {
      conversations.request(privateChat.getUsername());
      if (host.processId() == -1) {
        fx.execute(this::onStart);
      }
    } else if (event instanceof JoinChannelEvent channel) {
      // The channel is resolved against the configured default channel and main room; a null
      // result means no room maps to it, and a warning is shown instead.
      var room = NativeChatChannelLink.destination(channel.getChannel(),
        environment.getProperty("faf-client.irc.default-channel", "#aeolus"),
        environment.getProperty("gaf.experimental.native-chat-main-room",
          "!BlbXzVp-frZTJETvZjNzOEJGClDoSe_kztq76Jn-htY"));
      if (room == null) {
        notifications.addImmediateWarnNotification("nativeChat.channelUnavailable");
      } else {
        notificationRooms.request(room);
        if (host.processId() == -1) {
          fx.execute(this::onStart);
        }
      }
    }
  }

  /**
   * Auto-start needs the experimental flag set to true, a session and no running process. The
   * start itself is deferred to the FX executor.
   */
  public void connectInBackground() {
    if (retired) {
      return;
    }
    if (!registered) {
      eventBus.register(this);
      registered = true;
    }
    if (host.processId() == -1 && userService.getAuthenticatedSession() != null &&
        Boolean.TRUE.equals(environment.getProperty(
            "gaf.experimental.native-chat-auto-start", Boolean.class, false))) {
      fx.execute(this::onStart);
    }
  }

  /**
   * Only the view is hidden; the host process keeps running.
   */
  @Override
  public void onHide() {
    host.hideView();
  }

  /**
   * The checks run in order: retired, reconnect or profile wait, browser-only platform, then
   * executable and OS. Example: with no executable setting the bundled path is used. If os.name is
   * Linux or the executable is named gaf-web-chat.exe, webView2 is true and the Windows-version
   * check is skipped.
   */
  public void onStart() {
    if (retired || reconnectRequested || waitingForProfile) {
      return;
    }
    if (ChatPlatformSupport.browserOnly(environment)) {
      updatePresentation("GAF Chat unsupported platform: WINDOWS_BEFORE_10");
      return;
    }
    var executable = environment.getProperty("gaf.experimental.native-chat-executable", "");
    if (executable.isBlank()) {
      executable = NativeChatBundle.executable().toString();
    }
    boolean webView2 = "Linux".equalsIgnoreCase(environment.getProperty("os.name", System.getProperty("os.name")))
      || Path.of(executable).getFileName().toString().equalsIgnoreCase("gaf-web-chat.exe");
    if (!webView2 && NativeChatPlatformSupport.unsupportedWindows(
        environment.getProperty("os.name", System.getProperty("os.name")),
        environment.getProperty("os.version", System.getProperty("os.version")))) {
      updatePresentation("GAF Chat unsupported platform: WINDOWS_BEFORE_10");
      return;
    }
    // After the bundle fallback, this is reached only if the bundled path itself renders as blank.
    if (executable.isBlank()) {
      updatePresentation("Chat executable is not configured");
      return;
    }
    // Authenticated mode; a host that already has a process is left alone.
    if (Boolean.TRUE.equals(environment.getProperty(
        "gaf.experimental.native-chat-host-auth-m2", Boolean.class, false))) {
      if (host.processId() != -1) {
        return;
      }
      try {
        connectionStatus.update(ConnectionState.CONNECTING);
        var expected = userService.getAuthenticatedSession();
        // A fresh lease for this start; every callback below acts only while this lease is current
        // and is still the pending one.
        pendingLease = new NativeChatSessionLease(expected, userService::getAuthenticatedSession);
        var profileExit = host.profileExit("gaf-player-" + expected.playerId());
        // The player's chat profile is still in use; retry once it has been released.
        if (!profileExit.isDone()) {
          // When the wait completes, onStart is retried only if this wait's lease is still pending
          // and its session is current; otherwise requireCurrent throws HandoffDenied, which is
          // swallowed.
          waitingForProfile = true;
          var waitingLease = pendingLease;
          profileExit.whenComplete((result, error) -> fx.execute(() -> {
            if (retired || pendingLease != waitingLease) {
              return;
            }
            waitingForProfile = false;
            try {
              waitingLease.requireCurrent();
              waitingLease.close();
              onStart();
            } catch (NativeChatHandoffClient.HandoffDenied ignored) {
            }
          }));
          return;
        }
        // Recorded so that logout can end notifications for this exact session.
        notificationSession = expected;
        chatNotifications.beginSession(expected);
        var currentLease = pendingLease;
        // Listeners are bound before launch so changes made during startup are caught;
        // sendPresentation still holds them back until READY.
        bindAppearance();
        playerMenus.begin(currentLease, host::sendCommand, this::playerActionOwner);
        // Dismiss-menu, menu and style actions go to playerMenus; every other player action goes
        // to playerActions with the chat window as owner.
        host.startAuthenticated(Path.of(executable), protocolFactory.apply(currentLease,
          request -> {
          if (request.action() == NativeChatAuthProtocol.PlayerAction.DISMISS_MENU ||
              request.action() == NativeChatAuthProtocol.PlayerAction.MENU ||
              request.action() == NativeChatAuthProtocol.PlayerAction.STYLE) {
            playerMenus.handle(currentLease, request);
          } else {
            playerActions.handle(currentLease, request, this::playerActionOwner);
          }
        }).withUnreadFilters(playerMenus::hasMessageFilters)
            .withSignals(state -> fx.execute(() -> {
              try {
                currentLease.requireCurrent();
                if (pendingLease == currentLease) {
                  connectionStatus.update(state);
                }
              } catch (NativeChatHandoffClient.HandoffDenied ignored) {
              }
            }),
            notice -> fx.execute(() -> {
              try {
                currentLease.requireCurrent();
                if (pendingLease == currentLease) {
                  chatNotifications.handle(notice, notificationRooms.activation(notice.roomId()));
                }
              } catch (NativeChatHandoffClient.HandoffDenied ignored) {
              }
            }))
            .withActivity(count -> fx.execute(() -> {
              try {
                currentLease.requireCurrent();
                if (pendingLease == currentLease) {
                  chatNotifications.updateUnread(count);
                }
              } catch (NativeChatHandoffClient.HandoffDenied ignored) {
              }
            }))
            .withReplayNavigation(id -> fx.execute(() -> {
              try {
                currentLease.requireCurrent();
                // Replay navigation also checks retired, because it posts to the shared event bus.
                if (!retired && pendingLease == currentLease) {
                  eventBus.post(new ShowReplayEvent(id));
                }
              } catch (NativeChatHandoffClient.HandoffDenied ignored) {
              }
            }))
            .withPresentation(NativeChatAppearance.capture(preferences.getPreferences(), i18n.getUserSpecificLocale()))
            .withWebView2(webView2));
      } catch (Exception ignored) {
        // Any setup failure, including HandoffDenied from createProtocol for a homeserver outside
        // the allowed set, undoes the bindings, menus and lease and shows the failure status.
        unbindAppearance();
        playerMenus.close(pendingLease);
        if (pendingLease != null) {
          pendingLease.close();
        }
        updatePresentation("GAF Chat authentication failed");
      }
      return;
    }
    // Without the host-auth flag, the host starts plainly, logging to a file under
    // build/native-chat.
    host.start(Path.of(executable), Path.of("build", "native-chat", "fluffychat.log"));
  }

  /**
   * Clearing waitingForProfile lets a later onStart proceed; the menus and lease are closed before
   * the host itself.
   */
  public void onStop() {
    if (retired) {
      return;
    }
    waitingForProfile = false;
    connectionStatus.update(ConnectionState.DISCONNECTED);
    unbindAppearance();
    playerMenus.close(pendingLease);
    if (pendingLease != null) {
      pendingLease.close();
    }
    host.close();
  }

  /**
   * Opens the web chat in the default browser.
   */
  public void onOpenBrowser() {
    platformService.showDocument("https://chat.sample.example/");
  }

  /**
   * Only the local development address uses the loopback handoff endpoint with a certificate file.
   * Any other homeserver must be one of two allowed hosts, or HandoffDenied is thrown. Example:
   * the mirror host passes the check, the handoff runs through the primary server, and
   * withHomeserver points the protocol at the mirror.
   */
  private NativeChatAuthProtocol createProtocol(NativeChatSessionLease lease,
                                                Consumer<NativeChatAuthProtocol.PlayerActionRequest> actions) {
    var server = environment.getProperty("gaf.experimental.native-chat-homeserver", "https://chat.sample.example");
    if (!"http://127.0.0.1:18080".equals(server)) {
      if (!Set.of("https://chat.sample.example", "https://chat-mirror.sample.example").contains(server)) {
        throw new NativeChatHandoffClient.HandoffDenied();
      }
      var handoff = new NativeChatHandoffClient(
        URI.create("https://chat.sample.example/_matrix/gaf/v1/native-handoff"), (Path) null,
        tokenService::getRefreshedTokenValue);
      return new NativeChatAuthProtocol(lease, handoff, actions).withHomeserver(server);
    }
    var certificate = environment.getProperty("gaf.experimental.native-chat-handoff-certificate", "");
    // Without a configured certificate, a fixed file under the LOCALAPPDATA directory is used.
    Path trustedCertificate = certificate.isBlank()
        ? Path.of(System.getenv("LOCALAPPDATA"), "GAF", "NativeChat", "handoff-m2", "certificate.pem")
        : Path.of(certificate);
    var handoff = new NativeChatHandoffClient(
        URI.create("https://127.0.0.1:18083/chat/auth/handoff"), trustedCertificate,
        tokenService::getRefreshedTokenValue);
    return new NativeChatAuthProtocol(lease, handoff, actions);
  }

  /**
   * Unbinds first, so repeated starts never leave duplicate listeners; it watches the language and
   * the main window's ethereal colour, font and outline properties.
   */
  private void bindAppearance() {
    unbindAppearance();
    Preferences settings = preferences.getPreferences();
    WindowPrefs window = settings.getMainWindow();
    appearanceProperties.addAll(List.of(
        settings.getLocalization().languageProperty(),
        window.etherealPanelColorProperty(), window.etherealTextColorProperty(),
        window.etherealPlaySurfaceColorProperty(), window.etherealWindowBackdropColorProperty(),
        window.etherealAccentColorProperty(), window.etherealTextFontFamilyProperty(),
        window.etherealTextOutlineEnabledProperty(), window.etherealTextOutlineWidthProperty()));
    appearanceProperties.forEach(property -> property.addListener(appearanceChanged));
  }

  /**
   * Runs on the FX thread and sends only with a lease present and the host READY. lastPresentation
   * changes only when sendCommand returns true, so a failed send is retried on the next change or
   * READY.
   */
  private void sendPresentation() {
    if (retired) {
      return;
    }
    if (!Platform.isFxApplicationThread()) {
      Platform.runLater(this::sendPresentation);
      return;
    }
    if (pendingLease == null || NativeChatPresentation.phase(host.statusProperty().get()) != NativeChatPresentation.Phase.READY) {
      return;
    }
    var value = NativeChatAppearance.capture(preferences.getPreferences(), i18n.getUserSpecificLocale());
    if (!value.equals(lastPresentation) && host.sendCommand(value)) {
      lastPresentation = value;
    }
  }

  private void unbindAppearance() {
    appearanceProperties.forEach(property -> property.removeListener(appearanceChanged));
    appearanceProperties.clear();
    lastPresentation = null;
  }

  /**
   * Returns the window only while it is showing, otherwise null.
   */
  private Window playerActionOwner() {
    var window = nativeChatRoot.getScene() == null ? null : nativeChatRoot.getScene().getWindow();
    return window != null && window.isShowing() ? window : null;
  }

  /**
   * Clears the queued targets, closes the lease, invalidates the host, drops the reconnect hook
   * and leaves the bus at once. The rest of the cleanup runs later on the FX executor with the
   * captured previous values. DISCONNECTED is set only if no new session exists by then.
   */
  @Subscribe
  public void onLogout(LoggedOutEvent event) {
    if (retired) {
      return;
    }
    retired = true;
    conversations.clear();
    notificationRooms.clear();
    var previousLease = pendingLease;
    var previousNotificationSession = notificationSession;
    if (previousLease != null) {
      previousLease.close();
    }
    var cleanup = host.invalidateForLogout();
    connectionStatus.clearReconnect(reconnectAction);
    if (registered) {
      eventBus.unregister(this);
    }
    registered = false;
    fx.execute(() -> {
      if (userService.getAuthenticatedSession() == null) {
        connectionStatus.update(ConnectionState.DISCONNECTED);
      }
      chatNotifications.clearSession(previousNotificationSession);
      unbindAppearance();
      playerMenus.close(previousLease);
      cleanup.run();
    });
  }

  @Override
  public BorderPane getRoot() {
    return nativeChatRoot;
  }
}
