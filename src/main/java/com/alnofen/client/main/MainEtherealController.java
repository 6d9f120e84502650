/*
 * Drives the main window of the Ethereal skin on top of the shared MainController. It provides a
 * left sidebar that collapses to a 60 px rail or expands to a user-resizable width, inline Play
 * and Replay sub-sections, drag-to-reorder of sidebar blocks saved to preferences, a floating
 * profile or options panel anchored beside the sidebar, a settings window, and a separate
 * borderless voice window with its own drag, edge resize and pin. Most state lives in fields
 * shared by these features, and flags such as animating, sidePanelAnimating and the reorder
 * arm/dragging pair block input while a timeline runs or a gesture is in progress. initialize
 * wraps the Play and Replay toggles into rows before it applies the persisted block order, because
 * the block map is only built once those rows exist. NavigateEvent posts on the event bus select
 * sub-buttons, open sections and close the panel. The logged-in and logged-out state hooks bind
 * and unbind the profile row.
 */
package com.alnofen.client.main;

import com.alnofen.client.avatar.AvatarService;
import com.alnofen.client.avatar.SelfAvatarComboBinding;
import com.alnofen.client.chat.nativechat.NativeChatSidebarPolicy;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.ClientRestartService;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.fx.contextmenu.AvatarPickerCustomMenuItemController;
import com.alnofen.client.game.GamePathHandler;
import com.alnofen.client.game.VaultPathHandler;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.login.ServerSwitchService;
import com.alnofen.client.main.event.NavigationItem;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.remote.AssetService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.twitch.TwitchLiveNotifier;
import com.alnofen.client.user.UserService;
import com.alnofen.client.voice.VoiceService;
import com.google.common.eventbus.EventBus;
import java.util.IdentityHashMap;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.MapChangeListener;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.util.Duration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import ch.micheljung.fxwindow.FxStage;
import com.alnofen.client.chat.nativechat.NativeChatHost;
import com.alnofen.client.domain.AvatarBean;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.main.event.NavigateEvent;
import com.alnofen.client.player.SocialStatus;
import com.alnofen.client.preferences.ui.SettingsController;
import com.alnofen.client.ui.alert.animation.AlertAnimation;
import com.alnofen.client.update.ClientConfiguration;
import com.alnofen.client.user.event.LogOutRequestEvent;
import com.alnofen.client.util.ConcurrentUtil;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;
import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.main.event.OpenCoopEvent;
import com.alnofen.client.main.event.OpenCustomGamesEvent;
import com.alnofen.client.main.event.OpenLiveReplayViewEvent;
import com.alnofen.client.main.event.OpenLocalReplayVaultEvent;
import com.alnofen.client.main.event.OpenOnlineReplayVaultEvent;
import com.alnofen.client.moderator.GrantBoostyDialogController;
import com.alnofen.client.player.PlayerInfoWindowController;
import com.alnofen.client.preferences.WindowPrefs;
import com.alnofen.client.reporting.ReportDialogController;
import com.alnofen.client.ui.controls.LoadingDots;
import com.alnofen.client.ui.dialog.Dialog;
import com.alnofen.commons.lobby.Player;
import com.google.common.eventbus.Subscribe;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.ContentDisplay;
import com.alnofen.client.ui.StageHolder;
import com.alnofen.client.voice.VoiceConnectionState;
import com.alnofen.client.voice.VoicePrefs;
import com.alnofen.client.voice.ui.VoiceChatController;
import com.alnofen.client.voice.ui.VoiceIcons;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.control.Toggle;
import javafx.scene.image.Image;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.StageStyle;
import javafx.collections.ObservableList;
import com.alnofen.client.main.event.EtherealPreferenceColorsChangedEvent;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javafx.stage.Window;
import com.alnofen.client.voice.event.OpenVoiceSettingsEvent;
import javafx.geometry.Point2D;
import javafx.stage.WindowEvent;

/**
 * Controller for the Ethereal theme: supports an expandable sidebar and a sub-sidebar panel.
 * Ethereal skin: custom chrome, voice panel window, sidebar gutter paint.
 * Prototype scope: each lookup from the Spring context creates a new controller, so every lookup
 * gets its own controller with its own sidebar state.
 */
@Slf4j
@Component
@Scope("prototype")
public class MainEtherealController extends MainController {

	/** Край окна Ethereal voice, за который тянут при ресайзе. */
	private enum EtherealVoiceResizeEdge {
		/**
		 * NONE means no resize is in progress. The other eight name the side or corner being
		 * dragged, as worked out by resolveEtherealVoiceResizeEdge from an 8 px margin.
		 */
		NONE,
		NORTH,
		NORTH_EAST,
		EAST,
		SOUTH_EAST,
		SOUTH,
		SOUTH_WEST,
		WEST,
		NORTH_WEST
	}

	/** Режим боковой панели. */
	private enum SidePanelMode {
		/**
		 * OPTIONS lists folder and application actions anchored at sidePanelButton. PROFILE lists
		 * account actions plus avatar and server pickers, anchored at profileSidebarContainer.
		 */
		OPTIONS,
		PROFILE
	}

	/** Роль профиля: CSS pseudo-class рамки и ключ статической подписи. */
	private enum ProfileRole {
		/**
		 * The constants are declared in the same priority order that resolveProfileRole checks
		 * them. BOOSTY has no static label because its text counts remaining days, and NONE has
		 * neither a pseudo-class nor a label.
		 */
		ADMIN("admin", "statusBar.subscription.admin"),
		MODERATOR("moderator", "statusBar.subscription.moderator"),
		BALANCE("balance", "statusBar.subscription.balance"),
		YOUTUBE("youtube", "statusBar.subscription.youtube"),
		BOOSTY("boosty", null),
		NONE(null, null);

		/**
		 * CSS pseudo-class toggled on profileAvatarMask. It is null for NONE, which is why NONE is
		 * left out of FRAME_ROLES and never reaches PseudoClass.getPseudoClass.
		 */
		final String pseudoClass;
		/**
		 * i18n key used as-is for the status text. When it is null, buildSubscriptionLabel builds
		 * the text itself.
		 */
		final String staticLabelKey;

		ProfileRole(String pseudoClass, String staticLabelKey) {
			this.pseudoClass = pseudoClass;
			this.staticLabelKey = staticLabelKey;
		}
	}

	/*
	 * ============================================================================
	 * EtherealController Specific FXML Components
	 * ============================================================================
	 */

	public ToggleButton
		playCustomButton,          // Custom Games
		playCoopButton,            // Co-op
		replayOnlineButton,        // Online
		replayLiveButton,          // Live / Replays
		replayLocalButton;         // Local Replays

	// Brand and navigation
	public Button sidebarToggle;

	/**
	 * The expand and collapse animations move its maxWidth between 0 and at least 140 px. A clip
	 * bound to that maxWidth hides the text as the label narrows.
	 */
	public Label brandLabel;

	// Profile sidebar container (HBox): avatar, name, status.
	public HBox profileSidebarContainer;

	/**
	 * Moved 5 px left while the sidebar is collapsed, by applyCompactAvatarAlignment.
	 */
	public StackPane profileAvatarContainer;

	/**
	 * Name and status column. It is managed and visible only while the sidebar is expanded, and
	 * the toggle animation fades and slides it.
	 */
	public VBox profileInfoContainer;

	/**
	 * Bound to the own user's name while logged in, and unbound and emptied on logout.
	 */
	public Label profileNameLabel;

	/**
	 * Bound on login to a binding that recomputes the role label whenever the own user or own
	 * player changes.
	 */
	public Label profileStatusLabel;

	/**
	 * bindSidebarAvatarToPlayer binds its image, visibility and layout participation. The
	 * placeholder below is shown exactly when this view is hidden.
	 */
	public ImageView profileAvatarImageView;
	public StackPane profileAvatarPlaceholder;
	/**
	 * Gets exactly one role pseudo-class from FRAME_ROLES, or none, through applyAvatarFrame.
	 */
	public Region profileAvatarMask;

	/**
	 * Only used as one of the controls whose tooltip is shown in compact mode.
	 */
	public Button profileSettingsButton;

	// Profile context menu
	public ContextMenu profileContextMenu;

	/**
	 * Shown on login only when hasModerationAccess is true. avatarManagementMenuItem follows
	 * hasAvatarManagementAccess in the same way.
	 */
	public MenuItem moderationReportsMenuItem;

	public MenuItem avatarManagementMenuItem;

	/**
	 * May be absent from the layout, so every use checks it for null. When present it follows
	 * moderation access.
	 */
	public MenuItem grantBoostyMenuItem;

	public CustomMenuItem avatarPickerMenuItem;

	/**
	 * Given the current player on login, and only when the controller was injected.
	 */
	public AvatarPickerCustomMenuItemController avatarPickerMenuItemController;

	// Scrollable navigation pane
	public ScrollPane scrollableNavPane;

	/**
	 * Holds the sidebar blocks in their current order, plus one unmanaged drop-line region.
	 * applyEtherealSidebarNavOrder rebuilds its children from scratch.
	 */
	public VBox navButtonsContainer;

	// Fixed bottom pane
	public VBox fixedBottomPane;

	// Voice controls
	public HBox voiceControlsContainer;

	/**
	 * Перетаскивание края сайдбара.
	 */
	public Region sidebarDragger;

	/** Подпанель: опции / профиль. */
	public Pane subSidebarPane;
	/**
	 * Replaced by a new VBox every time updateSidePanelContent rebuilds the panel, so never keep a
	 * reference to an old instance.
	 */
	public VBox subSidebarContent;

	/**
	 * Its selected state is set by animateSidePanel and is true only while the OPTIONS panel is
	 * open.
	 */
	public ToggleButton sidePanelButton;

	/**
	 * Made visible and managed together with the chat attention state.
	 */
	public Region chatNavPendingMessageIcon;

	/** Обёртка «чат + точка»; анимация масштаба в {@link #updateEtherealChatNavAttention} идёт сюда. */
	public StackPane chatNavIconWrap;

	/**
	 * Built on the first attention request and reused afterwards. A new request stops it and plays
	 * it from the start.
	 */
	private Timeline chatAttentionPulseTimeline;

	/**
	 * One cycle lasts 1000 ms: the icon is enlarged at 0 ms, back to normal at 200 ms, and
	 * enlarged again at 1000 ms. After five cycles, about 5 seconds, onFinished leaves it at rest.
	 */
	private static final int CHAT_NAV_FLASH_ON_MS = 200;
	private static final int CHAT_NAV_FLASH_PERIOD_MS = 1000;
	private static final int CHAT_NAV_FLASH_MAX_CYCLES = 5;

	/**
	 * True while the sidebar width timeline runs. It blocks further toggles, auto-collapse,
	 * dragger resizing, reorder presses and unforced panel repositioning.
	 */
	private boolean animating = false;

	/** Флаг для анимации панели */
	private boolean sidePanelAnimating = false;


	/** Первое авто-раскрытие узкого сайдбара при ширине окна &gt; 1200px. */
	private boolean sidebarInitialExpandDone = false;

	/** Маска клипа для анимации сайдбара. */
	private Rectangle sidebarAnimationClip;

	/** Быстрый toggle: отменяем in-flight timeline перед новым. */
	private Timeline sidebarToggleTimeline;

	/**
	 * Width used whenever the sidebar expands. Dragging sidebarDragger overwrites it within 200 to
	 * 500 px; the collapsed rail is always 60 px.
	 */
	private double sidebarExpandedWidth = 280.0;

	/**
	 * Tracks whether the native chat view owns the sidebar. While it is active the sidebar stays
	 * collapsed and sidebarToggle is disabled.
	 */
	private final NativeChatSidebarPolicy nativeChatSidebar = new NativeChatSidebarPolicy();

	/** Ширина подсайдбара. */
	private double subSidebarWidth = 260.0;

	/** Значения при {@code MOUSE_PRESSED} на {@link #sidebarDragger} — в {@code MOUSE_DRAGGED} берём сцену. */
	private double sidebarResizePressSceneX;
	/**
	 * Sidebar width at the press. Each drag step adds the total pointer movement since the press
	 * to this value.
	 */
	private double sidebarResizeStartWidth;

	/**
	 * Created once by ensureVoiceSettingsWindow and then only shown and hidden, so its listeners
	 * are installed a single time.
	 */
	private Stage voiceSettingsStage;

	/**
	 * Дебаунс записи позиции окна Ethereal-настроек голоса.
	 */
	private PauseTransition etherealVoiceWindowPositionPersistDelay;

	/** Корень плавающего окна Ethereal voice. */
	private VBox etherealVoiceFloatingRoot;

	/**
	 * Header nodes are kept in fields so applyEtherealVoicePinnedUi can restyle them on every pin
	 * change and every show.
	 */
	private HBox etherealVoiceHeader;

	private Button etherealVoiceBackButton;

	private HBox etherealVoiceTitleStrip;

	private HBox etherealVoiceHeaderToolbar;

	private ToggleButton etherealVoicePinToggle;

	private Region etherealVoicePinGraphic;

	private Button etherealVoiceHdrMuteButton;

	private Button etherealVoiceHdrDeafenButton;

	/**
	 * Pixel size passed to VoiceIcons for the mute and deafen header icons, both at build time and
	 * whenever their state changes.
	 */
	private static final double ETHEREAL_VOICE_HDR_ICON_PX = 19;
	/** Corner radius of the popout Ethereal voice window. */
	private static final double ETHEREAL_SETTINGS_WINDOW_CORNER_RADIUS = 18;

	/**
	 * Minimum width, also used as the initial scene width. The maxima below are further capped at
	 * the primary screen's visible area minus 24 px.
	 */
	private static final double ETHEREAL_VOICE_WIN_MIN_W = 260;

	private static final double ETHEREAL_VOICE_WIN_MIN_H = 280;

	private static final double ETHEREAL_VOICE_WIN_MAX_W = 640;

	private static final double ETHEREAL_VOICE_WIN_MAX_H = 900;

	/**
	 * Band width in pixels from each edge of the panel root that counts as a resize handle.
	 */
	private static final int ETHEREAL_VOICE_RESIZE_MARGIN = 8;

	/**
	 * Not NONE only between a resize press and its release. While set, cursor updates are skipped
	 * so the resize cursor stays put.
	 */
	private EtherealVoiceResizeEdge voiceWindowResizeEdge = EtherealVoiceResizeEdge.NONE;

	/**
	 * Screen position of the press and the stage bounds at that moment. Every drag step is
	 * computed from these rather than from the previous step, so rounding does not build up.
	 */
	private double voiceWindowResizePressScreenX;

	private double voiceWindowResizePressScreenY;

	private double voiceWindowResizeStartStageX;

	private double voiceWindowResizeStartStageY;

	private double voiceWindowResizeStartStageW;

	private double voiceWindowResizeStartStageH;

	/**
	 * These services are only used by the Ethereal parts. playerService is also passed to the
	 * superclass but kept here for the profile row.
	 */
	private final AvatarService avatarService;
	private final PlayerService playerService;
	private final ClientRestartService clientRestartService;
	private final UserService userService;
	private final ServerSwitchService serverSwitchService;

	/**
	 * Starts false, so the window opens as the 60 px rail until the startup toggle runs. The
	 * dragger and the disclosure buttons are bound to it.
	 */
	private final BooleanProperty sidebarExpanded = new SimpleBooleanProperty(false);

	/** Открыта ли боковая панель опций */
	private final BooleanProperty sidePanelOpen = new SimpleBooleanProperty(false);

	/** Текущий режим боковой панели (null = закрыта) */
	private SidePanelMode currentSidePanelMode = null;
	
	// Chevron indicators (arrow next to section title)
	private Region playSectionChevron;
	/**
	 * Each chevron has its own RotateTransition and each section its own Timeline, so a new
	 * animation can stop the previous one for that section only.
	 */
	private Region replaySectionChevron;
	private RotateTransition playSectionChevronRt;
	private RotateTransition replaySectionChevronRt;
	private Timeline playSubNavTimeline;
	private Timeline replaySubNavTimeline;

	/**
	 * Open only while a PROFILE panel for the own player exists. It is closed on every rebuild, on
	 * panel close and on logout.
	 */
	private SelfAvatarComboBinding profileAvatarComboBinding;

	/** Обновление аватара в сайдбаре при изменении игрока. */
	private MapChangeListener<Integer, PlayerBean> sidebarAvatarPlayerListener;

	/** true, если для кнопки сайдбара сейчас повешен Tooltip (не копим дубликаты). */
	private boolean etherealSidebarNavTooltipsCached;
	/**
	 * Tooltips set up in the layout, keyed by control identity. They are captured once and removed
	 * or restored as the sidebar expands or collapses.
	 */
	private final IdentityHashMap<Control, Tooltip> etherealSidebarNavTooltipByControl = new IdentityHashMap<>();

	/** Подсказка на профильной строке сайдбара (аватар/имя) при коллапсе — как у навигационных кнопок. */
	private Tooltip profileSidebarRowTooltip;

	/** Дебаунс авто-сайдбара по ширине окна. */
	private PauseTransition etherealAutoSidebarForWindowWidthDebounce;

	/**
	 * Блоки вида «элемент + липкие Play/Replay подсабы», порядок сверху вниз.
	 */
	private List<List<Node>> etherealSidebarNavBlocks = List.of();

	/** Идентификаторы блоков сайдбара (по порядку нав-кнопок), для префов. */
	private List<EtherealSidebarNavBlock> etherealSidebarNavBlockIds = List.of();

	/**
	 * Guards against adding the scene-level release listener twice.
	 */
	private boolean etherealSidebarReorderSceneReleaseHooked;

	/** Взведено ли перетаскивание блоков (до порога движения). */
	private boolean etherealSidebarReorderArm;

	/** Выполняем drag (порог пройден). */
	private boolean etherealSidebarReorderDragging;

	/**
	 * Index in etherealSidebarNavBlocks of the block being dragged, or -1 when no gesture is
	 * armed.
	 */
	private int etherealSidebarReorderFromIndex = -1;

	/**
	 * Press position used to decide whether movement has passed the drag threshold and is mainly
	 * vertical.
	 */
	private double etherealSidebarReorderPressSceneY;
	private double etherealSidebarReorderPressSceneX;

	/** Сдвиг Y между верхом блока на момент press и mouse — чтобы положение блока держалось под курсором. */
	private double etherealSidebarReorderDragAnchorSceneY;

	/** Тонкая линия над/под блоком при прицеле вставки. */
	private Region etherealSidebarReorderDropLine;

	/**
	 * При drag временно прячем развёрнутые sublist-ноды игр/реплеев, чтобы компоновалась карта по корневым блокам.
	 */
	private boolean etherealSidebarReorderHidPlaySubsForDrag;
	private boolean etherealSidebarReorderHidReplaySubsForDrag;

	/** Высота перетаскиваемого блока. */
	private double etherealSidebarReorderDragBlockHeight;

	/** Последний посчитанный слот вставки (или {@link Integer#MIN_VALUE}). */
	private int etherealSidebarReorderLastSlotInsert = Integer.MIN_VALUE;

	/**
	 * Timeline that slides sibling blocks out of the way. It is stopped before each new insert
	 * position and when the gesture ends.
	 */
	private Animation etherealSidebarReorderSlotShiftAnimation;

	/**
	 * Marks the profile row as selected while the PROFILE panel is open.
	 */
	private static final PseudoClass SELECTED_PSEUDO_CLASS = PseudoClass.getPseudoClass("selected");

	/**
	 * Every role that draws an avatar frame. NONE is left out because its pseudo-class is null.
	 */
	private static final ProfileRole[] FRAME_ROLES = {
		ProfileRole.ADMIN, ProfileRole.MODERATOR, ProfileRole.BALANCE, ProfileRole.YOUTUBE, ProfileRole.BOOSTY
	};

	@Override
	protected void updateEtherealChatNavAttention(boolean show) {
		// Nothing to style until the FXML chat button exists.
		if (chatButton == null) {
			return;
		}
		// Both attention pseudo-classes are always cleared on the button itself; the styling goes
		// only on the icon wrapper, so the whole button is never tinted.
		chatButton.pseudoClassStateChanged(CHAT_ATTENTION, false);
		chatButton.pseudoClassStateChanged(CHAT_ATTENTION_PULSE, false);

		// Стили и первоначальное оживление — на обёртке, анимация масштаба там же (см. iconWrap).
		var iconWrap = chatNavIconWrap != null ? (javafx.scene.Node) chatNavIconWrap : chatButton.getGraphic();
		// Falls back to the button's graphic when no wrapper was injected. With neither there is
		// nothing to mark or scale.
		if (iconWrap == null) {
			return;
		}
		iconWrap.pseudoClassStateChanged(CHAT_ATTENTION, show);
		if (chatNavPendingMessageIcon != null) {
			chatNavPendingMessageIcon.setVisible(show);
			chatNavPendingMessageIcon.setManaged(show);
		}
		if (show) {
			// The timeline closes over the icon node chosen on this first call and keeps flashing
			// that node on later calls.
			if (chatAttentionPulseTimeline == null) {
				chatAttentionPulseTimeline = new Timeline(
					new KeyFrame(Duration.ZERO, e -> applyChatNavFlashFrame(true, iconWrap)),
					new KeyFrame(Duration.millis(CHAT_NAV_FLASH_ON_MS), e -> applyChatNavFlashFrame(false, iconWrap)),
					new KeyFrame(Duration.millis(CHAT_NAV_FLASH_PERIOD_MS), e -> applyChatNavFlashFrame(true, iconWrap))
				);
				// Limits the flashing to five one-second cycles, not an endless pulse.
				chatAttentionPulseTimeline.setCycleCount(CHAT_NAV_FLASH_MAX_CYCLES);
				// Returns the icon to scale 1 and clears the pulse class once the last cycle ends.
				chatAttentionPulseTimeline.setOnFinished(e -> applyChatNavFlashFrame(false, iconWrap));
			} else {
				// Stops a pulse that may still be running so playFromStart restarts the count of
				// five.
				chatAttentionPulseTimeline.stop();
			}
			chatAttentionPulseTimeline.playFromStart();
		} else {
			if (chatAttentionPulseTimeline != null) {
				chatAttentionPulseTimeline.stop();
			}
			// Hiding stops any pulse and resets the scale right away, without waiting for the
			// timeline to finish.
			applyChatNavFlashFrame(false, iconWrap);
		}
	}

	private void applyChatNavFlashFrame(boolean flashPeak, javafx.scene.Node iconWrap) {
		if (iconWrap == null) {
			return;
		}
		iconWrap.pseudoClassStateChanged(CHAT_ATTENTION_PULSE, flashPeak);
		// Peak scale enlarges the icon by 14 percent; for example a 20 px icon is drawn at 22.8 px
		// during the flash.
		double s = flashPeak ? 1.14 : 1.0;
		iconWrap.setScaleX(s);
		iconWrap.setScaleY(s);
	}

	/**
	 * Creates the ethereal main controller with all injected services.
	 */
	public MainEtherealController(
			PreferencesService preferencesService,
			ClientProperties clientProperties,
			I18n i18n,
			NotificationService notificationService,
			UiService uiService,
			EventBus eventBus,
			GamePathHandler gamePathHandler,
			PlatformService platformService,
			Environment environment,
			VaultPathHandler vaultPathHandler,
			TwitchLiveNotifier twitchLiveNotifier,
			AssetService assetService,
			ModeratorService moderatorService,
			VoiceService voiceService,
			AvatarService avatarService,
			PlayerService playerService,
			ClientRestartService clientRestartService,
			UserService userService,
			com.alnofen.client.login.ServerSwitchService serverSwitchService) {
		// The superclass receives every shared service. The five Ethereal-only services are kept
		// in fields.
		super(preferencesService, clientProperties, i18n, notificationService,
			uiService, eventBus, gamePathHandler, platformService,
			environment, vaultPathHandler, twitchLiveNotifier, assetService,
			moderatorService, voiceService, playerService);
		this.avatarService = avatarService;
		this.playerService = playerService;
		this.clientRestartService = clientRestartService;
		this.userService = userService;
		this.serverSwitchService = serverSwitchService;
	}

	@Override
	public void initialize() {
		// The superclass sets up the shared navigation and view state that the Ethereal additions
		// below build on.
		super.initialize();
		
		// Binding managed to visible means the hidden profile row takes no layout space before
		// login.
		profileSidebarContainer.managedProperty().bind(profileSidebarContainer.visibleProperty());
		profileSidebarContainer.setVisible(false);
		// The compact pseudo-class lets CSS hide the name and status when collapsed, and the
		// avatar nudge follows the same flag.
		sidebarExpanded.addListener((obs, wasExpanded, isExpanded) -> {
			// Marker class вместо inline style — CSS-правило прячет имя/подпись и
			// перецентровывает аватар по центру рейла.
			profileSidebarContainer.pseudoClassStateChanged(PseudoClass.getPseudoClass("compact"), !isExpanded);
			applyCompactAvatarAlignment();
		});
		// Applied once here because the listener only runs on later changes.
		applyCompactAvatarAlignment();
		
		// Profile info and voice controls are hidden in the sidebar
		profileInfoContainer.setManaged(false);
		profileInfoContainer.setVisible(false);
		voiceControlsContainer.setManaged(false);
		voiceControlsContainer.setVisible(false);
		
		// Right-click always opens the context menu at the pointer. Left-click toggles the PROFILE
		// panel only on the collapsed rail and is ignored when expanded.
		profileSidebarContainer.setOnMouseClicked(e -> {
			// Context menu на right-click
			if (e.getButton() == MouseButton.SECONDARY) {
				profileContextMenu.show(profileSidebarContainer, e.getScreenX(), e.getScreenY());
				return;
			}
			// Левый клик — только при свёрнутом сайдбаре переключаем панель профиля.
			if (sidebarExpanded.get()) {
				return;
			}
			toggleSidePanel(SidePanelMode.PROFILE);
		});

		sidePanelButton.setOnMouseClicked(e -> onSidePanelButtonClicked());
		// Installed on the profile row only in compact mode, by
		// applyEtherealSidebarNavTooltipVisibility.
		profileSidebarRowTooltip = new Tooltip(i18n.get("userMenu.profileTooltip"));

		// Tag each category toggle with its navigation item for sub-nav lookup
		playCustomButton.setUserData(NavigationItem.PLAY);
		playCoopButton.setUserData(NavigationItem.PLAY);
		replayOnlineButton.setUserData(NavigationItem.REPLAY);
		replayLiveButton.setUserData(NavigationItem.REPLAY);
		replayLocalButton.setUserData(NavigationItem.REPLAY);
		
		// Initially hide sub-navigation buttons
		for (var sub : List.of(playCustomButton, playCoopButton, replayOnlineButton, replayLiveButton, replayLocalButton)) {
			sub.setManaged(false);
			sub.setVisible(false);
			// Collapse to zero height so hidden buttons reserve no space
			sub.setPrefHeight(0);
			sub.setMinHeight(0);
		}

		// This must run before the persisted order is applied: it puts playButton and replayButton
		// into HBox rows, and buildEtherealSidebarBlockNodeMap returns an empty map until those
		// rows exist.
		installEtherealNavSectionChevrons();
		// Rebuilds navButtonsContainer in the saved block order and fills the block and id lists
		// that the reorder gestures index into.
		applyPersistedEtherealSidebarNavOrder();
		// Adds press, drag and release handlers on every section and sub-button and hooks the
		// scene-wide release.
		installEtherealSidebarReorderGestures();

		// Debounced auto-collapse based on width + allow auto-expand on wide windows
		etherealAutoSidebarForWindowWidthDebounce = new PauseTransition(Duration.millis(220));
		etherealAutoSidebarForWindowWidthDebounce.setOnFinished(ev -> applyEtherealAutoSidebarForWindowWidth());
		mainRoot.widthProperty().addListener((obs, oldW, newW) -> {
			if (etherealAutoSidebarForWindowWidthDebounce != null) {
				etherealAutoSidebarForWindowWidthDebounce.playFromStart();
			}
		});

		// Reposition side panel when window size changes
		PauseTransition repositionSidePanelDebounce = new PauseTransition(Duration.millis(16));
		repositionSidePanelDebounce.setOnFinished(ev -> repositionSidePanel(mainRoot.getWidth(), mainRoot.getHeight(), leftMenuPane.getWidth(), true));

		mainRoot.heightProperty().addListener((obs, oldHeight, newHeight) -> {
			repositionSidePanelDebounce.playFromStart();
		});
		leftMenuPane.widthProperty().addListener((obs, oldW, newW) -> repositionSidePanelDebounce.playFromStart());
		
		// Recalculate layout when visibility changes
		sidebarToggle.visibleProperty().addListener((obs, oldVal, newVal) -> {
			mainRoot.requestLayout();
		});
		scrollableNavPane.visibleProperty().addListener((obs, oldVal, newVal) -> {
			mainRoot.requestLayout();
		});
		fixedBottomPane.visibleProperty().addListener((obs, oldVal, newVal) -> {
			mainRoot.requestLayout();
		});

		// Binds the dragger to the expanded state and installs its press and drag handlers.
		initSidebarResizer();
		// Clips sidebar content to the sidebar's own bounds so nothing spills out while the width
		// animates.
		ensureSidebarContentClip();

		// Клип Label 1:1 с контейнером — иначе overrun рисуется и проезжает на соседей.
		Rectangle brandClip = new Rectangle();
		brandClip.heightProperty().bind(brandLabel.heightProperty());
		brandClip.widthProperty().bind(brandLabel.maxWidthProperty());
		brandLabel.setClip(brandClip);

		// Applies the preference colours to the main scene, its registered scenes and owned
		// popups, and then the background opacity.
		updateEtherealStyles();
		installEtherealPopupColorHooks();
		// The overlay pane stays hidden until toggleSidePanel makes it visible.
		subSidebarPane.setVisible(false);
		subSidebarPane.setMouseTransparent(false);
		// With pickOnBounds off, only the panel's children take clicks and clicks on empty parts
		// of the pane reach the view below.
		subSidebarPane.setPickOnBounds(false);
		// From here on, width-driven expansion goes through the animated toggle instead of the
		// instant path in applyEtherealAutoSidebarForWindowWidth.
		sidebarInitialExpandDone = true;

		// Runs once, on the first non-null scene, and then removes itself so later scene changes
		// do not expand the sidebar again.
		mainRoot.sceneProperty().addListener(new javafx.beans.value.ChangeListener<javafx.scene.Scene>() {
			@Override
			public void changed(javafx.beans.value.ObservableValue<? extends javafx.scene.Scene> obs,
								javafx.scene.Scene oldScene, javafx.scene.Scene newScene) {
				if (newScene != null) {
					mainRoot.sceneProperty().removeListener(this);
					// Отложенное раскрытие: ждём layout с окончательными ширинами.
					PauseTransition startupExpand = new PauseTransition(Duration.millis(150));
					// Toggling from the initial collapsed state expands the sidebar with
					// animation. The 150 ms wait lets layout settle first.
					startupExpand.setOnFinished(ev -> onToggleSidebar());
					startupExpand.play();
				}
			}
		});

		// The sidebar is still collapsed at this point, so the tooltips are shown now.
		applyEtherealSidebarNavTooltipVisibility();

		// A press outside an open side panel closes it. The press is consumed so it does not also
		// act on whatever lies under the pointer.
		mainRoot.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
			if (ProfileSettingsWindow.get().tryHandleOverlayClick(MainEtherealController.this, e)) {
				e.consume();
			}
		});

	}

	// === Side Panel Management ===

	public void onSidePanelButtonClicked() {
		// The options button toggles the OPTIONS panel: a second click closes it, and a click
		// while PROFILE is open switches the panel to options.
		toggleSidePanel(SidePanelMode.OPTIONS);
	}

	private void toggleSidePanel(SidePanelMode mode) {
		// Clicks during a slide are dropped rather than queued.
		if (sidePanelAnimating) return;
		boolean currentlyOpen = sidePanelOpen.get();
		// Same mode while open means close. In every other case (closed, or open in the other
		// mode) the panel content is rebuilt, and the rebuild ends with an open animation.
		if (currentlyOpen && currentSidePanelMode == mode) {
			animateSidePanel(false);
		} else {
			// The flag is set before the rebuild because the open animation only starts on a later
			// pulse, inside updateSidePanelContent's runLater.
			sidePanelAnimating = true;
			currentSidePanelMode = mode;
			subSidebarPane.setVisible(true);
			updateSidePanelContent();
		}
	}

	private void animateSidePanel(boolean open) {
		// sidePanelOpen becomes false immediately on close, even though the fade takes 250 ms.
		// ProfileSettingsWindow relies on that to see that a click closed the panel.
		sidePanelAnimating = true;
		sidePanelOpen.set(open);
		// The button's selected state and the profile row's pseudo-class each light up only for
		// their own mode.
		sidePanelButton.setSelected(open && currentSidePanelMode == SidePanelMode.OPTIONS);
		profileSidebarContainer.pseudoClassStateChanged(SELECTED_PSEUDO_CLASS, open && currentSidePanelMode == SidePanelMode.PROFILE);
		// If there is no container there is nothing to animate, so the flag is cleared at once.
		Node container = subSidebarPane.getChildren().isEmpty() ? null : subSidebarPane.getChildren().get(0);
		if (container == null) {
			sidePanelAnimating = false;
			return;
		}
		
		if (open) {
			subSidebarPane.setVisible(true);
			subSidebarPane.setOpacity(1.0);
			// The target is the translateX that repositionSidePanel has just computed. The panel
			// starts 30 px to its left, fully transparent, and eases in over 350 ms.
			double targetX = container.getTranslateX();
			container.setTranslateX(targetX - 30);
			container.setOpacity(0.0);
			Timeline timeline = new Timeline(
				new KeyFrame(Duration.millis(350),
					new KeyValue(container.opacityProperty(), 1.0, Interpolator.EASE_OUT),
					new KeyValue(container.translateXProperty(), targetX, Interpolator.EASE_OUT))
			);
			// Unlocks toggles and repositioning once the container has reached its place.
			timeline.setOnFinished(e -> {
				sidePanelAnimating = false;
			});
			timeline.play();
		} else {
			// On close, the content fades out and slides 30 px left over 250 ms; then the pane is
			// hidden and emptied, so it no longer takes the clicks meant for the view below.
			Timeline timeline = new Timeline(
				new KeyFrame(Duration.millis(250),
					new KeyValue(container.opacityProperty(), 0.0, Interpolator.EASE_IN),
					new KeyValue(container.translateXProperty(), container.getTranslateX() - 30, Interpolator.EASE_IN))
			);
			// onSidePanelCloseFinished hides and empties the pane and resets the mode after the
			// fade.
			timeline.setOnFinished(this::onSidePanelCloseFinished);
			timeline.play();
		}
	}

	/**
	 * Repositions the side panel without forcing it.
	 */
	private void repositionSidePanel(double windowWidth, double windowHeight,
			double sidebarWidth) {
		// Unforced placement is skipped while either the sidebar or the panel is animating.
		repositionSidePanel(windowWidth, windowHeight, sidebarWidth, false);
	}

	/**
	 * Авто-коллапс/раскрытие сайдбара при узком/широком окне, вызывается через дебаунс,
	 * чтобы не мигать и не плясать от каждого изменения ширины окна.
	 */
	private void applyEtherealAutoSidebarForWindowWidth() {
		// While native chat owns the sidebar, any width change just keeps it collapsed at once.
		if (nativeChatSidebar.isActive()) {
			collapseSidebarInstant();
			return;
		}
		// A debounce that fires during the sidebar animation is skipped and not retried until the
		// width changes again.
		if (animating) return;
		double width = mainRoot.getWidth();

		// Expands above 1200 px and collapses below 1000 px. Widths from 1000 to 1200 px leave the
		// state as it is, so a window near one threshold does not flip back and forth; for example
		// 1100 px changes nothing either way.
		if (width > 1200 && !sidebarExpanded.get()) {
			// Первый раз — мгновенная установка без анимации. После — анимированное toggle.
			if (!sidebarInitialExpandDone) {
				sidebarInitialExpandDone = true;
				expandSidebarInstant();
			} else {
				onToggleSidebar();
			}
		} else if (width < 1000 && sidebarExpanded.get()) {
			onToggleSidebar();
		}
	}


    private void repositionSidePanel(double windowWidth, double windowHeight, double sidebarWidth, boolean force) {
        // Without content there is nothing to position.
        if (subSidebarPane.getChildren().isEmpty()) return;

        // Unforced calls back off while a timeline drives translateX, so they do not fight the
        // animation.
        if (!force && (sidePanelAnimating || animating)) return;

        Node rawContainer = subSidebarPane.getChildren().get(0);
        if (rawContainer instanceof Region container) {
            double containerHeight = container.getHeight();
            if (containerHeight <= 0) containerHeight = container.prefHeight(subSidebarWidth);

            // The panel lines up with the control that opened it: the profile row for PROFILE,
            // otherwise the options button.
            Node anchorButton = (currentSidePanelMode == SidePanelMode.PROFILE) ? profileSidebarContainer : sidePanelButton;
            
            // 10 px gap to the right of the sidebar's current width. onToggleSidebar uses the same
            // offset when it moves a docked panel.
            double newX = sidebarWidth + 10;
            double newY;

            try {
                // Bubble-like float above the user anchor (y math in mainRoot space; menu overlay).
                Bounds anchorInScene = anchorButton.localToScene(anchorButton.getBoundsInLocal());
                // Both sets of bounds are taken in scene coordinates, so subtracting the root's
                // top gives the anchor's bottom in root coordinates.
                Bounds rootInScene = mainRoot.localToScene(mainRoot.getBoundsInLocal());

                // Anchor.getMaxY() in root coordinates
                double anchorBottomY = anchorInScene.getMaxY() - rootInScene.getMinY();
                
                // Position so the bottom of the popover is aligned with the bottom of the button
                newY = anchorBottomY - containerHeight;
            } catch (Exception e) {
                // Fallback if scene/root not ready
                newY = windowHeight - containerHeight - 60;
            }

            // Constraints: don't go above header, don't go too far down
            double contentTop = mainHeaderPane.getHeight();
            // The header is the top limit and the 40 px bottom margin is applied last, so the
            // bottom margin wins when the two conflict. For example, a 300 px panel anchored at
            // 700 in a 720 px window starts at 400 and is limited to 720 - 300 - 40 = 380.
            newY = Math.max(contentTop, newY);
            // Keep margin from the bottom
            newY = Math.min(newY, windowHeight - containerHeight - 40);

            // Placement uses translate offsets, not layout positions, which is why the open and
            // close animations and the toggle sync all animate translateX.
            container.setTranslateX(newX);
            container.setTranslateY(newY);
        }
    }

    /**
     * Limits the overlay height to the space between the header and the anchor and re-runs
     * bottom-anchored placement so popup height tracks content (e.g. avatar combobox).
     */
    private void applyEtherealSubSidebarMaxHeightAndReposition(Region container) {
        // The same anchor rule as repositionSidePanel: the profile row for PROFILE, otherwise the
        // options button.
        Bounds anchorInScene = (currentSidePanelMode == SidePanelMode.PROFILE
                                ? profileSidebarContainer
                                : sidePanelButton)
                                       .localToScene((currentSidePanelMode == SidePanelMode.PROFILE
                                                      ? profileSidebarContainer
                                                      : sidePanelButton).getBoundsInLocal());
        Bounds rootInScene = mainRoot.localToScene(mainRoot.getBoundsInLocal());
        double anchorBottomY = anchorInScene.getMaxY() - rootInScene.getMinY();
        double contentTop = mainHeaderPane.getHeight();
        // Room between the header and the anchor's bottom, less 10 px. For example, an anchor
        // bottom at 700 and a 60 px header give 630.
        double availableHeight = anchorBottomY - contentTop - 10;

        // Never smaller than 100 px, so a short window still shows a usable panel; the scroll pane
        // inside handles the overflow.
        container.setMaxHeight(Math.max(100, availableHeight));

        // CSS and layout are forced now so the container's height reflects the new maximum before
        // the forced repositioning reads it.
        subSidebarPane.applyCss();
        subSidebarPane.layout();
        repositionSidePanel(mainRoot.getWidth(), mainRoot.getHeight(), leftMenuPane.getWidth(), true);
    }

    private void refreshEtherealProfileSubSidebarLayout() {
        // Callers may be on async completion threads. The method moves itself to the FX thread
        // before touching nodes.
        if (!Platform.isFxApplicationThread()) {
            JavaFxUtil.runLater(this::refreshEtherealProfileSubSidebarLayout);
            return;
        }
        // Only an open PROFILE panel needs this; it resizes as the avatar or server sections
        // appear or change.
        if (!sidePanelOpen.get() || currentSidePanelMode != SidePanelMode.PROFILE) {
            return;
        }
        if (subSidebarPane.getChildren().isEmpty()) {
            return;
        }
        Node n = subSidebarPane.getChildren().get(0);
        if (!(n instanceof Region container)) {
            return;
        }
        // Recomputes the height limit and the bottom-anchored position from current geometry.
        applyEtherealSubSidebarMaxHeightAndReposition(container);
    }

    private void updateSidePanelContent() {
        // The old panel's avatar binding is closed before its nodes are discarded.
        disposeProfileAvatarComboBinding();
        // Every open builds the panel from scratch, so the content always matches the current mode
        // and access rights.
        subSidebarPane.getChildren().clear();

        VBox container = new VBox();
        container.getStyleClass().add("ethereal-sub-sidebar-container");
        // Stores a radius of 10 under an overlay key in the container's properties, alongside the
        // overlay registration with NativeChatHost.
        container.getProperties().put("gaf-overlay-radius", 10);
        NativeChatHost.protectSceneOverlay(container);

        // The panel is never wider than subSidebarWidth (260 px by default).
        container.setMaxWidth(subSidebarWidth);
        // Starts invisible; animateSidePanel(true) fades it in after measuring.
        container.setOpacity(0);

        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 10, 0));

        // Replaces the field, so addSidePanelItem and the section builders append to this new
        // panel.
        subSidebarContent = new VBox(10);
        subSidebarContent.setPadding(new Insets(20));

        // Content scrolls vertically inside the height cap; horizontal scrolling is off and the
        // content fits the width.
        ScrollPane scrollPane = new ScrollPane(subSidebarContent);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.getStyleClass().add("ethereal-sub-sidebar-scroll");

        Button backArrow = new Button();
        backArrow.getStyleClass().add("ethereal-sub-sidebar-item");
        backArrow.setPadding(new Insets(6, 8, 6, 8));
        Region arrowIcon = new Region();
        arrowIcon.getStyleClass().addAll("icon", "back-icon");
        backArrow.setGraphic(arrowIcon);
        backArrow.setTooltip(new Tooltip(i18n.get("back")));
        // The back arrow closes the panel with the same fade as any other close.
        backArrow.setOnAction(e -> {
            sidePanelOpen.set(false);
            animateSidePanel(false);
        });

        String titleKey = (currentSidePanelMode == SidePanelMode.PROFILE) ? "userMenu.showProfile" : "main.sidePanel.options";
        Label titleLabel = new Label(i18n.get(titleKey));
        titleLabel.getStyleClass().add("ethereal-sub-sidebar-title");
        titleLabel.setPadding(Insets.EMPTY);
        // Clicking the title text should behave like clicking the empty header area.
        titleLabel.setMouseTransparent(true);

        // The header is inserted first in the content so items added later follow it.
        header.getChildren().addAll(backArrow, titleLabel);
        subSidebarContent.getChildren().add(0, header);

        container.getChildren().add(scrollPane);
        subSidebarPane.getChildren().add(container);

        // Mode-specific items are appended after the header.
        if (currentSidePanelMode == SidePanelMode.PROFILE) {
            updateProfilePanelContent();
        } else if (currentSidePanelMode == SidePanelMode.OPTIONS) {
            updateOptionsPanelContent();
        }

        // Defer height tuning and entrance animation until after layout so we can measure real geometry.
        JavaFxUtil.runLater(() -> {
            // Placement and the open animation wait one pulse because the new nodes have no
            // measured size until after layout.
            applyEtherealSubSidebarMaxHeightAndReposition(container);
            animateSidePanel(true);
        });
    }

    private void disposeProfileAvatarComboBinding() {
        // close is followed by clearing the field, so a second dispose does nothing.
        if (profileAvatarComboBinding != null) {
            profileAvatarComboBinding.close();
            profileAvatarComboBinding = null;
        }
    }

    private void unbindProfileSidebarAvatar() {
        // Removes the bindings and restores defaults: image view empty but visible, placeholder
        // hidden. Each node is checked for null because either may be absent from the layout.
        if (profileAvatarImageView != null) {
            profileAvatarImageView.imageProperty().unbind();
            profileAvatarImageView.visibleProperty().unbind();
            profileAvatarImageView.managedProperty().unbind();
            profileAvatarImageView.setImage(null);
            profileAvatarImageView.setVisible(true);
            profileAvatarImageView.setManaged(true);
        }

        if (profileAvatarPlaceholder != null) {
            profileAvatarPlaceholder.visibleProperty().unbind();
            profileAvatarPlaceholder.managedProperty().unbind();
            profileAvatarPlaceholder.setVisible(false);
            profileAvatarPlaceholder.setManaged(false);
        }
    }

    private void updateProfilePanelContent() {
        // Actions come first, in a fixed order; moderation and avatar management entries appear
        // only for users with those rights.
        addSidePanelItem(i18n.get("userMenu.showProfile"), "ethereal-person-icon", this::onShowProfile);
        if (hasModerationAccess()) {
            addSidePanelItem(i18n.get("userMenu.moderationReports"), "ethereal-moderation-reports-icon", () -> eventBus.post(new NavigateEvent(NavigationItem.MODERATION_REPORTS)));
        }
        if (hasAvatarManagementAccess()) {
            addSidePanelItem(i18n.get("userMenu.avatarManagement"), "ethereal-avatar-management-icon", () -> eventBus.post(new NavigateEvent(NavigationItem.AVATAR_MANAGEMENT)));
        }
        addSidePanelItem(i18n.get("userMenu.moderationReport"), "ethereal-shield-icon", () -> onReport(null));
        // The avatar picker is offered only when the current player is the user's own (social
        // status SELF) and a current player exists.
        final PlayerBean currentPlayer = playerService.getCurrentPlayer();
        final boolean selfProfile = currentPlayer != null && currentPlayer.getSocialStatus() == SocialStatus.SELF;
        addSidePanelItem(i18n.get("userMenu.logOut"), "ethereal-logout-icon", () -> eventBus.post(new LogOutRequestEvent()));

        if (selfProfile) {
            Label avatarHeading = new Label(i18n.get("userMenu.avatar"));
            avatarHeading.getStyleClass().add("ethereal-profile-avatar-heading");

            ComboBox<AvatarBean> avatarCombo = new ComboBox<>();
            avatarCombo.setMaxWidth(Double.MAX_VALUE);
            avatarCombo.getStyleClass().add("ethereal-profile-avatar-combo");
            // Reacts only to the popup closing (open becomes false), then re-measures the panel on
            // a later pulse.
            avatarCombo.showingProperty().addListener((obs, wasOpen, open) -> {
                if (wasOpen != Boolean.TRUE || open != Boolean.FALSE) {
                    return;
                }
                JavaFxUtil.runLater(this::refreshEtherealProfileSubSidebarLayout);
            });

            VBox avatarSection = new VBox(8, avatarHeading, avatarCombo);
            avatarSection.getStyleClass().add("ethereal-profile-avatar-section");
            subSidebarContent.getChildren().add(avatarSection);

            // The avatar section stays out of layout until the binding's visibility callback
            // reports that it has something to show.
            avatarSection.setManaged(false);
            avatarSection.setVisible(false);

            // The binding owns the combo until disposeProfileAvatarComboBinding closes it. Its
            // callback toggles the section and re-measures the panel.
            profileAvatarComboBinding = new SelfAvatarComboBinding(
                    avatarCombo,
                    currentPlayer,
                    avatarService,
                    i18n,
                    visible -> {
                        avatarSection.setManaged(visible);
                        avatarSection.setVisible(visible);
                        refreshEtherealProfileSubSidebarLayout();
                    },
                    null,
                    true
            );
        }

        // The server selector is always added last, for every profile panel, including when the
        // avatar picker is not shown.
        addProfileServerSelector();
    }

    private void addProfileServerSelector() {
        // The combo starts disabled, with a loading prompt, until the server list arrives.
        Label serverHeading = new Label(i18n.get("userMenu.server"));
        serverHeading.getStyleClass().add("ethereal-profile-avatar-heading");

        ComboBox<ClientConfiguration.ServerEndpoints> serverCombo = new ComboBox<>();
        serverCombo.setMaxWidth(Double.MAX_VALUE);
        serverCombo.setDisable(true);
        serverCombo.setPromptText(i18n.get("serverSwitch.loading"));
        serverCombo.getStyleClass().add("ethereal-profile-avatar-combo");
        // Shows each endpoint by name; a null endpoint is shown as an empty label.
        serverCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(ClientConfiguration.ServerEndpoints endpoint) {
                return endpoint == null ? "" : endpoint.getName();
            }

            @Override
            public ClientConfiguration.ServerEndpoints fromString(String string) {
                // The combo is not editable, so text is never turned back into an endpoint.
                throw new UnsupportedOperationException("Server selection is not editable");
            }
        });
        serverCombo.showingProperty().addListener((obs, wasOpen, open) -> {
            if (wasOpen != Boolean.TRUE || open != Boolean.FALSE) {
                return;
            }
            JavaFxUtil.runLater(this::refreshEtherealProfileSubSidebarLayout);
        });

        VBox serverSection = new VBox(8, serverHeading, serverCombo);
        serverSection.getStyleClass().add("ethereal-profile-avatar-section");
        subSidebarContent.getChildren().add(serverSection);

        // The lookup is asynchronous, and its result is handled on the FX thread.
        serverSwitchService.getAvailableServers().whenComplete((servers, throwable) -> JavaFxUtil.runLater(() -> {
            // If the panel was closed or rebuilt while loading, the section has no parent any more
            // and the result is dropped.
            if (serverSection.getParent() == null) {
                return;
            }
            // On failure the user gets an error notification and the combo stays disabled with a
            // failure prompt.
            if (throwable != null) {
                notificationService.addImmediateErrorNotification(ConcurrentUtil.unwrapIfCompletionException(throwable), "serverSwitch.loadFailed");
                serverCombo.setPromptText(i18n.get("serverSwitch.loadFailed"));
                return;
            }
            // A null or empty list gives a warning and leaves the combo disabled.
            if (servers == null || servers.isEmpty()) {
                notificationService.addImmediateWarnNotification("serverSwitch.noServers");
                serverCombo.setPromptText(i18n.get("serverSwitch.noServers"));
                return;
            }

            // Items are filled and the current server selected before the value listener is added,
            // so this first selection does not trigger a switch.
            serverCombo.getItems().setAll(servers);
            // The service maps the current server to an index within the given list size.
            final int currentIndex = serverSwitchService.getCurrentServerIndex(servers.size());
            serverCombo.getSelectionModel().select(currentIndex);
            // With a single server there is nothing to switch to, so the combo stays disabled.
            serverCombo.setDisable(servers.size() < 2);
            serverCombo.valueProperty().addListener((observable, previous, selected) -> {
                // Only a real change from one endpoint to another counts; clearing the selection
                // or re-selecting the same endpoint is ignored.
                if (selected == null
                        || previous == null
                        || selected.equals(previous)) {
                    return;
                }

                JavaFxUtil.runLater(this::refreshEtherealProfileSubSidebarLayout);
                // The panel is re-measured on a later pulse while the switch starts now.
                switchServerOnSelection(serverCombo, servers, serverSection, observable, previous, selected);
            });

            // Re-measures once the server section has its final content.
            refreshEtherealProfileSubSidebarLayout();
        }));
    }

    private void updateOptionsPanelContent() {
        // Folder shortcuts come first, then help, settings and a restart entry that restarts the
        // client through ClientRestartService.
        addSidePanelItem(i18n.get("menu.revealDataFolder"), "ethereal-local-replay-icon", this::onRevealDataFolder);
        addSidePanelItem(i18n.get("menu.revealLogFolder"), "ethereal-logs-folder-icon", this::onRevealLogFolder);
        addSidePanelItem(i18n.get("menu.revealMapFolder"), "ethereal-map-icon", this::onRevealMapFolder);
        addSidePanelItem(i18n.get("menu.revealModFolder"), "ethereal-mods-icon", this::onRevealModFolder);
        addSidePanelItem(i18n.get("menu.revealReplayFolder"), "ethereal-replay-folder-icon", this::onRevealReplayFolder);
        addSidePanelItem(i18n.get("menu.revealGamePrefsFile"), "ethereal-gameprefs-icon", this::onRevealGamePrefsFolder);

        addSidePanelItem(i18n.get("help.title"), "ethereal-news-icon", this::onLinksAndHelp);
        addSidePanelItem(i18n.get("settings.windowTitle"), "settings-icon", this::onProfileSettingsSelected);
        addSidePanelItem(i18n.get("settings.languages.restart"), "ethereal-restart-icon", clientRestartService::restartAndExit);
    }

    private void addSidePanelSection(String title) {
        // Titles are upper-cased with the default locale before display.
        Label label = new Label(title.toUpperCase());
        label.getStyleClass().add("ethereal-sub-sidebar-section-title");
        subSidebarContent.getChildren().add(label);
    }

    /**
     * Every entry is a full-width button with a CSS-drawn icon; clicking it runs the action and
     * then closes the panel.
     */
    private void addSidePanelItem(String text, String iconClass, Runnable action) {
        Button button = new Button(text);
        button.getStyleClass().add("ethereal-sub-sidebar-item");
        button.setMaxWidth(Double.MAX_VALUE);

        Region icon = new Region();
        icon.getStyleClass().addAll("icon", iconClass);
        button.setGraphic(icon);

        // runSidePanelItemAction runs the action before the close animation starts, so actions
        // that open windows are not delayed by the fade.
        button.setOnAction(e -> runSidePanelItemAction(action));

        subSidebarContent.getChildren().add(button);
    }

    public void onProfileSettingsSelected() {
        // Opens the settings window with the voice tab selected.
        openSettingsWindow(true);
    }

    /**
     * A 36 px arc gives an 18 px corner radius, matching ETHEREAL_SETTINGS_WINDOW_CORNER_RADIUS.
     * The clip follows the region's size as the window resizes.
     */
    private void applyEtherealSettingsWindowClip(Node sceneRoot) {
        // Round the corners of the fxwindow root region.
        final Node fxWindowRoot = findNodeWithStyleClass(sceneRoot, "fxwindow");
        // Without a region carrying the fxwindow style class, the corners are left unclipped.
        if (fxWindowRoot instanceof Region windowRegion) {
            final Rectangle roundedClip = new Rectangle();
            roundedClip.setArcWidth(36);
            roundedClip.setArcHeight(36);
            roundedClip.widthProperty().bind(windowRegion.widthProperty());
            roundedClip.heightProperty().bind(windowRegion.heightProperty());
            windowRegion.setClip(roundedClip);
        }
    }

    /**
     * Depth-first search in child order that returns the first match, starting with the node
     * itself; it returns null when nothing in the subtree matches.
     */
    private Node findNodeWithStyleClass(Node node, String styleClass) {
        if (node.getStyleClass().contains(styleClass)) {
            return node;
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                final Node match = findNodeWithStyleClass(child, styleClass);
                if (match != null) {
                    return match;
                }
            }
        }
        return null;
    }

    @Override
    protected void openSettingsWindow(boolean selectVoiceTab) {
        // Only one settings window exists at a time. A showing window is brought to the front (and
        // switched to the voice tab if asked); a stale hidden one is forgotten and rebuilt.
        if (settingsWindowStage != null) {
            if (settingsWindowStage.isShowing()) {
                if (selectVoiceTab && settingsWindowController != null) {
                    settingsWindowController.selectVoiceTab();
                }
                settingsWindowStage.toFront();
                settingsWindowStage.requestFocus();
                return;
            }
            settingsWindowStage = null;
            settingsWindowController = null;
        }

        // A fresh controller is loaded for each new window.
        final SettingsController settingsController = uiService.loadFxml("theme/settings/settings_ethereal.fxml");
        if (selectVoiceTab) {
            settingsController.selectVoiceTab();
        }
        settingsWindowController = settingsController;
        // The custom chrome (useNative false) uses the settings header as its title bar;
        // minimising and resizing from the top edge are turned off.
        final FxStage fxStage = FxStage.create(settingsController.getRoot())
                .initOwner(mainRoot.getScene().getWindow())
                .withSceneFactory(uiService::createScene)
                .useNative(false)
                .allowMinimize(false)
                .allowTopResize(false)
                .apply()
                .setTitleBar(settingsController.settingsHeader);

        final Stage stage = fxStage.getStage();
        // A transparent scene fill lets the rounded clip show real transparency at the corners.
        stage.getScene().setFill(Color.TRANSPARENT);

        final Node windowRoot = stage.getScene().getRoot();
        applyEtherealSettingsWindowClip(windowRoot);
        // Both animations run for 260 ms on the root: the entrance plays after the first show and
        // the exit plays on close.
        final Animation entranceAnimation = AlertAnimation.createCenterEntranceAnimation(windowRoot, windowRoot, Duration.millis(260.0));
        final Animation exitAnimation = AlertAnimation.createCenterExitAnimation(windowRoot, windowRoot, Duration.millis(260.0));
        // One-element array so the lambdas below can share a mutable flag that is set once closing
        // starts.
        final boolean[] closing = {false};
        JavaFxUtil.applyFixedSizeNonMaximizableSettingsWindow(fxStage, stage);

        settingsWindowStage = stage;
        // Every close request is consumed. The first one plays the exit animation and closes the
        // stage when it ends; later requests, or requests while the stage is hidden, only mark it
        // as closing.
        stage.setOnCloseRequest(event -> {
            event.consume();
            if (closing[0] || !stage.isShowing()) {
                closing[0] = true;
                return;
            }
            closing[0] = true;
            // The entrance is paused so it does not keep scaling against the exit.
            entranceAnimation.pause();
            exitAnimation.setOnFinished(finished -> stage.close());
            exitAnimation.play();
        });
        // References are cleared only if they still point at this stage; a newer window may
        // already have replaced them.
        stage.setOnHidden(event -> {
            if (settingsWindowStage == stage) {
                settingsWindowStage = null;
                settingsWindowController = null;
            }
        });
        // Saves preferences once, when the window first stops showing, and then removes the
        // listener.
        stage.showingProperty().addListener(new ChangeListener<>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable,
                                Boolean oldValue,
                                Boolean newValue) {
                if (!newValue) {
                    stage.showingProperty().removeListener(this);
                    preferencesService.storeInBackground();
                }
            }
        });
        stage.setTitle(i18n.get("settings.windowTitle"));
        stage.show();

        // Ensure the window is rendered and laid out before playing the animation
        Platform.runLater(() -> {
            // The entrance is skipped if a close already began before this pulse.
            if (stage.isShowing() && !closing[0]) {
                entranceAnimation.play();
            }
        });
    }

    /**
     * Does nothing in this skin; createMenuItemsFromNavigation also returns no items.
     */
    @Override
    protected void refreshNavigationDropdownItems() {
    }

    private void initSidebarResizer() {
        // The dragger exists only in expanded mode, which keeps the rail at a fixed 60 px.
        sidebarDragger.managedProperty().bind(sidebarExpanded);
        sidebarDragger.visibleProperty().bind(sidebarExpanded);
        sidebarDragger.setOnMousePressed(this::startSidebarResize);
        sidebarDragger.setOnMouseDragged(this::resizeSidebarOnDrag);
    }

    /**
     * Returns an empty list, so this skin builds no navigation menu items from the navigation
     * items.
     */
    @Override
    protected List<MenuItem> createMenuItemsFromNavigation() {
        return List.of();
    }

    @Override
    public void onPlay(ActionEvent actionEvent) {
        // Clears the highlight on the Play button before navigating.
        playButton.pseudoClassStateChanged(HIGHLIGHTED, false);
        // On the collapsed rail, a Play click also expands the sidebar and shows a short loading
        // state before navigating, so the view change follows the expansion. In native chat mode
        // or when already expanded it navigates directly.
        if (!sidebarExpanded.get() && !nativeChatSidebar.isActive()) {
            onToggleSidebar();
            showLoadingPlaceholderThenNavigate(
                    () -> eventBus.post(new OpenCustomGamesEvent()));
        } else {
            eventBus.post(new OpenCustomGamesEvent());
        }
    }

    /**
     * Mirrors onPlay for the Replay section, leading to the online replay vault.
     */
    public void onReplayButtonClicked(ActionEvent actionEvent) {
        replayButton.pseudoClassStateChanged(HIGHLIGHTED, false);
        if (!sidebarExpanded.get() && !nativeChatSidebar.isActive()) {
            onToggleSidebar();
            showLoadingPlaceholderThenNavigate(
                    () -> eventBus.post(new OpenOnlineReplayVaultEvent()));
        } else {
            eventBus.post(new OpenOnlineReplayVaultEvent());
        }
    }

    /**
     * Shows a centred loading label over the content for 320 ms, slightly longer than the 300 ms
     * sidebar animation, and then removes it and runs the navigation.
     */
    private void showLoadingPlaceholderThenNavigate(Runnable navigate) {
        LoadingDots dots = new LoadingDots();
        dots.getStyleClass().add("loading-dots");
        dots.getStyleClass().add("ethereal-nav-loading-dots");
        Label loadingLabel = new Label(i18n.get("vault.loading"));
        loadingLabel.setContentDisplay(ContentDisplay.TOP);
        loadingLabel.setGraphic(dots);
        VBox loadingPane = new VBox(10, loadingLabel);
        loadingPane.setAlignment(Pos.CENTER);
        loadingPane.setMaxWidth(Double.MAX_VALUE);
        loadingPane.setMaxHeight(Double.MAX_VALUE);
        // Anchored at 0 on all sides so the placeholder fills the content pane.
        JavaFxUtil.setAnchors(loadingPane, 0d);
        // The current view, if its controller is cached, is hidden so the placeholder is not drawn
        // over it.
        if (currentItem != null) {
            AbstractViewController<?> current = viewCache.getIfPresent(currentItem);
            if (current != null) {
                current.hide();
            }
        }
        contentPane.getChildren().add(loadingPane);
        PauseTransition delay = new PauseTransition(Duration.millis(320));
        delay.setOnFinished(event -> removeLoadingPaneThenNavigate(loadingPane, navigate, event));
        delay.play();
    }

    /**
     * The section state lives in preferences and is saved right away. The chevron always rotates
     * (90 degrees open, 0 closed), while the buttons animate in or out.
     */
    private void togglePlaySubsectionForDisclosure() {
        var wp = preferencesService.getPreferences().getMainWindow();
        if (isEtherealPlaySubsectionExpanded()) {
            wp.setEtherealSidebarPlaySectionExpanded(false);
            // The preference is changed before animating, so isEtherealPlaySubsectionExpanded
            // already reports the new state to the chevron call.
            preferencesService.storeInBackground();
            animateEtherealSubsectionCollapse(etherealPlaySubNavButtons());
            applyEtherealPlaySectionChevron(true);
        } else {
            wp.setEtherealSidebarPlaySectionExpanded(true);
            preferencesService.storeInBackground();
            animateEtherealSubsectionExpand(etherealPlaySubNavButtons());
            applyEtherealPlaySectionChevron(true);
        }
    }

    /**
     * Same flow as the Play disclosure, for the three Replay sub-buttons.
     */
    private void toggleReplaySubsectionForDisclosure() {
        var wp = preferencesService.getPreferences().getMainWindow();
        if (isEtherealReplaySubsectionExpanded()) {
            wp.setEtherealSidebarReplaySectionExpanded(false);
            preferencesService.storeInBackground();
            animateEtherealSubsectionCollapse(etherealReplaySubNavButtons());
            applyEtherealReplaySectionChevron(true);
        } else {
            wp.setEtherealSidebarReplaySectionExpanded(true);
            preferencesService.storeInBackground();
            animateEtherealSubsectionExpand(etherealReplaySubNavButtons());
            applyEtherealReplaySectionChevron(true);
        }
    }

    @Override
    @Subscribe
    public void onNavigateEvent(NavigateEvent navigateEvent) {
        // In native chat mode the sidebar is collapsed, so the section is only marked open in
        // preferences and will show on the next expansion.
        if (nativeChatSidebar.isActive()) {
            WindowPrefs windowPrefs = preferencesService.getPreferences().getMainWindow();
            if (navigateEvent.getItem() == NavigationItem.PLAY && !isEtherealPlaySubsectionExpanded()) {
                windowPrefs.setEtherealSidebarPlaySectionExpanded(true);
                preferencesService.storeInBackground();
            } else if (navigateEvent.getItem() == NavigationItem.REPLAY && !isEtherealReplaySubsectionExpanded()) {
                windowPrefs.setEtherealSidebarReplaySectionExpanded(true);
                preferencesService.storeInBackground();
            }
        }
        // The superclass handles the actual navigation; the section and panel updates follow it.
        super.onNavigateEvent(navigateEvent);
        NavigationItem item = navigateEvent.getItem();
        // Opening Play or Replay always opens its sub-section in preferences. The buttons animate
        // in only when the sidebar is expanded; otherwise they appear on the next expansion.
        if (item == NavigationItem.PLAY && !isEtherealPlaySubsectionExpanded()) {
            preferencesService.getPreferences().getMainWindow().setEtherealSidebarPlaySectionExpanded(true);
            preferencesService.storeInBackground();
            if (sidebarExpanded.get()) {
                animateEtherealSubsectionExpand(etherealPlaySubNavButtons());
                applyEtherealPlaySectionChevron(true);
            }
        }
        if (item == NavigationItem.REPLAY && !isEtherealReplaySubsectionExpanded()) {
            preferencesService.getPreferences().getMainWindow().setEtherealSidebarReplaySectionExpanded(true);
            preferencesService.storeInBackground();
            if (sidebarExpanded.get()) {
                animateEtherealSubsectionExpand(etherealReplaySubNavButtons());
                applyEtherealReplaySectionChevron(true);
            }
        }
        // Any navigation closes the floating panel.
        if (sidePanelOpen.get()) {
            animateSidePanel(false);
        }
    }

    @Override
    protected void selectNavigationToggle(NavigateEvent navigateEvent) {
        NavigationItem item = navigateEvent.getItem();
        // Captured before select, so the code below can tell when the native chat mode has just
        // ended.
        boolean wasChat = nativeChatSidebar.isActive();
        // Native chat mode applies only to CHAT, and only when the experimental native-chat
        // property is true (it defaults to false). The current expanded state is passed in, and
        // the returned flag decides whether the sidebar expands again once chat mode ends.
        boolean expanded = nativeChatSidebar.select(item == NavigationItem.CHAT
                && Boolean.TRUE.equals(environment.getProperty("gaf.experimental.native-chat", Boolean.class, false)),
                sidebarExpanded.get());
        // The toggle is disabled while native chat owns the sidebar.
        sidebarToggle.setDisable(nativeChatSidebar.isActive());
        // In chat mode the sidebar snaps to the rail; when leaving it, the sidebar is restored
        // instantly rather than animated, and only if select reported it should be expanded.
        if (nativeChatSidebar.isActive()) {
            collapseSidebarInstant();
        } else if (wasChat && expanded) {
            expandSidebarInstant();
        }
        // Play and Replay select one of their sub-buttons, chosen by event type, instead of the
        // parent toggle; custom games and online replays are the defaults.
        if (item == NavigationItem.PLAY) {
            if (navigateEvent instanceof OpenCoopEvent) {
                playCoopButton.setSelected(true);
            } else {
                playCustomButton.setSelected(true);
            }
            // Returns without calling the superclass, so the parent section toggle is not selected
            // for PLAY.
            return;
        }
        if (item == NavigationItem.REPLAY) {
            if (navigateEvent instanceof OpenLiveReplayViewEvent) {
                replayLiveButton.setSelected(true);
            } else if (navigateEvent instanceof OpenLocalReplayVaultEvent) {
                replayLocalButton.setSelected(true);
            } else {
                replayOnlineButton.setSelected(true);
            }
            return;
        }
        // Every other item uses the shared toggle selection.
        super.selectNavigationToggle(navigateEvent);
    }

    public void onPlayCustomButtonClicked(ActionEvent actionEvent) {
        eventBus.post(new OpenCustomGamesEvent());
    }

    public void onPlayCoopButtonClicked(ActionEvent actionEvent) {
        eventBus.post(new OpenCoopEvent());
    }

    public void onReplayOnlineButtonClicked(ActionEvent actionEvent) {
        eventBus.post(new OpenOnlineReplayVaultEvent());
    }

    public void onReplayLiveButtonClicked(ActionEvent actionEvent) {
        eventBus.post(new OpenLiveReplayViewEvent());
    }

    public void onReplayLocalButtonClicked(ActionEvent actionEvent) {
        eventBus.post(new OpenLocalReplayVaultEvent());
    }

    public void onShowProfile() {
        PlayerBean currentPlayer = playerService.getCurrentPlayer();
        // With no current player there is no profile to show.
        if (currentPlayer == null) {
            return;
        }
        // The player info window is owned by the main window when a scene exists; otherwise it
        // opens without an owner.
        PlayerInfoWindowController playerInfoWindowController = uiService.loadFxml("theme/user_info_window.fxml");
        playerInfoWindowController.setPlayer(currentPlayer);
        Scene scene = mainRoot.getScene();
        if (scene != null) {
            playerInfoWindowController.setOwnerWindow(scene.getWindow());
        }
        playerInfoWindowController.show();
    }

    public void onModerationReports(ActionEvent event) {
        eventBus.post(new NavigateEvent(NavigationItem.MODERATION_REPORTS));
    }

    public void onAvatarManagement(ActionEvent event) {
        eventBus.post(new NavigateEvent(NavigationItem.AVATAR_MANAGEMENT));
    }

    public void onGrantBoosty(ActionEvent event) {
        GrantBoostyDialogController controller = uiService.loadFxml("theme/grant_boosty_dialog.fxml");
        Scene scene = mainRoot.getScene();
        if (scene != null) {
            // The dialog is placed in the main scene's root, which is cast to StackPane; without a
            // scene nothing is shown.
            StackPane root = (StackPane) scene.getRoot();
            Dialog dialog = uiService.showInDialog(root, controller.getRoot(), i18n.get("grantBoosty.title"));
            controller.setOnCloseButtonClickedListener(dialog::close);
        }
    }

    /**
     * The report dialog offers online players for auto-completion and is owned by the main window
     * when possible.
     */
    public void onReport(ActionEvent event) {
        ReportDialogController reportDialogController = uiService.loadFxml("theme/reporting/report_dialog.fxml");
        reportDialogController.setAutoCompleteWithOnlinePlayers();
        Scene scene = mainRoot.getScene();
        if (scene != null) {
            reportDialogController.setOwnerWindow(scene.getWindow());
        }
        reportDialogController.show();
    }

    public void onLogOut(ActionEvent actionEvent) {
        eventBus.post(new LogOutRequestEvent());
    }

    @Override
    protected void enterLoggedOutState() {
        super.enterLoggedOutState();
        // A null item puts the dragger back to its solid style.
        syncSidebarDraggerForPlaySurface(null);
        // Stops waiting for the own player to appear in the player map.
        removeSidebarAvatarPlayerListener();
        // Clearing the profile row runs on the FX thread, after the superclass has handled logout.
        JavaFxUtil.runLater(() -> {
            disposeProfileAvatarComboBinding();
            unbindProfileSidebarAvatar();
            if (profileNameLabel != null) {
                profileNameLabel.textProperty().unbind();
                profileNameLabel.setText("");
            }
            profileSidebarContainer.setVisible(false);
        });
    }

    /**
     * Removing and clearing the field makes later calls do nothing, so logout and successful
     * binding can both call this safely.
     */
    private void removeSidebarAvatarPlayerListener() {
        if (sidebarAvatarPlayerListener != null) {
            JavaFxUtil.removeListener(playerService.getPlayersById(), sidebarAvatarPlayerListener);
            sidebarAvatarPlayerListener = null;
        }
    }

    private void bindSidebarAvatarToPlayer(PlayerBean player) {
        // Old bindings are removed and defaults restored first, so switching to another player
        // bean leaves nothing bound to the previous one.
        unbindProfileSidebarAvatar();

        // Recomputed whenever the player's avatar changes; it decides between the avatar image and
        // the placeholder.
        BooleanBinding hasRenderableAvatar = Bindings.createBooleanBinding(
                () -> avatarService.hasRenderableAvatar(player.getAvatar()), player.avatarProperty());

        profileAvatarImageView.managedProperty().bind(hasRenderableAvatar);
        profileAvatarImageView.visibleProperty().bind(hasRenderableAvatar);
        // The image is null when the avatar cannot be rendered; otherwise AvatarService loads it
        // on each avatar change.
        profileAvatarImageView.imageProperty().bind(
                Bindings.createObjectBinding(() -> {
                    if (!avatarService.hasRenderableAvatar(player.getAvatar())) {
                        return null;
                    }
                    return avatarService.loadAvatar(player.getAvatar());
                }, player.avatarProperty()));

        // The placeholder is the exact inverse of the image view, so one of the two is always
        // shown.
        profileAvatarPlaceholder.managedProperty().bind(hasRenderableAvatar.not());
        profileAvatarPlaceholder.visibleProperty().bind(hasRenderableAvatar.not());
    }

    /**
     * Priority (highest first): admin > moderator > balance > YouTube > Boosty > none.
     */
    private ProfileRole resolveProfileRole(java.util.Set<String> groups, Player ownPlayer) {
        // Group names are checked in priority order, and the first match wins. For example, a user
        // in both a moderator group and a balance group resolves to MODERATOR. Null group entries
        // are skipped.
        if (groups != null) {
            // ADMIN matches one exact group name (case-insensitive) or any group whose lower-cased
            // name contains "administrator".
            if (groups.stream().anyMatch(g -> g != null
                    && (g.equalsIgnoreCase("gaf_councilor_administration")
                    || g.toLowerCase().contains("administrator")))) {
                return ProfileRole.ADMIN;
            }
            if (groups.stream().anyMatch(g -> g != null && g.toLowerCase().contains("gaf_moderators_global"))) {
                return ProfileRole.MODERATOR;
            }
            if (groups.stream().anyMatch(g -> g != null && g.toLowerCase().contains("gaf_councilor_balance"))) {
                return ProfileRole.BALANCE;
            }
            if (groups.stream().anyMatch(g -> g != null && g.toLowerCase().contains("gaf_councilor_promotion"))) {
                return ProfileRole.YOUTUBE;
            }
        }
        // Without a matching group, an active subscription expiry gives BOOSTY; a missing or past
        // expiry gives NONE.
        String expiry = ownPlayer != null ? ownPlayer.getSubscriptionExpiresAt() : null;
        if (expiry != null && isExpiryActive(expiry)) {
            return ProfileRole.BOOSTY;
        }
        return ProfileRole.NONE;
    }

    /**
     * Without the mask there is nothing to frame.
     */
    private void applyAvatarFrame(ProfileRole role) {
        if (profileAvatarMask == null) {
            return;
        }
        // Turns on the chosen role's pseudo-class and turns off every other frame class, so
        // switching roles never leaves two frames. NONE turns all of them off.
        for (ProfileRole r : FRAME_ROLES) {
            profileAvatarMask.pseudoClassStateChanged(
                    javafx.css.PseudoClass.getPseudoClass(r.pseudoClass), r == role);
        }
    }

    /**
     * Roles with a static key use that key; BOOSTY shows remaining days; everything else shows the
     * no-subscription text.
     */
    private String buildSubscriptionLabel(ProfileRole role, Player ownPlayer) {
        if (role.staticLabelKey != null) {
            return i18n.get(role.staticLabelKey);
        }
        // BOOSTY — days remaining = full days between now and expiry; last partial day counts as 1
        if (role == ProfileRole.BOOSTY && ownPlayer != null
                && ownPlayer.getSubscriptionExpiresAt() != null) {
            // A parse failure, or an expiry that is due or past, gives the no-subscription text
            // rather than an error.
            try {
                long days = remainingSubscriptionDays(
                        ownPlayer.getSubscriptionExpiresAt(), Instant.now());
                if (days <= 0) {
                    return i18n.get("statusBar.subscription.none");
                }
                return i18n.get("statusBar.subscription.boosty", days);
            } catch (Exception e) {
                return i18n.get("statusBar.subscription.none");
            }
        }
        // Reached for NONE, or for BOOSTY without an expiry.
        return i18n.get("statusBar.subscription.none");
    }

    /**
     * Counts whole days until expiry, rounding a partial last day up. For example, 2 days 3 hours
     * gives 3, exactly 2 days gives 2, 5 hours gives 1, and an expiry equal to or before now gives
     * 0.
     */
    static long remainingSubscriptionDays(String expiresAt, Instant now) {
        Instant expiry;
        // Accepts an instant with a zone designator first. A timestamp without an offset is parsed
        // as a local date-time at UTC; if that fails too, the DateTimeParseException propagates to
        // the caller.
        try {
            expiry = Instant.parse(expiresAt);
        } catch (DateTimeParseException ignored) {
            // Without an offset the timestamp is read as UTC.
            expiry = LocalDateTime.parse(expiresAt).toInstant(ZoneOffset.UTC);
        }

        // Positive when the expiry is still ahead of now.
        java.time.Duration remaining = java.time.Duration.between(now, expiry);
        if (remaining.isZero() || remaining.isNegative()) {
            return 0;
        }

        // Leftover time after the whole days decides whether one more day is counted.
        long fullDays = remaining.toDays();
        return remaining.minusDays(fullDays).isZero() ? fullDays : fullDays + 1;
    }

    @Override
    protected void enterLoggedInState() {
        super.enterLoggedInState();
        // All profile row setup runs on the FX thread after the superclass has handled login.
        JavaFxUtil.runLater(() -> {
            profileSidebarContainer.setVisible(true);
            PlayerBean currentPlayer = playerService.getCurrentPlayer();

            // Shows the own user's name and updates when the own user changes; with no user it
            // shows an empty name.
            profileNameLabel.textProperty().bind(Bindings.createStringBinding(() -> {
                var me = userService.getOwnUser();
                return me != null ? me.getUserName() : "";
            }, userService.ownUserProperty()));

            // The avatar comes preferably from the online player entry with the logged-in user id.
            int apiUserId = userService.getUserId();
            // Empty when that user is not online yet, and then the fallback below is used.
            PlayerBean apiPlayer = playerService.getPlayerByIdIfOnline(apiUserId).orElse(null);
            if (apiPlayer != null) {
                bindSidebarAvatarToPlayer(apiPlayer);
            } else {
                // The logged-in user is not in the online player map yet, so the current player is
                // shown for now, if there is one, and a one-shot listener waits for that user id to
                // appear.
                if (currentPlayer != null) {
                    bindSidebarAvatarToPlayer(currentPlayer);
                }
                removeSidebarAvatarPlayerListener();
                // One-shot listener: when the map gains an entry for the logged-in id, the sidebar
                // binds to it and the listener removes itself on the FX thread.
                sidebarAvatarPlayerListener = change -> {
                    // Compares boxed ids with equals, since the map key is an Integer object.
                    if (change.wasAdded() && Integer.valueOf(apiUserId).equals(change.getKey())) {
                        PlayerBean real = change.getValueAdded();
                        JavaFxUtil.runLater(() -> {
                            bindSidebarAvatarToPlayer(real);
                            removeSidebarAvatarPlayerListener();
                        });
                    }
                };
                // Any older listener was removed just above, so at most one is attached at a time.
                JavaFxUtil.addListener(playerService.getPlayersById(), sidebarAvatarPlayerListener);
            }

            // Context menu items follow the same access checks as the profile panel entries.
            moderationReportsMenuItem.setVisible(hasModerationAccess());
            avatarManagementMenuItem.setVisible(hasAvatarManagementAccess());
            if (grantBoostyMenuItem != null) {
                grantBoostyMenuItem.setVisible(hasModerationAccess());
            }

            // Recomputed when the own user or the own player changes; the remaining-days text is
            // not refreshed by time passing alone.
            StringBinding subscriptionBinding = Bindings.createStringBinding(() -> {
                Player ownPlayer = userService.getOwnPlayer();
                var me = userService.getOwnUser();
                java.util.Set<String> groups = me != null && me.getGroups() != null
                        ? me.getGroups() : java.util.Collections.emptySet();
                ProfileRole role = resolveProfileRole(groups, ownPlayer);
                // The frame is applied on a later pulse, outside the binding's computation, with
                // the role resolved in this pass.
                Platform.runLater(() -> applyAvatarFrame(role));
                return buildSubscriptionLabel(role, ownPlayer);
            }, userService.ownUserProperty(), userService.ownPlayerProperty());
            // Binding the label makes the computation run immediately and again on every
            // dependency change, which also refreshes the frame.
            profileStatusLabel.textProperty().bind(subscriptionBinding);

            // Gives the avatar picker the current player, which may be null.
            if (avatarPickerMenuItemController != null) {
                avatarPickerMenuItemController.setObject(currentPlayer);
            }
        });
    }

        /**
         * The expiry is read as a local date-time and compared with the current UTC time. Any
         * parse failure counts as not active, so an unreadable expiry never gives a Boosty frame.
         */
        private static boolean isExpiryActive(String isoExpiry) {
            try {
                LocalDateTime expiry = LocalDateTime.parse(isoExpiry);
                return expiry.isAfter(LocalDateTime.now(ZoneOffset.UTC));
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void applyBackground() {
            // Priority: if background images are enabled and a custom path is set, that path is
            // used. If they are disabled, an empty path is passed. Otherwise the selected section
            // decides.
            WindowPrefs prefs = preferencesService.getPreferences().getMainWindow();
            String path = prefs.getBackgroundImagePath();
            // While background images are turned on, a user-chosen image path wins.
            if (prefs.getBackgroundImageEnabled() && path != null && !path.isEmpty()) {
                setBackgroundImage(path);
                return;
            }
            if (!prefs.getBackgroundImageEnabled()) {
                setBackgroundImage("");
                return;
            }
            // The selected toggle's user data gives the section, so Play sub-buttons count as PLAY
            // here; with no selection the item is null.
            Toggle selected = mainNavigation.getSelectedToggle();
            NavigationItem item = selected == null ? null : (NavigationItem) selected.getUserData();
            // Only the Play section gets the fixed remote image; every other section passes an
            // empty path.
            if (item == NavigationItem.PLAY) {
                setBackgroundImage("https://raw.githubusercontent.com/example-org/patchnotes/master/news.png");
            } else {
                setBackgroundImage("");
            }
        }

        @Override
        protected void syncSidebarDraggerForPlaySurface(NavigationItem item) {
            // Does nothing until the dragger has been injected.
            if (sidebarDragger == null) {
                return;
            }
            String gutterClass = "sidebar-dragger-play-gutter";
            String solidClass = "sidebar-dragger-solid";
            // The dragger carries exactly one of the two classes: the gutter class with the Play
            // surface inline colour, or the solid class with an empty inline colour.
            if (item != null && shouldPaintSidebarGutterWithPlaySurface(item)) {
                mergePlaySurfaceColorIntoInlineStyle(sidebarDragger, buildPlaySurfaceInlineStyle(item));
                // Classes are swapped only when the wanted one is missing, so repeated calls do
                // not add duplicates.
                if (!sidebarDragger.getStyleClass().contains(gutterClass)) {
                    sidebarDragger.getStyleClass().remove(solidClass);
                    sidebarDragger.getStyleClass().add(gutterClass);
                }
            } else {
                mergePlaySurfaceColorIntoInlineStyle(sidebarDragger, "");
                if (!sidebarDragger.getStyleClass().contains(solidClass)) {
                    sidebarDragger.getStyleClass().remove(gutterClass);
                    sidebarDragger.getStyleClass().add(solidClass);
                }
            }
        }

        @Override
        protected void updateVoiceButton(VoiceConnectionState state) {
            if (voiceButton == null) {
                return;
            }
            // Sets a different text colour for each connection state through an inline style; any
            // other state leaves the style as it is.
            switch (state) {
                case CONNECTED -> voiceButton.setStyle("-fx-font-size: 14px; -fx-padding: 0; -fx-text-fill: #44cc44;");
                case CONNECTING, RECONNECTING -> voiceButton.setStyle("-fx-font-size: 14px; -fx-padding: 0; -fx-text-fill: #cccc44;");
                case DISCONNECTED -> voiceButton.setStyle("-fx-font-size: 14px; -fx-padding: 0; -fx-text-fill: #888888;");
                case ERROR -> voiceButton.setStyle("-fx-font-size: 14px; -fx-padding: 0; -fx-text-fill: #cc4444;");
                default -> {
                }
            }
        }

        @Override
        protected void setupVoiceChatPresentation(VoiceChatController voiceChatController) {
            // This skin shows voice in its own window (see onVoiceButtonClicked), so no popup is
            // kept.
            voicePopup = null;
        }

        @Override
        public void onVoiceButtonClicked() {
            if (voiceButton == null) {
                return;
            }
            // The voice button toggles the window: it hides it when it is showing, and otherwise
            // positions and shows it on the next pulse.
            ensureVoiceSettingsWindow();
            if (voiceSettingsStage.isShowing()) {
                voiceSettingsStage.hide();
                return;
            }
            // Positioning runs before show so the window appears in place. The pinned chrome and
            // the preference colours are applied again after showing.
            JavaFxUtil.runLater(() -> {
                positionVoiceSettingsWindow();
                voiceSettingsStage.show();
                applyEtherealVoiceFloatingChrome();
                Scene scene = voiceSettingsStage.getScene();
                if (scene != null && scene.getRoot() != null) {
                    uiService.applyEtherealPreferenceColorsTo(scene.getRoot());
                }
            });
        }

        /** Build the voice settings {@link Stage} once (Ethereal chrome). Reused for each open. */
        private void ensureVoiceSettingsWindow() {
            // The stage, scene and listeners are built once and reused on every open.
            if (voiceSettingsStage != null) {
                return;
            }
            voiceSettingsStage = new Stage();
            installVoiceWindowTaskbarIcons(voiceSettingsStage);
            // A transparent undecorated stage: the panel draws its own chrome, so dragging and
            // edge resizing are handled in code below.
            voiceSettingsStage.initStyle(StageStyle.TRANSPARENT);
            voiceSettingsStage.initModality(Modality.NONE);
            voiceSettingsStage.setResizable(true);
            voiceSettingsStage.setTitle(i18n.get("voice.settings.windowTitle"));

            // Size limits come from the primary screen's visible area minus 24 px, within the
            // fixed limits. For example, a 1920x1040 area gives a 640x900 maximum, and a 1024x600
            // area gives 640x576.
            Rectangle2D vis = Screen.getPrimary().getVisualBounds();
            double maxW = Math.min(ETHEREAL_VOICE_WIN_MAX_W, Math.max(ETHEREAL_VOICE_WIN_MIN_W, vis.getWidth() - 24));
            double maxH = Math.min(ETHEREAL_VOICE_WIN_MAX_H, Math.max(ETHEREAL_VOICE_WIN_MIN_H, vis.getHeight() - 24));
            voiceSettingsStage.setMinWidth(ETHEREAL_VOICE_WIN_MIN_W);
            voiceSettingsStage.setMinHeight(ETHEREAL_VOICE_WIN_MIN_H);
            voiceSettingsStage.setMaxWidth(maxW);
            voiceSettingsStage.setMaxHeight(maxH);

            // Voice preferences supply the pin state, mute and deafen state, and the saved bounds.
            VoicePrefs vp = preferencesService.getPreferences().getVoice();

            // The back button is a single chevron glyph; mnemonic parsing is off so the text is
            // taken literally.
            Button backButton = new Button("\u2039");
            backButton.setMnemonicParsing(false);
            backButton.getStyleClass().add("ethereal-voice-panel-back");
            backButton.setOnAction(this::hideVoiceSettingsWindow);
            Tooltip.install(backButton, new Tooltip(i18n.get("voice.settings.closePanel")));
            etherealVoiceBackButton = backButton;

            // The strip grows to fill the header and acts as the handle for dragging the window.
            HBox titleDragStrip = new HBox();
            etherealVoiceTitleStrip = titleDragStrip;
            titleDragStrip.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(titleDragStrip, Priority.ALWAYS);
            titleDragStrip.getStyleClass().add("ethereal-voice-panel-drag-strip");
            Tooltip.install(titleDragStrip, new Tooltip(i18n.get("voice.settings.panelHeader")));

            // Pin state comes from preferences; pinning keeps the window always on top.
            etherealVoicePinToggle = new ToggleButton();
            etherealVoicePinToggle.setMnemonicParsing(false);
            etherealVoicePinToggle.getStyleClass().add("ethereal-voice-pin-toggle");
            etherealVoicePinGraphic = new Region();
            etherealVoicePinGraphic.getStyleClass().add("ethereal-voice-pin-graphic");
            etherealVoicePinGraphic.setMouseTransparent(true);
            etherealVoicePinToggle.setGraphic(etherealVoicePinGraphic);
            etherealVoicePinToggle.setSelected(vp.isEtherealVoiceWindowAlwaysOnTop());

            etherealVoiceHdrMuteButton = new Button();
            etherealVoiceHdrMuteButton.setMnemonicParsing(false);
            etherealVoiceHdrMuteButton.getStyleClass().add("ethereal-voice-header-tool-button");
            etherealVoiceHdrMuteButton.setPrefWidth(28);
            etherealVoiceHdrMuteButton.setPrefHeight(28);
            // Icons reflect the current mute and deafen state and are replaced by the preference
            // listeners below.
            etherealVoiceHdrMuteButton.setGraphic(VoiceIcons.mic(vp.isSelfMuted(), ETHEREAL_VOICE_HDR_ICON_PX));
            Tooltip.install(etherealVoiceHdrMuteButton, new Tooltip(i18n.get("voice.toolbar.muteTooltip")));
            // Header buttons ask VoiceService to flip the state and start a cooldown only if the
            // request was accepted.
            etherealVoiceHdrMuteButton.setOnAction(e -> toggleMuteFromHeader(vp, e));

            etherealVoiceHdrDeafenButton = new Button();
            etherealVoiceHdrDeafenButton.setMnemonicParsing(false);
            etherealVoiceHdrDeafenButton.getStyleClass().add("ethereal-voice-header-tool-button");
            etherealVoiceHdrDeafenButton.setPrefWidth(28);
            etherealVoiceHdrDeafenButton.setPrefHeight(28);
            etherealVoiceHdrDeafenButton.setGraphic(VoiceIcons.headset(vp.isSelfDeafened(), ETHEREAL_VOICE_HDR_ICON_PX));
            Tooltip.install(etherealVoiceHdrDeafenButton, new Tooltip(i18n.get("voice.toolbar.deafenTooltip")));
            etherealVoiceHdrDeafenButton.setOnAction(e -> toggleDeafenFromHeader(vp, e));

            Button hdrSettingsButton = new Button();
            hdrSettingsButton.setMnemonicParsing(false);
            hdrSettingsButton.getStyleClass().add("ethereal-voice-header-tool-button");
            hdrSettingsButton.setPrefWidth(28);
            hdrSettingsButton.setPrefHeight(28);
            Region hdrSettingsGraphic = new Region();
            hdrSettingsGraphic.getStyleClass().addAll("icon", "settings-icon");
            hdrSettingsButton.setGraphic(hdrSettingsGraphic);
            Tooltip.install(hdrSettingsButton, new Tooltip(i18n.get("voice.toolbar.settingsTooltip")));
            hdrSettingsButton.setOnAction(this::onOpenVoiceSettings);

            // Mute, deafen and settings sit together on the right of the header.
            etherealVoiceHeaderToolbar = new HBox(2, etherealVoiceHdrMuteButton, etherealVoiceHdrDeafenButton, hdrSettingsButton);
            etherealVoiceHeaderToolbar.setAlignment(Pos.CENTER_RIGHT);
            etherealVoiceHeaderToolbar.getStyleClass().add("ethereal-voice-header-tools");

            // Preference changes swap the header icons on the FX thread.
            vp.selfMutedProperty().addListener((obs, ov, nv) -> onMutedChanged(obs, ov, nv));
            vp.selfDeafenedProperty().addListener((obs, ov, nv) -> onDeafenedChanged(obs, ov, nv));
            // Mute and deafen are shown only while the connection state is CONNECTED; the settings
            // button is always shown.
            Runnable refreshEtherealVoiceHdrTools = () -> {
                boolean conn = voiceService.getConnectionState() == VoiceConnectionState.CONNECTED;
                etherealVoiceHdrMuteButton.setVisible(conn);
                etherealVoiceHdrMuteButton.setManaged(conn);
                etherealVoiceHdrDeafenButton.setVisible(conn);
                etherealVoiceHdrDeafenButton.setManaged(conn);
            };
            // Each connection state change re-runs the check on the FX thread.
            voiceService.connectionStateProperty().addListener((obs, ov, nv) -> refreshVoiceHdrToolsOnStateChange(refreshEtherealVoiceHdrTools, obs, ov, nv));
            // Initial check on the next pulse.
            JavaFxUtil.runLater(refreshEtherealVoiceHdrTools);

            // Header order from left to right: back, drag strip, tool buttons, pin.
            HBox header = new HBox(8, backButton, titleDragStrip, etherealVoiceHeaderToolbar, etherealVoicePinToggle);
            etherealVoiceHeader = header;
            header.setAlignment(Pos.CENTER_LEFT);
            header.getStyleClass().add("ethereal-voice-panel-header");

            // One-element pair holding the offset from the pointer to the stage's top-left corner,
            // set on press and reused on each drag.
            final double[] voiceWindowDrag = new double[2];
            titleDragStrip.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> startVoiceWindowDrag(voiceWindowDrag, e));
            titleDragStrip.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> dragVoiceWindow(voiceWindowDrag, e));

            // The floating root holds the header above the shared voice chat view, which grows to
            // fill the rest.
            VBox panelRoot = new VBox(10);
            etherealVoiceFloatingRoot = panelRoot;
            panelRoot.getStyleClass().add("voice-ethereal-window-root");
            panelRoot.setFocusTraversable(false);
            panelRoot.setPadding(new Insets(12, 14, 14, 14));

            // The style class is added only once, so rebuilding the window does not duplicate it.
            if (!voiceChatController.getRoot().getStyleClass().contains("voice-panel-ethereal")) {
                voiceChatController.getRoot().getStyleClass().add("voice-panel-ethereal");
            }
            VBox.setVgrow(voiceChatController.getRoot(), Priority.ALWAYS);
            panelRoot.getChildren().setAll(header, voiceChatController.getRoot());

            // The user list may use all the height, and the view's own toolbar row is hidden
            // because the header has those tools.
            voiceChatController.setVoiceUserListMaxHeight(Double.MAX_VALUE);
            voiceChatController.setVoiceToolbarRowVisible(false);

            // Starts at the minimum size; positionVoiceSettingsWindow sets the real size before
            // each show.
            Scene scene = new Scene(panelRoot, ETHEREAL_VOICE_WIN_MIN_W, ETHEREAL_VOICE_WIN_MIN_H);
            scene.setFill(Color.TRANSPARENT);
            // Registering the scene lets later colour changes reach this window together with the
            // main scene.
            uiService.registerScene(scene);
            uiService.applyEtherealPreferenceColorsTo(panelRoot);
            voiceSettingsStage.setScene(scene);

            voiceSettingsStage.setWidth(ETHEREAL_VOICE_WIN_MIN_W);
            voiceSettingsStage.setHeight(ETHEREAL_VOICE_WIN_MIN_H);
            // Edge resizing is installed after the scene exists, because it also adds filters on
            // the scene.
            installEtherealVoiceWindowEdgeResize(voiceSettingsStage, panelRoot, scene, header);

            // React to the user moving or resizing the window.
            voiceSettingsStage.xProperty().addListener((obs, ov, nv) -> onVoiceWindowXChanged(obs, ov, nv));
            voiceSettingsStage.yProperty().addListener((obs, ov, nv) -> onVoiceWindowYChanged(obs, ov, nv));
            voiceSettingsStage.widthProperty().addListener((obs, ov, nv) -> onVoiceWindowWidthChanged(obs, ov, nv));
            voiceSettingsStage.heightProperty().addListener((obs, ov, nv) -> onVoiceWindowHeightChanged(obs, ov, nv));

            // On hide, the bounds are saved immediately and the voice view's own toolbar row is
            // restored.
            voiceSettingsStage.setOnHidden(e -> onVoiceSettingsWindowHidden(e));

            // Toggling the pin updates the chrome and saves the choice.
            etherealVoicePinToggle.selectedProperty().addListener((obs, ov, nv) -> onVoicePinnedChanged(vp, obs, ov, nv));
            // Applies the saved pin state once at build time.
            applyEtherealVoicePinnedUi(etherealVoicePinToggle.isSelected(), etherealVoiceFloatingRoot, etherealVoiceHeader, etherealVoiceBackButton, etherealVoiceTitleStrip, etherealVoicePinGraphic, etherealVoicePinToggle, etherealVoiceHeaderToolbar);
        }

        /**
         * Copies the main {@link StageHolder} stage's icons; otherwise loads the bundled app icons in several sizes.
         */
        private void installVoiceWindowTaskbarIcons(Stage stage) {
            // Copies the main window's icons when it has any. Failures there are only logged at
            // debug level and the bundled icons are loaded instead.
            try {
                Stage main = StageHolder.getStage();
                if (main != null && !main.getIcons().isEmpty()) {
                    stage.getIcons().setAll(main.getIcons());
                    return;
                }
            } catch (Exception e) {
                log.debug("Could not copy main stage icons for voice window", e);
            }
            // Loads each bundled size that exists and decodes without error; missing or broken
            // sizes are skipped. If none load, the stage keeps its default icons.
            List<Image> icons = new ArrayList<>();
            // Sizes from 16 to 256 px.
            for (int size : new int[] { 16, 32, 48, 64, 128, 256 }) {
                URL u = MainEtherealController.class.getResource("/images/appicons/" + size + ".png");
                if (u != null) {
                    try (InputStream in = u.openStream()) {
                        Image img = new Image(in);
                        // An Image constructed from a stream reports decoding problems through
                        // isError rather than throwing.
                        if (!img.isError()) {
                            icons.add(img);
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
            // Icons are replaced only when at least one loaded.
            if (!icons.isEmpty()) {
                stage.getIcons().setAll(icons);
            }
        }

        /**
         * Before the window is built there is nothing to restyle.
         */
        private void applyEtherealVoiceFloatingChrome() {
            if (etherealVoiceFloatingRoot == null || etherealVoicePinToggle == null) {
                return;
            }
            applyEtherealVoicePinnedUi(etherealVoicePinToggle.isSelected(), etherealVoiceFloatingRoot, etherealVoiceHeader, etherealVoiceBackButton, etherealVoiceTitleStrip, etherealVoicePinGraphic, etherealVoicePinToggle, etherealVoiceHeaderToolbar);
        }


        /**
         * Hover, exit and press are filtered on the panel root. Drag and release are filtered on
         * the whole scene so a resize keeps tracking once the pointer leaves the panel.
         */
        private void installEtherealVoiceWindowEdgeResize(Stage stage, VBox panelRoot, Scene scene, Node header) {
            panelRoot.addEventFilter(MouseEvent.MOUSE_MOVED, e -> updateVoiceWindowCursor(panelRoot, header, scene, e));
            panelRoot.addEventFilter(MouseEvent.MOUSE_EXITED, e -> resetVoiceWindowCursorOnExit(scene, e));
            panelRoot.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> handleVoiceWindowResizePress(panelRoot, header, stage, e));
            scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> handleVoiceWindowResizeDrag(stage, e));
            scene.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> endVoiceWindowResize(scene, e));
        }

        /**
         * Each side is tested against the 8 px band in panel-local coordinates, and corners are
         * checked before sides. For example, with w=300 and h=400, a point at (3, 395) is
         * SOUTH_WEST and (150, 2) is NORTH.
         */
        private static EtherealVoiceResizeEdge resolveEtherealVoiceResizeEdge(double lx, double ly, double w, double h) {
            int m = ETHEREAL_VOICE_RESIZE_MARGIN;
            boolean west = lx < m;
            boolean east = lx >= w - m;
            boolean north = ly < m;
            boolean south = ly >= h - m;
            if (north && west) {
                return EtherealVoiceResizeEdge.NORTH_WEST;
            }
            if (north && east) {
                return EtherealVoiceResizeEdge.NORTH_EAST;
            }
            if (south && west) {
                return EtherealVoiceResizeEdge.SOUTH_WEST;
            }
            if (south && east) {
                return EtherealVoiceResizeEdge.SOUTH_EAST;
            }
            if (north) {
                return EtherealVoiceResizeEdge.NORTH;
            }
            if (south) {
                return EtherealVoiceResizeEdge.SOUTH;
            }
            if (west) {
                return EtherealVoiceResizeEdge.WEST;
            }
            if (east) {
                return EtherealVoiceResizeEdge.EAST;
            }
            return EtherealVoiceResizeEdge.NONE;
        }

        /**
         * Maps each edge to the matching resize cursor; NONE gets the default cursor.
         */
        private static Cursor cursorForEtherealVoiceResizeEdge(EtherealVoiceResizeEdge edge) {
            return switch (edge) {
                case NORTH -> Cursor.N_RESIZE;
                case NORTH_EAST -> Cursor.NE_RESIZE;
                case EAST -> Cursor.E_RESIZE;
                case SOUTH_EAST -> Cursor.SE_RESIZE;
                case SOUTH -> Cursor.S_RESIZE;
                case SOUTH_WEST -> Cursor.SW_RESIZE;
                case WEST -> Cursor.W_RESIZE;
                case NORTH_WEST -> Cursor.NW_RESIZE;
                default -> Cursor.DEFAULT;
            };
        }

        /**
         * Walks up from the node under the pointer and returns true if the header is among its
         * ancestors, so presses on header controls never start a resize.
         */
        private static boolean isPickUnderHeader(MouseEvent e, Node header) {
            Node picked = e.getPickResult().getIntersectedNode();
            Node n = picked;
            while (n != null) {
                if (n == header) {
                    return true;
                }
                n = n.getParent();
            }
            return false;
        }

    private void applyEtherealVoicePinnedUi(boolean pinned, VBox panelRoot, HBox header, Button headerBack,
                                            HBox titleDragStrip, Region pinGraphic,
                                            ToggleButton pinToggle,
                                            HBox voiceHeaderToolbar) {

        // Pinning sets always-on-top on the stage. Before the stage exists only the node styling
        // below applies.
        if (voiceSettingsStage != null) {
            voiceSettingsStage.setAlwaysOnTop(pinned);
        }

        // Opacity is reset to 1 on every call.
        panelRoot.setOpacity(1.0);
        // Pinned adds the pinned style classes and unpinned removes them.
        if (pinned) {
            panelRoot.getStyleClass().add("ethereal-voice-window-pinned");
            header.getStyleClass().add("ethereal-voice-header-pinned-minimal");
        } else {
            panelRoot.getStyleClass().remove("ethereal-voice-window-pinned");
            header.getStyleClass().remove("ethereal-voice-header-pinned-minimal");
        }

        // The back button is shown only while the window is not pinned.
        headerBack.setManaged(!pinned);
        headerBack.setVisible(!pinned);
        // Keep the integrated header visible.
        titleDragStrip.setManaged(true);
        // The drag strip stays in layout in both states so the window can always be moved.
        titleDragStrip.setVisible(true);

        // Keep the header toolbar visible and hide the separate toolbar row.
        if (voiceHeaderToolbar != null) {
            voiceHeaderToolbar.setVisible(true);
            voiceHeaderToolbar.setManaged(true);
        }
        // The chat view's own toolbar row stays hidden while the floating header shows its tools.
        voiceChatController.setVoiceToolbarRowVisible(false);

        // Pinned aligns the header content to the right.
        header.setAlignment(pinned ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);

        // The shared voice view applies its own pinned styling.
        voiceChatController.applyEtherealFloatingPinnedChrome(pinned);

        // The pinned class is removed first and then re-added, so there is at most one instance of
        // it.
        pinGraphic.getStyleClass().remove("pinned");
        if (pinned) {
            pinGraphic.getStyleClass().add("pinned");
        }
        // The tooltip describes the action the pin toggle will perform next.
        pinToggle.setTooltip(new Tooltip(pinned ? i18n.get("voice.settings.unpinTooltip") : i18n.get("voice.settings.pinTooltip")));
    }

    /**
     * Defers persisting the voice window bounds until the user stops moving/resizing (debounced).
     */
    private void schedulePersistEtherealVoiceWindowPosition() {
        // Nothing is saved while the window is hidden, so setting the size and position before
        // show does not overwrite the saved values.
        if (voiceSettingsStage == null || !voiceSettingsStage.isShowing()) {
            return;
        }
        // The 450 ms debounce is created on first use. Every move or resize restarts it, so values
        // are saved once the window stops changing.
        if (etherealVoiceWindowPositionPersistDelay == null) {
            etherealVoiceWindowPositionPersistDelay = new PauseTransition(Duration.millis(450));
            etherealVoiceWindowPositionPersistDelay.setOnFinished(ev -> persistEtherealVoiceWindowPosition());
        }
        // Stopped first so playFromStart restarts the 450 ms wait.
        etherealVoiceWindowPositionPersistDelay.stop();
        etherealVoiceWindowPositionPersistDelay.playFromStart();
    }

    /**
     * Stores the current position and size and saves preferences in the background.
     */
    private void persistEtherealVoiceWindowPosition() {
        if (voiceSettingsStage == null) {
            return;
        }
        VoicePrefs v = preferencesService.getPreferences().getVoice();
        v.setEtherealVoiceWindowX(voiceSettingsStage.getX());
        v.setEtherealVoiceWindowY(voiceSettingsStage.getY());
        v.setEtherealVoiceWindowWidth(voiceSettingsStage.getWidth());
        v.setEtherealVoiceWindowHeight(voiceSettingsStage.getHeight());
        preferencesService.storeInBackground();
    }

    /**
     * Size first, then position, because the position checks need the final width and height.
     */
    private void positionVoiceSettingsWindow() {
        VoicePrefs vp = preferencesService.getPreferences().getVoice();

        Rectangle2D visual = Screen.getPrimary().getVisualBounds();

        // The same screen-derived limits as when the window was built.
        double maxW = Math.min(ETHEREAL_VOICE_WIN_MAX_W, Math.max(ETHEREAL_VOICE_WIN_MIN_W, visual.getWidth() - 24));
        double maxH = Math.min(ETHEREAL_VOICE_WIN_MAX_H, Math.max(ETHEREAL_VOICE_WIN_MIN_H, visual.getHeight() - 24));

        double savedW = vp.getEtherealVoiceWindowWidth();
        double savedH = vp.getEtherealVoiceWindowHeight();
        // A saved size is used only if both values are at least the minimum, and it is then capped
        // to the limits; otherwise the minimum size is used.
        if (savedW >= ETHEREAL_VOICE_WIN_MIN_W && savedH >= ETHEREAL_VOICE_WIN_MIN_H) {
            voiceSettingsStage.setWidth(clamp(savedW, ETHEREAL_VOICE_WIN_MIN_W, maxW));
            voiceSettingsStage.setHeight(clamp(savedH, ETHEREAL_VOICE_WIN_MIN_H, maxH));
        } else {
            voiceSettingsStage.setWidth(clamp(ETHEREAL_VOICE_WIN_MIN_W, ETHEREAL_VOICE_WIN_MIN_W, maxW));
            voiceSettingsStage.setHeight(clamp(ETHEREAL_VOICE_WIN_MIN_H, ETHEREAL_VOICE_WIN_MIN_H, maxH));
        }

        // Read back from the stage, so the position checks use the size it actually accepted.
        double w = voiceSettingsStage.getWidth();
        double h = voiceSettingsStage.getHeight();

        double sx = vp.getEtherealVoiceWindowX();
        double sy = vp.getEtherealVoiceWindowY();
        // A saved position is used only if both coordinates are non-negative and the window's
        // centre falls on some screen's visible area.
        if (sx >= 0 && sy >= 0 && isEtherealVoiceWindowPlacementValid(sx, sy, w, h)) {
            // The window is then clamped into the visible area of the first screen it overlaps.
            Rectangle2D b = visualBoundsForWindow(sx, sy, w, h);
            // The upper limit never drops below the screen's origin, so a window larger than the
            // screen is pinned to its top-left corner.
            double maxX = Math.max(b.getMinX(), b.getMaxX() - w);
            double maxY = Math.max(b.getMinY(), b.getMaxY() - h);
            voiceSettingsStage.setX(clamp(sx, b.getMinX(), maxX));
            voiceSettingsStage.setY(clamp(sy, b.getMinY(), maxY));
            return;
        }

        // Without a usable saved position, the window opens 8 px above the voice button,
        // left-aligned with it.
        Bounds buttonBounds = voiceButton.localToScreen(voiceButton.getBoundsInLocal());
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();

        double x = buttonBounds.getMinX();
        // For example, a button whose top is at 900 with a 280 px window places the window at 612.
        double y = buttonBounds.getMinY() - h - 8;

        // If there is no room above (within 8 px of the primary screen's top), the window goes 8
        // px below the button instead.
        if (y < screen.getMinY() + 8) {
            y = buttonBounds.getMaxY() + 8;
        }
        // Keeps an 8 px margin from both side edges of the primary screen. For example, on a 1920
        // px wide screen a 300 px window at x=1700 moves to 1612.
        if (x + w > screen.getMaxX() - 8) {
            x = screen.getMaxX() - w - 8;
        }
        if (x < screen.getMinX() + 8) {
            x = screen.getMinX() + 8;
        }

        voiceSettingsStage.setX(x);
        voiceSettingsStage.setY(y);
    }

    /**
     * Clamps v into [min, max]. If min is greater than max, min wins; for example clamp(700, 260,
     * 640) gives 640.
     */
    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(v, max));
    }

    /**
     * True when the window's centre lies in any screen's visible area. For example, x=1800 and
     * w=300 on a single 1920 px screen puts the centre at 1950, so the saved position is rejected.
     */
    private static boolean isEtherealVoiceWindowPlacementValid(double x, double y, double w, double h) {
        double cx = x + w / 2;
        double cy = y + h / 2;
        for (Screen s : Screen.getScreens()) {
            if (s.getVisualBounds().contains(cx, cy)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first screen, in Screen.getScreens order, whose visible area intersects the
     * window; if none does, the primary screen is used.
     */
    private static Rectangle2D visualBoundsForWindow(double x, double y, double w, double h) {
        Rectangle2D rect = new Rectangle2D(x, y, w, h);
        for (Screen s : Screen.getScreens()) {
            if (s.getVisualBounds().intersects(rect)) {
                return s.getVisualBounds();
            }
        }
        return Screen.getPrimary().getVisualBounds();
    }

    // --- Ethereal: Play/Replay sections with inline subsection nav ---

    private List<ToggleButton> etherealPlaySubNavButtons() {
        // Play and Replay sub-button lists are built fresh on each call; their order sets the
        // order of the staggered animations.
        return List.of(playCustomButton, playCoopButton);
    }

    private List<ToggleButton> etherealReplaySubNavButtons() {
        return List.of(replayOnlineButton, replayLiveButton, replayLocalButton);
    }

    /**
     * Section open state is read from preferences each time, so preferences are the only record of
     * it.
     */
    private boolean isEtherealPlaySubsectionExpanded() {
        return preferencesService.getPreferences().getMainWindow().getEtherealSidebarPlaySectionExpanded();
    }

    private boolean isEtherealReplaySubsectionExpanded() {
        return preferencesService.getPreferences().getMainWindow().getEtherealSidebarReplaySectionExpanded();
    }

    /**
     * Play / Replay parent rows: each gets a dedicated disclosure button.
     */
    private void installEtherealNavSectionChevrons() {
        // Play and Replay each get a section icon and a chevron button; both chevrons then get
        // their resting angle without animation.
        wrapNavToggleWithDisclosureButton(playButton, "ethereal-play-icon", true);
        wrapNavToggleWithDisclosureButton(replayButton, "ethereal-replays-section-icon", false);
        applyEtherealSectionChevronAngles(false);
    }

    /**
     * Wraps the nav toggle in a row with a separate disclosure {@link Button}: only presses on the
     * small chevron button toggle the section.
     */
    private void wrapNavToggleWithDisclosureButton(ToggleButton navToggle, String iconStyleClass, boolean playSection) {
        // The toggle must be a direct child of the nav container. After a first wrap it is inside
        // a row, so a second call does nothing.
        ObservableList<Node> children = navButtonsContainer.getChildren();
        int idx = children.indexOf(navToggle);
        if (idx < 0) {
            return;
        }
        // The toggle is taken out, wrapped, and the row is put back at the same index so the
        // sidebar order is kept.
        children.remove(navToggle);

        // The toggle fills the row except for the chevron and shows its icon on the left.
        navToggle.setContentDisplay(ContentDisplay.LEFT);
        navToggle.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(navToggle, Priority.ALWAYS);

        Region mainIcon = new Region();
        mainIcon.getStyleClass().addAll("icon", iconStyleClass);
        navToggle.setGraphic(mainIcon);

        // The chevron node is stored per section so the rotation helpers can find it.
        Region chevron = new Region();
        chevron.getStyleClass().add("ethereal-nav-section-chevron");
        if (playSection) {
            playSectionChevron = chevron;
        } else {
            replaySectionChevron = chevron;
        }

        // Only a click on this small button opens or closes the section; clicking the section
        // toggle itself navigates.
        Button disclosure = new Button();
        disclosure.setMnemonicParsing(false);
        // Not focus-traversable, so keyboard focus skips it.
        disclosure.setFocusTraversable(false);
        disclosure.getStyleClass().add("ethereal-nav-disclosure-button");
        disclosure.setGraphic(chevron);
        disclosure.setOnAction(e -> onSectionDisclosureClicked(playSection, e));
        // The disclosure button exists only in expanded mode; on the rail the row holds just the
        // toggle.
        disclosure.managedProperty().bind((ObservableValue<Boolean>) sidebarExpanded);
        disclosure.visibleProperty().bind((ObservableValue<Boolean>) sidebarExpanded);

        HBox row = new HBox(0, navToggle, disclosure);
        row.getStyleClass().add("ethereal-nav-disclosure-row");
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMaxWidth(Double.MAX_VALUE);

        // Inserting the row here keeps the block order that applyEtherealSidebarNavOrder later
        // reads.
        children.add(idx, row);
    }

    /**
     * Open sections point the chevron at 90 degrees and closed ones at 0.
     */
    private void applyEtherealPlaySectionChevron(boolean animate) {
        if (playSectionChevron == null) {
            return;
        }
        double playTarget = isEtherealPlaySubsectionExpanded() ? 90.0 : 0.0;
        // On the rail the chevron is hidden, so the angle is set instantly.
        if (!sidebarExpanded.get()) {
            playSectionChevron.setRotate(playTarget);
            return;
        }
        if (animate) {
            animateChevronTo(playSectionChevron, playTarget);
        } else {
            playSectionChevron.setRotate(playTarget);
        }
    }

    private void applyEtherealReplaySectionChevron(boolean animate) {
        if (replaySectionChevron == null) {
            return;
        }
        double replayTarget = isEtherealReplaySubsectionExpanded() ? 90.0 : 0.0;
        if (!sidebarExpanded.get()) {
            replaySectionChevron.setRotate(replayTarget);
            return;
        }
        if (animate) {
            animateChevronTo(replaySectionChevron, replayTarget);
        } else {
            replaySectionChevron.setRotate(replayTarget);
        }
    }

    /**
     * Applies both section chevrons in one call.
     */
    private void applyEtherealSectionChevronAngles(boolean animate) {
        applyEtherealPlaySectionChevron(animate);
        applyEtherealReplaySectionChevron(animate);
    }

    /**
     * Only the two known chevrons are animated, each with its own 220 ms transition. The previous
     * one is stopped first so quick clicks turn from the current angle.
     */
    private void animateChevronTo(Region chevron, double toAngle) {
        if (chevron == playSectionChevron) {
            if (playSectionChevronRt != null) {
                playSectionChevronRt.stop();
            }
            playSectionChevronRt = new RotateTransition(Duration.millis(220), chevron);
            playSectionChevronRt.setInterpolator(Interpolator.EASE_BOTH);
            playSectionChevronRt.setToAngle(toAngle);
            playSectionChevronRt.play();
        } else if (chevron == replaySectionChevron) {
            if (replaySectionChevronRt != null) {
                replaySectionChevronRt.stop();
            }
            replaySectionChevronRt = new RotateTransition(Duration.millis(220), chevron);
            replaySectionChevronRt.setInterpolator(Interpolator.EASE_BOTH);
            replaySectionChevronRt.setToAngle(toAngle);
            replaySectionChevronRt.play();
        }
    }


    /**
     * The caller passes one section's buttons; containing playCustomButton is what marks it as the
     * Play list.
     */
    private void animateEtherealSubsectionCollapse(List<ToggleButton> buttons) {
        if (buttons.isEmpty()) {
            return;
        }
        // Stopping that section's running timeline means an interrupted expand or collapse never
        // finishes over the new one (a stopped timeline does not run onFinished).
        boolean isPlay = buttons.contains(playCustomButton);
        if (isPlay) {
            if (playSubNavTimeline != null) {
                playSubNavTimeline.stop();
            }
        } else {
            if (replaySubNavTimeline != null) {
                replaySubNavTimeline.stop();
            }
        }
        Timeline timeline = new Timeline();
        // The stagger is reversed so the last button leaves first. For three Replay buttons, their
        // fades end at 240, 210 and 180 ms from top to bottom.
        for (int i = 0; i < buttons.size(); i++) {
            ToggleButton node = buttons.get(i);
            // rev counts from the bottom: 0 for the last button.
            int rev = buttons.size() - 1 - i;
            double delay = rev * 30;
            timeline.getKeyFrames().add(new KeyFrame(Duration.millis(180 + delay),
                    new KeyValue(node.opacityProperty(), 0.0, Interpolator.EASE_IN),
                    new KeyValue(node.translateXProperty(), -16.0, Interpolator.EASE_IN)));
        }
        // Only after the fade are the buttons taken out of layout, with height 0 and translateX
        // reset.
        timeline.setOnFinished(e -> hideCollapsedSubNavButtons(buttons, e));
        if (isPlay) {
            playSubNavTimeline = timeline;
        } else {
            replaySubNavTimeline = timeline;
        }
        timeline.play();
    }

    /**
     * Expanding does nothing on the rail; the saved preference makes the buttons appear at the
     * next sidebar expansion.
     */
    private void animateEtherealSubsectionExpand(List<ToggleButton> buttons) {
        if (buttons.isEmpty() || !sidebarExpanded.get()) {
            return;
        }
        boolean isPlay = buttons.contains(playCustomButton);
        if (isPlay) {
            if (playSubNavTimeline != null) {
                playSubNavTimeline.stop();
            }
        } else {
            if (replaySubNavTimeline != null) {
                replaySubNavTimeline.stop();
            }
        }
        // Buttons return to layout at full 40 px height immediately and then fade and slide in
        // from 16 px left.
        for (ToggleButton b : buttons) {
            b.setManaged(true);
            b.setVisible(true);
            b.setPrefHeight(40);
            b.setOpacity(0.0);
            b.setTranslateX(-16.0);
        }
        Timeline timeline = new Timeline();
        for (int i = 0; i < buttons.size(); i++) {
            ToggleButton node = buttons.get(i);
            // Top-down stagger of 40 ms: with three buttons the fades end at 260, 300 and 340 ms.
            double delay = i * 40;
            timeline.getKeyFrames().add(new KeyFrame(Duration.millis(260 + delay),
                    new KeyValue(node.opacityProperty(), 1.0, Interpolator.EASE_OUT),
                    new KeyValue(node.translateXProperty(), 0.0, Interpolator.EASE_OUT)));
        }
        if (isPlay) {
            playSubNavTimeline = timeline;
        } else {
            replaySubNavTimeline = timeline;
        }
        timeline.play();
    }


    /**
     * The tooltips set in the layout are captured once. Controls that had no tooltip at that
     * moment never get one here.
     */
    private void ensureEtherealSidebarNavTooltipsCached() {
        if (etherealSidebarNavTooltipsCached) {
            return;
        }
        for (Control c : etherealSidebarNavTooltipControls()) {
            Tooltip t = c.getTooltip();
            if (t != null) {
                etherealSidebarNavTooltipByControl.put(c, t);
            }
        }
        etherealSidebarNavTooltipsCached = true;
    }

    /**
     * Lists every sidebar control that may carry a tooltip, skipping any that were not injected.
     */
    private List<Control> etherealSidebarNavTooltipControls() {
        List<Control> list = new ArrayList<>();
        addSidebarNavTooltipControl(list, sidebarToggle);
        addSidebarNavTooltipControl(list, newsButton);
        addSidebarNavTooltipControl(list, chatButton);
        addSidebarNavTooltipControl(list, playButton);
        addSidebarNavTooltipControl(list, playCustomButton);
        addSidebarNavTooltipControl(list, playCoopButton);
        addSidebarNavTooltipControl(list, replayButton);
        addSidebarNavTooltipControl(list, replayOnlineButton);
        addSidebarNavTooltipControl(list, replayLiveButton);
        addSidebarNavTooltipControl(list, replayLocalButton);
        addSidebarNavTooltipControl(list, mapButton);
        addSidebarNavTooltipControl(list, modButton);
        addSidebarNavTooltipControl(list, leaderboardsButton);
        addSidebarNavTooltipControl(list, unitsButton);
        addSidebarNavTooltipControl(list, moderationReportsButton);
        addSidebarNavTooltipControl(list, avatarManagementButton);
        addSidebarNavTooltipControl(list, sidePanelButton);
        addSidebarNavTooltipControl(list, voiceButton);
        addSidebarNavTooltipControl(list, voiceMuteButton);
        addSidebarNavTooltipControl(list, voiceDeafenButton);
        addSidebarNavTooltipControl(list, profileSettingsButton);
        return list;
    }

    /**
     * Leaves out nulls so optional buttons can be listed without checks.
     */
    private static void addSidebarNavTooltipControl(List<Control> list, Control control) {
        if (control != null) {
            list.add(control);
        }
    }

    /**
     * Tooltips are shown only on the collapsed rail, where labels are hidden, and removed when the
     * sidebar is expanded.
     */
    private void applyEtherealSidebarNavTooltipVisibility() {
        ensureEtherealSidebarNavTooltipsCached();
        // Compact means collapsed.
        boolean compact = !sidebarExpanded.get();
        // Restores each captured tooltip, or sets none.
        for (Control c : etherealSidebarNavTooltipByControl.keySet()) {
            c.setTooltip(compact ? etherealSidebarNavTooltipByControl.get(c) : null);
        }
        if (profileSidebarRowTooltip != null) {
            // The profile row is not a Control, so its tooltip is installed on the container directly.
            if (compact) {
                Tooltip.install(profileSidebarContainer, profileSidebarRowTooltip);
            } else {
                Tooltip.uninstall(profileSidebarContainer, profileSidebarRowTooltip);
            }
        }
    }



    /**
     * Expands with no animation, setting every node to its final expanded state. It does nothing
     * in native chat mode or when already expanded.
     */
    private void expandSidebarInstant() {
        if (nativeChatSidebar.isActive()) {
            return;
        }
        // Returning here keeps the width and the sub-button state from being reset when already
        // expanded.
        if (sidebarExpanded.get()) {
            return;
        }

        // Changing the flag first also shows the dragger and the disclosure buttons through their
        // bindings.
        sidebarExpanded.set(true);
        applyCompactAvatarAlignment();
        applyEtherealSidebarNavTooltipVisibility();
        // The width-locked class is removed while widths change and restored at the end.
        leftMenuPane.getStyleClass().remove("width-locked");
        if (!leftMenuPane.getStyleClass().contains("expanded")) {
            leftMenuPane.getStyleClass().add("expanded");
        }

        // Min, pref and max all get the same value, so the sidebar is exactly sidebarExpandedWidth
        // wide.
        leftMenuPane.setPrefWidth(sidebarExpandedWidth);
        leftMenuPane.setMinWidth(sidebarExpandedWidth);
        leftMenuPane.setMaxWidth(sidebarExpandedWidth);

        sidebarToggle.setText(i18n.get("main.menu"));

        // Each sub-button follows its own section's saved state; the Play list decides membership
        // and anything else counts as Replay.
        boolean playSecOpen = isEtherealPlaySubsectionExpanded();
        boolean replaySecOpen = isEtherealReplaySubsectionExpanded();
        List<ToggleButton> playSubButtons = etherealPlaySubNavButtons();

        // Only nodes with the sub-nav style class are touched.
        navButtonsContainer.getChildren().stream()
                .filter(node -> node.getStyleClass().contains("ethereal-sub-nav-button"))
                .forEach(node -> {
                    boolean inPlay = playSubButtons.contains(node);
                    boolean sectionWants = inPlay ? playSecOpen : replaySecOpen;
                    node.setManaged(sectionWants);
                    node.setVisible(sectionWants);
                    node.setOpacity(sectionWants ? 1.0 : 0.0);
                    node.setTranslateX(0.0);
                    if (node instanceof Region r) {
                        r.setPrefHeight(sectionWants ? 40 : 0);
                    }
                });

        // The brand label gets at least 140 px. For example, a preferred width of 96 gives 140 and
        // 180 gives 180; a non-positive preferred width also gives 140.
        double rawBrandPref = brandLabel.prefWidth(-1.0);
        // 140 px is the fallback when the preferred width is not positive.
        double brandTargetWidth = Math.max(rawBrandPref > 0 ? rawBrandPref : 140.0, 140.0);
        brandLabel.setMaxWidth(brandTargetWidth);
        brandLabel.setOpacity(1.0);

        // Name, status and voice controls return fully visible without fading.
        profileInfoContainer.setManaged(true);
        profileInfoContainer.setVisible(true);
        profileInfoContainer.setOpacity(1.0);
        profileInfoContainer.setTranslateX(0.0);

        voiceControlsContainer.setManaged(true);
        voiceControlsContainer.setVisible(true);
        voiceControlsContainer.setOpacity(1.0);
        applyEtherealSectionChevronAngles(false);

        // The clip is re-applied in case the node lost it; it keeps its bindings to the sidebar's
        // size.
        ensureSidebarContentClip();
        if (!leftMenuPane.getStyleClass().contains("width-locked")) {
            leftMenuPane.getStyleClass().add("width-locked");
        }

    }


    /**
     * The clip is created once and bound to the sidebar's width and height, so it follows the
     * width animation.
     */
    private void ensureSidebarContentClip() {
        if (sidebarAnimationClip == null) {
            sidebarAnimationClip = new Rectangle();
            sidebarAnimationClip.widthProperty().bind(leftMenuPane.widthProperty());
            sidebarAnimationClip.heightProperty().bind(leftMenuPane.heightProperty());
        }
        leftMenuPane.setClip(sidebarAnimationClip);
    }

    /**
     * Animated expand or collapse over 300 ms. It does nothing in native chat mode or while a
     * toggle is already running.
     */
    public void onToggleSidebar() {
        if (nativeChatSidebar.isActive()) {
            return;
        }
        // The flag set here is cleared by onSidebarToggleFinished, or by collapseSidebarInstant if
        // it interrupts.
        if (animating) return;
        animating = true;

        // The flag is flipped at the start, so bindings (dragger, disclosure buttons) and the
        // tooltips switch before the animation runs.
        boolean opening = !sidebarExpanded.get();
        sidebarExpanded.set(opening);
        applyCompactAvatarAlignment();
        applyEtherealSidebarNavTooltipVisibility();
        // Remove width lock while the width animates
        leftMenuPane.getStyleClass().remove("width-locked");

        // The clip keeps sidebar content inside the moving edge.
        ensureSidebarContentClip();

        // Get sub-nav buttons
        List<Node> subButtons = navButtonsContainer.getChildren().stream()
                .filter(n -> n.getStyleClass().contains("ethereal-sub-nav-button"))
                .toList();

        // Only sections saved as open animate their sub-buttons in.
        boolean playSecOpen = isEtherealPlaySubsectionExpanded();
        boolean replaySecOpen = isEtherealReplaySubsectionExpanded();

        // Play sub-buttons come before Replay ones, which sets the stagger order.
        List<Node> subButtonsToAnimateOpen = new ArrayList<>();
        if (opening && playSecOpen) {
            subButtonsToAnimateOpen.addAll(etherealPlaySubNavButtons());
        }
        if (opening && replaySecOpen) {
            subButtonsToAnimateOpen.addAll(etherealReplaySubNavButtons());
        }

        // Set initial states for opening animation
        if (opening) {
            // Expanding first sets every node to its starting point: open-section sub-buttons in
            // layout but invisible, 20 px left and 0 height; closed-section ones out of layout.
            if (!leftMenuPane.getStyleClass().contains("expanded")) {
                leftMenuPane.getStyleClass().add("expanded");
            }
            sidebarToggle.setText(i18n.get("main.menu"));
            List<ToggleButton> playSubButtons = etherealPlaySubNavButtons();
            // Each sub-button's section is looked up the same way as in expandSidebarInstant.
            for (Node sub : subButtons) {
                boolean inPlay = playSubButtons.contains(sub);
                boolean sectionWants = inPlay ? playSecOpen : replaySecOpen;
                if (sectionWants) {
                    sub.setManaged(true);
                    sub.setVisible(true);
                    sub.setOpacity(0.0);
                    sub.setTranslateX(-20.0);
                    if (sub instanceof Region r) {
                        r.setPrefHeight(0.0);
                    }
                } else {
                    // Sub-buttons of collapsed sections stay out of layout
                    sub.setManaged(false);
                    sub.setVisible(false);
                    sub.setOpacity(0.0);
                    sub.setTranslateX(0.0);
                    if (sub instanceof Region r) {
                        r.setPrefHeight(0.0);
                    }
                }
            }
            applyEtherealSectionChevronAngles(false);
            // Brand, profile info and voice controls start hidden and are animated in by the
            // timeline.
            brandLabel.setOpacity(0.0);
            brandLabel.setMaxWidth(0.0);
            profileInfoContainer.setManaged(true);
            profileInfoContainer.setVisible(true);
            profileInfoContainer.setOpacity(0.0);
            profileInfoContainer.setTranslateX(-10.0);
            voiceControlsContainer.setManaged(true);
            voiceControlsContainer.setVisible(true);
            voiceControlsContainer.setOpacity(0.0);
        } else {
            // The toggle's text is cleared at the start of a collapse so it does not overflow the
            // narrowing rail.
            sidebarToggle.setText("");
        }

        // Target width is the user width when expanding and the fixed 60 px rail when collapsing.
        double targetWidth = opening ? sidebarExpandedWidth : 60.0;
        // prefWidth computes label intrinsic width for the animation target
        double brandTargetWidth = opening ? Math.max(brandLabel.prefWidth(-1), 140.0) : 0.0;

        // One timeline is reused: stopping it and clearing its frames prevents an interrupted run
        // from leaving old key frames behind.
        if (sidebarToggleTimeline == null) {
            sidebarToggleTimeline = new Timeline();
        } else {
            sidebarToggleTimeline.stop();
            sidebarToggleTimeline.getKeyFrames().clear();
        }
        Timeline timeline = sidebarToggleTimeline;

        // Width, the profile and voice fades and the brand label all reach their targets together
        // at 300 ms.
        List<KeyValue> keyValues = new ArrayList<>();

        // Add base keyframe for width
        keyValues.add(new KeyValue(leftMenuPane.prefWidthProperty(), targetWidth));
        // Min, pref and max move together so layout cannot give the sidebar a different width
        // during the animation.
        keyValues.add(new KeyValue(leftMenuPane.minWidthProperty(), targetWidth));
        keyValues.add(new KeyValue(leftMenuPane.maxWidthProperty(), targetWidth));

        // Fade and slide the profile info and voice controls
        keyValues.add(new KeyValue(profileInfoContainer.opacityProperty(), opening ? 1.0 : 0.0));
        keyValues.add(new KeyValue(profileInfoContainer.translateXProperty(), opening ? 0.0 : -10.0));
        keyValues.add(new KeyValue(voiceControlsContainer.opacityProperty(), opening ? 1.0 : 0.0));

        // Use maxWidth traversal + opacity fade so text is smoothly hidden as it retracts
        keyValues.add(new KeyValue(brandLabel.maxWidthProperty(), brandTargetWidth, javafx.animation.Interpolator.EASE_BOTH));
        keyValues.add(new KeyValue(brandLabel.opacityProperty(), opening ? 1.0 : 0.0, javafx.animation.Interpolator.EASE_BOTH));

        // Sync horizontal movement of sub-sidebar if it's docked (Same easing as main sidebar)
        if (sidePanelOpen.get() && !subSidebarPane.getChildren().isEmpty()) {
            // A docked open panel slides with the sidebar edge to targetWidth + 10, the same
            // offset repositionSidePanel uses.
            Node container = subSidebarPane.getChildren().get(0);
            WindowPrefs wp = preferencesService.getPreferences().getMainWindow();
            // Whether the panel is docked is read from the preference for the current mode.
            boolean isDocked = currentSidePanelMode == SidePanelMode.PROFILE ? wp.getProfilePanelDocked() : wp.getOptionsPanelDocked();

            if (isDocked) {
                // Moving the panel on the same timeline keeps it in step with the sidebar edge.
                keyValues.add(new KeyValue(container.translateXProperty(), targetWidth + 10.0));
            }
        }

        // Base frame for all properties at 300 ms.
        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(300), keyValues.toArray(new KeyValue[0])));

        // Staggered sub-item animation
        if (opening) {
            // Expand from collapsed to visible
            for (int i = 0; i < subButtonsToAnimateOpen.size(); i++) {
                // Opening sub-buttons finish one after another, 40 ms apart, starting at 300 ms;
                // for example the second ends at 340 ms.
                Node sub = subButtonsToAnimateOpen.get(i);
                // The delay is measured from the 300 ms base frame.
                double delay = i * 40; // Stagger: each item delayed by index * 40ms
                timeline.getKeyFrames().add(new KeyFrame(Duration.millis(300 + delay),
                        new KeyValue(sub.opacityProperty(), 1.0),
                        new KeyValue(sub.translateXProperty(), 0.0),
                        new KeyValue(((Region) sub).prefHeightProperty(), 40.0)));
            }
        } else {
            // Collapse all sub-items, sliding them to the left
            for (int i = 0; i < subButtons.size(); i++) {
                // On collapse every sub-button, whatever its section, fades, slides left and
                // shrinks to 0 height together.
                Node sub = subButtons.get(i);
                // No stagger on collapse - all items collapse together at same time
                timeline.getKeyFrames().add(new KeyFrame(Duration.millis(300),
                        new KeyValue(sub.opacityProperty(), 0.0),
                        new KeyValue(sub.translateXProperty(), -20.0),
                        new KeyValue(((Region) sub).prefHeightProperty(), 0.0)));
            }
        }

        // Out-of-layout cleanup and the lock reset happen in onSidebarToggleFinished.
        timeline.setOnFinished(e -> onSidebarToggleFinished(opening, subButtons, e));
        timeline.play();
    }

    /**
     * Snap ethereal sidebar to collapsed width with no transitions or timeline.
     */
    private void collapseSidebarInstant() {
        // Stopping the timeline means its onFinished never runs, so the state it would have reset
        // is reset here.
        if (sidebarToggleTimeline != null) {
            sidebarToggleTimeline.stop();
        }
        // Cleared explicitly because the stopped timeline will not clear it.
        animating = false;
        sidebarExpanded.set(false);
        leftMenuPane.getStyleClass().remove("expanded");
        if (!leftMenuPane.getStyleClass().contains("width-locked")) {
            leftMenuPane.getStyleClass().add("width-locked");
        }
        // Snaps min, pref and max to the 60 px rail.
        leftMenuPane.setMinWidth(60.0);
        leftMenuPane.setPrefWidth(60.0);
        leftMenuPane.setMaxWidth(60.0);
        sidebarToggle.setText("");
        brandLabel.setMaxWidth(0.0);
        brandLabel.setOpacity(0.0);
        // All sub-buttons leave layout regardless of their saved section state; the saved state is
        // used again on the next expansion.
        for (Node sub : navButtonsContainer.getChildren()) {
            if (!sub.getStyleClass().contains("ethereal-sub-nav-button")) {
                continue;
            }
            sub.setManaged(false);
            sub.setVisible(false);
            sub.setOpacity(0.0);
            sub.setTranslateX(0.0);
            if (sub instanceof Region r) {
                r.setPrefHeight(0.0);
            }
        }
        profileInfoContainer.setManaged(false);
        profileInfoContainer.setVisible(false);
        voiceControlsContainer.setManaged(false);
        voiceControlsContainer.setVisible(false);
        applyCompactAvatarAlignment();
        applyEtherealSidebarNavTooltipVisibility();
        applyEtherealSectionChevronAngles(false);
        ensureSidebarContentClip();
    }

    /**
     * Shifts the profile avatar 5px left while the sidebar is collapsed.
     */
    private void applyCompactAvatarAlignment() {
        // The -5 px nudge applies only while collapsed; expanded resets it to 0.
        if (profileAvatarContainer != null) {
            profileAvatarContainer.setTranslateX(sidebarExpanded.get() ? 0.0 : -5.0);
        }
    }

    /**
     * Event bus handler: colour preference changes restyle the main scene, registered scenes and
     * owned popups.
     */
    @Subscribe
    public void onEtherealPreferenceColorsChanged(EtherealPreferenceColorsChangedEvent event) {
        updateEtherealStyles();
    }

    /**
     * Scene root and mainRoot are both passed so colours apply even before the scene is set.
     */
    private void updateEtherealStyles() {
        Scene scene = mainRoot.getScene();
        Node sceneRoot = scene != null ? scene.getRoot() : null;
        // Registered scenes, including the voice window's, get the same colours.
        uiService.applyEtherealPreferenceColorsToRegisteredScenesAnd(sceneRoot, mainRoot);
        applyEtherealColorsToPopupsOwnedByMainWindow();
        applyBackgroundOpacityStyle();
    }

    /**
     * Popups are restyled when they show, on the next pulse so their content exists.
     */
    private void installEtherealPopupColorHooks() {
        if (profileContextMenu != null) {
            profileContextMenu.setOnShowing(this::onProfileContextMenuShowing);
        }
        if (navigationDropdown != null) {
            // The navigation dropdown is restyled after it has been shown.
            navigationDropdown.setOnShown(e -> JavaFxUtil.runLater(this::applyEtherealColorsToPopupsOwnedByMainWindow));
        }
    }

    /**
     * With no scene yet the owner is null, and the call is left to UiService.
     */
    private void applyEtherealColorsToPopupsOwnedByMainWindow() {
        Scene mainScene = mainRoot.getScene();
        Window owner = mainScene != null ? mainScene.getWindow() : null;
        uiService.applyEtherealPreferenceColorsToPopupsOwnedBy(owner);
    }

    /**
     * Returns an empty map until Play and Replay have been wrapped into HBox rows, and callers
     * treat that as not ready.
     */
    private Map<EtherealSidebarNavBlock, List<Node>> buildEtherealSidebarBlockNodeMap() {
        if (!(playButton.getParent() instanceof HBox playRow && replayButton.getParent() instanceof HBox replayRow)) {
            return Map.of();
        }
        // Each block is its root node plus, for Play and Replay, their sub-buttons, so a whole
        // section moves as one block.
        Map<EtherealSidebarNavBlock, List<Node>> m = new EnumMap<>(EtherealSidebarNavBlock.class);
        m.put(EtherealSidebarNavBlock.NEWS, List.of(newsButton));
        m.put(EtherealSidebarNavBlock.CHAT, List.of(chatButton));
        // The first node of each list is the row; reorder code treats index 0 as the block header.
        m.put(EtherealSidebarNavBlock.PLAY, List.of(playRow, playCustomButton, playCoopButton));
        m.put(EtherealSidebarNavBlock.REPLAY, List.of(replayRow, replayOnlineButton, replayLiveButton, replayLocalButton));
        m.put(EtherealSidebarNavBlock.MAP, List.of(mapButton));
        m.put(EtherealSidebarNavBlock.MOD, List.of(modButton));
        m.put(EtherealSidebarNavBlock.LEADERBOARD, List.of(leaderboardsButton));
        m.put(EtherealSidebarNavBlock.CHANGELOG, List.of(changelogButton));
        m.put(EtherealSidebarNavBlock.UNITS, List.of(unitsButton));
        m.put(EtherealSidebarNavBlock.MODERATION_REPORTS, List.of(moderationReportsButton));
        m.put(EtherealSidebarNavBlock.AVATAR_MANAGEMENT, List.of(avatarManagementButton));
        return m;
    }

    /**
     * Cleans the saved order: unknown names are dropped, duplicates keep their first position, and
     * any missing blocks are appended in default order. For example, CHAT, an unknown name, CHAT,
     * NEWS gives CHAT, NEWS and then the remaining defaults.
     */
    private List<EtherealSidebarNavBlock> resolveEtherealSidebarNavOrderFromPrefs() {
        var raw = preferencesService.getPreferences().getMainWindow().getEtherealSidebarNavBlockOrder();
        // A missing or empty saved list gives the default order.
        if (raw == null || raw.isEmpty()) {
            return new ArrayList<>(EtherealSidebarNavBlock.defaultOrder());
        }
        List<EtherealSidebarNavBlock> parsed = new ArrayList<>();
        // Unknown names, such as blocks no longer defined, are skipped.
        for (String s : raw) {
            try {
                parsed.add(EtherealSidebarNavBlock.valueOf(s));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // seen.add fails on repeats, so removeIf drops every later duplicate.
        Set<EtherealSidebarNavBlock> seen = EnumSet.noneOf(EtherealSidebarNavBlock.class);
        parsed.removeIf(b -> !seen.add(b));
        // Appending missing blocks means every defined block appears exactly once.
        for (EtherealSidebarNavBlock b : EtherealSidebarNavBlock.defaultOrder()) {
            if (!seen.contains(b)) {
                parsed.add(b);
            }
        }
        return parsed;
    }

    /**
     * Applies the cleaned saved order at startup.
     */
    private void applyPersistedEtherealSidebarNavOrder() {
        applyEtherealSidebarNavOrder(resolveEtherealSidebarNavOrderFromPrefs());
    }

    /**
     * Rebuilds navButtonsContainer to match the given order and refreshes the two parallel lists
     * that reorder indices point into.
     */
    private void applyEtherealSidebarNavOrder(List<EtherealSidebarNavBlock> order) {
        Map<EtherealSidebarNavBlock, List<Node>> map = buildEtherealSidebarBlockNodeMap();
        // Before the rows exist nothing is rebuilt.
        if (map.isEmpty()) {
            return;
        }
        var ch = navButtonsContainer.getChildren();
        // The drop line is removed explicitly before clearing; it is added back at the end below.
        if (etherealSidebarReorderDropLine != null) {
            ch.remove(etherealSidebarReorderDropLine);
        }
        // Clearing and re-adding keeps each node's identity, so handlers and bindings on it
        // survive.
        ch.clear();
        List<List<Node>> newBlocks = new ArrayList<>();
        List<EtherealSidebarNavBlock> newIds = new ArrayList<>();
        // Ids without nodes are skipped, keeping both lists in the same index order.
        for (EtherealSidebarNavBlock id : order) {
            List<Node> nodes = map.get(id);
            if (nodes != null) {
                ch.addAll(nodes);
                newBlocks.add(nodes);
                newIds.add(id);
            }
        }
        // Immutable copies, so gesture code reading them can never change the order by mistake.
        etherealSidebarNavBlocks = List.copyOf(newBlocks);
        etherealSidebarNavBlockIds = List.copyOf(newIds);
        // The drop line goes back as the last child, hidden.
        ensureEtherealSidebarReorderDropLine();
        etherealSidebarReorderDropLine.setVisible(false);
    }

    /**
     * Saves the block order as enum names into preferences and stores them in the background.
     */
    private void persistEtherealSidebarNavOrder() {
        List<String> names = etherealSidebarNavBlockIds.stream()
                .map(Enum::name)
                .collect(Collectors.toList());
        preferencesService.getPreferences().getMainWindow().getEtherealSidebarNavBlockOrder().setAll(names);
        preferencesService.storeInBackground();
    }

    /**
     * Every section toggle and every sub-button can start a drag; a sub-button drags the block of
     * the section it belongs to.
     */
    private void installEtherealSidebarReorderGestures() {
        List<ToggleButton> handles = new ArrayList<>();
        handles.add(newsButton);
        handles.add(chatButton);
        handles.add(playButton);
        handles.add(replayButton);
        handles.add(mapButton);
        handles.add(modButton);
        handles.add(leaderboardsButton);
        handles.add(changelogButton);
        handles.add(unitsButton);
        handles.add(moderationReportsButton);
        handles.add(avatarManagementButton);
        handles.addAll(etherealPlaySubNavButtons());
        handles.addAll(etherealReplaySubNavButtons());
        for (ToggleButton tb : handles) {
            installEtherealSidebarReorderOnToggle(tb);
        }
        // The drop line must exist and the scene release must be hooked before the first drag.
        ensureEtherealSidebarReorderDropLine();
        hookEtherealSidebarReorderSceneRelease();
    }

    /**
     * Created once and added to the nav container only if it is not already there.
     */
    private void ensureEtherealSidebarReorderDropLine() {
        if (etherealSidebarReorderDropLine == null) {
            Region line = new Region();
            line.setMouseTransparent(true);
            // Unmanaged, so it never pushes the buttons around and is positioned by hand through
            // layoutX and layoutY.
            line.setManaged(false);
            line.setVisible(false);
            line.getStyleClass().add("ethereal-sidebar-reorder-drop-line");
            // 12 px narrower than the column and 4 px tall.
            line.prefWidthProperty().bind(navButtonsContainer.widthProperty().subtract(12));
            line.setPrefHeight(4);
            line.setMinHeight(4);
            line.setMaxHeight(4);
            etherealSidebarReorderDropLine = line;
        }
        if (!navButtonsContainer.getChildren().contains(etherealSidebarReorderDropLine)) {
            navButtonsContainer.getChildren().add(etherealSidebarReorderDropLine);
        }
    }

    private void hideEtherealSidebarReorderDropLine() {
        if (etherealSidebarReorderDropLine != null) {
            etherealSidebarReorderDropLine.setVisible(false);
        }
    }

    private void etherealSidebarReorderStopSlotShiftAnimation() {
        if (etherealSidebarReorderSlotShiftAnimation != null) {
            etherealSidebarReorderSlotShiftAnimation.stop();
            etherealSidebarReorderSlotShiftAnimation = null;
        }
    }

    /**
     * Height of the block's visible extent in its parent, counting only managed nodes. With none
     * managed it falls back to 28 px, and the result is never below 12 px.
     */
    private double etherealSidebarReorderMeasureDraggedBlockHeight(int blockIndex) {
        var block = etherealSidebarNavBlocks.get(blockIndex);
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (var n : block) {
            // Sub-buttons taken out of layout do not add to the height.
            if (!n.isManaged()) {
                continue;
            }
            var b = n.getBoundsInParent();
            minY = Math.min(minY, b.getMinY());
            maxY = Math.max(maxY, b.getMaxY());
        }
        // No managed node leaves the bounds at infinity, so the fallback is used.
        if (minY == Double.POSITIVE_INFINITY) {
            return 28.0;
        }
        return Math.max(12.0, maxY - minY);
    }

    /**
     * Animates sibling blocks so the vacant slot follows the drop gap.
     */
    private void updateEtherealSidebarReorderSlotShiftsForCurrentInsert(int from, int insert) {
        // Works only during an active drag from a valid block.
        if (from < 0 || !etherealSidebarReorderDragging) {
            return;
        }
        int n = etherealSidebarNavBlocks.size();
        // The insert is clamped to n - 1; it counts positions among the other n - 1 blocks.
        insert = Math.max(0, Math.min(insert, n - 1));
        // The same slot as last time means no new animation.
        if (insert == etherealSidebarReorderLastSlotInsert) {
            return;
        }
        etherealSidebarReorderStopSlotShiftAnimation();
        etherealSidebarReorderLastSlotInsert = insert;
        double H = etherealSidebarReorderDragBlockHeight;
        Timeline shiftTimeline = new Timeline();
        // Blocks between the gap and the slot move by the dragged block's height H. For example,
        // dragging block 1 to slot 3 moves blocks 2 and 3 up by H, and dragging block 3 to slot 1
        // moves blocks 1 and 2 down by H. All others return to 0.
        for (int b = 0; b < n; b++) {
            if (b == from) {
                continue;
            }
            double target = 0;
            if (insert < from) {
                if (b >= insert && b < from) {
                    target = H;
                }
            } else if (insert > from) {
                if (b > from && b <= insert) {
                    target = -H;
                }
            }
            // Nodes that are neither managed nor visible (hidden sub-buttons) are not animated.
            for (Node node : etherealSidebarNavBlocks.get(b)) {
                if (!node.isManaged() && !node.isVisible()) {
                    continue;
                }
                shiftTimeline.getKeyFrames().add(new KeyFrame(
                        Duration.millis(120),
                        new KeyValue(node.translateYProperty(), target, javafx.animation.Interpolator.EASE_OUT)));
            }
        }
        etherealSidebarReorderSlotShiftAnimation = shiftTimeline;
        shiftTimeline.play();
    }



	/**
	 * Places the 4 px line in the gap the pointer targets, measured from the header bounds of the
	 * other blocks.
	 */
	private void updateEtherealSidebarReorderDropLine(int insert, int excludeFrom) {
		if (etherealSidebarReorderDropLine == null || !etherealSidebarReorderDragging) {
			return;
		}
		ensureEtherealSidebarReorderDropLine();
		// The dragged block is left out, so the insert index counts among the remaining blocks, as
		// in computeEtherealSidebarInsertIndexFromSceneY.
		List<Integer> idxs = new ArrayList<>();
		for (int i = 0; i < etherealSidebarNavBlocks.size(); i++) {
			if (i != excludeFrom) {
				idxs.add(i);
			}
		}
		if (idxs.isEmpty()) {
			hideEtherealSidebarReorderDropLine();
			return;
		}
		// insert == size means after the last block.
		insert = Math.max(0, Math.min(insert, idxs.size()));
		// The line is centred on the computed y.
		double halfLine = etherealSidebarReorderDropLine.getPrefHeight() / 2.0;
		double lineX = 6.0;
		double lineY;
		// Slot 0 is 5 px above the first header, the last slot 5 px below the last header, and any
		// other slot is halfway between the two neighbouring headers.
		if (insert == 0) {
			Bounds hb = etherealSidebarNavBlockHeaderBoundsInNav(idxs.get(0));
			lineY = hb.getMinY() - 5.0 - halfLine;
		} else if (insert >= idxs.size()) {
			Bounds hb = etherealSidebarNavBlockHeaderBoundsInNav(idxs.get(idxs.size() - 1));
			lineY = hb.getMaxY() + 5.0 - halfLine;
		} else {
			Bounds prev = etherealSidebarNavBlockHeaderBoundsInNav(idxs.get(insert - 1));
			Bounds next = etherealSidebarNavBlockHeaderBoundsInNav(idxs.get(insert));
			lineY = (prev.getMaxY() + next.getMinY()) / 2.0 - halfLine;
		}
		etherealSidebarReorderDropLine.setLayoutX(lineX);
		// Clamped so the line never goes above the container's top.
		etherealSidebarReorderDropLine.setLayoutY(Math.max(0, lineY));
		// toFront moves the line to the end of the child list so it is drawn above the blocks;
		// being unmanaged, it does not change layout.
		etherealSidebarReorderDropLine.toFront();
		etherealSidebarReorderDropLine.setVisible(true);
	}

	/** Header row bounds in its parent's coordinates. */
	private Bounds etherealSidebarNavBlockHeaderBoundsInNav(int blockIndex) {
		// Index 0 of each block is its header (the button, or the row for Play and Replay); its
		// parent is the nav container, the same parent as the drop line.
		Node h = etherealSidebarNavBlocks.get(blockIndex).get(0);
		return h.getBoundsInParent();
	}

	/** Nodes that lift while dragging (whole block, or header only for play/replay). */
	private List<Node> etherealSidebarReorderDragVisualNodes(int blockIndex) {
		// Play and Replay lift only their header row, since their sub-buttons are hidden during
		// the drag; other blocks lift everything they hold.
		List<Node> block = etherealSidebarNavBlocks.get(blockIndex);
		EtherealSidebarNavBlock id = etherealSidebarNavBlockIds.get(blockIndex);
		if (id == EtherealSidebarNavBlock.PLAY || id == EtherealSidebarNavBlock.REPLAY) {
			return List.of(block.get(0));
		}
		return block;
	}

	/**
	 * Hides expanded Play/Replay sub-buttons for the duration of a drag so the column height
	 * does not change mid-gesture.
	 */
	private void etherealSidebarReorderHidePlayReplaySubsForDragIfNeeded() {
		// Called once when the drag threshold is passed; the flags remember which section to
		// restore.
		EtherealSidebarNavBlock bid = etherealSidebarNavBlockIds.get(etherealSidebarReorderFromIndex);
		if (bid == EtherealSidebarNavBlock.PLAY) {
			etherealSidebarReorderHidPlaySubsForDrag = true;
			for (Node node : etherealPlaySubNavButtons()) {
				node.setManaged(false);
				node.setVisible(false);
				node.setOpacity(0);
				node.setTranslateX(0);
				if (node instanceof Region region) {
					region.setPrefHeight(0);
				}
			}
		} else if (bid == EtherealSidebarNavBlock.REPLAY) {
			etherealSidebarReorderHidReplaySubsForDrag = true;
			for (Node node : etherealReplaySubNavButtons()) {
				node.setManaged(false);
				node.setVisible(false);
				node.setOpacity(0);
				node.setTranslateX(0);
				if (node instanceof Region region) {
					region.setPrefHeight(0);
				}
			}
		}
	}

	/**
	 * Runs on every gesture end; each section is restored only if this drag hid it.
	 */
	private void etherealSidebarReorderRestorePlayReplaySubsAfterDragIfNeeded() {
		if (etherealSidebarReorderHidPlaySubsForDrag) {
			etherealSidebarReorderHidPlaySubsForDrag = false;
			restoreEtherealPlaySubNavButtonsAfterReorderDrag();
		}
		if (etherealSidebarReorderHidReplaySubsForDrag) {
			etherealSidebarReorderHidReplaySubsForDrag = false;
			restoreEtherealReplaySubNavButtonsAfterReorderDrag();
		}
	}

	/**
	 * Sub-buttons come back only if their section is saved as open and the sidebar is expanded;
	 * otherwise they stay out of layout.
	 */
	private void restoreEtherealPlaySubNavButtonsAfterReorderDrag() {
		boolean want = isEtherealPlaySubsectionExpanded() && sidebarExpanded.get();
		for (Node node : etherealPlaySubNavButtons()) {
			if (want) {
				node.setManaged(true);
				node.setVisible(true);
				node.setOpacity(1);
				node.setTranslateX(0);
				if (node instanceof Region region) {
					region.setPrefHeight(40);
				}
			} else {
				node.setManaged(false);
				node.setVisible(false);
				node.setOpacity(0);
				node.setTranslateX(0);
				if (node instanceof Region region) {
					region.setPrefHeight(0);
				}
			}
		}
	}

	private void restoreEtherealReplaySubNavButtonsAfterReorderDrag() {
		boolean want = isEtherealReplaySubsectionExpanded() && sidebarExpanded.get();
		for (Node node : etherealReplaySubNavButtons()) {
			if (want) {
				node.setManaged(true);
				node.setVisible(true);
				node.setOpacity(1);
				node.setTranslateX(0);
				if (node instanceof Region region) {
					region.setPrefHeight(40);
				}
			} else {
				node.setManaged(false);
				node.setVisible(false);
				node.setOpacity(0);
				node.setTranslateX(0);
				if (node instanceof Region region) {
					region.setPrefHeight(0);
				}
			}
		}
	}

	/**
	 * Catch release anywhere in the scene so drops still commit even if the cursor ends over another control.
	 */
	private void hookEtherealSidebarReorderSceneRelease() {
		// A scene listener moves the release filter whenever mainRoot moves to another scene.
		if (etherealSidebarReorderSceneReleaseHooked) {
			return;
		}
		etherealSidebarReorderSceneReleaseHooked = true;
		// The same method reference is used for adding and removing. Note that two evaluations of
		// this::method produce different objects, so removal relies on JavaFX's handling of that.
		mainRoot.sceneProperty().addListener((obs, oldSc, newSc) -> {
			if (oldSc != null) {
				oldSc.removeEventFilter(MouseEvent.MOUSE_RELEASED, this::onEtherealSidebarReorderSceneMouseReleased);
			}
			if (newSc != null) {
				newSc.addEventFilter(MouseEvent.MOUSE_RELEASED, this::onEtherealSidebarReorderSceneMouseReleased);
			}
		});
		// Also attaches to the current scene if there already is one.
		Scene sc = mainRoot.getScene();
		if (sc != null) {
			sc.addEventFilter(MouseEvent.MOUSE_RELEASED, this::onEtherealSidebarReorderSceneMouseReleased);
		}
	}

	/**
	 * Commits a drop wherever the pointer is released, even if it ended over another control.
	 */
	private void onEtherealSidebarReorderSceneMouseReleased(MouseEvent e) {
		// Only an actual drag with the primary button commits; plain clicks are handled by the
		// toggle's own release handler.
		if (!etherealSidebarReorderArm || !etherealSidebarReorderDragging || e.getButton() != MouseButton.PRIMARY) {
			return;
		}
		// Consuming the release here keeps it from reaching the pressed toggle's own handlers.
		e.consume();
		// The slot is computed before the preview is cleared, so slot shifts and the lifted block
		// do not change the measured midpoints afterwards.
		int insert = computeEtherealSidebarInsertIndexFromSceneY(e.getSceneY(), etherealSidebarReorderFromIndex);
		clearEtherealSidebarReorderPreview();
		commitEtherealSidebarReorderToIndex(etherealSidebarReorderFromIndex, insert);
		// Resets the gesture state and the cursor on the main scene.
		resetEtherealSidebarReorderArmState(mainRoot.getScene());
	}

	/**
	 * Filters see the events before the button's own handling, so drags can be detected without
	 * breaking normal clicks.
	 */
	private void installEtherealSidebarReorderOnToggle(ToggleButton tb) {
		tb.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
			// No gesture starts while the sidebar width is animating.
			if (e.getButton() != MouseButton.PRIMARY || animating) {
				return;
			}
			etherealSidebarReorderArm = true;
			etherealSidebarReorderDragging = false;
			etherealSidebarReorderPressSceneY = e.getSceneY();
			etherealSidebarReorderPressSceneX = e.getSceneX();
			// A toggle that belongs to no block cancels the arm straight away.
			etherealSidebarReorderFromIndex = findEtherealSidebarBlockIndexForToggle(tb);
			if (etherealSidebarReorderFromIndex < 0) {
				etherealSidebarReorderArm = false;
			}
		});
		// Moves the lifted block, updates the slot preview and the drop line on each drag step
		// once the threshold is passed.
		tb.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
			// Requires an armed gesture with the primary button still held.
			if (!etherealSidebarReorderArm || etherealSidebarReorderFromIndex < 0 || !e.isPrimaryButtonDown()) {
				return;
			}
			double dy = e.getSceneY() - etherealSidebarReorderPressSceneY;
			double dx = e.getSceneX() - etherealSidebarReorderPressSceneX;
			if (!etherealSidebarReorderDragging) {
				// The threshold is 10 px expanded or 6 px on the rail, and the movement must be
				// more vertical than horizontal; for example dy=8 and dx=12 never starts a drag.
				double threshold = sidebarExpanded.get() ? 10 : 6;
				// Below the threshold the button keeps its normal press behaviour.
				if (Math.abs(dy) < threshold || Math.abs(dy) < Math.abs(dx)) {
					return;
				}
				etherealSidebarReorderDragging = true;
				// The anchor is the header's vertical centre in the scene, so the header centre
				// follows the pointer.
				etherealSidebarReorderDragAnchorSceneY =
						pickEtherealSidebarBlockAnchorSceneY(etherealSidebarReorderFromIndex);
				// Sub-buttons are hidden and layout is forced before measuring, so the height
				// matches the collapsed block.
				etherealSidebarReorderHidePlayReplaySubsForDragIfNeeded();
				navButtonsContainer.applyCss();
				navButtonsContainer.layout();
				// H for the slot shifts is the height after hiding.
				etherealSidebarReorderDragBlockHeight =
						etherealSidebarReorderMeasureDraggedBlockHeight(etherealSidebarReorderFromIndex);
				// Resets the last slot so the first computed insert always starts a shift.
				etherealSidebarReorderLastSlotInsert = Integer.MIN_VALUE;
				Scene sc = tb.getScene();
				if (sc != null) {
					sc.setCursor(Cursor.CLOSED_HAND);
				}
				// Adds the dragging style class once per node.
				for (Node n : etherealSidebarReorderDragVisualNodes(etherealSidebarReorderFromIndex)) {
					if (!n.getStyleClass().contains("ethereal-sidebar-dragging")) {
						n.getStyleClass().add("ethereal-sidebar-dragging");
					}
				}
			}
			// The lift is relative to the header centre at drag start; pointer movement is applied
			// directly to translateY.
			double liftY = e.getSceneY() - etherealSidebarReorderDragAnchorSceneY;
			for (Node n : etherealSidebarReorderDragVisualNodes(etherealSidebarReorderFromIndex)) {
				n.setTranslateY(liftY);
			}
			// Recomputed on every drag step.
			int insert = computeEtherealSidebarInsertIndexFromSceneY(e.getSceneY(), etherealSidebarReorderFromIndex);
			updateEtherealSidebarReorderSlotShiftsForCurrentInsert(etherealSidebarReorderFromIndex, insert);
			updateEtherealSidebarReorderDropLine(insert, etherealSidebarReorderFromIndex);
			// Consumed so the toggle does not handle the drag itself.
			e.consume();
		});
		// A handler, not a filter: it runs only for a release that was not a drag, and clears the
		// arm so the click behaves as a normal toggle.
		tb.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
			if (e.getButton() != MouseButton.PRIMARY || !etherealSidebarReorderArm) {
				return;
			}
			// A dragging release is handled by the scene filter, which runs earlier.
			if (etherealSidebarReorderDragging) {
				return;
			}
			resetEtherealSidebarReorderArmState(tb.getScene());
		});
	}

	/**
	 * Removes every preview: line, slot shifts, lift and dragging class, all translations, and
	 * hidden sub-buttons.
	 */
	private void clearEtherealSidebarReorderPreview() {
		hideEtherealSidebarReorderDropLine();
		etherealSidebarReorderStopSlotShiftAnimation();
		etherealSidebarReorderLastSlotInsert = Integer.MIN_VALUE;
		// The index is checked so a stale value never reads past the block list.
		if (etherealSidebarReorderFromIndex >= 0 && etherealSidebarReorderFromIndex < etherealSidebarNavBlocks.size()) {
			for (Node n : etherealSidebarReorderDragVisualNodes(etherealSidebarReorderFromIndex)) {
				n.getStyleClass().remove("ethereal-sidebar-dragging");
				n.setTranslateY(0);
			}
		}
		// Every block's translateY is reset, including ones stopped midway by the slot animation.
		for (List<Node> block : etherealSidebarNavBlocks) {
			for (Node n : block) {
				n.setTranslateY(0);
			}
		}
		etherealSidebarReorderRestorePlayReplaySubsAfterDragIfNeeded();
	}

	/**
	 * Full gesture reset, run after commit and after plain clicks: cursor, preview line, slot
	 * animation, restored sub-buttons and cleared flags.
	 */
	private void resetEtherealSidebarReorderArmState(Scene sc) {
		if (sc != null) {
			sc.setCursor(Cursor.DEFAULT);
		}
		hideEtherealSidebarReorderDropLine();
		etherealSidebarReorderStopSlotShiftAnimation();
		etherealSidebarReorderLastSlotInsert = Integer.MIN_VALUE;
		etherealSidebarReorderRestorePlayReplaySubsAfterDragIfNeeded();
		etherealSidebarReorderArm = false;
		etherealSidebarReorderDragging = false;
		etherealSidebarReorderFromIndex = -1;
	}

	/**
	 * True when blockRoot is the node itself or one of its ancestors; false for nulls.
	 */
	private static boolean etherealSidebarNodeIsUnderBlockRoot(Node node, Node blockRoot) {
		if (node == null || blockRoot == null) {
			return false;
		}
		for (Node p = node; p != null; p = p.getParent()) {
			if (p == blockRoot) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches a toggle to its block by identity or by being inside a block node; playButton is
	 * found through its row. Returns -1 when nothing matches.
	 */
	private int findEtherealSidebarBlockIndexForToggle(ToggleButton tb) {
		for (int i = 0; i < etherealSidebarNavBlocks.size(); i++) {
			for (Node root : etherealSidebarNavBlocks.get(i)) {
				if (root == tb || MainEtherealController.etherealSidebarNodeIsUnderBlockRoot(tb, root)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Vertical centre of the block header in scene coordinates.
	 */
	private double pickEtherealSidebarBlockAnchorSceneY(int blockIndex) {
		Node a = etherealSidebarNavBlocks.get(blockIndex).get(0);
		Bounds sb = a.localToScene(a.getBoundsInLocal());
		return (sb.getMinY() + sb.getMaxY()) / 2.0;
	}

	/**
	 * Counts how many other block headers have their centre above the pointer. For example, with
	 * the dragged block excluded and centres at 20, 100, 140 and 180, a pointer at 110 gives 2.
	 */
	private int computeEtherealSidebarInsertIndexFromSceneY(double sceneY, int excludeFrom) {
		int n = etherealSidebarNavBlocks.size();
		List<Double> mids = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			if (i == excludeFrom) {
				continue;
			}
			Node a = etherealSidebarNavBlocks.get(i).get(0);
			Bounds sb = a.localToScene(a.getBoundsInLocal());
			mids.add((sb.getMinY() + sb.getMaxY()) / 2.0);
		}
		// Stops at the first centre below the pointer, so the result is the index among the
		// remaining blocks.
		int insert = 0;
		for (double mid : mids) {
			if (sceneY < mid) {
				break;
			}
			insert++;
		}
		return insert;
	}

	/**
	 * Removes the dragged id and re-inserts it at the clamped slot, then rebuilds, saves and
	 * animates the settle.
	 */
	private void commitEtherealSidebarReorderToIndex(int from, int insert) {
		if (from < 0 || etherealSidebarNavBlockIds.isEmpty()) {
			return;
		}
		List<EtherealSidebarNavBlock> order = new ArrayList<>(etherealSidebarNavBlockIds);
		// After removal, the list has the same size as the one insert was counted against.
		EtherealSidebarNavBlock id = order.remove(from);
		// Clamped into [0, size]; size means append at the end.
		int to = Math.max(0, Math.min(insert, order.size()));
		order.add(to, id);
		applyEtherealSidebarNavOrder(order);
		persistEtherealSidebarNavOrder();
		// The settle animation uses the new index, since the block lists have just been rebuilt.
		animateEtherealSidebarReorderSettle(to);
	}

	/**
	 * Drops the moved block's header in from 7 px below over 220 ms. Out-of-range indices do
	 * nothing.
	 */
	private void animateEtherealSidebarReorderSettle(int blockIndex) {
		if (blockIndex < 0 || blockIndex >= etherealSidebarNavBlocks.size()) {
			return;
		}
		Node anchor = etherealSidebarReorderDragVisualNodes(blockIndex).get(0);
		anchor.setTranslateY(7);
		Timeline t = new Timeline(
				new KeyFrame(
						Duration.millis(220),
						new KeyValue(anchor.translateYProperty(), 0.0, Interpolator.EASE_OUT)));
		t.play();
	}


    /**
     * Applies the resize from the press snapshot, not from the last step. The clamps respect the
     * stage's own minimum and maximum sizes.
     */
    private void handleVoiceWindowResizeDrag(Stage stage, MouseEvent e) {
        if (voiceWindowResizeEdge == EtherealVoiceResizeEdge.NONE || e.getButton() != MouseButton.PRIMARY) {
            return;
        }
        // Total pointer movement in screen pixels since the press.
        double dx = e.getScreenX() - voiceWindowResizePressScreenX;
        double dy = e.getScreenY() - voiceWindowResizePressScreenY;
        double minW = stage.getMinWidth();
        double minH = stage.getMinHeight();
        double maxW = stage.getMaxWidth();
        double maxH = stage.getMaxHeight();
        double sx = voiceWindowResizeStartStageX;
        double sy = voiceWindowResizeStartStageY;
        double sw = voiceWindowResizeStartStageW;
        double sh = voiceWindowResizeStartStageH;
        // East and south edges only change the size. West and north edges also move the origin so
        // the opposite edge stays fixed.
        switch (voiceWindowResizeEdge) {
            case EAST -> stage.setWidth(clamp(sw + dx, minW, maxW));
            // Example: start x=100, w=300, drag dx=-40 gives width 340 and x=60, and the right
            // edge stays at 400. dx=+100 clamps the width to 260 and moves x to 140, still keeping
            // the right edge at 400.
            case WEST -> {
                double nw = clamp(sw - dx, minW, maxW);
                stage.setX(sx + (sw - nw));
                stage.setWidth(nw);
            }
            case SOUTH -> stage.setHeight(clamp(sh + dy, minH, maxH));
            // The same rule vertically: the bottom edge stays where it was.
            case NORTH -> {
                double nh = clamp(sh - dy, minH, maxH);
                stage.setY(sy + (sh - nh));
                stage.setHeight(nh);
            }
            case SOUTH_EAST -> {
                stage.setWidth(clamp(sw + dx, minW, maxW));
                stage.setHeight(clamp(sh + dy, minH, maxH));
            }
            case SOUTH_WEST -> {
                double nw = clamp(sw - dx, minW, maxW);
                double nh = clamp(sh + dy, minH, maxH);
                stage.setX(sx + (sw - nw));
                stage.setWidth(nw);
                stage.setHeight(nh);
            }
            case NORTH_EAST -> {
                double nw = clamp(sw + dx, minW, maxW);
                double nh = clamp(sh - dy, minH, maxH);
                stage.setWidth(nw);
                stage.setY(sy + (sh - nh));
                stage.setHeight(nh);
            }
            case NORTH_WEST -> {
                double nw = clamp(sw - dx, minW, maxW);
                double nh = clamp(sh - dy, minH, maxH);
                stage.setX(sx + (sw - nw));
                stage.setWidth(nw);
                stage.setY(sy + (sh - nh));
                stage.setHeight(nh);
            }
            default -> {}
        }
        // Consumed so the drag does not also move or affect controls under the pointer.
        e.consume();
    }

    /**
     * Starts a resize only for primary presses inside the 8 px border band and outside the header.
     */
    private void handleVoiceWindowResizePress(VBox panelRoot, Node header, Stage stage, MouseEvent e) {
        if (e.getButton() != MouseButton.PRIMARY) {
            return;
        }
        // Converts to panel-local coordinates, where the band is measured.
        Point2D local = panelRoot.sceneToLocal(e.getSceneX(), e.getSceneY());
        double lx = local.getX();
        double ly = local.getY();
        double w = panelRoot.getWidth();
        double h = panelRoot.getHeight();
        EtherealVoiceResizeEdge edge = resolveEtherealVoiceResizeEdge(lx, ly, w, h);
        if (edge == EtherealVoiceResizeEdge.NONE) {
            return;
        }
        // Presses on the header go to its buttons and drag strip rather than starting a resize.
        if (isPickUnderHeader(e, header)) {
            return;
        }
        // Snapshot of the press position and the stage bounds; every later drag step is computed
        // from these.
        voiceWindowResizeEdge = edge;
        voiceWindowResizePressScreenX = e.getScreenX();
        voiceWindowResizePressScreenY = e.getScreenY();
        voiceWindowResizeStartStageX = stage.getX();
        voiceWindowResizeStartStageY = stage.getY();
        voiceWindowResizeStartStageW = stage.getWidth();
        voiceWindowResizeStartStageH = stage.getHeight();
        // Consumed so children under the border do not also receive the press.
        e.consume();
    }

    /**
     * Resets the cursor on exit, but not during a resize, so the resize cursor stays while the
     * pointer is outside.
     */
    private void resetVoiceWindowCursorOnExit(Scene scene, MouseEvent e) {
        if (voiceWindowResizeEdge == EtherealVoiceResizeEdge.NONE) {
            scene.setCursor(Cursor.DEFAULT);
        }
    }

    /**
     * Shows the resize cursor for the edge under the pointer; the cursor stays as it is while a
     * resize is active.
     */
    private void updateVoiceWindowCursor(VBox panelRoot, Node header, Scene scene, MouseEvent e) {
        if (voiceWindowResizeEdge != EtherealVoiceResizeEdge.NONE) {
            return;
        }
        Point2D local = panelRoot.sceneToLocal(e.getSceneX(), e.getSceneY());
        double lx = local.getX();
        double ly = local.getY();
        double w = panelRoot.getWidth();
        double h = panelRoot.getHeight();
        EtherealVoiceResizeEdge edge = resolveEtherealVoiceResizeEdge(lx, ly, w, h);
        // Border points inside the header keep the default cursor, matching the press check that
        // skips the header.
        if (edge != EtherealVoiceResizeEdge.NONE && header.getBoundsInParent().contains(lx, ly)) {
            scene.setCursor(Cursor.DEFAULT);
            return;
        }
        scene.setCursor(cursorForEtherealVoiceResizeEdge(edge));
    }

    /**
     * Updates the chrome and always-on-top, and saves the pin choice in preferences.
     */
    private void onVoicePinnedChanged(VoicePrefs vp, ObservableValue obs, Boolean oldValue, Boolean newValue) {
        applyEtherealVoicePinnedUi(newValue, etherealVoiceFloatingRoot, etherealVoiceHeader, etherealVoiceBackButton, etherealVoiceTitleStrip, etherealVoicePinGraphic, etherealVoicePinToggle, etherealVoiceHeaderToolbar);
        vp.setEtherealVoiceWindowAlwaysOnTop(newValue);
        preferencesService.storeInBackground();
    }

    /**
     * Saves the bounds right away, since the debounced save does nothing while hidden.
     */
    private void onVoiceSettingsWindowHidden(WindowEvent e) {
        persistEtherealVoiceWindowPosition();
        // Gives the voice view its own toolbar row back while the floating header is gone.
        voiceChatController.setVoiceToolbarRowVisible(true);
    }


    /**
     * Switches only when the chosen endpoint's index differs from the current one, and disables
     * the combo during the switch.
     */
    private void switchServerOnSelection(ComboBox serverCombo, List servers, VBox serverSection, ObservableValue observable, ClientConfiguration.ServerEndpoints previous, ClientConfiguration.ServerEndpoints selected) {
        // -1 if the chosen endpoint is not in the current items.
        int selectedIndex = serverCombo.getItems().indexOf(selected);
        if (selectedIndex >= 0 && selectedIndex != serverSwitchService.getCurrentServerIndex(servers.size())) {
            serverCombo.setDisable(true);
            serverSwitchService.switchTo(selectedIndex, selected)
                    .whenComplete((ignored, switchThrowable) -> JavaFxUtil.runLater(() -> {
                        // Re-enabled only when the switch completes without error and the section
                        // is still attached to a panel.
                        if (serverSection.getParent() != null && switchThrowable == null) {
                            serverCombo.setDisable(false);
                        }
                    }));
        }
    }

    /** Restyles the main window's popups once the server selector opens. */
    private void onServerSelectorOpened(ObservableValue obs, Boolean wasOpen, Boolean open) {
        // Only the opening transition matters.
        if (open) {
            JavaFxUtil.runLater(this::applyEtherealColorsToPopupsOwnedByMainWindow);
        }
    }

    /** Restyles the main window's popups once a profile panel popup opens. */
    private void onProfilePanelOpened(ObservableValue obs, Boolean wasOpen, Boolean open) {
        if (open) {
            JavaFxUtil.runLater(this::applyEtherealColorsToPopupsOwnedByMainWindow);
        }
    }

    /**
     * The action runs before the close animation starts.
     */
    private void runSidePanelItemAction(Runnable action) {
        action.run();
        animateSidePanel(false);
    }

    /**
     * Repositions the panel for the new width straight away and restarts the auto-sidebar
     * debounce.
     */
    private void onWindowWidthChanged(ObservableValue observable, Number oldValue, Number newValue) {
        repositionSidePanel(newValue.doubleValue(), mainRoot.getHeight(), leftMenuPane.getWidth());
        etherealAutoSidebarForWindowWidthDebounce.stop();
        etherealAutoSidebarForWindowWidthDebounce.playFromStart();
    }

    /**
     * Single clicks only: right-click opens the profile window, left-click toggles the PROFILE
     * panel.
     */
    private void onProfileButtonClick(MouseEvent event) {
        if (event.getClickCount() != 1) return;
        if (event.getButton() == MouseButton.SECONDARY){
            onShowProfile();
            event.consume();
        } else if (event.getButton() == MouseButton.PRIMARY) {
            toggleSidePanel(SidePanelMode.PROFILE);
        }
    }

    /**
     * Re-applies the collapsed-mode avatar nudge.
     */
    private void onSidebarExpandedChanged(ObservableValue observable, Boolean wasExpanded, Boolean isExpanded) {
        applyCompactAvatarAlignment();
    }

    /**
     * Puts the chat icon back to rest.
     */
    private void onChatNavAttentionTick1(ActionEvent e) {
        applyChatNavFlashFrame(false, chatNavIconWrap != null ? chatNavIconWrap : chatButton.getGraphic());
    }

    private void onChatNavAttentionTick2(ActionEvent e) {
        applyChatNavFlashFrame(false, chatNavIconWrap != null ? chatNavIconWrap : chatButton.getGraphic());
    }

    private void onChatNavAttentionTick3(ActionEvent e) {
        applyChatNavFlashFrame(false, chatNavIconWrap != null ? chatNavIconWrap : chatButton.getGraphic());
    }

    /**
     * Enlarges the chat icon to the flash peak.
     */
    private void onChatNavAttentionPeak(ActionEvent e) {
        applyChatNavFlashFrame(true, chatNavIconWrap != null ? chatNavIconWrap : chatButton.getGraphic());
    }

    /**
     * Window moves and resizes restart the debounced save.
     */
    private void onVoiceWindowXChanged(ObservableValue obs, Number ov, Number nv) {
        schedulePersistEtherealVoiceWindowPosition();
    }

    private void onVoiceWindowYChanged(ObservableValue obs, Number ov, Number nv) {
        schedulePersistEtherealVoiceWindowPosition();
    }

    private void onVoiceWindowWidthChanged(ObservableValue obs, Number ov, Number nv) {
        schedulePersistEtherealVoiceWindowPosition();
    }

    private void onVoiceWindowHeightChanged(ObservableValue obs, Number ov, Number nv) {
        schedulePersistEtherealVoiceWindowPosition();
    }

    /**
     * Moves the stage by the pointer's screen position plus the offset recorded on press. For
     * example, a stage at x=500 pressed at 520 stores -20, and dragging to 600 puts the stage at
     * 580.
     */
    private void dragVoiceWindow(double[] voiceWindowDrag, MouseEvent e) {
        voiceSettingsStage.setX(e.getScreenX() + voiceWindowDrag[0]);
        voiceSettingsStage.setY(e.getScreenY() + voiceWindowDrag[1]);
    }

    /**
     * Records the offset from the pointer to the stage's top-left corner.
     */
    private void startVoiceWindowDrag(double[] voiceWindowDrag, MouseEvent e) {
        voiceWindowDrag[0] = voiceSettingsStage.getX() - e.getScreenX();
        voiceWindowDrag[1] = voiceSettingsStage.getY() - e.getScreenY();
    }

    /**
     * Runs the header visibility check on the FX thread.
     */
    private static void refreshVoiceHdrToolsOnStateChange(Runnable refreshEtherealVoiceHdrTools, ObservableValue obs, VoiceConnectionState oldState, VoiceConnectionState newState) {
        JavaFxUtil.runLater(refreshEtherealVoiceHdrTools);
    }

    /**
     * Replaces the deafen icon on the FX thread when the deafen preference changes.
     */
    private void onDeafenedChanged(ObservableValue observable, Boolean oldValue, Boolean deafened) {
        JavaFxUtil.runLater(() -> etherealVoiceHdrDeafenButton.setGraphic(VoiceIcons.headset(deafened, ETHEREAL_VOICE_HDR_ICON_PX)));
    }

    private void onMutedChanged(ObservableValue observable, Boolean oldValue, Boolean muted) {
        JavaFxUtil.runLater(() -> etherealVoiceHdrMuteButton.setGraphic(VoiceIcons.mic(muted, ETHEREAL_VOICE_HDR_ICON_PX)));
    }

    private void onOpenVoiceSettings(ActionEvent e) {
        eventBus.post(new OpenVoiceSettingsEvent());
    }

    /**
     * Requests the opposite of the current preference; the cooldown starts only if VoiceService
     * accepted the request.
     */
    private void toggleDeafenFromHeader(VoicePrefs vp, ActionEvent e) {
        if (voiceService.setDeafened(!vp.isSelfDeafened())) {
            startVoiceButtonCooldown(etherealVoiceHdrDeafenButton);
        }
    }

    private void toggleMuteFromHeader(VoicePrefs vp, ActionEvent e) {
        if (voiceService.setMuted(!vp.isSelfMuted())) {
            startVoiceButtonCooldown(etherealVoiceHdrMuteButton);
        }
    }

    /**
     * The header back button hides the window; onVoiceSettingsWindowHidden then saves its bounds.
     */
    private void hideVoiceSettingsWindow(ActionEvent e) {
        voiceSettingsStage.hide();
    }

    /**
     * Removes the placeholder before navigating, so the new view does not appear under it.
     */
    private void removeLoadingPaneThenNavigate(VBox loadingPane, Runnable navigate, ActionEvent e) {
        contentPane.getChildren().remove(loadingPane);
        navigate.run();
    }

    /**
     * Resizing works only when expanded and not animating. The width is the start width plus the
     * pointer movement, kept between 200 and 500 px; for example 280 + 300 gives 500.
     */
    private void resizeSidebarOnDrag(MouseEvent event) {
        if (animating || !sidebarExpanded.get()) return;
        double newWidth = sidebarResizeStartWidth + (event.getSceneX() - sidebarResizePressSceneX);
        // The new width is also stored as the width for future expansions.
        newWidth = Math.max(200.0, Math.min(500.0, newWidth));
        sidebarExpandedWidth = newWidth;
        leftMenuPane.setPrefWidth(newWidth);
        leftMenuPane.setMinWidth(newWidth);
        leftMenuPane.setMaxWidth(newWidth);
    }

    /**
     * Takes the snapshot that resizeSidebarOnDrag measures from.
     */
    private void startSidebarResize(MouseEvent event) {
        if (animating || !sidebarExpanded.get()) return;
        sidebarResizePressSceneX = event.getSceneX();
        sidebarResizeStartWidth = leftMenuPane.getWidth();
    }

    /**
     * Clears the references only if they still point at this stage.
     */
    private void clearSettingsWindowOnClose(Stage stage, WindowEvent event) {
        if (settingsWindowStage == stage) {
            settingsWindowStage = null;
            settingsWindowController = null;
        }
    }

    /**
     * The first close request plays the exit animation and hides the stage when it ends; later
     * requests go through normally.
     */
    private static void closeSettingsWithAnimation(boolean[] closing, Animation entranceAnimation, Animation exitAnimation, Stage stage, WindowEvent event) {
        if (closing[0]) return;
        event.consume();
        closing[0] = true;
        entranceAnimation.stop();
        exitAnimation.setOnFinished(finished -> hideStageAfterExit(stage, finished));
        exitAnimation.play();
    }

    private static void hideStageAfterExit(Stage stage, ActionEvent finishEvent) {
        stage.hide();
    }

    /**
     * Unforced repositioning, so it is skipped during animations.
     */
    private void repositionSidePanelFromLayout(ActionEvent e) {
        repositionSidePanel(mainRoot.getWidth(), mainRoot.getHeight(), leftMenuPane.getWidth());
    }

    /**
     * Runs the auto-sidebar width rule.
     */
    private void autoSidebarForWindowWidthTick(ActionEvent e) {
        applyEtherealAutoSidebarForWindowWidth();
    }

    /**
     * Closes the open panel when a press lands outside the panel, the options button and the
     * profile row. Presses during a slide are ignored.
     */
    private void closeSidePanelOnOutsideClick(MouseEvent event) {
        // Nothing to do when the panel is closed or still sliding.
        if (!sidePanelOpen.get() || sidePanelAnimating) return;

        // Click inside the popup container
        if (subSidebarPane.isVisible() && !subSidebarPane.getChildren().isEmpty()) {
            // Compares scene-space bounds of the panel container with the press position.
            Node container = subSidebarPane.getChildren().get(0); // the container is the first child
            Bounds containerBoundsInScene = container.localToScene(container.getBoundsInLocal());
            if (containerBoundsInScene.contains(event.getSceneX(), event.getSceneY())) return;
        }

        // Click on the trigger button
        if (sidePanelButton.isVisible()) {
            // A press on the options button is left to its own toggle, so the panel is not closed
            // here and then reopened.
            Bounds btnBounds = sidePanelButton.localToScene(sidePanelButton.getBoundsInLocal());
            if (btnBounds.contains(event.getSceneX(), event.getSceneY())) return;
        }

        // Click on the profile section
        if (profileSidebarContainer.isVisible()) {
            // The profile row toggles the panel itself, so it is left out in the same way.
            Bounds profileBounds = profileSidebarContainer.localToScene(profileSidebarContainer.getBoundsInLocal());
            if (profileBounds.contains(event.getSceneX(), event.getSceneY())) return;
        }

        // Any other press closes the panel.
        animateSidePanel(false);
    }

    /**
     * A single right-click closes any open panel and opens the settings window without
     * preselecting the voice tab.
     */
    private void openSettingsOnSecondaryClick(MouseEvent event) {
        if (event.getClickCount() == 1 && event.getButton() == MouseButton.SECONDARY) {
            if (sidePanelOpen.get() && !sidePanelAnimating) {
                animateSidePanel(false);
            }
            openSettingsWindow(false);
            event.consume();
        }
    }

    /**
     * Closes the panel from an action.
     */
    private void closeSidePanelOnAction(ActionEvent e) {
        animateSidePanel(false);
    }

    /**
     * Runs after the close fade: it drops the avatar binding, hides and empties the pane and
     * clears the mode, so the next open starts fresh.
     */
    private void onSidePanelCloseFinished(ActionEvent event) {
        disposeProfileAvatarComboBinding();
        subSidebarPane.setVisible(false);
        subSidebarPane.getChildren().clear();
        currentSidePanelMode = null;
        sidePanelAnimating = false;
    }

    /**
     * Unlocks the panel and, for the profile panel, refreshes the avatar binding on the next
     * pulse.
     */
    private void onSidePanelOpenFinished(ActionEvent e) {
        sidePanelAnimating = false;
        if (currentSidePanelMode == SidePanelMode.PROFILE && profileAvatarComboBinding != null) {
            JavaFxUtil.runLater(profileAvatarComboBinding::refresh);
        }
    }

    /**
     * Makes the toggle visible again whenever something hides it.
     */
    private void showSidebarToggleWhenNotExpanded(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (!newValue) {
            sidebarToggle.setVisible(true);
        }
    }

    private void showScrollableNavPaneWhenNotExpanded(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (!newValue) {
            scrollableNavPane.setVisible(true);
        }
    }

    private void showFixedBottomPaneWhenNotExpanded(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (!newValue) {
            fixedBottomPane.setVisible(true);
        }
    }

    /**
     * Restarts the shared reposition debounce.
     */
    private static void restartRepositionDebounceOnWidth(PauseTransition repositionSidePanelDebounce, ObservableValue observable, Number oldValue, Number newValue) {
        repositionSidePanelDebounce.stop();
        repositionSidePanelDebounce.playFromStart();
    }

    private static void restartRepositionDebounceOnHeight(PauseTransition repositionSidePanelDebounce, ObservableValue observable, Number oldValue, Number newValue) {
        repositionSidePanelDebounce.stop();
        repositionSidePanelDebounce.playFromStart();
    }


    /** Ends an edge resize of the voice window on release; the position listeners save the new bounds. */
    private void endVoiceWindowResize(Scene scene, MouseEvent e) {
        // Releases that did not end a resize pass through untouched.
        if (voiceWindowResizeEdge == EtherealVoiceResizeEdge.NONE) {
            return;
        }
        voiceWindowResizeEdge = EtherealVoiceResizeEdge.NONE;
        scene.setCursor(Cursor.DEFAULT);
        e.consume();
    }

    /**
     * Routes the disclosure click to the matching section.
     */
    private void onSectionDisclosureClicked(boolean playSection, ActionEvent e) {
        if (playSection) {
            togglePlaySubsectionForDisclosure();
        } else {
            toggleReplaySubsectionForDisclosure();
        }
    }

    /** Takes the faded-out sub-buttons of a collapsed section out of the layout. */
    private void hideCollapsedSubNavButtons(List<ToggleButton> buttons, ActionEvent e) {
        // Runs after the collapse fade, so the buttons leave layout only once they are invisible.
        for (ToggleButton button : buttons) {
            button.setManaged(false);
            button.setVisible(false);
            button.setTranslateX(0.0);
            button.setPrefHeight(0.0);
        }
    }

    /** Settles the sidebar after the expand or collapse animation and unlocks further toggles. */
    private void onSidebarToggleFinished(boolean opening, List<Node> subButtons, ActionEvent e) {
        // Clears the toggle lock; the sidebar width has reached its target.
        animating = false;
        // After a collapse, sub-buttons, name, status and voice controls are taken out of layout
        // now that they have faded.
        if (!opening) {
            leftMenuPane.getStyleClass().remove("expanded");
            for (Node sub : subButtons) {
                sub.setManaged(false);
                sub.setVisible(false);
            }
            profileInfoContainer.setManaged(false);
            profileInfoContainer.setVisible(false);
            voiceControlsContainer.setManaged(false);
            voiceControlsContainer.setVisible(false);
        }
        // Restores the width-locked class in both directions and settles the chevrons without
        // animation.
        if (!leftMenuPane.getStyleClass().contains("width-locked")) {
            leftMenuPane.getStyleClass().add("width-locked");
        }
        applyEtherealSectionChevronAngles(false);
    }

    /**
     * Restyles the context menu's popup on the next pulse, once it exists.
     */
    private void onProfileContextMenuShowing(WindowEvent e) {
        JavaFxUtil.runLater(this::applyEtherealColorsToPopupsOwnedByMainWindow);
    }

    /** Closes the open side panel (profile or options overlay) when the user clicks outside it. */
    private static final class ProfileSettingsWindow {
        /**
         * One shared stateless instance serves every controller; the controller is passed in on
         * each call.
         */
        private static final ProfileSettingsWindow INSTANCE = new ProfileSettingsWindow();

        static ProfileSettingsWindow get() {
            return INSTANCE;
        }

        /** True when the click closed the panel, so the caller consumes it. */
        boolean tryHandleOverlayClick(MainEtherealController controller, MouseEvent e) {
            // Reading the state before and after tells whether this press closed the panel.
            boolean wasOpen = controller.sidePanelOpen.get();
            controller.closeSidePanelOnOutsideClick(e);
            // animateSidePanel sets sidePanelOpen to false right away, so a press that started a
            // close is reported even though the fade is still running.
            return wasOpen && !controller.sidePanelOpen.get();
        }
    }
}
