/*
 * Immutable value pairing a queued player's username with their rating.
 */
package com.alnofen.client.domain;

import lombok.Value;

@Value
public class MatchmakerQueuePlayerBean {
	String username;
	int rating;
}
