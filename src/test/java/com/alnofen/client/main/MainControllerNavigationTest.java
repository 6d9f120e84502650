/*
 * Builds the main window, or its Ethereal variant, with the generated builders on the FX thread.
 * The mocked UiService's loadFxml hands out one FakeView per navigation fxml path and remembers it
 * in loadedViews. Tests fire sidebar toggles, post events on a real Guava EventBus or call
 * controller methods, then check which view root is first in the content pane and which
 * NavigateEvent that view was last shown with. Each build replaces the service mocks through
 * createServices. onFxThread carries failures back to the test thread, and animated panels get a
 * second of real time before they are checked.
 */
package com.alnofen.client.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.chat.emoticons.EmoticonService;
import com.alnofen.client.chat.event.ChatSidebarAttentionEvent;
import com.alnofen.client.lobby.client.ClientLobbyConnector;
import com.alnofen.client.lobby.client.ClientLobbyController;
import com.alnofen.client.lobby.client.ClientLobbyService;
import com.alnofen.client.lobby.client.ClientLobbySlotController;
import com.alnofen.client.lobby.client.LobbySlot;
import com.alnofen.client.lobby.client.LobbyState;
import com.alnofen.client.lobby.client.event.OpenClientLobbyEvent;
import com.alnofen.client.map.MapService;
import com.alnofen.client.mod.ModService;
import com.alnofen.client.fx2j.theme.lobby.ClientLobbyBuilder;
import javafx.scene.Node;
import com.alnofen.client.avatar.AvatarService;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.ClientRestartService;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.fx2j.theme.MainEtherealBuilder;
import com.alnofen.client.login.ServerSwitchService;
import com.alnofen.client.main.event.OpenCoopEvent;
import com.alnofen.client.main.event.OpenLiveReplayViewEvent;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.user.UserService;
import java.nio.file.Path;
import java.util.Optional;
import javafx.collections.FXCollections;
import com.alnofen.client.fx2j.theme.MainBuilder;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.main.event.NavigateEvent;
import com.alnofen.client.main.event.NavigationItem;
import com.alnofen.client.main.event.OpenCustomGamesEvent;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.notification.ImmediateNotificationController;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.ui.dialog.Dialog;
import com.alnofen.client.voice.VoiceConnectionState;
import com.alnofen.client.voice.VoiceService;
import com.google.common.eventbus.EventBus;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;

/**
 * The main window's sidebar: each toggle opens the view its item names, built once and shown again.
 * A warning shows over the dialogs open in the window.
 */
class MainControllerNavigationTest {

  /** Views the stubbed UiService hands out, by fxml path, with the events that displayed them. */
  private final Map<String, FakeView> loadedViews = new HashMap<>();
  /**
   * A real bus, so posted NavigateEvent and OpenClientLobbyEvent reach the controller's
   * subscribers on the posting thread.
   */
  private final EventBus eventBus = new EventBus();
  /**
   * Set by buildMainWindow or buildEtherealWindow; assertShows reads its content pane.
   */
  private MainController controller;
  private PreferencesService preferencesService;
  private I18n i18n;
  private UiService uiService;
  private ModeratorService moderatorService;
  private VoiceService voiceService;

  @BeforeAll
  static void startToolkit() {
    try {
      Platform.startup(() -> {});
    } catch (IllegalStateException alreadyStarted) {
      // Another test started it.
    }
  }

  @Test
  void eachNavigationToggleShowsItsView() throws Exception {
    // Everything runs in one FX task because controls may only be touched on the FX thread.
    onFxThread(() -> {
      buildMainWindow();
      controller.enterLoggedInState();
      // With default Preferences, entering the logged-in state shows NEWS.
      assertShows(NavigationItem.NEWS);

      // HashMap iteration order is not fixed, so each toggle follows some other one in no set
      // order, and each must still show its own view and be selected.
      Map<NavigationItem, ToggleButton> toggles = new HashMap<>();
      toggles.put(NavigationItem.CHAT, controller.chatButton);
      toggles.put(NavigationItem.PLAY, controller.playButton);
      toggles.put(NavigationItem.REPLAY, controller.replayButton);
      toggles.put(NavigationItem.MAP, controller.mapButton);
      toggles.put(NavigationItem.MOD, controller.modButton);
      toggles.put(NavigationItem.LEADERBOARD, controller.leaderboardsButton);
      toggles.put(NavigationItem.CHANGELOG, controller.changelogButton);
      toggles.put(NavigationItem.UNITS, controller.unitsButton);
      toggles.put(NavigationItem.MODERATION_REPORTS, controller.moderationReportsButton);
      toggles.put(NavigationItem.AVATAR_MANAGEMENT, controller.avatarManagementButton);
      toggles.put(NavigationItem.NEWS, controller.newsButton);
      toggles.forEach((item, toggle) -> {
        toggle.fire();
        assertShows(item);
        assertTrue(toggle.isSelected(), item + " toggle is selected");
      });
      // The PLAY view is not shown with a plain NavigateEvent but with its OpenCustomGamesEvent
      // subtype.
      assertTrue(loadedViews.get(NavigationItem.PLAY.getFxmlFile()).lastEvent instanceof OpenCustomGamesEvent);

      // A second visit shows the view built the first time and hides the one left.
      FakeView units = loadedViews.get(NavigationItem.UNITS.getFxmlFile());
      controller.newsButton.fire();
      // Counted after leaving for NEWS, so the following switch to UNITS must add exactly one hide
      // to NEWS.
      int hiddenBefore = loadedViews.get(NavigationItem.NEWS.getFxmlFile()).hideCount;
      controller.unitsButton.fire();
      // The same root object as before shows the view was built once and reused.
      assertSame(units.root, controller.contentPane.getChildren().getFirst());
      assertEquals(hiddenBefore + 1, loadedViews.get(NavigationItem.NEWS.getFxmlFile()).hideCount);
      // Every navigation item's view was loaded at some point during the test, and each only once
      // since loadFxml reuses loaded views.
      assertEquals(NavigationItem.values().length, loadedViews.size());
    });
  }

  @Test
  void aViewThatCannotLoadShowsThePlaceholderAndNavigationGoesOn() throws Exception {
    onFxThread(() -> {
      buildMainWindow();
      controller.enterLoggedInState();
      // A null entry makes the stubbed loadFxml throw for the MAP path, so loading that view
      // fails.
      loadedViews.put(NavigationItem.MAP.getFxmlFile(), null);
      controller.mapButton.fire();
      // The controller shows a node styled view-loading-placeholder instead, and still selects the
      // toggle.
      assertTrue(controller.contentPane.getChildren().getFirst().getStyleClass().contains("view-loading-placeholder"));
      assertTrue(controller.mapButton.isSelected());

      // Navigation through the event bus still works after the failed load.
      eventBus.post(new NavigateEvent(NavigationItem.MOD));
      assertShows(NavigationItem.MOD);
    });
  }

  @Test
  void theStartTabOfThePreferencesOpensAfterLogin() throws Exception {
    onFxThread(() -> {
      buildMainWindow();
      // Set before login, because the start view comes from the main-window preferences when the
      // logged-in state is entered.
      preferencesService.getPreferences().getMainWindow().setNavigationItem(NavigationItem.MAP);
      controller.enterLoggedInState();
      assertShows(NavigationItem.MAP);
    });
  }

  @Test
  void aClientLobbyLeftForAnotherViewShowsItsSlotChangesWhenOpenedAgain() throws Exception {
    LobbyState state = new LobbyState();
    // Two slots, so slot 2 exists for bob's card.
    state.setMaxSlots(2);
    ClientLobbyConnector connector = mock(ClientLobbyConnector.class);
    when(connector.getState()).thenReturn(state);
    when(connector.getService()).thenReturn(mock(ClientLobbyService.class));
    EmoticonService emoticons = mock(EmoticonService.class);
    // The emoticon preload never completes.
    when(emoticons.preloadImagesAsync()).thenReturn(new CompletableFuture<>());
    PlayerService players = mock(PlayerService.class);
    when(players.getPlayersById()).thenReturn(FXCollections.observableHashMap());
    Node bobsCard = new Pane();
    AtomicReference<ClientLobbyController> lobby = new AtomicReference<>();
    ClientLobbySlotController card = mock(ClientLobbySlotController.class);
    when(card.getRoot()).thenReturn(bobsCard);
    onFxThread(() -> {
      buildMainWindow();
      Preferences preferences = preferencesService.getPreferences();
      preferences.getLastGame().setClientLobbyCpu(100);
      lobby.set(new ClientLobbyController(connector, uiService, emoticons, i18n, mock(MapService.class),
          mock(ModService.class), players, eventBus, preferencesService, mock(PlatformService.class),
          mock(NotificationService.class), moderatorService));
      // The real lobby controller is built with ClientLobbyBuilder. loadFxml is restubbed so the
      // lobby path returns it and the slot path returns the mocked card whose root is bobsCard.
      new ClientLobbyBuilder().build(lobby.get(), null, new KeyEchoBundle(), type -> mock(type));
      doReturn(lobby.get()).when(uiService).loadFxml("theme/lobby/client_lobby.fxml");
      doReturn(card).when(uiService).loadFxml("theme/lobby/client_lobby_slot.fxml");
      controller.enterLoggedInState();
      // The lobby is opened, left for chat and opened again before bob's slot is added, so the
      // change must reach a view that was hidden once.
      eventBus.post(new OpenClientLobbyEvent());
      controller.chatButton.fire();
      eventBus.post(new OpenClientLobbyEvent());
      // bob's slot: slot 2, owned by player 2, with start spot 2.
      LobbySlot bob = new LobbySlot(2);
      bob.setOwnerId(2);
      bob.setStartSpot(2);
      state.getSlots().add(bob);
    });
    // The slots render on the next pulse.
    onFxThread(() -> {
      // The reopened lobby is the shown view, and bob's card sits in its teams pane.
      assertSame(lobby.get().getRoot(), controller.contentPane.getChildren().getFirst());
      assertTrue(lobby.get().teamsPane.getChildren().contains(bobsCard), "bob's card shows in slot 2");
    });
  }

  /**
   * If the item's view was never loaded, loadedViews has no entry and this fails with a
   * NullPointerException rather than an assertion message.
   */
  private void assertShows(NavigationItem item) {
    FakeView view = loadedViews.get(item.getFxmlFile());
    assertSame(view.root, controller.contentPane.getChildren().getFirst(), item + " view is shown");
    assertEquals(item, view.lastEvent.getItem());
  }

  @Test
  void etherealSidebarSubItemsOpenTheirSection() throws Exception {
    onFxThread(() -> {
      MainEtherealController ethereal = buildEtherealWindow(mock(PlatformService.class), mock(ClientRestartService.class));
      ethereal.enterLoggedInState();
      assertShows(NavigationItem.NEWS);

      // Sub-items open their parent section with their own event: live replays under REPLAY
      // through OpenLiveReplayViewEvent, coop under PLAY through OpenCoopEvent. The sub-item
      // button itself stays selected.
      ethereal.replayLiveButton.fire();
      assertShows(NavigationItem.REPLAY);
      assertTrue(loadedViews.get(NavigationItem.REPLAY.getFxmlFile()).lastEvent instanceof OpenLiveReplayViewEvent);
      assertTrue(ethereal.replayLiveButton.isSelected());

      ethereal.playCoopButton.fire();
      assertShows(NavigationItem.PLAY);
      assertTrue(loadedViews.get(NavigationItem.PLAY.getFxmlFile()).lastEvent instanceof OpenCoopEvent);
      assertTrue(ethereal.playCoopButton.isSelected());

      ethereal.leaderboardsButton.fire();
      assertShows(NavigationItem.LEADERBOARD);
    });
  }

  @Test
  void anEtherealLoginBeforeTheOwnPlayerIsKnownStillSetsUpTheProfile() throws Exception {
    onFxThread(() -> {
      MainEtherealController ethereal = buildEtherealWindow(mock(PlatformService.class), mock(ClientRestartService.class));
      // The cast reaches the playerService field declared on MainController. With no current
      // player at login, the profile label must still end up bound.
      when(((MainController) ethereal).playerService.getCurrentPlayer()).thenReturn(null);
      ethereal.enterLoggedInState();
      assertTrue(ethereal.profileStatusLabel.textProperty().isBound());
    });
  }

  @Test
  void aWarningRaisedInADialogShowsAboveIt() throws Exception {
    onFxThread(() -> {
      createServices();
      // A real NotificationService, so the immediate warning goes through UiService.showInDialog.
      NotificationService notificationService = new NotificationService(i18n, preferencesService, null);
      controller = new MainController(preferencesService, null, i18n, notificationService, uiService,
          eventBus, null, mock(PlatformService.class), new MockEnvironment(), null, null, null,
          moderatorService, voiceService, null);
      new MainBuilder().build(controller, null, new KeyEchoBundle(), type -> mock(type));
      // Both dialogs attach to this StackPane, which wraps the controller's root.
      StackPane windowRoot = new StackPane(controller.getRoot());
      new Scene(windowRoot);
      // An editor dialog is open first, so the warning must layer over an existing dialog.
      Dialog editor = new Dialog(windowRoot, new Pane());
      editor.show();
      ImmediateNotificationController warning = mock(ImmediateNotificationController.class);
      when(warning.getRoot()).thenReturn(new VBox());
      doReturn(warning).when(uiService).loadFxml("theme/immediate_notification.fxml");
      // showInDialog builds and shows a real Dialog on the parent and content it is given.
      when(uiService.showInDialog(any(), any(), any())).thenAnswer(invocation -> {
        Dialog dialog = new Dialog(invocation.getArgument(0), invocation.getArgument(1));
        dialog.show();
        return dialog;
      });

      notificationService.addImmediateWarnNotification("news.editor.validation.title");

      assertTrue(windowRoot.getChildren().contains(editor));
      // The warning's root sits two levels below the window root's last child, which is the
      // topmost dialog; the editor dialog stays among the children below it.
      assertSame(windowRoot.getChildren().getLast(), warning.getRoot().getParent().getParent());
    });
  }

  private void buildMainWindow() {
    createServices();
    // Replaces the service mocks, then builds MainController with MainBuilder.
    controller = new MainController(preferencesService, null, i18n, mock(NotificationService.class), uiService,
        eventBus, null, mock(PlatformService.class), new MockEnvironment(), null, null, null,
        moderatorService, voiceService, null);
    new MainBuilder().build(controller, null, new KeyEchoBundle(), type -> mock(type));
  }

  @Test
  void optionsPanelRevealsTheFoldersAndRestarts() throws Exception {
    PlatformService platformService = mock(PlatformService.class);
    ClientRestartService restartService = mock(ClientRestartService.class);
    onFxThread(() -> {
      MainEtherealController ethereal = buildEtherealWindow(platformService, restartService);
      Preferences preferences = preferencesService.getPreferences();
      // Set before login. The three option items fired below must reveal exactly these two paths
      // and restart; verify runs on the test thread after the FX task has finished.
      preferences.getForgedAlliance().setPreferencesFile(Path.of("/profile/Game.prefs"));
      preferences.getData().setBaseDataDirectory(Path.of("/profile/data"));
      ethereal.enterLoggedInState();
      ethereal.onSidePanelButtonClicked();

      optionsItem(ethereal, "menu.revealGamePrefsFile").fire();
      optionsItem(ethereal, "menu.revealDataFolder").fire();
      optionsItem(ethereal, "settings.languages.restart").fire();
    });
    verify(platformService).reveal(Path.of("/profile/Game.prefs"));
    verify(platformService).reveal(Path.of("/profile/data"));
    verify(restartService).restartAndExit();
  }

  @Test
  void aRightClickOnTheEtherealProfileRowOpensTheProfileMenu() throws Exception {
    onFxThread(() -> {
      MainEtherealController ethereal = buildEtherealWindow(mock(PlatformService.class), mock(ClientRestartService.class));
      // Keeps the FX toolkit running after this stage is hidden, so later tests can still use it.
      Platform.setImplicitExit(false);
      Stage stage = new Stage();
      stage.setScene(new Scene(ethereal.getRoot()));
      stage.show();
      ethereal.enterLoggedInState();

      // A MOUSE_CLICKED event with the secondary button held and stillSincePress true, but
      // popupTrigger false, so the click itself must open the menu.
      ethereal.profileSidebarContainer.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
          MouseButton.SECONDARY, 1, false, false, false, false, false, false, true, false, false, true, null));

      // Read before hiding, so the menu and stage close even when the assertion then fails.
      boolean menuShown = ethereal.profileContextMenu.isShowing();
      ethereal.profileContextMenu.hide();
      stage.hide();
      assertTrue(menuShown);
    });
  }

  @Test
  void aClosedSidePanelNoLongerCoversTheView() throws Exception {
    // The side panel is opened and animated for a second, then closed and given another second
    // before it is checked in a separate FX task.
    MainEtherealController ethereal = etherealWithOpenSidePanel();
    onFxThread(ethereal::onSidePanelButtonClicked);
    Thread.sleep(1000);

    onFxThread(() -> assertFalse(ethereal.subSidebarPane.isVisible()));
  }

  @Test
  void anOptionsPanelItemClosesThePanel() throws Exception {
    MainEtherealController ethereal = etherealWithOpenSidePanel();

    onFxThread(() -> {
      optionsItem(ethereal, "settings.languages.restart").fire();
      // Firing an item also unselects the side panel button.
      assertFalse(ethereal.sidePanelButton.isSelected());
    });
  }

  /** The logged-in Ethereal window with its side panel opened, once the opening animation has run. */
  private MainEtherealController etherealWithOpenSidePanel() throws Exception {
    AtomicReference<MainEtherealController> ethereal = new AtomicReference<>();
    onFxThread(() -> {
      ethereal.set(buildEtherealWindow(mock(PlatformService.class), mock(ClientRestartService.class)));
      ethereal.get().enterLoggedInState();
      ethereal.get().onSidePanelButtonClicked();
    });
    // Sleeping off the FX thread lets the opening animation run.
    Thread.sleep(1000);
    return ethereal.get();
  }

  @Test
  void aCollapsedPlaySectionOpensAgainFromItsChevron() throws Exception {
    AtomicReference<MainEtherealController> ethereal = new AtomicReference<>();
    onFxThread(() -> {
      ethereal.set(buildEtherealWindow(mock(PlatformService.class), mock(ClientRestartService.class)));
      ethereal.get().enterLoggedInState();
      ethereal.get().onToggleSidebar();
    });
    Thread.sleep(1000);
    // The disclosure button is fired twice, a second apart for the animation, so it ends toggled
    // back, and the play sub-item must have height again.
    for (int i = 0; i < 2; i++) {
      onFxThread(() -> ((Button) ethereal.get().navButtonsContainer.lookup(".ethereal-nav-disclosure-button")).fire());
      Thread.sleep(1000);
    }

    onFxThread(() -> assertTrue(ethereal.get().playCustomButton.prefHeight(-1) > 0));
  }

  @Test
  void aWaitingChatMessageShowsOnTheEtherealChatEntry() throws Exception {
    onFxThread(() -> {
      MainEtherealController ethereal = buildEtherealWindow(mock(PlatformService.class), mock(ClientRestartService.class));
      Scene scene = new Scene(ethereal.getRoot());
      // The app stylesheet is applied first, because width is only computed by layout after CSS,
      // and the icon must take space once attention is raised.
      scene.getStylesheets().add(getClass().getResource(UiService.STYLESHEET).toExternalForm());
      ethereal.getRoot().applyCss();
      ethereal.onChatSidebarAttention(new ChatSidebarAttentionEvent());
      ethereal.getRoot().applyCss();
      ethereal.getRoot().layout();
      assertTrue(ethereal.chatNavIconWrap.getWidth() > 0);
    });
  }

  /**
   * Finds an options entry by its text, which KeyEchoBundle makes equal to the i18n key; throws if
   * none matches.
   */
  private static Button optionsItem(MainEtherealController ethereal, String text) {
    return ethereal.subSidebarContent.lookupAll(".ethereal-sub-sidebar-item").stream()
        .map(Button.class::cast).filter(button -> text.equals(button.getText())).findFirst().orElseThrow();
  }

  /**
   * Replaces the services, stubs the user and player lookups that the Ethereal window reads, and
   * builds MainEtherealController. The result is also stored in controller so that assertShows
   * works for it.
   */
  private MainEtherealController buildEtherealWindow(PlatformService platformService, ClientRestartService restartService) {
    createServices();
    UserService userService = mock(UserService.class);
    when(userService.ownUserProperty()).thenReturn(new SimpleObjectProperty<>());
    when(userService.ownPlayerProperty()).thenReturn(new SimpleObjectProperty<>());
    PlayerService playerService = mock(PlayerService.class);
    when(playerService.getPlayerByIdIfOnline(anyInt())).thenReturn(Optional.empty());
    when(playerService.getCurrentPlayer()).thenReturn(new PlayerBean());
    when(playerService.getPlayersById()).thenReturn(FXCollections.observableHashMap());
    MainEtherealController ethereal = new MainEtherealController(preferencesService, null, i18n,
        mock(NotificationService.class), uiService, eventBus, null, platformService, new MockEnvironment(),
        null, null, null, moderatorService, voiceService, mock(AvatarService.class), playerService,
        restartService, userService, mock(ServerSwitchService.class));
    new MainEtherealBuilder().build(ethereal, null, new KeyEchoBundle(), type -> mock(type));
    controller = ethereal;
    return ethereal;
  }

  private void createServices() {
    preferencesService = mock(PreferencesService.class);
    when(preferencesService.getPreferences()).thenReturn(new Preferences());
    i18n = mock(I18n.class);
    // Texts are the keys themselves.
    when(i18n.get(anyString())).thenAnswer(invocation -> invocation.getArgument(0));
    uiService = mock(UiService.class);
    // Only navigation views load. Any other fxml path throws, as does a path mapped to null.
    // Otherwise each path gets one FakeView, made on first load and returned again later.
    when(uiService.loadFxml(anyString())).thenAnswer(invocation -> {
      String path = invocation.getArgument(0);
      boolean navigationView = Arrays.stream(NavigationItem.values()).anyMatch(item -> item.getFxmlFile().equals(path));
      if (!navigationView || (loadedViews.containsKey(path) && loadedViews.get(path) == null)) {
        throw new IllegalStateException("No builder for " + path);
      }
      return loadedViews.computeIfAbsent(path, FakeView::new);
    });
    moderatorService = mock(ModeratorService.class);
    when(moderatorService.canAccessModerationReports()).thenReturn(true);
    when(moderatorService.canAccessAvatarManagement()).thenReturn(true);
    // Every item is allowed as a start view, so the preference set in
    // theStartTabOfThePreferencesOpensAfterLogin is accepted.
    when(moderatorService.allowedStartNavigationItems()).thenReturn(List.of(NavigationItem.values()));
    voiceService = mock(VoiceService.class);
    when(voiceService.connectionStateProperty()).thenReturn(new SimpleObjectProperty<>(VoiceConnectionState.DISCONNECTED));
  }

  /**
   * Runs the action on the FX thread and waits up to 30 seconds. An Error from it, such as a
   * failed assertion, is rethrown as it is, and any other cause as an Exception, so failures
   * surface on the test thread.
   */
  private static void onFxThread(ThrowingRunnable runnable) throws Exception {
    CompletableFuture<Void> done = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        runnable.run();
        done.complete(null);
      } catch (Throwable t) {
        done.completeExceptionally(t);
      }
    });
    try {
      done.get(30, TimeUnit.SECONDS);
    } catch (java.util.concurrent.ExecutionException e) {
      if (e.getCause() instanceof Error error) {
        throw error;
      }
      throw (Exception) e.getCause();
    }
  }

  private interface ThrowingRunnable {
    void run() throws Exception;
  }

  /** Answers every key with the key itself, so the builders find all their texts. */
  private static final class KeyEchoBundle extends ResourceBundle {
    @Override
    protected Object handleGetObject(String key) {
      return key;
    }

    @Override
    public Enumeration<String> getKeys() {
      // No keys are listed, but lookups go through handleGetObject, so every key is still found.
      return Collections.emptyEnumeration();
    }
  }

  /**
   * Its root carries the fxml path as id, onDisplay keeps the last NavigateEvent, and onHide
   * counts hides for the reuse checks.
   */
  private static final class FakeView extends AbstractViewController<Pane> {
    final Pane root = new Pane();
    NavigateEvent lastEvent;
    int hideCount;

    FakeView(String path) {
      root.setId(path);
    }

    @Override
    protected void onDisplay(NavigateEvent navigateEvent) {
      lastEvent = navigateEvent;
    }

    @Override
    public void onHide() {
      hideCount++;
    }

    @Override
    public Pane getRoot() {
      return root;
    }
  }
}
