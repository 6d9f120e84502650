/*
 * Stand-in for the game's sign-in service (an OAuth2 server): GET /oauth2/auth shows a plain login
 * form; posting a seeded user's name and password redirects to the client's redirect_uri with a
 * one-time code and the state; POST /oauth2/token trades a code (checking redirect_uri, client_id
 * and the PKCE verifier) or a refresh token (each usable once) for an access token of the TokenRegistry.
 */
package com.alnofen.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

final class SignIn {

  static final int ACCESS_TOKEN_SECONDS = 3600;
  private static final SecureRandom RANDOM = new SecureRandom();

  /** A seeded account. */
  record User(String login, String password, int playerId) {}

  private record CodeGrant(TokenRegistry.Grant grant, String clientId, String redirectUri, String challenge,
                           String challengeMethod, String scope, Instant expiresAt) {}

  private final Map<String, User> users = new LinkedHashMap<>();
  private final Map<String, CodeGrant> codes = new ConcurrentHashMap<>();

  SignIn(JsonNode seedUsers) {
    for (JsonNode user : seedUsers) {
      User parsed = new User(user.path("login").asText(), user.path("password").asText(), user.path("playerId").asInt());
      users.put(parsed.login(), parsed);
    }
  }

  Map<String, User> users() {
    return users;
  }

  void handleAuth(HttpExchange exchange) throws IOException {
    Map<String, List<String>> params = Http.query(exchange);
    if ("POST".equals(exchange.getRequestMethod())) {
      params.putAll(Http.parseForm(new String(Http.body(exchange), StandardCharsets.UTF_8)));
    } else if (!"GET".equals(exchange.getRequestMethod())) {
      throw new Http.Failure(405, "Use GET or POST");
    }
    String redirectUri = Http.first(params, "redirect_uri");
    if (redirectUri == null || !isAbsolute(redirectUri)) {
      Http.sendText(exchange, 400, "text/html; charset=utf-8", page("Sign-in error", "<p>The request has no valid redirect_uri.</p>"));
      return;
    }
    if (!"code".equals(Http.first(params, "response_type"))) {
      Http.redirect(exchange, withQuery(redirectUri, Map.of("error", "unsupported_response_type",
          "state", Objects.requireNonNullElse(Http.first(params, "state"), ""))));
      return;
    }
    if ("GET".equals(exchange.getRequestMethod())) {
      Http.sendText(exchange, 200, "text/html; charset=utf-8", form(params, null));
      return;
    }
    String username = Objects.requireNonNullElse(Http.first(params, "username"), "").trim();
    User user = users.values().stream().filter(candidate -> candidate.login().equalsIgnoreCase(username)).findFirst().orElse(null);
    if (user == null || !user.password().equals(Http.first(params, "password"))) {
      Http.sendText(exchange, 200, "text/html; charset=utf-8", form(params, "Invalid username or password."));
      return;
    }
    String code = randomToken();
    // The authorization request goes ahead even when it has no client_id; the code then stores
    // null, and a null client_id skips the client check at the token endpoint. An OAuth2 server
    // requires client_id in the authorization request.
    codes.put(code, new CodeGrant(new TokenRegistry.Grant(user.playerId(), user.login()), Http.first(params, "client_id"), redirectUri,
        Http.first(params, "code_challenge"), Http.first(params, "code_challenge_method"), Http.first(params, "scope"),
        Instant.now().plusSeconds(300)));
    Map<String, String> answer = new LinkedHashMap<>();
    answer.put("code", code);
    if (Http.first(params, "state") != null) {
      answer.put("state", Http.first(params, "state"));
    }
    if (Http.first(params, "scope") != null) {
      answer.put("scope", Http.first(params, "scope"));
    }
    Http.redirect(exchange, withQuery(redirectUri, answer));
  }

  /** The page the redirect lands on when a browser follows it (the client normally catches it first). */
  void handleCallback(HttpExchange exchange) throws IOException {
    Http.sendText(exchange, 200, "text/html; charset=utf-8", page("Signed in", "<p>You are signed in; the client takes over.</p>"));
  }

  void handleToken(HttpExchange exchange) throws IOException {
    if (!"POST".equals(exchange.getRequestMethod())) {
      throw new Http.Failure(405, "Use POST");
    }
    Map<String, List<String>> form = Http.parseForm(new String(Http.body(exchange), StandardCharsets.UTF_8));
    String grantType = Http.first(form, "grant_type");
    String clientId = Http.first(form, "client_id");
    TokenRegistry.Grant grant;
    String scope;
    if ("authorization_code".equals(grantType)) {
      String code = Http.first(form, "code");
      CodeGrant codeGrant = code == null ? null : codes.remove(code);
      if (codeGrant == null || codeGrant.expiresAt().isBefore(Instant.now())) {
        tokenError(exchange, "invalid_grant", "The authorization code is unknown, used or expired.");
        return;
      }
      String redirectUri = Http.first(form, "redirect_uri");
      if (redirectUri != null && !redirectUri.equals(codeGrant.redirectUri())) {
        tokenError(exchange, "invalid_grant", "The redirect_uri does not match the authorization request.");
        return;
      }
      // This check also passes when either request left out client_id. OAuth2 requires a client
      // that does not authenticate to send its client_id in the token request.
      if (clientId != null && codeGrant.clientId() != null && !clientId.equals(codeGrant.clientId())) {
        tokenError(exchange, "invalid_grant", "The code was issued to another client.");
        return;
      }
      if (codeGrant.challenge() != null && !verifierMatches(Http.first(form, "code_verifier"), codeGrant)) {
        tokenError(exchange, "invalid_grant", "The PKCE code verifier does not match.");
        return;
      }
      grant = codeGrant.grant();
      clientId = codeGrant.clientId();
      scope = codeGrant.scope();
    } else if ("refresh_token".equals(grantType)) {
      String refreshToken = Http.first(form, "refresh_token");
      String[] fields = TokenRegistry.read(TokenRegistry.REFRESH, refreshToken).orElse(null);
      if (fields == null || !TokenRegistry.revoke(refreshToken)) {
        tokenError(exchange, "invalid_grant", "The refresh token is unknown or was used.");
        return;
      }
      grant = new TokenRegistry.Grant(Integer.parseInt(fields[0]), fields[1]);
      clientId = fields[2].isEmpty() ? null : fields[2];
      scope = fields[3].isEmpty() ? null : fields[3];
    } else {
      tokenError(exchange, "unsupported_grant_type", "Grant type " + grantType + " is not supported.");
      return;
    }
    String accessToken = TokenRegistry.issue(grant.playerId(), grant.login());
    String refreshToken = TokenRegistry.sign(TokenRegistry.REFRESH, grant, clientId, scope);
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("access_token", accessToken);
    answer.put("refresh_token", refreshToken);
    answer.put("expires_in", ACCESS_TOKEN_SECONDS);
    answer.put("token_type", "bearer");
    if (scope != null) {
      answer.put("scope", scope);
    }
    exchange.getResponseHeaders().set("Cache-Control", "no-store");
    Http.sendJson(exchange, 200, answer);
  }

  private static boolean verifierMatches(String verifier, CodeGrant codeGrant) {
    if (verifier == null) {
      return false;
    }
    // When the challenge method is absent (null), this stub takes the SHA-256 branch. PKCE treats
    // an absent method as plain, so a client here that sends a challenge without a method has to
    // send the S256 form.
    if ("plain".equalsIgnoreCase(codeGrant.challengeMethod())) {
      return verifier.equals(codeGrant.challenge());
    }
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(digest).equals(codeGrant.challenge());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void tokenError(HttpExchange exchange, String error, String description) throws IOException {
    Http.sendJson(exchange, 400, Map.of("error", error, "error_description", description));
  }

  private static boolean isAbsolute(String uri) {
    try {
      URI parsed = URI.create(uri);
      return parsed.isAbsolute() && parsed.getFragment() == null;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  private static String withQuery(String uri, Map<String, String> params) {
    StringBuilder result = new StringBuilder(uri);
    char separator = uri.contains("?") ? '&' : '?';
    for (Map.Entry<String, String> entry : params.entrySet()) {
      result.append(separator).append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
          .append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
      separator = '&';
    }
    return result.toString();
  }

  private static String randomToken() {
    byte[] bytes = new byte[24];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static String form(Map<String, List<String>> params, String error) {
    StringBuilder hidden = new StringBuilder();
    for (String key : List.of("response_type", "client_id", "redirect_uri", "scope", "state", "code_challenge", "code_challenge_method")) {
      String value = Http.first(params, key);
      if (value != null) {
        hidden.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"").append(escape(value)).append("\">\n");
      }
    }
    String username = Objects.requireNonNullElse(Http.first(params, "username"), "");
    return page("Sign in", (error == null ? "" : "<p id=\"error\" class=\"error\" style=\"color:#c00\">" + escape(error) + "</p>\n")
        + "<form id=\"login-form\" method=\"post\" action=\"/oauth2/auth\">\n" + hidden
        + "<label for=\"username\">Username</label><br><input id=\"username\" name=\"username\" value=\"" + escape(username)
        + "\" autofocus><br>\n<label for=\"password\">Password</label><br><input id=\"password\" name=\"password\" type=\"password\"><br>\n"
        + "<button id=\"submit\" type=\"submit\">Log in</button>\n</form>");
  }

  private static String page(String title, String body) {
    return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head>\n<body>\n<h1>"
        + escape(title) + "</h1>\n" + body + "\n</body></html>\n";
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
