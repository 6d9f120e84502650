/*
 * Keeps the party and the queues as observable state that the matchmaking views listen to. Login
 * and logout arrive on the event bus, and lobby messages arrive through the on-methods, which
 * apply their state changes through runLater. Requests go out through GapServerAccessor, and apart
 * from leaving the party, only the server's answer updates the state. A matchmaker game moves its
 * queue from MATCH_FOUND to GAME_LAUNCHING, and then to no status when the game ends.
 */
package com.alnofen.client.teammatchmaking;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.game.GameService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.Action;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.notification.PersistentNotification;
import com.alnofen.client.notification.Severity;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.client.teammatchmaking.MatchmakingQueue.MatchingStatus;
import com.alnofen.client.teammatchmaking.event.PartyOwnerChangedEvent;
import com.alnofen.client.user.event.LoggedOutEvent;
import com.alnofen.client.user.event.LoginSuccessEvent;
import com.alnofen.commons.lobby.GameLaunchResponse;
import com.alnofen.commons.lobby.GameType;
import com.alnofen.commons.lobby.MatchmakerInfo;
import com.alnofen.commons.lobby.MatchmakerMatchCancelledResponse;
import com.alnofen.commons.lobby.MatchmakerMatchFoundResponse;
import com.alnofen.commons.lobby.PartyInfo;
import com.alnofen.commons.lobby.PartyInvite;
import com.alnofen.commons.lobby.PartyKick;
import com.alnofen.commons.lobby.SearchInfo;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

/**
 * The own party (invites, kicks, leave) and the matchmaker queues, kept from the lobby server's
 * messages. Every change to the party and queues happens on the JavaFX thread.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TeamMatchmakingService implements InitializingBean {

  private final GapServerAccessor gapServerAccessor;
  private final PlayerService playerService;
  private final GameService gameService;
  private final NotificationService notificationService;
  private final I18n i18n;
  private final EventBus eventBus;
  private final PreferencesService preferencesService;

  /**
   * One instance for the service's lifetime, changed in place so that listeners stay attached.
   */
  private final Party party = new Party();
  /**
   * A queue is added the first time matchmaker info names it; in this class, nothing but logout
   * clears the list.
   */
  private final ObservableList<MatchmakingQueue> queues = FXCollections.observableArrayList();
  /**
   * Written at once on the calling thread, not through runLater. It is true from a found match
   * until search info, a cancellation or a matchmaker launch.
   */
  private volatile boolean waitingForGameLaunch;

  @Override
  public void afterPropertiesSet() {
    // Registering lets the @Subscribe methods receive login and logout events.
    eventBus.register(this);
  }

  public Party getParty() {
    return party;
  }

  public ObservableList<MatchmakingQueue> getQueues() {
    return queues;
  }

  public boolean isCurrentlyInQueue() {
    // A found match clears every joined flag, so this is false while a match waits to launch.
    return queues.stream().anyMatch(MatchmakingQueue::isJoined);
  }

  public boolean isWaitingForGameLaunch() {
    return waitingForGameLaunch;
  }

  @Subscribe
  public void onLoginSuccess(LoginSuccessEvent event) {
    JavaFxUtil.runLater(this::setSoloParty);
  }

  @Subscribe
  public void onLoggedOut(LoggedOutEvent event) {
    JavaFxUtil.runLater(() -> {
      setOwner(null);
      party.getMembers().clear();
      queues.clear();
    });
  }

  /** Without a party of others, the own player owns a party of one. */
  private void setSoloParty() {
    PlayerBean currentPlayer = playerService.getCurrentPlayer();
    setOwner(currentPlayer);
    // With no current player the party is empty; the own member has no factions.
    party.getMembers().setAll(currentPlayer == null ? List.of() : List.of(new PartyMember(currentPlayer, List.of())));
  }

  private void setOwner(PlayerBean owner) {
    // The event is posted only on a real change, so a second solo reset for the same player posts
    // nothing.
    if (!Objects.equals(party.getOwner(), owner)) {
      party.setOwner(owner);
      eventBus.post(new PartyOwnerChangedEvent(owner));
    }
  }

  public void invitePlayer(String username) {
    // A name that is not online sends nothing and reports nothing.
    playerService.getPlayerByNameIfOnline(username)
        .ifPresent(player -> gapServerAccessor.inviteToParty(player.getId()));
  }

  public void kickPlayerFromParty(PlayerBean player) {
    gapServerAccessor.kickPlayerFromParty(player.getId());
  }

  public void leaveParty() {
    gapServerAccessor.leaveParty();
    // The party is reset locally, without waiting for the server's answer.
    JavaFxUtil.runLater(this::setSoloParty);
  }

  /** Starts the own party's search in a queue, with the factions chosen in the faction menu. */
  public void joinQueue(MatchmakingQueue queue) {
    // The factions are copied, so later preference changes do not alter the request.
    gapServerAccessor.searchMatchmaker(queue.getName(), "start", List.copyOf(preferencesService.getPreferences().getMatchmaker().getFactions()));
  }

  /** Stops the own party's search in a queue, or backs out of a match found there. */
  public void leaveQueue(MatchmakingQueue queue) {
    gapServerAccessor.searchMatchmaker(queue.getName(), "stop", List.of());
  }

  public void onPartyInvite(PartyInvite invite) {
    Optional<PlayerBean> sender = playerService.getPlayerByIdIfOnline(invite.getSender());
    // An offline sender is shown by id, so sender 42 reads "42".
    String senderName = sender.map(PlayerBean::getUsername).orElse(String.valueOf(invite.getSender()));
    // The Join action accepts by the sender's id when clicked, which may be long after the invite
    // arrived.
    JavaFxUtil.runLater(() -> notificationService.addNotification(new PersistentNotification(
        i18n.get("teammatchmaking.notification.invite.message", senderName), Severity.INFO,
        List.of(new Action(i18n.get("teammatchmaking.notification.invite.join"),
            event -> gapServerAccessor.acceptPartyInvite(invite.getSender()))))));
  }

  public void onPartyKicked(PartyKick kick) {
    JavaFxUtil.runLater(() -> {
      setSoloParty();
      notificationService.addNotification(new com.alnofen.client.notification.TransientNotification(
          i18n.get("teammatchmaking.notification.kicked.title"), i18n.get("teammatchmaking.notification.kicked.message")));
    });
  }

  public void onPartyInfo(PartyInfo info) {
    JavaFxUtil.runLater(() -> {
      // Without an owner or members, the own player falls back to a party of one.
      if (info.getOwner() == null || info.getMembers().isEmpty()) {
        setSoloParty();
        return;
      }
      // Members who are not online are dropped, so the shown party can be smaller than the
      // server's.
      List<PartyMember> members = info.getMembers().stream()
          .map(member -> playerService.getPlayerByIdIfOnline(member.getPlayerId())
              .map(player -> new PartyMember(player, member.getFactions())))
          .flatMap(Optional::stream)
          .toList();
      // An owner who is not online becomes null.
      setOwner(playerService.getPlayerByIdIfOnline(info.getOwner()).orElse(null));
      party.getMembers().setAll(members);
    });
  }

  public void onMatchmakerInfo(MatchmakerInfo info) {
    JavaFxUtil.runLater(() -> info.getQueues().forEach(update -> {
      // An unknown name creates a queue; a known one is updated in place, so its cards stay bound.
      MatchmakingQueue queue = queue(update.getQueueName()).orElseGet(() -> {
        MatchmakingQueue added = new MatchmakingQueue(update.getQueueName());
        queues.add(added);
        return added;
      });
      queue.teamSizeProperty().set(update.getTeamSize());
      queue.playersInQueueProperty().set(update.getNumPlayers());
      // The delta in seconds becomes an absolute time: 1.5 gives now plus 1,500,000,000 ns, and no
      // delta clears it.
      queue.queuePopTimeProperty().set(update.getQueuePopTimeDelta() == null ? null
          : OffsetDateTime.now().plusNanos((long) (update.getQueuePopTimeDelta() * 1_000_000_000L)));
    }));
  }

  public void onSearchInfoMessage(SearchInfo info) {
    waitingForGameLaunch = false;
    // Search info for an unknown queue is ignored. Any state but "start" counts as not joined, and
    // the match status is cleared.
    JavaFxUtil.runLater(() -> queue(info.getQueueName()).ifPresent(queue -> {
      queue.matchingStatusProperty().set(null);
      queue.joinedProperty().set("start".equals(info.getState()));
    }));
  }

  public void onMatchFoundMessage(MatchmakerMatchFoundResponse message) {
    waitingForGameLaunch = true;
    JavaFxUtil.runLater(() -> queues.forEach(queue -> {
      // A found match ends the search in every queue; only the named queue shows MATCH_FOUND, and
      // the others lose any status.
      queue.joinedProperty().set(false);
      queue.matchingStatusProperty().set(queue.getName().equals(message.getQueueName()) ? MatchingStatus.MATCH_FOUND : null);
    }));
  }

  public void onMatchCancelledMessage(MatchmakerMatchCancelledResponse message) {
    waitingForGameLaunch = false;
    // Without a queue name, every queue is marked cancelled.
    JavaFxUtil.runLater(() -> queues.stream()
        .filter(queue -> message.getQueueName() == null || queue.getName().equals(message.getQueueName()))
        .forEach(queue -> queue.matchingStatusProperty().set(MatchingStatus.MATCH_CANCELLED)));
  }

  /** Starts the game of a matchmaker match; other launches belong to the games list or the client lobby. */
  public void onGameLaunchMessage(GameLaunchResponse launch) {
    // Other launches leave the flag and the queues untouched.
    if (launch.getGameType() != GameType.MATCHMAKER) {
      return;
    }
    waitingForGameLaunch = false;
    JavaFxUtil.runLater(() -> queues.stream().filter(queue -> queue.getMatchingStatus() == MatchingStatus.MATCH_FOUND)
        .forEach(queue -> queue.matchingStatusProperty().set(MatchingStatus.GAME_LAUNCHING)));
    // The future completes when the game has exited (or failed to start): the cards then show no match.
    gameService.startMatchmakerGame(launch).exceptionally(error -> {
      log.warn("Starting the matchmaker game {} failed", launch.getUid(), error);
      JavaFxUtil.runLater(() -> notificationService.addImmediateErrorNotification(error, "teammatchmaking.couldNotStart"));
      // Returning null turns the failure into a normal result, so the thenRun resets the launching
      // queues after success and failure alike.
      return null;
    }).thenRun(() -> JavaFxUtil.runLater(() -> queues.stream()
        .filter(queue -> queue.getMatchingStatus() == MatchingStatus.GAME_LAUNCHING)
        .forEach(queue -> queue.matchingStatusProperty().set(null))));
  }

  private Optional<MatchmakingQueue> queue(String name) {
    // Exact, case-sensitive name; the first match wins.
    return queues.stream().filter(queue -> queue.getName().equals(name)).findFirst();
  }
}
