/*
 * Stand-in for the game server's token store: the sign-in part (OAuth) issues access and refresh
 * tokens here and the lobby and API parts check them. A token carries whom it was issued to and is
 * signed, so it stays valid when the stand-in restarts, as a real server's tokens do; revoked and
 * used tokens are remembered in memory.
 */
package com.alnofen.stub;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TokenRegistry {

  /** Whom a token was issued to. */
  public record Grant(int playerId, String login) {}

  static final String ACCESS = "access";
  static final String REFRESH = "refresh";

  private static final SecureRandom RANDOM = new SecureRandom();
  private static final byte[] KEY = "gap-forever-stand-in-token-key".getBytes(StandardCharsets.UTF_8);
  private static final Set<String> REVOKED = ConcurrentHashMap.newKeySet();

  private TokenRegistry() {
  }

  /** A new access token for the player. */
  public static String issue(int playerId, String login) {
    return sign(ACCESS, new Grant(playerId, login));
  }

  /** The grant of an access token that was issued and not revoked. */
  public static Optional<Grant> verify(String token) {
    return read(ACCESS, token).map(fields -> new Grant(Integer.parseInt(fields[0]), fields[1]));
  }

  /** Revokes a token; false if it was revoked before. */
  public static boolean revoke(String token) {
    return REVOKED.add(token);
  }

  /** The player id a live token was issued to, or empty. */
  public static java.util.OptionalInt playerIdOf(String token) {
    return verify(token).map(grant -> java.util.OptionalInt.of(grant.playerId())).orElse(java.util.OptionalInt.empty());
  }

  /** A signed token of the kind for the grant; the extra values ride along and come back from {@link #read}. */
  static String sign(String kind, Grant grant, String... extra) {
    byte[] nonce = new byte[12];
    RANDOM.nextBytes(nonce);
    StringBuilder payload = new StringBuilder(kind).append('\n').append(grant.playerId()).append('\n').append(grant.login());
    for (String value : extra) {
      payload.append('\n').append(value == null ? "" : value);
    }
    payload.append('\n').append(Base64.getUrlEncoder().withoutPadding().encodeToString(nonce));
    String body = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
    return body + "." + mac(body);
  }

  /** The fields (player id, login, extra values) of a well-signed token of the kind that was not revoked. */
  static Optional<String[]> read(String kind, String token) {
    if (token == null || REVOKED.contains(token)) {
      return Optional.empty();
    }
    int dot = token.indexOf('.');
    if (dot < 0 || !MessageDigest.isEqual(mac(token.substring(0, dot)).getBytes(StandardCharsets.US_ASCII),
        token.substring(dot + 1).getBytes(StandardCharsets.US_ASCII))) {
      return Optional.empty();
    }
    String[] fields = new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8).split("\n", -1);
    return kind.equals(fields[0]) ? Optional.of(Arrays.copyOfRange(fields, 1, fields.length - 1)) : Optional.empty();
  }

  private static String mac(String body) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(body.getBytes(StandardCharsets.US_ASCII)));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
