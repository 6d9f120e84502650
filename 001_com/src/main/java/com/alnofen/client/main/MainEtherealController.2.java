package com.alnofen.client.main;

import ch.micheljung.fxwindow.FxStage;

import com.alnofen.client.avatar.AvatarService;
import com.alnofen.client.avatar.SelfAvatarComboBinding;
import com.alnofen.client.chat.nativechat.NativeChatHost;
import com.alnofen.client.domain.AvatarBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.ClientRestartService;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.login.ServerSwitchService;
import com.alnofen.client.main.event.NavigateEvent;
import com.alnofen.client.main.event.NavigationItem;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.player.SocialStatus;
import com.alnofen.client.preferences.ui.SettingsController;
import com.alnofen.client.ui.alert.animation.AlertAnimation;
import com.alnofen.client.update.ClientConfiguration;
import com.alnofen.client.user.event.LogOutRequestEvent;
import com.alnofen.client.util.ConcurrentUtil;
import java.util.List;

import javafx.animation.Animation;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.StringConverter;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope: each lookup from the Spring context creates a new controller.
 */
@Component
@Scope("prototype")
public class MainEtherealController extends MainController {

    public HBox profileSidebarContainer;
    public ImageView profileAvatarImageView;
    public StackPane profileAvatarPlaceholder;
    public Region sidebarDragger;

    public Pane subSidebarPane;
    public VBox subSidebarContent;
    public ToggleButton sidePanelButton;

    private boolean animating = false;
    private boolean sidePanelAnimating = false;
    /**
     * Used both as the overlay's max width and as the width for measuring its preferred height.
     */
    private double subSidebarWidth = 260;

    private final AvatarService avatarService;
    private final PlayerService playerService;
    private final ClientRestartService clientRestartService;
    private final ServerSwitchService serverSwitchService;

    private final BooleanProperty sidebarExpanded = new SimpleBooleanProperty(false);
    private final BooleanProperty sidePanelOpen = new SimpleBooleanProperty(false);

    private enum SidePanelMode {
        OPTIONS,
        PROFILE
    }

    /**
     * Null until a panel is first opened; it selects both the title and the anchor.
     */
    private SidePanelMode currentSidePanelMode = null;
    private SelfAvatarComboBinding profileAvatarComboBinding;

    /**
     * Places the overlay to the right of the sidebar with its bottom level with the anchor's
     * bottom, within the header and a 40 px bottom margin.
     */
    private void repositionSidePanel(double windowWidth, double windowHeight, double sidebarWidth, boolean force) {
        if (subSidebarPane.getChildren().isEmpty()) return;

        // Skipped while either animation runs so a resize cannot fight the animated position;
        // callers that have just changed the height pass force = true to bypass this.
        if (!force && (sidePanelAnimating || animating)) return;

        Node rawContainer = subSidebarPane.getChildren().get(0);
        if (rawContainer instanceof Region container) {
            double containerHeight = container.getHeight();
            // Before the first layout pass the height is 0, so the preferred height at the fixed
            // overlay width is used instead.
            if (containerHeight <= 0) containerHeight = container.prefHeight(subSidebarWidth);

            // The anchor must match the one in applyEtherealSubSidebarMaxHeightAndReposition; any
            // mode other than PROFILE, including null, anchors to sidePanelButton.
            Node anchorButton = (currentSidePanelMode == SidePanelMode.PROFILE) ? profileSidebarContainer : sidePanelButton;
            
            double newX = sidebarWidth + 10;
            double newY;

            try {
                // Bubble-like float above the user anchor (y math in mainRoot space; menu overlay).
                Bounds anchorInScene = anchorButton.localToScene(anchorButton.getBoundsInLocal());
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
            newY = Math.max(contentTop, newY);
            // Keep margin from the bottom
            newY = Math.min(newY, windowHeight - containerHeight - 40);

            // Placed by translation because the overlay pane does not lay out its child.
            container.setTranslateX(newX);
            container.setTranslateY(newY);
        }
    }

    /**
     * Limits the overlay height to the space between the header and the anchor and re-runs
     * bottom-anchored placement so popup height tracks content (e.g. avatar combobox).
     */
    private void applyEtherealSubSidebarMaxHeightAndReposition(Region container) {
        // Same anchor rule as in repositionSidePanel.
        Bounds anchorInScene = (currentSidePanelMode == SidePanelMode.PROFILE
                                ? profileSidebarContainer
                                : sidePanelButton)
                                       .localToScene((currentSidePanelMode == SidePanelMode.PROFILE
                                                      ? profileSidebarContainer
                                                      : sidePanelButton).getBoundsInLocal());
        Bounds rootInScene = mainRoot.localToScene(mainRoot.getBoundsInLocal());
        double anchorBottomY = anchorInScene.getMaxY() - rootInScene.getMinY();
        double contentTop = mainHeaderPane.getHeight();
        // Leaves a 10 px gap below the header. Example: anchor bottom 500 and header 50 give 440.
        double availableHeight = anchorBottomY - contentTop - 10;

        // Never below 100, even when the anchor sits close to the header.
        container.setMaxHeight(Math.max(100, availableHeight));

        // CSS and layout are forced here so getHeight() already reflects the new max height when
        // the panel is repositioned.
        subSidebarPane.applyCss();
        subSidebarPane.layout();
        // Forced so the new height is applied even while an animation is running.
        repositionSidePanel(mainRoot.getWidth(), mainRoot.getHeight(), leftMenuPane.getWidth(), true);
    }

    private void refreshEtherealProfileSubSidebarLayout() {
        // The avatar binding callback and async completions may call this off the FX thread; the
        // work is reposted to it.
        if (!Platform.isFxApplicationThread()) {
            JavaFxUtil.runLater(this::refreshEtherealProfileSubSidebarLayout);
            return;
        }
        // Only an open profile panel tracks its content height; otherwise this does nothing.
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
        applyEtherealSubSidebarMaxHeightAndReposition(container);
    }

    private void updateSidePanelContent() {
        // The previous binding is closed before its combo box is removed with the old content.
        disposeProfileAvatarComboBinding();
        subSidebarPane.getChildren().clear();

        VBox container = new VBox();
        container.getStyleClass().add("ethereal-sub-sidebar-container");
        container.getProperties().put("gaf-overlay-radius", 10);
        NativeChatHost.protectSceneOverlay(container);

        container.setMaxWidth(subSidebarWidth);
        // Starts transparent so it is not seen at its unplaced position before the deferred sizing
        // and entrance animation.
        container.setOpacity(0);

        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 10, 0));

        subSidebarContent = new VBox(10);
        subSidebarContent.setPadding(new Insets(20));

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
        // The flag is cleared before the exit animation starts.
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

        header.getChildren().addAll(backArrow, titleLabel);
        // The header goes in at index 0; the panel items are appended after it.
        subSidebarContent.getChildren().add(0, header);

        container.getChildren().add(scrollPane);
        subSidebarPane.getChildren().add(container);

        // With no mode set, the panel holds only the header.
        if (currentSidePanelMode == SidePanelMode.PROFILE) {
            updateProfilePanelContent();
        } else if (currentSidePanelMode == SidePanelMode.OPTIONS) {
            updateOptionsPanelContent();
        }

        // Defer height tuning and entrance animation until after layout so we can measure real geometry.
        JavaFxUtil.runLater(() -> {
            applyEtherealSubSidebarMaxHeightAndReposition(container);
            animateSidePanel(true);
        });
    }

    private void disposeProfileAvatarComboBinding() {
        if (profileAvatarComboBinding != null) {
            profileAvatarComboBinding.close();
            profileAvatarComboBinding = null;
        }
    }

    private void unbindProfileSidebarAvatar() {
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
        addSidePanelItem(i18n.get("userMenu.showProfile"), "ethereal-person-icon", this::onShowProfile);
        if (hasModerationAccess()) {
            addSidePanelItem(i18n.get("userMenu.moderationReports"), "ethereal-moderation-reports-icon", () -> eventBus.post(new NavigateEvent(NavigationItem.MODERATION_REPORTS)));
        }
        if (hasAvatarManagementAccess()) {
            addSidePanelItem(i18n.get("userMenu.avatarManagement"), "ethereal-avatar-management-icon", () -> eventBus.post(new NavigateEvent(NavigationItem.AVATAR_MANAGEMENT)));
        }
        addSidePanelItem(i18n.get("userMenu.moderationReport"), "ethereal-shield-icon", () -> onReport(null));
        final PlayerBean currentPlayer = playerService.getCurrentPlayer();
        final boolean selfProfile = currentPlayer != null && currentPlayer.getSocialStatus() == SocialStatus.SELF;
        addSidePanelItem(i18n.get("userMenu.logOut"), "ethereal-logout-icon", () -> eventBus.post(new LogOutRequestEvent()));

        if (selfProfile) {
            Label avatarHeading = new Label(i18n.get("userMenu.avatar"));
            avatarHeading.getStyleClass().add("ethereal-profile-avatar-heading");

            ComboBox<AvatarBean> avatarCombo = new ComboBox<>();
            avatarCombo.setMaxWidth(Double.MAX_VALUE);
            avatarCombo.getStyleClass().add("ethereal-profile-avatar-combo");
            avatarCombo.showingProperty().addListener((obs, wasOpen, open) -> {
                // Reacts only to the popup closing (true to false); the relayout is deferred until
                // the popup has gone.
                if (wasOpen != Boolean.TRUE || open != Boolean.FALSE) {
                    return;
                }
                JavaFxUtil.runLater(this::refreshEtherealProfileSubSidebarLayout);
            });

            VBox avatarSection = new VBox(8, avatarHeading, avatarCombo);
            avatarSection.getStyleClass().add("ethereal-profile-avatar-section");
            subSidebarContent.getChildren().add(avatarSection);

            // Hidden until the binding reports through its callback that the avatar section should
            // be shown.
            avatarSection.setManaged(false);
            avatarSection.setVisible(false);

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

        addProfileServerSelector();
    }

    private void addProfileServerSelector() {
        Label serverHeading = new Label(i18n.get("userMenu.server"));
        serverHeading.getStyleClass().add("ethereal-profile-avatar-heading");

        ComboBox<ClientConfiguration.ServerEndpoints> serverCombo = new ComboBox<>();
        serverCombo.setMaxWidth(Double.MAX_VALUE);
        // Stays disabled until the server list has loaded.
        serverCombo.setDisable(true);
        serverCombo.setPromptText(i18n.get("serverSwitch.loading"));
        serverCombo.getStyleClass().add("ethereal-profile-avatar-combo");
        serverCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(ClientConfiguration.ServerEndpoints endpoint) {
                return endpoint == null ? "" : endpoint.getName();
            }

            @Override
            public ClientConfiguration.ServerEndpoints fromString(String string) {
                // The combo box is not editable, so no text is ever converted back.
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

        serverSwitchService.getAvailableServers().whenComplete((servers, throwable) -> JavaFxUtil.runLater(() -> {
            // A null parent means the panel was rebuilt or closed before the server list arrived,
            // so the stale result is dropped.
            if (serverSection.getParent() == null) {
                return;
            }
            if (throwable != null) {
                notificationService.addImmediateErrorNotification(ConcurrentUtil.unwrapIfCompletionException(throwable), "serverSwitch.loadFailed");
                serverCombo.setPromptText(i18n.get("serverSwitch.loadFailed"));
                return;
            }
            if (servers == null || servers.isEmpty()) {
                notificationService.addImmediateWarnNotification("serverSwitch.noServers");
                serverCombo.setPromptText(i18n.get("serverSwitch.noServers"));
                return;
            }

            serverCombo.getItems().setAll(servers);
            final int currentIndex = serverSwitchService.getCurrentServerIndex(servers.size());
            serverCombo.getSelectionModel().select(currentIndex);
            // With fewer than two servers there is nothing to switch to.
            serverCombo.setDisable(servers.size() < 2);
            // Registered only after the initial select, so restoring the current server never
            // triggers a restart.
            serverCombo.valueProperty().addListener((observable, previous, selected) -> {
                if (selected == null
                        || previous == null
                        || selected.equals(previous)) {
                    return;
                }

                // Disabled at once so a second choice cannot start another restart while this one
                // runs.
                serverCombo.setDisable(true);
                JavaFxUtil.runLater(this::refreshEtherealProfileSubSidebarLayout);
                serverSwitchService.chooseServerAndRestart(selected);
            });

            refreshEtherealProfileSubSidebarLayout();
        }));
    }

    private void updateOptionsPanelContent() {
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
        Label label = new Label(title.toUpperCase());
        label.getStyleClass().add("ethereal-sub-sidebar-section-title");
        subSidebarContent.getChildren().add(label);
    }

    /**
     * Appends a full-width button to the current panel content; call only after subSidebarContent
     * has been rebuilt.
     */
    private void addSidePanelItem(String text, String iconClass, Runnable action) {
        Button button = new Button(text);
        button.getStyleClass().add("ethereal-sub-sidebar-item");
        button.setMaxWidth(Double.MAX_VALUE);

        Region icon = new Region();
        icon.getStyleClass().addAll("icon", iconClass);
        button.setGraphic(icon);

        button.setOnAction(e -> {
            action.run();
        });

        subSidebarContent.getChildren().add(button);
    }

    /**
     * Opens settings with the voice tab selected.
     */
    public void onProfileSettingsSelected() {
        openSettingsWindow(true);
    }

    private void applyEtherealSettingsWindowClip(Node sceneRoot) {
        // Round the corners of the fxwindow root region.
        final Node fxWindowRoot = findNodeWithStyleClass(sceneRoot, "fxwindow");
        if (fxWindowRoot instanceof Region windowRegion) {
            final Rectangle roundedClip = new Rectangle();
            // An arc of 36 gives an 18 px corner radius; the clip follows the window size through
            // the bindings.
            roundedClip.setArcWidth(36);
            roundedClip.setArcHeight(36);
            roundedClip.widthProperty().bind(windowRegion.widthProperty());
            roundedClip.heightProperty().bind(windowRegion.heightProperty());
            windowRegion.setClip(roundedClip);
        }
    }

    /**
     * Depth-first, parent before children; returns the first match, or null if nothing in the tree
     * has the class.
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
        // Reuses a showing window. A stage that exists but is no longer showing is dropped, so a
        // fresh one is built.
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

        final SettingsController settingsController = uiService.loadFxml("theme/settings/settings_ethereal.fxml");
        if (selectVoiceTab) {
            settingsController.selectVoiceTab();
        }
        settingsWindowController = settingsController;
        final FxStage fxStage = FxStage.create(settingsController.getRoot())
                .initOwner(mainRoot.getScene().getWindow())
                .withSceneFactory(uiService::createScene)
                .useNative(false)
                .allowMinimize(false)
                .allowTopResize(false)
                .apply()
                .setTitleBar(settingsController.settingsHeader);

        final Stage stage = fxStage.getStage();
        // A transparent fill lets the rounded clip show as real window corners.
        stage.getScene().setFill(Color.TRANSPARENT);

        final Node windowRoot = stage.getScene().getRoot();
        applyEtherealSettingsWindowClip(windowRoot);
        final Animation entranceAnimation = AlertAnimation.createCenterEntranceAnimation(windowRoot, windowRoot, Duration.millis(260.0));
        final Animation exitAnimation = AlertAnimation.createCenterExitAnimation(windowRoot, windowRoot, Duration.millis(260.0));
        // An array so the close handler and the deferred entrance can share and change the flag.
        final boolean[] closing = {false};
        JavaFxUtil.applyFixedSizeNonMaximizableSettingsWindow(fxStage, stage);

        settingsWindowStage = stage;
        stage.setOnCloseRequest(event -> {
            // Consumed so the exit animation can run first; it calls stage.close() itself, and
            // repeat requests during that time are ignored.
            event.consume();
            if (closing[0] || !stage.isShowing()) {
                closing[0] = true;
                return;
            }
            closing[0] = true;
            // The entrance is paused so the two animations do not drive the same node together.
            entranceAnimation.pause();
            exitAnimation.setOnFinished(finished -> stage.close());
            exitAnimation.play();
        });
        stage.setOnHidden(event -> {
            // Cleared only if this stage is still the current one, so a window opened later keeps
            // its references.
            if (settingsWindowStage == stage) {
                settingsWindowStage = null;
                settingsWindowController = null;
            }
        });
        stage.showingProperty().addListener(new ChangeListener<>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable,
                                Boolean oldValue,
                                Boolean newValue) {
                if (!newValue) {
                    // One-shot: preferences are stored once, when the window stops showing, and
                    // the listener then removes itself.
                    stage.showingProperty().removeListener(this);
                    preferencesService.storeInBackground();
                }
            }
        });
        stage.setTitle(i18n.get("settings.windowTitle"));
        stage.show();

        // Ensure the window is rendered and laid out before playing the animation
        Platform.runLater(() -> {
            if (stage.isShowing() && !closing[0]) {
                entranceAnimation.play();
            }
        });
    }

    @Override
    protected void refreshNavigationDropdownItems() {
    }

    private void initSidebarResizer() {
        // The dragger is laid out and shown only while the sidebar is expanded.
        sidebarDragger.managedProperty().bind(sidebarExpanded);
        sidebarDragger.visibleProperty().bind(sidebarExpanded);
        sidebarDragger.setOnMousePressed(this::onSidebarResizerMousePressed);
        sidebarDragger.setOnMouseDragged(this::onSidebarResizerMouseDragged);
    }

    @Override
    protected List<MenuItem> createMenuItemsFromNavigation() {
        // This layout builds no menu items from navigation.
        return List.of();
    }
}
