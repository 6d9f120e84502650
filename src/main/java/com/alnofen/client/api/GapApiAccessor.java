/*
 * Builds every API call as a WebClient request on the configured base URL and sends it through one
 * shared step. That step fetches the bearer token, attaches it, retries rate-limited answers and
 * maps failures. JSON:API answers are fetched as raw bytes and converted by JsonApiReader, plain
 * JSON answers are decoded by bodyToMono, and bodiless answers are reduced to completion. JSON:API
 * request bodies are serialized by JsonApiWriter. Paths are passed on exactly as given, so the
 * profile and clan methods run their string arguments through encode first. Nothing is sent before
 * the returned publisher is subscribed.
 */
package com.alnofen.client.api;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.config.WebClientConfigurer;
import com.alnofen.client.player.PlayerProfileData;
import com.alnofen.client.replay.ReplayPerformance;
import com.alnofen.commons.api.dto.MeResult;
import com.alnofen.commons.api.dto.UserGroup;
import com.alnofen.commons.api.elide.ElideNavigator;
import com.alnofen.commons.io.ByteCountListener;
import com.github.jasminb.jsonapi.JSONAPIDocument;
import com.google.common.eventbus.EventBus;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;
import reactor.util.retry.Retry;

/**
 * The client of the game's REST API (the base URL of {@code gap.api.base-url}): the JSON:API
 * resources under {@code /data/{type}} through {@link ElideNavigator}, and the plain JSON
 * endpoints of the own user, player profiles, clans, uploads and news. Every request carries the
 * session's bearer token. Error answers fail the returned publisher with the
 * {@link WebClientResponseException} of their status (a 401 also posts a
 * {@link SessionExpiredEvent}); an API that cannot be reached fails it with an
 * {@link UnreachableApiException}. A 429 or 503 answer is tried once more after its Retry-After
 * time.
 */
@Slf4j
@Component
public class GapApiAccessor {

  private static final MediaType JSON_API = JsonApiReader.APPLICATION_JSON_API;
  /**
   * The page[totals] parameter with its brackets already percent-encoded, because request paths
   * are used exactly as given.
   */
  private static final String PAGE_TOTALS = "page%5Btotals%5D";

  private final ClientProperties clientProperties;
  private final TokenService tokenService;
  private final JsonApiReader jsonApiReader;
  private final JsonApiWriter jsonApiWriter;
  private final EventBus eventBus;
  /**
   * Built once from the injected builder, so every call shares the configuration it carries.
   */
  private final WebClient webClient;

  public GapApiAccessor(ClientProperties clientProperties, TokenService tokenService, JsonApiReader jsonApiReader,
                        JsonApiWriter jsonApiWriter, EventBus eventBus, WebClient.Builder webClientBuilder) {
    this.clientProperties = clientProperties;
    this.tokenService = tokenService;
    this.jsonApiReader = jsonApiReader;
    this.jsonApiWriter = jsonApiWriter;
    this.eventBus = eventBus;
    this.webClient = webClientBuilder.build();
  }

  // ---- JSON:API resources ----

  /** The signed-in user with its groups and permissions. */
  public Mono<MeResult> getMe() {
    // Read like a single JSON:API resource although the path is not under /data; a document with
    // null data makes the Mono complete empty.
    return readOne(request(HttpMethod.GET, "/me"), MeResult.class);
  }

  public <T> Mono<T> getOne(ElideNavigator<T> navigator) {
    return readOne(request(HttpMethod.GET, navigator.build()), navigator.getDtoClass());
  }

  public <T> Flux<T> getMany(ElideNavigator<T> navigator) {
    return getMany(navigator, "");
  }

  /** The resources matching the navigator's filter and, when not blank, this RSQL filter too. */
  public <T> Flux<T> getMany(ElideNavigator<T> navigator, String customFilter) {
    // Page totals are not requested here, and only the document's data list is emitted, one
    // element per resource.
    return readCollection(navigator, customFilter, false).flatMapIterable(JSONAPIDocument::get);
  }

  /** One page of resources with the number of pages the whole result has. */
  public <T> Mono<Tuple2<List<T>, Integer>> getManyWithPageCount(ElideNavigator<T> navigator, String customFilter) {
    // A null data list becomes an empty list because a tuple cannot hold null. For meta {"page":
    // {"totalPages": 4}} the second value is 4; without that meta it is 1.
    return readCollection(navigator, customFilter, true)
        .map(document -> Tuples.of(document.get() == null ? List.<T>of() : document.get(), totalPages(document)));
  }

  /** Creates the resource and returns it as the API stored it (with its id). */
  public <T> Mono<T> post(ElideNavigator<T> navigator, T resource) {
    // The answer is read back as a JSON:API resource, so the result is the API's stored copy
    // rather than the argument.
    return readOne(request(HttpMethod.POST, navigator.build())
        .contentType(JSON_API)
        .bodyValue(jsonApiWriter.write(resource)), navigator.getDtoClass());
  }

  /** Changes the resource's attributes and relationships that are set. */
  public <T> Mono<Void> patch(ElideNavigator<T> navigator, T resource) {
    // The body comes from JsonApiWriter, which leaves out null attributes; any answer body is
    // discarded.
    return noContent(request(HttpMethod.PATCH, navigator.build())
        .contentType(JSON_API)
        .bodyValue(jsonApiWriter.write(resource)));
  }

  public <T> Mono<Void> delete(ElideNavigator<T> navigator) {
    return noContent(request(HttpMethod.DELETE, navigator.build()));
  }

  /** The user groups of these technical names, with their members. */
  public Mono<List<UserGroup>> fetchChatStaffUserGroupsWithMembers(Collection<String> technicalNames) {
    // Including members makes the API embed the member resources, which the reader resolves into
    // each group's relationship. The filter asks for groups whose technicalName is one of the
    // given names.
    ElideNavigator<UserGroup> navigator = ElideNavigator.of(UserGroup.class).collection()
        .addInclude("members")
        .setFilter(ElideNavigator.qBuilder().string("technicalName").in(technicalNames.toArray(String[]::new)));
    return getMany(navigator).collectList();
  }

  // ---- plain JSON ----

  public Mono<Void> delete(String path) {
    return noContent(request(HttpMethod.DELETE, path));
  }

  /** A plain JSON answer of the path (taken as already encoded), e.g. a ranking page. */
  public <R> Mono<R> getJson(String path, Class<R> responseType) {
    // Decoded with bodyToMono, not read from raw bytes as the JSON:API calls are.
    return json(request(HttpMethod.GET, path), responseType);
  }

  public <R> Mono<R> postJson(String path, Object body, Class<R> responseType) {
    return json(request(HttpMethod.POST, path).contentType(MediaType.APPLICATION_JSON).bodyValue(body), responseType);
  }

  public <R> Mono<R> putJson(String path, Object body, Class<R> responseType) {
    return json(request(HttpMethod.PUT, path).contentType(MediaType.APPLICATION_JSON).bodyValue(body), responseType);
  }

  /** Posts the parts as multipart/form-data; resources are sent as files, other values as JSON. */
  public Mono<Void> postMultipartForm(String path, MultiValueMap<String, ?> parts) {
    return noContent(multipart(path, parts));
  }

  public <R> Mono<R> postMultipartForm(String path, MultiValueMap<String, ?> parts, Class<R> responseType) {
    return json(multipart(path, parts), responseType);
  }

  /**
   * Uploads the file as the multipart part "file", with each extra part as JSON. The listener
   * hears the bytes sent so far and the file's size.
   */
  public Mono<Void> uploadFile(String path, Path file, ByteCountListener listener, Map<String, ?> extraParts) {
    // The file size is taken only on subscription, so a missing file fails the returned Mono
    // instead of throwing here.
    return Mono.fromCallable(() -> Files.size(file)).flatMap(total -> {
      // One counter per subscription, holding the bytes read from the file so far.
      AtomicLong sent = new AtomicLong();
      // The file is read in 64 KiB chunks and the listener gets running totals as the body is
      // consumed. A 150 KiB file reports 65536, 131072 and 153600 against a total of 153600. A
      // null listener skips the reports.
      Flux<DataBuffer> content = DataBufferUtils.read(file, DefaultDataBufferFactory.sharedInstance, 64 * 1024)
          .doOnNext(buffer -> {
            if (listener != null) {
              listener.updateBytesProcessed(sent.addAndGet(buffer.readableByteCount()), total);
            }
          });
      MultipartBodyBuilder body = new MultipartBodyBuilder();
      body.asyncPart("file", content, DataBuffer.class)
          .filename(file.getFileName().toString())
          .contentType(MediaType.APPLICATION_OCTET_STREAM);
      // Each extra part is sent as JSON; extraParts must not be null, but it may be empty.
      extraParts.forEach((name, value) -> body.part(name, value, MediaType.APPLICATION_JSON));
      // Goes through noContent, so the upload carries the bearer token and gets the same error
      // mapping as any other call.
      return noContent(request(HttpMethod.POST, path)
          .attribute(WebClientConfigurer.DIRECT_UPLOAD_REQUEST, true)
          .contentType(MediaType.MULTIPART_FORM_DATA)
          .body(BodyInserters.fromMultipartData(body.build())));
    });
  }

  /** Whether the signed-in user is muted in the chat, why and until when. */
  public Mono<GlobalMuteInfo> getGlobalMuteInfo() {
    return json(request(HttpMethod.GET, "/me/global-mute"), GlobalMuteInfo.class);
  }

  /** The performance breakdown of one played game. */
  public Mono<ReplayPerformance> getReplayPerformance(int gameId) {
    return json(request(HttpMethod.GET, "/games/" + gameId + "/performance"), ReplayPerformance.class);
  }

  // ---- player profiles ----

  public Mono<PlayerProfileData> getPlayerProfile(int playerId) {
    return json(request(HttpMethod.GET, profile(playerId)), PlayerProfileData.class);
  }

  public Mono<PlayerProfileData.Statistics> getPlayerProfileStatistics(int playerId) {
    return json(request(HttpMethod.GET, profile(playerId) + "/statistics"), PlayerProfileData.Statistics.class);
  }

  public Mono<PlayerProfileData.Report> getPlayerProfileReport(int playerId) {
    return json(request(HttpMethod.GET, profile(playerId) + "/report"), PlayerProfileData.Report.class);
  }

  /** The report over all of the player's games rather than the recent ones. */
  public Mono<PlayerProfileData.Report> getPlayerProfileFullReport(int playerId) {
    return json(request(HttpMethod.GET, profile(playerId) + "/report?full=true"), PlayerProfileData.Report.class);
  }

  public Mono<PlayerProfileData.Details> getPlayerProfileDetails(int playerId) {
    return json(request(HttpMethod.GET, profile(playerId) + "/details"), PlayerProfileData.Details.class);
  }

  public Mono<List<PlayerProfileData.Achievement>> getPlayerProfileAchievements(int playerId) {
    // The anonymous type reference keeps the element type, so the list holds Achievement objects
    // rather than plain maps.
    return json(request(HttpMethod.GET, profile(playerId) + "/achievements"), new ParameterizedTypeReference<>() {});
  }

  /** The player's performance in one pool (e.g. "mnb"). */
  public Mono<PlayerProfileData.Performance> getPlayerPerformance(int playerId, String pool) {
    // The pool is encoded for the query, so "a b" is sent as "a%20b".
    return json(request(HttpMethod.GET, profile(playerId) + "/performance?pool=" + encode(pool)),
        PlayerProfileData.Performance.class);
  }

  /** One page (counted from 1) of the player's matches. */
  public Mono<PlayerProfileData.MatchPage> getPlayerProfileMatches(int playerId, int page) {
    return json(request(HttpMethod.GET, profile(playerId) + "/matches?page=" + page), PlayerProfileData.MatchPage.class);
  }

  public Mono<PlayerProfileData.RatingHistory> getPlayerProfileRatingHistory(int playerId, String queue) {
    return json(request(HttpMethod.GET, profile(playerId) + "/rating-history?queue=" + encode(queue)),
        PlayerProfileData.RatingHistory.class);
  }

  // ---- clans ----

  /** The invitations the signed-in user received. */
  public Mono<ClanInvitation.Inbox> getClanInvitations() {
    return json(request(HttpMethod.GET, "/clans/invitations"), ClanInvitation.Inbox.class);
  }

  /** The invitations the clan sent. */
  public Mono<ClanInvitation.Inbox> getOutgoingClanInvitations(int clanId) {
    return json(request(HttpMethod.GET, "/clans/" + clanId + "/invitations"), ClanInvitation.Inbox.class);
  }

  public Mono<ClanInvitation> inviteProfileClanMember(int clanId, String login) {
    // Sent as the JSON object {"login": login}; Map.of throws on a null login before anything is
    // sent.
    return postJson("/clans/" + clanId + "/invitations", Map.of("login", login), ClanInvitation.class);
  }

  public Mono<ClanInvitation.ResponseAcknowledgement> respondToClanInvitation(String invitationId, boolean accept) {
    // The id is encoded as one path segment, a slash in it included. The choice is sent as status
    // "accepted" or "declined".
    return postJson("/clans/invitations/" + encode(invitationId), Map.of("status", accept ? "accepted" : "declined"),
        ClanInvitation.ResponseAcknowledgement.class);
  }

  public Mono<Void> revokeProfileClanInvitation(String invitationId) {
    return delete("/clans/invitations/" + encode(invitationId));
  }

  public Mono<PlayerProfileData.Clan> createProfileClan(PlayerProfileData.Draft draft) {
    return postJson("/clans", draft, PlayerProfileData.Clan.class);
  }

  /** A clan action ("edit", "leave", "remove", "transfer", "disband") with its body. */
  public Mono<Void> profileClanAction(int clanId, String action, Object body) {
    // The action is encoded into a single segment, so "leave" for clan 7 posts to /clans/7/leave;
    // the answer body is discarded.
    return noContent(request(HttpMethod.POST, "/clans/" + clanId + "/" + encode(action))
        .contentType(MediaType.APPLICATION_JSON)
        .bodyValue(body));
  }

  // ---- plumbing ----

  private static String profile(int playerId) {
    return "/players/" + playerId + "/profile";
  }

  private static String encode(String value) {
    // URLEncoder produces form encoding, where a space becomes '+', so '+' is replaced with %20 to
    // keep a space's meaning in paths and queries. A literal '+' was already turned into %2B and
    // is not touched. Example: "red team" becomes "red%20team".
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }

  /** A request to the path on the API's base URL; the path is taken as already encoded. */
  private WebClient.RequestBodySpec request(HttpMethod method, String path) {
    String baseUrl = clientProperties.getApi().getBaseUrl();
    URI uri = URI.create(baseUrl.replaceAll("/+$", "") + path);
    // Both media types are accepted, since the JSON:API and the plain JSON endpoints share this
    // request builder.
    return webClient.method(method).uri(uri).accept(JSON_API, MediaType.APPLICATION_JSON);
  }

  private WebClient.RequestHeadersSpec<?> multipart(String path, MultiValueMap<String, ?> parts) {
    MultipartBodyBuilder body = new MultipartBodyBuilder();
    // Each value of a key becomes its own part under the same name. Resources get no explicit
    // content type so they are written as file parts; everything else is written as JSON.
    parts.forEach((name, values) -> values.forEach(value -> {
      if (value instanceof org.springframework.core.io.Resource) {
        body.part(name, value);
      } else {
        body.part(name, value, MediaType.APPLICATION_JSON);
      }
    }));
    return request(HttpMethod.POST, path)
        .contentType(MediaType.MULTIPART_FORM_DATA)
        .body(BodyInserters.fromMultipartData(body.build()));
  }

  private <T> Mono<JSONAPIDocument<List<T>>> readCollection(ElideNavigator<T> navigator, String customFilter,
                                                          boolean withPageTotals) {
    String path = navigator.build(customFilter);
    if (withPageTotals) {
      // Appends with "&" when the built path already has a query and with "?" otherwise, so
      // "/data/clan?filter=x" becomes "/data/clan?filter=x&page%5Btotals%5D".
      path += (path.contains("?") ? "&" : "?") + PAGE_TOTALS;
    }
    return body(request(HttpMethod.GET, path)).map(bytes -> jsonApiReader.readCollection(bytes, navigator.getDtoClass()));
  }

  private <T> Mono<T> readOne(WebClient.RequestHeadersSpec<?> request, Class<T> type) {
    // mapNotNull turns a document whose data is null into an empty Mono instead of an error.
    return body(request).mapNotNull(bytes -> jsonApiReader.readOne(bytes, type).get());
  }

  private <R> Mono<R> json(WebClient.RequestHeadersSpec<?> request, Class<R> type) {
    return send(request, spec -> spec.bodyToMono(type));
  }

  private <R> Mono<R> json(WebClient.RequestHeadersSpec<?> request, ParameterizedTypeReference<R> type) {
    return send(request, spec -> spec.bodyToMono(type));
  }

  private Mono<byte[]> body(WebClient.RequestHeadersSpec<?> request) {
    // The JSON:API calls take the body as bytes so that JsonApiReader can convert it with the DTO
    // class; an answer without a body completes empty and no conversion runs.
    return send(request, spec -> spec.bodyToMono(byte[].class));
  }

  private Mono<Void> noContent(WebClient.RequestHeadersSpec<?> request) {
    // The answer's body is discarded, and only completion or an error reaches the caller.
    return send(request, spec -> spec.toBodilessEntity().then());
  }

  /** Sends with the bearer token, maps the failures and retries once after a 429 or 503. */
  private <R> Mono<R> send(WebClient.RequestHeadersSpec<?> request,
                           java.util.function.Function<WebClient.ResponseSpec, Mono<R>> bodyReader) {
    // The token Mono is obtained when send is called and refreshes first when the token is close
    // to expiring; a token failure ends the call before the API request. The header is set rather
    // than added, so when the retry runs the lambda again on the same spec the header is replaced,
    // not doubled. A request that got no answer at all becomes an UnreachableApiException,
    // including a token refresh whose endpoint cannot be reached, since the refresh is part of
    // this chain.
    return tokenService.getRefreshedTokenValue()
        .flatMap(token -> bodyReader.apply(request
            .headers(headers -> headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + token))
            .retrieve()))
        .retryWhen(Retry.max(1)
            .filter(GapApiAccessor::isRetryable)
            .doBeforeRetryAsync(signal -> ApiRetryAfter.waitFor(signal.failure()))
            .onRetryExhaustedThrow((spec, signal) -> signal.failure()))
        .doOnError(WebClientResponseException.Unauthorized.class, error -> {
          // The 401 still reaches the caller after the event is posted.
          log.info("The API rejected the session's token", error);
          eventBus.post(new SessionExpiredEvent());
        })
        .onErrorMap(WebClientRequestException.class,
            error -> new UnreachableApiException("The API cannot be reached: " + error.getMessage(), error));
  }

  /**
   * At most one retry, and only for 429 or 503, after waiting for what ApiRetryAfter derives from
   * the failure. When the second try fails too, the original exception is passed on instead of
   * Reactor's retry-exhausted error.
   */
  private static boolean isRetryable(Throwable error) {
    // Connection failures are WebClientRequestException, not response exceptions, so they are
    // never retried.
    return error instanceof WebClientResponseException response
        && (response.getStatusCode().value() == 429 || response.getStatusCode().value() == 503);
  }

  /** The number of pages that the meta of a paged answer names; 1 when it names none. */
  private static int totalPages(JSONAPIDocument<?> document) {
    Map<String, ?> meta = document.getMeta();
    // Reads meta.page.totalPages, so {"page": {"totalPages": 3}} gives 3. A missing meta, page map
    // or numeric value gives 1, and a fractional value is truncated by intValue.
    if (meta != null && meta.get("page") instanceof Map<?, ?> page && page.get("totalPages") instanceof Number pages) {
      return pages.intValue();
    }
    return 1;
  }
}
