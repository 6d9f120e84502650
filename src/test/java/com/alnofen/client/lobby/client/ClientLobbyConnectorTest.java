/*
 * Drives several signed-in clients against one shared GameServerStandIn. Each client has a real
 * GapServerAccessor logged in with a token issued for its player id, a ClientLobbyConnector wired
 * to it, and mocked notification, game, player and preference services. A test acts through one
 * client's ClientLobbyService and then polls another client's LobbyState, received game list or
 * notifications until the change has come back through the server. Game launches are seen only as
 * calls on the mocked GameService. All accessors made during a test are disconnected after it.
 */
package com.alnofen.client.lobby.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alnofen.client.api.TokenService;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.game.GameService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.io.UidService;
import com.alnofen.client.mapstruct.LeaderboardMapperImpl;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.notification.TransientNotification;
import com.alnofen.client.os.OperatingSystem;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.client.util.RatingUtil;
import com.alnofen.commons.lobby.GameInfo;
import com.alnofen.commons.lobby.GameLaunchResponse;
import com.alnofen.commons.lobby.GameStatus;
import com.alnofen.commons.lobby.GpgGameOutboundMessage;
import com.alnofen.stub.GameServerStandIn;
import com.alnofen.stub.TokenRegistry;
import com.alnofen.client.lobby.client.event.PendingGameRetryRequestedEvent;
import com.alnofen.client.lobby.client.event.RetryPendingGameEvent;
import com.alnofen.client.lobby.client.event.ShowPendingGameReturnEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.Answers;
import org.mockito.ArgumentCaptor;

import reactor.core.publisher.Mono;

/** Client lobbies through ClientLobbyConnector/ClientLobbyService and the real accessor against the stand-in. */
class ClientLobbyConnectorTest {

  /**
   * Started once in start and stopped in stop, so every test and every client talks to this one
   * server.
   */
  private static GameServerStandIn.Handle standIn;
  /**
   * Filled by signIn in sign-in order, so disconnect can close them all and tests can pick a
   * client's accessor by index, 0 for the first signed in.
   */
  private final List<GapServerAccessor> accessors = new ArrayList<>();

  /**
   * One signed-in player's handles. games collects every GameInfo the accessor delivers, in
   * arrival order, in a list that is safe to read while the network thread appends.
   */
  private record Client(ClientLobbyConnector connector, NotificationService notifications, GameService gameService, EventBus eventBus,
                        List<GameInfo> games) {
    ClientLobbyService service() {
      return connector.getService();
    }

    LobbyState state() {
      return connector.getState();
    }
  }

  @BeforeAll
  static void start() throws Exception {
    try {
      // Platform.startup throws IllegalStateException when the toolkit already runs in this JVM;
      // that is caught so test classes can run in any order.
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
    // The toolkit is started before the server so that await can queue work on the FX thread.
    standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0);
    System.setProperty("nativeDir", Path.of("stubs/natives").toAbsolutePath().toString());
  }

  @AfterAll
  static void stop() {
    standIn.stop();
  }

  @AfterEach
  void disconnect() {
    // Runs after every test, so no client stays logged in at the shared server for the next test.
    accessors.forEach(GapServerAccessor::disconnect);
  }

  /**
   * Builds one client in a fixed order: properties aimed at the server's lobby port, the accessor,
   * the connector, then the GameInfo listener, and only then connectAndLogIn with a 20-second
   * wait. Because the listener is added before login, game notices sent right at login are
   * collected too.
   */
  private Client signIn(int playerId, String login) throws Exception {
    ClientProperties properties = new ClientProperties();
    properties.getServer().setHost("127.0.0.1");
    properties.getServer().setPort(standIn.lobbyPort());
    TokenService tokenService = mock(TokenService.class);
    // A fresh token from TokenRegistry for the given id and login makes the server take this
    // connection as that player.
    when(tokenService.getRefreshedTokenValue()).thenReturn(Mono.just(TokenRegistry.issue(playerId, login)));
    // Texts are the key followed by the arguments, so the tests see which text was chosen.
    I18n i18n = mock(I18n.class, invocation -> invocation.getMethod().getReturnType() == String.class
        ? Arrays.stream(invocation.getArguments()).map(String::valueOf).collect(Collectors.joining("|"))
        : Answers.RETURNS_DEFAULTS.answer(invocation));
    NotificationService notifications = mock(NotificationService.class);
    GapServerAccessor accessor = new GapServerAccessor(properties, tokenService, new UidService(OperatingSystem.current()),
        notifications, i18n);
    accessors.add(accessor);
    PlayerBean player = new PlayerBean();
    player.setId(playerId);
    player.setUsername(login);
    PlayerService playerService = mock(PlayerService.class);
    // getCurrentPlayer answers with this bean, so the connector knows its own id when it looks up
    // its own slot.
    when(playerService.getCurrentPlayer()).thenReturn(player);
    PreferencesService preferencesService = mock(PreferencesService.class);
    // The same default Preferences object is returned on every call.
    when(preferencesService.getPreferences()).thenReturn(new Preferences());
    GameService gameService = mock(GameService.class);
    // The game ends at once, as a game that quits before it is playing.
    when(gameService.startGameFromClientLobby(any(), any(), anyLong(), anyBoolean())).thenReturn(CompletableFuture.completedFuture(null));
    EventBus eventBus = new EventBus();
    ClientLobbyConnector connector = new ClientLobbyConnector(accessor, playerService, gameService, eventBus,
        preferencesService, i18n, notifications, new PendingGameReturnState());
    // Called by hand since no container runs here, and before connectAndLogIn.
    connector.afterPropertiesSet();
    List<GameInfo> games = new CopyOnWriteArrayList<>();
    accessor.addEventListener(GameInfo.class, games::add);
    accessor.connectAndLogIn().get(20, TimeUnit.SECONDS);
    return new Client(connector, notifications, gameService, eventBus, games);
  }

  /**
   * Polls up to 100 rounds. Each round queues an empty task on the FX thread and waits up to a
   * second for it, so work already queued there has run, then sleeps 50 ms. The worst case is
   * about 100 × 1.05 s, roughly 105 seconds, after which the final assertTrue fails with the
   * condition still false.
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

  private static LobbySlot slot(Client client, int playerId) {
    // Searches this client's own state, so it returns null until that client has received a
    // snapshot holding the owner's slot.
    return client.state().findSlotByOwner(playerId);
  }

  /**
   * Waits up to five seconds for at least one notification with exactly this text. With the I18n
   * mock, the text is the key and its arguments joined by |, as in
   * lobby.notification.removed.text|kicked.
   */
  private static void verifyToast(Client client, String text) {
    verify(client.notifications(), timeout(5000)).addNotification(
        argThat((TransientNotification notification) -> notification != null && text.equals(notification.getText())));
  }

  @Test
  void createJoinChangeChatKickAndStart() throws Exception {
    Client alice = signIn(1, "alice");
    Client bob = signIn(2, "bob");
    Client carol = signIn(3, "carol");

    alice.service().createLobby();
    // Creating is asynchronous: the lobby id stays 0 until the server answers, and the creator
    // must also hold the ADMIN role before the others join.
    await(() -> alice.service().getCurrentLobbyId() != 0 && alice.state().getLocalRole() == LobbyRole.ADMIN);
    int lobbyId = alice.service().getCurrentLobbyId();
    // Each join is awaited before the next, so the slot count grows from 2 to 3 in a known order.
    bob.connector().joinAutohost(lobbyId);
    await(() -> alice.state().getSlots().size() == 2);
    carol.connector().joinAutohost(lobbyId);
    // Every client must see the others: bob's state holds alice (id 1) and carol's holds bob (id
    // 2).
    await(() -> alice.state().getSlots().size() == 3 && slot(bob, 1) != null && slot(carol, 2) != null);

    bob.service().setFaction(3);
    bob.service().setColor(5);
    bob.service().setReady(true);
    // alice's view of bob's slot (owner 2) must show faction 3, colour 5 and ready, so the changes
    // reached another client through the server.
    await(() -> slot(alice, 2).getFaction() == 3 && slot(alice, 2).getColor() == 5 && slot(alice, 2).isReady());
    // The colour another player holds is refused; the next snapshot keeps the owner's.
    carol.service().setColor(5);
    bob.service().sendChat("hello lobby");
    await(() -> alice.state().getChatMessages().stream().anyMatch(m -> m.sender().equals("bob") && m.text().equals("hello lobby")));
    // carol's slot must end up with a colour other than 5, both in alice's view and in carol's
    // own.
    await(() -> slot(alice, 3).getColor() != 5 && slot(carol, 3).getColor() != 5);

    // The kick reaches carol as a toast with the reason kicked. Her lobby id then returns to 0,
    // and alice is left with two slots.
    alice.service().kickPlayer(3);
    verifyToast(carol, "lobby.notification.removed.text|kicked");
    await(() -> carol.service().getCurrentLobbyId() == 0 && alice.state().getSlots().size() == 2);

    alice.service().setReady(true);
    // bob must see alice ready before the admin starts the game.
    await(() -> slot(bob, 1).isReady());
    alice.service().startGame();
    // Verified within five seconds on bob's mocked GameService: his launch must carry a team and
    // map position 2, with 5 as the second argument.
    verify(bob.gameService(), timeout(5000)).startGameFromClientLobby(
        argThat((GameLaunchResponse launch) -> launch != null && launch.getTeam() != null && launch.getMapPosition() == 2),
        eq(5), anyLong());
    verify(alice.gameService(), timeout(5000)).startGameFromClientLobby(any(GameLaunchResponse.class), any(), anyLong());
    // After the launch both clients have left the lobby, so their current lobby id is back to 0.
    await(() -> alice.service().getCurrentLobbyId() == 0 && bob.service().getCurrentLobbyId() == 0);
  }

  @Test
  void aPlayerWhoSignsInIsKnownToTheOthersWithTheGlobalRatingAndGamesAndTheClanOfTheData() throws Exception {
    signIn(1, "alice");
    PreferencesService preferencesService = mock(PreferencesService.class);
    when(preferencesService.getPreferences()).thenReturn(new Preferences());
    // A real PlayerService is built on alice's accessor after she signs in but before bob and
    // carol do. It learns about them only from what the server sends when they log in.
    PlayerService players = new PlayerService(accessors.getFirst(), null, new LeaderboardMapperImpl(), null, new EventBus(), preferencesService);
    players.afterPropertiesSet();
    signIn(2, "bob");
    signIn(3, "carol");

    // Both later players must become known as online before their data is read.
    await(() -> players.getPlayerByIdIfOnline(2).isPresent() && players.getPlayerByIdIfOnline(3).isPresent());
    PlayerBean bob = players.getPlayerByIdIfOnline(2).orElseThrow();
    // bob has played on two leaderboards: the games count is the global one's.
    assertEquals(60, bob.getNumberOfGames());
    // The rating is read through RatingUtil for the leaderboard named global.
    assertEquals(1310, RatingUtil.getLeaderboardRating(bob, "global"));
    assertEquals("IR", players.getPlayerByIdIfOnline(3).orElseThrow().getClan());
  }

  @Test
  void voteKickRemovesTheTargetAndABanTellsItsReason() throws Exception {
    Client[] clients = aliceAndCarolInBobsLobby();
    Client alice = clients[0];
    Client bob = clients[1];
    Client carol = clients[2];
    int lobbyId = bob.service().getCurrentLobbyId();

    // alice is not the lobby's creator, bob is, yet she may start a kick vote against carol (id
    // 3).
    assertTrue(alice.service().canStartKickVote(slot(alice, 3)));
    alice.service().startKickVote(slot(alice, 3));
    await(() -> bob.state().getVoteKick() != null);
    LobbyState.VoteKick vote = bob.state().getVoteKick();
    assertEquals(3, vote.targetId());
    // With three players in the lobby, bob's state reports carol as the target and 2 votes
    // required.
    assertEquals(2, vote.required());
    // bob's vote is given as the chat text !yes. Reaching the required count removes carol, who
    // gets the five-minute-ban toast.
    bob.service().sendChat("!yes");
    verifyToast(carol, "lobby.voteKick.fiveMinuteBan");
    await(() -> bob.state().getSlots().size() == 2 && bob.state().getVoteKick() == null);
    // The vote keeps the player out for a while.
    carol.connector().joinAutohost(lobbyId);
    // times(2) counts both toasts with the same key. The second one comes from carol's refused
    // attempt to rejoin while the vote's ban lasts.
    verify(carol.notifications(), timeout(5000).times(2)).addNotification(
        argThat((TransientNotification notification) -> notification != null && "lobby.voteKick.fiveMinuteBan".equals(notification.getText())));

    // bob's ban of alice with a reason reaches her as the banned key joined with that reason.
    // Unbanning empties bob's banned list, and after that she can join again.
    bob.service().banPlayer(1, "griefing");
    verifyToast(alice, "lobby.notification.banned.text|griefing");
    await(() -> bob.state().getBannedPlayers().size() == 1);
    bob.service().unbanPlayer(1);
    await(() -> bob.state().getBannedPlayers().isEmpty());
    alice.connector().joinAutohost(lobbyId);
    await(() -> slot(bob, 1) != null && slot(alice, 2) != null);
  }

  @Test
  void aVoteKickTypedWithThePlayersNameStartsTheVote() throws Exception {
    Client[] clients = aliceAndCarolInBobsLobby();
    Client alice = clients[0];
    Client bob = clients[1];

    // The chat's Tab completion writes the target by name.
    alice.service().sendChat("!votekick carol");
    // A name typed after the command starts the same vote as a slot would, with carol's id 3 as
    // its target.
    await(() -> bob.state().getVoteKick() != null && bob.state().getVoteKick().targetId() == 3);
  }

  /** alice, bob and carol signed in, with alice and carol in the lobby that bob created. */
  private Client[] aliceAndCarolInBobsLobby() throws Exception {
    // bob signs in second and creates the lobby, so the slots he and the others see are owned by
    // 2, 1 and 3.
    Client alice = signIn(1, "alice");
    Client bob = signIn(2, "bob");
    Client carol = signIn(3, "carol");
    bob.service().createLobby();
    await(() -> bob.service().getCurrentLobbyId() != 0);
    alice.connector().joinAutohost(bob.service().getCurrentLobbyId());
    carol.connector().joinAutohost(bob.service().getCurrentLobbyId());
    // Waits until alice sees all three slots, including her own (id 1) and carol's (id 3), and
    // carol sees her own slot. Only then have both joins settled.
    await(() -> alice.state().getSlots().size() == 3 && slot(alice, 1) != null && slot(alice, 3) != null
        && slot(carol, 3) != null);
    return new Client[] {alice, bob, carol};
  }

  @Test
  void autohostGameThatEndsEarlyOffersTheReturnAndRetryLaunchesItAgain() throws Exception {
    Client alice = signIn(1, "alice");
    Client bob = signIn(2, "bob");
    List<Object> events = new CopyOnWriteArrayList<>();
    // Records both events, so the test can see that the return offer was shown and that a retry
    // request followed.
    alice.eventBus().register(new Object() {
      @Subscribe
      public void onShow(ShowPendingGameReturnEvent event) {
        events.add(event);
      }

      @Subscribe
      public void onRetryRequested(PendingGameRetryRequestedEvent event) {
        events.add(event);
      }
    });

    // The stand-in opens its autohost lobby first, as lobby 1.
    alice.connector().joinAutohost(1);
    bob.connector().joinAutohost(1);
    // Joining alone does not launch: both must be in, and the lobby must be flagged as an
    // autohost, before ready is set.
    await(() -> alice.state().getSlots().size() == 2 && alice.connector().isCurrentLobbyAutohost());
    alice.service().setReady(true);
    bob.service().setReady(true);

    // Once both are ready the autohost launches without an admin start. The first launch must
    // carry the GAFAutolobbyConnectTimeout option and false as its last argument; the retry later
    // carries true.
    verify(alice.gameService(), timeout(5000)).startGameFromClientLobby(
        argThat((GameLaunchResponse launch) -> launch != null && launch.getGameOptions().containsKey("GAFAutolobbyConnectTimeout")),
        any(), anyLong(), eq(false));
    await(() -> events.stream().anyMatch(ShowPendingGameReturnEvent.class::isInstance));
    // Both games quit, so the game ends on the lobby.
    accessors.get(1).sendGpgMessage(new GpgGameOutboundMessage("GameEnded"));
    accessors.get(0).sendGpgMessage(new GpgGameOutboundMessage("GameEnded"));
    // Uids below 900_000_000 are launched games; an Autohost listing's lobby id is its uid minus
    // 900_000_000, so this filter keeps lobby listings out.
    await(() -> alice.games().stream().anyMatch(info -> info.getState() == GameStatus.CLOSED && info.getUid() != null && info.getUid() < 900_000_000));
    // Before it runs, the launched game is not listed as open: no one else could join it from the list.
    assertTrue(alice.games().stream().noneMatch(info -> info.getState() == GameStatus.OPEN && info.getUid() != null && info.getUid() < 900_000_000));

    // Guava's EventBus delivers on the posting thread, so the retry request event is already
    // recorded when the next line checks it.
    alice.eventBus().post(new RetryPendingGameEvent());
    assertTrue(events.stream().anyMatch(PendingGameRetryRequestedEvent.class::isInstance));
    ArgumentCaptor<GameLaunchResponse> retried = ArgumentCaptor.forClass(GameLaunchResponse.class);
    verify(alice.gameService(), timeout(5000)).startGameFromClientLobby(retried.capture(), any(), anyLong(), eq(true));
    // The game launched again runs, and the lobby lists it as playing.
    startReplayStream(retried.getValue().getUid(), alice);
  }

  @Test
  void anAutohostGameThatRanAndEndedOffersNoReturn() throws Exception {
    Client alice = signIn(1, "alice");
    Client bob = signIn(2, "bob");
    CompletableFuture<Void> gameEnd = new CompletableFuture<>();
    // Unlike the default stub in signIn, this game future stays open until the test completes it,
    // so the game can be seen running before it ends.
    when(alice.gameService().startGameFromClientLobby(any(), any(), anyLong(), anyBoolean())).thenReturn(gameEnd);
    List<Object> shown = new CopyOnWriteArrayList<>();
    alice.eventBus().register(new Object() {
      @Subscribe
      public void onShow(ShowPendingGameReturnEvent event) {
        shown.add(event);
      }
    });
    // Picks the last open Autohost listing in arrival order and subtracts 900_000_000 from its uid
    // to get the lobby id; for example, a uid of 900_000_003 gives lobby 3.
    await(() -> alice.games().stream().anyMatch(info -> "Autohost".equals(info.getTitle()) && info.getState() == GameStatus.OPEN));
    int lobbyId = alice.games().stream().filter(info -> "Autohost".equals(info.getTitle()) && info.getState() == GameStatus.OPEN)
        .reduce((first, second) -> second).orElseThrow().getUid() - 900_000_000;
    alice.connector().joinAutohost(lobbyId);
    bob.connector().joinAutohost(lobbyId);
    await(() -> alice.state().getSlots().size() == 2 && alice.connector().isCurrentLobbyAutohost());
    alice.service().setReady(true);
    bob.service().setReady(true);
    ArgumentCaptor<GameLaunchResponse> launch = ArgumentCaptor.forClass(GameLaunchResponse.class);
    verify(alice.gameService(), timeout(5000)).startGameFromClientLobby(launch.capture(), any(), anyLong(), eq(false));
    int gameId = launch.getValue().getUid();

    // The game runs: its replay stream starts, and the lobby lists it as playing.
    startReplayStream(gameId, alice);
    // After the game ends, one empty FX task is waited for, so handlers queued by the end have run
    // before the check that no return offer was shown.
    gameEnd.complete(null);
    CountDownLatch latch = new CountDownLatch(1);
    Platform.runLater(latch::countDown);
    latch.await(1, TimeUnit.SECONDS);
    assertTrue(shown.isEmpty());
  }

  /** Starts the game's replay stream, as a running game does, until the client sees the game as playing. */
  private static void startReplayStream(int gameId, Client client) throws Exception {
    // Writes a header of P/, the game id and a replay file name ending in a NUL byte. The
    // try-with-resources block keeps the socket open until the await has seen the game PLAYING.
    try (Socket replay = new Socket("127.0.0.1", standIn.liveReplayPort())) {
      OutputStream out = replay.getOutputStream();
      out.write(("P/" + gameId + "/alice.SCFAreplay\0").getBytes(StandardCharsets.UTF_8));
      out.flush();
      await(() -> client.games().stream().anyMatch(info -> Integer.valueOf(gameId).equals(info.getUid()) && info.getState() == GameStatus.PLAYING));
    }
  }
}
