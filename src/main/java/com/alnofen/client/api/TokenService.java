/*
 * Keeps one access token in memory and talks to the OAuth2 token endpoint using PKCE. A sign-in
 * starts with newCodeVerifier: the verifier goes into getAuthorizationUri as a hashed challenge
 * and must be passed again, unhashed, to loginWithAuthorizationCode with the code the redirect
 * returns. Every successful token answer replaces the held token through store, which keeps the
 * refresh token in the preferences only when remember-me is on. API calls get the bearer value
 * from getRefreshedTokenValue, which refreshes first when needed, and invalidateToken clears both
 * the held and the stored token.
 */
package com.alnofen.client.api;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.login.NoRefreshTokenException;
import com.alnofen.client.login.TokenRetrievalException;
import com.alnofen.client.preferences.LoginPrefs;
import com.alnofen.client.preferences.PreferencesService;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

/**
 * Holds the OAuth2 token of the session: gets it for an authorization code or a stored refresh
 * token, refreshes it before it expires and hands out the bearer value for the API and the lobby.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TokenService {

  private static final SecureRandom RANDOM = new SecureRandom();

  private final ClientProperties clientProperties;
  private final PreferencesService preferencesService;
  private final WebClient.Builder webClientBuilder;

  /**
   * volatile so a token stored by a reply on another thread is seen by later callers. Methods copy
   * it to a local once, so their checks and their result refer to the same token.
   */
  private volatile Token token;

  /** A new PKCE code verifier. */
  public String newCodeVerifier() {
    // 32 random bytes encode to 43 unpadded base64url characters.
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /** The sign-in page: the authorize endpoint with this client, the redirect uri, state and the S256 challenge. */
  public URI getAuthorizationUri(String state, String codeVerifier) {
    ClientProperties.Oauth oauth = clientProperties.getOauth();
    return UriComponentsBuilder.fromUriString(oauth.getBaseUrl())
        .path("/oauth2/auth")
        .queryParam("response_type", "code")
        .queryParam("client_id", oauth.getClientId())
        .queryParam("redirect_uri", oauth.getRedirectUri())
        .queryParam("scope", oauth.getScopes())
        .queryParam("state", state)
        .queryParam("code_challenge_method", "S256")
        .queryParam("code_challenge", codeChallenge(codeVerifier))
        .build()
        .encode()
        .toUri();
  }

  private static String codeChallenge(String codeVerifier) {
    try {
      // The challenge is the SHA-256 of the verifier's ASCII bytes in unpadded base64url, so it is
      // always 43 characters long.
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public Mono<Void> loginWithAuthorizationCode(String code, String codeVerifier) {
    MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
    form.add("grant_type", "authorization_code");
    form.add("code", code);
    form.add("code_verifier", codeVerifier);
    form.add("redirect_uri", clientProperties.getOauth().getRedirectUri());
    return retrieve(form);
  }

  /** Signs in again with the session's refresh token, else the one kept by remember-me. */
  public Mono<Void> loginWithRefreshToken() {
    Token current = token;
    // The session's refresh token wins. Right after a restart there is none in memory, so the one
    // kept by remember-me is used.
    String refreshToken = current != null && current.refreshToken() != null
        ? current.refreshToken() : loginPrefs().getRefreshToken();
    // A blank token counts as none, and the failure arrives through the Mono rather than being
    // thrown.
    if (refreshToken == null || refreshToken.isBlank()) {
      return Mono.error(new NoRefreshTokenException("No refresh token stored"));
    }
    return refresh(refreshToken);
  }

  public boolean hasStoredRefreshToken() {
    String refreshToken = loginPrefs().getRefreshToken();
    return refreshToken != null && !refreshToken.isBlank();
  }

  private Mono<Void> refresh(String refreshToken) {
    MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
    form.add("grant_type", "refresh_token");
    form.add("refresh_token", refreshToken);
    return retrieve(form);
  }

  /** The access token, refreshed first when it expires within a minute. */
  public Mono<String> getRefreshedTokenValue() {
    Token current = token;
    if (current == null) {
      return Mono.error(new NoRefreshTokenException("Not logged in"));
    }
    // A token still valid for over a minute is handed out as is: one expiring 90 seconds from now
    // is returned, one expiring in 30 seconds is refreshed first.
    if (current.expiresAt().isAfter(Instant.now().plusSeconds(60))) {
      return Mono.just(current.accessToken());
    }
    if (current.refreshToken() == null) {
      return Mono.error(new NoRefreshTokenException("The token expired and cannot be refreshed"));
    }
    // fromSupplier reads the field only after the refresh has completed and store has replaced it,
    // so the new access token is returned.
    return refresh(current.refreshToken()).then(Mono.fromSupplier(() -> token.accessToken()));
  }

  /** Forgets the token and the stored refresh token (log out, forget account). */
  public void invalidateToken() {
    // Cleared first, so later calls fail with "Not logged in" instead of handing out the old
    // token; the preferences are then saved without waiting.
    token = null;
    loginPrefs().setRefreshToken(null);
    preferencesService.storeInBackground();
  }

  private Mono<Void> retrieve(MultiValueMap<String, String> form) {
    // Adds the client id to the caller's form; both callers build a fresh form for each request.
    form.add("client_id", clientProperties.getOauth().getClientId());
    // Error answers become a TokenRetrievalException carrying the status and body, with a null
    // status for a code HttpStatus does not know. store runs before completion is signalled, so
    // whoever waits on this Mono sees the new token.
    return webClientBuilder.build()
        .post()
        .uri(clientProperties.getOauth().getBaseUrl() + "/oauth2/token")
        .contentType(MediaType.APPLICATION_FORM_URLENCODED)
        .accept(MediaType.APPLICATION_JSON)
        .body(BodyInserters.fromFormData(form))
        .retrieve()
        .bodyToMono(TokenResponse.class)
        .onErrorMap(WebClientResponseException.class, e -> new TokenRetrievalException(
            "Could not get a token: " + e.getStatusCode() + " " + e.getResponseBodyAsString(),
            HttpStatus.resolve(e.getStatusCode().value())))
        .doOnNext(this::store)
        .then();
  }

  private void store(TokenResponse response) {
    // A missing expires_in counts as 3600 seconds, so such a token is treated as expiring 59
    // minutes after it was received.
    long expiresIn = response.expiresIn() == null ? 3600 : response.expiresIn();
    token = new Token(response.accessToken(), response.refreshToken(), Instant.now().plusSeconds(expiresIn));
    LoginPrefs prefs = loginPrefs();
    // With remember-me off, the stored refresh token is cleared, even one kept earlier. The held
    // token takes the answer's refresh token as it is, so an answer without one makes later
    // refreshes fail.
    prefs.setRefreshToken(prefs.isRememberMe() ? response.refreshToken() : null);
    preferencesService.storeInBackground();
  }

  private LoginPrefs loginPrefs() {
    return preferencesService.getPreferences().getLogin();
  }

  private record Token(String accessToken, String refreshToken, Instant expiresAt) {}

  /**
   * expiresIn is a Long so that an absent expires_in reads as null rather than 0.
   */
  record TokenResponse(@JsonProperty("access_token") String accessToken,
                       @JsonProperty("refresh_token") String refreshToken,
                       @JsonProperty("expires_in") Long expiresIn) {}
}
