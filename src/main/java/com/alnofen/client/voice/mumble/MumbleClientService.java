/*
 * Keeps a single client session with a voice server over TLS on one TCP socket, carrying control
 * messages and Opus voice on the same stream. connect() returns at once and a background thread
 * opens the socket, sends Version then Authenticate, starts keepalive pings and starts the reader
 * thread. The reader thread decodes each length-prefixed frame and routes it to a handler, which
 * updates the shared user and channel maps and fires the registered callbacks. The session counts
 * as live only after ServerSync arrives; the send methods and pings do nothing before that.
 * cleanup() is the one teardown path, used by disconnect, rejection, read errors and failed
 * connects.
 */
package com.alnofen.client.voice.mumble;

import com.alnofen.client.voice.VoiceChannel;
import com.alnofen.client.voice.VoiceUser;
import com.alnofen.client.voice.mumble.proto.MumbleProtos;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * TCP transport mode (no UDP). Uses the standard Mumble protobuf wire format over TLS.
 *
 * <h3>Wire format</h3>
 * <pre>
 *   +----------+------------------+-------------------+
 *   |  type:2  |   length:4       |  payload          |
 *   +----------+------------------+-------------------+
 * </pre>
 *
 * <h3>Voice packet type byte</h3>
 * <pre>
 *   [codec:3][target:5]  codec 4 = Opus  target 0 = normal talking
 * </pre>
 *
 * <h3>Threading</h3>
 * <ul>
 *   <li>{@code connectThread} — runs the blocking TLS handshake so the caller is never blocked.</li>
 *   <li>{@code readerThread}  — continuously reads and dispatches server packets.</li>
 *   <li>{@code scheduler}     — 15-second TCP keepalive pings.</li>
 * </ul>
 */
@Slf4j
@Service
@Lazy
@Accessors(chain = true)
public class MumbleClientService {

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    private static final int PING_INTERVAL_SECONDS = 15;
    /**
     * Upper bound on the Opus body that handleVoicePacket accepts; a declared frame size above
     * 1275 or at or below zero drops the packet without reading the body.
     */
    private static final int MAX_OPUS_FRAME_BYTES  = 1275;

    // Mumble TCP packet types
    private static final int MPT_VERSION          = 0;
    /**
     * Type 1 carries voice data inside the TCP stream: sendVoiceFrame writes this type and
     * handlePacket hands it to handleVoicePacket rather than to a protobuf parser.
     */
    private static final int MPT_UDPTUNNEL        = 1;
    private static final int MPT_AUTHENTICATE     = 2;
    private static final int MPT_PING             = 3;
    private static final int MPT_REJECT           = 4;
    private static final int MPT_SERVERSYNC       = 5;
    private static final int MPT_CHANNEL_REMOVE   = 6;
    private static final int MPT_CHANNEL_STATE    = 7;
    private static final int MPT_USER_REMOVE      = 8;
    private static final int MPT_USER_STATE       = 9;
    private static final int MPT_TEXTMESSAGE      = 11;
    private static final int MPT_PERMISSIONDENIED = 12;
    private static final int MPT_CRYPTSETUP       = 15;
    private static final int MPT_CODECVERSION     = 21;
    private static final int MPT_SERVERCONFIG     = 24;

    /** Codec id of Opus in the voice packet header. */
    private static final int VOICE_CODEC_OPUS = 4;

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    private volatile SSLSocket                  socket;
    /**
     * Both streams wrap the socket and are set only after the handshake succeeds; sendRawPacket
     * treats a null outputStream as "not connected", so clearing it in cleanup makes every later
     * send fail fast.
     */
    private volatile DataInputStream            inputStream;
    private volatile DataOutputStream           outputStream;

    /** True once the server has sent ServerSync. */
    private volatile boolean connected      = false;
    /** True once the server confirms Opus in CodecVersion. */
    private volatile boolean opusSupported  = false;

    /**
     * Session id the server assigns in ServerSync; it stays -1 during the handshake, so UserState
     * packets that arrive before ServerSync never match it.
     */
    @Getter
    private volatile int mySessionId  = -1;
    @Getter
    private volatile int myChannelId  = -1;

    /**
     * Written by the reader thread and read by caller threads, hence concurrent maps; cleanup
     * empties all of them on every disconnect.
     */
    private final Map<Integer, VoiceUser>                       users    = new ConcurrentHashMap<>();
    private final Map<Integer, VoiceChannel>                    channels = new ConcurrentHashMap<>();
    /** Last full ChannelState seen per channel id, so partial updates can be merged. */
    private final Map<Integer, MumbleProtos.ChannelState>       channelStates = new ConcurrentHashMap<>();
    /** Pending channel-creation requests keyed by channel name. */
    private final Map<String, CompletableFuture<Integer>>       pendingChannelCreation = new ConcurrentHashMap<>();

    /** Voice packet sequence counter, sent as VarInt in the voice header. */
    private final AtomicInteger voiceSequence = new AtomicInteger(0);

    /**
     * Created anew on each connect by startPingScheduler and shut down and set to null by cleanup.
     */
    private ScheduledExecutorService scheduler;
    /** Thread that runs the TLS handshake — keeps the caller unblocked. */
    private Thread connectThread;
    /** Thread that continuously reads server packets. */
    private Thread readerThread;

    // -------------------------------------------------------------------------
    // Callbacks
    // -------------------------------------------------------------------------

    @Setter private Runnable                      onConnected;
    /**
     * Can be invoked from the connect thread on failure, from the reader thread on a read error or
     * Reject, or from whichever thread calls disconnect().
     */
    @Setter private Consumer<String>              onDisconnected;
    @Setter private Consumer<VoiceUser>           onUserAdded;
    @Setter private Consumer<VoiceUser>           onUserUpdated;
    @Setter private Consumer<Integer>             onUserRemoved;
    @Setter private Runnable                      onChannelsUpdated;
    /** (sessionId, opusBytes, isLast) — called on the reader thread. */
    @Setter private TriConsumer<Integer, byte[], Boolean> onVoiceData;

    // =========================================================================
    // Lifecycle
    // =========================================================================

    public Map<Integer, VoiceUser> getUsers() { return Map.copyOf(users); }

    /**
     * Returns an immutable snapshot of the map; the VoiceChannel objects inside are replaced, not
     * mutated, when new ChannelState packets arrive.
     */
    public Map<Integer, VoiceChannel> getChannels() { return Map.copyOf(channels); }

    /**
     * Becomes true only in handleServerSync, so it stays false through the TLS handshake and
     * authentication.
     */
    public boolean isConnected() { return connected; }

    /**
     * Starts an asynchronous connection attempt and returns immediately.
     * The blocking TLS handshake runs on a background thread.
     */
    public synchronized void connect(String host, int port, String username, String password) {
        // A live connect or reader thread also counts as busy, which stops a second connection
        // from starting while the first is still handshaking and not yet flagged as connected.
        if (connected || (connectThread != null && connectThread.isAlive())
                      || (readerThread  != null && readerThread.isAlive())) {
            log.warn("Already connected or connecting to Mumble server");
            return;
        }

        // The arguments are captured by the lambda; this method holds the instance lock only long
        // enough to start the thread.
        connectThread = new Thread(() -> doConnect(host, port, username, password), "mumble-connect");
        connectThread.setDaemon(true);
        connectThread.start();
    }

    /**
     * Checks for interruption between each blocking step because cleanup() interrupts
     * connectThread; if disconnect() ran mid-handshake, the thread tears down and returns without
     * starting the reader or reporting a failure.
     */
    private void doConnect(String host, int port, String username, String password) {
        try {
            if (Thread.currentThread().isInterrupted()) return;

            SSLContext ctx = createPermissiveSslContext();
            // The socket is created unconnected so that connect() below can apply its own timeout
            // instead of blocking without limit in the factory.
            socket = (SSLSocket) ctx.getSocketFactory().createSocket();

            // Connect with a 10-second timeout so we don't hang indefinitely on
            // an unreachable host.
            socket.connect(new InetSocketAddress(host, port), 10_000);

            if (Thread.currentThread().isInterrupted()) { cleanup(); return; }

            // Allow both TLS 1.2 and 1.3.
            socket.setEnabledProtocols(new String[]{"TLSv1.2", "TLSv1.3"});

            // startHandshake() is a blocking call — fine here on the background thread.
            socket.startHandshake();

            if (Thread.currentThread().isInterrupted()) { cleanup(); return; }

            // The streams are built only after the handshake so that nothing is written on a
            // socket whose TLS session is not yet set up.
            inputStream  = new DataInputStream(socket.getInputStream());
            outputStream = new DataOutputStream(socket.getOutputStream());

            // Version must go out before Authenticate; the pinger starts now but sendPing skips
            // every tick until ServerSync sets connected.
            sendVersion();
            sendAuthenticate(username, password);
            startPingScheduler();

            if (Thread.currentThread().isInterrupted()) { cleanup(); return; }

            // The reader starts last, so any packet the server sends in reply to Authenticate
            // waits in the socket buffer until this loop reads it.
            readerThread = new Thread(this::readLoop, "mumble-reader");
            readerThread.setDaemon(true);
            readerThread.start();

        } catch (Exception e) {
            // Any exception, including a timeout or a handshake error, ends here: state is reset
            // and the listener receives the message prefixed with "Connection failed: ".
            log.error("Failed to connect to Mumble server {}:{}", host, port, e);
            cleanup();
            if (onDisconnected != null) onDisconnected.accept("Connection failed: " + e.getMessage());
        }
    }

    /**
     * The callback fires even when no session was open, so listeners get "Disconnected" on every
     * call.
     */
    public void disconnect() {
        log.info("Disconnecting from Mumble server");
        cleanup();
        if (onDisconnected != null) onDisconnected.accept("Disconnected");
    }

    private void cleanup() {
        // connected is cleared before the socket is closed, so the IOException the reader thread
        // then gets sees connected == false and does not report a second "Connection lost".
        connected     = false;
        opusSupported = false;
        mySessionId   = -1;
        users.clear();
        channels.clear();
        channelStates.clear();
        voiceSequence.set(0);

        // shutdownNow cancels the pending fixed-rate ping task and interrupts the ping thread if
        // it is mid-send.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        if (connectThread != null) { connectThread.interrupt(); connectThread = null; }
        // Interrupting alone does not unblock a thread stuck in a socket read; the socket close
        // below is what makes the reader's blocking read throw.
        if (readerThread  != null) { readerThread.interrupt();  readerThread  = null; }

        try { if (socket != null) socket.close(); } catch (IOException e) { log.debug("Error closing socket", e); }
        socket       = null;
        inputStream  = null;
        outputStream = null;
    }

    // =========================================================================
    // Public send API
    // =========================================================================

    /** Moves this client to the given channel. No-op if not connected. */
    public void joinChannel(int channelId) {
        // Only sends a request; myChannelId changes when the server answers with a UserState for
        // our session, which handleUserState applies.
        if (!connected) return;
        try {
            MumbleProtos.UserState state = MumbleProtos.UserState.newBuilder()
                    .setSession(mySessionId)
                    .setChannelId(channelId)
                    .build();
            // The message carries just our session and the target channel, so the server changes
            // only the channel and leaves the other user fields as they are.
            sendRawPacket(MPT_USER_STATE, state.toByteArray());
            log.debug("Sent join channel request for channel {}", channelId);
        } catch (IOException e) {
            log.error("Failed to send join channel request", e);
        }
    }

    /**
     * Sends a UserState with only self_mute set, so the server leaves our channel and deaf state
     * unchanged; the local VoiceUser updates when the server echoes the state back.
     */
    public void setSelfMuted(boolean muted) {
        if (!connected) return;
        try {
            sendRawPacket(MPT_USER_STATE,
                    MumbleProtos.UserState.newBuilder().setSession(mySessionId).setSelfMute(muted).build().toByteArray());
        } catch (IOException e) {
            log.error("Failed to send mute state", e);
        }
    }

    /**
     * Same partial-update pattern as setSelfMuted, but with only the self_deaf field set.
     */
    public void setSelfDeafened(boolean deafened) {
        if (!connected) return;
        try {
            sendRawPacket(MPT_USER_STATE,
                    MumbleProtos.UserState.newBuilder().setSession(mySessionId).setSelfDeaf(deafened).build().toByteArray());
        } catch (IOException e) {
            log.error("Failed to send deaf state", e);
        }
    }

    /**
     * Returns the channel ID for {@code name} under {@code parentChannelId}.
     *
     * <ul>
     *   <li>If the channel already exists (by name) the ID is resolved immediately
     *       from the local channel cache and the returned future is already completed.</li>
     *   <li>Otherwise a {@code ChannelState} create request is sent and the future
     *       completes when the server broadcasts the new channel back (which arrives
     *       as a {@code ChannelState} packet in {@link #handleChannelState}).</li>
     * </ul>
     */
    public CompletableFuture<Integer> getOrCreateChannel(String name, int parentChannelId) {
        // Fast path — channel already known locally
        Optional<VoiceChannel> existing = channels.values().stream()
                .filter(c -> name.equals(c.getName()))
                .findFirst();
        // The name match ignores parentChannelId, so a channel with the same name under any parent
        // satisfies the request.
        if (existing.isPresent()) {
            return CompletableFuture.completedFuture(existing.get().getId());
        }

        // computeIfAbsent ensures only one future per name even if called concurrently
        CompletableFuture<Integer> future = pendingChannelCreation.computeIfAbsent(name, n -> new CompletableFuture<>());

        // A create request is sent on every call that misses the cache, even when an earlier
        // caller already left a future for this name; all those callers share the one future.
        try {
            sendChannelCreate(name, parentChannelId);
        } catch (IOException e) {
            log.error("Failed to send channel create request for '{}'", name, e);
            // The entry is removed before the future is failed so that a later call makes a fresh
            // future instead of getting this failed one.
            pendingChannelCreation.remove(name);
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Looks up a channel by exact name without attempting to create it.
     */
    public Optional<Integer> findChannel(String name) {
        // Searches the local cache only; it returns empty while the channel list is still arriving
        // during the handshake.
        return channels.values().stream()
                .filter(c -> name.equals(c.getName()))
                .map(VoiceChannel::getId)
                .findFirst();
    }

    /**
     * Omitting channel_id in a client ChannelState is how the protocol asks the server to create a
     * channel rather than edit one.
     */
    private void sendChannelCreate(String name, int parentChannelId) throws IOException {
        // The channel is marked temporary, so the server may remove it once it is empty; the
        // matching ChannelRemove would then drop it from the local maps.
        MumbleProtos.ChannelState state = MumbleProtos.ChannelState.newBuilder()
                .setParent(parentChannelId)
                .setName(name)
                .setTemporary(true)
                .build();
        sendRawPacket(MPT_CHANNEL_STATE, state.toByteArray());
        log.debug("Sent channel create request: name='{}' parent={}", name, parentChannelId);
    }

    /**
     * Sends one Opus frame. {@code isLast} = true marks the final frame of an utterance
     * by setting the terminator bit.
     */
    public void sendVoiceFrame(byte[] opusData, boolean isLast) {
        // Frames are dropped until ServerSync and an Opus-capable CodecVersion have both arrived;
        // only non-empty frames are logged, so end-of-stream calls with no data stay quiet.
        if (!connected || !opusSupported) {
            if (opusData != null && opusData.length > 0)
                log.warn("TX dropped: connected={} opusSupported={}", connected, opusSupported);
            return;
        }
        if (opusData == null || opusData.length == 0) return;

        try {
            // The counter is masked to 16 bits, so after sequence 65535 the next frame carries 0;
            // the int overflow of the AtomicInteger is hidden by the same mask.
            int seq = voiceSequence.getAndIncrement() & 0xFFFF;

            // Sixteen spare bytes leave room for the header byte and the two VarInts so the buffer
            // rarely grows, e.g. a 40-byte frame starts with a 56-byte buffer.
            ByteArrayOutputStream voicePacket = new ByteArrayOutputStream(opusData.length + 16);

            // [codec:3 = Opus(4)][target:5 = normal(0)]
            voicePacket.write(VOICE_CODEC_OPUS << 5);

            // [seq: VarInt]
            MumbleVarInt.write(voicePacket, seq);

            // [size: VarInt, with bit 13 as terminator]
            long sizeField = opusData.length;
            // Example: a 60-byte final frame sends 60 with the terminator flag OR-ed in;
            // handleVoicePacket on the receiving side masks with 0x1FFF to get 60 back and tests
            // the flag for isLast.
            if (isLast) sizeField |= MumblePacketType.OPUS_TERMINATE_FLAG;
            MumbleVarInt.write(voicePacket, sizeField);

            // [opus body]
            voicePacket.write(opusData);

            // Voice goes out as a UDPTunnel control packet, so it shares sendRawPacket's lock and
            // ordering with every other outgoing message.
            sendRawPacket(MPT_UDPTUNNEL, voicePacket.toByteArray());

        } catch (IOException e) {
            log.error("Failed to send voice frame", e);
        }
    }

    // =========================================================================
    // Reader thread
    // =========================================================================

    private void readLoop() {
        // Runs until interrupted, until the socket is closed or nulled by cleanup, or until a read
        // throws; each pass reads exactly one frame.
        try {
            while (!Thread.currentThread().isInterrupted() && socket != null && !socket.isClosed()) {
                // Packet layout: [type:uint16][length:uint32][payload]
                int packetType    = inputStream.readUnsignedShort();
                // readInt is signed, so a declared length at or above 2^31 shows up as negative
                // and is rejected by the check below.
                int payloadLength = inputStream.readInt();

                // Caps a frame at 1 MiB (1,048,576 bytes) before allocating, so a corrupt length
                // cannot force a huge array.
                if (payloadLength < 0 || payloadLength > 1_048_576) {
                    log.error("Invalid Mumble packet length: {}", payloadLength);
                    connected = false;
                    cleanup();
                    return;
                }

                byte[] payload = new byte[payloadLength];
                // readFully blocks until the whole payload is in or throws EOFException, which
                // ends the loop through the IOException handler.
                inputStream.readFully(payload);
                // handlePacket catches its own exceptions, so a malformed or failing packet is
                // logged and the loop goes on to the next frame.
                handlePacket(packetType, payload);
            }
        } catch (IOException e) {
            if (connected) {
                log.info("Mumble read loop ended: {}", e.getMessage());
                connected = false;
                cleanup();
                if (onDisconnected != null) onDisconnected.accept("Connection lost: " + e.getMessage());
            }
        }
    }

    /**
     * Runs on the reader thread, so every handler and every callback it triggers runs there too
     * and must not block for long.
     */
    private void handlePacket(int type, byte[] payload) {
        try {
            switch (type) {
                case MPT_VERSION          -> handleVersion(MumbleProtos.Version.parseFrom(payload));
                case MPT_CRYPTSETUP       -> log.debug("CryptSetup received (UDP encryption, ignored for TCP mode)");
                case MPT_CODECVERSION     -> handleCodecVersion(MumbleProtos.CodecVersion.parseFrom(payload));
                case MPT_PING             -> handlePing(MumbleProtos.Ping.parseFrom(payload));
                case MPT_SERVERSYNC       -> handleServerSync(MumbleProtos.ServerSync.parseFrom(payload));
                case MPT_SERVERCONFIG     -> log.debug("Server config received");
                case MPT_PERMISSIONDENIED -> handlePermissionDenied(MumbleProtos.PermissionDenied.parseFrom(payload));
                case MPT_TEXTMESSAGE      -> handleTextMessage(MumbleProtos.TextMessage.parseFrom(payload));
                case MPT_USER_STATE       -> handleUserState(MumbleProtos.UserState.parseFrom(payload));
                case MPT_USER_REMOVE      -> handleUserRemove(MumbleProtos.UserRemove.parseFrom(payload));
                case MPT_CHANNEL_STATE    -> handleChannelState(MumbleProtos.ChannelState.parseFrom(payload));
                // This case passes raw bytes and lets the handler parse them; a parse failure
                // still reaches the InvalidProtocolBufferException branch below.
                case MPT_CHANNEL_REMOVE   -> handleChannelRemove(payload);
                case MPT_REJECT           -> handleReject(MumbleProtos.Reject.parseFrom(payload));
                // Voice payloads are not protobuf messages; handleVoicePacket decodes their custom
                // header itself.
                case MPT_UDPTUNNEL        -> handleVoicePacket(payload);
                default                   -> log.trace("Unhandled Mumble packet type: {}", type);
            }
        } catch (InvalidProtocolBufferException e) {
            log.warn("Failed to parse Mumble protobuf packet type {}: {}", type, e.getMessage());
        } catch (Exception e) {
            // The broad catch also covers exceptions thrown by user callbacks, keeping one bad
            // listener from ending the read loop.
            log.error("Error handling Mumble packet type {}", type, e);
        }
    }

    // =========================================================================
    // Packet handlers
    // =========================================================================

    private void handleVersion(MumbleProtos.Version version) {
        // The server version is not used
    }

    /**
     * The client sends its own pings from the scheduler, so incoming pings are only logged.
     */
    private void handlePing(MumbleProtos.Ping ping) {
        log.trace("Ping from server, timestamp={}", ping.getTimestamp());
        // TCP mode: no need to echo
    }

    /**
     * cleanup() nulls the socket, so the read loop's condition fails and the thread ends after
     * this handler returns.
     */
    private void handleReject(MumbleProtos.Reject reject) {
        log.error("Mumble connection rejected: type={}, reason={}", reject.getType(), reject.getReason());
        connected = false;
        cleanup();
        if (onDisconnected != null) onDisconnected.accept("Rejected: " + reject.getReason());
    }

    /**
     * Reaching ServerSync means authentication succeeded; this is the only place connected becomes
     * true, which unlocks the send methods and pings.
     */
    private void handleServerSync(MumbleProtos.ServerSync sync) {
        // The session must be stored before the lookup below, which finds our own entry among
        // users added while mySessionId was still -1.
        mySessionId = sync.getSession();
        connected   = true;

        // Resolve our channel from the user entry populated during handshake
        VoiceUser me = users.get(mySessionId);
        // Our UserState arrived before ServerSync, when handleUserState could not yet recognise it
        // as ours, so the channel is taken from the stored entry here.
        if (me != null) myChannelId = me.getChannelId();

        int peerCount = (int) users.values().stream().filter(u -> u.getSessionId() != mySessionId).count();

        // Runs on the reader thread after the session, channel and user map are all filled in, so
        // the callback can read them.
        if (onConnected != null) onConnected.run();
    }

    /**
     * A denial with a name fails only the request with that exact name; a denial without a name
     * fails every pending creation, whatever the denial was for.
     */
    private void handlePermissionDenied(MumbleProtos.PermissionDenied denied) {
        // PermissionDenied may carry the channel name that was being created.
        // If we have a matching pending future, fail it so the caller stops waiting.
        String deniedName = denied.hasName() ? denied.getName() : null;
        if (deniedName != null) {
            CompletableFuture<Integer> pending = pendingChannelCreation.remove(deniedName);
            if (pending != null) {
                pending.completeExceptionally(
                    new SecurityException("Channel creation denied by server: " + denied.getReason()));
            }
        } else if (!pendingChannelCreation.isEmpty()) {
            // No name attached — fail all pending requests
            log.warn("Failing {} pending channel creation request(s) due to permission denied",
                     pendingChannelCreation.size());
            // Each waiting caller gets a SecurityException; the map is cleared afterwards so later
            // calls start fresh.
            pendingChannelCreation.forEach((name, future) ->
                future.completeExceptionally(
                    new SecurityException("Channel creation denied (no CREATE_CHANNEL permission)")));
            pendingChannelCreation.clear();
        }
    }

    /**
     * Messages are only logged at trace level; nothing is stored and no callback fires.
     */
    private void handleTextMessage(MumbleProtos.TextMessage msg) {
        log.trace("Text message from session={} channel={}: '{}'",
                msg.getActor(), msg.getChannelIdList(), msg.getMessage());
    }

    /**
     * The server may send only the changed fields, so each packet is merged onto the last full
     * state for that id before a VoiceChannel is rebuilt.
     */
    private void handleChannelState(MumbleProtos.ChannelState state) {
        int id = state.getChannelId();
        MumbleProtos.ChannelState previous = channelStates.get(id);
        // Example: a first state with name Lobby and parent 0, then an update with only position
        // 5, merges to Lobby, parent 0, position 5; without the merge the name would become empty.
        if (previous != null) state = previous.toBuilder().mergeFrom(state).build();
        channelStates.put(id, state);
        // A state without a parent gets parent 0; a fresh immutable VoiceChannel replaces the old
        // one instead of being edited.
        VoiceChannel channel = new VoiceChannel(
                id,
                state.hasParent() ? state.getParent() : 0,
                state.getName(),
                state.getPosition(),
                state.getTemporary()
        );
        // The channel is put in the cache before the pending future completes, so a caller
        // reacting to completion can already find it with findChannel.
        channels.put(id, channel);

        // Resolve any pending getOrCreateChannel() future for this channel name
        CompletableFuture<Integer> pending = pendingChannelCreation.remove(channel.getName());
        if (pending != null) {
            log.debug("Channel '{}' (id={}) created by server — resolving pending future",
                    channel.getName(), id);
            // Matching is by name alone, so any ChannelState whose name equals a pending request
            // resolves it, whether or not the server made it in reply to our request.
            pending.complete(id);
        }

        // Fires on every ChannelState, including the many sent during the handshake before
        // connected is true.
        if (onChannelsUpdated != null) onChannelsUpdated.run();
    }

    /**
     * Both maps are cleared for the id so that a later ChannelState with the same id starts a new
     * merge rather than building on removed data.
     */
    private void handleChannelRemove(byte[] payload) throws InvalidProtocolBufferException {
        MumbleProtos.ChannelRemove msg = MumbleProtos.ChannelRemove.parseFrom(payload);
        channels.remove(msg.getChannelId());
        channelStates.remove(msg.getChannelId());
        if (onChannelsUpdated != null) onChannelsUpdated.run();
    }

    /**
     * The first UserState for a session creates the user; later ones change only the fields that
     * are present, so partial updates never reset unsent values.
     */
    private void handleUserState(MumbleProtos.UserState state) {
        int sessionId = state.getSession();
        VoiceUser existing = users.get(sessionId);

        if (existing == null) {
            // A new user whose packet lacks channel_id is placed in channel 0.
            int channelId = state.hasChannelId() ? state.getChannelId() : 0;
            VoiceUser user = new VoiceUser(sessionId, state.getName(), channelId);
            if (state.hasSelfMute())  user.setSelfMuted(state.getSelfMute());
            if (state.hasSelfDeaf())  user.setSelfDeafened(state.getSelfDeaf());
            if (state.hasMute())      user.setMuted(state.getMute());
            if (state.hasDeaf())      user.setDeafened(state.getDeaf());
            users.put(sessionId, user);

            // During the handshake mySessionId is still -1 and this never matches; after
            // ServerSync it catches a session that is not yet in the map.
            if (sessionId == mySessionId) {
                myChannelId = channelId;
            }

            if (onUserAdded != null) onUserAdded.accept(user);
        } else {
            // The old channel id is read before the update, though only the new value is acted on
            // below.
            int previousChannelId = existing.getChannelId();
            // Each setter is guarded by has*, since an unset proto field would read as an empty
            // string or false and wipe the stored value.
            if (state.hasName())      existing.setName(state.getName());
            if (state.hasChannelId()) existing.setChannelId(state.getChannelId());
            if (state.hasSelfMute())  existing.setSelfMuted(state.getSelfMute());
            if (state.hasSelfDeaf())  existing.setSelfDeafened(state.getSelfDeaf());
            if (state.hasMute())      existing.setMuted(state.getMute());
            if (state.hasDeaf())      existing.setDeafened(state.getDeaf());

            // Track our own channel changes
            if (sessionId == mySessionId && state.hasChannelId()) {
                // Only a packet that actually carries channel_id moves us; mute or deaf updates
                // for our session leave myChannelId alone.
                myChannelId = state.getChannelId();
                log.info("Our channel changed to {} ({})", myChannelId, channelName(myChannelId));
            }

            // The callback receives the same mutable object held in users, which is also what
            // getUsers() snapshots hand out.
            if (onUserUpdated != null) onUserUpdated.accept(existing);
        }
    }

    /**
     * Used for logging only; an id not in the cache yields "channel#" followed by the id, e.g.
     * "channel#12".
     */
    private String channelName(int channelId) {
        VoiceChannel ch = channels.get(channelId);
        return ch != null ? ch.getName() : "channel#" + channelId;
    }

    /**
     * onUserRemoved fires even when the session was never known, so listeners may see ids they
     * were never told about.
     */
    private void handleUserRemove(MumbleProtos.UserRemove remove) {
        int sessionId = remove.getSession();
        VoiceUser user = users.remove(sessionId);
        if (user != null) {
            log.debug("User left: session={}, name='{}'", sessionId, user.getName());
        }
        if (onUserRemoved != null) onUserRemoved.accept(sessionId);
    }

    /**
     * Opus counts as supported only when the field is present and true; a CodecVersion without it
     * disables sending until another packet enables it.
     */
    private void handleCodecVersion(MumbleProtos.CodecVersion codec) {
        opusSupported = codec.hasOpus() && codec.getOpus();
        log.info("Codec negotiated: opus={}", opusSupported);
    }

    // =========================================================================
    // Incoming voice packet
    // =========================================================================

    private void handleVoicePacket(byte[] payload) {
        // A packet needs at least the header byte and one more byte; shorter ones are dropped
        // without a log.
        if (payload.length < 2) return;

        // The top three bits are the codec and the low five the target: 0x80 gives codec 4 and
        // target 0, the same byte sendVoiceFrame writes.
        int header    = payload[0] & 0xFF;
        int codecType = (header >> 5) & 0x07;
        int target    = header & 0x1F;

        // The target is decoded but not used; only the codec decides whether the packet is kept.
        if (codecType != VOICE_CODEC_OPUS) {
            log.debug("Ignoring non-Opus voice packet, codec={}", codecType);
            return;
        }

        try {
            // Reading starts after the header byte, so the VarInt parser sees the session id
            // first.
            ByteArrayInputStream bais = new ByteArrayInputStream(payload, 1, payload.length - 1);
            DataInputStream dis = new DataInputStream(bais);

            // Packets from the server start with the speaker's session, which outgoing packets do
            // not carry, so the field order here differs from sendVoiceFrame.
            long speakerSession   = MumbleVarInt.read(dis);
            long sequence         = MumbleVarInt.read(dis); // read but not stored
            long frameSizeWithFlags = MumbleVarInt.read(dis);

            // Masking with 0x1FFF keeps the low 13 bits, so sizes up to 8191 are possible, though
            // the check below narrows them to 1..1275.
            int frameSize = (int) (frameSizeWithFlags & 0x1FFFL);       // mask off bits 0-12
            boolean isLast = (frameSizeWithFlags & MumblePacketType.OPUS_TERMINATE_FLAG) != 0L;      // bit 13

            // A zero size, as a bare terminator would carry, is dropped here along with oversized
            // ones, so onVoiceData never sees an empty frame.
            if (frameSize <= 0 || frameSize > MAX_OPUS_FRAME_BYTES) return;

            byte[] opusData = new byte[frameSize];
            // If the payload holds fewer bytes than declared, readFully throws EOFException and
            // the packet is dropped in the catch below.
            dis.readFully(opusData);

            // The session id is narrowed from long to int; onVoiceData runs on the reader thread
            // and gets a fresh array for each frame.
            if (onVoiceData != null) onVoiceData.accept((int) speakerSession, opusData, isLast);

        } catch (IOException e) {
            log.debug("Failed to parse incoming voice packet: {}", e.getMessage());
        }
    }

    // =========================================================================
    // Send helpers
    // =========================================================================

    private void sendVersion() throws IOException {
        // The version number is packed by packVersionV1; release, OS name and OS version are sent
        // as given.
        MumbleProtos.Version version = MumbleProtos.Version.newBuilder()
                .setVersionV1(packVersionV1(1, 4, 230))
                .setRelease("gaf-client-voice/1.0")
                .setOs(System.getProperty("os.name"))
                .setOsVersion(System.getProperty("os.version"))
                .build();
        // This is the first message on a new socket; the server expects it before Authenticate.
        sendRawPacket(MPT_VERSION, version.toByteArray());
    }

    /**
     * Setting opus to true tells the server the client can decode Opus, which is what leads it to
     * report Opus in CodecVersion.
     */
    private void sendAuthenticate(String username, String password) throws IOException {
        MumbleProtos.Authenticate.Builder auth = MumbleProtos.Authenticate.newBuilder()
                .setUsername(username)
                .setOpus(true);

        // A null or blank password is left unset rather than sent as an empty string.
        if (password != null && !password.isBlank()) auth.setPassword(password);

        sendRawPacket(MPT_AUTHENTICATE, auth.build().toByteArray());
    }

    /**
     * Runs on the scheduler thread; before ServerSync or after cleanup it does nothing, and send
     * errors are only logged so the fixed-rate task keeps running.
     */
    private void sendPing() {
        if (!connected || outputStream == null) return;
        try {
            MumbleProtos.Ping ping = MumbleProtos.Ping.newBuilder()
                    .setTimestamp(System.currentTimeMillis())
                    .build();
            sendRawPacket(MPT_PING, ping.toByteArray());
        } catch (IOException e) {
            log.debug("Failed to send ping: {}", e.getMessage());
        }
    }

    /** Writes [type:2][length:4][payload] and flushes. Synchronized to prevent interleaved writes. */
    private synchronized void sendRawPacket(int type, byte[] payload) throws IOException {
        // The check runs under the same lock as the writes, so a concurrent cleanup cannot null
        // the stream between check and use within this method.
        if (outputStream == null) throw new IOException("Not connected");
        // DataOutputStream writes big-endian, matching the reader: a 10-byte payload goes out as 2
        // type bytes, 4 length bytes and the 10 payload bytes, 16 in all.
        outputStream.writeShort(type);
        outputStream.writeInt(payload.length);
        outputStream.write(payload);
        outputStream.flush();
    }

    /**
     * Called once per connection from doConnect; cleanup shuts the executor down, so the next
     * connect builds a new one.
     */
    private void startPingScheduler() {
        // The thread is a daemon so that a lingering scheduler does not keep the JVM alive.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "mumble-ping");
            t.setDaemon(true);
            return t;
        });
        // The first ping goes out 15 seconds after the connection starts, then every 15 seconds,
        // and is skipped while connected is false.
        scheduler.scheduleAtFixedRate(this::sendPing, PING_INTERVAL_SECONDS, PING_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    // =========================================================================
    // SSL context
    // =========================================================================

    private SSLContext createPermissiveSslContext() throws NoSuchAlgorithmException, KeyManagementException {
        // Accept the server's self-signed certificate.
        TrustManager[] trustAll = {new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers()                  { return new X509Certificate[0]; }
            public void checkClientTrusted(X509Certificate[] c, String t) {}
            public void checkServerTrusted(X509Certificate[] c, String t) {}
        }};
        // init below must run before the socket factory is used, or the context cannot create
        // sockets.
        SSLContext ctx = SSLContext.getInstance("TLS");

        // Load (or create on first run) a persistent client certificate identity.
        // Mumble uses this certificate to identify the user across sessions so
        // that channel-creation permission (ACL granted to a registered/certified
        // identity) is preserved instead of collecting a new identity each time.
        KeyManagerFactory kmf = loadOrCreateClientIdentity();
        // When no identity could be loaded, null key managers mean the client presents no
        // certificate during the handshake.
        ctx.init(kmf == null ? null : kmf.getKeyManagers(), trustAll, new SecureRandom());
        return ctx;
    }

    /**
     * Loads the persistent PKCS12 identity from disk, or generates one on the
     * first run and saves it so the same certificate is reused every session.
     * <p>
     * A stable certificate means Mumble server ACL entries that grant
     * "create channel" to a certified identity will apply on every reconnect,
     * instead of requiring a new ACL entry each time with a fresh random cert.
     *
     * @return a {@link KeyManagerFactory} backed by the identity,
     *         or {@code null} if the file cannot be read/written (falls back to
     *         no client cert)
     */
    private KeyManagerFactory loadOrCreateClientIdentity() {
        // Any failure, whether missing keytool, unreadable file or bad keystore, is caught below
        // and turned into a null result, so connect goes ahead without a client certificate.
        try {
            Path identityFile = resolveIdentityPath();
            char[] pass = "mumble-identity".toCharArray();

            // Generation runs only when the file is missing; an existing but damaged file is not
            // regenerated and fails at load instead.
            if (!Files.exists(identityFile)) {
                generateIdentity(identityFile, pass);
            }

            // The same char array opens the keystore and, in kmf.init below, the private key,
            // which matches generateIdentity setting store and key passwords to the same value.
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream is = Files.newInputStream(identityFile)) {
                ks.load(is, pass);
            }

            // The default algorithm picks the JDK's standard key manager, which offers the single
            // stored key pair to the server.
            KeyManagerFactory kmf = KeyManagerFactory
                    .getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            return kmf;

        } catch (Exception e) {
            // Logged at warn level and not thrown, because connecting without a certificate is
            // still possible.
            log.warn("Could not load/create Mumble client identity — channel creation may be denied by server: {}", e.getMessage());
            return null;
        }
    }

    /**
     * The identity lives under the user's home directory in a .config subfolder, so it is shared
     * by every run under the same OS account.
     */
    private Path resolveIdentityPath() {
        String userHome = System.getProperty("user.home");
        return Paths.get(userHome, ".config", "AlnoFen", "mumble-identity.p12");
    }

    /**
     * Generates a persistent RSA-2048 identity using the JDK {@code keytool}
     * utility.
     */
    private void generateIdentity(Path identityFile, char[] pass)
            throws Exception {
        // createDirectories does nothing if the folders exist, and keytool would fail without the
        // parent directory.
        Files.createDirectories(identityFile.getParent());

        // Windows needs the .exe suffix to match the file inside the JDK's bin folder for the
        // Files.exists check below.
        String keytoolName = System.getProperty("os.name", "").toLowerCase()
                .contains("win") ? "keytool.exe" : "keytool";
        Path keytool = Paths.get(
                System.getProperty("java.home"), "bin", keytoolName);
        // The bundled keytool in java.home is preferred; the bare name is used only when it is
        // absent, leaving the OS to look it up on the PATH.
        if (!Files.exists(keytool)) {
            keytool = Paths.get(keytoolName); // fall back to PATH
        }

        // keytool is run non-interactively and writes a PKCS12 store holding one RSA-2048 key pair
        // under the alias mumble, valid for 3650 days, with both passwords taken from pass.
        ProcessBuilder pb = new ProcessBuilder(
                keytool.toString(),
                "-genkeypair",
                "-alias",     "mumble",
                "-keyalg",    "RSA",
                "-keysize",   "2048",
                "-validity",  "3650",
                "-dname",     "CN=MumbleUser",
                "-keystore",  identityFile.toString(),
                "-storetype", "PKCS12",
                "-storepass", new String(pass),
                "-keypass",   new String(pass),
                "-noprompt");
        // stderr is merged into stdout so that keytool's error text can be read from one stream
        // and put in the exception message.
        pb.redirectErrorStream(true);

        Process proc = pb.start();
        // Waits at most 15 seconds so that a stalled keytool cannot hold the connect thread
        // forever.
        boolean finished = proc.waitFor(15, TimeUnit.SECONDS);
        if (!finished || proc.exitValue() != 0) {
            String output = new String(proc.getInputStream().readAllBytes());
            throw new IOException(
                    "keytool failed (exit=" + proc.exitValue() + "): " + output);
        }
        log.info("Generated new Mumble client identity at {}", identityFile);
    }

    /** Pack Mumble Version.version_v1: major(uint16) | minor(uint8) | patch(uint8). */
    private static int packVersionV1(int major, int minor, int patch) {
        // Major goes in the top 16 bits, minor in the next 8 and patch in the low 8: 1, 4, 230
        // gives 65536 + 1024 + 230 = 66790.
        return (major << 16) | (minor << 8) | (patch & 0xFF);
    }
}
