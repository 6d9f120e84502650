package com.alnofen.client.voice;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.domain.GameBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.game.event.ClientLobbyGameLaunchEvent;
import com.alnofen.client.player.SocialStatus;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.user.event.LoginSuccessEvent;
import com.alnofen.client.voice.audio.AudioCaptureService;
import com.alnofen.client.voice.audio.AudioPlaybackService;
import com.alnofen.client.voice.audio.VoiceSoundService;
import com.alnofen.client.voice.event.VoiceUserStateChangedEvent;
import com.alnofen.client.voice.mumble.MumbleClientService;
import com.alnofen.commons.api.dto.MeResult;
import com.alnofen.commons.lobby.GameStatus;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Central voice chat orchestrator.
 * <p>
 * Responsibilities:
 * - Lifecycle: connect to voice server on user login
 * - Channel switching based on game status (lobby/team)
 * - Bridge MumbleClientService ↔ AudioCaptureService/AudioPlaybackService
 * - Expose observable state for UI binding
 */
@Slf4j
@Service
@Lazy
@RequiredArgsConstructor
public class VoiceService implements InitializingBean, DisposableBean {

    /**
     * Frames are queued per session. Tasks queued under an older playbackGeneration are skipped.
     * receiveChannelId is -1 while no channel is known, and canHearSpeaker then rejects every
     * frame.
     */
    private final VoiceAudioDispatcher audioFrames = new VoiceAudioDispatcher();
    private final AtomicInteger playbackGeneration = new AtomicInteger();
    private volatile int receiveChannelId = -1;


    /**
     * Base delay (seconds) for reconnect attempt 1. Subsequent attempts grow
     * linearly up to {@link #RECONNECT_MAX_SECONDS}.
     */
    private static final int RECONNECT_BASE_SECONDS = 5;
    /** Hard cap on the reconnect delay (seconds). */
    private static final int RECONNECT_MAX_SECONDS = 30;
    /** Tracks consecutive automatic reconnect attempts; reset on successful connect. */
    private final AtomicInteger reconnectAttempts = new AtomicInteger(0);
    /** Dedicated scheduler for auto-reconnect attempts. */
    private final ScheduledExecutorService reconnectScheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "mumble-reconnect");
                t.setDaemon(true);
                return t;
            });
    private final ScheduledExecutorService talkingScheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "mumble-talking");
                t.setDaemon(true);
                return t;
            });

    private final MumbleClientService mumbleClient;
    private final AudioCaptureService audioCapture;
    private final AudioPlaybackService audioPlayback;
    private final VoiceSoundService voiceSound;
    private final PreferencesService preferencesService;
    private final ClientProperties clientProperties;
    private final com.google.common.eventbus.EventBus eventBus;
    private final com.alnofen.client.game.GameService gameService;
    private final com.alnofen.client.user.UserService userService;
    private final com.alnofen.client.player.PlayerService playerService;

    // Observable state
    private final ObjectProperty<VoiceConnectionState> connectionState =
            new SimpleObjectProperty<>(VoiceConnectionState.DISCONNECTED);
    private final BooleanProperty silenced = new SimpleBooleanProperty(false);

    /** Tracks mute state before deafen so we can restore it on undeafen. */
    private boolean mutedBeforeDeafen = false;

    /**
     * Minimum interval (ms) between consecutive mute or deafen toggles.
     */
    private static final long TOGGLE_COOLDOWN_MS = 1000;
    /**
     * Starting at 0 lets the first toggle always pass.
     */
    private volatile long lastMuteToggleMs = 0;
    private volatile long lastDeafenToggleMs = 0;

    // All users on the voice server
    @Getter
    private final ObservableMap<Integer, VoiceUser> users = FXCollections.synchronizedObservableMap(FXCollections.observableHashMap());
    @Getter
    private final ObservableMap<Integer, VoiceChannel> channels = FXCollections.synchronizedObservableMap(FXCollections.observableHashMap());
    @Getter
    private final ObservableList<VoiceUser> currentChannelUsers = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
    private final IntegerProperty currentChannelId = new SimpleIntegerProperty(-1);

    // Track listeners so we can remove them when switching games
    private javafx.beans.value.ChangeListener<GameStatus> gameStatusListener;
    private javafx.beans.value.ChangeListener<Map<Integer, List<PlayerBean>>> teamsListener;
    private javafx.beans.value.ChangeListener<Map<Integer, Integer>> teamByPlayerIdListener;
    // Per-speaker debounce task: one ScheduledFuture per session, keyed by sessionId.
    private final java.util.concurrent.ConcurrentHashMap<Integer, java.util.concurrent.ScheduledFuture<?>> talkingResetTasks =
            new java.util.concurrent.ConcurrentHashMap<>();
    private volatile java.util.concurrent.ScheduledFuture<?> localTalkingResetTask;
    private final java.util.concurrent.ConcurrentHashMap<Integer, FoeStatusSubscription> foeSubscriptions =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** VoiceUser sessions currently muted because the speaker is blocked in the player list. */
    private final java.util.Set<Integer> playerListMutedSessions =
            java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Mute state each VoiceUser had before a player-list mute was first applied. */
    private final java.util.concurrent.ConcurrentHashMap<Integer, Boolean> mutedBeforePlayerList =
            new java.util.concurrent.ConcurrentHashMap<>();
    /** Monotonically increasing generation for channel join operations to discard stale results. */
    private final AtomicInteger channelGeneration = new AtomicInteger(0);
    private volatile Integer activeClientLobbyVoiceGameId;
    private volatile Integer activeClientLobbyVoiceTeam;

    @Override
    public void afterPropertiesSet() {
        // Wire MumbleClientService callbacks
        mumbleClient.setOnConnected(this::onConnected);
        mumbleClient.setOnDisconnected(this::onDisconnected);
        mumbleClient.setOnUserAdded(this::onUserAdded);
        mumbleClient.setOnUserUpdated(this::onUserUpdated);
        mumbleClient.setOnUserRemoved(this::onUserRemoved);
        mumbleClient.setOnChannelsUpdated(this::onChannelsUpdated);
        // The generation is read before any check, so a frame queued just before a channel switch
        // or disconnect is dropped when it finally runs. setReceiveChannel and
        // clearVoiceUserTracking both bump playbackGeneration.
        mumbleClient.setOnVoiceData((sessionId, opusData, isLast) -> {
            int generation = playbackGeneration.get();
            // The hearing check runs here so muted or off-channel frames are never queued. It runs
            // again inside handleIncomingVoice because state may change while the frame waits in
            // the queue.
            if (!canHearSpeaker(sessionId)) {
                return;
            }
            audioFrames.execute(sessionId, () -> {
                if (generation == playbackGeneration.get()) {
                    handleIncomingVoice(sessionId, opusData, isLast);
                }
            });
        });

        // Apply saved output device + master volume on startup
        var voicePrefs = preferencesService.getPreferences().getVoice();
        audioPlayback.setDeviceIndex(voicePrefs.getOutputDeviceIndex());
        audioPlayback.setOutputVolume(voicePrefs.getOutputVolume());

        // Connect when a game starts; leave a launched client-lobby game when it stops
        gameService.gameRunningProperty().addListener((obs, wasRunning, isRunning) -> {
            // Game start and stop are ignored while voice is disabled.
            if (!preferencesService.getPreferences().getVoice().isVoiceEnabled()) {
                return;
            }
            if (isRunning && !mumbleClient.isConnected()) {
                // Game started but no voice connection exists yet — connect.
                connectToServer();
            } else if (wasRunning && !isRunning) {
                // The recheck inside runLater skips leaving if the game was restarted, or the
                // launch cleared, in the meantime.
                if (activeClientLobbyVoiceGameId != null) {
                    // Re-check on the FX thread that the game is still not running before leaving.
                    Platform.runLater(() -> {
                        if (activeClientLobbyVoiceGameId != null && !gameService.isGameRunning()) {
                            clearClientLobbyVoiceLaunch();
                            onLeftGame();
                        }
                    });
                }
            }
        });

        // Auto-connect/disconnect based on voice enabled preference
        preferencesService.getPreferences().getVoice().voiceEnabledProperty().addListener((obs, old, enabled) -> {
            if (enabled) {
                connectToServer();
            } else {
                // Resets the backoff so the next failure starts again at 5s. A reconnect that is
                // already scheduled still checks isVoiceEnabled before it runs.
                reconnectAttempts.set(0); // cancel any pending auto-reconnect
                disconnect();
            }
        });

        // Sync push-to-talk mode when the preference changes.
        preferencesService.getPreferences().getVoice().pushToTalkEnabledProperty().addListener((obs, old, enabled) -> {
            audioCapture.setPushToTalkMode(enabled);
        });

        // Sync AGC when the preference changes.
        preferencesService.getPreferences().getVoice().agcEnabledProperty().addListener((obs, old, enabled) -> {
            audioCapture.setAgcEnabled(enabled);
        });

        // An invalidation listener. A null own user, as after logout, is ignored.
        userService.ownUserProperty().addListener(observable -> {
            if (userService.getOwnUser() == null) {
                return;
            }
            Platform.runLater(this::syncVoiceAfterOwnUserRefresh);
        });

        eventBus.register(this);

        // The listeners are kept in fields so that the same instances can be removed from the old
        // game.
        gameStatusListener = (obs, oldStatus, newStatus) -> onGameStatusChanged(gameService.getCurrentGame(), newStatus);
        teamsListener = (obs, oldTeams, newTeams) -> onVoiceTeamLayoutChanged("teams");
        teamByPlayerIdListener = (obs, oldTeamByPlayerId, newTeamByPlayerId) -> onVoiceTeamLayoutChanged("teamByPlayerId");

        // Listen for game changes (join/leave) to switch voice channels
        gameService.currentGameProperty().addListener((obs, oldGame, newGame) -> {
            // Remove listeners from old game
            if (oldGame != null) {
                oldGame.statusProperty().removeListener(gameStatusListener);
                oldGame.teamsProperty().removeListener(teamsListener);
                oldGame.teamByPlayerIdProperty().removeListener(teamByPlayerIdListener);
            }

            if (newGame != null) {
                // Joining a different open game drops the launched-game tracking. Otherwise a
                // later lobby close could be taken as a handoff.
                if (newGame.getStatus() == GameStatus.OPEN
                        && activeClientLobbyVoiceGameId != null
                        && newGame.getId() != activeClientLobbyVoiceGameId) {
                    clearClientLobbyVoiceLaunch();
                }

                // Attach new listeners
                newGame.statusProperty().addListener(gameStatusListener);
                newGame.teamsProperty().addListener(teamsListener);
                newGame.teamByPlayerIdProperty().addListener(teamByPlayerIdListener);

                // Apply current status immediately
                onGameStatusChanged(newGame, newGame.getStatus());
            } else if (isClientLobbyVoiceHandoff(oldGame)) {
                log.info("Keeping voice in launched game {} while old lobby game {} closes",
                        activeClientLobbyVoiceGameId,
                        oldGame.getId());
            } else {
                clearClientLobbyVoiceLaunch();
                onLeftGame();
            }
        });

        // NOTE: We do NOT auto-connect here because the user is not yet logged in at startup.
        // Voice connects after LoginSuccessEvent in onLoggedIn().
    }

    /** Stop local voice immediately when the app logs out. */
    @Subscribe
    public void onLoggedOut(com.alnofen.client.user.event.LoggedOutEvent event) {
        // The launch is cleared first so disconnect handling cannot rejoin the launched team
        // channel.
        clearClientLobbyVoiceLaunch();
        disconnect();
    }

    /**
     * Remembers the launched client-lobby game and team, and enters the matching
     * team voice channel.
     */
    @Subscribe
    public void onClientLobbyGameLaunch(ClientLobbyGameLaunchEvent event) {
        activeClientLobbyVoiceGameId = event.getGameId();
        activeClientLobbyVoiceTeam = event.getTeam();
        // The fields are set right away rather than in runLater, so onConnected sees the launch
        // even before the FX task runs.
        Platform.runLater(() -> enterClientLobbyTeamChannel(event.getGameId(), event.getTeam()));
    }

    @Subscribe
    public void onVoiceUserStateChanged(VoiceUserStateChangedEvent event) {
        // No-op hook.
    }

    @Subscribe
    public void onLocalMuteListChanged(com.alnofen.client.chat.event.LocalMuteListChangedEvent event) {
        List<VoiceUser> activeUsers;
        synchronized (users) {
            // Iterating a synchronized map needs its lock, so the values are copied under it and
            // processed outside.
            activeUsers = List.copyOf(users.values());
        }
        activeUsers.forEach(this::syncPlayerListMute);
    }

    // ── Bean methods ────────────────────────────────────────

    /**
     * Called by Spring when the bean is destroyed — shut down background executors.
     */
    @Override
    public void destroy() {
        // The frame dispatcher and schedulers are stopped first. This way no queued frame plays
        // and no pending reconnect can reconnect after the disconnect below.
        audioFrames.close();
        reconnectScheduler.shutdownNow();
        talkingScheduler.shutdownNow();
        disconnect();
        eventBus.unregister(this);
    }

    // ── Public API ──────────────────────────────────────────

    public ReadOnlyObjectProperty<VoiceConnectionState> connectionStateProperty() {
        return connectionState;
    }

    public VoiceConnectionState getConnectionState() {
        return connectionState.get();
    }

    public ReadOnlyIntegerProperty currentChannelIdProperty() {
        return currentChannelId;
    }

    public ReadOnlyBooleanProperty silencedProperty() {
        return silenced;
    }

    public boolean isSilenced() {
        return silenced.get();
    }

    /**
     * Connects to the voice server.
     * <p>
     * Synchronized so concurrent calls cannot start two connections.
     */
    public synchronized void connectToServer() {
        ClientProperties.Voice voiceConfig = clientProperties.getVoice();
        if (voiceConfig.getHost() == null || voiceConfig.getHost().isBlank()) {
            log.warn("Voice server host not configured, skipping connection");
            return;
        }
        if (mumbleClient.isConnected() || getConnectionState() == VoiceConnectionState.CONNECTING) {
            log.debug("Already connected or connecting to voice server");
            return;
        }

        // Verify user is logged in and has an identity before attempting connection
        if (userService.getOwnUser() == null) {
            log.debug("Skipping voice server connection: not logged in");
            return;
        }

        // Use the logged-in username as voice identity
        String username = userService.getUsername();
        if (username == null || username.isBlank()) {
            // A blank or null username is replaced so connect always gets a name.
            username = "Unknown";
        }

        // Show "Connecting…" immediately.
        Platform.runLater(() -> setConnectionState(VoiceConnectionState.CONNECTING, null));
        // A blank value or one that fails to decode yields an empty password.
        String password = decodeVoicePassword(voiceConfig.getPasswordEnc());
        mumbleClient.connect(voiceConfig.getHost(), voiceConfig.getPort(), username, password);
        // Connection result is reported via onConnected/onDisconnected callbacks
    }

    /**
     * Decodes the Base64-encoded, XOR-obfuscated voice password.
     */
    private String decodeVoicePassword(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return "";
        }
        try {
            byte[] key = "<voice-password-key>".getBytes(java.nio.charset.StandardCharsets.UTF_8);
            byte[] data = java.util.Base64.getDecoder().decode(encoded);
            // The key repeats over the data. For example, with a 4-byte key, data byte 5 uses key
            // byte 1.
            for (int i = 0; i < data.length; i++) {
                data[i] ^= key[i % key.length];
            }
            return new String(data, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.error("Failed to decode voice password — connecting without password", e);
            return "";
        }
    }

    /**
     * Disconnects from the voice server.
     * Does NOT reset voiceEnabled preference.
     * UI state clearing is marshalled to the FX Application Thread.
     */
    public void disconnect() {
        // Capture stops first so no frames are sent during teardown. Tracking is cleared before
        // the client disconnects so queued frames are already stale.
        audioCapture.stop();
        clearVoiceUserTracking();
        audioPlayback.removeAllSpeakers();
        mumbleClient.disconnect();
        Runnable clearState = () -> {
            users.clear();
            channels.clear();
            currentChannelUsers.clear();
            currentChannelId.set(-1);
            silenced.set(false);
            setConnectionState(VoiceConnectionState.DISCONNECTED, null);
        };
        // On the FX thread the state is cleared at once, so callers like the preference listener
        // see DISCONNECTED right away.
        if (Platform.isFxApplicationThread()) {
            clearState.run();
        } else {
            Platform.runLater(clearState);
        }
    }

    /**
     * Joins a specific channel.
     * The UI state is updated on the FX Application Thread.
     */
    public void joinChannel(int channelId) {
        if (!mumbleClient.isConnected()) {
            return;
        }
        // The receive channel is switched before joining, so frames from the new channel are
        // accepted as soon as they arrive.
        setReceiveChannel(channelId);
        mumbleClient.joinChannel(channelId);
        Platform.runLater(() -> {
            currentChannelId.set(channelId);
            refreshCurrentChannelUsers();
        });
    }

    /**
     * Sets whether this user is self-muted. Saves preference.
     * Returns false when called again within the toggle cooldown.
     */
    public boolean setMuted(boolean muted) {
        long now = System.currentTimeMillis();
        // The cooldown counts from the last accepted toggle. For example, a toggle at 10000 ms
        // blocks calls until 11000 ms. Rejected calls do not move the timestamp.
        if (now - lastMuteToggleMs < TOGGLE_COOLDOWN_MS) {
            return false;
        }
        lastMuteToggleMs = now;
        applyMuteState(muted);
        // Play mute toggle sound using the requested state
        voiceSound.playMuteSound(muted);
        return true;
    }

    /**
     * Sets whether this user is self-deafened. Saves preference.
     * Deafen implies mute — un-deafening restores the previous mute state.
     * Clears the audio playback buffer immediately on deafen.
     * Returns false when called again within the toggle cooldown.
     */
    public boolean setDeafened(boolean deafened) {
        long now = System.currentTimeMillis();
        if (now - lastDeafenToggleMs < TOGGLE_COOLDOWN_MS) {
            return false;
        }
        lastDeafenToggleMs = now;
        var prefs = preferencesService.getPreferences().getVoice();

        if (deafened) {
            // Remember current mute state before forcing mute
            mutedBeforeDeafen = prefs.isSelfMuted();
            if (!prefs.isSelfMuted()) {
                applyMuteState(true);
            }
        } else {
            // Restore previous mute state
            applyMuteState(mutedBeforeDeafen);
        }

        // The deafened preference is stored before the queues are flushed. canHearSpeaker reads
        // it, so frames arriving during the flush are already rejected.
        prefs.setSelfDeafened(deafened);
        preferencesService.storeInBackground();

        if (deafened) {
            // The dispatcher queue and the playback buffer are both cleared. Otherwise audio
            // buffered before deafening would still play.
            audioFrames.clear();
            audioPlayback.clearPlayback();
        }
        mumbleClient.setSelfDeafened(deafened);
        voiceSound.playDeafenSound(deafened);
        return true;
    }

    /** Applies mute state to audio capture, preferences and server. */
    private void applyMuteState(boolean muted) {
        preferencesService.getPreferences().getVoice().setSelfMuted(muted);
        preferencesService.storeInBackground();
        if (muted) {
            audioCapture.stop();
        } else {
            if (mumbleClient.isConnected()) {
                startCaptureIfAllowed();
            }
        }
        // A user in an API mute group is always reported muted to the server, whatever state was
        // requested.
        mumbleClient.setSelfMuted(muted || hasApiMuteGroup());
    }

    /**
     * Called when push-to-talk key is pressed or released.
     */
    public void setPushToTalkActive(boolean active) {
        audioCapture.setPushToTalkActive(active);
    }

    /**
     * Whether the voice connection is established.
     */
    public boolean isConnected() {
        return mumbleClient.isConnected();
    }

    /**
     * My own Mumble session ID.
     */
    public int getMySessionId() {
        return mumbleClient.getMySessionId();
    }

    /**
     * Returns the RMS level of the last captured microphone frame.
     */
    public double getLastMicRms() {
        return audioCapture.getLastRms();
    }

    /**
     * Returns the level of the last mixed output frame.
     */
    public double getLastOutputRms() {
        return audioPlayback.getLastRms();
    }

    /** Toggles local mute on/off for a specific user by session ID. Updates VoiceUser.localMuted property. */
    public void toggleLocalMute(int sessionId) {
        VoiceUser u = users.get(sessionId);
        if (u != null) {
            // A player-list block always wins. Toggling cannot unmute a blocked speaker; it only
            // re-applies the mute.
            if (playerListMutedSessions.contains(sessionId)) {
                u.setLocallyMuted(true);
                audioPlayback.setSessionVolume(sessionId, 0.0);
                return;
            }
            boolean nowMuted = !u.isLocallyMuted();
            u.setLocallyMuted(nowMuted);
            audioPlayback.setSessionVolume(sessionId, nowMuted ? 0.0 : u.getLocalVolume());
        }
    }

    /** Sets the local volume for a specific user by session ID. */
    public void setSessionVolume(int sessionId, double volume) {
        VoiceUser u = users.get(sessionId);
        if (u != null) {
            u.setLocalVolume(volume);
            // Player-list blocking is stronger than a client-local "not muted" toggle.
            if (playerListMutedSessions.contains(sessionId)) {
                u.setLocallyMuted(true);
                // The volume is still saved while blocked, so it takes effect once the block is
                // lifted.
                preferencesService.getPreferences().getVoice().getUserVolumes().put(u.getName(), volume);
                preferencesService.storeInBackground();
                audioPlayback.setSessionVolume(sessionId, 0.0);
                return;
            }
            // A volume of 0 or below counts as a local mute, and a positive volume clears it. For
            // example, setting 0.0 mutes and setting 0.5 unmutes.
            if (volume > 0 && u.isLocallyMuted()) {
                u.setLocallyMuted(false);
            } else if (volume <= 0 && !u.isLocallyMuted()) {
                u.setLocallyMuted(true);
            }
            preferencesService.getPreferences().getVoice().getUserVolumes().put(u.getName(), volume);
            preferencesService.storeInBackground();
        }
        // Applied even when the session is unknown in users.
        audioPlayback.setSessionVolume(sessionId, volume);
    }

    // ── Event handlers ──────────────────────────────────────

    @Subscribe
    public void onLoggedIn(LoginSuccessEvent event) {
        // Check if user is muted by any of their groups
        checkGroupSilence();
        // Connect to voice server now that the user is logged in
        if (preferencesService.getPreferences().getVoice().isVoiceEnabled()) {
            connectToServer();
        }
    }

    private void onConnected() {
        // Reset reconnect counter — connection is healthy
        reconnectAttempts.set(0);
        log.info("Connected to voice server");
        // Playback follows the channel the server placed us in, until a game channel is joined.
        setReceiveChannel(mumbleClient.getMyChannelId());

        // Check group mute
        checkGroupSilence();

        // Apply current muted/deafened prefs to the server so it knows our state.
        // Users with an API mute group are always sent selfMuted=true.
        var prefs = preferencesService.getPreferences().getVoice();
        // Only true is sent here. The server is not told false on connect.
        if (prefs.isSelfMuted() || hasApiMuteGroup()) {
            mumbleClient.setSelfMuted(true);
        }
        if (prefs.isSelfDeafened()) {
            mumbleClient.setSelfDeafened(true);
        }

        // Update UI state on the JavaFX Application Thread
        Platform.runLater(() -> {
            setConnectionState(VoiceConnectionState.CONNECTED, null);
            // Snapshot current server channels and users
            channels.putAll(mumbleClient.getChannels());
            users.putAll(mumbleClient.getUsers());
            currentChannelId.set(mumbleClient.getMyChannelId());
            refreshCurrentChannelUsers();
        });

        // Check current game state and enter the appropriate channel.
        // gameStatusListener only fires on property changes — it won't fire for a game that
        // was already in progress before the voice connection was established.
        Integer launchGameId = activeClientLobbyVoiceGameId;
        Integer launchTeam = activeClientLobbyVoiceTeam;
        // A launched client-lobby game takes precedence over the current game, and only when both
        // its id and team are known.
        if (launchGameId != null && launchTeam != null) {
            enterClientLobbyTeamChannel(launchGameId, launchTeam);
            return;
        }

        GameBean currentGame = gameService.getCurrentGame();
        if (currentGame != null) {
            // reconnect=true, so an existing team channel is rejoined and no new one is created.
            onGameStatusChanged(currentGame, currentGame.getStatus(), true);
        }
    }

    private void onDisconnected(String reason) {
        log.info("Disconnected from voice server: {}", reason);
        audioCapture.stop();
        clearVoiceUserTracking();
        audioPlayback.removeAllSpeakers();
        Platform.runLater(() -> {
            users.clear();
            channels.clear();
            currentChannelUsers.clear();
            currentChannelId.set(-1);
            silenced.set(false);
            setConnectionState(VoiceConnectionState.DISCONNECTED, reason);
        });
        // A "Disconnected" reason is treated as intentional and is not retried;
        // any other reason schedules an automatic reconnect.
        if ("Disconnected".equals(reason)) {
            reconnectAttempts.set(0);
        } else {
            scheduleReconnect(reason);
        }
    }

    /**
     * Schedules a single reconnect attempt using a linearly-increasing delay
     * capped at {@link #RECONNECT_MAX_SECONDS}. Attempts stop when the user
     * explicitly disabled voice or {@link #reconnectAttempts} resets on success.
     */
    private void scheduleReconnect(String reason) {
        if (!preferencesService.getPreferences().getVoice().isVoiceEnabled()) {
            reconnectAttempts.set(0);
            return;
        }
        int attempt = reconnectAttempts.incrementAndGet();
        // Linear backoff capped at 30s: attempt 1 waits 5s, attempt 2 waits 10s, attempt 6 and
        // later wait 30s. The long cast keeps 5 * attempt from overflowing int after many
        // failures.
        long delay = Math.min((long) RECONNECT_BASE_SECONDS * attempt, RECONNECT_MAX_SECONDS);
        log.info("Voice reconnect scheduled in {}s (attempt {}, reason: {})", delay, attempt, reason);
        Platform.runLater(() -> setConnectionState(VoiceConnectionState.RECONNECTING, reason));
        reconnectScheduler.schedule(() -> {
            // Checked again when the timer fires. Voice may have been disabled, or a connection
            // made by other means, during the delay.
            if (preferencesService.getPreferences().getVoice().isVoiceEnabled()
                    && !mumbleClient.isConnected()) {
                log.info("Reconnecting to voice server (attempt {})", reconnectAttempts.get());
                connectToServer();
            }
        }, delay, TimeUnit.SECONDS);
    }

    /**
     * Checks if the user is in a group that mandates voice silence.
     */
    private boolean hasApiMuteGroup() {
        MeResult ownUser = userService.getOwnUser();
        if (ownUser == null || ownUser.getGroups() == null) {
            return false;
        }
        // Null groups are skipped. A match is "mute" or "/mute" in any case, or any name
        // containing "gaf_moderators_mute".
        return ownUser.getGroups().stream()
                .anyMatch(g -> g != null && (g.equalsIgnoreCase("mute")
                        || g.equalsIgnoreCase("/mute")
                        || g.toLowerCase().contains("gaf_moderators_mute")));
    }

    private void checkGroupSilence() {
        if (!hasApiMuteGroup()) {
            return;
        }
        log.info("User is in a mute group - silencing client");
        // Sets silenced only to true. syncVoiceAfterOwnUserRefresh and onUserUpdated can clear it
        // again.
        Platform.runLater(() -> silenced.set(true));
        audioCapture.stop();
        // Ensure the Mumble server knows we are suppressed.
        if (mumbleClient.isConnected()) {
            mumbleClient.setSelfMuted(true);
        }
    }

    /**
     * After the own user is refreshed, align Mumble server state, capture, and {@link #silenced} with groups.
     */
    private void syncVoiceAfterOwnUserRefresh() {
        boolean apiMute = hasApiMuteGroup();
        if (!mumbleClient.isConnected()) {
            if (apiMute) {
                checkGroupSilence();
            }
            return;
        }

        var prefs = preferencesService.getPreferences().getVoice();
        int sid = mumbleClient.getMySessionId();
        // A negative session id means none is assigned yet. The user is then treated as not muted
        // by the server.
        VoiceUser me = sid >= 0 ? users.get(sid) : null;
        boolean serverMuted = me != null && me.isMuted();
        boolean blocked = serverMuted || apiMute;

        // Here silenced is always true, because blocked includes apiMute.
        if (apiMute) {
            audioCapture.stop();
            mumbleClient.setSelfMuted(true);
            silenced.set(blocked);
            return;
        }

        // The API mute case has already returned, so the server flag reflects only the preference.
        mumbleClient.setSelfMuted(prefs.isSelfMuted());
        if (blocked) {
            audioCapture.stop();
        } else if (!prefs.isSelfMuted() && !prefs.isSelfDeafened()) {
            startCaptureIfAllowed();
        }
        silenced.set(blocked);
    }

    private void startCaptureIfAllowed() {
        if (hasApiMuteGroup()) {
            log.debug("Voice capture blocked — user has API mute group");
            audioCapture.stop();
            if (mumbleClient.isConnected()) {
                mumbleClient.setSelfMuted(true);
            }
            Platform.runLater(() -> silenced.set(true));
            return;
        }
        startCapture();
    }

    private void onUserAdded(VoiceUser user) {
        audioPlayback.allowSpeaker(user.getSessionId());

        // Apply persisted local volume
        var volumes = preferencesService.getPreferences().getVoice().getUserVolumes();
        // Volumes are keyed by user name, so they carry over between sessions and reconnects.
        Double saved = volumes.get(user.getName());
        if (saved != null) {
            user.setLocalVolume(saved);
            audioPlayback.setSessionVolume(user.getSessionId(), saved);
        }
        // Order matters. FOE status is applied first, and syncPlayerListMute reads FOE status so
        // it does not record that forced mute as a personal one.
        applyFoeStatus(user);
        syncPlayerListMute(user);

        Platform.runLater(() -> {
            users.put(user.getSessionId(), user);
            // If this user joined our current channel, add to channel-filtered list
            if (user.getChannelId() == currentChannelId.get()) {
                currentChannelUsers.add(user);
            }
            eventBus.post(new VoiceUserStateChangedEvent(user));
        });
    }

    private void applyFoeStatus(VoiceUser user) {
        playerService.getPlayerByNameIfKnown(user.getName()).ifPresent(player -> {
            // FOE players are hard-muted locally. Restoring their old volume must not override that.
            if (player.getSocialStatus() == SocialStatus.FOE) {
                user.setLocallyMuted(true);
                audioPlayback.setSessionVolume(user.getSessionId(), 0.0);
            }

            // When the status leaves FOE the user is unmuted locally and their stored local volume
            // is restored.
            javafx.beans.value.ChangeListener<SocialStatus> listener = (obs, old, status) -> {
                boolean foe = status == SocialStatus.FOE;
                user.setLocallyMuted(foe);
                double volumeToRestore = user.getLocalVolume();
                audioPlayback.setSessionVolume(user.getSessionId(), foe ? 0.0 : volumeToRestore);
            };
            // put returns any earlier subscription for this session id. Its listener is removed so
            // a re-added session does not end up with two listeners.
            FoeStatusSubscription previous = foeSubscriptions.put(
                    user.getSessionId(), new FoeStatusSubscription(player, listener));
            if (previous != null) {
                previous.player().socialStatusProperty().removeListener(previous.listener());
            }
            player.socialStatusProperty().addListener(listener);
        });
    }

    /**
     * Applies or removes the client-local mute caused by blocking a player in the player list.
     * This is deliberately not a Mumble server mute: the speaker's incoming audio is muted locally.
     */
    private void syncPlayerListMute(VoiceUser user) {
        int sessionId = user.getSessionId();
        boolean mutedByPlayerList = playerService.isMutedLocally(user.getName());
        if (mutedByPlayerList) {
            // add returns true only on the first block for this session. The earlier mute state is
            // therefore recorded once, and later calls cannot overwrite it with the forced true.
            if (playerListMutedSessions.add(sessionId)) {
                // A FOE user is already force-muted. Recording that mute as the user's own choice
                // would keep them muted after the player-list block is lifted.
                boolean mutedByFoeStatus = playerService.getPlayerByNameIfKnown(user.getName())
                        .map(player -> player.getSocialStatus() == SocialStatus.FOE)
                        .orElse(false);
                // Preserve the user's pre-existing local mute only when a FOE block did not already force it.
                mutedBeforePlayerList.put(sessionId, user.isLocallyMuted() && !mutedByFoeStatus);
            }
            user.setLocallyMuted(true);
            audioPlayback.setSessionVolume(sessionId, 0.0);
        } else if (playerListMutedSessions.remove(sessionId)) {
            // No stored entry counts as false, so the user is unmuted and their local volume
            // restored.
            boolean remainMuted = Boolean.TRUE.equals(mutedBeforePlayerList.remove(sessionId));
            user.setLocallyMuted(remainMuted);
            audioPlayback.setSessionVolume(
                    sessionId,
                    remainMuted ? 0.0 : user.getLocalVolume()
            );
        }
    }

    private void onUserUpdated(VoiceUser user) {
        // For the local user, the receive channel follows the channel the server reports.
        if (user.getSessionId() == mumbleClient.getMySessionId()) {
            setReceiveChannel(user.getChannelId());
            // If it's ME and I'm muted by the server or an API mute group, stop capture
            // and mark the client as silenced.
            boolean blocked = user.isMuted() || hasApiMuteGroup();
            if (blocked) {
                audioCapture.stop();
            }
            Platform.runLater(() -> {
                // Capture stopped by a server mute is started again once the mute is lifted
                // inside a game channel.
                var prefs = preferencesService.getPreferences().getVoice();
                VoiceChannel channel = channels.get(user.getChannelId());
                if (silenced.get() && !blocked && mumbleClient.isConnected()
                        && !prefs.isSelfMuted() && !prefs.isSelfDeafened()
                        && channel != null && channel.getName() != null
                        && (channel.getName().startsWith("lobby_") || channel.getName().startsWith("team_"))) {
                    startCaptureIfAllowed();
                }
                silenced.set(blocked);
            });
        } else if (isInReceiveChannel(user) && !user.isMuted() && !user.isSelfMuted()) {
            audioPlayback.allowSpeaker(user.getSessionId());
            audioPlayback.setSessionVolume(
                    user.getSessionId(),
                    user.isLocallyMuted() ? 0.0 : user.getLocalVolume()
            );
        } else {
            audioFrames.removeSession(user.getSessionId());
            audioPlayback.removeSpeaker(user.getSessionId());
        }
        Platform.runLater(() -> {
            refreshCurrentChannelUsers();
            eventBus.post(new VoiceUserStateChangedEvent(user));
        });
    }

    private void onUserRemoved(int sessionId) {
        audioFrames.removeSession(sessionId);
        audioPlayback.removeSpeaker(sessionId);
        playerListMutedSessions.remove(sessionId);
        mutedBeforePlayerList.remove(sessionId);
        // cancel(false) lets a reset that is already running finish. The talking flag is also
        // cleared on the FX thread below.
        java.util.concurrent.ScheduledFuture<?> task = talkingResetTasks.remove(sessionId);
        if (task != null) task.cancel(false);
        FoeStatusSubscription foeSubscription = foeSubscriptions.remove(sessionId);
        if (foeSubscription != null) {
            foeSubscription.player().socialStatusProperty().removeListener(foeSubscription.listener());
        }
        Platform.runLater(() -> {
            VoiceUser user = users.remove(sessionId);
            currentChannelUsers.removeIf(u -> u.getSessionId() == sessionId);
            if (user != null) {
                user.setTalking(false);
                eventBus.post(new VoiceUserStateChangedEvent(user));
            }
        });
    }

    private void clearVoiceUserTracking() {
        receiveChannelId = -1;
        // Both generations are bumped, so queued frames and in-flight channel joins from the old
        // connection are discarded.
        playbackGeneration.incrementAndGet();
        audioFrames.clear();
        channelGeneration.incrementAndGet();
        foeSubscriptions.values().forEach(subscription ->
                subscription.player().socialStatusProperty().removeListener(subscription.listener()));
        foeSubscriptions.clear();
        playerListMutedSessions.clear();
        mutedBeforePlayerList.clear();
        talkingResetTasks.values().forEach(task -> task.cancel(false));
        talkingResetTasks.clear();
        java.util.concurrent.ScheduledFuture<?> localTask = localTalkingResetTask;
        if (localTask != null) {
            localTask.cancel(false);
            localTalkingResetTask = null;
        }
    }

    private void onChannelsUpdated() {
        // Snapshot channel data on FX thread for thread-safety
        Platform.runLater(() -> {
            channels.clear();
            channels.putAll(mumbleClient.getChannels());
        });
    }

    private void setReceiveChannel(int channelId) {
        // Repeated updates for the same channel must not flush playback. onUserUpdated calls this
        // for every update of the local user.
        if (receiveChannelId == channelId) {
            return;
        }
        receiveChannelId = channelId;
        // Bumping the generation and clearing both queues keeps audio from the previous channel
        // from playing after the switch.
        playbackGeneration.incrementAndGet();
        audioFrames.clear();
        audioPlayback.clearPlayback();
    }

    private boolean canHearSpeaker(int sessionId) {
        // -1 means no receive channel yet, or one cleared by a disconnect. While self-deafened,
        // nothing is heard.
        if (receiveChannelId < 0 || preferencesService.getPreferences().getVoice().isSelfDeafened()) {
            return false;
        }
        // Reads the client's own user table, not the FX map. The FX map is filled later through
        // runLater and could miss a speaker who just joined.
        VoiceUser speaker = mumbleClient.getUsers().get(sessionId);
        return isInReceiveChannel(speaker)
                && !speaker.isLocallyMuted()
                && !speaker.isMuted()
                && !speaker.isSelfMuted();
    }

    private boolean isInReceiveChannel(VoiceUser user) {
        return user != null && user.getChannelId() == receiveChannelId;
    }

    private void handleIncomingVoice(int sessionId, byte[] opusData, boolean isLast) {
        if (!canHearSpeaker(sessionId)) {
            return;
        }
        VoiceUser speaker = mumbleClient.getUsers().get(sessionId);
        audioPlayback.playFrame(sessionId, opusData, isLast);
        // Reschedule the talking-reset task: cancel any pending future for this speaker and
        // schedule a new one, instead of creating a timer per frame.
        if (speaker != null) {
            rescheduleTalkingReset(speaker);
        }
    }

    /**
     * Reschedules the "stop talking" task for a speaker. Cancels any previously scheduled reset
     * and schedules a new one. The JavaFX property update is marshalled to the FX thread.
     */
    private void rescheduleTalkingReset(VoiceUser speaker) {
        java.util.concurrent.ScheduledFuture<?> prev = talkingResetTasks.get(speaker.getSessionId());
        if (prev != null) {
            prev.cancel(false);
        }
        // Marshal the talking property mutation to the FX thread.
        Platform.runLater(() -> speaker.setTalking(true));
        // 300 ms debounce. Each frame pushes the reset further out, so the flag stays true until
        // 300 ms pass with no frame.
        java.util.concurrent.ScheduledFuture<?> next = talkingScheduler.schedule(
                () -> Platform.runLater(() -> speaker.setTalking(false)),
                300, java.util.concurrent.TimeUnit.MILLISECONDS);
        talkingResetTasks.put(speaker.getSessionId(), next);
    }

    /**
     * Marks the local user as talking, cancelling any pending reset, and schedules the reset.
     */
    private void markLocalUserTalking(boolean isLast) {
        VoiceUser me = users.get(mumbleClient.getMySessionId());
        if (me == null) return;
        java.util.concurrent.ScheduledFuture<?> prev = localTalkingResetTask;
        if (prev != null) {
            prev.cancel(false);
        }
        // Marshal the talking property mutation to the FX thread.
        Platform.runLater(() -> me.setTalking(true));
        // On the last frame the flag is cleared at once and no reset is left pending.
        if (isLast) {
            // Last frame: stop talking immediately rather than waiting for the debounce.
            Platform.runLater(() -> me.setTalking(false));
            this.localTalkingResetTask = null;
        } else {
            this.localTalkingResetTask = talkingScheduler.schedule(
                    () -> Platform.runLater(() -> me.setTalking(false)),
                    300, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private void startCapture() {
        VoicePrefs prefs = preferencesService.getPreferences().getVoice();
        // Sync VAD threshold from preferences to capture service (default 0.002 if preference is 0)
        double vad = prefs.getVadThreshold();
        // The preference is a double compared with 0f. 0 or a negative value becomes 0.002.
        if (vad <= 0f) {
            vad = 0.002;
        }
        audioCapture.setVadThreshold(vad);
        // Sync input volume from preferences to capture service (default 1.0 if preference is 0)
        double inputVol = prefs.getInputVolume();
        // Likewise, an input volume of 0 or below becomes 1.0 (full).
        if (inputVol <= 0f) {
            inputVol = 1.0f;
        }
        audioCapture.setInputVolume(inputVol);
        // Apply saved input device
        audioCapture.setDeviceIndex(prefs.getInputDeviceIndex());
        // Sync PTT mode
        audioCapture.setPushToTalkMode(prefs.isPushToTalkEnabled());
        // Apply saved audio quality
        audioCapture.setQuality(prefs.getQuality());
        // Sync AGC toggle.
        audioCapture.setAgcEnabled(prefs.isAgcEnabled());
        audioCapture.start((frame, isLast) -> {
            // Prefs are read on every frame, so muting or deafening stops sending even if capture
            // keeps running. No frame is sent once the connection is gone.
            if (prefs.isSelfMuted() || prefs.isSelfDeafened() || !mumbleClient.isConnected()) {
                return;
            }
            mumbleClient.sendVoiceFrame(frame, isLast);
            markLocalUserTalking(isLast);
        });
    }

    /**
     * Handles game status changes to switch voice channels.
     *
     * @param game   the active game
     * @param status the current (possibly new) status
     */
    private void onGameStatusChanged(GameBean game, GameStatus status) {
        onGameStatusChanged(game, status, false);
    }

    /**
     * Handles game status changes to switch voice channels.
     *
     * @param game      the active game
     * @param status    the current (possibly new) status
     * @param reconnect true when called from onConnected() — a voice channel rejoin,
     *                  not a game start or end
     */
    private void onGameStatusChanged(GameBean game, GameStatus status, boolean reconnect) {
        // Statuses other than OPEN and PLAYING leave the voice channel unchanged.
        if (game == null || status == null) return;

        switch (status) {
            case OPEN:
                enterLobbyChannel(game);
                break;
            case PLAYING:
                enterTeamChannel(game, reconnect);
                break;
            default:
                break;
        }
    }

    /**
     * Team lists and teamByPlayerId may be filled after the game is already PLAYING,
     * so re-evaluate the team voice channel when the layout data arrives.
     */
    private void onVoiceTeamLayoutChanged(String reason) {
        GameBean g = gameService.getCurrentGame();
        // Layout changes matter only while PLAYING. Lobby channels do not depend on teams.
        if (g == null || g.getStatus() != GameStatus.PLAYING) {
            return;
        }
        log.debug("Voice team layout changed ({}) for game {} — re-evaluating team channel", reason, g.getId());
        enterTeamChannel(g, false);
    }

    /**
     * Enters this user into the lobby voice channel of the given game, creating it if needed.
     * Falls back to capturing in the current channel if the lobby channel is unavailable.
     */
    private void enterLobbyChannel(GameBean game) {
        if (!mumbleClient.isConnected()) {
            log.debug("Not connected to voice server, skipping lobby channel join for game {}", game.getId());
            return;
        }
        // For example, game 42 uses "lobby_42", and team 2 of that game uses "team_42_2".
        String channelName = "lobby_" + game.getId();
        int parentId = clientProperties.getVoice().getGamesParentChannelId();
        // Each new join attempt bumps the generation. Results from an earlier lobby or team join
        // are then ignored when they complete.
        final int generation = channelGeneration.incrementAndGet();
        log.info("Entering lobby voice channel '{}' under parent channel {} (gen={})", channelName, parentId, generation);
        // If the channel is not returned within 8 seconds, the future fails with a
        // TimeoutException and is handled below.
        mumbleClient.getOrCreateChannel(channelName, parentId)
                .orTimeout(8, TimeUnit.SECONDS)
                .thenAccept(channelId -> {
                    if (generation != channelGeneration.get()) {
                        log.info("Discarding stale lobby channel join for '{}' (gen={} current={})", channelName, generation, channelGeneration.get());
                        return;
                    }
                    log.info("Joined lobby channel '{}' (id={})", channelName, channelId);
                    joinChannel(channelId);
                    if (!preferencesService.getPreferences().getVoice().isSelfMuted()) {
                        startCaptureIfAllowed();
                    }
                })
                .exceptionally(e -> {
                    if (generation != channelGeneration.get()) {
                        return null;
                    }
                    // Completion-stage failures usually arrive wrapped, so the cause is unwrapped
                    // before the timeout check.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    if (cause instanceof TimeoutException) {
                        log.warn("Timeout waiting for channel '{}' — server may lack CREATE_CHANNEL permission. " +
                                "Grant 'Make temporary channel' to group 'all' on the root channel ACL.", channelName);
                    } else {
                        log.warn("Could not get/create lobby channel '{}': {}", channelName, cause.getMessage());
                    }
                    if (!preferencesService.getPreferences().getVoice().isSelfMuted()) {
                        log.info("Falling back to current channel — audio capture started without dedicated lobby channel");
                        startCaptureIfAllowed();
                    }
                    return null;
                });
    }

    /**
     * Enters this user into their team's voice channel (or observer mode).
     *
     * @param reconnect true when rejoining after a voice reconnect — only an existing
     *                  team channel is rejoined, otherwise the user returns to root
     */
    private void enterTeamChannel(GameBean game, boolean reconnect) {
        if (!mumbleClient.isConnected()) {
            log.debug("Not connected to voice server, skipping team channel join for game {}", game.getId());
            return;
        }
        int myTeam = findMyTeam(game);
        // Stays -1 when the current player cannot be resolved. It is only used in the log line.
        int myPlayerId = -1;
        try {
            myPlayerId = playerService.getCurrentPlayer().getId();
        } catch (RuntimeException ignored) {
        }
        final int generation = channelGeneration.incrementAndGet();
        log.info("[VOICE-SYNC] voice TEAM-CHANNEL uid={} reconnect={} myPlayerId={} myTeam={} teamByPlayerId={} faProcessRunning={} gen={} instant={}",
                game.getId(),
                reconnect,
                myPlayerId,
                myTeam,
                game.getTeamByPlayerId(),
                gameService.isGameRunning(),
                generation,
                java.time.Instant.now());
        // An observer keeps the voice connection and current channel; only sending stops.
        if (myTeam == GameBean.OBSERVERS_TEAM) {
            log.info("Observer in game {} — staying muted", game.getId());
            audioCapture.stop();
            // Don't disconnect, just don't transmit
            return;
        }
        String channelName = "team_" + game.getId() + "_" + myTeam;
        // currentChannelId is -1 when no channel is joined. The lookup then yields null and the
        // join continues.
        VoiceChannel current = channels.get(currentChannelId.get());
        if (current != null && channelName.equals(current.getName())) {
            log.debug("Already in team channel '{}' — skipping join", channelName);
            return;
        }
        // On reconnect, rejoin the existing team channel
        if (reconnect) {
            mumbleClient.findChannel(channelName).ifPresentOrElse(channelId -> {
                if (generation != channelGeneration.get()) {
                    log.info("Discarding stale team rejoin for '{}' (gen={} current={})", channelName, generation, channelGeneration.get());
                    return;
                }
                log.info("Rejoining team channel '{}' (id={})", channelName, channelId);
                joinChannel(channelId);
                if (!preferencesService.getPreferences().getVoice().isSelfMuted()) {
                    startCaptureIfAllowed();
                }
            }, () -> {
                // Channel no longer exists on reconnect — return to root, keep mumble connection alive
                log.info("Team channel '{}' no longer exists — returning to root", channelName);
                audioCapture.stop();
                mumbleClient.joinChannel(0);
            });
            return;
        }
        int parentId = clientProperties.getVoice().getGamesParentChannelId();
        log.info("Entering team voice channel '{}' (team {}) under parent channel {}", channelName, myTeam, parentId);
        mumbleClient.getOrCreateChannel(channelName, parentId)
                .orTimeout(8, TimeUnit.SECONDS)
                .thenAccept(channelId -> {
                    if (generation != channelGeneration.get()) {
                        log.info("Discarding stale team channel join for '{}' (gen={} current={})", channelName, generation, channelGeneration.get());
                        return;
                    }
                    log.info("Joined team channel '{}' (id={})", channelName, channelId);
                    joinChannel(channelId);
                    if (!preferencesService.getPreferences().getVoice().isSelfMuted()) {
                        startCaptureIfAllowed();
                    }
                })
                .exceptionally(e -> {
                    if (generation != channelGeneration.get()) {
                        return null;
                    }
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    if (cause instanceof TimeoutException) {
                        log.warn("Timeout waiting for team channel '{}' — staying in current channel", channelName);
                    } else {
                        log.warn("Could not get/create team channel '{}': {}", channelName, cause.getMessage());
                    }
                    return null;
                });
    }

    /**
     * Enters the team voice channel of a launched client-lobby game, using a synthetic
     * GameBean that carries only the game id and the local player's team.
     */
    private void enterClientLobbyTeamChannel(int gameId, int team) {
        // This bean holds only the id and, if the player id resolves, a one-entry team map. If
        // that map is not set, findMyTeam falls through to the client-lobby launch team lookup.
        GameBean launchedGame = new GameBean();
        launchedGame.setId(gameId);
        try {
            launchedGame.setTeamByPlayerId(Map.of(playerService.getCurrentPlayer().getId(), team));
        } catch (RuntimeException e) {
            log.debug("Could not attach the local player id to client-lobby voice launch: {}", e.getMessage());
        }
        log.info("Client-lobby game {} launched with local voice team {}", gameId, team);
        enterTeamChannel(launchedGame, false);
    }

    private boolean isClientLobbyVoiceHandoff(GameBean oldGame) {
        Integer launchedGameId = activeClientLobbyVoiceGameId;
        // True when a launched game is tracked and the game that closed is a different one.
        return launchedGameId != null && oldGame != null && oldGame.getId() != launchedGameId;
    }

    private void clearClientLobbyVoiceLaunch() {
        activeClientLobbyVoiceGameId = null;
        activeClientLobbyVoiceTeam = null;
    }

    private void onLeftGame() {
        // Bumping the generation makes a lobby or team join that completes late unable to pull the
        // user out of the root channel.
        final int generation = channelGeneration.incrementAndGet();
        log.info("Left game — stopping voice capture and returning to root channel (gen={})", generation);
        audioCapture.stop();
        // Rejoin root channel so audio streams remain active even without a game
        joinChannel(0);
    }

    /**
     * Finds which team the current user is assigned to.
     * Uses the game's teamByPlayerId mapping, then the client-lobby launch team,
     * and finally falls back to scanning the teams by username.
     *
     * @return the team index, or GameBean.OBSERVERS_TEAM if not in any team
     */
    private int findMyTeam(GameBean game) {
        Map<Integer, Integer> byPlayerId = game.getTeamByPlayerId();
        // A null or empty map skips straight to the launch-team and username fallbacks.
        if (byPlayerId != null && !byPlayerId.isEmpty()) {
            try {
                int myId = playerService.getCurrentPlayer().getId();
                Integer team = byPlayerId.get(myId);
                if (team != null) {
                    log.info("Voice: player id {} → team {} (from lobby teamIds)", myId, team);
                    return team;
                }
                log.debug(
                        "Voice: player id {} not in teamByPlayerId (keys sample {}). Falling back to username scan.",
                        myId,
                        byPlayerId.size() <= 8 ? byPlayerId.keySet() : "large");
            } catch (RuntimeException e) {
                log.debug("Voice: could not resolve current player id for team: {}", e.getMessage());
            }
        }

        // The second source, tried only when teamByPlayerId has no entry for this player.
        Integer launchTeam = gameService.getClientLobbyLaunchTeam(game.getId());
        if (launchTeam != null) {
            log.info("Voice: using client-lobby launch team {} for player in game {}", launchTeam, game.getId());
            return launchTeam;
        }

        // Fallback: scan by username
        String myUsername = userService.getUsername();
        // With no username the user is treated as an observer, so nothing is sent.
        if (myUsername == null) return GameBean.OBSERVERS_TEAM;
        Map<Integer, List<PlayerBean>> teams = game.getTeams();
        log.debug("Finding team for user '{}' in game {}. Teams available: {}", myUsername, game.getId(), teams.keySet());
        for (var entry : teams.entrySet()) {
            for (PlayerBean player : entry.getValue()) {
                if (myUsername.equals(player.getUsername())) {
                    log.info("User '{}' found in team {}", myUsername, entry.getKey());
                    return entry.getKey();
                }
            }
        }
        log.warn("User '{}' not found in any team for game {}", myUsername, game.getId());
        return GameBean.OBSERVERS_TEAM;
    }

    private void refreshCurrentChannelUsers() {
        currentChannelUsers.clear();
        // Snapshot the map so we don't iterate a concurrently-modifying collection
        var snapshot = java.util.Map.copyOf(users);
        for (VoiceUser user : snapshot.values()) {
            if (user.getChannelId() == currentChannelId.get()) {
                currentChannelUsers.add(user);
            }
        }
    }

    private void setConnectionState(VoiceConnectionState state, String message) {
        // The message parameter is currently unused
        connectionState.set(state);
    }

    private record FoeStatusSubscription(PlayerBean player,
                                         javafx.beans.value.ChangeListener<SocialStatus> listener) {
    }
}
