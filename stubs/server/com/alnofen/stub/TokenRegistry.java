/*
 * Stand-in for the game server's token store: the sign-in part (OAuth) issues access tokens here
 * and the lobby part checks them. In memory, for the one stand-in process.
 */
package com.alnofen.stub;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class TokenRegistry {

  /** Whom a token was issued to. */
  public record Grant(int playerId, String login) {}

  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Map<String, Grant> TOKENS = new ConcurrentHashMap<>();

  private TokenRegistry() {
  }

  /** A new access token for the player. */
  public static String issue(int playerId, String login) {
    byte[] bytes = new byte[24];
    RANDOM.nextBytes(bytes);
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    TOKENS.put(token, new Grant(playerId, login));
    return token;
  }

  /** The grant of a token that was issued and not revoked. */
  public static Optional<Grant> verify(String token) {
    return token == null ? Optional.empty() : Optional.ofNullable(TOKENS.get(token));
  }

  public static void revoke(String token) {
    TOKENS.remove(token);
  }

  /** The player id a live token was issued to, or empty. */
  public static java.util.OptionalInt playerIdOf(String token) {
    return verify(token).map(grant -> java.util.OptionalInt.of(grant.playerId())).orElse(java.util.OptionalInt.empty());
  }
}
