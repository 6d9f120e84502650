/*
 * Immutable event value that carries the player who became the party's new owner.
 */
package com.alnofen.client.teammatchmaking.event;

import com.alnofen.client.domain.PlayerBean;

import lombok.Value;

@Value
public class PartyOwnerChangedEvent {
    PlayerBean newOwner;
}
