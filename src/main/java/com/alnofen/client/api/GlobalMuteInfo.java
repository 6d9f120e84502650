package com.alnofen.client.api;

import java.time.OffsetDateTime;

/**
 * Global mute state with its reason and expiry.
 */
public record GlobalMuteInfo(boolean muted, String reason, OffsetDateTime expiresAt) {
}
