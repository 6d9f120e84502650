/*
 * Runs a line-based JSON frame protocol between the host and a chat UI, where each frame is PREFIX
 * followed by one JSON object of at most MAX_FRAME_BYTES. Builder methods set callbacks and
 * options while the state is NEW. bootstrap() then emits the first frame, which carries a random
 * capability. receive() checks each incoming frame for prefix, capability, exact field set and
 * current state before passing it to a callback or to the handoff confirmation. The state moves
 * NEW, BOOTSTRAPPED, READY, REQUESTED, CONFIRMED, AUTHENTICATED, and from then on command()
 * serializes host commands toward the UI. Any rejected incoming frame ends in deny(), which closes
 * the protocol together with its shared session lease.
 */
package com.alnofen.client.chat.nativechat;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alnofen.client.net.ConnectionState;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import reactor.core.publisher.Mono;

/**
 * Capability-gated frame protocol between the GAF host and the native chat UI.
 * It bootstraps the session, drives the MAS handoff and exchanges typed
 * player and host commands; every received frame is checked against a fixed
 * whitelist of types and fields.
 */
public final class NativeChatAuthProtocol implements AutoCloseable {
    /**
     * Every frame, in either direction, starts with this text; parse() rejects input without it,
     * and frame() and command() prepend it.
     */
    public static final String PREFIX = "GAFCHAT/1 ";
    /**
     * Upper bound on a whole frame, prefix included, in UTF-8 bytes; parse() checks it on input,
     * and frame() and command() check it on output.
     */
    public static final int MAX_FRAME_BYTES = 32_768;
    /**
     * Default chat origin, used when withHomeserver() is never called; with it selected,
     * acceptsHomeserver() allows only an exact match.
     */
    private static final String HOMESERVER = "http://127.0.0.1:18080";
    private String homeserver = HOMESERVER;
    /**
     * Set only by withWebView2(); while null, bootstrap omits the webView2 flag and every
     * mas-request frame is denied.
     */
    private WebChatMasTransport webMas;

    /**
     * Enables tunnelling of MAS HTTP requests through the host. It must be
     * chosen before bootstrap.
     */
    public synchronized NativeChatAuthProtocol withWebView2() {
        // Builder calls are valid only before bootstrap(); in any other state require() denies,
        // which also closes the protocol.
        require(State.NEW);
        // The transport is built on this protocol's lease, and close() closes the transport as
        // well.
        webMas = new WebChatMasTransport(lease);
        return this;
    }

    public NativeChatAuthProtocol withWebView2(boolean enabled) {
        // Lets callers pass a configuration flag: false returns the protocol unchanged, true
        // behaves as withWebView2().
        return enabled ? withWebView2() : this;
    }

    /**
     * Selects the trusted chat origin for this session.
     * It is fixed before bootstrap; the chat side cannot select it later.
     */
    public synchronized NativeChatAuthProtocol withHomeserver(String value) {
        require(State.NEW);
        // Only the three listed origins pass; any other value denies, which closes the protocol
        // during configuration.
        if (!Set.of(HOMESERVER, "https://chat.primary.example", "https://chat.secondary.example")
                .contains(value)) throw deny();
        homeserver = value;
        return this;
    }

    /**
     * Validates the homeserver echoed by the authenticated frame. With the default origin, only an
     * exact match passes; with either remote origin selected, both remote origins pass. For
     * example, after selecting the primary remote origin, a frame naming the secondary one is
     * accepted, but one naming the default origin is not.
     */
    private boolean acceptsHomeserver(String value) {
        return homeserver.equals(value) || (!HOMESERVER.equals(homeserver)
                && Set.of("https://chat.primary.example", "https://chat.secondary.example").contains(value));
    }

    /**
     * Notification handed to the chatNotifications callback; avatar is empty when the frame had
     * none, and senderId is 0 when it was absent.
     */
    public record ChatNotification(String eventId, String roomId,
                                   String title, String body, String kind,
                                   String avatar, int senderId) {
        /**
         * The shorter constructors fill avatar with an empty string and senderId with 0.
         */
        public ChatNotification(String eventId, String roomId, String title,
                                String body, String kind, String avatar) {
            this(eventId, roomId, title, body, kind, avatar, 0);
        }

        public ChatNotification(String eventId, String roomId, String title,
                                String body, String kind) {
            this(eventId, roomId, title, body, kind, "");
        }
    }

    /**
     * The unread callback enables the chatActivity flag and unread-count frames only when
     * withSignals() and a playerActions callback are also set. It also allows the avatar field in
     * notifications.
     */
    public synchronized NativeChatAuthProtocol withActivity(Consumer<Integer> unread) {
        require(State.NEW);
        unreadCount = Objects.requireNonNull(unread);
        return this;
    }

    /**
     * The state callback alone enables connection-status frames. The notification callback also
     * needs playerActions to enable chat-notification frames, and it is a prerequisite for unread
     * counts and open-room commands.
     */
    public synchronized NativeChatAuthProtocol withSignals(
            Consumer<ConnectionState> state, Consumer<ChatNotification> notifications) {
        require(State.NEW);
        connectionState = Objects.requireNonNull(state);
        chatNotifications = Objects.requireNonNull(notifications);
        return this;
    }

    /**
     * A room id must be '!' followed by 1 to 511 characters from the listed set, so '!abc:host'
     * passes while 'abc' or an empty string fails. It is used both for incoming notifications and
     * for outgoing open-room commands.
     */
    private static boolean roomId(String value) {
        return value != null && value.matches("![A-Za-z0-9_.:+/=\\-]{1,511}");
    }

    /**
     * Supplies the presentation settings; they are validated here and fixed
     * before bootstrap.
     */
    public synchronized NativeChatAuthProtocol withPresentation(
            NativeChatHostCommand.Presentation value) {
        require(State.NEW);
        // Validated here so that a bad value fails at configuration time; bootstrap() converts the
        // stored value again to embed it.
        presentationValue(value);
        presentation = value;
        return this;
    }

    /**
     * DISMISS_MENU and NOTE come only from menu-dismiss and player-note frames; the player-action
     * frame maps the other six.
     */
    public enum PlayerAction { PROFILE, INVITE, MENU, STYLE, DISMISS_MENU, JOIN, WATCH, NOTE }

    /**
     * A typed player action requested by the chat UI.
     */
    public record PlayerActionRequest(PlayerAction action, int playerId,
            int menuId, boolean canMention, int gameId, String note) {
        /**
         * The shorter constructors default menuId and gameId to 0, canMention to false and note to
         * an empty string.
         */
        public PlayerActionRequest(PlayerAction action, int playerId) {
            this(action, playerId, 0, false);
        }
        public PlayerActionRequest(PlayerAction action, int playerId,
                int menuId, boolean canMention) {
            this(action, playerId, menuId, canMention, 0, "");
        }
    }

    /**
     * Lifecycle order: NEW; BOOTSTRAPPED after bootstrap(); READY after a ready frame; REQUESTED
     * after handoff; CONFIRMED once confirmation succeeds; AUTHENTICATED after the authenticated
     * frame. CLOSED is reached from any state through close() or deny(), and no transition leads
     * out of it.
     */
    private enum State { NEW, BOOTSTRAPPED, READY, REQUESTED, CONFIRMED, AUTHENTICATED, CLOSED }

    /**
     * Duplicate keys and any content after the JSON object both make parsing fail, so fields() can
     * rely on size() equalling the number of distinct keys.
     */
    private final ObjectMapper json = new ObjectMapper()
            .enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION)
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
    private final NativeChatSessionLease lease;
    /**
     * Performs the handoff confirmation; receive() turns an empty result into a denial.
     */
    private final BiFunction<NativeChatSessionLease, NativeChatHandoffClient.Attempt,
            Mono<NativeChatHandoffClient.Result>> confirm;
    /**
     * Per-instance secret that every incoming frame must echo; receive() rejects a frame whose
     * capability differs.
     */
    private final String capability;
    private java.util.function.Consumer<PlayerActionRequest> playerActions;
    private Consumer<ConnectionState> connectionState;
    private Consumer<ChatNotification> chatNotifications;
    private Consumer<Integer> unreadCount;
    private IntConsumer replayNavigation;
    private NativeChatHostCommand.Presentation presentation;
    /**
     * Setting this adds replayNavigation to bootstrap and allows open-replay frames; the callback
     * receives the positive replay id.
     */
    public synchronized NativeChatAuthProtocol withReplayNavigation(IntConsumer navigation) {
        require(State.NEW); replayNavigation = java.util.Objects.requireNonNull(navigation); return this;
    }
    private State state = State.NEW;
    /**
     * Readable phase reported by diagnosticStage() and failureStatus(); volatile because those
     * getters read it without taking the lock.
     */
    private volatile String diagnosticStage = "BOOTSTRAP";
    /**
     * Counts progress frames received in READY or CONFIRMED; once it passes 64, every further
     * progress frame is denied.
     */
    private int progressCount;
    /**
     * Reference point for startupTimings, taken at construction.
     */
    private final long startupNanos = System.nanoTime();
    /**
     * Maps a stage name to milliseconds since construction in insertion order; a repeated stage
     * overwrites its time but keeps its first position.
     */
    private final java.util.Map<String, Long> startupTimings = new java.util.LinkedHashMap<>();

    /**
     * Returns an unmodifiable copy, so callers cannot alter the recorded timings.
     */
    public synchronized java.util.Map<String, Long> startupTimings() { return java.util.Map.copyOf(startupTimings); }
    private void startupStage(String stage) {
        startupTimings.put(stage, java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startupNanos));
    }
    /**
     * Number of refreshed frames accepted after authentication; at Integer.MAX_VALUE the next
     * refresh is denied instead of wrapping.
     */
    private volatile int renewalCount;
    /**
     * First failure label recorded after authentication, set by a failure frame or by
     * transportFailure(); later labels are ignored.
     */
    private volatile String uiFailure;
    /**
     * Whitelist for the stage field of progress frames; any other stage denies.
     */
    private static final Set<String> PROGRESS_STAGES = Set.of(
            "ROUTE_VALIDATION", "MAS_AUTHORIZE", "MAS_LOGIN",
            "MAS_UPSTREAM_START", "HYDRA_AUTHORIZE", "GAF_CONFIRMATION",
            "HYDRA_LOGIN_CONTINUATION", "GAF_CONSENT", "HYDRA_CONSENT_CONTINUATION",
            "MAS_CALLBACK", "MAS_LINK", "MAS_REGISTRATION_FINISH", "MAS_CONSENT",
            "NATIVE_CALLBACK", "TOKEN_EXCHANGE", "SDK_RESTORE", "SDK_IDENTITY",
            "LOCAL_PROFILE", "LOCAL_SETTINGS", "LOCAL_CRYPTO", "LOCAL_DATABASE");
    /**
     * Whitelist for the status field of progress frames; any other status denies.
     */
    private static final Set<String> PROGRESS_STATUSES = Set.of(
            "NO_HTTP_RESPONSE", "HTTP_OTHER", "HTTP_200", "HTTP_301", "HTTP_302",
            "HTTP_303", "HTTP_307", "HTTP_308", "HTTP_400", "HTTP_401",
            "HTTP_403", "HTTP_404", "HTTP_406", "HTTP_429", "HTTP_500",
            "HTTP_502", "HTTP_503", "HTTP_504");
    /**
     * Supplies the HTTP outcome appended to the GAF_HANDOFF diagnostic; the package constructors
     * keep this fixed value, while the public ones read it from the client.
     */
    private java.util.function.Supplier<String> handoffStatus = () -> "NO_HTTP_RESPONSE";
    /**
     * Set only by withUnreadFilters(); when playerActions is also set, bootstrap sends its current
     * value, and message-filters commands need it.
     */
    private Supplier<Boolean> messageFiltering;

    public NativeChatAuthProtocol(NativeChatSessionLease lease,
            NativeChatHandoffClient client) {
        // Delegates first, so handoffStatus is assigned after the lease check and capability
        // generation.
        this(lease, client::confirm);
        this.handoffStatus = client::diagnosticStatus;
    }

    /**
     * Adds the playerActions callback. It gates every player-facing bootstrap flag, every host
     * command, and every frame handled after authentication except refreshed, open-replay and
     * connection-status.
     */
    public NativeChatAuthProtocol(NativeChatSessionLease lease,
            NativeChatHandoffClient client,
            java.util.function.Consumer<PlayerActionRequest> playerActions) {
        this(lease, client);
        this.playerActions = Objects.requireNonNull(playerActions);
    }

    NativeChatAuthProtocol(NativeChatSessionLease lease,
            BiFunction<NativeChatSessionLease, NativeChatHandoffClient.Attempt,
                    Mono<NativeChatHandoffClient.Result>> confirm) {
        this.lease = lease; this.confirm = confirm;
        // Construction fails if the lease is no longer current.
        lease.requireCurrent();
        // 32 random bytes encode to a 43-character URL-safe string without padding.
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        this.capability = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(nonce);
    }

    NativeChatAuthProtocol(NativeChatSessionLease lease,
            BiFunction<NativeChatSessionLease, NativeChatHandoffClient.Attempt,
                    Mono<NativeChatHandoffClient.Result>> confirm,
            java.util.function.Consumer<PlayerActionRequest> playerActions) {
        this(lease, confirm);
        this.playerActions = Objects.requireNonNull(playerActions);
    }

    public synchronized NativeChatAuthProtocol withUnreadFilters(
            Supplier<Boolean> active) {
        require(State.NEW);
        messageFiltering = Objects.requireNonNull(active);
        return this;
    }

    /** Builds the initial bootstrap frame announcing the enabled features. */
    public synchronized String bootstrap() {
        try {
            // The state changes before the frame is built; any failure below is caught and denied,
            // and deny() closes the protocol either way.
            require(State.NEW);
            state = State.BOOTSTRAPPED;
            // Copied into a HashMap so that optional flags can be added with put().
            var bootstrap = new java.util.HashMap<String, Object>(Map.of(
                    "type", "bootstrap", "capability", capability,
                    "playerId", lease.playerId(), "profile", profileId(),
                    "homeserver", homeserver, "userId", expectedUserId()));
            if (webMas != null) bootstrap.put("webView2", true);
            // Every player-facing flag, and the message filtering and presentation values, appear
            // only when a playerActions callback is present.
            if (playerActions != null) {
                if (messageFiltering != null)
                    bootstrap.put("messageFiltering", messageFiltering.get());
                if (presentation != null) bootstrap.put("presentation", presentationValue(presentation));
                bootstrap.put("playerActions", true);
                bootstrap.put("hostCommands", true);
                bootstrap.put("nativeMenus", true);
                bootstrap.put("nativeMenuDismiss", true);
                bootstrap.put("playerDetails", true);
                bootstrap.put("playerActivity", true);
                bootstrap.put("playerMapPreview", true);
                bootstrap.put("playerGameInfo", true);
                bootstrap.put("gameActions", true);
                bootstrap.put("socialSync", true);
            }
            if (connectionState != null) bootstrap.put("connectionStatus", true);
            if (replayNavigation != null) bootstrap.put("replayNavigation", true);
            // Notifications need both callbacks, and chatActivity also needs the unread callback;
            // receive() applies the same conditions to the matching frames.
            if (chatNotifications != null && playerActions != null) {
                bootstrap.put("chatNotifications", true);
                bootstrap.put("notificationSender", true);
            }
            if (unreadCount != null && chatNotifications != null && playerActions != null) bootstrap.put("chatActivity", true);
            // frame() enforces the size limit, so an oversized bootstrap is denied like any other
            // failure.
            return frame(bootstrap);
        } catch (Exception ex) {
            throw deny();
        }
    }

    /**
     * Example: player 42 yields gaf-player-42.
     */
    public String profileId() { return "gaf-player-" + lease.playerId(); }
    public void invalidateSession() { lease.close(); }
    public void requireCurrentSession() { lease.requireCurrent(); }
    public int renewalCount() { return renewalCount; }
    /**
     * During the handoff the stage is suffixed with the client's HTTP status, e.g. GAF_HANDOFF /
     * NO_HTTP_RESPONSE with the default supplier.
     */
    public String diagnosticStage() {
        return diagnosticStage.equals("GAF_HANDOFF")
                ? diagnosticStage + " / " + handoffStatus.get()
                : diagnosticStage;
    }
    /**
     * After authentication, reports the session ending and appends the first recorded UI failure
     * if there is one, e.g. SESSION_ENDED / GUI_READY / AUTH. Before that, it names the stage
     * where authentication stopped.
     */
    public String failureStatus() {
        return diagnosticStage.equals("AUTHENTICATED")
                ? "GAF Chat disconnected: SESSION_ENDED"
                        + (uiFailure == null ? "" : " / " + uiFailure)
                : "GAF Chat authentication failed: " + diagnosticStage();
    }
    private String expectedUserId() { return "@gaf_" + lease.playerId() + ":gaf-chat-m2.test"; }

    /**
     * Checks one incoming frame and returns the reply. Most frames give an empty Mono; a handoff
     * gives a handoff-result frame after confirmation; a mas-request gives newline-joined MAS
     * frames. Any error inside becomes a denial, so a bad frame both errors the Mono and closes
     * the protocol.
     */
    public Mono<String> receive(String wire) {
        // Deferred so that the checks and state changes run on subscription, not when receive() is
        // called.
        return Mono.defer(() -> {
            NativeChatHandoffClient.Attempt attempt;
            // Validation and state changes happen under the lock. Only the handoff case leaves
            // this block normally, so attempt is always set afterwards and the confirmation call
            // runs without holding the lock.
            synchronized (this) {
                // Label for the post-authentication failure record; only five frame types get
                // their own name, and all others stay UNKNOWN.
                String inputKind = "UNKNOWN";
                try {
                lease.requireCurrent();
                JsonNode message = parse(wire);
                String diagnosticType = message.path("type").asText();
                // E.g. player-action becomes PLAYER_ACTION, which gives
                // HOST_PROTOCOL_PLAYER_ACTION on failure.
                if (java.util.Set.of("player-action", "refreshed", "failure",
                        "authenticated", "progress").contains(diagnosticType)) {
                    inputKind = diagnosticType.replace('-', '_').toUpperCase(
                            java.util.Locale.ROOT);
                }
                // Checked before the type switch, so every frame type, even an unknown one, must
                // carry the capability; MessageDigest.isEqual takes time that depends on the
                // received value's length, not on its contents.
                if (!MessageDigest.isEqual(capability.getBytes(StandardCharsets.UTF_8),
                        text(message, "capability").getBytes(StandardCharsets.UTF_8))) throw deny();
                switch (text(message, "type")) {
                    case "handoff" -> {
                        // Each case pins the exact field set with fields(), so any extra or
                        // missing key denies.
                        fields(message, Set.of("type", "capability", "challenge",
                                "state", "codeChallenge", "authorization"));
                        // A handoff is accepted once, right after ready; a second one finds
                        // REQUESTED and is denied.
                        require(State.READY);
                        // URI.create throws on a malformed authorization value, and the catch
                        // below turns that into a denial.
                        attempt = new NativeChatHandoffClient.Attempt(text(message,
                                "challenge"), text(message, "state"),
                                text(message, "codeChallenge"),
                                URI.create(text(message, "authorization")));
                        // Leaves the switch without returning, so attempt is used for the
                        // confirmation step after the lock.
                        state = State.REQUESTED;
                        diagnosticStage = "GAF_HANDOFF";
                    }
                    case "ready" -> {
                        fields(message, Set.of("type", "capability"));
                        require(State.BOOTSTRAPPED);
                        state = State.READY;
                        diagnosticStage = "CHAT_STARTUP";
                        // Records the first timing point.
                        startupStage("CHAT_STARTUP");
                        return Mono.empty();
                    }
                    case "refreshed" -> {
                        fields(message, Set.of("type", "capability"));
                        require(State.AUTHENTICATED);
                        // Guards the increment so the counter cannot wrap to a negative value.
                        if (renewalCount == Integer.MAX_VALUE) throw deny();
                        renewalCount++;
                        return Mono.empty();
                    }
                    case "progress" -> {
                        fields(message, Set.of("type", "capability", "stage", "status"));
                        // Allowed only in READY or CONFIRMED. Because || short-circuits,
                        // progressCount grows only for frames in those states, and it grows before
                        // the whitelists are checked, so a frame rejected for its stage still uses
                        // up one of the 64.
                        if ((state != State.READY && state != State.CONFIRMED)
                                || ++progressCount > 64
                                || !PROGRESS_STAGES.contains(text(message, "stage"))
                                || !PROGRESS_STATUSES.contains(text(message, "status"))) {
                            throw deny();
                        }
                        // LOCAL_ stages are shown alone; other stages carry their status, e.g.
                        // MAS_LOGIN with HTTP_302 becomes MAS_LOGIN / HTTP_302.
                        diagnosticStage = text(message, "stage").startsWith("LOCAL_")
                                ? text(message, "stage")
                                : text(message, "stage") + " / " + text(message, "status");
                        startupStage(text(message, "stage"));
                        return Mono.empty();
                    }
                    case "mas-request" -> {
                        // Tunnelled MAS requests need withWebView2() and are allowed in READY or
                        // CONFIRMED, never while a handoff is pending or after authentication.
                        if (webMas == null
                                || (state != State.READY && state != State.CONFIRMED))
                            throw deny();
                        fields(message, Set.of("type", "capability", "uri",
                                "form", "requestId"));
                        JsonNode id = message.path("requestId");
                        // requestId must be a positive int; it is echoed in the response frame and
                        // in every body frame.
                        if (!id.isIntegralNumber() || !id.canConvertToInt()
                                || id.intValue() <= 0)
                            throw deny();
                        // Form values are passed through unchanged as opaque text;
                        // an empty string means no form.
                        Map<String, String> form = null;
                        // A form of "" gives a null map, and an object whose values are all
                        // strings gives that map. Any other value, such as "x", a number or an
                        // object holding a number, denies.
                        if (!message.path("form").isTextual()
                                || !message.path("form").textValue().isEmpty()) {
                            if (!message.path("form").isObject()) throw deny();
                            form = new java.util.HashMap<>();
                            var fields = message.path("form").fields();
                            while (fields.hasNext()) {
                                var field = fields.next();
                                if (!field.getValue().isTextual()) throw deny();
                                form.put(field.getKey(), field.getValue().textValue());
                            }
                        }
                        // The third argument tells the transport whether the handoff is already
                        // confirmed. The exchange completes asynchronously outside the lock, and
                        // masFrames() rechecks the lease and state when the response arrives.
                        return Mono.fromFuture(webMas.exchange(
                                URI.create(text(message, "uri")), form,
                                state == State.CONFIRMED))
                                .map(response -> masFrames(id.intValue(), response));
                    }
                    case "failure" -> {
                        // Failure reports are accepted only from an authenticated UI, and only
                        // with the listed stage and kind values.
                        require(State.AUTHENTICATED);
                        fields(message, Set.of("type", "capability", "stage", "kind"));
                        if (playerActions == null || !java.util.Set.of(
                                "GUI_STARTUP", "GUI_READY", "HOST_STREAM")
                                .contains(text(message, "stage"))
                                || !java.util.Set.of("TYPE", "STATE", "FLUTTER",
                                "AUTH", "OTHER").contains(text(message, "kind"))) {
                            throw deny();
                        }
                        // Only the first failure is kept and logged; repeats return quietly.
                        if (uiFailure == null) {
                            uiFailure = text(message, "stage") + " / "
                                    + text(message, "kind");
                            System.getLogger(getClass().getName())
                                    .log(System.Logger.Level.WARNING,
                                            "Native chat failure: {0}", uiFailure);
                        }
                        return Mono.empty();
                    }
                    case "player-note" -> {
                        require(State.AUTHENTICATED);
                        fields(message, Set.of("type", "capability",
                                "playerId", "note"));
                        JsonNode target = message.path("playerId");
                        // The note may be empty and is limited to 150 UTF-16 characters.
                        if (playerActions == null || !target.isIntegralNumber()
                                || !target.canConvertToInt() || target.intValue() <= 0
                                || !message.path("note").isTextual()
                                || message.path("note").textValue().length() > 150)
                            throw deny();
                        // Forwarded as a NOTE request with no menu or game.
                        playerActions.accept(new PlayerActionRequest(
                                PlayerAction.NOTE, target.intValue(), 0, false,
                                0, message.path("note").textValue()));
                        return Mono.empty();
                    }
                    case "open-replay" -> {
                        require(State.AUTHENTICATED); fields(message, java.util.Set.of("type","capability","replayId"));
                        JsonNode replay = message.path("replayId");
                        // Needs withReplayNavigation(), and the id must be a positive int.
                        if (replayNavigation == null || !replay.isIntegralNumber() || !replay.canConvertToInt() || replay.intValue() <= 0) throw deny();
                        replayNavigation.accept(replay.intValue()); return Mono.empty();
                    }
                    case "connection-status" -> {
                        require(State.AUTHENTICATED); fields(message, java.util.Set.of("type","capability","phase"));
                        if (connectionState == null) throw deny();
                        // Only the three listed phases map to a state; offline maps to
                        // DISCONNECTED, and anything else denies.
                        ConnectionState phase = switch (text(message, "phase")) {
                            case "connected" -> ConnectionState.CONNECTED;
                            case "connecting" -> ConnectionState.CONNECTING;
                            case "offline" -> ConnectionState.DISCONNECTED;
                            default -> throw deny();
                        };
                        connectionState.accept(phase); return Mono.empty();
                    }
                    case "chat-notification" -> {
                        require(State.AUTHENTICATED);
                        // Optional fields join the expected set only when present, so fields()
                        // still demands an exact match. avatar is allowed only when an unread
                        // callback exists; senderId is always allowed.
                        var fields = new HashSet<String>(Set.of(
                                "type", "capability", "eventId", "roomId",
                                "title", "body", "kind"));
                        if (message.has("avatar") && unreadCount != null)
                            fields.add("avatar");
                        if (message.has("senderId")) fields.add("senderId");
                        fields(message, fields);
                        String eventId = text(message, "eventId");
                        String roomId = text(message, "roomId");
                        String title = text(message, "title");
                        String body = text(message, "body");
                        String kind = text(message, "kind");
                        // eventId must start with '$' and roomId with '!'; title is limited to 256
                        // characters and body to 1,000.
                        if (chatNotifications == null || playerActions == null
                                || !roomId(roomId)
                                || !eventId.matches("\\$[A-Za-z0-9_.:+/=\\-]{1,511}")
                                || title.length() > 256 || body.length() > 1_000
                                || !Set.of("direct", "mention", "room", "message").contains(kind))
                            throw deny();
                        // An absent avatar becomes an empty string, and an empty string means no
                        // avatar and skips validAvatar().
                        String avatar = message.has("avatar") ? text(message, "avatar") : "";
                        if (!avatar.isEmpty() && !validAvatar(avatar))
                            throw deny();
                        int senderId = 0;
                        if (message.has("senderId")) {
                            JsonNode sender = message.get("senderId");
                            // senderId may be 0, unlike the player ids in other frames, which must
                            // be positive.
                            if (!sender.isIntegralNumber() || !sender.canConvertToInt()
                                    || sender.intValue() < 0)
                                throw deny();
                            senderId = sender.intValue();
                        }
                        chatNotifications.accept(new ChatNotification(
                                eventId, roomId, title, body, kind, avatar, senderId));
                        return Mono.empty();
                    }
                    case "unread-count" -> {
                        require(State.AUTHENTICATED);
                        fields(message, java.util.Set.of("type", "capability", "count"));
                        JsonNode count = message.get("count");
                        // Counts from 0 to 99,999 pass, and only when all three callbacks exist,
                        // the same condition bootstrap uses for the chatActivity flag.
                        if (unreadCount == null || chatNotifications == null
                                || playerActions == null || !count.isIntegralNumber()
                                || !count.canConvertToInt() || count.intValue() < 0
                                || count.intValue() > 99_999)
                            throw deny();
                        unreadCount.accept(count.intValue());
                        return Mono.empty();
                    }
                    case "player-action" -> {
                        require(State.AUTHENTICATED);
                        // Read before the field check because the allowed field set depends on it;
                        // an action that is not a string denies.
                        String requested = text(message, "action");
                        // menu needs menuId and canMention, join and watch need gameId, and every
                        // other action needs only playerId. Unknown actions pass this check with
                        // the short set and are then denied by the switch below.
                        fields(message, requested.equals("menu")
                                ? Set.of("type", "capability", "action",
                                        "playerId", "menuId", "canMention")
                                : java.util.Set.of("join", "watch").contains(requested)
                                        ? Set.of("type", "capability", "action",
                                                "playerId", "gameId")
                                : Set.of("type", "capability", "action", "playerId"));
                        JsonNode target = message.path("playerId");
                        if (playerActions == null || !target.isIntegralNumber()
                                || !target.canConvertToInt() || target.intValue() <= 0)
                            throw deny();
                        PlayerAction action = switch (requested) {
                            case "profile" -> PlayerAction.PROFILE;
                            case "invite" -> PlayerAction.INVITE;
                            case "menu" -> PlayerAction.MENU;
                            case "style" -> PlayerAction.STYLE;
                            case "join" -> PlayerAction.JOIN;
                            case "watch" -> PlayerAction.WATCH;
                            default -> throw deny();
                        };
                        int menuId = 0;
                        // For menu actions canMention must be a JSON boolean.
                        if (action == PlayerAction.MENU) {
                            JsonNode id = message.path("menuId");
                            if (!id.isIntegralNumber() || !id.canConvertToInt()
                                    || id.intValue() <= 0
                                    || !message.path("canMention").isBoolean())
                                throw deny();
                            menuId = id.intValue();
                        }
                        int gameId = 0;
                        if (action == PlayerAction.JOIN
                                || action == PlayerAction.WATCH) {
                            JsonNode game = message.path("gameId");
                            if (!game.isIntegralNumber() || !game.canConvertToInt()
                                    || game.intValue() <= 0)
                                throw deny();
                            gameId = game.intValue();
                        }
                        // For actions other than menu, canMention is absent and asBoolean() yields
                        // false.
                        playerActions.accept(new PlayerActionRequest(
                                action, target.intValue(), menuId,
                                message.path("canMention").asBoolean(), gameId, ""));
                        return Mono.empty();
                    }
                    case "menu-dismiss" -> {
                        require(State.AUTHENTICATED);
                        fields(message, Set.of("type", "capability", "menuId"));
                        JsonNode id = message.path("menuId");
                        if (playerActions == null || !id.isIntegralNumber()
                                || !id.canConvertToInt() || id.intValue() <= 0)
                            throw deny();
                        // Dismissals carry no player, so playerId is 0 and the menu id travels in
                        // menuId.
                        playerActions.accept(new PlayerActionRequest(
                                PlayerAction.DISMISS_MENU, 0, id.intValue(), false));
                        return Mono.empty();
                    }
                    case "authenticated" -> {
                        // Accepted only after confirmation. The user id must equal
                        // expectedUserId(), and the origin must pass acceptsHomeserver().
                        fields(message, Set.of("type", "capability", "userId", "homeserver"));
                        require(State.CONFIRMED);
                        if (!expectedUserId().equals(text(message, "userId"))
                                || !acceptsHomeserver(text(message, "homeserver"))) throw deny();
                        state = State.AUTHENTICATED;
                        diagnosticStage = "AUTHENTICATED";
                        return Mono.empty();
                    }
                    // Unknown types deny, as do known types whose checks fail.
                    default -> throw deny();
                }
                } catch (Exception ex) {
                    // Every failure above ends here, including text() and parse errors that did
                    // not go through deny(). The label is kept only after authentication, and
                    // deny() closes the protocol.
                    transportFailure("HOST_PROTOCOL_" + inputKind);
                    return Mono.error(deny());
                }
            }
            // An empty result from confirm becomes a denial rather than a completion with no
            // reply.
            return confirm.apply(lease, attempt)
                    .switchIfEmpty(Mono.error(new NativeChatHandoffClient.HandoffDenied()))
                    .map(result -> {
                        synchronized (this) {
                            // The state may have changed while confirmation ran, e.g. through
                            // close(); anything but REQUESTED denies.
                            require(State.REQUESTED);
                            // The confirmed player must be the lease's own player.
                            if (result.playerId() != lease.playerId()) throw deny();
                            // The reply echoes the UI's state value and carries the continuation
                            // URI in ASCII form.
                            String response = frame(Map.of("type", "handoff-result",
                                    "capability", capability, "playerId", result.playerId(),
                                    "state", attempt.state(),
                                    "redirectTo", result.continuation().toASCIIString()));
                            state = State.CONFIRMED;
                            diagnosticStage = "MAS_CONTINUATION";
                            return response;
                        }
                    });
        }).onErrorMap(ignored -> deny());
    }

    /**
     * Also fails when the lease is no longer current.
     */
    public synchronized boolean isAuthenticated() {
        lease.requireCurrent();
        return state == State.AUTHENTICATED;
    }

    /**
     * Records a label only once and only after authentication; before that, the diagnostic stage
     * alone explains the failure.
     */
    void transportFailure(String label) {
        if (uiFailure == null && diagnosticStage.equals("AUTHENTICATED"))
            uiFailure = label;
    }

    /**
     * Serializes a host command into one frame for the UI. A wrong state goes through deny() and
     * closes the protocol. A missing playerActions callback throws HandoffDenied without closing
     * it, and an invalid command throws IllegalArgumentException and leaves the session open.
     */
    synchronized String command(NativeChatHostCommand command) {
        require(State.AUTHENTICATED);
        if (playerActions == null)
            throw new NativeChatHandoffClient.HandoffDenied();
        Map<String, Object> value = new HashMap<>();
        value.put("capability", capability);
        // Each command type is allowed only when its feature was configured, as in the bootstrap
        // flags: filters need withUnreadFilters(), presentation needs withPresentation(), and
        // open-room needs the notification callback.
        if (command instanceof NativeChatHostCommand.MessageFilters filters) {
            if (messageFiltering == null) throw new IllegalArgumentException();
            value.put("type", "message-filters");
            value.put("active", filters.active());
        } else if (command instanceof NativeChatHostCommand.Presentation settings) {
            if (presentation == null) throw new IllegalArgumentException();
            value.put("type", "presentation");
            // The new settings are validated and sent, but the stored presentation field keeps its
            // configured value.
            value.put("presentation", presentationValue(settings));
        } else if (command instanceof NativeChatHostCommand.OpenRoom room) {
            if (chatNotifications == null || !roomId(room.roomId())) throw new IllegalArgumentException();
            value.put("type", "open-room"); value.put("roomId", room.roomId());
        } else if (command instanceof NativeChatHostCommand.OpenConversation open) {
            if (open.playerId() <= 0) throw new IllegalArgumentException();
            value.put("type", "open-conversation"); value.put("playerId", open.playerId());
        } else if (command instanceof NativeChatHostCommand.MemberMenu menu) {
            // Only mention and room-actions are valid menu actions.
            if (menu.menuId() <= 0 || !Set.of("mention", "room-actions").contains(menu.action()))
                throw new IllegalArgumentException();
            value.put("type", "member-menu"); value.put("menuId", menu.menuId());
            value.put("action", menu.action());
        } else if (command instanceof NativeChatHostCommand.PlayerStyle style) {
            if (style.playerId() <= 0) throw new IllegalArgumentException();
            value.put("type", "player-style"); value.put("playerId", style.playerId());
            value.put("color", style.color());
            value.put("hidden", style.hidden());
        } else if (command instanceof NativeChatHostCommand.PlayerDetails details) {
            // The note may hold up to 2,048 characters; social and staff must each be one of the
            // listed values.
            if (details.playerId() <= 0 || details.note() == null || details.note().length() > 2048
                    || !java.util.Set.of("friend", "foe", "self", "other").contains(details.social())
                    || !java.util.Set.of("none", "moderator", "administrator").contains(details.staff()))
                throw new IllegalArgumentException();
            value.put("type", "player-details");
            value.put("playerId", details.playerId());
            value.put("social", details.social());
            value.put("note", details.note());
            value.put("boosty", details.boosty());
            value.put("staff", details.staff());
            value.put("muted", details.muted());
            value.put("balance", details.balance());
            value.put("youtube", details.youtube());
            // country is either empty or two uppercase letters, e.g. DE; a null country,
            // countryName or clanTag throws.
            if (details.country() == null || !details.country().matches("(?:[A-Z]{2})?")
                    || details.countryName() == null || details.countryName().length() > 128
                    || details.clanTag() == null || details.clanTag().length() > 32)
                throw new IllegalArgumentException();
            // The country fields and clan tag are sent together, and only when country or clanTag
            // is non-empty, so a countryName with both of those empty is dropped.
            if (!details.country().isEmpty() || !details.clanTag().isEmpty()) {
                value.put("country", details.country());
                value.put("countryName", details.countryName());
                value.put("clanTag", details.clanTag());
            }
        } else if (command instanceof NativeChatHostCommand.PlayerActivity activity) {
            // An offline player must be idle with an empty game title and map name, so offline
            // with status playing throws.
            if (activity.playerId() <= 0 || activity.gameTitle() == null || activity.gameTitle().length() > 512
                    || activity.mapName() == null || activity.mapName().length() > 128
                    || !java.util.Set.of("idle", "hosting", "lobbying", "playing").contains(activity.status())
                    || (!activity.online() && (!activity.status().equals("idle") || !activity.gameTitle().isEmpty()
                    || !activity.mapName().isEmpty()))) throw new IllegalArgumentException();
            value.put("type", "player-activity");
            value.put("playerId", activity.playerId());
            value.put("online", activity.online());
            value.put("status", activity.status());
            value.put("gameTitle", activity.gameTitle());
            value.put("mapName", activity.mapName());
        } else if (command instanceof NativeChatHostCommand.PlayerGameInfo info) {
            // gameId 0 means no game, and then the map name must be empty and the team list empty.
            if (info.playerId() <= 0 || info.gameId() < 0 || info.mapName() == null
                    || info.mapName().length() > 128 || info.teams() == null
                    || info.teams().size() > 32
                    || (info.gameId() == 0 && (!info.teams().isEmpty() || !info.mapName().isEmpty())))
                throw new IllegalArgumentException();
            var teams = new java.util.ArrayList<Map<String, Object>>();
            var ids = new java.util.HashSet<Integer>();
            var teamIds = new java.util.HashSet<Integer>();
            for (NativeChatHostCommand.GameTeam team : info.teams()) {
                // Team numbers run from -1 to 32 and may not repeat.
                if (team == null || team.team() < -1 || team.team() > 32
                        || !teamIds.add(team.team())
                        || team.players() == null || team.players().size() > 64)
                    throw new IllegalArgumentException();
                var rows = new java.util.ArrayList<Map<String, Object>>();
                for (NativeChatHostCommand.GamePlayer player : team.players()) {
                    // Player ids must be positive and unique across all teams, with at most 64
                    // players in total; a player listed in two teams throws when it is reached the
                    // second time.
                    if (player == null || player.playerId() <= 0
                            || !ids.add(player.playerId()) || ids.size() > 64
                            || player.name() == null || player.name().isBlank()
                            || player.name().length() > 128
                            || player.rating() < -10_000 || player.rating() > 100_000)
                        throw new IllegalArgumentException();
                    rows.add(Map.of("playerId", player.playerId(),
                            "name", player.name(), "rating", player.rating()));
                }
                teams.add(Map.of("team", team.team(), "players", rows));
            }
            value.put("type", "player-game-info");
            value.put("playerId", info.playerId());
            value.put("gameId", info.gameId());
            value.put("mapName", info.mapName());
            value.put("teams", teams);
        } else if (command instanceof NativeChatHostCommand.PlayerMapPreview preview) {
            // png must be standard Base64 text of at most 27,000 characters, optionally ending in
            // one or two '='.
            if (preview.playerId() <= 0 || preview.mapName() == null
                    || preview.mapName().length() > 128 || preview.png() == null
                    || preview.png().length() > 27_000
                    || !preview.png().matches("[A-Za-z0-9+/]*={0,2}"))
                throw new IllegalArgumentException();
            value.put("type", "player-map-preview");
            value.put("playerId", preview.playerId());
            value.put("mapName", preview.mapName());
            value.put("png", preview.png());
        } else throw new IllegalArgumentException();
        // The whole frame must still fit in MAX_FRAME_BYTES; an oversized command throws
        // IllegalArgumentException rather than denying.
        try {
            String result = PREFIX + json.writeValueAsString(value);
            if (result.getBytes(StandardCharsets.UTF_8).length > MAX_FRAME_BYTES)
                throw new IllegalArgumentException();
            return result;
        } catch (com.fasterxml.jackson.core.JsonProcessingException ignored) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Accepts at most 22,000 Base64 characters that decode to between 33 and 16,500 bytes. The
     * bytes must start with a fixed 8-byte signature, a 4-byte big-endian length of 13 and a fixed
     * 4-byte tag, followed by width and height, each from 1 to 128. Invalid Base64 returns false.
     */
    private static boolean validAvatar(String value) {
        if (value.length() > 22_000) return false;
        try {
            byte[] bytes = Base64.getDecoder().decode(value);
            // The header reads 8 + 4 + 4 + 4 + 4 = 24 bytes, so the 33-byte minimum keeps the
            // reads within the buffer.
            if (bytes.length < 33 || bytes.length > 16_500) return false;
            var header = ByteBuffer.wrap(bytes);
            if (header.getLong() != 0x89504E470D0A1A0AL || header.getInt() != 13
                    || header.getInt() != 0x49484452) return false;
            int width = header.getInt();
            int height = header.getInt();
            return width > 0 && height > 0 && width <= 128 && height <= 128;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static Map<String, Object> presentationValue(
            NativeChatHostCommand.Presentation value) {
        // The locale is two or three lowercase letters plus up to two subtags of 2 to 8 letters or
        // digits, e.g. en, pt-BR or zh-Hant-TW. The font is at most 256 characters on one line,
        // and outlineWidth is finite and between 0 and 4.
        if (value == null || value.locale() == null
                || !value.locale().matches("[a-z]{2,3}(?:-[A-Za-z0-9]{2,8}){0,2}")
                || value.font() == null || value.font().length() > 256
                || value.font().contains("\n") || value.font().contains("\r")
                || !Double.isFinite(value.outlineWidth())
                || value.outlineWidth() < 0 || value.outlineWidth() > 4) {
            throw new IllegalArgumentException();
        }
        // Each color must fit in an unsigned 32-bit value, 0 to 0xffffffff.
        for (long color : new long[] {value.panel(), value.text(),
                value.surface(), value.backdrop(), value.accent()}) {
            if (color < 0 || color > 0xffffffffL) throw new IllegalArgumentException();
        }
        return Map.of("locale", value.locale(), "panel", value.panel(),
                "text", value.text(), "surface", value.surface(),
                "backdrop", value.backdrop(), "accent", value.accent(),
                "font", value.font(), "outline", value.outline(),
                "outlineWidth", value.outlineWidth());
    }

    /**
     * Fails when the lease is stale or the protocol is closed; a closed state goes through deny()
     * again.
     */
    synchronized void leaseCheckForPipe() {
        lease.requireCurrent();
        if (state == State.CLOSED) throw deny();
    }

    /**
     * Rejects a frame without the prefix, with a line break, or larger than MAX_FRAME_BYTES in
     * UTF-8, then requires the rest to parse as a single JSON object.
     */
    private JsonNode parse(String wire) throws Exception {
        if (wire == null || !wire.startsWith(PREFIX) || wire.indexOf('\n') >= 0
                || wire.indexOf('\r') >= 0
                || wire.getBytes(StandardCharsets.UTF_8).length > MAX_FRAME_BYTES) throw deny();
        JsonNode message = json.readTree(wire.substring(PREFIX.length()));
        if (message == null || !message.isObject()) throw deny();
        return message;
    }

    /**
     * Returns a field that must be a JSON string. A missing, numeric or null field throws
     * HandoffDenied directly, and receive() and bootstrap() turn that into a denial.
     */
    private static String text(JsonNode message, String key) {
        if (!message.path(key).isTextual()) throw new NativeChatHandoffClient.HandoffDenied();
        return message.path(key).textValue();
    }

    /**
     * Enforces an exact key set through equal counts plus every key being expected. Since
     * duplicate keys fail parsing, {type, capability} matches only those two keys, and any third
     * key fails the count.
     */
    private void fields(JsonNode message, Set<String> expected) {
        if (message.size() != expected.size()) throw deny();
        message.fieldNames().forEachRemaining(key -> {
            if (!expected.contains(key)) throw deny();
        });
    }

    /**
     * Serializes and size-checks an outgoing frame; any failure denies and closes the protocol.
     */
    private String frame(Map<String, Object> value) {
        try {
            String result = PREFIX + json.writeValueAsString(value);
            if (result.getBytes(StandardCharsets.UTF_8).length > MAX_FRAME_BYTES) throw deny();
            return result;
        } catch (Exception ignored) {
            throw deny();
        }
    }

    /**
     * Checks the lease before the state, so a stale lease fails even in the expected state.
     */
    private void require(State expected) {
        lease.requireCurrent();
        if (state != expected) throw deny();
    }

    /**
     * Closes the protocol as a side effect and returns the exception for the caller to throw, so
     * every denial ends the session.
     */
    private synchronized NativeChatHandoffClient.HandoffDenied deny() {
        close();
        return new NativeChatHandoffClient.HandoffDenied();
    }

    /**
     * Splits the body into 12,000-byte pieces. It emits one mas-response frame with the total byte
     * count and chunk count, then one mas-body frame per piece with its index and Base64 data. A
     * 25,000-byte body gives 3 chunks of 12,000, 12,000 and 1,000 bytes; an empty body gives 0
     * chunks and only the header frame.
     */
    synchronized String masFrames(int requestId, WebChatMasTransport.Response response) {
        lease.requireCurrent();
        // Rechecked because the exchange finished asynchronously and the state may have moved on.
        if (state != State.READY && state != State.CONFIRMED) throw deny();
        var frames = new java.util.ArrayList<String>();
        byte[] bytes = response.body();
        int chunks = (bytes.length + 12_000 - 1) / 12_000;
        frames.add(frame(Map.of("type", "mas-response", "capability", capability,
                "requestId", requestId, "status", response.status(),
                "location", response.location(),
                "contentType", response.contentType(), "bytes", bytes.length,
                "chunks", chunks)));
        for (int offset = 0; offset < bytes.length; offset += 12_000) {
            // 12,000 bytes encode to 16,000 Base64 characters, which leaves room for the other
            // fields within MAX_FRAME_BYTES.
            frames.add(frame(Map.of("type", "mas-body", "capability", capability,
                    "requestId", requestId, "index", offset / 12_000,
                    "data", Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(
                            bytes, offset, Math.min(offset + 12_000, bytes.length))))));
        }
        // Frames are separated by newlines; no frame contains one itself.
        return String.join("\n", frames);
    }

    /**
     * Moves to CLOSED, where every require() call fails, and closes the lease and the MAS
     * transport if there is one.
     */
    @Override public synchronized void close() {
        state = State.CLOSED;
        lease.close();
        if (webMas != null) webMas.close();
    }
    /**
     * Keeps the capability out of logs and string output.
     */
    @Override public String toString() { return "NativeChatAuthProtocol(REDACTED)"; }
}
