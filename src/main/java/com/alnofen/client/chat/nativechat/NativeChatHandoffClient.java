/*
 * Performs a chat authentication handoff. It checks an authorization attempt against a fixed OAuth
 * request shape, then posts the attempt's challenge values with a bearer token to one of a fixed
 * set of endpoints. The reply is accepted only if it names the lease's player and a continuation
 * that repeats the original authorization query plus a login verifier. The lease is rechecked
 * after each asynchronous step, every failure (timeouts and oversized bodies included) surfaces as
 * HandoffDenied, and responseStatus keeps the last HTTP status for diagnosticStatus.
 */
package com.alnofen.client.chat.nativechat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import reactor.core.publisher.Mono;

public final class NativeChatHandoffClient {
	/**
	 * The local canary endpoint, which is trusted through a supplied certificate instead of the
	 * default trust store.
	 */
	private static final URI CANARY = URI.create("https://127.0.0.1:18083/chat/auth/handoff");
	private static final Set<URI> ENDPOINTS = Set.of(CANARY,
			URI.create("https://chat.service-ru.example/_matrix/gaf/v1/native-handoff"),
			URI.create("https://chat.service-com.example/_matrix/gaf/v1/native-handoff"),
			URI.create("https://user.service-ru.example/chat/auth/handoff"),
			URI.create("https://user.service-com.example/chat/auth/handoff"));
	private static final String CALLBACK =
			"http://127.0.0.1:18081/upstream/callback/01K6QGAF000000000000000001";
	private static final Set<String> CALLBACKS = Set.of(CALLBACK,
			"https://chat.service-ru.example/auth/upstream/callback/01K6QGAF000000000000000001",
			"https://chat.service-com.example/auth/upstream/callback/01K6QGAF000000000000000001");
	private final URI endpoint;
	private final HttpClient http;
	private final ObjectMapper json = new ObjectMapper();
	private final Supplier<Mono<String>> accessToken;
	/**
	 * Last HTTP status seen, written on the response path and read by diagnosticStatus; it stays
	 * zero until a response arrives.
	 */
	private volatile int responseStatus;

	public String diagnosticStatus() {
		return switch (responseStatus) {
			case 0 -> "NO_HTTP_RESPONSE";
			// Uncommon codes collapse into HTTP_OTHER, so diagnostics carry a bounded set of
			// values.
			case 200, 401, 403, 404, 429, 500, 502, 503, 504 -> "HTTP_" + responseStatus;
			default -> "HTTP_OTHER";
		};
	}

	public NativeChatHandoffClient(URI endpoint, Path canaryCertificate,
								   Supplier<Mono<String>> accessToken) {
		this(endpoint, clientFor(endpoint, canaryCertificate), accessToken);
	}

	NativeChatHandoffClient(URI endpoint, HttpClient http, Supplier<Mono<String>> accessToken) {
		// Both constructors require an allowed endpoint and a client that never follows redirects,
		// so the request reaches only the checked destination.
		if (!ENDPOINTS.contains(endpoint) || http.followRedirects() != HttpClient.Redirect.NEVER)
			throw new HandoffDenied();
		this.endpoint = endpoint;
		this.http = http;
		this.accessToken = accessToken;
	}

	private static HttpClient clientFor(URI endpoint, Path certificate) {
		if (!ENDPOINTS.contains(endpoint)) throw new HandoffDenied();
		HttpClient.Builder builder = HttpClient.newBuilder()
				.connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NEVER);
		// For the canary, the certificate must be valid now and signed by its own key, and it
		// becomes the only trust anchor; any read, parse or check failure denies the handoff.
		if (CANARY.equals(endpoint)) try (InputStream input = Files.newInputStream(certificate)) {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(input);
			cert.checkValidity();
			cert.verify(cert.getPublicKey());
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			store.load(null, null);
			store.setCertificateEntry("owned-m2-canary", cert);
			TrustManagerFactory trust = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			trust.init(store);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trust.getTrustManagers(), null);
			builder.sslContext(context);
		} catch (Exception ignored) {
			throw new HandoffDenied();
		}
		else if (certificate != null) throw new HandoffDenied();
		return builder.build();
	}

	public Mono<Result> confirm(NativeChatSessionLease lease, Attempt attempt) {
		// Deferred so that claimAttempt and validation run on each subscription rather than when
		// confirm is called.
		return Mono.defer(() -> {
			lease.claimAttempt();
			validate(attempt);
			return accessToken.get().switchIfEmpty(Mono.error(new HandoffDenied())).flatMap(token -> {
				lease.requireCurrent();
				// Blank tokens and tokens containing CR or LF are refused, so the value cannot
				// break the Authorization header line.
				if (token == null || token.isBlank() || token.indexOf('\r') >= 0
						|| token.indexOf('\n') >= 0) throw new HandoffDenied();
				byte[] body;
				try {
					body = json.writeValueAsBytes(Map.of(
							"challenge", attempt.challenge(), "state", attempt.state(),
							"codeChallenge", attempt.codeChallenge()));
				} catch (Exception ignored) {
					throw new HandoffDenied();
				}
				URI destination = endpoint;
				String callback = authQuery(attempt.authorization()).get("redirect_uri");
				// For non-canary endpoints the region follows redirect_uri while the host family
				// of the configured endpoint is kept. For example, a user-service endpoint with a
				// callback on the ru chat host posts to the ru user-service handoff. Any other
				// callback maps to com, and the local callback leaves the endpoint unchanged.
				if (!CANARY.equals(endpoint) && !CALLBACK.equals(callback)) {
					String suffix = callback.startsWith("https://chat.service-ru.example/") ? "ru" : "com";
					destination = URI.create(endpoint.getHost().startsWith("chat.")
							? "https://chat.service-" + suffix + ".example/_matrix/gaf/v1/native-handoff"
							: "https://user.service-" + suffix + ".example/chat/auth/handoff");
				}
				HttpRequest request = HttpRequest.newBuilder(destination)
						.timeout(Duration.ofSeconds(10))
						.header("Content-Type", "application/json")
						.header("Accept", "application/json")
						.header("Authorization", "Bearer " + token)
						.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
				return Mono.fromFuture(http.sendAsync(request,
						info -> new LimitedBody())).map(response -> {
							// Recorded before any check, so even a denied non-200 reply shows up
							// in diagnosticStatus.
							responseStatus = response.statusCode();
							lease.requireCurrent();
							if (response.statusCode() != 200) throw new HandoffDenied();
							try {
								JsonNode value = json.readTree(response.body());
								// The reply must have exactly two fields: an integer playerId
								// equal to the lease's player and a textual redirectTo.
								if (!value.isObject() || value.size() != 2
										|| !value.path("playerId").isIntegralNumber()
										|| !value.path("playerId").canConvertToInt()
										|| value.path("playerId").intValue() != lease.playerId()
										|| !value.path("redirectTo").isTextual())
									throw new HandoffDenied();
								URI continuation = URI.create(value.path("redirectTo").textValue());
								Map<String, String> query = authQuery(continuation);
								Map<String, String> original = authQuery(attempt.authorization());
								String verifier = query.remove("login_verifier");
								// Because login_verifier is removed before an exact comparison,
								// the continuation may add only that parameter and must keep every
								// original value, including state and code_challenge, on the same
								// host and port.
								if (verifier == null || !verifier.matches("[A-Za-z0-9_-]{16,512}")
										|| !query.equals(original) || !continuation.getHost().equals(
										attempt.authorization().getHost()) || continuation.getPort()
										!= attempt.authorization().getPort())
									throw new HandoffDenied();
								lease.requireCurrent();
								return new Result(lease.playerId(), continuation);
							} catch (Exception ignored) {
								throw new HandoffDenied();
							}
						});
			});
		}).timeout(Duration.ofSeconds(15)).onErrorMap(ignored -> new HandoffDenied());
	}

	private static void validate(Attempt attempt) {
		if (attempt == null || attempt.challenge() == null
				|| !attempt.challenge().matches("[A-Za-z0-9_-]{16,512}")
				|| attempt.state() == null
				|| !attempt.state().matches("[A-Za-z0-9_-]{16,512}")
				|| attempt.codeChallenge() == null
				|| !attempt.codeChallenge().matches("[A-Za-z0-9_-]{43}"))
			throw new HandoffDenied();
		Map<String, String> q = authQuery(attempt.authorization());
		// Scope is compared as a set after splitting on single spaces, so openid profile passes in
		// either order and repeated words pass too, but a double space yields an empty entry and
		// fails.
		if (!"gaf-chat-m2".equals(q.get("client_id")) || !CALLBACKS.contains(q.get("redirect_uri"))
				|| !"code".equals(q.get("response_type"))
				|| !Set.of("openid", "profile").equals(Set.copyOf(List.of(
						q.getOrDefault("scope", "").split(" "))))
				|| !"S256".equals(q.get("code_challenge_method"))
				|| !attempt.codeChallenge().equals(q.get("code_challenge"))
				|| !attempt.state().equals(q.get("state"))
				|| q.keySet().stream().anyMatch(Set.of("request", "request_uri",
				"login_verifier", "consent_verifier", "code", "access_token", "id_token")::contains))
			throw new HandoffDenied();
	}

	private static Map<String, String> authQuery(URI uri) {
		// Accepts only an https authorization URI of at most 16384 characters on one of two fixed
		// hosts, at the default port or 443, with the exact path, a query, and no user info or
		// fragment.
		if (uri == null || uri.toString().length() > 16384 || !"https".equals(uri.getScheme())
				|| !Set.of("hydra.service-ru.example", "hydra.service-com.example").contains(
				uri.getHost() == null ? "" : uri.getHost()) || (uri.getPort() != -1
				&& uri.getPort() != 443) || uri.getRawUserInfo() != null
				|| uri.getRawFragment() != null || !"/oauth2/auth".equals(uri.getRawPath())
				|| uri.getRawQuery() == null) throw new HandoffDenied();
		HashMap<String, String> q = new HashMap<>();
		// The -1 limit keeps empty pieces, so a trailing or doubled ampersand produces an item
		// without '=' and is denied, while an item like a= is accepted with an empty value.
		for (String item : uri.getRawQuery().split("&", -1)) {
			String[] pair = item.split("=", 2);
			if (pair.length != 2) throw new HandoffDenied();
			// Decoding turns plus signs into spaces, so scope=openid+profile reads as openid
			// profile.
			String key = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
			String value = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
			// Blank and repeated keys are refused, so each parameter has exactly one value.
			if (key.isBlank() || q.put(key, value) != null) throw new HandoffDenied();
		}
		return q;
	}

	/**
	 * toString hides the fields, so logging the record does not show the challenge, state or
	 * authorization URI.
	 */
	public record Attempt(String challenge, String state, String codeChallenge, URI authorization) {
		@Override
		public String toString() {
			return "ChatHandoffAttempt(REDACTED)";
		}
	}

	public record Result(int playerId, URI continuation) {
		@Override
		public String toString() {
			return "ChatHandoffResult(REDACTED)";
		}
	}

	public static final class HandoffDenied extends RuntimeException {
		public HandoffDenied() {
			super("Chat authentication handoff denied");
		}
	}

	/**
	 * Collects the response body up to 32 KiB, requesting one chunk at a time; going over that
	 * cancels the subscription and fails the body with HandoffDenied.
	 */
	static final class LimitedBody implements HttpResponse.BodySubscriber<byte[]> {
		private final CompletableFuture<byte[]> result = new CompletableFuture<>();
		private final ByteArrayOutputStream data = new ByteArrayOutputStream();
		private Flow.Subscription subscription;

		@Override
		public CompletionStage<byte[]> getBody() {
			return result;
		}

		@Override
		public void onSubscribe(Flow.Subscription value) {
			subscription = value;
			value.request(1);
		}

		@Override
		public void onNext(List<ByteBuffer> buffers) {
			// Chunks that arrive after the limit has already failed the body are ignored.
			if (result.isDone()) return;
			for (ByteBuffer buffer : buffers) {
				// The check runs before copying, so a body of exactly 32768 bytes is accepted and
				// one of 32769 is not.
				if (data.size() + (long) buffer.remaining() > 32L * 1024) {
					subscription.cancel();
					result.completeExceptionally(new HandoffDenied());
					return;
				}
				byte[] bytes = new byte[buffer.remaining()];
				buffer.get(bytes);
				data.writeBytes(bytes);
			}
			subscription.request(1);
		}

		@Override
		public void onError(Throwable ignored) {
			result.completeExceptionally(new HandoffDenied());
		}

		@Override
		public void onComplete() {
			result.complete(data.toByteArray());
		}
	}
}
