/*
 * Drives the client-lobby screen. It binds the connector's LobbyState (slots, chat, map, game
 * options, vote kick) to JavaFX nodes and sends user actions back through the connector's service.
 * Model listeners do not rebuild nodes themselves; they request coalesced work (slot render,
 * game-option render, scale update, chat trim), and each of those callbacks checks the leaving
 * flag that the leave button and onHide set. Sizes are written in logical pixels and multiplied by
 * a common scale (fitted to the window or chosen by the user) and by per-section sizes from the
 * per-autohost UI preferences, with a cheap visual preview during live resizes and a real relayout
 * once resizing settles. The chat is a virtualized ListView with a custom skin that keeps the
 * newest message pinned to the bottom until the user scrolls away. initialize must run before the
 * other methods, and onHide detaches the model listeners so later state changes no longer reach
 * these panes.
 */
package com.alnofen.client.lobby.client;

import com.alnofen.client.chat.ChatCensorship;
import com.alnofen.client.chat.emoticons.EmoticonService;
import com.alnofen.client.chat.emoticons.EmoticonsWindowController;
import com.alnofen.client.domain.ModVersionBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.lobby.client.event.CloseClientLobbyEvent;
import com.alnofen.client.lobby.client.event.LeaveClientLobbyEvent;
import com.alnofen.client.lobby.client.event.OpenClientLobbyEvent;
import com.alnofen.client.map.MapService;
import com.alnofen.client.map.generator.MapGeneratorService;
import com.alnofen.client.mod.ModManagerController;
import com.alnofen.client.mod.ModService;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.notification.TransientNotification;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.ClientLobbyPrefs;
import com.alnofen.client.preferences.ClientLobbyUiPrefs;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.ui.dialog.Dialog;
import com.alnofen.client.user.GlobalMuteNotificationService;
import com.alnofen.client.util.PopupUtil;
import com.google.common.eventbus.EventBus;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.regex.Pattern;

import javafx.animation.Animation;
import javafx.animation.AnimationTimer;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.css.PseudoClass;
import javafx.event.EventTarget;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.ListViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static javafx.beans.binding.Bindings.createBooleanBinding;
import static javafx.beans.binding.Bindings.createDoubleBinding;
import static javafx.beans.binding.Bindings.createStringBinding;

/**
 * Controller for the client-lobby screen.
 *
 * <p>Model changes are coalesced into at most one render per JavaFX pulse; chat is rendered through a
 * virtualized {@link ListView}.
 */
@Slf4j
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class ClientLobbyController extends AbstractViewController<Node> {

    /**
     * Minimum pause between CPU benchmark runs, compared against System.nanoTime() in
     * reportCpuBenchmark; a new run cannot start until 10 s after the previous one finished.
     */
    private static final long CPU_BENCHMARK_COOLDOWN_NANOS = TimeUnit.SECONDS.toNanos(10);
    /**
     * Logical width of the lobby content at default section sizes. With every section and button
     * size at 1, logicalContentWidth yields 12*2 + 752 + 48 + 336 = 1160, so the content is never
     * laid out narrower than this.
     */
    static final double CONTENT_BASE_WIDTH = 1160.0;
    /**
     * Logical height floor of the content; logicalContentHeight adds any growth of the slot, chat
     * or observer sections or of the map beyond their default sizes.
     */
    static final double CONTENT_BASE_HEIGHT = 1080.0;
    /**
     * Logical height of the quick faction button bar above the slot table; it counts towards the
     * slot frame height and is scaled by the slot section's zoom.
     */
    private static final double FACTION_BAR_HEIGHT = 54.0;
    /**
     * Largest gap kept free around the content when auto-fitting; calculateContentScale uses a
     * smaller gap when the pane is only slightly bigger than the content, and none when the pane
     * is smaller.
     */
    static final double CONTENT_MARGIN = 32.0;
    /**
     * Lower bound of the common scale; clampUserUiScale applies it to both the auto-fitted and the
     * manual scale.
     */
    static final double MIN_USER_UI_SCALE = 0.5;
    /**
     * Upper bound of the common scale, matching the 50..150% range of the UI scale slider in
     * onShowSettings.
     */
    static final double MAX_USER_UI_SCALE = 1.5;
    /**
     * Lower bound of a per-section size; clampFrameSize pairs it with a hard-coded upper bound of
     * 1.5, the same 75..150% range that createSizeRow's slider offers.
     */
    static final double MIN_FRAME_SIZE = 0.75;
    /**
     * Maximum number of slot rows shown; playableSlotCount caps the configured slot count to
     * 1..16, and the default slot frame height is computed for this many rows.
     */
    static final int DISPLAY_SLOT_COUNT = 16;
    private static volatile long cpuBenchmarkSink;

    /**
     * Source of the shared LobbyState and of the service used for every outgoing action (chat,
     * faction, spots, settings, votes).
     */
    private final ClientLobbyConnector connector;
    private final UiService uiService;
    private final EmoticonService emoticonService;
    private final I18n i18n;
    private final MapService mapService;
    private final ModService modService;
    private final PlayerService playerService;
    private final EventBus eventBus;
    private final PreferencesService preferencesService;
    private final PlatformService platformService;
    private final NotificationService notificationService;
    private final ModeratorService moderatorService;

    /**
     * Injected lazily; only openMapgenSettings uses it, when an admin opens the map generator
     * dialog.
     */
    @Autowired @Lazy private MapGeneratorService mapGeneratorService;
    /**
     * Optional bean; when it is absent onSendMessage relies only on the local slot's own mute flag
     * and shows no mute details.
     */
    @Autowired(required = false) @Lazy private GlobalMuteNotificationService globalMuteNotificationService;

    public Pane clientLobbyRoot;
    public ScrollPane lobbyViewport;
    public StackPane lobbyViewportContent;
    public VBox lobbyLayout;
    public HBox lobbyBody;
    public VBox leftColumn;
    public HBox bottomPanelsRow;
    public VBox rightColumn;
    public StackPane clientLobbyHeader;
    public HBox factionSelector;
    /**
     * Built by installQuickFactionSelector with index = faction id − 1; applySectionScales sizes
     * these buttons, so they must exist before the first scale pass.
     */
    private final List<Button> quickFactionButtons = new ArrayList<>();
    public Label lobbyTitleLabel;
    public Label mapNameLabel;
    public ImageView mapPreviewView;
    public Pane slotsFrame;
    public VBox chatFrame;
    public Pane mapFrame;
    public VBox detailsFrame;
    public StackPane chatBody;
    public Pane mapClickOverlay;
    public VBox teamsPane;
    public VBox observersPane;
    public VBox observersColumn;
    public VBox gameOptionsPane;
    public GridPane actionsPane;
    /**
     * Recreated by each loadUiPreferences for the offsets of that preference object; null only
     * before the first load.
     */
    private LobbyPanelDragSupport panelDragSupport;
    /**
     * Per-autohost layout preferences currently shown; the settings dialog writes into this
     * object, and applyLobbyBackground reads its background path.
     */
    private ClientLobbyUiPrefs uiPreferences;
    /**
     * Autohost id whose preferences are loaded; refreshUiPreferences compares it with the
     * connector's current id to decide whether to reload.
     */
    private int uiAutohostId;
    public Button startButton;
    public Button leaveButton;
    public Button settingsButton;
    public Button observerButton;
    public Button cpuButton;
    public Button uiModsButton;
    public Button chatNewMessageButton;
    public Button emoticonsButton;

    // Vote-kick panel
    public VBox voteKickPane;
    public StackPane initialLoadingOverlay;
    public Label voteKickLabel;
    public Label voteKickTimeLabel;
    public Button voteKickYesButton;
    public Button voteKickNoButton;

    public ListView<ChatMessage> chatListView;

    public TextField chatInput;

    public ListView<ModVersionBean> uiModsListView;
    private Popup mapPreviewPopup;
    private Popup emoticonsPopupWindow;
    private Dialog bannedPlayersDialog;
    /**
     * Closes the banned-players dialog when the local role loses moderation rights; kept in a
     * field so the dialog's close handler can remove it again.
     */
    private ChangeListener<LobbyRole> bannedPlayersRoleListener;

    /**
     * False until the first slot render in which the local player is present; that render only
     * records the member count, so the slots arriving with the initial sync play no join sounds.
     */
    private boolean soundsArmed;
    /**
     * Member count of the previous slot render; the join and leave cues compare the new count
     * against it.
     */
    private int lastMemberCount = -1;
    private boolean lastFull;
    /**
     * Slot object currently carrying selfFactionStyleListener; renderSlots compares it by identity
     * so the listener is moved only when the local player's slot object changes.
     */
    private LobbySlot lastSelfSlot;
    private ChangeListener<? super Number> selfFactionStyleListener;
    /**
     * Set by the leave button and onHide; queued renders, timers and asynchronous callbacks test
     * it and do nothing once it is true.
     */
    private boolean leaving;
    private boolean cpuBenchmarkRunning;
    /**
     * System.nanoTime() value before which reportCpuBenchmark refuses to start another run.
     */
    private long cpuBenchmarkCooldownUntil;
    /**
     * Coalesced work items: the full scale update, the live-resize preview and the game-options
     * rebuild; many requests collapse into one run of the action.
     */
    private final FxPulseCoalescer contentScaleUpdates = new FxPulseCoalescer(this::updateContentScale);
    private final FxPulseCoalescer resizePreviewUpdates = new FxPulseCoalescer(this::previewContentScale);
    private final FxPulseCoalescer gameOptionsRenders = new FxPulseCoalescer(() -> {
        if (!leaving) renderGameOptions();
    });
    /**
     * Forces applyLayoutMetrics to redo the fixed sizes even when the common scale did not change,
     * and makes previewContentScale fall back to a full update. Set when the slot count, a section
     * size or a cancelled settings dialog changes the logical size.
     */
    private boolean layoutMetricsDirty = true;
    /**
     * Fires 120 ms after a scale change to re-render the visible chat cells, whose fonts and
     * emoticon sizes were computed at the old scale.
     */
    private final PauseTransition scaledContentRefresh = new PauseTransition(Duration.millis(120));
    /**
     * Restarted by every preview step whose scale differs; it runs updateContentScale only after
     * 140 ms without a further change, so a live resize relays out once at its end.
     */
    private final PauseTransition resizeScaleCommit = new PauseTransition(Duration.millis(140));
    /**
     * False until the first full update; before that there is no real layout for a preview to
     * stretch, so previews defer to updateContentScale.
     */
    private boolean layoutScaleInitialized;
    private boolean autoUiScale = true;
    private double preferredUiScale = 1;
    /**
     * Common scale actually applied to the layout; every section size multiplies by it, and
     * previews scale relative to it.
     */
    private double effectiveUiScale = 1;
    /**
     * Per-section sizes, each clamped to 0.75..1.5 by clampFrameSize when loaded from preferences
     * or changed through a slider.
     */
    private double slotsUiScale = 1;
    private double mapUiScale = 1;
    private double gameInfoUiScale = 1;
    private double observersUiScale = 1;
    private double chatUiScale = 1;
    /**
     * Sizes of the button group and of each button, keyed by the ids passed to
     * registerButtonControl ("buttons", "cpuButton", ...); a missing key counts as 1.
     */
    private Map<String, Double> buttonUiScales = new HashMap<>();
    /**
     * Empty until initialize installs the frames, so applyFactionButtonStyle before that touches
     * no frame.
     */
    private List<FaLobbyFrame> lobbyFrames = List.of();
    private FaLobbyFrame slotsLobbyFrame;
    private FaLobbyFrame chatLobbyFrame;
    private FaLobbyFrame observersLobbyFrame;
    private FaLobbyFrame mapLobbyFrame;
    private FaLobbyFrame detailsLobbyFrame;
    /**
     * Team, observer or start-spot changes move a slot to another row or into the observer column,
     * so they require a slot render.
     */
    private final ChangeListener<Object> slotLayoutMutationListener = (obs, oldV, newV) -> requestSlotRender();
    /**
     * Color, role and observer status change how the slot's author name is drawn in chat (name
     * color, role tag, gray for observers), so only the chat cells are refreshed.
     */
    private final ChangeListener<Object> slotChatMutationListener = (obs, oldV, newV) -> {
        if (chatListView != null) refreshChatCells();
    };
    /**
     * Row controllers keyed by slot instance identity, so a cached row follows one LobbySlot
     * object regardless of how LobbySlot defines equals. Player rows and observer rows live in
     * separate caches; renderSlots drops a slot from the other cache when it changes sides.
     */
    private final IdentityHashMap<LobbySlot, ClientLobbySlotController> slotCardCache = new IdentityHashMap<>();
    private final IdentityHashMap<LobbySlot, ClientLobbySlotController> observerCardCache = new IdentityHashMap<>();
    private final FxPulseCoalescer slotRenders = new FxPulseCoalescer(() -> {
        if (!leaving) renderSlots();
    });

    /**
     * A replaced map entry reports both added and removed, so any change to the player map
     * requests a slot render.
     */
    private final MapChangeListener<Integer, PlayerBean> playersListener = change -> {
        if (change.wasAdded() || change.wasRemoved()) requestSlotRender();
    };

    /**
     * Keeps per-slot listeners in step with the slot list: removed slots lose all six
     * registrations and their cached rows are disposed, added slots get the same six registrations
     * as in initialize. After all sub-changes it requests one render, retries the initial reveal
     * (which waits until the local player has a slot) and refreshes the chat author styling.
     */
    private final ListChangeListener<LobbySlot> slotsListener = change -> {
        while (change.next()) {
            if (change.wasRemoved()) {
                for (LobbySlot removed : change.getRemoved()) {
                    removed.teamProperty().removeListener(slotLayoutMutationListener);
                    removed.observerProperty().removeListener(slotLayoutMutationListener);
                    removed.startSpotProperty().removeListener(slotLayoutMutationListener);
                    removed.colorProperty().removeListener(slotChatMutationListener);
                    removed.roleProperty().removeListener(slotChatMutationListener);
                    removed.observerProperty().removeListener(slotChatMutationListener);
                    // Removed slots are never visited by renderSlots again, so their row
                    // controllers must be disposed here.
                    ClientLobbySlotController card = slotCardCache.remove(removed);
                    if (card != null) card.dispose();
                    ClientLobbySlotController obsCard = observerCardCache.remove(removed);
                    if (obsCard != null) obsCard.dispose();
                }
            }
            if (change.wasAdded()) {
                for (LobbySlot added : change.getAddedSubList()) {
                    added.teamProperty().addListener(slotLayoutMutationListener);
                    added.observerProperty().addListener(slotLayoutMutationListener);
                    added.startSpotProperty().addListener(slotLayoutMutationListener);
                    added.colorProperty().addListener(slotChatMutationListener);
                    added.roleProperty().addListener(slotChatMutationListener);
                    added.observerProperty().addListener(slotChatMutationListener);
                }
            }
        }
        requestSlotRender();
        maybeRevealInitialView();
        if (chatListView != null) refreshChatCells();
    };

    /**
     * A new map reloads the preview image and can change the details panel's height, so a scale
     * update follows.
     */
    private final ChangeListener<String> mapNameListener = (obs, oldValue, newValue) -> {
        updateMapPreview(newValue);
        requestContentScaleUpdate();
    };
    /**
     * Both option and featured-mod changes affect the game settings panel, which renderGameOptions
     * rebuilds as a whole.
     */
    private final MapChangeListener<String, Object> gameOptionsListener = change -> gameOptionsRenders.request();
    private final ChangeListener<String> featuredModListener = (obs, oldValue, newValue) -> gameOptionsRenders.request();

    // Recolor the chat's existing author cells (their Text fills are cached) when the color palette changes.
    private final ChangeListener<LobbyColorPalette> paletteListener = (obs, oldV, newV) -> {
        if (chatListView != null) refreshChatCells();
    };

    // Update the vote-kick panel on any change to the vote state.
    private final ChangeListener<LobbyState.VoteKick> voteKickListener = (obs, oldVote, newVote) -> {
        updateVoteKickUi();
        // Notifies only when the vote id is new; changed counts or deadline within the same vote
        // refresh the panel without a second notification.
        if (newVote != null && (oldVote == null || !oldVote.voteId().equals(newVote.voteId()))) {
            notifyVoteStarted(newVote);
        }
    };
    /**
     * The slot count sets the slot frame's height and thus logicalContentHeight, so the metrics
     * are marked dirty before the render and scale update.
     */
    private final ChangeListener<Number> maxSlotsListener = (obs, oldValue, newValue) -> {
        layoutMetricsDirty = true;
        requestSlotRender();
        requestContentScaleUpdate();
    };
    /**
     * Ticks every 250 ms while a vote is active so the countdown label updates between model
     * changes; updateVoteKickUi starts and stops it.
     */
    private final Timeline voteClock = new Timeline(new KeyFrame(Duration.millis(250), e -> updateVoteKickUi()));
    /**
     * Window currently flashing for a vote, or null; stopVoteAttention uses it to undo the
     * flashing and the focus listener.
     */
    private Stage flashingVoteStage;
    /**
     * Id of the last vote announced; updateVoteKickUi clears it when no vote is active.
     */
    private String lastNotifiedVoteId;
    /**
     * The first time the flashing window gains focus, the flashing stops and this listener is
     * removed by stopVoteAttention.
     */
    private final ChangeListener<Boolean> voteWindowFocusListener = (obs, oldValue, focused) -> {
        if (focused) stopVoteAttention();
    };

    /**
     * Closing or opening a spot changes which row type renderSlots builds for it.
     */
    private final ListChangeListener<Integer> closedSpotsListener = change -> requestSlotRender();

    /** True while the newest chat message is in view; false once the user scrolls up. */
    private boolean chatPinnedToBottom = true;
    // Coalesce the chat-history trim so a burst of messages removes the excess once per pulse
    // rather than once per message.
    private final FxPulseCoalescer chatTrimUpdates = new FxPulseCoalescer(this::trimChatHistory);
    /**
     * Fires for every change, including the trim's own removals; the follow-up trim finds the list
     * within the limit and removes nothing.
     */
    private final ListChangeListener<ChatMessage> chatTrimListener = change -> chatTrimUpdates.request();
    /**
     * Frame timer created lazily by scrollChatToBottom and reused for every later scroll.
     */
    private AnimationTimer chatBottomScroll;
    /**
     * Frames spent by the current bottom-scroll run; the timer stops after at least 3 frames once
     * aligned, and after 8 frames in any case.
     */
    private int chatBottomScrollPasses;
    /**
     * True while the bottom-scroll timer runs; position changes in that window are not taken as
     * user scrolling by the skin's position listener or updateChatPinnedState.
     */
    private boolean programmaticChatScroll;

    /**
     * Reacts only to additions; a change made only of removals, such as a trim, returns early. A
     * message from the local player always scrolls to the bottom, even when the user had scrolled
     * up.
     */
    private final ListChangeListener<ChatMessage> chatScrollListener = change -> {
        boolean ownMessageAdded = false;
        boolean added = false;
        while (change.next()) {
            if (change.wasAdded() && change.getAddedSize() > 0) {
                added = true;
                ownMessageAdded |= change.getAddedSubList().stream().anyMatch(this::isOwnChatMessage);
            }
        }
        if (!added) return;

        // If user scrolled up to read history, show the New Message button if not my message.
        if (!chatPinnedToBottom && !ownMessageAdded) {
            chatNewMessageButton.setVisible(true);
        } else {
            scrollChatToBottom();
        }
    };

    // Faction id → CSS class to decorate the action buttons with.
    // 1=UEF, 2=Aeon, 3=Cybran, 4=Seraphim; other ids have none.
    private static final String[] FACTION_BUTTON_CLASSES = {
            null,
            "client-lobby-button-uef",
            "client-lobby-button-aeon",
            "client-lobby-button-cybran",
            "client-lobby-button-seraphim",
            null,
    };

    // Per-faction theme for the whole client-lobby screen (background + frame accents), switched by
    // toggling a single class on the root so all bordered frames inherit the player's faction.
    private static final String[] FACTION_THEME_CLASSES = {
            null,
            "client-lobby-theme-uef",
            "client-lobby-theme-aeon",
            "client-lobby-theme-cybran",
            "client-lobby-theme-seraphim",
            "client-lobby-theme-random",
    };

    /**
     * Tab completion cycles through matches in this order, so "!o" completes to "!open" before
     * "!open all".
     */
    private static final List<String> LOBBY_COMMANDS = List.of(
            "!votekick", "!yes", "!no", "!close", "!open", "!close all", "!open all", "!regaf", "!help");

    // Chat history management
    private final List<String> chatHistory = new ArrayList<>();
    /**
     * Position in chatHistory for Up/Down recall; a value equal to the history size means past the
     * newest entry, where the input is empty.
     */
    private int chatHistoryIndex = 0;
    /**
     * Sent messages kept for Up/Down recall; the oldest is dropped first.
     */
    private static final int MAX_CHAT_HISTORY = 100;
    /**
     * Chat items kept in the list; trimChatHistory removes the oldest beyond this count.
     */
    private static final int MAX_CHAT_MESSAGES = 1000;

    private static final Pattern URL_PATTERN = Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE);
    // Only players with one of these group roles may post links.
    private static final Set<String> URL_ALLOWED_ROLES = Set.of("admin", "Mod", "yt", "bal");
    // Groups allowed to change the balance.
    private static final Set<String> BALANCE_CHANGE_GROUPS = Set.of("gaf_councilor_administration", "uploder", "uploader");

    /**
     * Triggers a full ListView refresh so every cell re-applies censorship masking; kept in a
     * field because initialize registers it only through a WeakInvalidationListener, which alone
     * would not keep the lambda reachable.
     */
    private final InvalidationListener censorshipInvalidation = observable -> {
        if (chatListView != null) chatListView.refresh();
    };

    /**
     * Removes items from the front until at most MAX_CHAT_MESSAGES remain, e.g. 1003 items lose
     * the first three. Removing items above the view shifts what is shown, so a pinned chat is
     * scrolled back to the bottom.
     */
    private void trimChatHistory() {
        if (leaving || chatListView == null) {
            return;
        }

        boolean removed = false;
        while (chatListView.getItems().size() > MAX_CHAT_MESSAGES) {
            chatListView.getItems().remove(0);
            removed = true;
        }

        if (removed && chatPinnedToBottom) scrollChatToBottom();
    }

    @Override
    public Node getRoot() {
        return clientLobbyRoot;
    }

    /**
     * Step order matters: the frames and faction buttons exist before the preferences are loaded
     * (registerPanelControls registers the frames, applySectionScales sizes the buttons), and
     * uiPreferences is loaded before applyLobbyBackground reads it.
     */
    @Override
    public void initialize() {
        LobbyState state = connector.getState();

        // Timer callbacks are wired first; each one is safe after leaving because it or the method
        // it calls checks the leaving flag.
        scaledContentRefresh.setOnFinished(event -> {
            if (!leaving) refreshChatCells();
        });
        chatRelayoutScroll.setOnFinished(event -> {
            if (chatPinnedToBottom && !leaving) scrollChatToBottom();
        });
        resizeScaleCommit.setOnFinished(event -> updateContentScale());
        initialPreviewTimeout.setOnFinished(event -> {
            initialPreviewTimedOut = true;
            maybeRevealInitialView();
        });
        // Viewport bounds change on every resize step; only the cheap preview is requested here,
        // and the real relayout follows from resizeScaleCommit.
        lobbyViewport.viewportBoundsProperty().addListener((obs, oldValue, newValue) -> requestResizePreview());
        // Load the lobby stylesheet once.
        URL css = getClass().getResource("/theme/lobby/client_lobby.css");
        // The contains check keeps a repeated call from adding the stylesheet a second time.
        if (css != null && !clientLobbyRoot.getStylesheets().contains(css.toExternalForm())) {
            clientLobbyRoot.getStylesheets().add(css.toExternalForm());
        }
        slotsLobbyFrame = FaLobbyFrame.install(slotsFrame);
        chatLobbyFrame = FaLobbyFrame.install(chatFrame);
        observersLobbyFrame = FaLobbyFrame.install(observersColumn);
        mapLobbyFrame = FaLobbyFrame.install(mapFrame);
        detailsLobbyFrame = FaLobbyFrame.install(detailsFrame);
        lobbyFrames = List.of(slotsLobbyFrame, chatLobbyFrame, observersLobbyFrame,
                mapLobbyFrame, detailsLobbyFrame);
        installQuickFactionSelector();
        ClientLobbyPrefs lobbyPrefs = preferencesService.getPreferences().getClientLobby();
        uiAutohostId = connector.getUiLobbyId();
        loadUiPreferences(lobbyPrefs.uiForAutohost(uiAutohostId));
        applySectionScales();
        LobbySounds.setUiVolume(lobbyPrefs.getSoundVolume());
        LobbySounds.setVoiceVolume(lobbyPrefs.getVoiceSoundVolume());
        // True only when a user-specific locale is set and its language is "ru"; a null locale
        // gives false.
        LobbySounds.setLanguageRussian(i18n.getUserSpecificLocale() != null
                && "ru".equalsIgnoreCase(i18n.getUserSpecificLocale().getLanguage()));
        // Preload the lobby sounds so the first one plays without delay.
        LobbySounds.warmUp();
        applyLobbyBackground();
        // Falls back to the localized default title when the lobby title is null or blank, e.g. ""
        // shows the default.
        lobbyTitleLabel.textProperty().bind(createStringBinding(() -> {
            String title = state.getLobbyTitle();
            return title == null || title.isBlank() ? i18n.get("lobby.title") : title;
        }, state.lobbyTitleProperty()));
        mapNameLabel.textProperty().bind(state.mapNameProperty());

        state.mapNameProperty().addListener(mapNameListener);
        // The listener fires only on later changes, so the current map is loaded once here.
        updateMapPreview(state.getMapName());

        // Filled once directly so the panel has content before the listeners; later changes go
        // through gameOptionsRenders.
        renderGameOptions();
        state.getGameOptions().addListener(gameOptionsListener);
        state.featuredModProperty().addListener(featuredModListener);

        state.colorPaletteProperty().addListener(paletteListener);
        state.getClosedSpots().addListener(closedSpotsListener);
        state.voteKickProperty().addListener(voteKickListener);
        state.maxSlotsProperty().addListener(maxSlotsListener);
        // Runs until stopped; updateVoteKickUi plays and stops it as votes start and end.
        voteClock.setCycleCount(Timeline.INDEFINITE);
        updateVoteKickUi();
        // A vote already running when the screen opens is announced on a later pulse, which
        // re-checks that the controller is still active and the vote still exists.
        if (state.getVoteKick() != null) {
            JavaFxUtil.runLater(() -> {
                if (!leaving && state.getVoteKick() != null) notifyVoteStarted(state.getVoteKick());
            });
        }

        // Leave button → leave and close the client lobby.
        leaveButton.setOnAction(e -> {
            // leaving is set first so queued renders, timers and callbacks do nothing from now on,
            // and soundsArmed is cleared so the slot changes after leaving play no leave cue; the
            // leave event is posted before the close event.
            leaving = true;
            soundsArmed = false;
            eventBus.post(new LeaveClientLobbyEvent());
            eventBus.post(new CloseClientLobbyEvent());
        });

        // Start button is admin-only.
        startButton.setOnAction(e -> connector.getService().startGame());
        // Visibility follows the local role; managed is bound to visible so a hidden start button
        // takes no space, and the managed listeners request a scale update because the button
        // grid's size changes.
        startButton.visibleProperty().bind(createBooleanBinding(() -> state.getLocalRole() == LobbyRole.ADMIN,
                state.localRoleProperty()));
        startButton.managedProperty().bind(startButton.visibleProperty());
        startButton.managedProperty().addListener((o, a, b) -> requestContentScaleUpdate());
        observerButton.managedProperty().addListener((o, a, b) -> requestContentScaleUpdate());

        settingsButton.setOnAction(e -> onShowSettings());
        // Always available; admins also get the game settings there.
        settingsButton.setVisible(true);
        // Set explicitly visible and managed, since unlike the start button its presence does not
        // depend on the role.
        settingsButton.setManaged(true);

        // "Observer" toggle: switches between the observer list and a player slot.
        observerButton.setOnAction(e -> {
            // Reads the observer state at click time and asks for the opposite; a player without a
            // slot counts as non-observer and asks to become one.
            LobbySlot self = state.findSlotByOwner(connector.getService().getCurrentPlayerId());
            boolean nowObserver = self != null && self.isObserver();
            connector.getService().setObserver(!nowObserver);
        });
        // "CPU test": run the sort benchmark on a background thread and report the score.
        cpuButton.setOnAction(e -> reportCpuBenchmark());

        // Lobby button sounds.
        LobbySounds.decorate(startButton);
        LobbySounds.decorateExit(leaveButton);
        LobbySounds.decorate(settingsButton);
        LobbySounds.decorate(observerButton);
        LobbySounds.decorate(cpuButton);
        LobbySounds.decorate(uiModsButton);

        // Everything below mutates scene-graph nodes and registers listeners on the state's
        // observable lists, which must happen on the JavaFX application thread.
        JavaFxUtil.assertApplicationThread();
        // The list view shows the state's own list, so messages added to the state appear directly
        // and trimming the view's items trims the state list too.
        chatListView.setItems(state.getChatMessages());
        chatListView.setCellFactory(list -> new ChatMessageCell());
        preferencesService.getPreferences().getChat().censorshipProperty().addListener(new WeakInvalidationListener(censorshipInvalidation));
        // The custom skin is set explicitly so scrolling, pinning and cell refreshes can use its
        // VirtualFlow helpers; code that finds another skin falls back to plain ListView calls.
        BottomAlignedListViewSkin<ChatMessage> chatSkin = new BottomAlignedListViewSkin<>(chatListView);
        chatListView.setSkin(chatSkin);
        // While pinned, layout-driven shifts such as cells growing after wrapping move the
        // position without user input; each one restarts the 60 ms chatRelayoutScroll, which
        // scrolls back to the bottom once the shifts stop.
        chatSkin.scrollPositionProperty().addListener((obs, oldPosition, newPosition) -> {
            int lastIndex = chatListView.getItems().size() - 1;
            if (chatPinnedToBottom && !programmaticChatScroll && lastIndex >= 0
                    && !chatSkin.isLastVisibleAndAligned(lastIndex)) {
                chatRelayoutScroll.playFromStart();
            }
        });
        // Scrolling up unpins the chat; the wheel event is consumed so it doesn't reach the lobby viewport.
        chatListView.addEventFilter(javafx.scene.input.ScrollEvent.SCROLL, e -> {
            // A positive deltaY is a wheel movement upward, which unpins at once; the pinned state
            // is then re-evaluated after the scroll is applied, so scrolling back to the bottom
            // pins it again.
            if (e.getDeltaY() > 0) {
                stopChatBottomScroll();
                chatPinnedToBottom = false;
            }
            javafx.application.Platform.runLater(this::updateChatPinnedState);
        });
        // Consumed in the bubbling phase, after the list has scrolled itself, so the outer lobby
        // viewport does not scroll too.
        chatListView.addEventHandler(javafx.scene.input.ScrollEvent.SCROLL, javafx.scene.input.ScrollEvent::consume);
        // Track whether the user is at the bottom so new messages keep autoscrolling only then.
        chatListView.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_RELEASED, e -> javafx.application.Platform.runLater(this::updateChatPinnedState));
        // Pressing on a ScrollBar or any of its parts (thumb, track, arrows) unpins at once; the
        // release filter later decides whether the drag ended at the bottom.
        chatListView.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, e -> {
            EventTarget eventTarget = e.getTarget();
            javafx.scene.Node node = eventTarget instanceof javafx.scene.Node ? (javafx.scene.Node) eventTarget : null;
            while (node != null) {
                if (node instanceof javafx.scene.control.ScrollBar) {
                    stopChatBottomScroll();
                    chatPinnedToBottom = false;
                    return;
                }
                node = node.getParent();
            }
        });
        chatListView.addEventFilter(javafx.scene.input.KeyEvent.KEY_RELEASED, e -> javafx.application.Platform.runLater(this::updateChatPinnedState));
        // Keys that scroll up unpin the chat.
        chatListView.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == javafx.scene.input.KeyCode.UP
                    || e.getCode() == javafx.scene.input.KeyCode.PAGE_UP
                    || e.getCode() == javafx.scene.input.KeyCode.HOME) {
                stopChatBottomScroll();
                chatPinnedToBottom = false;
            }
        });
        // The bottom-scroll timer stops while the list has no scene, so it is restarted when a
        // scene appears and the chat is still pinned.
        chatListView.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null && chatPinnedToBottom) scrollChatToBottom();
        });

        // Chat input: Up/Down recall history, Tab completes lobby commands.
        chatInput.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, this::onChatKeyPressed);
        // Filter on the whole screen: printable keys typed while no text field has focus are moved
        // into the chat input.
        clientLobbyRoot.addEventFilter(javafx.scene.input.KeyEvent.KEY_TYPED, this::redirectTypingToChat);
        JavaFxUtil.runLater(chatInput::requestFocus);

        // Emoticon images load asynchronously; once they are ready the popup is built and the
        // visible cells are re-rendered, so shortcodes shown as plain text by appendEmoticon's
        // fallback become images.
        emoticonService.preloadImagesAsync()
                .thenRun(() -> JavaFxUtil.runLater(() -> {
                    if (!leaving) {
                        if (emoticonsPopupWindow == null) prepareEmoticonsPopup();
                        refreshChatCells();
                    }
                }));

        // Cap runaway chat growth during very long sessions.
        state.getChatMessages().addListener(chatTrimListener);
        state.getChatMessages().addListener(chatScrollListener);
        scrollChatToBottom(); // Initial scroll to bottom.

        // Slots and the player map change sporadically, so listen instead of polling.
        JavaFxUtil.addListener(state.getSlots(), slotsListener);
        // Slots present before the list listener was added never appear as added, so they receive
        // the same six registrations here.
        for (LobbySlot existing : state.getSlots()) {
            existing.teamProperty().addListener(slotLayoutMutationListener);
            existing.observerProperty().addListener(slotLayoutMutationListener);
            existing.startSpotProperty().addListener(slotLayoutMutationListener);
            existing.colorProperty().addListener(slotChatMutationListener);
            existing.roleProperty().addListener(slotChatMutationListener);
            existing.observerProperty().addListener(slotChatMutationListener);
        }
        playerService.getPlayersById().addListener(playersListener);

        requestSlotRender();
        java.lang.Integer cached = preferencesService.getPreferences().getLastGame().getClientLobbyCpu();
        // A stored score skips the benchmark; a missing one runs it once, and reportCpuBenchmark
        // stores the result for later lobbies.
        if (cached == null) reportCpuBenchmark(); // run the benchmark once, then cached for next time
        requestContentScaleUpdate();
    }

    /**
     * Full layout pass: measures the viewport, cancels a pending preview commit, removes the
     * preview scaling and bitmap cache, resolves the scale and applies the fixed sizes through
     * applyLayoutMetrics.
     */
    private void updateContentScale() {
        if (leaving || clientLobbyRoot == null || lobbyViewport == null || lobbyLayout == null) return;
        double viewportWidth = lobbyViewport.getViewportBounds().getWidth();
        double viewportHeight = lobbyViewport.getViewportBounds().getHeight();
        // Before the ScrollPane's first layout its viewport bounds are empty; the root's size
        // stands in, and when neither is known the update is skipped until a later request.
        if (viewportWidth <= 0 || viewportHeight <= 0) {
            viewportWidth = clientLobbyRoot.getWidth();
            viewportHeight = clientLobbyRoot.getHeight();
        }
        if (viewportWidth <= 0 || viewportHeight <= 0) return;
        resizeScaleCommit.stop();
        // Drop any resize-preview scaling before the real layout is recomputed.
        lobbyLayout.setScaleX(1);
        lobbyLayout.setScaleY(1);
        lobbyLayout.setCache(false);
        double layoutWidth = logicalContentWidth();
        double layoutHeight = logicalContentHeight();
        // Fits against the root's size when it is known, which, unlike the viewport bounds, does
        // not shrink when the viewport shows scroll bars.
        double scale = resolveLobbyScale(autoUiScale,
                clientLobbyRoot.getWidth() > 0 ? clientLobbyRoot.getWidth() : viewportWidth,
                clientLobbyRoot.getHeight() > 0 ? clientLobbyRoot.getHeight() : viewportHeight,
                preferredUiScale);
        applyLayoutMetrics(scale, layoutWidth, layoutHeight, viewportWidth, viewportHeight);
        layoutScaleInitialized = true;
    }

    /** During a live resize, scales the already laid-out content visually and commits the real layout
     * only after the resize settles. */
    private void previewContentScale() {
        if (leaving || clientLobbyRoot == null || lobbyViewport == null || lobbyLayout == null) return;
        // Without a committed layout, or when the logical size itself changed, stretching the old
        // layout would show stale geometry, so a full update is requested instead.
        if (!layoutScaleInitialized || layoutMetricsDirty) {
            requestContentScaleUpdate();
            return;
        }
        double viewportWidth = lobbyViewport.getViewportBounds().getWidth();
        double viewportHeight = lobbyViewport.getViewportBounds().getHeight();
        if (viewportWidth <= 0 || viewportHeight <= 0) return;
        double layoutWidth = logicalContentWidth();
        double layoutHeight = logicalContentHeight();
        double scale = resolveLobbyScale(autoUiScale,
                clientLobbyRoot.getWidth() > 0 ? clientLobbyRoot.getWidth() : viewportWidth,
                clientLobbyRoot.getHeight() > 0 ? clientLobbyRoot.getHeight() : viewportHeight,
                preferredUiScale);
        scale = clampUserUiScale(scale);
        // Scales the existing layout relative to the applied scale, e.g. applied 1.0 and new 0.8
        // draws everything at 80% without a relayout. Bitmap caching with the SPEED hint is on
        // only while the ratio differs from 1.
        double ratio = effectiveUiScale > 0 ? scale / effectiveUiScale : 1;
        lobbyLayout.setCache(Math.abs(ratio - 1) > 0.0001);
        lobbyLayout.setCacheHint(CacheHint.SPEED);
        lobbyLayout.setScaleX(ratio);
        lobbyLayout.setScaleY(ratio);
        // The canvas is sized to the visually scaled content so the scroll range matches what is
        // drawn.
        resizeViewportCanvasPreview(viewportWidth, viewportHeight, layoutWidth * scale, layoutHeight * scale);
        // The 140 ms commit restarts only when the resolved scale really differs; with a manual
        // scale the window size does not change the scale, so no relayout is scheduled.
        if (Math.abs(scale - effectiveUiScale) > 0.0001) resizeScaleCommit.playFromStart();
    }

    private void requestResizePreview() {
        resizePreviewUpdates.request();
    }

    private void requestContentScaleUpdate() {
        contentScaleUpdates.request();
    }

    /**
     * Largest scale at which the content fits the pane minus a margin, clamped to 0.5..1.5.
     * Example: pane 1920x1080 and content 1160x1080 give margins 32 and 0, ratios 1888/1160 ≈ 1.63
     * and 1080/1080 = 1, so 1.0; pane 1280x720 gives min(1248/1160, 720/1080) ≈ 0.667. Any
     * non-positive size returns 1.
     */
    static double calculateContentScale(double paneWidth, double paneHeight, double width, double height) {
        if (paneWidth <= 0 || paneHeight <= 0 || width <= 0 || height <= 0) return 1;
        // Keep a small gap around the lobby.
        double horizontalMargin = Math.min(CONTENT_MARGIN, Math.max(0, paneWidth - width));
        double verticalMargin = Math.min(CONTENT_MARGIN, Math.max(0, paneHeight - height));
        double maxWidth = Math.max(1, paneWidth - horizontalMargin);
        double maxHeight = Math.max(1, paneHeight - verticalMargin);
        return clampUserUiScale(Math.min(maxWidth / width, maxHeight / height));
    }

    /**
     * Auto mode fits the pane; otherwise the user's preference is used, clamped to the same
     * 0.5..1.5 range.
     */
    static double resolveContentScale(boolean autoScale, double paneWidth, double paneHeight,
            double width, double height, double preference) {
        return autoScale
                ? calculateContentScale(paneWidth, paneHeight, width, height)
                : clampUserUiScale(preference);
    }

    /**
     * Always fits against the fixed base size 1160x1080, not the grown logical size, so enlarged
     * sections make the content scroll instead of shrinking everything.
     */
    static double resolveLobbyScale(boolean autoScale, double paneWidth, double paneHeight,
            double preference) {
        return resolveContentScale(autoScale, paneWidth, paneHeight,
                CONTENT_BASE_WIDTH, CONTENT_BASE_HEIGHT, preference);
    }

    /**
     * Non-finite input such as NaN or infinity gives 1; otherwise clamps, e.g. 2.0 becomes 1.5 and
     * 0.3 becomes 0.5.
     */
    static double clampUserUiScale(double scale) {
        if (!Double.isFinite(scale)) return 1;
        return Math.max(MIN_USER_UI_SCALE, Math.min(MAX_USER_UI_SCALE, scale));
    }

    /**
     * Same handling for section sizes, e.g. 0.6 becomes 0.75 and 1.8 becomes 1.5.
     */
    static double clampFrameSize(double scale) {
        if (!Double.isFinite(scale)) return 1;
        return Math.max(MIN_FRAME_SIZE, Math.min(1.5, scale));
    }

    /**
     * Builds one button per faction id 1..5, the fifth labelled with the random key; a click sends
     * that id to the lobby service and hands the keyboard back to the chat.
     */
    private void installQuickFactionSelector() {
        String[] labelKeys = {
                "units.filter.faction.uef", "units.filter.faction.aeon",
                "units.filter.faction.cybran", "units.filter.faction.seraphim",
                "game.generate.random"
        };
        for (int factionId = 1; factionId <= 5; factionId++) {
            // Copied into an effectively final local so each button's lambda keeps its own id.
            final int selectedFaction = factionId;
            ImageView icon = new ImageView(ClientLobbySlotController.factionImage(factionId));
            icon.setPreserveRatio(true);
            Button button = new Button();
            button.getStyleClass().add("client-lobby-quick-faction");
            button.setGraphic(icon);
            button.setAccessibleText(i18n.get(labelKeys[factionId - 1]));
            button.setTooltip(new javafx.scene.control.Tooltip(i18n.get(labelKeys[factionId - 1])));
            button.setOnAction(event -> {
                connector.getService().setFaction(selectedFaction);
                // Return keyboard ownership to chat immediately after a mouse action.
                focusChatInput();
            });
            quickFactionButtons.add(button);
            factionSelector.getChildren().add(button);
        }
        updateQuickFactionSelector();
    }

    /**
     * Marks the button of the local player's faction with the "selected" pseudo-class, treating a
     * faction below 1 as 5, e.g. faction 0 highlights the fifth button. The buttons are disabled
     * while the player is disconnected, ready or an observer, and always when the player has no
     * slot.
     */
    private void updateQuickFactionSelector() {
        LobbySlot self = connector.getState().findSlotByOwner(connector.getService().getCurrentPlayerId());
        for (int faction = 1; faction <= quickFactionButtons.size(); faction++) {
            Button button = quickFactionButtons.get(faction - 1);
            button.pseudoClassStateChanged(PseudoClass.getPseudoClass("selected"),
                    self != null && (self.getFaction() < 1 ? 5 : self.getFaction()) == faction);
            // A bound property throws when set, and an old binding may still point at a previous
            // slot object, so each button is unbound before being set or rebound.
            button.disableProperty().unbind();
            if (self == null) button.setDisable(true);
            else button.disableProperty().bind(self.disconnectedProperty()
                    .or(self.readyProperty())
                    .or(self.observerProperty()));
        }
    }

    // Unscaled width and height of the lobby content, grown by the user's section sizes.
    private double logicalContentWidth() {
        // Sums padding, slot column, gap and right column. At default sizes: observers 225, slots
        // max(752, 751) = 752, buttons 330, right max(336, 336) = 336, total 24 + 752 + 48 + 336 =
        // 1160; with the slots section at 1.5 the slots width is 1128 and the total 1536.
        double observers = 225 * observersUiScale;
        double slots = Math.max(752 * slotsUiScale, 526 + observers);
        double rightButtons = buttonGroupLogicalWidth();
        double mapSide = Math.max(300 * mapUiScale, 300 * gameInfoUiScale);
        double right = Math.max(rightButtons + 6, Math.max(300, mapSide) + 36);
        return Math.max(CONTENT_BASE_WIDTH,
                12 * 2 + slots + 48 + right);
    }

    private double logicalContentHeight() {
        // Growth is measured against the 16-row default. At 16 rows and size 1 the slot frame is
        // 592, so growth is 0; at 8 rows it is 336, growth −256, clamped to 0 by the map term; at
        // 16 rows and size 1.5 it is 888, so the height becomes 1080 + 296 = 1376.
        double leftSectionGrowth = slotFrameLogicalHeight() - slotFrameLogicalHeightAtDefaultScale()
                + Math.max(277 * chatUiScale, 277 * observersUiScale) - 277;
        double mapGrowth = Math.max(0, 300 * mapUiScale - 300);
        return Math.max(720, CONTENT_BASE_HEIGHT
                + Math.max(leftSectionGrowth, mapGrowth));
    }

    /**
     * Applies a resolved scale: updates the font size, sizes the layout, header and spacings,
     * re-applies section, drag and frame scales, refreshes scaled rows, then sizes the scrolling
     * canvas.
     */
    private void applyLayoutMetrics(double scale, double width, double height, double paneWidth, double paneHeight) {
        scale = clampUserUiScale(scale);
        boolean scaleChanged = Math.abs(effectiveUiScale - scale) > 0.0001;
        // Re-apply the font size if nothing has set it on the layout yet.
        boolean fontStyleMissing = lobbyLayout.getStyle().isBlank();
        // A change below 0.0001 keeps the exact old value, so repeated updates do not drift and do
        // not count as a change.
        if (scaleChanged) effectiveUiScale = scale; else scale = effectiveUiScale;
        lobbyViewport.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        lobbyViewport.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        double scrolledWidth = width * scale;
        double scrolledHeight = height * scale;
        // Nothing to rebuild: only the canvas follows the new pane size.
        if (!scaleChanged && !layoutMetricsDirty && !fontStyleMissing) {
            resizeViewportCanvas(paneWidth, paneHeight, scrolledWidth, scrolledHeight);
            return;
        }
        layoutMetricsDirty = false;

        if (scaleChanged || fontStyleMissing) {
            // Locale.ROOT keeps a dot as the decimal separator regardless of the user's locale, as
            // CSS expects, e.g. scale 0.75 gives "-fx-font-size: 9.75px;".
            lobbyLayout.setStyle(String.format(java.util.Locale.ROOT, "-fx-font-size: %.2fpx;", 13.0 * scale));
        }

        // The width is fixed to the scaled logical width; the height only gets a minimum so
        // wrapped labels can make the content taller.
        setFixedWidth(lobbyLayout, scrolledWidth);
        lobbyLayout.setMinHeight(scrolledHeight);
        // The height follows the content; only its minimum is fixed.
        lobbyLayout.setPrefHeight(Region.USE_COMPUTED_SIZE);
        lobbyLayout.setMaxHeight(Double.NEGATIVE_INFINITY);
        lobbyLayout.setSpacing(8 * scale);
        lobbyLayout.setPadding(new Insets(72 * scale, 12 * scale, 10 * scale, 12 * scale));
        // The header spans the content width minus the 12 px left and right padding, e.g. (1160 −
        // 24) * 1.0 = 1136.
        setFixedSize(clientLobbyHeader, (width - 24) * scale, 48 * scale);
        lobbyBody.setSpacing(48 * scale);
        leftColumn.setSpacing(6 * scale);
        bottomPanelsRow.setSpacing(48 * scale);
        rightColumn.setSpacing(6 * scale);
        // Section sizes, drag scale and frame scales are applied before refreshScaledLayout, which
        // reads the same scales for fonts and row metrics.
        applySectionScales();
        if (panelDragSupport != null) panelDragSupport.setScale(scale);
        applyFrameScales();

        // Re-apply the scaled font sizes and fixed row metrics.
        refreshScaledLayout();

        resizeViewportCanvas(paneWidth, paneHeight, scrolledWidth, scrolledHeight);

        // Only a real scale change schedules the chat refresh; metric-only updates keep chat fonts
        // as they are.
        if (scaleChanged) scaledContentRefresh.playFromStart();
    }

    /** Viewport content must retain its scaled preferred size without being compressed into the
     * viewport when horizontally scrolling. When smaller than the pane, the dark background fills
     * the remaining area instead of stopping at the lobby content. */
    private void resizeViewportCanvas(double paneWidth, double paneHeight, double scrolledWidth, double scrolledHeight) {
        // The canvas takes the larger of pane and content in each direction, using the layout's
        // actual preferred height when wrapped text makes it taller than the logical one. E.g.
        // pane 1000x700 with content 1160x1080 gives a 1160x1080 canvas that scrolls both ways; a
        // 1920x1200 pane gives a canvas filling the pane.
        double canvasWidth = Math.max(paneWidth, scrolledWidth);
        double canvasHeight = Math.max(paneHeight, Math.max(scrolledHeight, lobbyLayout.prefHeight(-1)));
        lobbyViewportContent.setMinSize(canvasWidth, canvasHeight);
        lobbyViewportContent.setPrefSize(canvasWidth, canvasHeight);
    }

    /**
     * The preview leaves the layout un-relaid, so its preferred height is stale and only the
     * visually scaled logical size is used.
     */
    private void resizeViewportCanvasPreview(double paneWidth, double paneHeight, double scaledWidth, double scaledHeight) {
        lobbyViewportContent.setMinSize(Math.max(paneWidth, scaledWidth), Math.max(paneHeight, scaledHeight));
        lobbyViewportContent.setPrefSize(Math.max(paneWidth, scaledWidth), Math.max(paneHeight, scaledHeight));
    }

    /** Re-applies the scaled font sizes and the label widths that depend on them. */
    private void refreshScaledLayout() {
        if (leaving) return;
        // Font sizes derive from the applied common scale times each section's size, e.g. common
        // 0.8 and slots 1.25 give 13 px in the slot frame.
        double root = effectiveUiScale;
        // -fx-font-size on .text is inherited from the container.
        lobbyLayout.setStyle(String.format(java.util.Locale.ROOT, "-fx-font-size: %.2fpx;", 13.0 * root));
        double slotZoom = slotControlScale();
        slotsFrame.setStyle(String.format(java.util.Locale.ROOT, "-fx-font-size: %.2fpx;", 13.0 * slotZoom));
        chatFrame.setStyle(String.format(java.util.Locale.ROOT, "-fx-font-size: %.2fpx;", 13.0 * chatControlScale()));
        observersColumn.setStyle(String.format(java.util.Locale.ROOT, "-fx-font-size: %.2fpx;", 13.0 * observerControlScale()));
        rescaleSlotRows();
        detailsFrame.setStyle(String.format(java.util.Locale.ROOT, "-fx-font-size: %.2fpx;",
                13.0 * root * gameInfoUiScale));
        // Width limit of the option lines, e.g. game-info size 1 at common scale 0.8 gives 280 *
        // 0.8 = 224 px.
        double gameInfoWidth = Math.max(100, 280 * gameInfoUiScale) * root;
        // Explicit maxWidth of the settings labels: scaled with the font, otherwise the text overflows the panel.
        for (javafx.scene.Node n : gameOptionsPane.getChildren()) {
            if (n instanceof Label l && n.getStyleClass().contains("client-lobby-option-line")) {
                l.setMaxWidth(gameInfoWidth);
            }
        }
    }

    /**
     * Rows built by this class have fixed column widths in logical pixels and are rescaled here;
     * rows of cached controllers are rescaled through their own controllers.
     */
    private void rescaleSlotRows() {
        double zoom = slotControlScale();
        // Header, empty, closed and inactive rows are built with fixed column widths; rescale them
        // with the slot zoom so the columns keep lining up.
        for (javafx.scene.Node n : teamsPane.getChildren()) {
            if (!(n instanceof javafx.scene.layout.HBox row)) continue;
            boolean header = row.getStyleClass().contains("client-lobby-slot-legend");
            if (!header && !row.getStyleClass().contains("client-lobby-slot-empty")
                    && !row.getStyleClass().contains("client-lobby-slot-closed")
                    && !row.getStyleClass().contains("client-lobby-slot-inactive")) continue;
            // Header rows are 26 logical pixels high and the other rows 31, the same heights as
            // the builders and slotFrameLogicalHeight use.
            setScaledRowHeight(row, header ? 26 : 31, zoom);
            row.setSpacing(6 * zoom);
            row.setPadding(new javafx.geometry.Insets((header ? 2 : 1) * zoom, 6 * zoom, (header ? 2 : 1) * zoom, 6 * zoom));
            // Fixed-width columns in the order of buildSlotHeader/buildEmptySlotRow (→ index).
            // The player name (index 5) is expandable and is not touched.
            int[] widths = {28, 32, 60, 62, 60, 0, 50, 50, 50, 46, 44};
            // The bound on the child count protects rows with fewer children than the width table;
            // each width scales with the zoom, e.g. 28 * 1.2 = 33.6 for the number column.
            for (int i = 0; i < Math.min(row.getChildren().size(), widths.length); i++) {
                if (widths[i] > 0 && row.getChildren().get(i) instanceof javafx.scene.layout.Region cell) {
                    setFixedWidth(cell, widths[i] * zoom);
                }
            }
        }
        // Cached slot rows are rescaled through their own controllers.
        for (ClientLobbySlotController card : slotCardCache.values()) {
            card.setUiScale(zoom);
            javafx.scene.Node r = card.getRoot();
            if (r instanceof javafx.scene.layout.Region reg) {
                setScaledRowHeight(reg, 31, zoom);
            }
        }
        // Observer rows use the observer section's scale.
        for (ClientLobbySlotController card : observerCardCache.values()) {
            card.setUiScale(observerControlScale());
            javafx.scene.Node r = card.getRoot();
            if (r instanceof javafx.scene.layout.Region reg) {
                setScaledRowHeight(reg, 34, observerControlScale());
            }
        }
    }

    /**
     * Sizes each section from its logical size times the common scale and the section's own size,
     * then sizes the buttons and the right column and asks the layout to update.
     */
    private void applySectionScales() {
        double root = effectiveUiScale;

        VBox.setVgrow(slotsFrame, Priority.NEVER);
        setFixedHeight(slotsFrame, slotFrameLogicalHeight() * root);
        // Row spacing is 1 logical pixel, the "+ maxSlots" term of slotFrameLogicalHeight: n rows
        // below the header leave n gaps.
        teamsPane.setSpacing(root * slotsUiScale);
        // The faction selector belongs to the slot section and scales with it.
        double factionScale = slotControlScale();
        setFixedHeight(factionSelector, FACTION_BAR_HEIGHT * factionScale);
        factionSelector.setSpacing(8 * factionScale);
        for (Button button : quickFactionButtons) {
            setFixedSize(button, 42 * factionScale, 42 * factionScale);
            ImageView icon = (ImageView) button.getGraphic();
            icon.setFitWidth(30 * factionScale);
            icon.setFitHeight(30 * factionScale);
        }
        VBox.setMargin(slotsFrame, new Insets(0, 0, 44 * slotControlScale(), 0));

        // The chat body is 225 logical pixels high, e.g. chat size 1.2 at common scale 0.8 gives
        // 216 px.
        double scaledChatHeight = 225 * chatUiScale * root;
        setFixedHeight(chatBody, scaledChatHeight);
        VBox.setVgrow(chatBody, Priority.NEVER);
        // Clear any CSS max height so the chat and observer frames size to their content.
        chatFrame.setMaxHeight(Double.NEGATIVE_INFINITY);
        bottomPanelsRow.setFillHeight(false);
        chatFrame.setSpacing(2 * chatControlScale());
        setFixedSize(emoticonsButton, 34 * chatControlScale(), 32 * chatControlScale());
        setFixedSize(chatNewMessageButton, 25 * chatControlScale(), 25 * chatControlScale());

        // The observer column is 225 logical pixels wide, the same value logicalContentWidth uses
        // for the observers term.
        setFixedWidth(observersColumn, 225 * observersUiScale * root);
        observersColumn.setSpacing(2 * observerControlScale());
        double scaledObserverHeight = 259 * observersUiScale * root;
        setFixedHeight(observersPane, scaledObserverHeight);
        observersColumn.setMaxHeight(Double.NEGATIVE_INFINITY);
        VBox.setVgrow(observersPane, Priority.NEVER);
        observersPane.setSpacing(2 * observerControlScale());
        // The map preview, its click overlay and its frame share one square, e.g. 300 * 1.0 * 0.8
        // = 240 px.
        double scaledMap = 300 * mapUiScale * root;
        mapPreviewView.setFitWidth(scaledMap);
        mapPreviewView.setFitHeight(scaledMap);
        setFixedSize(mapClickOverlay, scaledMap, scaledMap);
        setFixedSize(mapFrame, scaledMap, scaledMap);
        VBox.setMargin(mapFrame, new Insets(0, 0, 44 * root * mapUiScale, 0));
        double scaledDetailsWidth = 300 * gameInfoUiScale * root;
        setFixedWidth(detailsFrame, scaledDetailsWidth);
        detailsFrame.setSpacing(2 * root * gameInfoUiScale);
        VBox.setMargin(actionsPane, new Insets(18 * root * gameInfoUiScale, 0, 0, 0));
        setFixedWidth(mapNameLabel, scaledDetailsWidth);
        setFixedWidth(gameOptionsPane, scaledDetailsWidth);
        gameOptionsPane.setSpacing(2 * root * gameInfoUiScale);
        applyButtonScales();
        // Mirrors the right-column term of logicalContentWidth at the applied scale, e.g. at
        // defaults and scale 1: max(336, 300 + 36) = 336.
        double rightWidth = Math.max((buttonGroupLogicalWidth() + 6) * root,
                Math.max(300 * root, Math.max(scaledMap, scaledDetailsWidth)) + 36 * root);
        setFixedWidth(rightColumn, rightWidth);
        lobbyLayout.requestLayout();
    }

    public ClientLobbyUiPrefs getUiPreferences() {
        return uiPreferences;
    }

    /** Rebinds UI prefs to the autohost that owns this client-lobby controller and re-applies them live. */
    public void refreshUiPreferences() {
        // Reloads only when the autohost id changed or the preferences return a different object;
        // compared by identity, so the same object with changed values does not reload here.
        int autohostId = connector.getUiLobbyId();
        ClientLobbyUiPrefs prefs = preferencesService.getPreferences().getClientLobby().uiForAutohost(autohostId);
        if (uiAutohostId == autohostId && uiPreferences == prefs) {
            return;
        }
        uiAutohostId = autohostId;
        loadUiPreferences(prefs);
        applySectionScalePreview();
        applyLobbyBackground();
    }

    /**
     * Copies the stored sizes into fields through the clamps, so out-of-range stored values never
     * reach the layout, e.g. a stored 2.0 becomes 1.5.
     */
    private void loadUiPreferences(ClientLobbyUiPrefs prefs) {
        uiPreferences = prefs;
        autoUiScale = prefs.isAutoUiScale();
        preferredUiScale = clampUserUiScale(prefs.getUiScale());
        slotsUiScale = clampFrameSize(prefs.getSlotsScale());
        mapUiScale = clampFrameSize(prefs.getMapScale());
        gameInfoUiScale = clampFrameSize(prefs.getGameInfoScale());
        observersUiScale = clampFrameSize(prefs.getObserversScale());
        chatUiScale = clampFrameSize(prefs.getChatScale());
        // The old drag support is disposed before a new one is created, so handlers registered for
        // the previous preferences do not stay attached.
        if (panelDragSupport != null) panelDragSupport.dispose();
        panelDragSupport = new LobbyPanelDragSupport(clientLobbyRoot, prefs.getPanelOffsets(),
                preferencesService::storeInBackground);
        registerPanelControls(prefs);
        panelDragSupport.setScale(effectiveUiScale);
    }

    /**
     * Each setter writes both the field and the given preference object, so sizes changed by
     * dragging land in the preferences the drag support stores.
     */
    private void registerPanelControls(ClientLobbyUiPrefs prefs) {
        buttonUiScales = prefs.getPanelScales();
        registerPanelControl("slots", slotsFrame, () -> slotsUiScale, scale -> {
            slotsUiScale = scale;
            prefs.setSlotsScale(scale);
        });
        registerPanelControl("chat", chatFrame, () -> chatUiScale, scale -> {
            chatUiScale = scale;
            prefs.setChatScale(scale);
        });
        registerPanelControl("observers", observersColumn, () -> observersUiScale, scale -> {
            observersUiScale = scale;
            prefs.setObserversScale(scale);
        });
        registerPanelControl("map", mapFrame, () -> mapUiScale, scale -> {
            mapUiScale = scale;
            prefs.setMapScale(scale);
        });
        registerPanelControl("gameOptions", detailsFrame, () -> gameInfoUiScale, scale -> {
            gameInfoUiScale = scale;
            prefs.setGameInfoScale(scale);
        });
        // The button group and each button use the same panel size controls; their sizes are kept
        // in the shared panel scales.
        registerButtonControl("buttons", actionsPane);
        registerButtonControl("cpuButton", cpuButton);
        registerButtonControl("observerButton", observerButton);
        registerButtonControl("settingsButton", settingsButton);
        registerButtonControl("startButton", startButton);
        registerButtonControl("leaveButton", leaveButton);
        registerButtonControl("uiModsButton", uiModsButton);
        // Register the vote-kick prompt so it stays movable and inside the lobby window.
        if (voteKickPane != null) panelDragSupport.registerMovableOverlay("voteKick", voteKickPane);
    }

    private void registerPanelControl(String id, Node node, DoubleSupplier getScale,
                                      DoubleConsumer setScale) {
        // Every size change is applied at once through the section preview, followed by a
        // coalesced full update.
        panelDragSupport.register(id, node, getScale, scale -> {
            setScale.accept(scale);
            applySectionScalePreview();
        });
    }

    private void registerButtonControl(String id, Node node) {
        // Buttons keep their sizes in the shared button map instead of their own fields.
        registerPanelControl(id, node, () -> buttonUiScale(id), scale -> buttonUiScales.put(id, scale));
    }

    private double buttonUiScale(String id) {
        // A missing entry counts as 1; a stored value passes through clampFrameSize, e.g. 0.5
        // becomes 0.75.
        Double scale = buttonUiScales.get(id);
        return scale == null ? 1 : clampFrameSize(scale);
    }

    private double buttonGroupLogicalWidth() {
        // The grid holds two columns of 162-pixel buttons with a 6-pixel gap, or one 330-pixel
        // button per row, whichever is wider. At defaults both give 330; with the leave button at
        // 1.2 the two columns give 162 * 2.2 + 6 = 362.4.
        double twoColumns = 162 * (Math.max(buttonUiScale("uiModsButton"), buttonUiScale("leaveButton"))
                + Math.max(buttonUiScale("cpuButton"), buttonUiScale("startButton"))) + 6;
        double three = 330 * Math.max(buttonUiScale("observerButton"), buttonUiScale("settingsButton"));
        return Math.max(twoColumns, three) * buttonUiScale("buttons");
    }

    private void applyButtonScales() {
        // Each button multiplies the common scale, the group size and its own size, e.g. 0.8 * 1.1
        // * 1.0 = 0.88 gives a settings button of 290.4 x 31.68 px with an 11.44 px font.
        double scale = effectiveUiScale * buttonUiScale("buttons");
        actionsPane.setHgap(6 * scale);
        actionsPane.setVgap(6 * scale);
        setFixedWidth(actionsPane, buttonGroupLogicalWidth() * effectiveUiScale);
        for (Button button : new Button[]{cpuButton, leaveButton, startButton, uiModsButton, settingsButton, observerButton}) {
            // Looked up by the node's id, which must equal the registration key for a stored size
            // to apply.
            double buttonScale = scale * buttonUiScale(button.getId());
            double width = button == settingsButton || button == observerButton ? 330 : 162;
            setFixedSize(button, width * buttonScale, 36 * buttonScale);
            button.setStyle(String.format(java.util.Locale.ROOT, "-fx-font-size: %.2fpx;", 13 * buttonScale));
        }
    }

    /**
     * Equal minimum, preferred and maximum widths keep a parent from growing or shrinking the
     * region.
     */
    private static void setFixedWidth(Region region, double width) {
        region.setMinWidth(width);
        region.setPrefWidth(width);
        region.setMaxWidth(width);
    }

    private static void setFixedHeight(Region region, double height) {
        region.setMinHeight(height);
        region.setPrefHeight(height);
        region.setMaxHeight(height);
    }

    static double slotFrameLogicalHeightAtDefaultScale() {
        // 54 + 26 + 16 * 31 + 16 = 592 logical pixels, the height logicalContentHeight measures
        // growth against.
        return FACTION_BAR_HEIGHT + slotFrameLogicalHeight(DISPLAY_SLOT_COUNT);
    }

    static double slotFrameLogicalHeight(int configuredSlots) {
        // Header 26, rows 31 each, plus one spacing pixel per row. E.g. 8 slots give 26 + 248 + 8
        // = 282; 0 slots are treated as 1 and give 58.
        int maxSlots = playableSlotCount(configuredSlots);
        return 26
                + maxSlots * 31
                + maxSlots;
    }

    private double slotFrameLogicalHeight() {
        // Uses the lobby's configured slot count, so fewer slots make the frame shorter, e.g. 8
        // slots at size 1 give 54 + 282 = 336.
        return (FACTION_BAR_HEIGHT
                + slotFrameLogicalHeight(connector.getState().getMaxSlots())) * slotsUiScale;
    }

    /** Section size × common UI scale. */
    private double slotControlScale() { return combineSectionScale(effectiveUiScale, slotsUiScale); }
    private double observerControlScale() { return combineSectionScale(effectiveUiScale, observersUiScale); }
    private double chatControlScale() { return combineSectionScale(effectiveUiScale, chatUiScale); }

    static double combineSectionScale(double commonScale, double sectionScale) {
        // E.g. common 0.8 and section 1.25 give a control scale of 1.0.
        return commonScale * sectionScale;
    }

    /** Clamps a combined factor to the product of the common and section scale ranges. */
    static double clampCombinedSectionScale(double scale) {
        if (!Double.isFinite(scale)) return 1;
        return Math.max(MIN_USER_UI_SCALE * MIN_FRAME_SIZE, Math.min(MAX_USER_UI_SCALE * 1.5, scale));
    }

    private void applyFrameScales() {
        // Map and details frames have no helper method; they use the same product of common and
        // section scale inline.
        slotsLobbyFrame.setUiScale(slotControlScale());
        chatLobbyFrame.setUiScale(chatControlScale());
        observersLobbyFrame.setUiScale(observerControlScale());
        mapLobbyFrame.setUiScale(effectiveUiScale * mapUiScale);
        detailsLobbyFrame.setUiScale(effectiveUiScale * gameInfoUiScale);
    }

    private void applySectionScalePreview() {
        // Returns until initialize has installed the frames; a preview before that would size
        // nodes that are not ready.
        if (leaving || lobbyLayout == null || slotsLobbyFrame == null)
            return;
        // Section sizes are applied immediately for direct feedback, and the metrics are marked
        // dirty so the coalesced full update recomputes the content size.
        layoutMetricsDirty = true;
        applySectionScales();
        applyFrameScales();
        refreshScaledLayout();
        lobbyLayout.requestLayout();
        requestContentScaleUpdate();
    }

    private static void setFixedSize(Region region, double width, double height) {
        setFixedWidth(region, width);
        setFixedHeight(region, height);
    }

    private HBox createSizeRow(String labelKey, double value, DoubleConsumer setter) {
        // Slider values are percentages from 75 to 150, the range clampFrameSize allows, e.g. a
        // size of 0.9 starts the slider at 90 and the label at "90%".
        Slider slider = new Slider(75, 150, value * 100);
        slider.setPrefWidth(180);
        slider.setMajorTickUnit(25);
        slider.setMinorTickCount(4);
        slider.setBlockIncrement(5);
        Label percent = new Label(Math.round(value * 100) + "%");
        slider.valueProperty().addListener((obs, ov, nv) -> {
            // Each value change is clamped, stored through the setter and previewed at once, e.g.
            // 112.4 becomes 1.124 and shows "112%".
            double clamped = clampFrameSize(nv.doubleValue() / 100);
            percent.setText(Math.round(clamped * 100) + "%");
            setter.accept(clamped);
            applySectionScalePreview();
        });
        slider.valueChangingProperty().addListener((obs, wasChanging, changing) -> {
            // When the drag ends, the full content size is recomputed and the chat cells
            // re-rendered with the final size.
            if (!changing) {
                layoutMetricsDirty = true;
                requestContentScaleUpdate();
                scaledContentRefresh.playFromStart();
            }
        });
        HBox row = new HBox(8, new Label(i18n.get(labelKey)), slider, percent);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    public void fitContentToWindow() {
        // Requests a refit and retries the reveal, since the window may only now be showing.
        requestContentScaleUpdate();
        maybeRevealInitialView();
    }

    /**
     * Short delay after layout-driven position changes before scrolling a pinned chat back to the
     * bottom; restarted by each change.
     */
    private final PauseTransition chatRelayoutScroll = new PauseTransition(Duration.millis(60));
    /**
     * Upper bound on how long the loading overlay waits for the map preview before revealing the
     * lobby.
     */
    private final PauseTransition initialPreviewTimeout = new PauseTransition(Duration.seconds(4));
    /**
     * The reveal needs the preview loaded or failed, or the timeout passed.
     */
    private boolean initialPreviewReady;
    private boolean initialPreviewTimedOut;
    /**
     * At most one reveal is queued at a time.
     */
    private boolean initialRevealQueued;

    private void maybeRevealInitialView() {
        // Reveals only while the overlay is still shown, the window is showing, a lobby is joined
        // and the local player has a slot; otherwise a later event retries.
        if (leaving || initialLoadingOverlay == null || !initialLoadingOverlay.isVisible()
                || clientLobbyRoot.getScene() == null || clientLobbyRoot.getScene().getWindow() == null
                || !clientLobbyRoot.getScene().getWindow().isShowing()
                || connector.getService().getCurrentLobbyId() == 0
                || connector.getState().findSlotByOwner(connector.getService().getCurrentPlayerId()) == null) {
            return;
        }
        // Starts the timeout once and waits for the preview; the timeout's handler sets
        // initialPreviewTimedOut and calls back here.
        if (!initialPreviewReady && !initialPreviewTimedOut) {
            if (initialPreviewTimeout.getStatus() != Animation.Status.RUNNING) initialPreviewTimeout.playFromStart();
            return;
        }
        if (initialRevealQueued) return;
        initialRevealQueued = true;
        Platform.runLater(() -> {
            initialRevealQueued = false;
            // Conditions are checked again because the lobby may have been left or changed before
            // the queued runnable runs.
            if (leaving || !initialLoadingOverlay.isVisible()
                    || connector.getService().getCurrentLobbyId() == 0
                    || connector.getState().findSlotByOwner(connector.getService().getCurrentPlayerId()) == null) {
                return;
            }
            // Render the current state before the loading overlay is hidden.
            renderSlots();
            renderGameOptions();
            // CSS and layout are applied before fitting so new rows and wrapped labels have real
            // sizes, and again afterwards so the fitted scale is laid out before the overlay
            // disappears.
            clientLobbyRoot.applyCss();
            clientLobbyRoot.layout();
            // Fit only after newly created rows, fonts and wrapped labels are styled and laid out.
            updateContentScale();
            clientLobbyRoot.applyCss();
            clientLobbyRoot.layout();
            initialPreviewTimeout.stop();
            initialLoadingOverlay.setVisible(false);
            initialLoadingOverlay.setManaged(false);
        });
    }

    /**
     * Number of measured rounds; benchmarkCpu adds three unrecorded warm-up rounds before them.
     */
    private static final long CPU_BENCHMARK_REPEATS = 7;

    /** "CPU test": measures CPU speed with a short sort benchmark off the FX thread, caches the score,
     * shows the result, and (if in a lobby) sends it to the lobby. */
    private void reportCpuBenchmark() {
        long now = System.nanoTime();
        // A running benchmark or an active cooldown ignores the click and the automatic start from
        // initialize.
        if (cpuBenchmarkRunning || now < cpuBenchmarkCooldownUntil) return;
        cpuBenchmarkRunning = true;
        cpuButton.setDisable(true);
        cpuButton.setText(i18n.get("lobby.cpuTesting"));
        // supplyAsync without an executor runs the benchmark on the common ForkJoinPool; the
        // result handler hops back to the JavaFX thread before touching nodes or preferences.
        CompletableFuture
                .supplyAsync(ClientLobbyController::benchmarkCpu)
                .whenComplete((score, throwable) -> JavaFxUtil.runLater(() -> {
                    if (throwable == null) {
                        // The score is cached in the preferences and stored, and sent to the lobby
                        // only when a lobby is joined (id not 0).
                        preferencesService.getPreferences().getLastGame().setClientLobbyCpu(score);
                        preferencesService.storeInBackground();
                        if (connector.getService().getCurrentLobbyId() != 0) {
                            connector.getService().setCpu(score);
                        }
                        cpuButton.setText(i18n.get("lobby.cpuResult", score));
                    } else {
                        log.warn("CPU benchmark failed", throwable);
                        cpuButton.setText(i18n.get("lobby.cpuTest"));
                    }
                    cpuBenchmarkRunning = false;
                    // Both a timestamp and a 10-second PauseTransition mark the cooldown; the
                    // transition restores the button's label and re-enables it.
                    cpuBenchmarkCooldownUntil = System.nanoTime() + CPU_BENCHMARK_COOLDOWN_NANOS;
                    PauseTransition cooldown = new PauseTransition(Duration.seconds(10));
                    cooldown.setOnFinished(e -> {
                        cpuButton.setText(i18n.get("lobby.cpuTest"));
                        cpuButton.setDisable(false);
                    });
                    cooldown.play();
                }));
    }

    /** Short median sort benchmark after three warm-up rounds; the sink prevents dead-code elimination.
     * Lower scores are faster; values are clamped to 1..2000. */
    private static int benchmarkCpu() {
        // Runs ten rounds (warm from −3 to 6); each round fills and sorts the same 50,000-element
        // array four times with data that varies by group, and only rounds 0..6 are recorded.
        int[] data = new int[50_000];
        long checksum = 0;
        long[] samples = new long[7];
        for (int warm = -3; warm < CPU_BENCHMARK_REPEATS; warm++) {
            long started = System.nanoTime();
            for (int group = 0; group < 4; group++) {
                for (int i = 0; i < data.length; i++) data[i] = (i + group * 31) * 7919 % 104_729;
                java.util.Arrays.sort(data);
                checksum += data[group];
            }
            long elapsed = System.nanoTime() - started;
            if (warm >= 0) samples[warm] = elapsed;
        }
        cpuBenchmarkSink = checksum;
        java.util.Arrays.sort(samples);
        // Takes the median of the seven sorted samples (index 3) and divides it by 50,000, e.g. a
        // 5,000,000 ns median gives 100; results are clamped, so anything from 100,000,000 ns up
        // gives 2000 and very fast runs give 1.
        long measuredCyclesAtTwoGhz = Math.round(samples[samples.length / 2] / 50_000.0);
        return (int) Math.max(1, Math.min(measuredCyclesAtTwoGhz, 2000));
    }

    /** Fills the UI mods list. */
    private void setupUiMods() {
        setupUiModsList(uiModsListView);
    }

    /** UIDs of the currently activated UI mods. */
    private java.util.Set<String> readActiveUiModUids() {
        try {
            return modService.getActivatedSimAndUIMods().stream()
                    .filter(m -> m.getModType() == com.alnofen.client.domain.ModVersionBean.ModType.UI)
                    .map(com.alnofen.client.domain.ModVersionBean::getUid)
                    .collect(java.util.stream.Collectors.toSet());
        } catch (java.io.IOException e) {
            log.warn("Could not read activated mods", e);
            return java.util.Set.of();
        }
    }

    /** Activates or deactivates one UI mod immediately, re-reading the active set each time. */
    private void toggleUiMod(com.alnofen.client.domain.ModVersionBean mod, boolean active) {
        try {
            List<com.alnofen.client.domain.ModVersionBean> mods = new ArrayList<>(modService.getActivatedSimAndUIMods());
            mods.removeIf(m -> java.util.Objects.equals(m.getUid(), mod.getUid()));
            if (active) {
                mods.add(mod);
            }
            modService.overrideActivatedMods(mods);
        } catch (java.io.IOException ex) {
            log.warn("Could not toggle UI mod {}", mod.getUid(), ex);
        }
    }

    private boolean canViewBannedPlayers(LobbyState state) {
        // Moderation rights over an ordinary player decide access; a null role has none.
        return state.getLocalRole() != null && state.getLocalRole().canModerate(LobbyRole.PLAYER);
    }

    private void onShowBannedPlayers(Dialog settingsDialog) {
        LobbyState state = connector.getState();
        // Refuses without rights and keeps a single banned-players dialog open at a time.
        if (!canViewBannedPlayers(state) || bannedPlayersDialog != null) return;

        ListView<BannedPlayer> bannedList = new ListView<>(state.getBannedPlayers());
        bannedList.getStyleClass().add("client-lobby-banned-list");
        bannedList.setPlaceholder(new Label(i18n.get("lobby.banned.empty")));
        // The list follows the lobby size within bounds, e.g. a 500 px wide root gives 420, 1000
        // px gives 560 and 300 px gives the minimum 280.
        bannedList.prefWidthProperty().bind(createDoubleBinding(
                () -> Math.max(280, Math.min(560, clientLobbyRoot.getWidth() - 80)),
                clientLobbyRoot.widthProperty()));
        bannedList.prefHeightProperty().bind(createDoubleBinding(
                () -> Math.max(160, Math.min(420, clientLobbyRoot.getHeight() - 140)),
                clientLobbyRoot.heightProperty()));
        // Each update builds a fresh row; a missing or blank reason shows the localized
        // "unspecified" text.
        bannedList.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(BannedPlayer item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    return;
                }
                String reason = item.reason() == null || item.reason().isBlank()
                        ? i18n.get("lobby.ban.reason.unspecified") : item.reason();
                Label name = new Label(item.login());
                name.getStyleClass().add("client-lobby-banned-name");
                Label details = new Label(reason);
                details.getStyleClass().add("client-lobby-banned-reason");
                details.setWrapText(true);
                VBox labels = new VBox(3, name, details);
                labels.prefWidthProperty().bind(bannedList.widthProperty().subtract(160));
                HBox.setHgrow(labels, Priority.ALWAYS);
                Button unban = new Button(i18n.get("lobby.unban"));
                unban.getStyleClass().addAll("client-lobby-observer-action", "client-lobby-unban");
                unban.setOnAction(e -> {
                    // Rights are checked again at click time, since the role may have changed
                    // while the dialog was open.
                    if (canViewBannedPlayers(state)) connector.getService().unbanPlayer(item.playerId());
                });
                HBox row = new HBox(12, labels, unban);
                row.setAlignment(Pos.CENTER_LEFT);
                row.getStyleClass().add("client-lobby-banned-row");
                setGraphic(row);
            }
        });

        Button close = new Button(i18n.get("close"));
        close.getStyleClass().add("client-lobby-observer-action");
        close.setMinWidth(90);
        // Reads the field when clicked, after showInDialog has assigned it.
        close.setOnAction(e -> bannedPlayersDialog.close());
        LobbySounds.decorate(close);
        HBox footer = new HBox(close);
        footer.setAlignment(Pos.CENTER_RIGHT);
        VBox root = new VBox(12, bannedList, footer);
        root.setPadding(new Insets(10));
        bannedPlayersDialog = uiService.showInDialog((StackPane) clientLobbyRoot, root, i18n.get("lobby.banned"));
        // Close the list as soon as the local role may no longer moderate.
        bannedPlayersRoleListener = (obs, oldRole, newRole) -> {
            if (!canViewBannedPlayers(state) && bannedPlayersDialog != null) {
                bannedPlayersDialog.close();
            }
        };
        state.localRoleProperty().addListener(bannedPlayersRoleListener);
        // Removes the role listener and clears the fields so a new dialog can open; if the
        // settings dialog is still on screen, an Escape handler on the root that closes it is
        // installed again.
        bannedPlayersDialog.setOnDialogClosed(e -> {
            state.localRoleProperty().removeListener(bannedPlayersRoleListener);
            bannedPlayersRoleListener = null;
            bannedPlayersDialog = null;
            // Restore the Escape handler of the still-open settings dialog.
            if (!leaving && clientLobbyRoot.getChildren().contains(settingsDialog)) {
                clientLobbyRoot.setOnKeyPressed(keyEvent -> {
                    if (keyEvent.getCode() == KeyCode.ESCAPE) settingsDialog.close();
                });
            }
        });
    }

    /**
     * Sends the trimmed input unless the player is globally muted or posts a link without an
     * allowed role, records it in the recall history and clears the input; focus returns to the
     * input in every case.
     */
    public void onSendMessage() {
        String text = chatInput.getText();
        if (text != null && !text.isBlank()) {
            String trimmed = text.trim();
            LobbySlot self = connector.getState().findSlotByOwner(connector.getService().getCurrentPlayerId());
            // Muted if either the local slot or the global mute service says so.
            boolean globallyMuted = (self != null && self.isGloballyMuted())
                    || (globalMuteNotificationService != null && globalMuteNotificationService.isGloballyMuted());
            if (globallyMuted) {
                if (globalMuteNotificationService != null) {
                    globalMuteNotificationService.showCurrentMuteDetails();
                }
                chatInput.clear();
                chatInput.requestFocus();
                return;
            }
            // Only players with an allowed group role may send links.
            if (URL_PATTERN.matcher(trimmed).find()) {
                String role = self != null ? self.getGroupRole() : null;
                if (!URL_ALLOWED_ROLES.contains(role)) {
                    // The refusal is added only to the local chat list as a "System" message;
                    // nothing is sent.
                    connector.getState().getChatMessages().add(new ChatMessage(
                            "System", i18n.get("lobby.chat.linkRestricted"), java.time.Instant.now()));
                    chatInput.clear();
                    return;
                }
            }
            // Sending re-pins the chat, so the player's own message comes into view.
            chatPinnedToBottom = true; // you sent it, so follow the latest again
            chatNewMessageButton.setVisible(false);
            connector.getService().sendChat(trimmed);
            // Add to history
            if (chatHistory.isEmpty() || !chatHistory.get(chatHistory.size() - 1).equals(trimmed)) {
                chatHistory.add(trimmed);
                while (chatHistory.size() > MAX_CHAT_HISTORY) {
                    chatHistory.remove(0);
                }
            }
            // Resets recall to past the newest entry, so the next Up shows the message just sent.
            chatHistoryIndex = chatHistory.size();
            chatInput.clear();
        }
        chatInput.requestFocus();
    }

    private void redirectTypingToChat(KeyEvent event) {
        Node focusOwner = clientLobbyRoot.getScene() == null ? null : clientLobbyRoot.getScene().getFocusOwner();
        // Leaves the event alone when it was already handled, when any text input has focus or is
        // the target, or when Ctrl, Alt or Meta is held.
        if (event.isConsumed() || chatInput.isFocused()
                || isTextInputNode(event.getTarget()) || isTextInputNode(focusOwner)
                || event.isControlDown() || event.isAltDown() || event.isMetaDown()) {
            return;
        }
        String characters = event.getCharacter();
        // Control characters such as Enter, Tab or Backspace are not moved into the input.
        if (characters == null || characters.isEmpty() || characters.codePoints().anyMatch(Character::isISOControl)) {
            return;
        }
        chatInput.requestFocus();
        // The character replaces any selection in the input, or is inserted at the caret, and the
        // event is consumed so it is not typed twice.
        chatInput.replaceSelection(characters);
        event.consume();
    }

    /**
     * Walks from the node up through its parents, so a node inside a text field's skin also
     * counts, as does anything inside an editable ComboBox.
     */
    static boolean isTextInputNode(Object target) {
        if (!(target instanceof Node node)) {
            return false;
        }
        for (Node parent = node; parent != null; parent = parent.getParent()) {
            if (isTextInputType(parent.getClass())) {
                return true;
            }
            if (parent instanceof ComboBox<?> comboBox && comboBox.isEditable()) {
                return true;
            }
        }
        return false;
    }

    static boolean isTextInputType(Class<?> type) {
        // Null is not a text input type.
        return type != null && TextInputControl.class.isAssignableFrom(type);
    }

    // Helper method to focus chat input from external controllers
    public void focusChatInput() {
        // Deferred to a later pulse, so it runs after the event that triggered it has finished.
        JavaFxUtil.runLater(chatInput::requestFocus);
    }

    public void openEmoticonsPopupWindow() {
        // Acts as a toggle: a showing popup is hidden, otherwise it is shown next to the emoticons
        // button.
        prepareEmoticonsPopup();
        Popup popup = emoticonsPopupWindow;
        if (popup != null && popup.isShowing()) {
            popup.hide();
            setEmoticonsButtonPopupOpen(false);
        } else {
            Bounds bounds = emoticonsButton.localToScreen(emoticonsButton.getBoundsInLocal());
            if (bounds != null && emoticonsButton.getScene() != null) {
                // The popup is anchored at its window's bottom-right corner, so it opens above and
                // to the left of the button, 5 px in from its top-right corner.
                double popupX = bounds.getMaxX() - 5;
                double popupY = bounds.getMinY() - 5;
                Node popupContent = popup.getContent().isEmpty() ? null : popup.getContent().get(0);
                uiService.applyEtherealPreferenceColorsForPopupShow(popup, popupContent);
                popup.show(emoticonsButton.getScene().getWindow(), popupX, popupY);
                setEmoticonsButtonPopupOpen(true);
                // Keep keyboard ownership in the chat input while the popup is open.
                chatInput.requestFocus();
            }
        }
    }

    /**
     * Built once and reused; only onHide clears the field.
     */
    private void prepareEmoticonsPopup() {
        if (emoticonsPopupWindow != null) {
            return;
        }

        EmoticonsWindowController emoticonsWindowController = uiService.loadFxml("theme/chat/emoticons/emoticons_window.fxml");
        emoticonsWindowController.setTextInputControl(chatInput);
        emoticonsWindowController.setOnEmoticonSelected(emoticonShortcode -> {
            String emoticonToInsert = emoticonService.getDisplayText(emoticonShortcode);
            // Surrounding spaces keep the inserted emoticon text apart from neighbouring words.
            chatInput.replaceSelection(" " + emoticonToInsert + " ");
            // Return focus to the chat input with the caret after the inserted emoticon.
            chatInput.requestFocus();
            chatInput.selectEnd();
        });

        Popup popup = PopupUtil.createPopup(PopupWindow.AnchorLocation.WINDOW_BOTTOM_RIGHT, emoticonsWindowController.getRoot());
        // The click that auto-hides the popup is consumed, so clicking the emoticons button while
        // it is open closes the popup instead of reopening it.
        popup.setConsumeAutoHidingEvents(true);
        popup.showingProperty().addListener((obs, wasShowing, isShowing) -> {
            if (Boolean.FALSE.equals(isShowing)) {
                setEmoticonsButtonPopupOpen(false);
            }
        });
        emoticonsPopupWindow = popup;
    }

    private void setEmoticonsButtonPopupOpen(boolean open) {
        // The class is added only if missing, so repeated opens do not stack duplicates.
        if (open) {
            if (!emoticonsButton.getStyleClass().contains("emoticons-popup-open")) {
                emoticonsButton.getStyleClass().add("emoticons-popup-open");
            }
        } else {
            emoticonsButton.getStyleClass().remove("emoticons-popup-open");
        }
    }

    static String factionButtonClass(int factionId) {
        // Ids outside 1..length−1 give null; id 5 has no button class but has a theme class.
        return factionId >= 1 && factionId < FACTION_BUTTON_CLASSES.length ? FACTION_BUTTON_CLASSES[factionId] : null;
    }

    static String factionThemeClass(int factionId) {
        return factionId >= 1 && factionId < FACTION_THEME_CLASSES.length ? FACTION_THEME_CLASSES[factionId] : null;
    }

    /**
     * Removes every known faction class from the buttons and the root first, so switching factions
     * leaves only the new one, e.g. id 0 clears them all. The frames receive the raw id.
     */
    private void applyFactionButtonStyle(int factionId) {
        String css = factionButtonClass(factionId);
        String theme = factionThemeClass(factionId);
        for (String cls : FACTION_BUTTON_CLASSES) {
            if (cls != null) {
                actionsPane.getStyleClass().remove(cls);
                for (Node btn : new Node[]{cpuButton, observerButton, settingsButton, startButton, leaveButton, uiModsButton}) {
                    btn.getStyleClass().remove(cls);
                }
            }
        }
        for (String cls : FACTION_THEME_CLASSES) {
            if (cls != null) {
                clientLobbyRoot.getStyleClass().remove(cls);
            }
        }
        if (css != null) {
            for (Node btn : new Node[]{cpuButton, observerButton, settingsButton, startButton, leaveButton, uiModsButton}) {
                btn.getStyleClass().add(css);
            }
        }
        if (theme != null) {
            clientLobbyRoot.getStyleClass().add(theme);
        }
        lobbyFrames.forEach(frame -> frame.setFaction(factionId));
    }

    /** Jumps to the newest chat message and keeps following until the viewport is actually aligned. */
    private void scrollChatToBottom() {
        // An empty list has nothing to align; otherwise this pins the chat and hides the
        // new-message button before starting the timer.
        if (chatListView.getItems().isEmpty()) return;
        chatPinnedToBottom = true;
        chatNewMessageButton.setVisible(false);
        programmaticChatScroll = true;
        // Each call restarts the pass count, so a new message during a running scroll gets the
        // full number of frames.
        chatBottomScrollPasses = 0;
        if (chatBottomScroll == null) {
            chatBottomScroll = new AnimationTimer() {
                @Override
                public void handle(long now) {
                    // Stops itself when the lobby is left, the list empties or the list has no
                    // scene.
                    if (leaving || chatListView.getItems().isEmpty()) {
                        stopChatBottomScroll();
                        return;
                    }
                    if (chatListView.getScene() == null) {
                        stopChatBottomScroll();
                        return;
                    }
                    int last = chatListView.getItems().size() - 1;
                    if (chatListView.getSkin() instanceof BottomAlignedListViewSkin<?> skin) {
                        // Re-aligns every frame because cell heights may still change after the
                        // first layout.
                        skin.showAsLast(last);
                        chatBottomScrollPasses++;
                        // Stops after at least three frames once the last cell's bottom lies
                        // inside the viewport, and after eight frames regardless.
                        if ((chatBottomScrollPasses >= 3 && skin.isLastVisibleAndAligned(last))
                                || chatBottomScrollPasses >= 8) {
                            stopChatBottomScroll();
                        }
                    } else {
                        // Without the custom skin one scrollTo is all that is done.
                        chatListView.scrollTo(last);
                        stopChatBottomScroll();
                    }
                }
            };
        }
        chatBottomScroll.start();
    }

    /**
     * Also clears programmaticChatScroll, so user scrolling is tracked again.
     */
    private void stopChatBottomScroll() {
        if (chatBottomScroll != null) chatBottomScroll.stop();
        programmaticChatScroll = false;
    }

    /**
     * With the custom skin only the visible cells are rebuilt; other cells are updated when the
     * list reuses them for new rows.
     */
    private void refreshChatCells() {
        if (chatListView.getSkin() instanceof BottomAlignedListViewSkin<?> skin) {
            // Refreshing only the visible cells keeps palette/censorship updates responsive even
            // in a very long match without reinstantiating the entire virtualized list.
            for (ListCell<?> cell : skin.visibleCells()) {
                if (cell instanceof ChatMessageCell chatCell) {
                    chatCell.refreshContent();
                }
            }
            skin.requestCellsLayout();
        } else {
            chatListView.refresh();
        }
        // A refresh can change cell heights, so a pinned chat is re-aligned afterwards.
        if (chatPinnedToBottom) scrollChatToBottom();
    }

    private void updateChatPinnedState() {
        // Ignored during programmatic scrolling, when the position does not reflect the user's
        // choice.
        if (programmaticChatScroll) return;
        if (chatListView.getSkin() instanceof BottomAlignedListViewSkin<?> skin) {
            // Pinned exactly when the last message is at the bottom; otherwise a scroll or drag
            // has left the chat unpinned.
            chatPinnedToBottom = skin.isAtBottom(chatListView.getItems().size() - 1);
            if (chatPinnedToBottom) {
                // Reached the bottom, clear the signal
                chatNewMessageButton.setVisible(false);
            }
        }
    }

    private boolean isOwnChatMessage(ChatMessage message) {
        LobbySlot self = connector.getState().findSlotByOwner(connector.getService().getCurrentPlayerId());
        // Compares the local slot's player name with the sender; without a slot no message counts
        // as own.
        return self != null && java.util.Objects.equals(self.getPlayerName(), message.sender());
    }

    public void onScrollToLatestMessage() {
        // Jumps to the newest message and hands the keyboard back to the chat input.
        scrollChatToBottom();
        focusChatInput();
    }

    // ── Chat input: history (Up/Down) + command auto-complete (Tab) ────────

    private void onChatKeyPressed(javafx.scene.input.KeyEvent e) {
        // Up and Down are consumed only when the recall history handled them; Tab is consumed
        // inside onChatTabComplete for input starting with "!".
        switch (e.getCode()) {
            case TAB -> onChatTabComplete(e);
            case UP -> {
                if (recallHistory(-1)) e.consume();
            }
            case DOWN -> {
                if (recallHistory(1)) e.consume();
            }
            default -> { /* no-op */ }
        }
    }

    /** Moves through sent messages. Returns true if history was used (so the key is consumed). */
    private boolean recallHistory(int direction) {
        // With history [a, b, c] and index 3, Up shows "c" (index 2) and Up at index 0 stays at
        // "a"; Down from index 2 reaches 3 and clears the input. An empty history leaves the key
        // to its default handling.
        if (chatHistory.isEmpty()) return false;
        int newIndex = Math.max(0, Math.min(chatHistory.size(), chatHistoryIndex + direction));
        chatHistoryIndex = newIndex;
        if (newIndex == chatHistory.size()) {
            chatInput.clear();
        } else {
            chatInput.setText(chatHistory.get(newIndex));
            // The caret is placed at the end so typing continues after the recalled text.
            chatInput.positionCaret(chatInput.getText().length());
        }
        return true;
    }

    /** Tab completes lobby commands and the player-name argument of {@code !votekick}/{@code !kick}. */
    private void onChatTabComplete(javafx.scene.input.KeyEvent e) {
        // Without a space the command name is completed from LOBBY_COMMANDS; after "!votekick " or
        // "!kick " the player name is completed. Tab is consumed for any input starting with "!",
        // so it never moves focus away from the input.
        String text = chatInput.getText();
        if (text == null || !text.startsWith("!")) return;
        e.consume();
        int space = text.indexOf(' ');
        if (space < 0) {
            String low = text.toLowerCase();
            List<String> cmds = LOBBY_COMMANDS.stream().filter(c -> c.startsWith(low)).toList();
            String next = nextCycle(cmds, low);
            if (next != null) {
                // Add a trailing space, except after the "all" variants.
                chatInput.setText(next.endsWith(" all") ? next : next + " ");
                chatInput.positionCaret(chatInput.getText().length());
            }
            return;
        }
        String cmd = text.substring(0, space).toLowerCase();
        // Only the kick commands take a player-name argument; other commands with a space are left
        // as typed.
        if (!cmd.equals("!votekick") && !cmd.equals("!kick")) return;
        String prefix = text.substring(space + 1);
        // Candidates are the player names of all slots, observers included, skipping slots without
        // a name.
        List<String> names = connector.getState().getSlots().stream()
                .map(LobbySlot::getPlayerName).filter(Objects::nonNull).toList();
        String plow = prefix.toLowerCase();
        List<String> matches = names.stream().filter(n -> n.toLowerCase().startsWith(plow)).toList();
        // Prefix matches come first; only when none exist and something was typed are names
        // containing the text offered, e.g. "ice" matches "Alice".
        if (matches.isEmpty() && !plow.isEmpty()) {
            matches = names.stream().filter(n -> n.toLowerCase().contains(plow)).toList();
        }
        // The typed argument is passed as current, so once it equals a full name, the next Tab
        // moves to the following candidate.
        String next = nextCycle(matches, prefix);
        if (next != null) {
            chatInput.setText(text.substring(0, space + 1) + next);
            chatInput.positionCaret(chatInput.getText().length());
        }
    }

    /** Cycles through candidates: the one after {@code current} (wrapping to the first). */
    private static String nextCycle(List<String> matches, String current) {
        // Returns the entry after the one equal to current (ignoring case), wrapping around: with
        // [x, y, z], "y" gives z, "z" gives x, and a current value not in the list gives x. An
        // empty list gives null.
        if (matches.isEmpty()) return null;
        int idx = -1;
        for (int i = 0; i < matches.size(); i++) {
            if (matches.get(i).equalsIgnoreCase(current)) {
                idx = i;
                break;
            }
        }
        return matches.get((idx + 1) % matches.size());
    }

    /** Schedules at most one slot re-render per pulse. */
    private void requestSlotRender() {
        slotRenders.request();
    }

    /** Rebuilds the slot rows and observer column. */
    private void renderSlots() {
        // Splits the slots into observers and players, places players by start spot, fills the
        // table and observer column, plays join and leave cues, and updates the faction styling,
        // the observer button and the vote panel.
        LobbyState state = connector.getState();
        int maxSlots = playableSlotCount(state.getMaxSlots());
        Map<Integer, LobbySlot> bySpot = new HashMap<>();
        List<LobbySlot> observers = new ArrayList<>();
        List<LobbySlot> occupiedWithoutSpot = new ArrayList<>();
        for (LobbySlot slot : state.getSlots()) {
            if (slot.isObserver()) {
                // A slot that moved into the observer column gives up its player row controller,
                // and vice versa below, so each slot has at most one cached row.
                ClientLobbySlotController watcherCard = slotCardCache.remove(slot);
                if (watcherCard != null) watcherCard.dispose();
                observers.add(slot);
            } else {
                ClientLobbySlotController obsCard = observerCardCache.remove(slot);
                if (obsCard != null) obsCard.dispose();
                int spot = slot.getStartSpot();
                // The first slot claiming a spot within 1..maxSlots gets it; duplicates and
                // out-of-range spots wait in occupiedWithoutSpot.
                if (spot >= 1 && spot <= maxSlots && !bySpot.containsKey(spot)) bySpot.put(spot, slot);
                else occupiedWithoutSpot.add(slot);
            }
        }

        List<Node> teams = new ArrayList<>();
        teams.add(buildSlotHeader());
        Set<Integer> closedSpots = new HashSet<>(state.getClosedSpots());
        // Each spot takes its own slot, else a closed row, else the next waiting slot, else an
        // open row. E.g. with 4 spots, A and B both on spot 1, C on spot 9 and spot 2 closed: A,
        // closed, B, C.
        for (int spot = 1; spot <= maxSlots; spot++) {
            LobbySlot slot = bySpot.get(spot);
            Node row;
            if (slot != null) row = buildSlotCard(slot);
            else if (closedSpots.contains(spot)) row = buildClosedSlotRow(spot);
            else if (!occupiedWithoutSpot.isEmpty()) row = buildSlotCard(occupiedWithoutSpot.remove(0));
            else row = buildEmptySlotRow(spot);
            if (row instanceof Region region) region.setMaxWidth(Double.MAX_VALUE);
            teams.add(row);
        }

        List<Node> observerRows = new ArrayList<>();
        for (LobbySlot observer : observers) observerRows.add(buildObserverRow(observer));
        if (observers.isEmpty()) {
            Label none = new Label(i18n.get("lobby.observers.none"));
            none.getStyleClass().add("client-lobby-slot-open");
            observerRows.add(none);
        }

        int members = state.getSlots().size(); // everyone in the lobby, observers included
        state.getPlayerCount();
        boolean full = state.isFull();
        boolean selfPresent = state.findSlotByOwner(connector.getService().getCurrentPlayerId()) != null;

        // Sound cues fire only while this controller is still active: hide()/leave flips `leaving`,
        // so closing the lobby (which tears down / re-syncs the slots) does NOT play a spurious "left" sound.
        boolean connected = !leaving && selfPresent;
        // Cues play only after the first connected render and while the member count changes, e.g.
        // 5 to 6 plays a join and 6 to 5 a leave; leaving or losing the own slot disarms them.
        if (connected) {
            if (!soundsArmed) {
                soundsArmed = true; // baseline for this session — the initial-sync joins stay silent
            } else {
                if (members > lastMemberCount) LobbySounds.playPlayerJoined();
                else if (members < lastMemberCount) LobbySounds.playPlayerLeft();
            }
        } else {
            soundsArmed = false;
        }
        lastMemberCount = members;
        lastFull = full;

        teamsPane.getChildren().setAll(teams);
        // The slot frame height is recomputed because the slot count may have changed.
        setFixedHeight(slotsFrame, slotFrameLogicalHeight() * effectiveUiScale);
        observersPane.getChildren().setAll(observerRows);
        observersColumn.setVisible(true);
        observersColumn.setManaged(true);

        // Re-skin the action buttons with the local player's faction. Re-registered only when
        // the self-slot actually changes, so styling is updated without leaking listeners on
        // every renderSlots call.
        LobbySlot self = state.findSlotByOwner(connector.getService().getCurrentPlayerId());
        if (self != null) {
            if (self != lastSelfSlot) {
                if (lastSelfSlot != null && selfFactionStyleListener != null) {
                    lastSelfSlot.factionProperty().removeListener(selfFactionStyleListener);
                }
                lastSelfSlot = self;
                applyFactionButtonStyle(self.getFaction());
                // The restyle is deferred to a later pulse; a null new value is ignored.
                selfFactionStyleListener = (obs, ov, nv) -> {
                    if (nv != null) {
                        JavaFxUtil.runLater(() -> {
                            applyFactionButtonStyle(nv.intValue());
                            updateQuickFactionSelector();
                        });
                    }
                };
                self.factionProperty().addListener(selfFactionStyleListener);
            }
        } else {
            // Without a slot the old listener is removed and all faction styling cleared.
            if (lastSelfSlot != null && selfFactionStyleListener != null) {
                lastSelfSlot.factionProperty().removeListener(selfFactionStyleListener);
            }
            lastSelfSlot = null;
            applyFactionButtonStyle(0);
        }

        // The "observer" toggle button: shows "Take slot" while you're an observer, "Become observer" otherwise.
        boolean selfObserver = self != null && self.isObserver();
        observerButton.setText(i18n.get(selfObserver ? "lobby.takeSlot" : "lobby.becomeObserver"));
        // The observer button is visible and managed only while the local player has a slot.
        boolean inLobby = self != null;
        observerButton.setVisible(inLobby);
        observerButton.setManaged(inLobby);
        // An observer cannot take a slot while all player slots are taken.
        observerButton.setDisable(selfObserver && state.getPlayerCount() >= state.getPlayerCapacity());
        updateQuickFactionSelector();

        updateVoteKickUi();
    }

    /**
     * Voting sends the same chat command a player could type.
     */
    public void onVoteKickYes() {
        connector.getService().sendChat("!yes");
    }

    public void onVoteKickNo() {
        connector.getService().sendChat("!no");
    }

    /** Shows the active kick vote and its countdown. */
    private void updateVoteKickUi() {
        // Shows the panel while a vote exists and the lobby is not being left, updates countdown
        // and prompt texts, and shows the vote buttons only to players who may still vote.
        if (voteKickPane == null) return;
        LobbyState.VoteKick vote = connector.getState().getVoteKick();
        boolean active = vote != null && !leaving;
        // True only on the change from hidden to shown, so the panel is constrained into the
        // window once per vote.
        boolean opening = active && !voteKickPane.isVisible();
        voteKickPane.setVisible(active);
        voteKickPane.setManaged(active);
        if (opening && panelDragSupport != null) {
            JavaFxUtil.runLater(() -> {
                // Deferred until the panel has been laid out; skipped when the lobby was left or
                // the vote ended meanwhile.
                if (leaving || !voteKickPane.isVisible()) return;
                clientLobbyRoot.layout();
                // Keep the prompt inside the window once it has been laid out.
                panelDragSupport.constrain(voteKickPane);
            });
        }
        // Without a vote the clock and window flashing stop and the announced id is reset.
        if (!active) {
            lastNotifiedVoteId = null;
            voteClock.stop();
            stopVoteAttention();
            return;
        }
        if (voteClock.getStatus() != Animation.Status.RUNNING) voteClock.play();
        // A deadline of 0 means none is known; expired means a known deadline with 0 seconds left.
        boolean expired = vote.deadlineNanos() != 0 && vote.remainingSeconds() == 0;
        // The label key follows the deadline: none known gives the "unknown" text, 0 seconds left
        // the "finishing" text, otherwise the remaining seconds.
        voteKickTimeLabel.setText(i18n.get(vote.deadlineNanos() == 0
                ? "lobby.voteKick.timeUnknown"
                : expired ? "lobby.voteKick.finishing" : "lobby.voteKick.remaining",
                vote.remainingSeconds()));
        // An expired vote stops the window flashing even though the panel stays up.
        if (expired) stopVoteAttention();
        voteKickLabel.setText(i18n.get("lobby.voteKick.prompt",
                vote.initiatorLogin(), vote.targetLogin(), vote.yesCount(), vote.required(), vote.noCount()));
        // Hide the buttons once you can no longer vote: the vote has expired, you are an observer,
        // are the target, or you have already voted.
        int self = connector.getService().getCurrentPlayerId();
        LobbySlot selfSlot = connector.getState().findSlotByOwner(self);
        boolean canVote = !expired && selfSlot != null && !selfSlot.isObserver()
                && self != vote.targetId() && !vote.votedIds().contains(self);
        voteKickYesButton.setVisible(canVote);
        voteKickYesButton.setManaged(canVote);
        voteKickNoButton.setVisible(canVote);
        voteKickNoButton.setManaged(canVote);
    }

    /**
     * Announces each vote once, skipping votes that are already expired; the notification's action
     * opens the client lobby.
     */
    private void notifyVoteStarted(LobbyState.VoteKick vote) {
        if (leaving || java.util.Objects.equals(lastNotifiedVoteId, vote.voteId())
                || (vote.deadlineNanos() != 0 && vote.remainingSeconds() == 0)) return;
        lastNotifiedVoteId = vote.voteId();
        // Notify, and flash the window while it is not focused.
        notificationService.addNotification(new TransientNotification(i18n.get("lobby.voteKick.title"),
                i18n.get("lobby.voteKick.notification", vote.initiatorLogin(), vote.targetLogin()), null,
                event -> eventBus.post(new OpenClientLobbyEvent())));
        // Any earlier flashing is stopped first, so at most one window carries the focus listener.
        stopVoteAttention();
        // The window flashes only when it is a Stage without focus; focusing it later stops the
        // flashing through voteWindowFocusListener.
        if (clientLobbyRoot.getScene() != null
                && clientLobbyRoot.getScene().getWindow() instanceof Stage stage
                && !stage.isFocused()) {
            flashingVoteStage = stage;
            stage.focusedProperty().addListener(voteWindowFocusListener);
            platformService.startFlashingWindow(stage.getTitle(),
                    ProcessHandle.current().pid());
        }
    }

    /**
     * Removes the focus listener and stops the flashing for the stage that was flashed, then
     * forgets it.
     */
    private void stopVoteAttention() {
        if (flashingVoteStage != null) {
            flashingVoteStage.focusedProperty().removeListener(voteWindowFocusListener);
            platformService.stopFlashingWindow(flashingVoteStage.getTitle(),
                    ProcessHandle.current().pid());
            flashingVoteStage = null;
        }
    }

    static int playableSlotCount(int configuredMaxSlots) {
        // E.g. 0 gives 1, 8 gives 8, 20 gives 16.
        return Math.max(1, Math.min(DISPLAY_SLOT_COUNT, configuredMaxSlots));
    }

    /** Header of the slot rows (#, flag, rating, EXP, games, player, avatar, color, faction, CPU, ready). */
    private Node buildSlotHeader() {
        // Column widths and order must match rescaleSlotRows' width table and the empty, closed
        // and occupied rows, or the columns stop lining up.
        double zoom = slotControlScale();
        HBox legend = new HBox(6 * zoom);
        setScaledRowHeight(legend, 26, zoom);
        legend.setAlignment(Pos.CENTER_LEFT);
        legend.getStyleClass().add("client-lobby-slot-legend");
        legend.setMaxWidth(Double.MAX_VALUE);
        legend.setPadding(new javafx.geometry.Insets(2 * zoom, 6 * zoom, 2 * zoom, 6 * zoom));
        // Column widths are scaled by the slot-area zoom, in sync with buildSlotCard/buildEmptySlotRow.
        Label num = headerCell("#", 28);
        javafx.scene.layout.Region flag = fixed(32);
        Label rating = headerCell(i18n.get("lobby.colHeader.rating"), 60);
        Label exp = headerCell("EXP", 62);
        Label wins = headerCell(i18n.get("lobby.colHeader.games"), 60);
        Label nameCol = new Label(i18n.get("lobby.colHeader.player"));
        nameCol.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(nameCol, Priority.ALWAYS);
        javafx.scene.layout.Region avs = fixed(50);
        Label color = headerCell(i18n.get("lobby.color"), 50);
        Label faction = headerCell(i18n.get("lobby.faction"), 50);
        Label cpu = headerCell(i18n.get("lobby.colHeader.cpu"), 46);
        Label ready = headerCell(i18n.get("lobby.ready"), 44);
        // #, flag, rating, exp, wins, name, avatar, color, faction, cpu, ready
        legend.getChildren().setAll(num, flag, rating, exp, wins, nameCol, avs, color, faction, cpu, ready);
        return legend;
    }

    /** An open slot in the vertical table layout, with the same columns as occupied rows. */
    private Node buildEmptySlotRow(int spot) {
        // Same columns as the header; only the number and the "open" label have text.
        double zoom = slotControlScale();
        HBox row = new HBox(6 * zoom);
        setScaledRowHeight(row, 31, zoom);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("client-lobby-slot-empty");
        row.setPadding(new javafx.geometry.Insets(1 * zoom, 6 * zoom, 1 * zoom, 6 * zoom));
        Label num = headerCell(String.valueOf(spot), 28);
        num.getStyleClass().add("client-lobby-slot-number");
        javafx.scene.layout.Region flag = fixed(32);
        javafx.scene.layout.Region rating = fixed(60);
        javafx.scene.layout.Region exp = fixed(62);
        javafx.scene.layout.Region wins = fixed(60);
        Label name = new Label(i18n.get("lobby.slot.open"));
        name.getStyleClass().add("client-lobby-slot-open");
        name.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(name, Priority.ALWAYS);
        javafx.scene.layout.Region avatar = fixed(50);
        javafx.scene.layout.Region color = fixed(50);
        javafx.scene.layout.Region faction = fixed(50);
        javafx.scene.layout.Region cpu = fixed(46);
        javafx.scene.layout.Region ready = fixed(44);
        // Cells in exactly the same order as the header: #, flag, rating, exp, wins, name, avatar, color, faction, cpu, ready.
        row.getChildren().setAll(num, flag, rating, exp, wins, name, avatar, color, faction, cpu, ready);
        LobbyState st = connector.getState();
        // Only a local player with a slot gets the clickable hand cursor and occupy tooltip.
        if (st.findSlotByOwner(connector.getService().getCurrentPlayerId()) != null) {
            row.setCursor(Cursor.HAND);
            Tooltip.install(row, new Tooltip(i18n.get("lobby.slot.occupy")));
            row.setOnMouseClicked(ev -> {
                // Re-check the local slot at click time; a ready player cannot move.
                LobbySlot currentSelf = st.findSlotByOwner(connector.getService().getCurrentPlayerId());
                // Only the primary button of a player who is not ready sends the occupy request.
                if (ev.getButton() == MouseButton.PRIMARY && currentSelf != null && !currentSelf.isReady()) {
                    LobbySounds.playButtonClick();
                    connector.getService().occupySpot(spot);
                    // Return focus to chat.
                    focusChatInput();
                }
            });
        }
        return row;
    }

    /** A closed spot in the vertical table layout, with the same columns as occupied rows. */
    private Node buildClosedSlotRow(int spot) {
        // Same columns as the empty row, but with a closed label and no click handling.
        double zoom = slotControlScale();
        HBox row = new HBox(6 * zoom);
        setScaledRowHeight(row, 31, zoom);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("client-lobby-slot-closed");
        row.setPadding(new javafx.geometry.Insets(1 * zoom, 6 * zoom, 1 * zoom, 6 * zoom));
        Label num = headerCell(String.valueOf(spot), 28);
        num.getStyleClass().add("client-lobby-slot-number");
        javafx.scene.layout.Region flag = fixed(32);
        javafx.scene.layout.Region rating = fixed(60);
        javafx.scene.layout.Region exp = fixed(62);
        javafx.scene.layout.Region wins = fixed(60);
        Label name = new Label(i18n.get("lobby.slot.closed"));
        name.getStyleClass().add("client-lobby-slot-closed-label");
        name.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(name, Priority.ALWAYS);
        javafx.scene.layout.Region avatar = fixed(50);
        javafx.scene.layout.Region color = fixed(50);
        javafx.scene.layout.Region faction = fixed(50);
        javafx.scene.layout.Region cpu = fixed(46);
        javafx.scene.layout.Region ready = fixed(44);
        row.getChildren().setAll(num, flag, rating, exp, wins, name, avatar, color, faction, cpu, ready);
        return row;
    }

    /** An inactive slot in the vertical table layout, with the same columns as occupied rows. */
    private Node buildInactiveSlotRow(int spot) {
        double zoom = slotControlScale();
        HBox row = new HBox(6 * zoom);
        setScaledRowHeight(row, 31, zoom);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("client-lobby-slot-inactive");
        row.setPadding(new javafx.geometry.Insets(1 * zoom, 6 * zoom, 1 * zoom, 6 * zoom));
        Label num = headerCell(String.valueOf(spot), 28);
        num.getStyleClass().add("client-lobby-slot-number");
        javafx.scene.layout.Region flag = fixed(32);
        javafx.scene.layout.Region rating = fixed(60);
        javafx.scene.layout.Region exp = fixed(62);
        javafx.scene.layout.Region wins = fixed(60);
        javafx.scene.layout.Region inactiveSpacer = new javafx.scene.layout.Region();
        inactiveSpacer.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(inactiveSpacer, Priority.ALWAYS);
        javafx.scene.layout.Region avatar = fixed(50);
        javafx.scene.layout.Region color = fixed(50);
        javafx.scene.layout.Region faction = fixed(50);
        javafx.scene.layout.Region cpu = fixed(46);
        javafx.scene.layout.Region ready = fixed(44);
        row.getChildren().setAll(num, flag, rating, exp, wins, inactiveSpacer, avatar, color, faction, cpu, ready);
        return row;
    }

    /**
     * Empty spacer whose minimum and maximum widths are the logical width times the slot zoom.
     */
    private javafx.scene.layout.Region fixed(double w) {
        javafx.scene.layout.Region r = new javafx.scene.layout.Region();
        r.setMinWidth(w * slotControlScale());
        r.setMaxWidth(w * slotControlScale());
        return r;
    }

    /**
     * Equal minimum, preferred and maximum heights, e.g. 31 * 1.2 = 37.2 px.
     */
    private static void setScaledRowHeight(Region row, double logicalHeight, double zoom) {
        double height = logicalHeight * zoom;
        row.setMinHeight(height);
        row.setPrefHeight(height);
        row.setMaxHeight(height);
    }

    /**
     * Centered label fixed to the logical width times the slot zoom.
     */
    private Label headerCell(String text, double w) {
        Label l = new Label(text);
        l.setMinWidth(w * slotControlScale());
        l.setMaxWidth(w * slotControlScale());
        l.setAlignment(Pos.CENTER);
        return l;
    }

    /** Builds one slot row through the shared FXML component, cached per slot. */
    private Node buildSlotCard(LobbySlot slot) {
        // A cached row is reused; only a new slot loads the row FXML and binds the slot.
        ClientLobbySlotController cc = slotCardCache.get(slot);
        if (cc == null) {
            cc = ((ClientLobbySlotController) uiService.loadFxml("theme/lobby/client_lobby_slot.fxml"));
            cc.setFocusChatInput(this::focusChatInput);
            cc.setUiScale(slotControlScale());
            cc.setSlot(slot);
            slotCardCache.put(slot, cc);
        }
        Node root = cc.getRoot();
        if (root instanceof Region region) {
            // The zoom is applied on every render, since the slot size or common scale may have
            // changed since the row was cached.
            cc.setUiScale(slotControlScale());
            setScaledRowHeight(region, 31, slotControlScale());
        }
        return root;
    }

    private Node buildObserverRow(LobbySlot slot) {
        // Observer rows use the same row FXML switched to observer mode, 34 logical pixels high at
        // the observer section's scale.
        ClientLobbySlotController row = observerCardCache.get(slot);
        if (row == null) {
            row = ((ClientLobbySlotController) uiService.loadFxml("theme/lobby/client_lobby_slot.fxml"));
            row.setFocusChatInput(this::focusChatInput);
            row.setSlot(slot);
            row.configureAsObserverRow();
            row.setUiScale(observerControlScale());
            observerCardCache.put(slot, row);
        }
        Node root = row.getRoot();
        if (root instanceof Region region) {
            row.setUiScale(observerControlScale());
            setScaledRowHeight(region, 34, observerControlScale());
        }
        return root;
    }

    public void onShowUiMods() {
        // The Ethereal layout design uses its own mod manager FXML; other designs use the default
        // one.
        String fxml = preferencesService.getPreferences().getLayoutDesign() == Preferences.LayoutDesign.ETHEREAL
                ? "theme/mod_manager_ethereal.fxml"
                : "theme/mod_manager.fxml";
        ModManagerController modManager = uiService.loadFxml(fxml);
        modManager.setCloseable(true);
        Dialog dialog = uiService.showInDialog((StackPane) clientLobbyRoot, modManager.getRoot(),
                i18n.get("lobby.uiMods"));
        // Apply the mod manager's changes when the dialog closes.
        dialog.setOnDialogClosed(e -> modManager.apply());
        modManager.setOnCloseButtonClickedListener(dialog::close);
    }

    private void setupUiModsList(ListView<ModVersionBean> listView) {
        List<ModVersionBean> uiMods = modService.getInstalledModVersions().stream()
                .filter(m -> m.getModType() == com.alnofen.client.domain.ModVersionBean.ModType.UI)
                .sorted(java.util.Comparator.comparing(
                        m -> m.getMod() != null && m.getMod().getDisplayName() != null
                                ? m.getMod().getDisplayName().toLowerCase() : ""))
                .toList();
        listView.setItems(javafx.collections.FXCollections.observableList(uiMods));
        listView.setCellFactory(lv -> new ListCell<>() {
            private final CheckBox checkBox = new CheckBox();

            {
                checkBox.setOnAction(e -> {
                    ModVersionBean mod = getItem();
                    if (mod != null) {
                        toggleUiMod(mod, checkBox.isSelected());
                    }
                });
            }

            @Override
            protected void updateItem(ModVersionBean mod, boolean empty) {
                super.updateItem(mod, empty);
                if (empty || mod == null || mod.getMod() == null) {
                    setGraphic(null);
                    return;
                }
                checkBox.setText(mod.getMod().getDisplayName());
                checkBox.setSelected(readActiveUiModUids().contains(mod.getUid()));
                setGraphic(checkBox);
            }
        });
    }

    /** True if one of the current user's groups may change the balance (featured mod). */
    private boolean canChangeBalance() {
        // Compares each group, lower-cased, with the allowed names ignoring case; a null set or
        // null entries grant nothing.
        java.util.Set<String> groups = moderatorService.getGroup();
        if (groups == null) return false;
        return groups.stream().anyMatch(g -> g != null
                && BALANCE_CHANGE_GROUPS.stream().anyMatch(b -> b.equalsIgnoreCase(g.toLowerCase())));
    }

    /** Friendly balance name shown in the UI, mapped from the technical featured-mod value
     *  ({@code "faf"}/{@code "fafbeta"}/other). */
    private static String balanceDisplayFromTechnical(String technical) {
        // The two known technical values map to the two names the balance combo offers; null shows
        // the beta name, and any other value is shown unchanged.
        if (technical == null) return "Gap Beta Balance";
        return switch (technical) {
            case "faf" -> "Gap Balance";
            case "fafbeta" -> "Gap Beta Balance";
            default -> technical;
        };
    }

    /** Technical featured-mod value for a balance selection (identity for anything unknown). */
    private static String balanceTechnicalFromDisplay(String display) {
        // Inverse of balanceDisplayFromTechnical: null becomes the beta value, unknown names pass
        // through unchanged, so a round trip returns the original technical value.
        if (display == null) return "fafbeta";
        return switch (display) {
            case "Gap Balance" -> "faf";
            case "Gap Beta Balance" -> "fafbeta";
            default -> display;
        };
    }

    /**
     * Builds the translation key from option key and value, e.g. Victory with domination gives
     * "lobby.option.value.Victory.domination", with the value's text also passed to getOrDefault.
     */
    private String gameOptionValue(String key, Object value) {
        String technicalValue = String.valueOf(value);
        return i18n.getOrDefault(technicalValue, "lobby.option.value." + key + "." + technicalValue);
    }

    /**
     * Both the dropdown cells and the button cell are localized, so the closed combo shows the
     * same text; the items stay technical values.
     */
    private void localizeGameOptionCombo(ComboBox<String> combo, String key) {
        combo.setCellFactory(list -> localizedGameOptionCell(key));
        combo.setButtonCell(localizedGameOptionCell(key));
    }

    private ListCell<String> localizedGameOptionCell(String key) {
        return new ListCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setText(empty || value == null ? null : gameOptionValue(key, value));
            }
        };
    }

    /** Settings dialog: personal UI settings for everyone, balance for permitted groups, and game
     * settings (title, victory, fog, unit cap, cheats) for the admin only. */
    public void onShowSettings() {
        // Builds the settings dialog: personal UI settings for everyone, balance for permitted
        // groups, game settings for the admin. Sliders preview changes live; Apply stores and
        // sends them, Cancel restores the scales captured here.
        LobbyState state = connector.getState();
        Map<String, Object> opts = state.getGameOptions();
        ClientLobbyService service = connector.getService();
        boolean isAdmin = state.getLocalRole() == LobbyRole.ADMIN;
        ClientLobbyPrefs lobbyPrefs = preferencesService.getPreferences().getClientLobby();
        // Captured at open; Apply writes the layout values into this object.
        ClientLobbyUiPrefs layoutPrefs = uiPreferences;
        // Snapshot restored by Cancel to undo the live previews.
        final boolean savedAutoUiScale = autoUiScale;
        final double savedUiScale = preferredUiScale;
        final double savedSlotsScale = slotsUiScale;
        final double savedMapScale = mapUiScale;
        final double savedGameInfoScale = gameInfoUiScale;
        final double savedObserversScale = observersUiScale;
        final double savedChatScale = chatUiScale;
        // One-element array so handlers created before the dialog exists can close it once
        // showInDialog has returned it.
        final Dialog[] dialogRef = new Dialog[1];

        VBox box = new VBox(10);
        box.setPadding(new Insets(12));
        box.setPrefWidth(560);
        box.setMinWidth(0);

        Label uiTitle = new Label(i18n.get("lobby.settings.ui"));
        uiTitle.getStyleClass().add("client-lobby-section-title");
        CheckBox separateUiPerAutohost = new CheckBox(i18n.get("lobby.settings.separateUiPerAutohost"));
        separateUiPerAutohost.setSelected(lobbyPrefs.isSeparateUiPerAutohost());
        Label separateUiPerAutohostHint = new Label(i18n.get("lobby.settings.separateUiPerAutohostHint"));
        separateUiPerAutohostHint.setWrapText(true);

        // Voice volume (0..100%): previewed live, saved on apply.
        Slider voiceVolume = new Slider(0, 1, lobbyPrefs.getVoiceSoundVolume());
        voiceVolume.setPrefWidth(180);
        Label voiceVolumeLabel = new Label(Math.round(lobbyPrefs.getVoiceSoundVolume() * 100) + "%");
        // Previewed at once through LobbySounds; the preference changes only on Apply.
        voiceVolume.valueProperty().addListener((obs, ov, nv) -> {
            voiceVolumeLabel.setText(Math.round(nv.doubleValue() * 100) + "%");
            LobbySounds.setVoiceVolume(nv.doubleValue());
        });
        HBox voiceRow = new HBox(8, new Label(i18n.get("lobby.settings.voiceVolume")),
                voiceVolume, voiceVolumeLabel);
        voiceRow.setAlignment(Pos.CENTER_LEFT);

        // UI sound volume (0..100%): previewed live, saved on apply.
        Slider uiVolume = new Slider(0, 1, lobbyPrefs.getSoundVolume());
        uiVolume.setPrefWidth(180);
        Label uiVolumeLabel = new Label(Math.round(lobbyPrefs.getSoundVolume() * 100) + "%");
        uiVolume.valueProperty().addListener((obs, ov, nv) -> {
            uiVolumeLabel.setText(Math.round(nv.doubleValue() * 100) + "%");
            LobbySounds.setUiVolume(nv.doubleValue());
        });
        HBox uiVolumeRow = new HBox(8, new Label(i18n.get("lobby.settings.uiVolume")),
                uiVolume, uiVolumeLabel);
        uiVolumeRow.setAlignment(Pos.CENTER_LEFT);

        // UI scale slider: 50%..150%.
        Slider scale = new Slider(50, 150, preferredUiScale * 100);
        scale.setPrefWidth(180);
        scale.setMajorTickUnit(25);
        scale.setMinorTickCount(4);
        scale.setBlockIncrement(5);
        Label scaleLabel = new Label(Math.round(preferredUiScale * 100) + "%");
        // The field is updated on every move, but a full scale update is requested only when the
        // value is not being dragged, plus once at drag end below.
        scale.valueProperty().addListener((obs, ov, nv) -> {
            preferredUiScale = clampUserUiScale(nv.doubleValue() / 100);
            scaleLabel.setText(Math.round(preferredUiScale * 100) + "%");
            if (!scale.isValueChanging()) requestContentScaleUpdate();
        });
        scale.valueChangingProperty().addListener((obs, wasChanging, changing) -> {
            if (!changing) requestContentScaleUpdate();
        });
        HBox scaleRow = new HBox(8, new Label(i18n.get("lobby.settings.uiScale")), scale, scaleLabel);
        scaleRow.setAlignment(Pos.CENTER_LEFT);

        // Automatic scaling fits the lobby to the window; while it is on, the manual slider is disabled.
        CheckBox auto = new CheckBox(i18n.get("lobby.settings.autoUiScale"));
        auto.setSelected(autoUiScale);
        // While automatic scaling is on, the manual slider is disabled; toggling it updates the
        // field and requests a refit at once.
        scale.disableProperty().bind(auto.selectedProperty());
        auto.selectedProperty().addListener((obs, ov, nv) -> {
            autoUiScale = nv;
            requestContentScaleUpdate();
        });
        // These setters write only the fields; Apply copies them into the preferences and Cancel
        // restores the snapshot.
        HBox slotsScaleRow = createSizeRow("lobby.settings.slotsScale", slotsUiScale,
                value -> slotsUiScale = value);
        HBox mapScaleRow = createSizeRow("lobby.settings.mapScale", mapUiScale,
                value -> mapUiScale = value);
        HBox gameInfoScaleRow = createSizeRow("lobby.settings.gameInfoScale", gameInfoUiScale,
                value -> gameInfoUiScale = value);
        HBox observersScaleRow = createSizeRow("lobby.settings.observersScale", observersUiScale,
                value -> observersUiScale = value);
        HBox chatScaleRow = createSizeRow("lobby.settings.chatScale", chatUiScale,
                value -> chatUiScale = value);

        // Personal background image.
        String[] bgPath = { layoutPrefs.getBackgroundPath() };
        // A blank or missing path shows the default label; otherwise only the file name is shown.
        Label bgLabel = new Label(bgPath[0] == null || bgPath[0].isBlank()
                ? i18n.get("lobby.settings.bg.default") : new File(bgPath[0]).getName());
        Button bgChoose = new Button(i18n.get("lobby.settings.bg.choose"));
        // Chooses an image file; the path is kept locally and applied only on Apply.
        bgChoose.setOnAction(e -> {
            FileChooser fc = new FileChooser();
            fc.setTitle(i18n.get("lobby.settings.bg.choose"));
            fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images",
                    "*.png", "*.jpg", "*.jpeg", "*.bmp", "*.gif"));
            File f = fc.showOpenDialog(clientLobbyRoot.getScene() != null ? clientLobbyRoot.getScene().getWindow() : null);
            if (f != null) {
                bgPath[0] = f.getAbsolutePath();
                bgLabel.setText(f.getName());
            }
        });
        Button bgClear = new Button(i18n.get("lobby.settings.bg.clear"));
        bgClear.setOnAction(e -> {
            bgPath[0] = null;
            bgLabel.setText(i18n.get("lobby.settings.bg.default"));
        });
        LobbySounds.decorate(bgChoose);
        LobbySounds.decorate(bgClear);
        HBox bgRow = new HBox(8, new Label(i18n.get("lobby.settings.bg")), bgChoose, bgClear, bgLabel);
        bgRow.setAlignment(Pos.CENTER_LEFT);

        box.getChildren().addAll(uiTitle, separateUiPerAutohost, separateUiPerAutohostHint,
                voiceRow, uiVolumeRow, auto, scaleRow, slotsScaleRow, mapScaleRow,
                gameInfoScaleRow, observersScaleRow, chatScaleRow, bgRow);

        Label movePanelsHint = new Label(i18n.get("lobby.settings.movePanels"));
        movePanelsHint.setWrapText(true);
        Button resetPanelPositions = new Button(i18n.get("lobby.settings.resetPositions"));
        // Resets the dragged panel positions at once, independent of Apply and Cancel.
        resetPanelPositions.setOnAction(event -> panelDragSupport.reset());
        box.getChildren().addAll(movePanelsHint, resetPanelPositions);

        // Game-setting fields (admin only).
        TextField title = new TextField();
        title.setPromptText(i18n.get("lobby.settings.title"));
        CheckBox cheats = new CheckBox(i18n.get("lobby.option.CheatsEnabled"));
        // Checked only when the option's text is "true", ignoring case; a missing option gives
        // "null" and stays unchecked.
        cheats.setSelected("true".equalsIgnoreCase(String.valueOf(opts.get("CheatsEnabled"))));
        ComboBox<String> victory = new ComboBox<>();
        victory.getItems().setAll("demoralization", "domination", "eradication", "sandbox");
        localizeGameOptionCombo(victory, "Victory");
        // Missing options fall back to the defaults shown here, e.g. no Victory entry selects
        // "demoralization".
        victory.setValue(stringOption(opts, "Victory", "demoralization"));
        ComboBox<String> fog = new ComboBox<>();
        fog.getItems().setAll("explored", "none");
        localizeGameOptionCombo(fog, "FogOfWar");
        fog.setValue(stringOption(opts, "FogOfWar", "explored"));
        TextField unitCap = new TextField(stringOption(opts, "UnitCap", "1500"));
        TextField mapgenSlots = new TextField(String.valueOf(state.getMaxSlots()));
        TextField mapgenVersion = new TextField();
        CheckBox serverSimulation = new CheckBox(i18n.get("lobby.settings.serverSimulation"));
        serverSimulation.setSelected(state.isServerSimulation());

        String currentMap = state.getMapName();
        if (currentMap != null) {
            // For a generated map whose name matches this pattern, the captured three-part version
            // number prefills the version field.
            java.util.regex.Matcher mapgenMatcher = java.util.regex.Pattern.compile("neroxis_map_generator_(\\d+\\.\\d+\\.\\d+)_.*").matcher(currentMap);
            if (mapgenMatcher.matches()) {
                mapgenVersion.setText(mapgenMatcher.group(1));
            }
        }
        // Resets only the visible fields; nothing is sent until Apply.
        Button defaults = new Button(i18n.get("lobby.settings.defaults"));
        defaults.setOnAction(e -> {
            victory.setValue("demoralization");
            fog.setValue("explored");
            unitCap.setText("1500");
            cheats.setSelected(false);
        });
        LobbySounds.decorate(defaults);

        // Balance selection: the combo shows display names; the technical featured-mod value is
        // sent on apply. Only shown to users allowed to change the balance.
        String currentMod = state.getFeaturedMod();
        ComboBox<String> balance = new ComboBox<>();
        balance.getItems().setAll("Gap Balance", "Gap Beta Balance");
        balance.setValue(balanceDisplayFromTechnical(currentMod));
        // Evaluated once when the dialog opens.
        boolean canBalance = canChangeBalance();
        if (canBalance) {
            GridPane bgrid = new GridPane();
            bgrid.setHgap(8);
            bgrid.setVgap(8);
            Label balanceTitle = new Label(i18n.get("lobby.balanceSettings"));
            balanceTitle.getStyleClass().add("client-lobby-section-title");
            bgrid.add(new Label(i18n.get("lobby.option.balance")), 0, 0);
            bgrid.add(balance, 1, 0);
            box.getChildren().addAll(new Separator(), balanceTitle, bgrid);
        }

        // Only an admin may change the game settings.
        if (isAdmin) {
            GridPane grid = new GridPane();
            grid.setHgap(8);
            grid.setVgap(8);
            Label gameSettingsTitle = new Label(i18n.get("lobby.gameSettings"));
            gameSettingsTitle.getStyleClass().add("client-lobby-section-title");
            int r = 0;
            grid.add(new Label(i18n.get("lobby.settings.title")), 0, r);
            grid.add(title, 1, r++);
            grid.add(new Label(i18n.get("lobby.option.Victory")), 0, r);
            grid.add(victory, 1, r++);
            grid.add(new Label(i18n.get("lobby.option.FogOfWar")), 0, r);
            grid.add(fog, 1, r++);
            grid.add(new Label(i18n.get("lobby.option.UnitCap")), 0, r);
            grid.add(unitCap, 1, r++);
            grid.add(cheats, 1, r++);
            grid.add(serverSimulation, 1, r++);
            // Map generator controls appear only for a generated-map lobby.
            if (state.isMapgen()) {
                grid.add(new Label("MapGen slots"), 0, r);
                grid.add(mapgenSlots, 1, r++);
                grid.add(new Label("MapGen version"), 0, r);
                grid.add(mapgenVersion, 1, r++);
                Button mapGenerate = new Button(i18n.get("lobby.mapgen.settings"));
                // The settings dialog closes before the map generator dialog opens.
                mapGenerate.setOnAction(e -> {
                    dialogRef[0].close();
                    openMapgenSettings();
                });
                Button mapReroll = new Button(i18n.get("lobby.mapgen.reroll"));
                mapReroll.setOnAction(e -> service.rerollMap());
                LobbySounds.decorate(mapGenerate);
                LobbySounds.decorate(mapReroll);
                grid.add(new javafx.scene.layout.HBox(8, mapGenerate, mapReroll), 1, r++);
            }
            box.getChildren().addAll(new Separator(), gameSettingsTitle, grid);
        }

        // Lobby moderators can open the banned-players list from here.
        Button bannedPlayers = new Button(i18n.get("lobby.banned"));
        // Visibility follows the local role while the dialog is open.
        bannedPlayers.visibleProperty().bind(createBooleanBinding(() -> canViewBannedPlayers(state), state.localRoleProperty()));
        bannedPlayers.managedProperty().bind(bannedPlayers.visibleProperty());
        bannedPlayers.setOnAction(e -> onShowBannedPlayers(dialogRef[0]));
        LobbySounds.decorate(bannedPlayers);
        HBox settingsFooter = new HBox(8);
        settingsFooter.setAlignment(Pos.CENTER_LEFT);
        if (isAdmin) settingsFooter.getChildren().add(defaults);
        settingsFooter.getChildren().add(bannedPlayers);
        // The footer hides when it would be empty: no defaults button for non-admins and no banned
        // list without rights.
        settingsFooter.visibleProperty().bind(createBooleanBinding(
                () -> isAdmin || canViewBannedPlayers(state), state.localRoleProperty()));
        settingsFooter.managedProperty().bind(settingsFooter.visibleProperty());
        box.getChildren().add(settingsFooter);

        Button apply = new Button(i18n.get("lobby.settings.apply"));
        apply.setOnAction(e -> {
            // Stores the volumes and layout sizes, updates the per-autohost choice, reloads
            // preferences, saves them in the background, re-applies volumes and background, then
            // sends balance and game settings where allowed.
            lobbyPrefs.setVoiceSoundVolume(voiceVolume.getValue());
            lobbyPrefs.setSoundVolume(uiVolume.getValue());
            layoutPrefs.setAutoUiScale(autoUiScale);
            layoutPrefs.setUiScale(preferredUiScale);
            layoutPrefs.setSlotsScale(slotsUiScale);
            layoutPrefs.setMapScale(mapUiScale);
            layoutPrefs.setGameInfoScale(gameInfoUiScale);
            layoutPrefs.setObserversScale(observersUiScale);
            layoutPrefs.setChatScale(chatUiScale);
            layoutPrefs.setBackgroundPath(bgPath[0]);
            lobbyPrefs.useSeparateUi(separateUiPerAutohost.isSelected(), uiAutohostId);
            refreshUiPreferences();
            preferencesService.storeInBackground();
            LobbySounds.setVoiceVolume(voiceVolume.getValue());
            LobbySounds.setUiVolume(uiVolume.getValue());
            applyLobbyBackground();
            if (canBalance) {
                String newFeaturedMod = balanceTechnicalFromDisplay(balance.getValue());
                // Sent only when it differs from the current featured mod.
                if (newFeaturedMod != null && !newFeaturedMod.equals(state.getFeaturedMod())) {
                    service.setFeaturedMod(newFeaturedMod);
                }
            }
            if (isAdmin) {
                // Server simulation is sent only on change, and the title only when not blank.
                if (serverSimulation.isSelected() != state.isServerSimulation()) {
                    service.setServerSimulation(serverSimulation.isSelected());
                }
                String t = title.getText();
                if (t != null && !t.isBlank()) {
                    service.setTitle(t.trim());
                }
                service.setGameOption("Victory", victory.getValue());
                service.setGameOption("FogOfWar", fog.getValue());
                // A null unit cap text sends "1500"; otherwise the trimmed text is sent as it is.
                service.setGameOption("UnitCap", unitCap.getText() == null ? "1500" : unitCap.getText().trim());
                service.setGameOption("CheatsEnabled", cheats.isSelected() ? "true" : "false");

                if (state.isMapgen()) {
                    try {
                        // A slot count that does not parse skips both the slot count and the
                        // version.
                        int slots = Integer.parseInt(mapgenSlots.getText().trim());
                        service.setMapgenSlots(slots);
                        service.setMapgenVersion(mapgenVersion.getText().trim());
                    } catch (NumberFormatException ex) {
                        log.warn("Invalid MapGen slots value: {}", mapgenSlots.getText());
                    }
                }
            }
            dialogRef[0].close();
        });
        Button cancel = new Button(i18n.get("cancel"));
        cancel.setOnAction(e -> {
            // Revert the live previews: the saved sound volumes and the section scales.
            LobbySounds.setVoiceVolume(lobbyPrefs.getVoiceSoundVolume());
            LobbySounds.setUiVolume(lobbyPrefs.getSoundVolume());
            autoUiScale = savedAutoUiScale;
            preferredUiScale = savedUiScale;
            slotsUiScale = savedSlotsScale;
            mapUiScale = savedMapScale;
            gameInfoUiScale = savedGameInfoScale;
            observersUiScale = savedObserversScale;
            chatUiScale = savedChatScale;
            layoutMetricsDirty = true;
            requestContentScaleUpdate();
            scaledContentRefresh.playFromStart();
            dialogRef[0].close();
        });
        LobbySounds.decorate(apply);
        LobbySounds.decorate(cancel);
        HBox bar = new HBox(8, apply, cancel);
        bar.setAlignment(Pos.CENTER_RIGHT);
        box.getChildren().add(bar);

        // Fit the settings into the lobby window, with a local scrollbar for small windows.
        ScrollPane settingsScroll = new ScrollPane(box);
        settingsScroll.setFitToWidth(true);
        settingsScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        // The dialog fits the lobby with room to spare, e.g. a 500 px wide root gives a 468 px
        // viewport; the floor of 1 keeps tiny windows from getting a negative size.
        settingsScroll.prefViewportWidthProperty().bind(createDoubleBinding(
                () -> Math.max(1, Math.min(580, clientLobbyRoot.getWidth() - 32)), clientLobbyRoot.widthProperty()));
        settingsScroll.prefViewportHeightProperty().bind(createDoubleBinding(
                () -> Math.max(1, Math.min(650, clientLobbyRoot.getHeight() - 100)), clientLobbyRoot.heightProperty()));
        settingsScroll.setMaxHeight(680);

        // The handlers above use dialogRef, so it must be assigned here before any of them can
        // run.
        dialogRef[0] = uiService.showInDialog((StackPane) clientLobbyRoot, settingsScroll, i18n.get("lobby.settings"));
    }

    /** Applies the personal lobby background image, if one is set and the file exists. */
    private void applyLobbyBackground() {
        // A missing or blank path, or a file that no longer exists, clears the inline root style.
        String path = uiPreferences.getBackgroundPath();
        if (path == null || path.isBlank()) { clientLobbyRoot.setStyle(null); return; }
        File f = new File(path);
        if (!f.exists()) { clientLobbyRoot.setStyle(null); return; }
        // The File URI is absolute and escaped, so paths with spaces still form a valid CSS url.
        String uri = f.toURI().toString();
        clientLobbyRoot.setStyle("-fx-background-image: url('" + uri
                + "'); -fx-background-size: cover; -fx-background-position: center;");
    }

    private static String stringOption(Map<String, Object> opts, String key, String def) {
        // Any non-null value is shown through String.valueOf.
        Object v = opts.get(key);
        return v == null ? def : String.valueOf(v);
    }

    /** "Game settings" block filled from the current session options. */
    private void renderGameOptions() {
        // Rebuilds the panel: a title, then the balance line if a featured mod is set, then every
        // non-blank option sorted by key; an empty panel is hidden.
        LobbyState state = connector.getState();
        Map<String, Object> opts = state.getGameOptions();
        List<Node> lines = new ArrayList<>();
        // The balance (featured mod) is shown first.
        String currentMod = state.getFeaturedMod();
        if (currentMod != null && !currentMod.isBlank()) {
            Label title = new Label(i18n.get("lobby.gameSettings"));
            title.getStyleClass().add("client-lobby-section-title");
            lines.add(title);

            String balanceName = balanceDisplayFromTechnical(currentMod);
            Label balanceLabel = new Label(i18n.get("lobby.option.balance") + ": " + balanceName);
            balanceLabel.getStyleClass().add("client-lobby-option-line");
            balanceLabel.setWrapText(true);
            // Same width limit refreshScaledLayout applies to lines of this style class.
            balanceLabel.setMaxWidth(Math.max(100, 280 * gameInfoUiScale) * effectiveUiScale);
            lines.add(balanceLabel);
        }
        if (opts != null && !opts.isEmpty()) {
            if (lines.isEmpty()) {
                Label title = new Label(i18n.get("lobby.gameSettings"));
                title.getStyleClass().add("client-lobby-section-title");
                lines.add(title);
            }
            // Sorting by key keeps the line order stable across renders regardless of the map's
            // iteration order.
            opts.entrySet().stream()
                    .filter(e -> e.getValue() != null && !String.valueOf(e.getValue()).isBlank())
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(e -> {
                        Label l = new Label(gameOptionLabel(e.getKey()) + ": "
                                + gameOptionValue(e.getKey(), e.getValue()));
                        l.getStyleClass().add("client-lobby-option-line");
                        l.setWrapText(true);
                        // Limit the width to the scaled panel so the text wraps instead of overflowing it.
                        l.setMaxWidth(Math.max(100, 280 * gameInfoUiScale) * effectiveUiScale);
                        lines.add(l);
                    });
        }
        gameOptionsPane.getChildren().setAll(lines);
        // Hide the pane entirely when there is nothing to show.
        boolean hasContent = !lines.isEmpty();
        gameOptionsPane.setVisible(hasContent);
        gameOptionsPane.setManaged(hasContent);
        // The panel's height changed, so the content size is refit.
        requestContentScaleUpdate();
    }

    private String gameOptionLabel(String key) {
        String i18nKey = "lobby.option." + key;
        // Label text for an option key through the "lobby.option.<key>" translation key, e.g.
        // "lobby.option.UnitCap".
        return i18n.getOrDefault(key, i18nKey);
    }

    /** Opens a popup with the large map preview. */
    public void onMapPreviewClicked() {
        String mapName = connector.getState().getMapName();
        // Without a map name there is no preview to show.
        if (mapName == null || mapName.isBlank()) {
            return;
        }

        if (mapPreviewPopup != null) {
            mapPreviewPopup.hide();
        }

        Window owner = clientLobbyRoot.getScene() != null ? clientLobbyRoot.getScene().getWindow() : null;
        mapPreviewPopup = PopupUtil.showImagePopup(mapService.loadPreview(mapName, MapService.PreviewSize.LARGE), owner);
        Popup shownPopup = mapPreviewPopup;
        if (shownPopup != null) {
            // Clears the field only if it still refers to this popup, since a newer popup may have
            // replaced it; focus then returns to the chat.
            shownPopup.setOnHidden(e -> {
                if (mapPreviewPopup == shownPopup) {
                    mapPreviewPopup = null;
                }
                focusChatInput();
            });
        }
    }

    /**
     * Loads the generator dialog with the newest generator's option lists; results are applied
     * only if the lobby was not left or switched since opening.
     */
    private void openMapgenSettings() {
        LobbyState state = connector.getState();
        ClientLobbyService service = connector.getService();
        int lobbyId = service.getCurrentLobbyId();

        com.alnofen.client.game.GenerateMapController generator = uiService.loadFxml("theme/play/generate_map.fxml");
        generator.setOnMapGenerated(mapName -> JavaFxUtil.runLater(() -> {
            // A generated map is sent only while still in the same lobby.
            if (leaving || service.getCurrentLobbyId() != lobbyId) return;
            service.setMapgenMap(mapName);
        }));

        // The newest generator is fetched first, then the six option lists together; all six must
        // succeed for the dialog to open.
        mapGeneratorService.getNewestGenerator()
                .then(reactor.core.publisher.Mono.defer(() -> reactor.core.publisher.Mono.zip(
                        mapGeneratorService.getGeneratorSymmetries(),
                        mapGeneratorService.getGeneratorStyles(),
                        mapGeneratorService.getGeneratorTerrainStyles(),
                        mapGeneratorService.getGeneratorTextureStyles(),
                        mapGeneratorService.getGeneratorResourceStyles(),
                        mapGeneratorService.getGeneratorPropStyles())))
                .subscribe(data -> JavaFxUtil.runLater(() -> {
                    if (leaving || service.getCurrentLobbyId() != lobbyId) return;
                    generator.setSymmetries(data.getT1());
                    generator.setStyles(data.getT2());
                    generator.setTerrainStyles(data.getT3());
                    generator.setTextureStyles(data.getT4());
                    generator.setResourceStyles(data.getT5());
                    generator.setPropStyles(data.getT6());
                    // The team count is fixed at 2 and locked; the spawn count matches the lobby's
                    // slot count.
                    generator.numTeamsSpinner.getValueFactory().setValue(2);
                    generator.numTeamsSpinner.disableProperty().unbind();
                    generator.numTeamsSpinner.setDisable(true);
                    generator.spawnCountSpinner.getValueFactory().setValue(state.getMaxSlots());

                    Dialog dialog = uiService.showInDialog((StackPane) clientLobbyRoot, generator.getRoot(), i18n.get("game.generateMap.dialog"));
                    generator.setOnCloseButtonClickedListener(dialog::close);
                }), error -> JavaFxUtil.runLater(() -> {
                    log.warn("Opening autohost map generator settings failed", error);
                    // Failures are logged and shown as an error notification.
                    notificationService.addImmediateErrorNotification(error, "mapGenerator.generationUIFailed");
                }));
    }

    /**
     * Loads the large preview for a map, generating it first if needed; results for a map that is
     * no longer current are dropped, so a slow earlier load cannot replace a newer map.
     */
    private void updateMapPreview(String mapName) {
        if (mapPreviewPopup != null) {
            mapPreviewPopup.hide();
            mapPreviewPopup = null;
        }
        if (mapName == null || mapName.isBlank()) {
            mapPreviewView.setImage(null);
            // With no map there is nothing to wait for, so the reveal may proceed.
            initialPreviewReady = true;
            maybeRevealInitialView();
            return;
        }
        // A new map resets the reveal wait and clears the old image.
        initialPreviewReady = false;
        initialPreviewTimedOut = false;
        initialPreviewTimeout.stop();
        mapPreviewView.setImage(null);
        // Generated maps are generated first if they are not installed yet.
        CompletableFuture<String> ready = mapService.isGeneratedMap(mapName)
                ? mapService.generateIfNotInstalled(mapName)
                : CompletableFuture.completedFuture(mapName);
        // The preview is loaded off the JavaFX thread (the common pool by default) and applied
        // back on it.
        ready.thenApplyAsync(resolved -> mapService.loadPreview(resolved, MapService.PreviewSize.LARGE))
                .thenAccept(img -> JavaFxUtil.runLater(() -> {
                    if (mapName.equals(connector.getState().getMapName())) {
                        mapPreviewView.setImage(img);
                        initialPreviewReady = true;
                        maybeRevealInitialView();
                    }
                }))
                .exceptionally(ex -> {
                    // A failure still marks the preview ready for the current map, so the loading
                    // overlay does not wait for the timeout.
                    log.warn("Could not load map preview for '{}'", mapName, ex);
                    JavaFxUtil.runLater(() -> {
                        if (mapName.equals(connector.getState().getMapName())) {
                            initialPreviewReady = true;
                            maybeRevealInitialView();
                        }
                    });
                    return null;
                });
    }

    @Override
    public void onHide() {
        // Drop lobby-scoped UI hooks so nothing is appended to our old panes after leave.
        if (panelDragSupport != null)
            panelDragSupport.dispose();
        // The quick faction buttons are bound to the local slot's properties and are released
        // here.
        quickFactionButtons.forEach(button -> button.disableProperty().unbind());
        leaving = true;
        voteClock.stop();
        stopVoteAttention();
        scaledContentRefresh.stop();
        resizeScaleCommit.stop();
        initialPreviewTimeout.stop();
        chatRelayoutScroll.stop();
        stopChatBottomScroll();
        soundsArmed = false; // stop join/leave cues once we leave or reconnect
        LobbyState state = connector.getState();
        // The same listener objects registered in initialize are removed, which is why they are
        // fields.
        state.getSlots().removeListener(slotsListener);
        playerService.getPlayersById().removeListener(playersListener);
        state.mapNameProperty().removeListener(mapNameListener);
        state.getGameOptions().removeListener(gameOptionsListener);
        state.featuredModProperty().removeListener(featuredModListener);
        state.colorPaletteProperty().removeListener(paletteListener);
        state.getClosedSpots().removeListener(closedSpotsListener);
        state.voteKickProperty().removeListener(voteKickListener);
        state.maxSlotsProperty().removeListener(maxSlotsListener);
        state.getChatMessages().removeListener(chatTrimListener);
        state.getChatMessages().removeListener(chatScrollListener);
        // Released so the old label no longer follows the state's map name.
        mapNameLabel.textProperty().unbind();
        // Release the role-bound start button bindings.
        startButton.visibleProperty().unbind();
        startButton.managedProperty().unbind();
        // Closing the banned list also runs its close handler, which removes the role listener.
        if (bannedPlayersDialog != null) bannedPlayersDialog.close();

        // Detach the slot listeners and the self-slot faction listener, and dispose the cached rows.
        for (LobbySlot slot : state.getSlots()) {
            // Mirrors the registrations made in initialize and slotsListener.
            slot.teamProperty().removeListener(slotLayoutMutationListener);
            slot.observerProperty().removeListener(slotLayoutMutationListener);
            slot.startSpotProperty().removeListener(slotLayoutMutationListener);
            slot.colorProperty().removeListener(slotChatMutationListener);
            slot.roleProperty().removeListener(slotChatMutationListener);
            slot.observerProperty().removeListener(slotChatMutationListener);
        }
        // Row controllers are disposed before the caches are cleared.
        for (ClientLobbySlotController card : slotCardCache.values()) card.dispose();
        slotCardCache.clear();
        for (ClientLobbySlotController card : observerCardCache.values()) card.dispose();
        observerCardCache.clear();
        // The self-slot faction listener is removed, since that slot may outlive this controller.
        if (lastSelfSlot != null && selfFactionStyleListener != null) {
            lastSelfSlot.factionProperty().removeListener(selfFactionStyleListener);
            lastSelfSlot = null;
        }

        // Hide any map popup still open for this (now left) lobby.
        if (mapPreviewPopup != null) {
            mapPreviewPopup.hide();
            mapPreviewPopup = null;
        }
        if (emoticonsPopupWindow != null) {
            emoticonsPopupWindow.hide();
        }
        emoticonsPopupWindow = null;
    }

    // ── chat rendering ──────────────────────────────────────────────────────

    /** Author color for chat messages: gray for observers, otherwise the slot's color in the
     * palette, white when unknown. */
    static Color chatSenderColor(LobbySlot slot) {
        return chatSenderColor(slot, LobbyColorPalette.LEGACY);
    }

    /**
     * Observers are gray; players with a color index 1..palette size use that palette color, e.g.
     * with 16 colors index 3 uses colorHex(3); index 0, an index beyond the palette or no slot
     * gives white.
     */
    static Color chatSenderColor(LobbySlot slot, LobbyColorPalette palette) {
        if (slot != null) {
            if (slot.isObserver()) {
                return Color.web("#888888");
            }
            int c = slot.getColor();
            if (c >= 1 && c <= palette.colors().size()) return Color.web(palette.colorHex(c));
        }
        return Color.WHITE;
    }

    /** Finds the slot of the player with this login. */
    private LobbySlot findSlotByLogin(String login) {
        // First slot whose player name equals the login exactly; a null login or no match gives
        // null.
        if (login == null) {
            return null;
        }
        for (LobbySlot s : connector.getState().getSlots()) {
            if (login.equals(s.getPlayerName())) {
                return s;
            }
        }
        return null;
    }

    /**
     * ListViewSkin with access to its VirtualFlow, used to align the newest chat message with the
     * viewport's bottom and to refresh only visible cells.
     */
    private static final class BottomAlignedListViewSkin<T> extends ListViewSkin<T> {
        private BottomAlignedListViewSkin(ListView<T> listView) {
            super(listView);
        }

        private void showAsLast(int index) {
            // scrollTo brings the cell into view; position 1.0 then moves the flow to its end so
            // the last cell's bottom meets the viewport's bottom.
            VirtualFlow<ListCell<T>> flow = getVirtualFlow();
            flow.scrollTo(index);
            flow.setPosition(1.0);
            flow.requestLayout();
        }

        private boolean isLastVisibleAndAligned(int index) {
            VirtualFlow<ListCell<T>> flow = getVirtualFlow();
            // Only a realized cell in a scene can be measured; otherwise false.
            ListCell<T> cell = flow.getVisibleCell(index);
            if (cell == null || cell.getScene() == null) return false;
            Bounds cellBounds = cell.localToScene(cell.getBoundsInLocal());
            Bounds viewportBounds = flow.localToScene(flow.getBoundsInLocal());
            // True when the cell's bottom lies between the viewport's top and 1.5 px below the
            // viewport's bottom.
            return cellBounds.getMaxY() <= viewportBounds.getMaxY() + 1.5
                    && cellBounds.getMaxY() >= viewportBounds.getMinY();
        }

        private boolean isAtBottom(int lastIndex) {
            // An empty list counts as at the bottom.
            if (lastIndex < 0) return true;
            VirtualFlow<ListCell<T>> flow = getVirtualFlow();
            ListCell<T> lastVisibleCell = flow.getVisibleCell(lastIndex);
            if (lastVisibleCell == null || lastVisibleCell.getScene() == null) {
                // When the last cell is not realized, the flow's position decides, with a small
                // tolerance below 1.0.
                return flow.getPosition() >= 0.99999;
            }
            return isLastVisibleAndAligned(lastIndex);
        }

        private ReadOnlyDoubleProperty scrollPositionProperty() {
            // The flow's scroll position, observed by initialize to detect layout-driven shifts.
            return getVirtualFlow().positionProperty();
        }

        private List<ListCell<T>> visibleCells() {
            VirtualFlow<ListCell<T>> flow = getVirtualFlow();
            ListCell<T> first = flow.getFirstVisibleCell();
            ListCell<T> last = flow.getLastVisibleCell();
            if (first == null || last == null) return List.of();
            List<ListCell<T>> cells = new ArrayList<>();
            // Collects the cells from the first to the last visible index; indices without a
            // realized cell are skipped.
            for (int index = first.getIndex(); index <= last.getIndex(); index++) {
                ListCell<T> cell = flow.getVisibleCell(index);
                if (cell != null) cells.add(cell);
            }
            return cells;
        }

        private void requestCellsLayout() {
            // Re-lays out the flow so rebuilt cells get their new heights.
            getVirtualFlow().requestLayout();
        }
    }

    /** ListCell renderer for the virtualized chat list. */
    private final class ChatMessageCell extends ListCell<ChatMessage> {
        /**
         * Each cell keeps one TextFlow and context menu and rebuilds the flow's children on every
         * update.
         */
        private final TextFlow textFlow = new TextFlow();
        private final ContextMenu cellMenu = new ContextMenu();
        private final MenuItem copyItem = new MenuItem(i18n.get("copy"));

        ChatMessageCell() {
            textFlow.getStyleClass().add("client-lobby-chat-message");
            textFlow.setLineSpacing(2);
            // Wrap inside the current cell width; without this bound the row grows horizontally
            // instead of wrapping.
            textFlow.setMinWidth(0);
            // The text wraps within the cell's width minus its insets and 2 px; before the cell
            // has a width, the list's width stands in, and the minimum of 0 lets the value become
            // smaller than the content.
            textFlow.prefWidthProperty().bind(createDoubleBinding(
                    () -> Math.max(0, (getWidth() > 0 ? getWidth() : chatListView.getWidth())
                            - getInsets().getLeft() - getInsets().getRight() - 2),
                    widthProperty(), insetsProperty(), chatListView.widthProperty()));
            setMinWidth(0);
            setMaxWidth(Double.MAX_VALUE);
            // Context menu with "Copy"
            copyItem.setOnAction(e -> {
                // Copies the stored message text to the system clipboard.
                ChatMessage msg = getItem();
                if (msg != null) {
                    ClipboardContent content = new ClipboardContent();
                    content.putString(msg.text());
                    Clipboard.getSystemClipboard().setContent(content);
                }
            });
            cellMenu.getItems().add(copyItem);
            setContextMenu(cellMenu);
        }

        private void refreshContent() {
            // Re-runs updateItem for the current item, e.g. after a palette, role or scale change.
            if (!isEmpty() && getItem() != null) updateItem(getItem(), false);
        }

        @Override
        protected void updateItem(ChatMessage item, boolean empty) {
            // Builds an optional role tag, the author name in the slot's color, a separator and
            // the censored message text with links and emoticons.
            super.updateItem(item, empty);
            if (empty || item == null) {
                textFlow.getChildren().clear();
                setGraphic(null);
                setText(null);
                return;
            }
            String sender = item.sender();
            LobbySlot slot = findSlotByLogin(sender);
            String role = slot != null ? slot.getGroupRole() : null;
            // Both role color and role name must be known for the tag to appear.
            String roleColor = GafGroupRoles.color(role);
            String roleName = GafGroupRoles.name(role);

            textFlow.getChildren().clear();
            if (roleName != null && roleColor != null) {
                javafx.scene.text.Text roleText = new javafx.scene.text.Text("[" + roleName + "]"
                        + " ");
                roleText.setFill(Color.web(roleColor));
                roleText.setFont(authorFont());
                roleText.setFontSmoothingType(javafx.scene.text.FontSmoothingType.GRAY);
                textFlow.getChildren().add(roleText);
            }

            Text nameText = new Text(sender);
            nameText.setFill(chatSenderColor(slot, connector.getState().getColorPalette()));
            // A black author color would vanish on the dark chat background, so it gets a thin
            // light-gray outline.
            if (Color.BLACK.equals(nameText.getFill())) {
                nameText.setStroke(Color.web("#aaaaaa"));
                nameText.setStrokeWidth(0.4);
            }
            nameText.setFont(authorFont());
            nameText.setFontSmoothingType(javafx.scene.text.FontSmoothingType.GRAY);

            Text separator = new Text(": ");
            separator.setFill(Color.WHITE);
            separator.setFont(chatFont());
            separator.setFontSmoothingType(javafx.scene.text.FontSmoothingType.GRAY);
            textFlow.getChildren().addAll(nameText, separator);

            // Apply the user's censorship setting to the message text.
            String messageText = ChatCensorship.mask(item.text(),
                    preferencesService.getPreferences().getChat().isCensorship());

            // Censorship is applied before links and emoticons are detected.
            appendMessageText(textFlow, messageText);
            setText(null);
            setGraphic(textFlow);
        }

        private void appendMessageText(TextFlow target, String text) {
            java.util.regex.Pattern emoticonPattern = emoticonService.getEmoticonShortcodeDetectorPattern();

            String remaining = text;
            while (!remaining.isEmpty()) {
                // Emit the earliest URL or emoticon, then continue with the rest of the text.
                java.util.regex.Matcher urlMatcher = URL_PATTERN.matcher(remaining);
                java.util.regex.Matcher emoticonMatcher = emoticonPattern.matcher(remaining);

                boolean hasUrl = urlMatcher.find();
                boolean hasEmoticon = emoticonMatcher.find();

                if (!hasUrl && !hasEmoticon) {
                    appendPlainText(target, remaining);
                    return;
                }

                boolean useEmoticon;
                int tokenStart;
                int tokenEnd;
                // When both start at the same position, the emoticon wins.
                if (hasEmoticon && (!hasUrl || emoticonMatcher.start() <= urlMatcher.start())) {
                    useEmoticon = true;
                    tokenStart = emoticonMatcher.start();
                    tokenEnd = emoticonMatcher.end();
                } else {
                    useEmoticon = false;
                    tokenStart = urlMatcher.start();
                    tokenEnd = urlMatcher.end();
                }

                if (tokenStart > 0) {
                    appendPlainText(target, remaining.substring(0, tokenStart));
                }

                String token = remaining.substring(tokenStart, tokenEnd);
                if (useEmoticon) {
                    appendEmoticon(target, token);
                } else {
                    appendUrl(target, token);
                }

                remaining = remaining.substring(tokenEnd);
            }
        }

        /**
         * White text in the chat font at the current chat scale.
         */
        private void appendPlainText(TextFlow target, String value) {
            Text text = new Text(value);
            text.setFill(Color.WHITE);
            text.setFont(chatFont());
            text.setFontSmoothingType(javafx.scene.text.FontSmoothingType.GRAY);
            target.getChildren().add(text);
        }

        private void appendUrl(TextFlow target, String url) {
            Hyperlink link = new Hyperlink(url);
            link.setFont(chatFont());
            link.setPadding(Insets.EMPTY);
            // The link opens through the platform service.
            link.setOnAction(event -> platformService.showDocument(url));
            target.getChildren().add(link);
        }

        private void appendEmoticon(TextFlow target, String emoticonShortcode) {
            // Until the image is loaded, or when it failed, the shortcode itself is shown;
            // refreshChatCells later turns it into the image.
            javafx.scene.image.Image image = emoticonService.getLoadedImageByShortcode(emoticonShortcode);
            if (image == null || image.isError()) {
                // Fall back to the shortcode text while the image is not available.
                appendPlainText(target, emoticonShortcode);
                return;
            }

            ImageView imageView = new ImageView(image);
            // Emoticons are 32 logical pixels, scaled like the chat, e.g. 32 * 0.8 = 25.6 px.
            imageView.setFitWidth(32 * chatControlScale());
            imageView.setFitHeight(32 * chatControlScale());
            imageView.setPreserveRatio(true);
            imageView.setSmooth(true);
            imageView.getStyleClass().add("client-lobby-chat-emoticon");
            Tooltip.install(imageView, new Tooltip(emoticonShortcode));
            target.getChildren().add(imageView);
        }

        private Font chatFont() {
            // 14 logical pixels times the chat control scale, e.g. common 0.8 and chat size 1.25
            // give 14 px.
            return Font.font("Arial", 14 * chatControlScale());
        }

        private Font authorFont() {
            return Font.font("Arial", FontWeight.BOLD, 14 * chatControlScale());
        }
    }
}
