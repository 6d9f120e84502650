/*
 * Drives the main window. Toggle buttons and dropdown items post NavigateEvents on the shared
 * EventBus, and onNavigateEvent hides the previous view, shows the cached or newly loaded one in
 * contentPane, then restyles the selection and background. Login and logout events switch between
 * the login view and the navigation, and login clears the view cache so views are rebuilt for the
 * new session. The client lobby, the pending-game return overlay, voice controls and notification
 * popups share the same content pane and root. initialize must run after FXML injection, since it
 * wires buttons, listeners and bus registration before entering the logged-out state.
 */
package com.alnofen.client.main;

import com.alnofen.client.chat.ChatPlatformSupport;
import com.alnofen.client.chat.event.ChatSidebarAttentionEvent;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.game.GamePathHandler;
import com.alnofen.client.game.VaultPathHandler;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.lobby.client.event.CloseClientLobbyEvent;
import com.alnofen.client.lobby.client.event.DeclinePendingGameEvent;
import com.alnofen.client.lobby.client.event.HidePendingGameReturnEvent;
import com.alnofen.client.lobby.client.event.OpenClientLobbyEvent;
import com.alnofen.client.lobby.client.event.RetryPendingGameEvent;
import com.alnofen.client.lobby.client.event.ShowPendingGameReturnEvent;
import com.alnofen.client.logging.LoggingService;
import com.alnofen.client.main.event.NavigateEvent;
import com.alnofen.client.main.event.NavigationItem;
import com.alnofen.client.main.event.OpenCustomGamesEvent;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.notification.ImmediateNotification;
import com.alnofen.client.notification.ImmediateNotificationController;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.preferences.WindowPrefs;
import com.alnofen.client.preferences.ui.SettingsController;
import com.alnofen.client.remote.AssetService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.twitch.TwitchLiveNotifier;
import com.alnofen.client.ui.dialog.Dialog;
import com.alnofen.client.update.WhatsNewService;
import com.alnofen.client.user.event.LoggedOutEvent;
import com.alnofen.client.user.event.LoginSuccessEvent;
import com.alnofen.client.voice.VoiceConnectionState;
import com.alnofen.client.voice.VoicePrefs;
import com.alnofen.client.voice.VoiceService;
import com.alnofen.client.voice.event.OpenVoiceSettingsEvent;
import com.alnofen.client.voice.ui.VoiceChatController;
import com.alnofen.client.voice.ui.VoiceIcons;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Controller of the main window ({@code theme/main.fxml}) and base of the ethereal layout's
 * controller. It swaps the content pane's view on navigation, switches between the logged-out
 * (login view) and logged-in state, and holds the options menu, voice and notification buttons.
 */
@Slf4j
@Component
@Scope("prototype")
public class MainController implements Controller<StackPane> {

  /**
   * CSS pseudo-classes for the navigation buttons: onPlay clears HIGHLIGHTED from the play button,
   * and updateEtherealChatNavAttention toggles CHAT_ATTENTION on the chat button.
   */
  protected static final PseudoClass HIGHLIGHTED = PseudoClass.getPseudoClass("highlighted");
  protected static final PseudoClass CHAT_ATTENTION = PseudoClass.getPseudoClass("chat-attention");
  protected static final PseudoClass CHAT_ATTENTION_PULSE = PseudoClass.getPseudoClass("chat-attention-pulse");
  private static final String LOGIN_FXML = "theme/login/login.fxml";
  private static final String CLIENT_LOBBY_FXML = "theme/lobby/client_lobby.fxml";
  /**
   * The inline CSS property that mergePlaySurfaceColorIntoInlineStyle replaces; any declaration
   * starting with it is dropped before the new colour is added.
   */
  private static final String PLAY_SURFACE_STYLE_PROPERTY = "-fx-background-color";

  protected final PreferencesService preferencesService;
  protected final ClientProperties clientProperties;
  protected final I18n i18n;
  protected final NotificationService notificationService;
  protected final UiService uiService;
  protected final EventBus eventBus;
  protected final GamePathHandler gamePathHandler;
  protected final PlatformService platformService;
  protected final Environment environment;
  protected final VaultPathHandler vaultPathHandler;
  protected final TwitchLiveNotifier twitchLiveNotifier;
  protected final AssetService assetService;
  protected final ModeratorService moderatorService;
  protected final VoiceService voiceService;
  protected final PlayerService playerService;

  public StackPane mainRoot;
  public HBox mainHeaderPane;
  public Pane leftMenuPane;
  public ToggleGroup mainNavigation;
  public ToggleButton newsButton;
  public ToggleButton chatButton;
  public ToggleButton playButton;
  public ToggleButton replayButton;
  public ToggleButton mapButton;
  public ToggleButton modButton;
  public ToggleButton leaderboardsButton;
  public ToggleButton changelogButton;
  public ToggleButton unitsButton;
  public ToggleButton moderationReportsButton;
  public ToggleButton avatarManagementButton;
  public MenuButton navigationDropdown;
  public HBox rightMenuPane;
  public Button voiceButton;
  public Button voiceMuteButton;
  public Button voiceDeafenButton;
  public Button notificationButton;
  public StackPane contentWrapperPane;
  public AnchorPane contentPane;
  public StackPane pendingGameReturnOverlay;
  public VBox pendingGameReturnCard;
  public Label pendingGameReturnText;
  public Label pendingGameReturnCountdown;
  public Button pendingGameReturnButton;

  /** Loaded views by item; a view is built once and shown again on later navigation. */
  protected final Cache<NavigationItem, AbstractViewController<?>> viewCache = CacheBuilder.newBuilder().build();
  /**
   * Item last navigated to, which stays set while the client lobby covers its view; null while
   * logged out, which tells the state changes there is no view to hide.
   */
  protected NavigationItem currentItem;
  protected VoiceChatController voiceChatController;
  /**
   * Set by initVoice only when the voice FXML loads; onVoiceButtonClicked does nothing while this
   * is null.
   */
  protected Popup voicePopup;
  /**
   * The one open settings window and its controller, cleared when that window is hidden so the
   * next request builds a new one.
   */
  protected Stage settingsWindowStage;
  protected SettingsController settingsWindowController;

  /**
   * Built on the first click of the notifications button and reused afterwards.
   */
  private Popup persistentNotificationsPopup;
  /**
   * Loaded on the first OpenClientLobbyEvent and kept, even while other views are shown, until a
   * CloseClientLobbyEvent discards it.
   */
  private AbstractViewController<?> clientLobbyView;
  /**
   * True while the lobby view, not currentItem's view, fills the content pane; it decides whether
   * opening the lobby hides the current view and whether closing it navigates back.
   */
  private boolean clientLobbyShown;
  /**
   * The running one-second countdown, or null; it is stopped before a new one starts, so two never
   * tick together.
   */
  private Timeline pendingGameReturnCountdownTimeline;
  /** The background image's own layer under the views, so its opacity leaves the views opaque. */
  private final Region backgroundImageLayer = new Region();

  /**
   * Field-injected, so it is set after the constructor has run; enterLoggedInState skips it while
   * it is null.
   */
  @Autowired
  private WhatsNewService whatsNewService;

  public MainController(PreferencesService preferencesService, ClientProperties clientProperties, I18n i18n,
                        NotificationService notificationService, UiService uiService, EventBus eventBus,
                        GamePathHandler gamePathHandler, PlatformService platformService, Environment environment,
                        VaultPathHandler vaultPathHandler, TwitchLiveNotifier twitchLiveNotifier,
                        AssetService assetService, ModeratorService moderatorService, VoiceService voiceService,
                        PlayerService playerService) {
    this.preferencesService = preferencesService;
    this.clientProperties = clientProperties;
    this.i18n = i18n;
    this.notificationService = notificationService;
    this.uiService = uiService;
    this.eventBus = eventBus;
    this.gamePathHandler = gamePathHandler;
    this.platformService = platformService;
    this.environment = environment;
    this.vaultPathHandler = vaultPathHandler;
    this.twitchLiveNotifier = twitchLiveNotifier;
    this.assetService = assetService;
    this.moderatorService = moderatorService;
    this.voiceService = voiceService;
    this.playerService = playerService;
  }

  @Override
  public void initialize() {
    // Each toggle carries its item as user data: onNavigateButtonClicked reads it to post the
    // event, and selectNavigationToggle matches on it.
    newsButton.setUserData(NavigationItem.NEWS);
    chatButton.setUserData(NavigationItem.CHAT);
    playButton.setUserData(NavigationItem.PLAY);
    replayButton.setUserData(NavigationItem.REPLAY);
    mapButton.setUserData(NavigationItem.MAP);
    modButton.setUserData(NavigationItem.MOD);
    leaderboardsButton.setUserData(NavigationItem.LEADERBOARD);
    changelogButton.setUserData(NavigationItem.CHANGELOG);
    unitsButton.setUserData(NavigationItem.UNITS);
    moderationReportsButton.setUserData(NavigationItem.MODERATION_REPORTS);
    avatarManagementButton.setUserData(NavigationItem.AVATAR_MANAGEMENT);

    WindowPrefs windowPrefs = preferencesService.getPreferences().getMainWindow();
    // One listener serves all three background preferences; the redraw is queued with runLater, so
    // it runs on the FX thread whichever thread changes the preference.
    ChangeListener<Object> backgroundChanged = (observable, oldValue, newValue) -> JavaFxUtil.runLater(this::applyBackground);
    JavaFxUtil.addListener(windowPrefs.backgroundImagePathProperty(), backgroundChanged);
    JavaFxUtil.addListener(windowPrefs.backgroundImageEnabledProperty(), backgroundChanged);
    JavaFxUtil.addListener(windowPrefs.backgroundImageOpacityProperty(), backgroundChanged);
    installTransientNotifications();
    notificationService.addImmediateNotificationListener(this::showImmediateNotification);
    initVoice();
    // Registered only after buttons and listeners are set up, so no subscriber runs on a
    // half-built controller; the logged-out state then makes the login view the window's first
    // content.
    eventBus.register(this);
    enterLoggedOutState();
  }

  @Override
  public StackPane getRoot() {
    return mainRoot;
  }

  // === Navigation ===

  public void onNavigateButtonClicked(ActionEvent event) {
    // The source must carry a NavigationItem as user data, as initialize sets it, or the cast
    // fails.
    NavigationItem item = (NavigationItem) ((Node) event.getSource()).getUserData();
    eventBus.post(new NavigateEvent(item));
  }

  public void onChat(ActionEvent event) {
    eventBus.post(new NavigateEvent(NavigationItem.CHAT));
  }

  public void onPlay(ActionEvent event) {
    // The play button opens the custom games page through its own event, not a plain PLAY
    // navigation, and drops its highlight.
    playButton.pseudoClassStateChanged(HIGHLIGHTED, false);
    eventBus.post(new OpenCustomGamesEvent());
  }

  @Subscribe
  public void onNavigateEvent(NavigateEvent navigateEvent) {
    // Subscribers are not guaranteed to run on the FX thread, so the call is re-queued there
    // before any node is touched.
    if (!Platform.isFxApplicationThread()) {
      JavaFxUtil.runLater(() -> onNavigateEvent(navigateEvent));
      return;
    }
    NavigationItem item = navigateEvent.getItem();
    // Looked up before getView, so navigating to the same item finds the same instance and does
    // not hide the view it is about to show again.
    AbstractViewController<?> previous = currentItem == null ? null : viewCache.getIfPresent(currentItem);
    AbstractViewController<?> view = getView(item);
    if (previous != null && previous != view) {
      previous.hide();
    }
    // The client lobby view keeps listening while another view is shown; closing the lobby hides it.
    clientLobbyShown = false;
    // currentItem is set even when loading failed; the placeholder then stands as that item's
    // page, and the next navigation retries the load because failures are not cached.
    currentItem = item;
    if (view == null) {
      showContent(createLoadingPlaceholder());
    } else {
      showContent(view.getRoot());
      view.display(navigateEvent);
    }
    // Selection follows the event rather than the click, so navigation posted from the dropdown or
    // the start-tab dialog also moves the toggle.
    selectNavigationToggle(navigateEvent);
    // Opening chat clears the attention mark, which onChatSidebarAttention only sets while chat is
    // not shown.
    if (item == NavigationItem.CHAT) {
      updateEtherealChatNavAttention(false);
    }
    // Background and play surface depend on the new item, so they are reapplied after currentItem
    // changes.
    applyBackground();
    syncSidebarDraggerForPlaySurface(item);
  }

  /** Selects the toggle of the event's item; the group would otherwise deselect a clicked toggle. */
  protected void selectNavigationToggle(NavigateEvent navigateEvent) {
    for (Toggle toggle : mainNavigation.getToggles()) {
      // Compared by identity; an item with no matching toggle leaves the selection unchanged.
      if (toggle.getUserData() == navigateEvent.getItem()) {
        toggle.setSelected(true);
        return;
      }
    }
  }

  private AbstractViewController<?> getView(NavigationItem item) {
    // A cache hit returns the instance built earlier, which keeps its state between visits until
    // enterLoggedInState clears the cache.
    AbstractViewController<?> view = viewCache.getIfPresent(item);
    if (view != null) {
      return view;
    }
    String fxml = item.getFxmlFile();
    // The chat view is chosen at first load. The native-chat property, false when unset, wins over
    // the browser-only check, and otherwise the item's own FXML is used; the choice holds until
    // the cache is cleared.
    if (item == NavigationItem.CHAT
        && Boolean.TRUE.equals(environment.getProperty("gaf.experimental.native-chat", Boolean.class, false))) {
      fxml = "theme/chat/native_chat.fxml";
    } else if (item == NavigationItem.CHAT && ChatPlatformSupport.browserOnly(environment)) {
      fxml = "theme/chat/web_chat.fxml";
    }
    try {
      view = uiService.loadFxml(fxml);
    } catch (RuntimeException | LinkageError e) {
      // A view whose part of the client is not there yet shows the loading placeholder.
      log.warn("Could not load view `{}`", fxml, e);
      // Nothing is cached on failure, so every later navigation to this item tries the load again.
      return null;
    }
    viewCache.put(item, view);
    return view;
  }

  private void showContent(Node root) {
    // Anchored at zero on all sides so the view fills contentPane; setAll replaces whatever was
    // shown, including the login view or a placeholder.
    JavaFxUtil.setAnchors(root, 0d);
    contentPane.getChildren().setAll(root);
  }

  /**
   * Built new on each call, since a JavaFX node can have only one parent; used when a view or the
   * login view fails to load.
   */
  private Node createLoadingPlaceholder() {
    Label loadingLabel = new Label(i18n.get("vault.loading"));
    VBox loadingPane = new VBox(loadingLabel);
    loadingPane.setAlignment(Pos.CENTER);
    loadingPane.getStyleClass().add("view-loading-placeholder");
    return loadingPane;
  }

  /** Shows the client lobby in place of the current view; navigating elsewhere keeps it for the next open. */
  @Subscribe
  public void onOpenClientLobby(OpenClientLobbyEvent event) {
    // Runs on the FX thread; a failed lobby load leaves clientLobbyView null, so the next open
    // event tries again.
    JavaFxUtil.runLater(() -> {
      if (clientLobbyView == null) {
        try {
          clientLobbyView = uiService.loadFxml(CLIENT_LOBBY_FXML);
        } catch (RuntimeException | LinkageError e) {
          log.warn("Could not load the client lobby view", e);
          return;
        }
      }
      AbstractViewController<?> current = currentItem == null ? null : viewCache.getIfPresent(currentItem);
      // When the lobby is already shown, the earlier open has already hidden currentItem's view,
      // so it is not hidden twice.
      if (current != null && !clientLobbyShown) {
        current.hide();
      }
      clientLobbyShown = true;
      showContent(clientLobbyView.getRoot());
      // The lobby is displayed as if PLAY had been navigated to, but currentItem and the toggles
      // stay unchanged.
      clientLobbyView.display(new NavigateEvent(NavigationItem.PLAY));
    });
  }

  @Subscribe
  public void onCloseClientLobby(CloseClientLobbyEvent event) {
    JavaFxUtil.runLater(() -> {
      if (clientLobbyView == null) {
        return;
      }
      // Read before it is reset, because only a lobby that was on screen sends the user back; a
      // lobby open in the background is just discarded.
      boolean wasShown = clientLobbyShown;
      clientLobbyView.hide();
      clientLobbyView = null;
      clientLobbyShown = false;
      if (wasShown) {
        // Passed straight to onNavigateEvent, already on the FX thread, so the page is replaced at
        // once; that path also reselects the toggle and restyles the background.
        onNavigateEvent(new OpenCustomGamesEvent());
      }
    });
  }

  /** Items of the header's navigation dropdown, one per item the user may open. */
  protected List<MenuItem> createMenuItemsFromNavigation() {
    List<MenuItem> items = new ArrayList<>();
    // Only items the moderator service allows appear, which matches the start items
    // enterLoggedInState accepts.
    for (NavigationItem item : moderatorService.allowedStartNavigationItems()) {
      MenuItem menuItem = new MenuItem(i18n.get(item.getI18nKey()));
      menuItem.setOnAction(event -> eventBus.post(new NavigateEvent(item)));
      items.add(menuItem);
    }
    return items;
  }

  protected void refreshNavigationDropdownItems() {
    // Skipped when the FXML injects no navigationDropdown.
    if (navigationDropdown != null) {
      navigationDropdown.getItems().setAll(createMenuItemsFromNavigation());
    }
  }

  // === Logged-in and logged-out state ===

  @Subscribe
  public void onLoginSuccess(LoginSuccessEvent event) {
    // Queued on the FX thread, since subscribers may run on the posting thread.
    JavaFxUtil.runLater(this::enterLoggedInState);
  }

  @Subscribe
  public void onLoggedOut(LoggedOutEvent event) {
    JavaFxUtil.runLater(this::enterLoggedOutState);
  }

  protected void enterLoggedInState() {
    // Moderator buttons stay hidden and unmanaged unless access is granted, so they take no space
    // in the menu.
    leftMenuPane.setDisable(false);
    moderationReportsButton.setVisible(hasModerationAccess());
    moderationReportsButton.setManaged(hasModerationAccess());
    avatarManagementButton.setVisible(hasAvatarManagementAccess());
    avatarManagementButton.setManaged(hasAvatarManagementAccess());
    refreshNavigationDropdownItems();
    // Cleared before the first navigation, so no view built in a previous session is shown again.
    viewCache.invalidateAll();
    NavigationItem startItem = preferencesService.getPreferences().getMainWindow().getNavigationItem();
    // A stored start item is used only while it is still allowed; otherwise the window opens on
    // NEWS and asks for a new choice.
    if (startItem == null || !moderatorService.allowedStartNavigationItems().contains(startItem)) {
      eventBus.post(new NavigateEvent(NavigationItem.NEWS));
      askForStartTab();
    } else {
      eventBus.post(new NavigateEvent(startItem));
    }
    if (whatsNewService != null) {
      whatsNewService.afterLogin(mainRoot);
    }
  }

  /** Asks for the view the window opens on after login; the choice is kept and opened when the dialog closes. */
  private void askForStartTab() {
    try {
      StartTabChooseController chooser = uiService.loadFxml("theme/start_tab_choose.fxml");
      Dialog dialog = uiService.showInDialog(mainRoot, chooser.getRoot(), i18n.get("settings.general.startTab"));
      // Picking a value closes the dialog at once, which runs the close handler below.
      chooser.tabItemChoiceBox.setOnAction(event -> dialog.close());
      dialog.setOnDialogClosed(event -> {
        NavigationItem chosen = chooser.tabItemChoiceBox.getValue();
        // A null value is stored as well, and a null start item makes the next login ask again.
        preferencesService.getPreferences().getMainWindow().setNavigationItem(chosen);
        preferencesService.storeInBackground();
        // No navigation when the pick is the page already shown, which here is NEWS unless the
        // user has moved on.
        if (chosen != null && chosen != currentItem) {
          eventBus.post(new NavigateEvent(chosen));
        }
      });
    } catch (RuntimeException | LinkageError e) {
      // On failure nothing is stored, so the user stays on NEWS and is asked again at the next
      // login.
      log.warn("Could not load the start tab chooser", e);
    }
  }

  protected void enterLoggedOutState() {
    // Hides the shown view and clears currentItem, so the next navigation has no previous view to
    // hide; cached views stay until login clears the cache.
    AbstractViewController<?> current = currentItem == null ? null : viewCache.getIfPresent(currentItem);
    if (current != null) {
      current.hide();
    }
    currentItem = null;
    leftMenuPane.setDisable(true);
    // Hidden whatever the access rights, so no moderator entry shows while logged out.
    for (Node moderatorButton : new Node[]{moderationReportsButton, avatarManagementButton}) {
      moderatorButton.setVisible(false);
      moderatorButton.setManaged(false);
    }
    // Deselects the navigation toggle so none looks active behind the login view.
    Toggle selected = mainNavigation.getSelectedToggle();
    if (selected != null) {
      selected.setSelected(false);
    }
    Node loginRoot;
    try {
      // A new login view is loaded on every logout; a failed load shows the loading placeholder
      // instead.
      Controller<? extends Node> loginController = uiService.loadFxml(LOGIN_FXML);
      loginRoot = loginController.getRoot();
    } catch (RuntimeException | LinkageError e) {
      log.warn("Could not load the login view", e);
      loginRoot = createLoadingPlaceholder();
    }
    showContent(loginRoot);
    applyBackground();
  }

  protected boolean hasModerationAccess() {
    return moderatorService.canAccessModerationReports();
  }

  protected boolean hasAvatarManagementAccess() {
    return moderatorService.canAccessAvatarManagement();
  }

  // === Options menu ===

  public void onRevealDataFolder() {
    platformService.reveal(preferencesService.getPreferences().getData().getBaseDataDirectory());
  }

  public void onRevealLogFolder() {
    platformService.reveal(LoggingService.FAF_LOG_DIRECTORY);
  }

  public void onRevealMapFolder() {
    platformService.reveal(preferencesService.getPreferences().getForgedAlliance().getMapsDirectory());
  }

  public void onRevealModFolder() {
    platformService.reveal(preferencesService.getPreferences().getForgedAlliance().getModsDirectory());
  }

  public void onRevealReplayFolder() {
    platformService.reveal(preferencesService.getPreferences().getData().getReplaysDirectory());
  }

  public void onRevealGamePrefsFolder() {
    // Unlike the other reveal actions, this passes the game preferences file itself rather than a
    // folder.
    Path preferencesFile = preferencesService.getPreferences().getForgedAlliance().getPreferencesFile();
    platformService.reveal(preferencesFile);
  }

  public void onLinksAndHelp() {
    LinksAndHelpController linksAndHelpController = uiService.loadFxml("theme/links_and_help.fxml");
    // The dialog goes on the scene's root so it covers the whole window; when that root is not a
    // StackPane, no dialog is shown.
    if (mainRoot.getScene() != null && mainRoot.getScene().getRoot() instanceof StackPane root) {
      uiService.showInDialog(root, linksAndHelpController.getRoot(), i18n.get("help.title"));
    }
  }

  public void onSettingsSelected() {
    openSettingsWindow(false);
  }

  protected void openSettingsWindow(boolean selectVoiceTab) {
    // At most one settings window exists: a second request only brings the open one to the front,
    // switching it to the voice tab when asked.
    if (settingsWindowStage != null && settingsWindowStage.isShowing()) {
      if (selectVoiceTab && settingsWindowController != null) {
        settingsWindowController.selectVoiceTab();
      }
      settingsWindowStage.toFront();
      return;
    }
    SettingsController settingsController = uiService.loadFxml("theme/settings/settings.fxml");
    if (selectVoiceTab) {
      settingsController.selectVoiceTab();
    }
    Stage stage = new Stage();
    if (mainRoot.getScene() != null) {
      // Owned by the main window when that is in a scene, so the settings window stays above it.
      stage.initOwner(mainRoot.getScene().getWindow());
    }
    stage.setScene(uiService.createScene(settingsController.getRoot()));
    stage.setTitle(i18n.get("settings.windowTitle"));
    stage.setOnHidden(event -> {
      // Clears the fields only while they still refer to this stage, and stores preferences on
      // every close so changes made in the window persist.
      if (settingsWindowStage == stage) {
        settingsWindowStage = null;
        settingsWindowController = null;
      }
      preferencesService.storeInBackground();
    });
    settingsWindowStage = stage;
    settingsWindowController = settingsController;
    stage.show();
  }

  @Subscribe
  public void onOpenVoiceSettings(OpenVoiceSettingsEvent event) {
    // Bus events may arrive off the FX thread, and windows must be built on it.
    JavaFxUtil.runLater(() -> openSettingsWindow(true));
  }

  public void onExitItemSelected() {
    Platform.exit();
  }

  // === Background and play surface ===

  protected void applyBackground() {
    WindowPrefs windowPrefs = preferencesService.getPreferences().getMainWindow();
    String path = windowPrefs.getBackgroundImagePath();
    // An empty string clears the image; it is passed when no path is set or the image is disabled,
    // and the opacity is still applied.
    setBackgroundImage(path == null || !windowPrefs.getBackgroundImageEnabled() ? "" : path);
  }

  protected void setBackgroundImage(String url) {
    // Added once, as the first child of contentWrapperPane so it paints below the content, and
    // mouse-transparent so clicks reach the views.
    if (backgroundImageLayer.getParent() == null) {
      backgroundImageLayer.setMouseTransparent(true);
      contentWrapperPane.getChildren().addFirst(backgroundImageLayer);
    }
    backgroundImageLayer.setOpacity(preferencesService.getPreferences().getMainWindow().getBackgroundImageOpacity());
    if (url == null || url.isEmpty()) {
      backgroundImageLayer.setStyle("");
      return;
    }
    String location = url.contains("://") ? url : Path.of(url).toUri().toString();
    backgroundImageLayer.setStyle("-fx-background-image: url(\"" + location + "\"); -fx-background-size: cover;");
  }

  /** The ethereal layout sets its background opacity from the panel colour; the plain one has none. */
  protected void applyBackgroundOpacityStyle() {
    WindowPrefs prefs = preferencesService.getPreferences().getMainWindow();
    // The play-surface colour is merged into contentWrapperPane only while the current item gets
    // it (PLAY here) and a colour is set; otherwise the declaration is removed.
    mergePlaySurfaceColorIntoInlineStyle(contentWrapperPane,
        currentItem != null && shouldPaintSidebarGutterWithPlaySurface(currentItem)
            ? buildPlaySurfaceInlineStyle(currentItem) : "");
    // A blank or missing backdrop colour leaves mainRoot's style untouched.
    if (prefs.getEtherealWindowBackdropColor() != null && !prefs.getEtherealWindowBackdropColor().isBlank()) {
      mainRoot.setStyle("-fx-background-color: " + prefs.getEtherealWindowBackdropColor() + ";");
    }
  }

  /**
   * Does nothing in this class; onNavigateEvent calls it after every navigation with the new item.
   */
  protected void syncSidebarDraggerForPlaySurface(NavigationItem item) {
  }

  protected boolean shouldPaintSidebarGutterWithPlaySurface(NavigationItem item) {
    return item == NavigationItem.PLAY;
  }

  protected String buildPlaySurfaceInlineStyle(NavigationItem item) {
    String color = preferencesService.getPreferences().getMainWindow().getEtherealPlaySurfaceColor();
    // Empty when the item is not painted or no colour is set; e.g. PLAY with colour #202020 gives
    // "-fx-background-color: #202020;".
    if (!shouldPaintSidebarGutterWithPlaySurface(item) || color == null || color.isBlank()) {
      return "";
    }
    return PLAY_SURFACE_STYLE_PROPERTY + ": " + color + ";";
  }

  /** Replaces the play-surface colour in the node's inline style, keeping its other declarations. */
  protected void mergePlaySurfaceColorIntoInlineStyle(Node node, String playSurfaceStyle) {
    String current = node.getStyle() == null ? "" : node.getStyle();
    // Example: "-fx-padding: 4; -fx-background-color: red" merged with "-fx-background-color:
    // blue;" keeps "-fx-padding: 4;" and yields "-fx-padding: 4; -fx-background-color: blue;". An
    // empty new style just removes the colour, and trim drops the spare space.
    String kept = Arrays.stream(current.split(";"))
        .map(String::trim)
        .filter(declaration -> !declaration.isEmpty() && !declaration.startsWith(PLAY_SURFACE_STYLE_PROPERTY))
        .map(declaration -> declaration + ";")
        .collect(Collectors.joining(" "));
    node.setStyle((kept + " " + playSurfaceStyle).trim());
  }

  // === Chat attention ===

  @Subscribe
  public void onChatSidebarAttention(ChatSidebarAttentionEvent event) {
    // An attention event while chat is shown is ignored, so the mark only appears for a chat the
    // user is not looking at.
    JavaFxUtil.runLater(() -> updateEtherealChatNavAttention(event.isActive() && currentItem != NavigationItem.CHAT));
  }

  protected void updateEtherealChatNavAttention(boolean show) {
    // Skipped when no chatButton is injected.
    if (chatButton != null) {
      chatButton.pseudoClassStateChanged(CHAT_ATTENTION, show);
    }
  }

  // === Voice ===

  private void initVoice() {
    try {
      // A load failure is only logged; voicePopup then stays null, and the voice button does
      // nothing.
      voiceChatController = uiService.loadFxml("theme/voice/voice_chat.fxml");
      setupVoiceChatPresentation(voiceChatController);
    } catch (RuntimeException | LinkageError e) {
      log.warn("Could not load the voice panel", e);
    }
    // Connection changes are queued on the FX thread before the buttons are restyled.
    JavaFxUtil.addAndTriggerListener(voiceService.connectionStateProperty(),
        (observable, oldState, newState) -> JavaFxUtil.runLater(() -> onVoiceConnectionStateChanged(newState)));
    VoicePrefs voicePrefs = preferencesService.getPreferences().getVoice();
    // Mute and deafen icons follow the stored preferences, drawn at size 19, and only when both
    // buttons are in the FXML.
    if (voiceMuteButton != null && voiceDeafenButton != null) {
      JavaFxUtil.addAndTriggerListener(voicePrefs.selfMutedProperty(),
          (observable, oldValue, muted) -> JavaFxUtil.runLater(() -> voiceMuteButton.setGraphic(VoiceIcons.mic(muted, 19.0))));
      JavaFxUtil.addAndTriggerListener(voicePrefs.selfDeafenedProperty(),
          (observable, oldValue, deafened) -> JavaFxUtil.runLater(() -> voiceDeafenButton.setGraphic(VoiceIcons.headset(deafened, 19.0))));
    }
  }

  private void onVoiceConnectionStateChanged(VoiceConnectionState state) {
    updateVoiceButton(state);
    // Mute and deafen take no space unless the connection is up.
    boolean connected = state == VoiceConnectionState.CONNECTED;
    for (Button button : new Button[]{voiceMuteButton, voiceDeafenButton}) {
      if (button != null) {
        button.setVisible(connected);
        button.setManaged(connected);
      }
    }
  }

  protected void setupVoiceChatPresentation(VoiceChatController voiceChatController) {
    voicePopup = new Popup();
    voicePopup.setAutoHide(true);
    voicePopup.getContent().add(voiceChatController.getRoot());
  }

  protected void updateVoiceButton(VoiceConnectionState state) {
    if (voiceButton == null) {
      return;
    }
    // One text colour each for connected, connecting or reconnecting, and error, and a grey for
    // any other state.
    String color = switch (state) {
      case CONNECTED -> "#44cc44";
      case CONNECTING, RECONNECTING -> "#cccc44";
      case ERROR -> "#cc4444";
      default -> "#888888";
    };
    voiceButton.setStyle("-fx-font-size: 18px; -fx-padding: 4 6 4 6; -fx-text-fill: " + color + ";");
  }

  public void onVoiceButtonClicked() {
    // Nothing to show before the voice panel has loaded or while the button is off-screen.
    if (voicePopup == null || voiceButton.getScene() == null) {
      return;
    }
    if (voicePopup.isShowing()) {
      voicePopup.hide();
      return;
    }
    // Anchored at the button's bottom-left corner in screen coordinates, so the popup opens just
    // below it; a click while it is open hides it instead.
    Bounds bounds = voiceButton.localToScreen(voiceButton.getBoundsInLocal());
    voicePopup.show(voiceButton, bounds.getMinX(), bounds.getMaxY());
  }

  public void onVoiceMuteClicked() {
    VoicePrefs voicePrefs = preferencesService.getPreferences().getVoice();
    // Requests the opposite of the stored flag; the cooldown starts only when setMuted returns
    // true.
    if (voiceService.setMuted(!voicePrefs.isSelfMuted())) {
      startVoiceButtonCooldown(voiceMuteButton);
    }
  }

  public void onVoiceDeafenClicked() {
    VoicePrefs voicePrefs = preferencesService.getPreferences().getVoice();
    if (voiceService.setDeafened(!voicePrefs.isSelfDeafened())) {
      startVoiceButtonCooldown(voiceDeafenButton);
    }
  }

  /** Disables the button briefly so repeated clicks do not flood the voice server. */
  protected void startVoiceButtonCooldown(Button button) {
    if (button == null) {
      return;
    }
    button.setDisable(true);
    // After 500 ms setOnFinished enables the button again; no click gets through before then.
    PauseTransition cooldown = new PauseTransition(Duration.millis(500));
    cooldown.setOnFinished(event -> button.setDisable(false));
    cooldown.play();
  }

  // === Notifications ===

  private void installTransientNotifications() {
    try {
      Controller<? extends Region> transientNotifications = uiService.loadFxml("theme/transient_notifications.fxml");
      Region root = transientNotifications.getRoot();
      // Kept at preferred size so the StackPane does not stretch it over the window; with
      // pickOnBounds off, clicks on its empty area reach the views below.
      root.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
      root.setPickOnBounds(false);
      StackPane.setAlignment(root, Pos.BOTTOM_RIGHT);
      // Added after the FXML children, so it draws above them in the bottom-right corner.
      mainRoot.getChildren().add(root);
    } catch (RuntimeException | LinkageError e) {
      log.warn("Could not load the transient notifications", e);
    }
  }

  /** Shows an immediate notification as a dialog over the main window; its actions close it. */
  private void showImmediateNotification(ImmediateNotification notification) {
    JavaFxUtil.runLater(() -> {
      // Loaded once per notification on the FX thread; the controller's close listener closes the
      // dialog it was shown in.
      ImmediateNotificationController controller = uiService.loadFxml("theme/immediate_notification.fxml");
      controller.setNotification(notification);
      Dialog dialog = uiService.showInDialog(notificationLayer(), controller.getRoot(), notification.getTitle());
      controller.setCloseListener(dialog::close);
    });
  }

  /** The top layer of the window in use (a dialog's own window, or over the dialogs of this one). */
  private StackPane notificationLayer() {
    // Takes the first focused window whose scene root is a StackPane, then the main scene's root
    // if that is one, and finally mainRoot itself.
    return Window.getWindows().stream().filter(Window::isFocused).map(Window::getScene)
        .filter(scene -> scene != null && scene.getRoot() instanceof StackPane).map(scene -> (StackPane) scene.getRoot())
        .findFirst().orElse(mainRoot.getScene() != null && mainRoot.getScene().getRoot() instanceof StackPane root
            ? root : mainRoot);
  }

  public void onNotificationsButtonClicked() {
    // Built on the first click; later clicks reuse it, showing it or hiding it.
    if (persistentNotificationsPopup == null) {
      Controller<? extends Parent> persistentNotifications = uiService.loadFxml("theme/persistent_notifications.fxml");
      persistentNotificationsPopup = new Popup();
      persistentNotificationsPopup.setAutoHide(true);
      persistentNotificationsPopup.getContent().add(persistentNotifications.getRoot());
    }
    if (persistentNotificationsPopup.isShowing()) {
      persistentNotificationsPopup.hide();
      return;
    }
    Bounds bounds = notificationButton.localToScreen(notificationButton.getBoundsInLocal());
    persistentNotificationsPopup.show(notificationButton, bounds.getMinX(), bounds.getMaxY());
  }

  // === Return to a pending game ===

  @Subscribe
  public void onShowPendingGameReturn(ShowPendingGameReturnEvent event) {
    JavaFxUtil.runLater(() -> {
      // Any earlier countdown is stopped, so a repeated show event restarts the timer rather than
      // doubling it.
      stopPendingGameReturnCountdown();
      // The overlay is unmanaged, so it is sized to the window here.
      pendingGameReturnOverlay.resizeRelocate(0, 0, mainRoot.getWidth(), mainRoot.getHeight());
      pendingGameReturnOverlay.setVisible(true);
      // Updated at once so the label is right before the first tick, one second later.
      updatePendingGameReturnCountdown(event.expiresAtEpochMillis());
      pendingGameReturnCountdownTimeline = new Timeline(
          new KeyFrame(Duration.seconds(1), tick -> updatePendingGameReturnCountdown(event.expiresAtEpochMillis())));
      // Ticks until hidePendingGameReturn stops it, at zero or on a click or hide event.
      pendingGameReturnCountdownTimeline.setCycleCount(Animation.INDEFINITE);
      pendingGameReturnCountdownTimeline.play();
    });
  }

  @Subscribe
  public void onHidePendingGameReturn(HidePendingGameReturnEvent event) {
    JavaFxUtil.runLater(this::hidePendingGameReturn);
  }

  private void updatePendingGameReturnCountdown(long expiresAtEpochMillis) {
    // Rounds the remaining time up to whole seconds: 61,500 ms left gives (61500 + 999) / 1000 =
    // 62, shown as 1:02. At or past the deadline the result is 0, and the overlay hides.
    long seconds = Math.max(0, (expiresAtEpochMillis - System.currentTimeMillis() + 999) / 1000);
    pendingGameReturnCountdown.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
    if (seconds == 0) {
      hidePendingGameReturn();
    }
  }

  private void stopPendingGameReturnCountdown() {
    if (pendingGameReturnCountdownTimeline != null) {
      pendingGameReturnCountdownTimeline.stop();
      pendingGameReturnCountdownTimeline = null;
    }
  }

  private void hidePendingGameReturn() {
    stopPendingGameReturnCountdown();
    pendingGameReturnOverlay.setVisible(false);
  }

  public void onPendingGameReturnClicked() {
    // The overlay hides before the retry or decline event goes out, so the countdown stops
    // whatever the handlers do.
    hidePendingGameReturn();
    eventBus.post(new RetryPendingGameEvent());
  }

  public void onPendingGameDeclineClicked() {
    hidePendingGameReturn();
    eventBus.post(new DeclinePendingGameEvent());
  }
}
