package com.alnofen.client.teammatchmaking;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.commons.lobby.Faction;

import java.util.List;

/** A member of the own party and the factions the member plays. */
public record PartyMember(PlayerBean player, List<Faction> factions) {
}
