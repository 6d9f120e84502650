package com.alnofen.client.teammatchmaking;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alnofen.client.api.TokenService;
import com.alnofen.client.avatar.AvatarService;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx2j.theme.play.TeamMatchmakingBuilder;
import com.alnofen.client.game.GameService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.io.UidService;
import com.alnofen.client.net.ConnectionState;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.notification.PersistentNotification;
import com.alnofen.client.os.OperatingSystem;
import com.alnofen.client.player.CountryFlagService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.client.teammatchmaking.MatchmakingQueue.MatchingStatus;
import com.alnofen.client.theme.UiService;
import com.alnofen.commons.lobby.Faction;
import com.alnofen.commons.lobby.GameLaunchResponse;
import com.alnofen.stub.GameServerStandIn;
import com.alnofen.stub.TokenRegistry;
import com.google.common.eventbus.EventBus;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.ObjectProvider;

import reactor.core.publisher.Mono;

/**
 * Party invite, accept and chat, and the matchmaker search, through TeamMatchmakingService, its
 * router and PartyChatService against the stand-in.
 */
class PartyStandInTest {

  private static GameServerStandIn.Handle standIn;
  /**
   * Shared player beans for both clients; every mocked PlayerService returns these same instances,
   * so ownership checks compare against them with equals.
   */
  private static final Map<Integer, PlayerBean> PLAYERS = Map.of(1, player(1, "alice"), 2, player(2, "bob"));
  /**
   * Per test instance; signIn fills it so that disconnect can close every lobby connection the
   * test opened.
   */
  private final List<GapServerAccessor> accessors = new ArrayList<>();

  /**
   * Everything a test needs from one signed-in client. The game future is what the mocked
   * GameService returns for any matchmaker launch, so completing it stands for the game exiting.
   */
  private record Client(TeamMatchmakingService teams, PartyChatService chat, NotificationService notifications,
                        GameService games, Preferences preferences, CompletableFuture<Void> game, GapServerAccessor accessor) {}

  @BeforeAll
  static void start() throws Exception {
    // Platform.startup throws IllegalStateException when the toolkit already runs in this JVM, and
    // only that exception is swallowed here.
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
    standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0);
    System.setProperty("nativeDir", Path.of("stubs/natives").toAbsolutePath().toString());
  }

  @AfterAll
  static void stop() {
    standIn.stop();
  }

  @AfterEach
  void disconnect() {
    // Disconnecting after each test means the next test's sign-in of the same player does not meet
    // a connection this one left open.
    accessors.forEach(GapServerAccessor::disconnect);
  }

  private static PlayerBean player(int id, String login) {
    PlayerBean player = new PlayerBean();
    player.setId(id);
    player.setUsername(login);
    return player;
  }

  /**
   * The unchecked warning comes from mocking the generic ObjectProvider below.
   */
  @SuppressWarnings("unchecked")
  private Client signIn(int playerId) throws Exception {
    PlayerBean self = PLAYERS.get(playerId);
    ClientProperties properties = new ClientProperties();
    properties.getServer().setHost("127.0.0.1");
    properties.getServer().setPort(standIn.lobbyPort());
    TokenService tokenService = mock(TokenService.class);
    when(tokenService.getRefreshedTokenValue()).thenReturn(Mono.just(TokenRegistry.issue(playerId, self.getUsername())));
    NotificationService notifications = mock(NotificationService.class);
    GapServerAccessor accessor = new GapServerAccessor(properties, tokenService, new UidService(OperatingSystem.current()),
        notifications, mock(I18n.class));
    accessors.add(accessor);
    PlayerService players = mock(PlayerService.class);
    when(players.getCurrentPlayer()).thenReturn(self);
    // Both players resolve by id and by login from either client; invitePlayer is called with a
    // login.
    PLAYERS.values().forEach(player -> {
      when(players.getPlayerByIdIfOnline(player.getId())).thenReturn(Optional.of(player));
      when(players.getPlayerByNameIfOnline(player.getUsername())).thenReturn(Optional.of(player));
    });
    EventBus eventBus = new EventBus();
    GameService games = mock(GameService.class);
    CompletableFuture<Void> game = new CompletableFuture<>();
    // Every matchmaker launch returns the same incomplete future, which a test completes by hand
    // to end the game.
    when(games.startMatchmakerGame(any())).thenReturn(game);
    Preferences preferences = new Preferences();
    PreferencesService preferencesService = mock(PreferencesService.class);
    when(preferencesService.getPreferences()).thenReturn(preferences);
    TeamMatchmakingService teams = new TeamMatchmakingService(accessor, players, games, notifications,
        mock(I18n.class), eventBus, preferencesService);
    // afterPropertiesSet is called by hand because no Spring container runs here, and it runs
    // before connectAndLogIn so handlers exist when the first lobby messages arrive.
    teams.afterPropertiesSet();
    // The router takes TeamMatchmakingService through an ObjectProvider, so a mock provider
    // returning the instance above takes the container's place.
    ObjectProvider<TeamMatchmakingService> provider = mock(ObjectProvider.class);
    when(provider.getObject()).thenReturn(teams);
    new TeamMatchmakingMessageRouter(accessor, provider).afterPropertiesSet();
    PartyChatService chat = new PartyChatService(accessor, players, eventBus);
    chat.afterPropertiesSet();
    accessor.connectAndLogIn().get(20, TimeUnit.SECONDS);
    return new Client(teams, chat, notifications, games, preferences, game, accessor);
  }

  /**
   * Polls up to 100 rounds. Each round posts an empty runnable to the FX thread and waits up to a
   * second for it, so earlier queued FX updates have run, then sleeps 50 ms. The final assertTrue
   * fails the test if the condition still does not hold, at most about 105 seconds in.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      CountDownLatch latch = new CountDownLatch(1);
      Platform.runLater(latch::countDown);
      latch.await(1, TimeUnit.SECONDS);
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  /** Alice invites bob, bob accepts, and bob's party chat reaches alice. */
  private void partyWithChat(Client alice, Client bob) throws Exception {
    // The invite reaches bob as a persistent notification, and calling its first action with a
    // null event is how bob accepts here.
    alice.teams().invitePlayer("bob");
    ArgumentCaptor<PersistentNotification> invite = ArgumentCaptor.forClass(PersistentNotification.class);
    // timeout makes verify wait up to 5 seconds for bob's notification instead of checking once.
    verify(bob.notifications(), timeout(5000)).addNotification(invite.capture());
    invite.getValue().getActions().getFirst().call(null);

    // Each client learns of the join from its own lobby messages, so both must show two members
    // before ownership and chat are checked.
    await(() -> alice.teams().getParty().getMembers().size() == 2 && bob.teams().getParty().getMembers().size() == 2);
    // Waiting for bob's chat to know the party id keeps the message from being sent before bob's
    // chat has a party to send to.
    await(() -> PLAYERS.get(1).equals(bob.teams().getParty().getOwner()) && bob.chat().partyIdProperty().get() != null);

    bob.chat().send("gl hf");
    await(() -> alice.chat().getMessages().stream().anyMatch(message -> "gl hf".equals(message.getMessage())
        && "bob".equals(message.getUsername())));
  }

  @Test
  void invitedPlayerAcceptsAndPartyChatReachesTheOther() throws Exception {
    Client alice = signIn(1);
    Client bob = signIn(2);
    partyWithChat(alice, bob);

    // After bob leaves, alice's party shrinks back to herself and bob's chat loses its party id.
    bob.teams().leaveParty();
    await(() -> alice.teams().getParty().getMembers().size() == 1 && bob.chat().partyIdProperty().get() == null);
  }

  @Test
  void theOwnerLeavesASharedPartyFromTheMatchmakingView() throws Exception {
    Client alice = signIn(1);
    Client bob = signIn(2);
    partyWithChat(alice, bob);
    // The view is built over alice's service, and alice is the party owner.
    TeamMatchmakingController view = matchmakingView(alice, PLAYERS.get(1));

    // The button is awaited as enabled before it is fired, since the freshly built view may not
    // yet reflect the shared party.
    await(() -> !view.leavePartyButton.isDisabled());
    // fire must run on the FX thread, hence runLater.
    Platform.runLater(view.leavePartyButton::fire);
    // When the owner leaves, bob is expected to become owner of a party of one.
    await(() -> PLAYERS.get(2).equals(bob.teams().getParty().getOwner()) && bob.teams().getParty().getMembers().size() == 1);
  }

  /** The matchmaking view of a signed-in client, built as the program builds it. */
  private static TeamMatchmakingController matchmakingView(Client client, PlayerBean self) throws Exception {
    // The view gets its own PlayerService mock for the given player, separate from the one inside
    // the client's services.
    PlayerService players = mock(PlayerService.class);
    when(players.getCurrentPlayer()).thenReturn(self);
    PreferencesService preferencesService = mock(PreferencesService.class);
    when(preferencesService.getPreferences()).thenReturn(client.preferences());
    UiService ui = mock(UiService.class);
    // loadFxml is answered per file: member cards get a mocked PartyMemberItemController with an
    // AnchorPane root, and any other file gets a mocked MatchmakingQueueItemController with a VBox
    // root, so every loaded controller returns a real node.
    when(ui.loadFxml(anyString())).thenAnswer(invocation -> invocation.<String>getArgument(0).endsWith("member_card.fxml")
        ? when(mock(PartyMemberItemController.class).getRoot()).thenReturn(new AnchorPane()).getMock()
        : when(mock(MatchmakingQueueItemController.class).getRoot()).thenReturn(new VBox()).getMock());
    TeamMatchmakingController view = new TeamMatchmakingController(client.teams(), players, preferencesService, ui,
        mock(I18n.class), mock(AvatarService.class), mock(CountryFlagService.class));
    // The builder creates JavaFX nodes, so it runs on the FX thread by using runLater as the
    // executor, and the get blocks until it finishes or 10 seconds pass.
    CompletableFuture.runAsync(() -> new TeamMatchmakingBuilder().build(view, null, ResourceBundle.getBundle("i18n.messages"), null),
        Platform::runLater).get(10, TimeUnit.SECONDS);
    return view;
  }

  @Test
  void aKickedPlayerKeepsNeitherThePartyChatNorItsHistory() throws Exception {
    Client alice = signIn(1);
    Client bob = signIn(2);
    partyWithChat(alice, bob);

    // A kick must clear bob's side completely: a party of one, no party id in the chat and no kept
    // messages, including the one sent while the party was formed.
    alice.teams().kickPlayerFromParty(PLAYERS.get(2));
    await(() -> bob.teams().getParty().getMembers().size() == 1 && bob.chat().partyIdProperty().get() == null
        && bob.chat().getMessages().isEmpty());
  }

  /**
   * Returns the ladder1v1 queue among the client's queues, or null while the queue list has not
   * arrived, which is why the tests first await a non-null result.
   */
  private static MatchmakingQueue duel(Client client) {
    return client.teams().getQueues().stream().filter(queue -> "ladder1v1".equals(queue.getName())).findFirst().orElse(null);
  }

  @Test
  void twoSearchersGetMatchFoundAndTheLaunchUntilTheGameExitsWhileALeaveClearsTheSearch() throws Exception {
    Client alice = signIn(1);
    Client bob = signIn(2);
    // Alice's only preferred faction is AEON, and the launch she receives is later asserted to
    // carry it.
    alice.preferences().getMatchmaker().getFactions().setAll(Faction.AEON);
    await(() -> duel(alice) != null && duel(bob) != null);

    // Joining and leaving alone first checks that bob's count of searchers rises to 1 and falls
    // back to 0, before the real match is tried.
    alice.teams().joinQueue(duel(alice));
    await(() -> duel(alice).isJoined() && duel(bob).getPlayersInQueue() == 1);
    alice.teams().leaveQueue(duel(alice));
    await(() -> !duel(alice).isJoined() && duel(bob).getPlayersInQueue() == 0);

    alice.teams().joinQueue(duel(alice));
    bob.teams().joinQueue(duel(bob));
    await(() -> duel(alice).isJoined() && duel(bob).isJoined() && duel(alice).getPlayersInQueue() == 2);
    // With both searching, each client must report MATCH_FOUND before the launches are checked.
    await(() -> duel(alice).getMatchingStatus() == MatchingStatus.MATCH_FOUND && duel(bob).getMatchingStatus() == MatchingStatus.MATCH_FOUND);

    ArgumentCaptor<GameLaunchResponse> aliceLaunch = ArgumentCaptor.forClass(GameLaunchResponse.class);
    ArgumentCaptor<GameLaunchResponse> bobLaunch = ArgumentCaptor.forClass(GameLaunchResponse.class);
    verify(alice.games(), timeout(10_000)).startMatchmakerGame(aliceLaunch.capture());
    verify(bob.games(), timeout(10_000)).startMatchmakerGame(bobLaunch.capture());
    // Both launches must name the same game uid and the same non-null map, but different teams.
    assertThat(aliceLaunch.getValue().getUid()).isEqualTo(bobLaunch.getValue().getUid());
    assertThat(aliceLaunch.getValue().getMapname()).isNotNull().isEqualTo(bobLaunch.getValue().getMapname());
    assertThat(aliceLaunch.getValue().getTeam()).isNotEqualTo(bobLaunch.getValue().getTeam());
    assertThat(aliceLaunch.getValue().getFaction()).isEqualTo(Faction.AEON);

    // Until the mocked game future completes the queue stays in GAME_LAUNCHING; completing it
    // stands for the game exiting, after which the status is cleared to null.
    await(() -> duel(alice).getMatchingStatus() == MatchingStatus.GAME_LAUNCHING);
    alice.game().complete(null);
    await(() -> duel(alice).getMatchingStatus() == null);
  }

  @Test
  void aSearchLostWithTheLobbyConnectionCanBeLeftAfterTheReconnect() throws Exception {
    Client alice = signIn(1);
    await(() -> duel(alice) != null);
    alice.teams().joinQueue(duel(alice));
    await(() -> duel(alice).isJoined());

    HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + standIn.httpPort()
        + "/admin/lobby/close-connection?player=1")).POST(HttpRequest.BodyPublishers.noBody()).build(),
        HttpResponse.BodyHandlers.discarding());
    // First wait for the drop to be seen, then give the accessor up to 20 seconds (200 × 100 ms)
    // to reconnect; the loop never fails by itself, so the following leave and await are what fail
    // if it does not.
    await(() -> alice.accessor().getConnectionState() != ConnectionState.CONNECTED);
    for (int i = 0; i < 200 && alice.accessor().getConnectionState() != ConnectionState.CONNECTED; i++) {
      Thread.sleep(100);
    }

    // Leaving after the reconnect must still clear the joined flag of a search begun on the lost
    // connection.
    alice.teams().leaveQueue(duel(alice));
    await(() -> !duel(alice).isJoined());
  }
}
