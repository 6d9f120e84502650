/*
 * Drives one lobby row. It mirrors a LobbySlot onto the public view nodes, and also the slot
 * owner's PlayerBean when that player is online and the matching VoiceUser. It sends faction,
 * color, ready, kick and ban choices to the connector's ClientLobbyService. initialize must run
 * first, because it creates the tooltips that later methods write to. setSlot then captures the
 * slot, attaches listeners and fills every cell; setUiScale and configureAsObserverRow may follow.
 * Most listeners on services or player beans defer their work with JavaFxUtil.runLater, and the
 * disposed flag and a null slot make late callbacks return early. dispose detaches the stored
 * listeners and unregisters from the EventBus.
 */
package com.alnofen.client.lobby.client;

import com.alnofen.client.avatar.AvatarService;
import com.alnofen.client.chat.ChatPublicBadgeImages;
import com.alnofen.client.chat.ChatStaffBadgeImages;
import com.alnofen.client.chat.event.LocalMuteListChangedEvent;
import com.alnofen.client.domain.AvatarBean;
import com.alnofen.client.domain.LeaderboardRatingBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.player.CountryFlagService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.player.SocialStatus;
import com.alnofen.client.user.GlobalMuteNotificationService;
import com.alnofen.client.util.RatingUtil;
import com.alnofen.client.voice.VoiceService;
import com.alnofen.client.voice.VoiceUser;
import com.alnofen.client.voice.ui.VoiceIcons;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.paint.Color;
import javafx.stage.Popup;
import javafx.util.Duration;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** Controller for one player row in the lobby. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class ClientLobbySlotController implements Controller<Node> {

    /**
     * Constructor-injected through Lombok's RequiredArgsConstructor. Prototype scope gives every
     * Spring lookup its own instance, so these dependencies are shared but the per-row state below
     * is not.
     */
    private final ClientLobbyConnector connector;
    private final PlayerService playerService;
    private final CountryFlagService countryFlagService;
    private final AvatarService avatarService;
    private final I18n i18n;
    private final ClientLobbyPlayerMenuFactory playerMenuFactory;
    private final VoiceService voiceService;
    private final EventBus eventBus;

    /**
     * Optional and lazy, so this field may stay null. Every use below checks it for null first,
     * and only the current player's own row listens to it.
     */
    @Autowired(required = false)
    @Lazy
    private GlobalMuteNotificationService globalMuteNotificationService;

    /**
     * View nodes held in public fields and assigned outside this class. initialize, setSlot and
     * setUiScale dereference them without null checks, so they must be set before any of those
     * run.
     */
    public HBox slotRoot;
    public Label slotNumberLabel;
    public ImageView avatarImageView;
    public ImageView countryImageView;
    public HBox playerInfoBox;
    public Region playerInfoSpacer;
    public Label playerNameLabel;
    public Label clanLabel;
    public ImageView staffBadgeImageView;
    public ImageView youtubeBadgeImageView;
    public ImageView balanceBadgeImageView;
    public ImageView boostyBadgeImageView;
    public Region voicePresenceDot;
    public Region friendIcon;
    public Region foeIcon;
    public Region localMuteIcon;
    public Label globalMuteIcon;
    public Label noteIcon;
    public HBox voiceStatusIcons;
    public Label ratingLabel;
    public Label performanceLabel;
    public Label gamesLabel;
    public Label observerLabel;
    public StackPane factionCell;
    public StackPane colorCell;
    public StackPane readyCell;
    public StackPane cpuCell;
    public Button kickButton;
    public Button banButton;

    /**
     * Holds the most recently shown context menu so that a new right-click or dispose can hide it
     * first.
     */
    private ContextMenu actionMenu;
    private Tooltip voicePresenceTooltip;
    private Tooltip noteTooltip;
    private Tooltip ratingTooltip;
    private Tooltip countryTooltip;
    private Tooltip avatarTooltip;
    private LobbySlot slot;
    /** Return keyboard focus to the lobby chat input after a slot popup closes. */
    private Runnable focusChatInput = () -> {};
    /**
     * Set once by configureAsObserverRow. It switches setUiScale to observer sizes and turns off
     * all voice indicators for the row.
     */
    private boolean observerRow;
    /** Scale applied by {@link #setUiScale} (1.0 until the lobby applies one). */
    private double uiScale = 1.0;
    /**
     * Starts as NaN, so the first setUiScale call always passes the idempotence check, because any
     * difference from NaN is never less than 0.001.
     */
    private double appliedUiScale = Double.NaN;
    /**
     * The nodes built by the populate methods are kept here so that setUiScale can resize them
     * later. They stay null on observer slots, where those cells are never built.
     */
    private ImageView factionChoiceIcon;
    private HBox factionCombo;
    private Region colorChoiceSwatch;
    private StackPane readyToggleNode;
    private Region readyMarkNode;
    /**
     * Records whether the ready toggle belongs to the current player. The self toggle is 24 units
     * square and the others are 18, and setUiScale needs the same choice when it rescales.
     */
    private boolean localReadyControl;
    private Region cpuTrackNode;
    private Region cpuFillNode;
    /**
     * The last CPU bar fraction, from 0.05 to 1.0. setUiScale reuses it so a rescale keeps the
     * fill proportional without re-reading the CPU score.
     */
    private double cpuFillFraction;
    /**
     * Each listener is kept in a field because dispose has to pass the same instance to
     * removeListener. Listeners that were never created stay null, and dispose skips those.
     */
    private ChangeListener<? super Number> startSpotListener;
    private ChangeListener<? super String> playerNameListener;
    private ChangeListener<? super Number> nameColorListener;
    private ChangeListener<? super LobbyRole> roleListener;
    private ChangeListener<? super String> groupRoleListener;
    private ChangeListener<? super Boolean> disconnectedListener;
    private ChangeListener<? super Boolean> globallyMutedListener;
    private ChangeListener<? super Number> factionListener;
    private ChangeListener<? super Number> colorCellListener;
    private ChangeListener<? super Boolean> readyListener;
    private ChangeListener<? super Integer> cpuListener;
    private ChangeListener<? super Integer> slotRatingListener;
    private ChangeListener<Boolean> globalMuteListener;
    /**
     * Keeps unregister from running without a matching register, and keeps it from running twice.
     */
    private boolean eventBusRegistered;
    /**
     * Once true, the second half of dispose is skipped on repeat calls, and queued runLater
     * updates for social and voice state return without touching the nodes.
     */
    private boolean disposed;

    private static final PseudoClass TALKING_PSEUDO_CLASS = PseudoClass.getPseudoClass("talking");

    /** Ready state of the ready toggle. */
    private static final PseudoClass READY_PSEUDO_CLASS = PseudoClass.getPseudoClass("ready");
    /** Selected color picker cell. */
    private static final PseudoClass SELECTED_PSEUDO_CLASS = PseudoClass.getPseudoClass("selected");

    /**
     * Repaints the color swatch when the lobby switches palettes, because the same color id can
     * map to a different hex value in a new palette. It does nothing on observer rows, where no
     * swatch exists.
     */
    private final ChangeListener<LobbyColorPalette> paletteListener = (obs, oldValue, newValue) -> {
        if (colorChoiceSwatch != null && slot != null) {
            colorChoiceSwatch.setStyle("-fx-background-color: " + colorHex(slot.getColor()) + ";");
        }
    };

    // Faction emblem images from the lobby theme; null when the resource is missing.
    private static Image loadLobbyImage(String fileName) {
        // Looks the file up on the classpath under the lobby theme folder. Requested width and
        // height of 0 keep the image's own size, and the last argument false loads it
        // synchronously while the class is initialized.
        java.net.URL url = ClientLobbySlotController.class
                .getResource("/theme/lobby/images/" + fileName);
        // preserveRatio so they render crisp at any size; smooth so downscaling stays clean.
        return url == null ? null : new Image(url.toExternalForm(), 0, 0, true, true, false);
    }

    /**
     * Loaded once per class and shared by all rows. Any of these is null if its file is absent,
     * and an ImageView given null simply shows nothing.
     */
    private static final Image FACTION_ICON_UEF = loadLobbyImage("faction_uef.png");
    private static final Image FACTION_ICON_AEON = loadLobbyImage("faction_aeon.png");
    private static final Image FACTION_ICON_CYBRAN = loadLobbyImage("faction_cybran.png");
    private static final Image FACTION_ICON_SERAPHIM = loadLobbyImage("faction_seraphim.png");
    private static final Image FACTION_ICON_RANDOM = loadLobbyImage("faction_random.png");

    /**
     * Maps faction numbers 1 to 5 to the emblems above; any other number gives null. Callers
     * substitute 5 for values below 1, so an unset faction of 0 shows the faction_random emblem.
     */
    static Image factionImage(int faction) {
        return switch (faction) {
            case 1 -> FACTION_ICON_UEF;
            case 2 -> FACTION_ICON_AEON;
            case 3 -> FACTION_ICON_CYBRAN;
            case 4 -> FACTION_ICON_SERAPHIM;
            case 5 -> FACTION_ICON_RANDOM;
            default -> null;
        };
    }

    /**
     * Fixed text color for the current player's own name, applied by applyNameColor whatever the
     * slot's group role is.
     */
    private static final String SELF_NICK_COLOR = "#6363d2";

    /**
     * The online PlayerBean currently backing this row, or null while the owner is offline. It
     * decides whether the rating label follows the leaderboard or the slot's own rating.
     */
    private PlayerBean observedPlayer;
    private ChangeListener<String> clanListener;
    private ChangeListener<String> countryListener;
    private ChangeListener<AvatarBean> avatarListener;
    private ChangeListener<URL> avatarUrlListener;
    private ChangeListener<SocialStatus> socialStatusListener;
    private ChangeListener<String> noteListener;
    private MapChangeListener<String, LeaderboardRatingBean> ratingsListener;
    /**
     * The voice-channel user whose name matched this slot's player on the last refreshVoiceUser,
     * or null. voiceStateListener is attached to its six state properties.
     */
    private VoiceUser observedVoiceUser;

    /**
     * Any change to the channel roster re-runs the name match on the FX thread, because a user can
     * join, leave or rename at any time.
     */
    private final ListChangeListener<VoiceUser> voiceUsersListener = change -> JavaFxUtil.runLater(this::refreshVoiceUser);
    /** Rebind the player info once the slot's player comes online. */
    private final MapChangeListener<Integer, PlayerBean> onlinePlayerListener = change -> {
        // Reacts only to added entries whose key equals the slot owner's id. For example, owner 42
        // coming online triggers applyPlayerInfo(42); removals are ignored, so a player going
        // offline keeps the last shown info.
        if (change.wasAdded() && slot != null && change.getKey() == slot.getOwnerId()) {
            JavaFxUtil.runLater(() -> applyPlayerInfo(slot.getOwnerId()));
        }
    };
    /**
     * Shared by all six voice state properties of the observed user, so that a single
     * removeListener per property can detach it.
     */
    private final InvalidationListener voiceStateListener = observable ->
            JavaFxUtil.runLater(this::updateVoiceIndicators);

    /**
     * Resolves a color id through whichever palette the lobby state holds at call time, so a later
     * palette change needs a repaint (see paletteListener).
     */
    private String colorHex(int color) {
        final LobbyColorPalette palette = connector.getState().getColorPalette();
        return palette.colorHex(color);
    }

    @Override
    public Node getRoot() {
        return slotRoot;
    }

    /**
     * Every tooltip created here is reused by later updates, so setSlot and applyPlayerInfo fail
     * if they run before this method. It also registers the controller on the EventBus for the
     * local mute event.
     */
    @Override
    public void initialize() {
        // The optional indicators are handed to JavaFxUtil.bindManagedToVisible before any of them
        // is shown or hidden below or in setSlot.
        JavaFxUtil.bindManagedToVisible(clanLabel);
        JavaFxUtil.bindManagedToVisible(staffBadgeImageView);
        JavaFxUtil.bindManagedToVisible(youtubeBadgeImageView);
        JavaFxUtil.bindManagedToVisible(balanceBadgeImageView);
        JavaFxUtil.bindManagedToVisible(boostyBadgeImageView);
        JavaFxUtil.bindManagedToVisible(voicePresenceDot);
        JavaFxUtil.bindManagedToVisible(friendIcon);
        JavaFxUtil.bindManagedToVisible(foeIcon);
        JavaFxUtil.bindManagedToVisible(localMuteIcon);
        JavaFxUtil.bindManagedToVisible(globalMuteIcon);
        JavaFxUtil.bindManagedToVisible(noteIcon);
        JavaFxUtil.bindManagedToVisible(voiceStatusIcons);

        Tooltip.install(friendIcon, new Tooltip(i18n.get("userInfo.friend")));
        Tooltip.install(foeIcon, new Tooltip(i18n.get("userInfo.foe")));
        Tooltip.install(localMuteIcon, new Tooltip(i18n.get("lobby.player.localMuted")));
        Tooltip.install(globalMuteIcon, new Tooltip(i18n.get("lobby.player.globalMuted")));
        // The note tooltip appears immediately and stays up to 30 seconds, so longer notes can be
        // read.
        noteTooltip = new Tooltip();
        noteTooltip.setShowDelay(Duration.ZERO);
        noteTooltip.setShowDuration(Duration.seconds(30));
        noteTooltip.setHideDelay(Duration.ZERO);
        Tooltip.install(noteIcon, noteTooltip);
        // The note icon shows only when the tooltip text is not empty. updateNoteDisplay therefore
        // controls the icon's visibility just by setting the text, and an empty or null note hides
        // it.
        noteIcon.visibleProperty().bind(noteTooltip.textProperty().isNotEmpty());
        voicePresenceTooltip = new Tooltip(i18n.get("lobby.player.inVoice"));
        Tooltip.install(voicePresenceDot, voicePresenceTooltip);

        // The rating, country and avatar tooltips start empty and are filled by applyPlayerInfo
        // and its listeners, each with a 150 ms show delay.
        ratingTooltip = new Tooltip();
        ratingTooltip.setShowDelay(Duration.millis(150));
        Tooltip.install(ratingLabel, ratingTooltip);

        countryTooltip = new Tooltip();
        countryTooltip.setShowDelay(Duration.millis(150));
        Tooltip.install(countryImageView, countryTooltip);

        avatarTooltip = new Tooltip();
        avatarTooltip.setShowDelay(Duration.millis(150));
        Tooltip.install(avatarImageView, avatarTooltip);

        // Registered here and unregistered in dispose. Without the flag, dispose could not tell
        // whether registration happened.
        eventBus.register(this);
        eventBusRegistered = true;
    }

    /**
     * Must follow initialize and run once per controller. isSelf is computed once here, so every
     * listener created below keeps that value for the row's lifetime.
     */
    public void setSlot(final LobbySlot slot) {
        this.slot = slot;
        // The performance text and its games-count tooltip are bindings. They follow the slot
        // without explicit listeners, and dispose unbinds only the label text.
        performanceLabel.textProperty().bind(slot.performanceTextProperty());
        final Tooltip performanceTooltip = new Tooltip();
        performanceTooltip.textProperty().bind(Bindings.createStringBinding(
                () -> i18n.get("lobby.performance.tooltip", slot.performanceGamesTextProperty().get()),
                slot.performanceGamesTextProperty()));
        Tooltip.install(performanceLabel, performanceTooltip);
        // The palette listener is added for every row, but it only repaints once a color swatch
        // exists.
        connector.getState().colorPaletteProperty().addListener(paletteListener);

        ClientLobbyService service = connector.getService();
        // Compares the slot owner with the logged-in player id. The result chooses the self style
        // class, the name color, the editable cells and the global mute source.
        final boolean isSelf = slot.getOwnerId() == service.getCurrentPlayerId();
        if (isSelf && !slotRoot.getStyleClass().contains("client-lobby-slot-self")) {
            slotRoot.getStyleClass().add("client-lobby-slot-self");
        }

        // Start spots below 1 leave the number blank. For example, 0 shows nothing and 3 shows
        // "3"; the listener applies the same rule and also treats null as blank.
        slotNumberLabel.setText(slot.getStartSpot() >= 1 ? String.valueOf(slot.getStartSpot()) : "");
        startSpotListener = (obs, oldV, newV) ->
                slotNumberLabel.setText(newV != null && newV.intValue() >= 1 ? String.valueOf(newV.intValue()) : "");
        slot.startSpotProperty().addListener(startSpotListener);
        playerNameLabel.setText(slot.getPlayerName());
        // A name change also re-runs the voice match and the local mute check, because both look
        // the player up by name.
        playerNameListener = (obs, oldV, newV) -> {
            playerNameLabel.setText(newV);
            refreshVoiceUser();
            updateSocialIndicators();
        };
        slot.playerNameProperty().addListener(playerNameListener);
        // Applied once now and then again whenever color, role or group role changes. Only the
        // group role change also refreshes badges.
        applyNameColor(slot, isSelf);
        nameColorListener = (obs, oldV, newV) -> applyNameColor(slot, isSelf);
        roleListener = (obs, oldV, newV) -> applyNameColor(slot, isSelf);
        groupRoleListener = (obs, oldV, newV) -> {
            applyNameColor(slot, isSelf);
            applyBadges(slot);
        };
        slot.colorProperty().addListener(nameColorListener);
        slot.roleProperty().addListener(roleListener);
        slot.groupRoleProperty().addListener(groupRoleListener);

        // Non-observers render the faction / color / ready cells; observers do not.
        observerLabel.visibleProperty().bind(slot.observerProperty());
        observerLabel.managedProperty().bind(slot.observerProperty());
        // Observer slots get empty faction, color and ready cells, and none of the cell listeners
        // are created for them.
        if (slot.isObserver()) {
            factionCell.getChildren().clear();
            colorCell.getChildren().clear();
            readyCell.getChildren().clear();
        } else {
            // Editing color is allowed only for the player's own row while not ready. The value is
            // computed once, so the color combo's clickability does not follow later ready
            // changes.
            boolean canEdit = isSelf && !slot.isReady();
            populateFactionCell(slot, isSelf);
            populateColorCell(slot, canEdit);
            populateReadyCell(slot, isSelf);
        }
        // Every slot shows its CPU score.
        populateCpuCell(slot);

        // The slot's own rating is shown only while no online PlayerBean backs the row. Once the
        // player is online, updateRatingDisplay takes over the label.
        slotRatingListener = (obs, oldValue, newValue) -> {
            if (observedPlayer == null) {
                ratingLabel.setText(newValue == null ? "" : String.valueOf(newValue));
            }
        };
        slot.ratingProperty().addListener(slotRatingListener);
        // Fills player info immediately. If the owner is offline now, onlinePlayerListener re-runs
        // this when they appear.
        applyPlayerInfo(slot.getOwnerId());

        // Watches the online player map and the voice channel roster for this row's owner until
        // dispose removes both listeners.
        playerService.getPlayersById().addListener(onlinePlayerListener);
        voiceService.getCurrentChannelUsers().addListener(voiceUsersListener);
        refreshVoiceUser();
        // Only the current player's row watches the account-wide global mute flag, and only when
        // that optional service is present.
        if (isSelf && globalMuteNotificationService != null) {
            globalMuteListener = (obs, oldV, newV) -> JavaFxUtil.runLater(this::updateSocialIndicators);
            globalMuteNotificationService.globallyMutedProperty().addListener(globalMuteListener);
        }
        globallyMutedListener = (obs, oldV, newV) -> JavaFxUtil.runLater(this::updateSocialIndicators);
        slot.globallyMutedProperty().addListener(globallyMutedListener);
        updateSocialIndicators();

        // Apply the current state before attaching the listener, so the row is correct even if the
        // flag never changes.
        applyDisconnectedState(slot.isDisconnected());
        disconnectedListener = (obs, oldV, newV) -> applyDisconnectedState(newV);
        slot.disconnectedProperty().addListener(disconnectedListener);

        // Kick / ban are shown only on observer rows, never on player slots. A right-click on a
        // human player's row opens the shared context menu with whatever actions apply.
        kickButton.setVisible(false);
        kickButton.setManaged(false);
        banButton.setVisible(false);
        banButton.setManaged(false);
        // Called last, after the kick and ban buttons are hidden, so a player row ends with only
        // the context menu for actions.
        configurePlayerMenu(slot);
    }

    /**
     * One context menu per row instead of per-name clicks: the player name cursor is a plain
     * arrow and left-click is inert, while right-click on a human player's row opens the shared
     * context menu.
     */
    void configurePlayerMenu(final LobbySlot slot) {
        // Both branches clear left-click handling and use the default cursor on the name. Only
        // human rows get a context-menu handler, which consumes the event so no parent handler
        // opens another menu.
        if (slot.isHuman()) {
            playerNameLabel.setCursor(Cursor.DEFAULT);
            slotRoot.setOnMouseClicked(null);
            slotRoot.setOnContextMenuRequested(e -> {
                e.consume();
                showActionMenu(slot, slotRoot, e.getScreenX(), e.getScreenY());
            });
        } else {
            slotRoot.setOnContextMenuRequested(null);
            slotRoot.setOnMouseClicked(null);
            playerNameLabel.setCursor(Cursor.DEFAULT);
        }
    }

    /** Hook used to return keyboard focus to the lobby chat input after menus close. */
    public void setFocusChatInput(final Runnable focusChatInput) {
        // A null hook is replaced by a no-op, so restoreChatFocus can always run it without a
        // check.
        this.focusChatInput = focusChatInput == null ? () -> {} : focusChatInput;
    }

    /** Apply the lobby's combined section scale (idempotent) by rescaling the row. */
    public void setUiScale(double value) {
        // The input is clamped first, so repeated calls with values that clamp to the same scale
        // cost nothing after the first.
        var nextScale = ClientLobbyController.clampCombinedSectionScale(value);
        // Skips when the clamped scale is within 0.001 of the last applied one.
        // configureAsObserverRow relies on this method for observer sizing as well.
        if (Math.abs(appliedUiScale - nextScale) < 0.001) {
            return;
        }
        uiScale = nextScale;
        appliedUiScale = nextScale;
        final double s = uiScale;
        // Font size is 13 px times the scale. For example, a clamped scale of 1.25 gives
        // "-fx-font-size: 16.25px;", and Locale.ROOT keeps the decimal point regardless of the
        // user's locale.
        slotRoot.setStyle(String.format(Locale.ROOT, "-fx-font-size: %.2fpx;", 13.0 * s));
        slotRoot.setSpacing((observerRow ? 5 : 6) * s);
        slotRoot.setPadding(observerRow ?
                new Insets(3.0 * s, 4.0 * s, 3.0 * s, 4.0 * s) :
                new Insets(s, 6.0 * s, s, 6.0 * s));
        setFixedWidth(slotNumberLabel, 28.0 * s);
        setFixedWidth(ratingLabel, (observerRow ? 48 : 60) * s);
        setFixedWidth(gamesLabel, 60.0 * s);
        setFixedWidth(performanceLabel, 62.0 * s);
        setFixedWidth(factionCell, 50.0 * s);
        setFixedWidth(colorCell, 50.0 * s);
        setFixedWidth(cpuCell, 46.0 * s);
        setFixedWidth(readyCell, 44.0 * s);
        setFixedWidth(observerLabel, 36.0 * s);
        playerInfoBox.setSpacing(5.0 * s);
        voiceStatusIcons.setSpacing(2.0 * s);
        countryImageView.setFitWidth(26.0 * s);
        countryImageView.setFitHeight(16.0 * s);
        // The flag and avatar images are sized directly, and their parents are sized too when
        // those parents are Regions, so the columns stay aligned across rows.
        if (countryImageView.getParent() instanceof Region parent) {
            setFixedWidth(parent, 32.0 * s);
            parent.setPrefHeight(16.0 * s);
        }
        avatarImageView.setFitWidth(38.0 * s);
        avatarImageView.setFitHeight(20.0 * s);
        if (avatarImageView.getParent() instanceof Region parent) {
            setFixedWidth(parent, 50.0 * s);
            parent.setPrefHeight(20.0 * s);
        }
        for (var badge : List.of(staffBadgeImageView, youtubeBadgeImageView,
                balanceBadgeImageView, boostyBadgeImageView)) {
            badge.setFitWidth(14.0 * s);
            badge.setFitHeight(14.0 * s);
        }
        setFixedSize(voicePresenceDot, 9.0 * s, 9.0 * s);
        for (var icon : List.of(friendIcon, foeIcon, localMuteIcon)) {
            setFixedSize(icon, 14.0 * s, 14.0 * s);
        }
        setFixedSize(globalMuteIcon, 14.0 * s, 14.0 * s);
        // Cell nodes exist only on non-observer rows and only after setSlot, so each one is
        // checked for null before it is resized.
        if (factionChoiceIcon != null) {
            factionChoiceIcon.setFitWidth(22.0 * s);
            factionChoiceIcon.setFitHeight(22.0 * s);
        }
        if (colorChoiceSwatch != null) {
            setFixedSize(colorChoiceSwatch, 28.0 * s, 18.0 * s);
        }
        if (readyToggleNode != null) {
            setFixedSize(readyToggleNode,
                    (localReadyControl ? 24 : 18) * s,
                    (localReadyControl ? 24 : 18) * s);
        }
        if (readyMarkNode != null) {
            setFixedSize(readyMarkNode, 12.0 * s, 12.0 * s);
        }
        if (cpuTrackNode != null) {
            setFixedSize(cpuTrackNode, 36.0 * s, 9.0 * s);
        }
        if (cpuFillNode != null) {
            // The fill width keeps the stored fraction. For example, a fraction of 0.5 at scale
            // 1.25 gives 36 × 0.5 × 1.25 = 22.5 wide.
            setFixedSize(cpuFillNode, 36.0 * cpuFillFraction * s, 9.0 * s);
        }
        // Kick and ban are sized only on observer rows, the only rows that can show them.
        if (observerRow) {
            setFixedSize(kickButton, 42.0 * s, 24.0 * s);
            setFixedSize(banButton, 42.0 * s, 24.0 * s);
        }
    }

    /**
     * Min, pref and max all set to the same value, so the parent layout can neither grow nor
     * shrink the region.
     */
    private static void setFixedWidth(Region region, double width) {
        region.setMinWidth(width);
        region.setPrefWidth(width);
        region.setMaxWidth(width);
    }

    /**
     * Same fixing as setFixedWidth, applied to both dimensions.
     */
    private static void setFixedSize(Region region, double width, double height) {
        setFixedWidth(region, width);
        region.setMinHeight(height);
        region.setPrefHeight(height);
        region.setMaxHeight(height);
    }

    /**
     * Observer row: drops the slot styling and reduces the row to the player info and rating,
     * with kick / ban at the far right for players who may moderate.
     */
    public void configureAsObserverRow() {
        // Needs the slot for the moderation check and the kick and ban handlers, hence the guard.
        if (slot == null) {
            throw new IllegalStateException("setSlot must be called before configureAsObserverRow");
        }
        // Set before the voice calls below, so updateVoiceIndicators takes the observer branch and
        // hides every voice indicator.
        observerRow = true;
        clearVoiceUserListeners();
        updateVoiceIndicators();
        // Replaces the slot style classes with the observer class, adding it only if absent so
        // repeat calls do not duplicate it.
        slotRoot.getStyleClass().removeAll("client-lobby-slot", "client-lobby-slot-self");
        if (!slotRoot.getStyleClass().contains("client-lobby-observer-row")) {
            slotRoot.getStyleClass().add("client-lobby-observer-row");
        }
        playerInfoBox.getStyleClass().add("client-lobby-observer-player-info");
        playerInfoBox.setMinWidth(0);
        playerInfoBox.setMaxWidth(Double.MAX_VALUE);
        playerInfoSpacer.setVisible(false);
        playerInfoSpacer.setManaged(false);
        playerNameLabel.setMinWidth(0);
        playerNameLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(playerNameLabel, Priority.ALWAYS);
        // Rebuilds the row from scratch. Only the player info box and the rating remain, plus kick
        // and ban when allowed; the number, faction, color, ready, CPU, games and performance
        // nodes are dropped from the row.
        slotRoot.getChildren().clear();
        HBox.setHgrow(playerInfoBox, Priority.ALWAYS);
        ratingLabel.getStyleClass().add("client-lobby-observer-rating");
        setFixedWidth(ratingLabel, 48.0 * uiScale);
        ratingLabel.setVisible(true);
        ratingLabel.setManaged(true);
        slotRoot.getChildren().addAll(playerInfoBox, ratingLabel);

        // Kick / ban are offered only for other players the current player may moderate.
        boolean canModerate = slot.getOwnerId() != connector.getService().getCurrentPlayerId()
                && connector.getService().canModerate(slot);
        // canModerate is evaluated once here. A later change in moderation rights does not show or
        // hide the buttons.
        if (canModerate) {
            kickButton.getStyleClass().setAll("client-lobby-observer-action", "client-lobby-observer-action-kick");
            banButton.getStyleClass().setAll("client-lobby-observer-action", "client-lobby-observer-action-ban");
            kickButton.setVisible(true);
            kickButton.setManaged(true);
            // Kick goes straight to the service with the owner id, while ban goes through the menu
            // factory's requestBan for the slot.
            kickButton.setOnAction(e -> connector.getService().kickPlayer(slot.getOwnerId()));
            banButton.setVisible(true);
            banButton.setManaged(true);
            banButton.setOnAction(e -> playerMenuFactory.requestBan(slot));
            slotRoot.getChildren().addAll(kickButton, banButton);
        }
        // Reapplies sizing through setUiScale with the current scale, subject to its check against
        // the last applied scale.
        setUiScale(uiScale);
    }

    private void restoreChatFocus() {
        focusChatInput.run();
    }

    /**
     * The first three steps run on every call. Everything after the disposed check runs once, and
     * setting slot to null at the end makes queued callbacks that check the slot return early.
     */
    public void dispose() {
        if (performanceLabel != null) {
            performanceLabel.textProperty().unbind();
        }
        connector.getState().colorPaletteProperty().removeListener(paletteListener);
        if (factionCombo != null) {
            factionCombo.disableProperty().unbind();
        }
        // Everything after this point runs only on the first call.
        if (disposed) {
            return;
        }
        disposed = true;
        if (slot != null) {
            if (startSpotListener != null) {
                slot.startSpotProperty().removeListener(startSpotListener);
            }
            if (playerNameListener != null) {
                slot.playerNameProperty().removeListener(playerNameListener);
            }
            if (nameColorListener != null) {
                slot.colorProperty().removeListener(nameColorListener);
            }
            if (roleListener != null) {
                slot.roleProperty().removeListener(roleListener);
            }
            if (groupRoleListener != null) {
                slot.groupRoleProperty().removeListener(groupRoleListener);
            }
            if (disconnectedListener != null) {
                slot.disconnectedProperty().removeListener(disconnectedListener);
            }
            if (globallyMutedListener != null) {
                slot.globallyMutedProperty().removeListener(globallyMutedListener);
            }
            if (factionListener != null) {
                slot.factionProperty().removeListener(factionListener);
            }
            if (colorCellListener != null) {
                slot.colorProperty().removeListener(colorCellListener);
            }
            if (readyListener != null) {
                slot.readyProperty().removeListener(readyListener);
            }
            if (cpuListener != null) {
                slot.cpuProperty().removeListener(cpuListener);
            }
            if (slotRatingListener != null) {
                slot.ratingProperty().removeListener(slotRatingListener);
            }
        }
        // Player bean listeners, the online map listener, the roster listener and the voice user
        // listeners are removed even when slot was null.
        clearPlayerListeners();
        playerService.getPlayersById().removeListener(onlinePlayerListener);
        voiceService.getCurrentChannelUsers().removeListener(voiceUsersListener);
        clearVoiceUserListeners();
        if (globalMuteNotificationService != null && globalMuteListener != null) {
            globalMuteNotificationService.globallyMutedProperty().removeListener(globalMuteListener);
        }
        if (eventBusRegistered) {
            eventBus.unregister(this);
            eventBusRegistered = false;
        }
        if (observerLabel != null) {
            observerLabel.visibleProperty().unbind();
            observerLabel.managedProperty().unbind();
        }
        // A menu still open when the row goes away is hidden, so its actions cannot fire against a
        // cleared slot.
        if (actionMenu != null && actionMenu.isShowing()) {
            actionMenu.hide();
        }
        slot = null;
    }

    /**
     * Ignores null or non-human targets. This check matters because the handler installed by
     * configurePlayerMenu captured the slot object itself.
     */
    private void showActionMenu(final LobbySlot target, final Node anchor, final double screenX, final double screenY) {
        if (target == null || !target.isHuman()) {
            return;
        }
        // Only one menu per row is shown at a time; the previous one is hidden before a new one is
        // built.
        if (actionMenu != null && actionMenu.isShowing()) {
            actionMenu.hide();
        }
        // A fresh menu is built on each request, so its actions reflect the slot as it stands at
        // click time.
        actionMenu = playerMenuFactory.create(target);
        // Return keyboard focus to the lobby chat input once the menu closes.
        actionMenu.setOnHidden(e -> restoreChatFocus());
        // Shown at the mouse's screen position in the window that holds the anchor. This needs the
        // anchor to be in a scene.
        actionMenu.show(anchor.getScene().getWindow(), screenX, screenY);
    }

    /** Fades the row of a disconnected player and explains it in the name tooltip. */
    private void applyDisconnectedState(boolean disconnected) {
        // A disconnected row drops to 45% opacity. The style class is added or removed only when
        // its presence differs, so there are never duplicates.
        slotRoot.setOpacity(disconnected ? 0.45 : 1);
        boolean hasClass = slotRoot.getStyleClass().contains("client-lobby-slot-disconnected");
        if (disconnected && !hasClass) {
            slotRoot.getStyleClass().add("client-lobby-slot-disconnected");
        } else if (!disconnected && hasClass) {
            slotRoot.getStyleClass().remove("client-lobby-slot-disconnected");
        }
        if (slot != null) {
            // The explanatory tooltip is installed only while disconnected; otherwise null is
            // passed to Tooltip.install for the name label.
            Tooltip tip = disconnected ? new Tooltip(i18n.get("lobby.slot.disconnected")) : null;
            Tooltip.install(playerNameLabel, tip);
        }
    }

    private void applyNameColor(final LobbySlot slot, boolean isSelf) {
        // The own name always uses SELF_NICK_COLOR, even if the player's group role has a color of
        // its own.
        if (isSelf) {
            playerNameLabel.setTextFill(Color.web(SELF_NICK_COLOR));
            return;
        }
        // Group roles may carry their own name colour; everyone else uses the default.
        String roleColor = GafGroupRoles.color(slot.getGroupRole());
        // A non-null color from GafGroupRoles wins over the default; a null result falls through
        // to the default hex below.
        if (roleColor != null) {
            playerNameLabel.setTextFill(Color.web(roleColor));
            return;
        }
        playerNameLabel.setTextFill(Color.web("#64d264"));
    }

    private void populateFactionCell(final LobbySlot slot, boolean isSelf) {
        factionCell.getChildren().clear();
        // Faction values below 1 show emblem 5. For example, faction 0 shows the faction_random
        // image and faction 3 shows faction_cybran.
        ImageView iv = new ImageView(factionImage(slot.getFaction() >= 1 ? slot.getFaction() : 5));
        factionChoiceIcon = iv;
        iv.setFitWidth(22.0 * uiScale);
        iv.setFitHeight(22.0 * uiScale);
        iv.setPreserveRatio(true);
        // The listener captures this ImageView, so it keeps updating only the icon built in this
        // call.
        factionListener = (obs, oldV, newV) ->
                iv.setImage(factionImage(newV != null && newV.intValue() >= 1 ? newV.intValue() : 5));
        slot.factionProperty().addListener(factionListener);
        Tooltip.install(iv, new Tooltip(i18n.get("lobby.faction")));
        // Clicks open the picker only for the primary button and only while not ready. Other rows
        // get a non-interactive combo, so the handler is not installed there.
        factionCombo = comboBox(iv, isSelf, e -> {
            if (e.getButton() == MouseButton.PRIMARY && !slot.isReady()) {
                e.consume();
                openFactionPicker(factionCell);
            }
        });
        // The own faction choice is locked (disabled, not hidden) while ready, observing or
        // disconnected.
        if (isSelf) {
            // Disabled is bound, not set, so the combo re-enables on its own when none of the
            // three conditions holds. dispose unbinds it.
            factionCombo.disableProperty().bind(slot.readyProperty().or(slot.observerProperty())
                    .or(slot.disconnectedProperty()));
        }
        factionCell.getChildren().add(factionCombo);
    }

    /** Combo-like trigger: the content with a caret. Active combos click to open. */
    private HBox comboBox(final Node content, boolean interactive, final EventHandler<MouseEvent> onClick) {
        // The caret is a styled Region sized 7 by 5 units at the current scale, placed to the
        // right of the content with 2 units of spacing.
        Region arrow = new Region();
        arrow.getStyleClass().add("client-lobby-combo-arrow");
        setFixedSize(arrow, 7.0 * uiScale, 5.0 * uiScale);
        HBox box = new HBox(2.0 * uiScale, content, arrow);
        box.setAlignment(Pos.CENTER_LEFT);
        box.getStyleClass().add("client-lobby-combo");
        // Only interactive combos get the hand cursor, the click handler and the LobbySounds
        // decoration.
        if (interactive) {
            box.getStyleClass().add("client-lobby-combo-active");
            box.setCursor(Cursor.HAND);
            box.setOnMouseClicked(onClick);
            LobbySounds.decorateFactionColor(box);
        } else {
            // The caret is hidden but still laid out, so read-only and editable combos keep the
            // same width.
            arrow.setVisible(false);
        }
        return box;
    }

    /** Popup with a row of the five faction emblems. */
    private void openFactionPicker(final Node anchor) {
        // Faction changes are blocked while ready, observing or disconnected.
        if (slot.isReady() || slot.isObserver() || slot.isDisconnected()) {
            return;
        }
        // Auto-hide closes the popup on outside clicks, and every close returns focus to the chat
        // input.
        Popup popup = new Popup();
        popup.setAutoHide(true);
        popup.setOnHidden(e -> restoreChatFocus());
        HBox box = new HBox(4.0 * uiScale);
        box.getStyleClass().add("client-lobby-picker");
        box.setPadding(new Insets(6.0 * uiScale));
        box.setStyle("-fx-background-color: #1b1b1f; -fx-border-color: #555; -fx-border-width: 1;");
        // Offers faction numbers 1 to 5, each as a 40 by 40 cell holding a 30-unit emblem, all
        // scaled by uiScale.
        for (int f = 1; f <= 5; f++) {
            final Image img = factionImage(f);
            ImageView icon = new ImageView(img);
            icon.setFitWidth(30.0 * uiScale);
            icon.setFitHeight(30.0 * uiScale);
            icon.setPreserveRatio(true);
            StackPane cell = new StackPane(icon);
            setFixedSize(cell, 40.0 * uiScale, 40.0 * uiScale);
            cell.setPickOnBounds(true);
            cell.getStyleClass().add("client-lobby-picker-cell");
            cell.setCursor(Cursor.HAND);
            final int faction = f;
            LobbySounds.decorateFactionColor(cell);
            cell.setOnMouseClicked(e -> {
                // The guards are re-checked at click time, because the slot may have become ready,
                // observing or disconnected while the popup was open. Choosing the current faction
                // sends nothing but still closes the popup.
                if (!slot.isReady() && !slot.isObserver() && !slot.isDisconnected()
                        && faction != slot.getFaction()) {
                    connector.getService().setFaction(faction);
                }
                popup.hide();
            });
            box.getChildren().add(cell);
        }
        popup.getContent().add(box);
        // Opens just below the anchor's screen bounds, 6 px to the left of its left edge and 2 px
        // under its bottom edge. These offsets are not scaled.
        var b = anchor.localToScreen(anchor.getBoundsInLocal());
        popup.show(anchor, b.getMinX() - 6.0, b.getMaxY() + 2.0);
    }

    /**
     * The parameter receives setSlot's canEdit value, not plain isSelf, so the swatch is clickable
     * only on the player's own row and only if it was not ready when setSlot ran.
     */
    private void populateColorCell(final LobbySlot slot, boolean isSelf) {
        colorCell.getChildren().clear();
        Region swatch = new Region();
        colorChoiceSwatch = swatch;
        setFixedSize(swatch, 28.0 * uiScale, 18.0 * uiScale);
        swatch.getStyleClass().add("client-lobby-color-swatch");
        // The same repaint serves the initial fill and every color change. paletteListener covers
        // palette swaps separately.
        Runnable apply = () -> swatch.setStyle("-fx-background-color: " + colorHex(slot.getColor()) + ";");
        apply.run();
        colorCellListener = (obs, oldV, newV) -> apply.run();
        slot.colorProperty().addListener(colorCellListener);
        Tooltip.install(swatch, new Tooltip(i18n.get("lobby.color")));
        // The click handler opens the picker for any mouse button, but comboBox installs it only
        // on the interactive combo.
        colorCell.getChildren().add(comboBox(swatch, isSelf, e -> openColorPicker(colorCell, slot)));
    }

    /** Popup with a grid of the allowed colors that are not taken by other players. */
    private void openColorPicker(final Node anchor, final LobbySlot slot) {
        // Collects the colors held by other non-observer slots; this row's own color is not
        // counted as taken.
        LobbyState state = connector.getState();
        Set<Integer> taken = new HashSet<>();
        for (LobbySlot s : state.getSlots()) {
            // Observers must not hide colors from players.
            if (s != slot && !s.isObserver()) {
                taken.add(s.getColor());
            }
        }
        LobbyColorPalette palette = state.getColorPalette();

        Popup popup = new Popup();
        popup.setAutoHide(true);
        popup.setOnHidden(e -> restoreChatFocus());
        TilePane grid = new TilePane(4.0 * uiScale, 4.0 * uiScale);
        grid.setPrefColumns(5);
        grid.setPadding(new Insets(6.0 * uiScale));
        grid.setStyle("-fx-background-color: #1b1b1f; -fx-border-color: #555; -fx-border-width: 1;");
        // Entries are offered in palette order and laid out five per row in the TilePane.
        for (LobbyColorPalette.Entry entry : palette.colors()) {
            int c = entry.id();
            // Colors the palette does not allow for this slot's group role are left out entirely.
            if (!entry.allowed(slot.getGroupRole())) {
                continue; // not-allowed colors are not offered at all
            }
            // A color taken by another player is skipped unless it is also this slot's color. For
            // example, if both this slot and another player hold color 3, color 3 still appears
            // and is marked selected.
            if (taken.contains(c) && c != slot.getColor()) {
                continue;
            }
            Region cell = new Region();
            setFixedSize(cell, 32.0 * uiScale, 24.0 * uiScale);
            cell.getStyleClass().add("client-lobby-color-choice");
            // Marks the slot's current color through the selected pseudo-class. Clicking it sends
            // nothing and only closes the popup.
            cell.pseudoClassStateChanged(SELECTED_PSEUDO_CLASS, c == slot.getColor());
            cell.setStyle("-fx-background-color: " + colorHex(c) + ";");
            Tooltip.install(cell, new Tooltip(i18n.get("lobby.color") + " " + c));
            cell.setCursor(Cursor.HAND);
            int color = c;
            LobbySounds.decorateFactionColor(cell);
            cell.setOnMouseClicked(e -> {
                if (color != slot.getColor()) {
                    connector.getService().setColor(color);
                }
                popup.hide();
            });
            grid.getChildren().add(cell);
        }
        popup.getContent().add(grid);
        var b = anchor.localToScreen(anchor.getBoundsInLocal());
        popup.show(anchor, b.getMinX() - 6.0, b.getMaxY() + 2.0);
    }

    /**
     * Each call replaces the cell's content and the stored toggle and mark nodes, and adds a new
     * ready listener.
     */
    private void populateReadyCell(final LobbySlot slot, boolean isSelf) {
        readyCell.getChildren().clear();
        // Stored so setUiScale can reproduce the 24 versus 18 unit toggle size later.
        localReadyControl = isSelf;
        StackPane readyToggle = new StackPane();
        readyToggleNode = readyToggle;
        readyToggle.getStyleClass().add("client-lobby-ready-toggle");
        // For example, at scale 1.5 the own toggle is 36 square and the others are 27; the mark
        // inside is 12 × 1.5 = 18 either way.
        setFixedSize(readyToggle, (isSelf ? 24 : 18) * uiScale,
                (isSelf ? 24 : 18) * uiScale);
        if (isSelf) {
            readyToggle.getStyleClass().add("client-lobby-ready-toggle-self");
        }
        Region readyMark = new Region();
        readyMarkNode = readyMark;
        readyMark.getStyleClass().add("client-lobby-ready-mark");
        setFixedSize(readyMark, 12.0 * uiScale, 12.0 * uiScale);
        readyToggle.getChildren().add(readyMark);
        readyToggle.pseudoClassStateChanged(READY_PSEUDO_CLASS, slot.isReady());
        // The ready pseudo-class follows the slot's ready property, so the CSS shows the state on
        // every row, including rows that cannot be clicked.
        readyListener = (obs, oldV, newV) -> readyToggle.pseudoClassStateChanged(READY_PSEUDO_CLASS, newV);
        slot.readyProperty().addListener(readyListener);
        Tooltip.install(readyToggle, new Tooltip(i18n.get(isSelf ? "lobby.ready.self" : "lobby.ready")));
        readyCell.getChildren().add(readyToggle);
        // Other players' toggles are display only and get no cursor, click handler or sounds.
        if (!isSelf) {
            return;
        }

        readyToggle.setCursor(Cursor.HAND);
        // A primary click asks the service to flip the current ready state and then returns focus
        // to chat. The toggle's look changes only when the slot's ready property changes.
        readyToggle.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY) {
                e.consume();
                connector.getService().setReady(!slot.isReady());
                restoreChatFocus();
            }
        });
        LobbySounds.decorateReady(readyToggle);
    }

    /** Shows the slot's CPU score as a colored bar, or a placeholder while it is unknown. */
    private void populateCpuCell(final LobbySlot slot) {
        // Rebuilt from scratch on each CPU change, replacing the stored track and fill nodes that
        // setUiScale resizes.
        Runnable apply = () -> {
            cpuCell.getChildren().clear();
            Integer cpu = slot.getCpu();
            // A null score shows a placeholder label. Track and fill nodes from an earlier score
            // stay in their fields even though the cell no longer contains them.
            if (cpu == null) {
                Label q = new Label("…");
                q.getStyleClass().add("client-lobby-cpu-unknown");
                cpuCell.getChildren().add(q);
                return;
            }
            double max = 400.0;
            // The score is divided by 400 and clamped to 0.05 through 1.0. For example, 200 gives
            // 0.5, 600 gives 1.0, and 10 gives 0.025, which is raised to 0.05 so the fill stays
            // visible.
            double frac = Math.max(0.05, Math.min(1.0, cpu / max));
            Region track = new Region();
            cpuTrackNode = track;
            setFixedSize(track, 36.0 * uiScale, 9.0 * uiScale);
            track.getStyleClass().add("client-lobby-cpu-track");
            Region fill = new Region();
            cpuFillNode = fill;
            cpuFillFraction = frac;
            setFixedSize(fill, 36.0 * frac * uiScale, 9.0 * uiScale);
            fill.getStyleClass().add("client-lobby-cpu-fill");
            // Fill color bands: scores up to 150 use the first color, 151 to 260 the second, and
            // anything above 260 the third. For example, 200 gets the second color.
            final String color = cpu <= 150 ? "#46c846"
                    : cpu <= 260 ? "#d8c020" : "#d44040";
            fill.setStyle("-fx-background-color: " + color + ";");
            StackPane bar = new StackPane(track, fill);
            // The fill is left-aligned over the full-width track, so its width reads as a
            // proportion of the track.
            StackPane.setAlignment(fill, Pos.CENTER_LEFT);
            Tooltip.install(bar, new Tooltip(i18n.get("lobby.cpu.tooltip", cpu)));
            cpuCell.getChildren().add(bar);
        };
        apply.run();
        // Runs for every slot, observer or not, as setSlot's comment notes.
        cpuListener = (obs, oldV, newV) -> apply.run();
        slot.cpuProperty().addListener(cpuListener);
    }

    /**
     * Always starts by detaching the previous player's listeners and blanking the note, so a
     * re-run for the same id never stacks listeners.
     */
    private void applyPlayerInfo(final int ownerId) {
        clearPlayerListeners();
        observedPlayer = null;
        updateNoteDisplay("");
        Optional<PlayerBean> playerOptional = playerService.getPlayerByIdIfOnline(ownerId);
        // Offline owner: the rating falls back to the slot's own rating, and games, flag, avatar
        // and their tooltips are blanked. onlinePlayerListener re-runs this method when the player
        // appears.
        if (playerOptional.isEmpty()) {
            var fallback = slot == null ? null : slot.getRating();
            ratingLabel.setText(fallback == null ? "" : String.valueOf(fallback));
            ratingTooltip.setText("");
            gamesLabel.setText("");
            countryImageView.setImage(null);
            avatarImageView.setImage(null);
            countryTooltip.setText("");
            avatarTooltip.setText("");
            return;
        }
        // Online owner: the listeners are created first, then the current values are shown, and
        // then the listeners are attached to this player.
        final PlayerBean player = playerOptional.get();
        observedPlayer = player;
        clanListener = (obs, oldV, newV) -> JavaFxUtil.runLater(() -> updateClanDisplay(newV));
        countryListener = (obs, oldV, newV) -> JavaFxUtil.runLater(() -> {
            countryImageView.setImage(null);
            countryFlagService.loadCountryFlag(newV).ifPresent(countryImageView::setImage);
            updateCountryTooltip(newV);
        });
        // Reads observedPlayer's avatar at the time of the change rather than capturing it, so a
        // swapped avatar object is still honored.
        avatarUrlListener = (obs, oldV, newV) -> {
            final AvatarBean currentAvatar = observedPlayer == null ? null : observedPlayer.getAvatar();
            JavaFxUtil.runLater(() -> avatarImageView.setImage(avatarService.loadAvatar(currentAvatar)));
        };
        // Moves the URL listener from the old avatar to the new one, so only the current avatar's
        // URL is watched, then reloads the image and tooltip on the FX thread.
        avatarListener = (obs, oldV, newV) -> {
            if (oldV != null) {
                oldV.urlProperty().removeListener(avatarUrlListener);
            }
            if (newV != null) {
                newV.urlProperty().addListener(avatarUrlListener);
            }
            JavaFxUtil.runLater(() -> {
                avatarImageView.setImage(avatarService.loadAvatar(newV));
                updateAvatarTooltip(newV);
            });
        };
        socialStatusListener = (obs, oldV, newV) -> JavaFxUtil.runLater(this::updateSocialIndicators);
        noteListener = (obs, oldV, newV) -> JavaFxUtil.runLater(() -> updateNoteDisplay(newV));
        ratingsListener = change -> JavaFxUtil.runLater(this::updateRatingDisplay);

        // The initial values are read directly here, without runLater, which assumes this method
        // runs on the FX thread.
        countryFlagService.loadCountryFlag(player.getCountry()).ifPresent(countryImageView::setImage);
        avatarImageView.setImage(avatarService.loadAvatar(player.getAvatar()));
        updateCountryTooltip(player.getCountry());
        updateAvatarTooltip(player.getAvatar());
        updateRatingDisplay();
        updateClanDisplay(player.getClan());
        updateNoteDisplay(player.getNote());
        player.clanProperty().addListener(clanListener);
        player.countryProperty().addListener(countryListener);
        player.avatarProperty().addListener(avatarListener);
        // The URL listener is attached only when an avatar exists; avatarListener handles later
        // avatar swaps.
        if (player.getAvatar() != null) {
            player.getAvatar().urlProperty().addListener(avatarUrlListener);
        }
        player.socialStatusProperty().addListener(socialStatusListener);
        player.noteProperty().addListener(noteListener);
        player.getLeaderboardRatings().addListener(ratingsListener);
        // Badges and social icons are refreshed here as well, because they depend on the slot and
        // on the now-observed player.
        applyBadges(slot);
        updateSocialIndicators();
    }

    /**
     * A blank or null code clears the tooltip; otherwise it shows the localized country name.
     */
    private void updateCountryTooltip(final String countryCode) {
        if (countryCode == null || countryCode.isBlank()) {
            countryTooltip.setText("");
            return;
        }
        String countryName = i18n.getCountryNameLocalized(countryCode);
        // Falls back to the raw code when the localized name is null or blank.
        countryTooltip.setText(countryName == null || countryName.isBlank() ? countryCode : countryName);
    }

    /**
     * A null avatar gets the no-avatar text, and an avatar with a blank description gets the
     * generic avatar label.
     */
    private void updateAvatarTooltip(final AvatarBean avatar) {
        if (avatar == null) {
            avatarTooltip.setText(i18n.get("chat.userContext.noAvatar"));
            return;
        }

        String description = avatar.getDescription();
        avatarTooltip.setText(description == null || description.isBlank()
                ? i18n.get("userMenu.avatar")
                : description);
    }

    /**
     * Must run before observedPlayer changes, because removal has to target the same bean and
     * listener instances that were added.
     */
    private void clearPlayerListeners() {
        if (observedPlayer != null) {
            if (clanListener != null) {
                observedPlayer.clanProperty().removeListener(clanListener);
            }
            if (countryListener != null) {
                observedPlayer.countryProperty().removeListener(countryListener);
            }
            if (avatarListener != null) {
                observedPlayer.avatarProperty().removeListener(avatarListener);
            }
            // The URL listener is removed only from the player's current avatar; avatarListener
            // already moved it away from older avatars.
            if (avatarUrlListener != null && observedPlayer.getAvatar() != null) {
                observedPlayer.getAvatar().urlProperty().removeListener(avatarUrlListener);
            }
            if (socialStatusListener != null) {
                observedPlayer.socialStatusProperty().removeListener(socialStatusListener);
            }
            if (noteListener != null) {
                observedPlayer.noteProperty().removeListener(noteListener);
            }
            if (ratingsListener != null) {
                observedPlayer.getLeaderboardRatings().removeListener(ratingsListener);
            }
        }
        // Nulling the fields means a second call has nothing to remove and dispose can call it
        // safely.
        clanListener = null;
        countryListener = null;
        avatarListener = null;
        avatarUrlListener = null;
        socialStatusListener = null;
        noteListener = null;
        ratingsListener = null;
        observedPlayer = null;
    }

    /**
     * Guava EventBus delivery may happen off the FX thread, so both refreshes are deferred with
     * runLater.
     */
    @Subscribe
    public void onLocalMuteListChanged(LocalMuteListChangedEvent event) {
        JavaFxUtil.runLater(() -> {
            updateSocialIndicators();
            updateVoiceIndicators();
        });
    }

    /**
     * Skips once disposed or while no slot is set, because queued runLater calls can arrive after
     * dispose.
     */
    private void updateSocialIndicators() {
        if (disposed || slot == null) {
            return;
        }
        // Without an online player the row counts as OTHER, so both the friend and foe icons hide.
        final SocialStatus socialStatus = observedPlayer == null ? SocialStatus.OTHER : observedPlayer.getSocialStatus();
        friendIcon.setVisible(socialStatus == SocialStatus.FRIEND);
        foeIcon.setVisible(socialStatus == SocialStatus.FOE);
        // Local mute is looked up by the slot's player name, not by id.
        localMuteIcon.setVisible(playerService.isMutedLocally(slot.getPlayerName()));
        // For the current player's row, the global mute icon also reflects the optional service's
        // account flag. Other rows rely only on the slot's own flag.
        final boolean isSelf = slot.getOwnerId() == connector.getService().getCurrentPlayerId();
        final boolean ownApiMute = isSelf && globalMuteNotificationService != null
                && globalMuteNotificationService.isGloballyMuted();
        globalMuteIcon.setVisible(slot.isGloballyMuted() || ownApiMute);
    }

    /**
     * Re-matches the voice user from scratch on each call, first detaching listeners from any
     * previously matched user.
     */
    private void refreshVoiceUser() {
        if (disposed || slot == null) {
            return;
        }
        // Observer rows return right after detaching, so they never hold a voice user or add
        // listeners.
        clearVoiceUserListeners();
        // Observer rows never show voice indicators, so the channel roster lock is never taken there.
        if (observerRow) {
            updateVoiceIndicators();
            return;
        }
        final String playerName = slot.getPlayerName();
        // Iteration holds the roster list's monitor, so writers that lock the same list cannot
        // change it mid-loop.
        synchronized (voiceService.getCurrentChannelUsers()) {
            for (final VoiceUser candidate : voiceService.getCurrentChannelUsers()) {
                // Names are compared ignoring case, and the first match wins. Users with a null
                // name never match.
                if (candidate.getName() != null && candidate.getName().equalsIgnoreCase(playerName)) {
                    observedVoiceUser = candidate;
                    break;
                }
            }
        }
        // All six properties share voiceStateListener, so any talking or mute change refreshes the
        // indicators.
        if (observedVoiceUser != null) {
            observedVoiceUser.talkingProperty().addListener(voiceStateListener);
            observedVoiceUser.mutedProperty().addListener(voiceStateListener);
            observedVoiceUser.deafenedProperty().addListener(voiceStateListener);
            observedVoiceUser.selfMutedProperty().addListener(voiceStateListener);
            observedVoiceUser.selfDeafenedProperty().addListener(voiceStateListener);
            observedVoiceUser.locallyMutedProperty().addListener(voiceStateListener);
        }
        // Runs even when no user matched, so a player who left voice loses the presence dot.
        updateVoiceIndicators();
    }

    /**
     * Uses the same six properties as refreshVoiceUser, so every listener added there is removed
     * here.
     */
    private void clearVoiceUserListeners() {
        if (observedVoiceUser == null) {
            return;
        }
        observedVoiceUser.talkingProperty().removeListener(voiceStateListener);
        observedVoiceUser.mutedProperty().removeListener(voiceStateListener);
        observedVoiceUser.deafenedProperty().removeListener(voiceStateListener);
        observedVoiceUser.selfMutedProperty().removeListener(voiceStateListener);
        observedVoiceUser.selfDeafenedProperty().removeListener(voiceStateListener);
        observedVoiceUser.locallyMutedProperty().removeListener(voiceStateListener);
        observedVoiceUser = null;
    }

    /**
     * Rebuilds the voice indicators from the currently observed user; it does not search the
     * roster itself.
     */
    private void updateVoiceIndicators() {
        if (disposed) {
            return;
        }
        // Observer rows always hide the dot and the status icons, whatever the roster holds.
        if (observerRow) {
            voicePresenceDot.setVisible(false);
            voicePresenceDot.pseudoClassStateChanged(TALKING_PSEUDO_CLASS, false);
            voiceStatusIcons.getChildren().clear();
            voiceStatusIcons.setVisible(false);
            return;
        }
        // Copied into a local so every check below reads one consistent user.
        final VoiceUser user = observedVoiceUser;
        final boolean inVoice = user != null;
        voicePresenceDot.setVisible(inVoice);
        voicePresenceDot.pseudoClassStateChanged(TALKING_PSEUDO_CLASS, inVoice && user.isTalking());
        // The tooltip switches between speaking and in-voice text to match the talking
        // pseudo-class.
        voicePresenceTooltip.setText(i18n.get(inVoice && user.isTalking() ? "lobby.player.speaking" : "lobby.player.inVoice"));
        // The status icons are recreated on every call, so an icon disappears as soon as its state
        // clears.
        voiceStatusIcons.getChildren().clear();
        if (!inVoice) {
            voiceStatusIcons.setVisible(false);
            return;
        }
        // Muted or deafened, whether by the user themselves or by someone else.
        if (user.isSelfMuted() || user.isMuted()) {
            addVoiceStatusIcon(VoiceIcons.mic(true, 12.0), "lobby.player.voiceMuted");
        }
        if (user.isSelfDeafened() || user.isDeafened()) {
            addVoiceStatusIcon(VoiceIcons.headset(true, 12.0), "lobby.player.voiceDeafened");
        }
        // Voice-only local mute; skipped when the player is muted locally anyway, which the local
        // mute icon already shows.
        if (user.isLocallyMuted() && (slot == null || !playerService.isMutedLocally(slot.getPlayerName()))) {
            addVoiceStatusIcon(VoiceIcons.speaker(true, 12.0), "lobby.player.voiceLocallyMuted");
        }
        // The icon box shows only when at least one of the three icons was added.
        voiceStatusIcons.setVisible(!voiceStatusIcons.getChildren().isEmpty());
    }

    /**
     * Each icon gets its own tooltip from the given i18n key before it joins the status box.
     */
    private void addVoiceStatusIcon(final Node icon, final String tooltipKey) {
        // Tooltips need mouse events, so make sure the icon is not mouse-transparent.
        icon.setMouseTransparent(false);
        Tooltip.install(icon, new Tooltip(i18n.get(tooltipKey)));
        voiceStatusIcons.getChildren().add(icon);
    }

    /**
     * The clan tag is shown in square brackets; a null or blank clan hides the label.
     */
    private void updateClanDisplay(String clan) {
        if (clan != null && !clan.isBlank()) {
            clanLabel.setText("[" + clan + "]");
            clanLabel.setVisible(true);
        } else {
            clanLabel.setVisible(false);
        }
    }

    /**
     * A null note becomes an empty string, which hides the note icon through the binding made in
     * initialize.
     */
    private void updateNoteDisplay(final String note) {
        noteTooltip.setText(note == null ? "" : note);
    }

    /**
     * Does nothing while no online player is observed, so the slot rating set elsewhere stays.
     */
    private void updateRatingDisplay() {
        if (observedPlayer != null) {
            // The label takes the rounded "global" leaderboard rating from RatingUtil, and the
            // games label the player's total game count.
            final int rating = RatingUtil.getRoundedLeaderboardRating(observedPlayer, "global");
            ratingLabel.setText(String.valueOf(rating));
            gamesLabel.setText(String.valueOf(observedPlayer.getNumberOfGames()));
            final LeaderboardRatingBean trueSkill = observedPlayer.getLeaderboardRatings().get("global");
            if (trueSkill == null) {
                ratingTooltip.setText("");
            } else {
                // The tooltip gets the username, the rounded mean and the deviation times three
                // rounded up. For example, mean 1502.6 and deviation 75.2 give 1503 and
                // ceil(225.6) = 226.
                ratingTooltip.setText(i18n.get("lobby.rating.tooltip", observedPlayer.getUsername(),
                        Math.round(trueSkill.getMean()), (int) Math.ceil(trueSkill.getDeviation() * 3)));
            }
        }
    }

    /**
     * Hides all four badges first, so a group role change drops the old badge and at most one
     * badge is shown.
     */
    private void applyBadges(final LobbySlot slot) {
        staffBadgeImageView.setVisible(false);
        youtubeBadgeImageView.setVisible(false);
        balanceBadgeImageView.setVisible(false);
        boostyBadgeImageView.setVisible(false);
        if (slot == null) {
            return;
        }
        String groupRole = slot.getGroupRole();
        if (groupRole == null) {
            return;
        }
        // Matches the exact, case-sensitive role strings. Any other role, including an empty one,
        // shows no badge.
        switch (groupRole) {
            case "admin" -> {
                staffBadgeImageView.setImage(ChatStaffBadgeImages.ADMIN);
                staffBadgeImageView.setVisible(true);
            }
            case "Mod" -> {
                staffBadgeImageView.setImage(ChatStaffBadgeImages.MODERATOR);
                staffBadgeImageView.setVisible(true);
            }
            case "yt" -> {
                youtubeBadgeImageView.setImage(ChatPublicBadgeImages.YOUTUBE_PROMOTION);
                youtubeBadgeImageView.setVisible(true);
            }
            case "bal" -> {
                balanceBadgeImageView.setImage(ChatPublicBadgeImages.BALANCE_COUNCIL);
                balanceBadgeImageView.setVisible(true);
            }
            case "bs" -> {
                boostyBadgeImageView.setImage(ChatPublicBadgeImages.BOOSTY);
                boostyBadgeImageView.setVisible(true);
            }
            default -> {
            }
        }
    }
}
