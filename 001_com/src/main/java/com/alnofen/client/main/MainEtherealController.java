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

@Slf4j
@Component
@Scope("prototype")
public class MainEtherealController extends MainController {

	/** Край окна Ethereal voice, за который тянут при ресайзе. */
	private enum EtherealVoiceResizeEdge {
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
		OPTIONS,
		PROFILE
	}

	/** Роль профиля: CSS pseudo-class рамки и ключ статической подписи. */
	private enum ProfileRole {
		ADMIN("admin", "statusBar.subscription.admin"),
		MODERATOR("moderator", "statusBar.subscription.moderator"),
		BALANCE("balance", "statusBar.subscription.balance"),
		YOUTUBE("youtube", "statusBar.subscription.youtube"),
		/**
		 * BOOSTY has a frame pseudo-class but no static label key, and NONE has neither. Both
		 * fields may be null.
		 */
		BOOSTY("boosty", null),
		NONE(null, null);

		final String pseudoClass;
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

	public Label brandLabel;

	// Profile sidebar container (HBox): avatar, name, status.
	public HBox profileSidebarContainer;

	public StackPane profileAvatarContainer;

	public VBox profileInfoContainer;

	public Label profileNameLabel;

	public Label profileStatusLabel;

	public ImageView profileAvatarImageView;
	public StackPane profileAvatarPlaceholder;
	public Region profileAvatarMask;

	public Button profileSettingsButton;

	// Profile context menu
	public ContextMenu profileContextMenu;

	public MenuItem moderationReportsMenuItem;

	public MenuItem avatarManagementMenuItem;

	public MenuItem grantBoostyMenuItem;

	public CustomMenuItem avatarPickerMenuItem;

	public AvatarPickerCustomMenuItemController avatarPickerMenuItemController;

	// Scrollable navigation pane
	public ScrollPane scrollableNavPane;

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
	public VBox subSidebarContent;

	public ToggleButton sidePanelButton;

	public Region chatNavPendingMessageIcon;

	/** Обёртка «чат + точка»; анимация масштаба в {@link #updateEtherealChatNavAttention} идёт сюда. */
	public StackPane chatNavIconWrap;

	private Timeline chatAttentionPulseTimeline;

	private static final int CHAT_NAV_FLASH_ON_MS = 200;
	private static final int CHAT_NAV_FLASH_PERIOD_MS = 1000;
	private static final int CHAT_NAV_FLASH_MAX_CYCLES = 5;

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
	 * Default expanded sidebar width in pixels.
	 */
	private double sidebarExpandedWidth = 280.0;

	private final NativeChatSidebarPolicy nativeChatSidebar = new NativeChatSidebarPolicy();

	/** Ширина подсайдбара. */
	private double subSidebarWidth = 260.0;

	/** Значения при {@code MOUSE_PRESSED} на {@link #sidebarDragger} — в {@code MOUSE_DRAGGED} берём сцену. */
	private double sidebarResizePressSceneX;
	private double sidebarResizeStartWidth;

	private Stage voiceSettingsStage;

	/**
	 * Дебаунс записи позиции окна Ethereal-настроек голоса.
	 */
	private PauseTransition etherealVoiceWindowPositionPersistDelay;

	/** Корень плавающего окна Ethereal voice. */
	private VBox etherealVoiceFloatingRoot;

	private HBox etherealVoiceHeader;

	private Button etherealVoiceBackButton;

	private HBox etherealVoiceTitleStrip;

	private HBox etherealVoiceHeaderToolbar;

	private ToggleButton etherealVoicePinToggle;

	private Region etherealVoicePinGraphic;

	private Button etherealVoiceHdrMuteButton;

	private Button etherealVoiceHdrDeafenButton;

	private static final double ETHEREAL_VOICE_HDR_ICON_PX = 19;
	/** Corner radius of the popout Ethereal voice window. */
	private static final double ETHEREAL_SETTINGS_WINDOW_CORNER_RADIUS = 18;

	private static final double ETHEREAL_VOICE_WIN_MIN_W = 260;

	private static final double ETHEREAL_VOICE_WIN_MIN_H = 280;

	private static final double ETHEREAL_VOICE_WIN_MAX_W = 640;

	private static final double ETHEREAL_VOICE_WIN_MAX_H = 900;

	private static final int ETHEREAL_VOICE_RESIZE_MARGIN = 8;

	private EtherealVoiceResizeEdge voiceWindowResizeEdge = EtherealVoiceResizeEdge.NONE;

	private double voiceWindowResizePressScreenX;

	private double voiceWindowResizePressScreenY;

	private double voiceWindowResizeStartStageX;

	private double voiceWindowResizeStartStageY;

	private double voiceWindowResizeStartStageW;

	private double voiceWindowResizeStartStageH;

	private final AvatarService avatarService;
	private final PlayerService playerService;
	private final ClientRestartService clientRestartService;
	private final UserService userService;
	private final ServerSwitchService serverSwitchService;

	private final BooleanProperty sidebarExpanded = new SimpleBooleanProperty(false);

	/** Открыта ли боковая панель опций */
	private final BooleanProperty sidePanelOpen = new SimpleBooleanProperty(false);

	/** Текущий режим боковой панели (null = закрыта) */
	private SidePanelMode currentSidePanelMode = null;
	
	// Chevron indicators (arrow next to section title)
	private Region playSectionChevron;
	private Region replaySectionChevron;
	private RotateTransition playSectionChevronRt;
	private RotateTransition replaySectionChevronRt;
	private Timeline playSubNavTimeline;
	private Timeline replaySubNavTimeline;

	private SelfAvatarComboBinding profileAvatarComboBinding;

	/** Обновление аватара в сайдбаре при изменении игрока. */
	private MapChangeListener<Integer, PlayerBean> sidebarAvatarPlayerListener;

	/** true, если для кнопки сайдбара сейчас повешен Tooltip (не копим дубликаты). */
	private boolean etherealSidebarNavTooltipsCached;
	/**
	 * The map is keyed by node identity, so two controls that compare equal still get separate
	 * tooltips.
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

	private boolean etherealSidebarReorderSceneReleaseHooked;

	/** Взведено ли перетаскивание блоков (до порога движения). */
	private boolean etherealSidebarReorderArm;

	/** Выполняем drag (порог пройден). */
	private boolean etherealSidebarReorderDragging;

	/**
	 * -1 means no block is being dragged.
	 */
	private int etherealSidebarReorderFromIndex = -1;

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

	private Animation etherealSidebarReorderSlotShiftAnimation;

	private static final PseudoClass SELECTED_PSEUDO_CLASS = PseudoClass.getPseudoClass("selected");

	/**
	 * Every role except NONE, in declaration order.
	 */
	private static final ProfileRole[] FRAME_ROLES = {
		ProfileRole.ADMIN, ProfileRole.MODERATOR, ProfileRole.BALANCE, ProfileRole.YOUTUBE, ProfileRole.BOOSTY
	};

	/**
	 * Attention styling lives on the icon wrap, so both pseudo-classes are always cleared on the
	 * button itself first. Each call restarts the pulse from its first frame.
	 */
	@Override
	protected void updateEtherealChatNavAttention(boolean show) {
		if (chatButton == null) {
			return;
		}
		chatButton.pseudoClassStateChanged(CHAT_ATTENTION, false);
		chatButton.pseudoClassStateChanged(CHAT_ATTENTION_PULSE, false);

		// Стили и первоначальное оживление — на обёртке, анимация масштаба там же (см. iconWrap).
		var iconWrap = chatNavIconWrap != null ? (javafx.scene.Node) chatNavIconWrap : chatButton.getGraphic();
		// Without a wrap or graphic, nothing else changes, including the pending-message dot.
		if (iconWrap == null) {
			return;
		}
		iconWrap.pseudoClassStateChanged(CHAT_ATTENTION, show);
		if (chatNavPendingMessageIcon != null) {
			chatNavPendingMessageIcon.setVisible(show);
			chatNavPendingMessageIcon.setManaged(show);
		}
		if (show) {
			// The timeline is built once and reused. Its keyframes keep the node that was captured
			// on the first build.
			if (chatAttentionPulseTimeline == null) {
				chatAttentionPulseTimeline = new Timeline(
					new KeyFrame(Duration.ZERO, e -> applyChatNavFlashFrame(true, iconWrap)),
					new KeyFrame(Duration.millis(CHAT_NAV_FLASH_ON_MS), e -> applyChatNavFlashFrame(false, iconWrap)),
					new KeyFrame(Duration.millis(CHAT_NAV_FLASH_PERIOD_MS), e -> applyChatNavFlashFrame(true, iconWrap))
				);
				// One cycle lasts 1000 ms and the peak holds for the first 200 ms, so 5 cycles
				// give five flashes over about 5 s.
				chatAttentionPulseTimeline.setCycleCount(CHAT_NAV_FLASH_MAX_CYCLES);
				// The last keyframe of a cycle sets the peak state. Without this reset, the icon
				// would stay scaled at 1.14 once the pulse ends.
				chatAttentionPulseTimeline.setOnFinished(e -> applyChatNavFlashFrame(false, iconWrap));
			} else {
				// Stopping before playFromStart makes a repeated show restart the pulse cleanly.
				chatAttentionPulseTimeline.stop();
			}
			chatAttentionPulseTimeline.playFromStart();
		} else {
			if (chatAttentionPulseTimeline != null) {
				chatAttentionPulseTimeline.stop();
			}
			applyChatNavFlashFrame(false, iconWrap);
		}
	}

	private void applyChatNavFlashFrame(boolean flashPeak, javafx.scene.Node iconWrap) {
		if (iconWrap == null) {
			return;
		}
		iconWrap.pseudoClassStateChanged(CHAT_ATTENTION_PULSE, flashPeak);
		// A peak enlarges the wrap by 14%. Off frames return it to its natural scale of 1.0.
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
		// playerService goes to the superclass and is also kept in a field here.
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
		super.initialize();
		
		// Once managed is bound to visible, a hidden profile row takes no layout space. setManaged
		// must not be called on it directly after this.
		profileSidebarContainer.managedProperty().bind(profileSidebarContainer.visibleProperty());
		profileSidebarContainer.setVisible(false);
		sidebarExpanded.addListener((obs, wasExpanded, isExpanded) -> {
			// Marker class вместо inline style — CSS-правило прячет имя/подпись и
			// перецентровывает аватар по центру рейла.
			profileSidebarContainer.pseudoClassStateChanged(PseudoClass.getPseudoClass("compact"), !isExpanded);
			applyCompactAvatarAlignment();
		});
		// The listener only fires on a change, so the initial compact state is applied once by
		// hand.
		applyCompactAvatarAlignment();
		
		// Profile info and voice controls are hidden in the sidebar
		profileInfoContainer.setManaged(false);
		profileInfoContainer.setVisible(false);
		voiceControlsContainer.setManaged(false);
		voiceControlsContainer.setVisible(false);
		
		profileSidebarContainer.setOnMouseClicked(e -> {
			// Context menu на right-click
			if (e.getButton() == MouseButton.SECONDARY) {
				return;
			}
			// Левый клик — только при свёрнутом сайдбаре переключаем панель профиля.
			if (sidebarExpanded.get()) {
				// When the sidebar is expanded, a left click on the profile row does nothing.
				return;
			}
			toggleSidePanel(SidePanelMode.PROFILE);
		});

		sidePanelButton.setOnMouseClicked(e -> onSidePanelButtonClicked());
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

		installEtherealNavSectionChevrons();
		applyPersistedEtherealSidebarNavOrder();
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

		initSidebarResizer();
		ensureSidebarContentClip();

		// Клип Label 1:1 с контейнером — иначе overrun рисуется и проезжает на соседей.
		Rectangle brandClip = new Rectangle();
		brandClip.heightProperty().bind(brandLabel.heightProperty());
		brandClip.widthProperty().bind(brandLabel.maxWidthProperty());
		brandLabel.setClip(brandClip);

		updateEtherealStyles();
		installEtherealPopupColorHooks();
		subSidebarPane.setVisible(false);
		subSidebarPane.setMouseTransparent(false);
		subSidebarPane.setPickOnBounds(false);
		sidebarInitialExpandDone = true;

		// This listener runs once. It removes itself on the first non-null scene, so later scene
		// changes do not toggle the sidebar again.
		mainRoot.sceneProperty().addListener(new javafx.beans.value.ChangeListener<javafx.scene.Scene>() {
			@Override
			public void changed(javafx.beans.value.ObservableValue<? extends javafx.scene.Scene> obs,
								javafx.scene.Scene oldScene, javafx.scene.Scene newScene) {
				if (newScene != null) {
					mainRoot.sceneProperty().removeListener(this);
					// Отложенное раскрытие: ждём layout с окончательными ширинами.
					PauseTransition startupExpand = new PauseTransition(Duration.millis(150));
					// This toggles the sidebar rather than forcing it open, so the result depends
					// on its state 150 ms after the scene is attached.
					startupExpand.setOnFinished(ev -> onToggleSidebar());
					startupExpand.play();
				}
			}
		});

		applyEtherealSidebarNavTooltipVisibility();

		// A filter sees the press before child handlers do. Consuming it keeps an overlay click
		// from reaching the nodes underneath.
		mainRoot.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
			if (ProfileSettingsWindow.get().tryHandleOverlayClick(MainEtherealController.this, e)) {
				e.consume();
			}
		});

	}

	// === Side Panel Management ===

	public void onSidePanelButtonClicked() {
		toggleSidePanel(SidePanelMode.OPTIONS);
	}

	private void toggleSidePanel(SidePanelMode mode) {
		// Clicks are ignored while a panel animation runs.
		if (sidePanelAnimating) return;
		boolean currentlyOpen = sidePanelOpen.get();
		// A click on the already-open mode closes the panel. Any other click, including a switch
		// between modes, opens the panel with new content.
		if (currentlyOpen && currentSidePanelMode == mode) {
			animateSidePanel(false);
		} else {
			// The flag is set here but not cleared in this method. Until something clears it,
			// every toggle is ignored.
			sidePanelAnimating = true;
			currentSidePanelMode = mode;
			subSidebarPane.setVisible(true);
			updateSidePanelContent();
		}
	}

	private void animateSidePanel(boolean open) {
		// Open state, button selection and the profile row highlight are updated before the
		// null-container check, so they change even when there is nothing to animate.
		sidePanelAnimating = true;
		sidePanelOpen.set(open);
		sidePanelButton.setSelected(open && currentSidePanelMode == SidePanelMode.OPTIONS);
		profileSidebarContainer.pseudoClassStateChanged(SELECTED_PSEUDO_CLASS, open && currentSidePanelMode == SidePanelMode.PROFILE);
		// Only the first child of the sub-sidebar pane is animated.
		Node container = subSidebarPane.getChildren().isEmpty() ? null : subSidebarPane.getChildren().get(0);
		if (container == null) {
			sidePanelAnimating = false;
			return;
		}
		
		if (open) {
			subSidebarPane.setVisible(true);
			subSidebarPane.setOpacity(1.0);
			// The panel slides in from 30 px left of its current offset and fades in over 350 ms.
			double targetX = container.getTranslateX();
			container.setTranslateX(targetX - 30);
			container.setOpacity(0.0);
			Timeline timeline = new Timeline(
				new KeyFrame(Duration.millis(350),
					new KeyValue(container.opacityProperty(), 1.0, Interpolator.EASE_OUT),
					new KeyValue(container.translateXProperty(), targetX, Interpolator.EASE_OUT))
			);
			timeline.setOnFinished(e -> {
				sidePanelAnimating = false;
			});
			timeline.play();
		} else {
			// On close, the content fades out and slides 30 px left over 250 ms. The pane itself
			// is not hidden here.
			Timeline timeline = new Timeline(
				new KeyFrame(Duration.millis(250),
					new KeyValue(container.opacityProperty(), 0.0, Interpolator.EASE_IN),
					new KeyValue(container.translateXProperty(), container.getTranslateX() - 30, Interpolator.EASE_IN))
			);
			timeline.setOnFinished(event -> {
				 sidePanelAnimating = false;
			});
			timeline.play();
		}
	}

	/**
	 * Repositions the side panel without forcing it.
	 */
	private void repositionSidePanel(double windowWidth, double windowHeight,
			double sidebarWidth) {
		repositionSidePanel(windowWidth, windowHeight, sidebarWidth, false);
	}

	/**
	 * Авто-коллапс/раскрытие сайдбара при узком/широком окне, вызывается через дебаунс,
	 * чтобы не мигать и не плясать от каждого изменения ширины окна.
	 */
	private void applyEtherealAutoSidebarForWindowWidth() {
		// While the native chat sidebar is active, the sidebar is always collapsed, whatever the
		// window width.
		if (nativeChatSidebar.isActive()) {
			collapseSidebarInstant();
			return;
		}
		// A width change that arrives during a sidebar animation is dropped. It is only
		// re-evaluated on the next width change.
		if (animating) return;
		double width = mainRoot.getWidth();

		// The thresholds differ on purpose. Above 1200 px the sidebar expands, below 1000 px it
		// collapses, and in between, for example at 1100 px, the current state is kept so small
		// resizes don't flip it.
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

}
