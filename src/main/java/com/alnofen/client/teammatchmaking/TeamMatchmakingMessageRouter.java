/*
 * Forwards eight kinds of lobby server messages to the matching handlers on
 * TeamMatchmakingService. These cover party invites, kicks and info, and matchmaker search, match
 * found, match cancelled, game launch and matchmaker info. Listeners are added once in
 * afterPropertiesSet. Each listener resolves the service through an ObjectProvider when its
 * message arrives, instead of holding the service directly.
 */
package com.alnofen.client.teammatchmaking;

import com.alnofen.client.AlwaysActiveService;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.commons.lobby.GameLaunchResponse;
import com.alnofen.commons.lobby.MatchmakerInfo;
import com.alnofen.commons.lobby.MatchmakerMatchCancelledResponse;
import com.alnofen.commons.lobby.MatchmakerMatchFoundResponse;
import com.alnofen.commons.lobby.PartyInfo;
import com.alnofen.commons.lobby.PartyInvite;
import com.alnofen.commons.lobby.PartyKick;
import com.alnofen.commons.lobby.SearchInfo;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class TeamMatchmakingMessageRouter implements InitializingBean, AlwaysActiveService {

  private final GapServerAccessor gapServerAccessor;
  /**
   * Held as an ObjectProvider so this router can be created without the service being built first;
   * the service is looked up again on each message.
   */
  private final ObjectProvider<TeamMatchmakingService> teamMatchmakingService;

  @Override
  public void afterPropertiesSet() {
    // Handlers are called directly here, not through JavaFxUtil.runLater as PartyChatService does
    // for its own PartyKick and PartyInfo listeners.
    gapServerAccessor.addEventListener(PartyInvite.class, message -> service().onPartyInvite(message));
    gapServerAccessor.addEventListener(PartyKick.class, message -> service().onPartyKicked(message));
    gapServerAccessor.addEventListener(PartyInfo.class, message -> service().onPartyInfo(message));

    gapServerAccessor.addEventListener(SearchInfo.class, message -> service().onSearchInfoMessage(message));
    gapServerAccessor.addEventListener(MatchmakerMatchFoundResponse.class, message -> service().onMatchFoundMessage(message));
    gapServerAccessor.addEventListener(MatchmakerMatchCancelledResponse.class, message -> service().onMatchCancelledMessage(message));
    gapServerAccessor.addEventListener(GameLaunchResponse.class, message -> service().onGameLaunchMessage(message));
    gapServerAccessor.addEventListener(MatchmakerInfo.class, message -> service().onMatchmakerInfo(message));
  }

  private TeamMatchmakingService service() {
    return teamMatchmakingService.getObject();
  }
}
