/*
 * Works out when a running game may be watched and starts the game client on its live stream. The
 * delay comes from the client configuration. getWatchDelayTime counts down from the game's start
 * time plus that delay, and canWatchLiveReplay turns true only when the countdown reaches zero.
 * runLiveReplay builds a gpgnet URI from the resolved replay-server host and the configured port,
 * then passes it to GameService with the game's mod and map folder.
 */
package com.alnofen.client.replay;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.domain.GameBean;
import com.alnofen.client.game.GameService;
import com.alnofen.client.player.PlayerService;

import java.net.URI;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Watching games in progress: a game can be watched once the live-replay delay after its start has
 * passed; the game then streams the replay from the live-replay server.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LiveReplayService {

  private final ClientProperties clientProperties;
  private final GameService gameService;
  private final PlayerService playerService;
  private final ReplayServerHostResolver replayServerHostResolver;

  public Duration getWatchDelay() {
    return Duration.ofSeconds(clientProperties.getReplay().getWatchDelaySeconds());
  }

  /** Time left until the game can be watched; empty if it has not started. */
  public Optional<Duration> getWatchDelayTime(GameBean game) {
    OffsetDateTime startTime = game.getStartTime();
    if (startTime == null) {
      return Optional.empty();
    }
    // With a 60-second delay and a start 20 seconds ago, this is 40 seconds. With a start 90
    // seconds ago it is -30 seconds, which the next line clamps to zero.
    Duration left = Duration.between(OffsetDateTime.now(), startTime.plus(getWatchDelay()));
    return Optional.of(left.isNegative() ? Duration.ZERO : left);
  }

  public boolean canWatchLiveReplay(GameBean game) {
    // A game without a start time yields empty, and so false.
    return getWatchDelayTime(game).map(Duration::isZero).orElse(false);
  }

  public void runLiveReplay(int gameId) {
    GameBean game = gameService.getByUid(gameId);
    if (game == null) {
      log.warn("Game {} is not known, can't watch it", gameId);
      return;
    }
    // The returned future is dropped, so a failed launch is not reported to this caller.
    runLiveReplay(game);
  }

  public CompletableFuture<Void> runLiveReplay(GameBean game) {
    String player = playerService.getCurrentPlayer().getUsername();
    // The path names the stream by game id and by the watching player's username. The port is the
    // configured remote port, not a local one.
    URI uri = URI.create(String.format("gpgnet://%s:%d/%d/%s.SCFAreplay",
        replayServerHostResolver.resolveReplayServerHost(), clientProperties.getReplay().getRemotePort(),
        game.getId(), player));
    return gameService.runWithLiveReplay(uri, game.getId(), game.getFeaturedMod(), game.getMapFolderName());
  }
}
