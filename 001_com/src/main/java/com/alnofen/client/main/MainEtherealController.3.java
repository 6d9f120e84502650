package com.alnofen.client.main;

import com.alnofen.client.avatar.AvatarService;
import com.alnofen.client.chat.nativechat.NativeChatSidebarPolicy;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.fx.contextmenu.AvatarPickerCustomMenuItemController;
import com.alnofen.client.main.event.NavigateEvent;
import com.alnofen.client.main.event.NavigationItem;
import com.alnofen.client.main.event.OpenCoopEvent;
import com.alnofen.client.main.event.OpenCustomGamesEvent;
import com.alnofen.client.main.event.OpenLiveReplayViewEvent;
import com.alnofen.client.main.event.OpenLocalReplayVaultEvent;
import com.alnofen.client.main.event.OpenOnlineReplayVaultEvent;
import com.alnofen.client.moderator.GrantBoostyDialogController;
import com.alnofen.client.player.PlayerInfoWindowController;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.WindowPrefs;
import com.alnofen.client.reporting.ReportDialogController;
import com.alnofen.client.ui.controls.LoadingDots;
import com.alnofen.client.ui.dialog.Dialog;
import com.alnofen.client.user.UserService;
import com.alnofen.client.user.event.LogOutRequestEvent;
import com.alnofen.commons.lobby.Player;
import com.google.common.eventbus.Subscribe;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.MapChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class MainEtherealController extends MainController {

    /**
     * pseudoClass styles the avatar frame. staticLabelKey is the fixed status text key; it is null
     * for BOOSTY, whose text depends on remaining days, and for NONE.
     */
    private enum ProfileRole {
        ADMIN("admin", "statusBar.subscription.admin"),
        MODERATOR("moderator", "statusBar.subscription.moderator"),
        BALANCE("balance", "statusBar.subscription.balance"),
        YOUTUBE("youtube", "statusBar.subscription.youtube"),
        BOOSTY("boosty", null),
        NONE(null, null);

        final String pseudoClass;
        final String staticLabelKey;

        ProfileRole(String pseudoClass, String staticLabelKey) {
            this.pseudoClass = pseudoClass;
            this.staticLabelKey = staticLabelKey;
        }
    }

    private final NativeChatSidebarPolicy nativeChatSidebar = new NativeChatSidebarPolicy();
    /**
     * Every role that has a frame pseudo-class; NONE is left out because it has none.
     */
    private static final ProfileRole[] FRAME_ROLES = {
        ProfileRole.ADMIN, ProfileRole.MODERATOR,
        ProfileRole.BALANCE, ProfileRole.YOUTUBE, ProfileRole.BOOSTY
    };

    public ToggleButton playCustomButton;
    public ToggleButton playCoopButton;
    public ToggleButton replayOnlineButton;
    public ToggleButton replayLiveButton;
    public ToggleButton replayLocalButton;

    public Button sidebarToggle;
    public HBox profileSidebarContainer;
    public Label profileNameLabel;
    public Label profileStatusLabel;
    public ImageView profileAvatarImageView;
    public StackPane profileAvatarPlaceholder;
    public Region profileAvatarMask;
    public MenuItem moderationReportsMenuItem;
    public MenuItem avatarManagementMenuItem;
    public MenuItem grantBoostyMenuItem;
    public AvatarPickerCustomMenuItemController avatarPickerMenuItemController;

    private final AvatarService avatarService;
    private final PlayerService playerService;
    private final UserService userService;

    private final BooleanProperty sidebarExpanded = new SimpleBooleanProperty(false);
    private final BooleanProperty sidePanelOpen = new SimpleBooleanProperty(false);
    private MapChangeListener<Integer, PlayerBean> sidebarAvatarPlayerListener;

    @Override
    public void onPlay(ActionEvent actionEvent) {
        playButton.pseudoClassStateChanged(HIGHLIGHTED, false);
        // With the sidebar collapsed and native chat not active, the sidebar is expanded and a
        // loading placeholder is shown for 320 ms before navigating. Otherwise navigation is
        // immediate.
        if (!sidebarExpanded.get() && !nativeChatSidebar.isActive()) {
            onToggleSidebar();
            showLoadingPlaceholderThenNavigate(
                    () -> eventBus.post(new OpenCustomGamesEvent()));
        } else {
            eventBus.post(new OpenCustomGamesEvent());
        }
    }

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
        // Zero anchors make the placeholder fill the content pane.
        JavaFxUtil.setAnchors(loadingPane, 0d);
        // The cached current view is hidden so the placeholder does not sit on top of it.
        if (currentItem != null) {
            AbstractViewController<?> current = viewCache.getIfPresent(currentItem);
            if (current != null) {
                current.hide();
            }
        }
        contentPane.getChildren().add(loadingPane);
        PauseTransition delay = new PauseTransition(Duration.millis(320));
        // When the pause ends, the finish handler receives the placeholder and the navigation to
        // run.
        delay.setOnFinished(event -> _lambda$showLoadingPlaceholderThenNavigate$0(loadingPane, navigate, event));
        delay.play();
    }

    private void togglePlaySubsectionForDisclosure() {
        var wp = preferencesService.getPreferences().getMainWindow();
        if (isEtherealPlaySubsectionExpanded()) {
            // The preference is stored before the animation runs, so the saved state matches the
            // requested one.
            wp.setEtherealSidebarPlaySectionExpanded(false);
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
        // While native chat holds the sidebar, entering PLAY or REPLAY only stores the section as
        // expanded, before the base class handles the event.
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
        super.onNavigateEvent(navigateEvent);
        NavigationItem item = navigateEvent.getItem();
        if (item == NavigationItem.PLAY && !isEtherealPlaySubsectionExpanded()) {
            preferencesService.getPreferences().getMainWindow().setEtherealSidebarPlaySectionExpanded(true);
            preferencesService.storeInBackground();
            // The expand animation runs only when the sidebar is expanded; otherwise only the
            // stored preference changes.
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
        // Any navigation closes an open side panel.
        if (sidePanelOpen.get()) {
            animateSidePanel(false);
        }
    }

    @Override
    protected void selectNavigationToggle(NavigateEvent navigateEvent) {
        NavigationItem item = navigateEvent.getItem();
        boolean wasChat = nativeChatSidebar.isActive();
        // Native chat is used only for CHAT and only when the experimental property is true; it
        // defaults to false.
        boolean expanded = nativeChatSidebar.select(item == NavigationItem.CHAT
                && Boolean.TRUE.equals(environment.getProperty("gaf.experimental.native-chat", Boolean.class, false)),
                sidebarExpanded.get());
        sidebarToggle.setDisable(nativeChatSidebar.isActive());
        if (nativeChatSidebar.isActive()) {
            // The sidebar stays collapsed while native chat is active, and its toggle is disabled.
            collapseSidebarInstant();
        } else if (wasChat && expanded) {
            expandSidebarInstant();
        }
        if (item == NavigationItem.PLAY) {
            if (navigateEvent instanceof OpenCoopEvent) {
                playCoopButton.setSelected(true);
            } else {
                playCustomButton.setSelected(true);
            }
            // PLAY and REPLAY select their sub-buttons here and skip the base toggle selection.
            return;
        }
        if (item == NavigationItem.REPLAY) {
            if (navigateEvent instanceof OpenLiveReplayViewEvent) {
                replayLiveButton.setSelected(true);
            } else if (navigateEvent instanceof OpenLocalReplayVaultEvent) {
                replayLocalButton.setSelected(true);
            } else {
                // A plain REPLAY event selects the online vault.
                replayOnlineButton.setSelected(true);
            }
            return;
        }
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
        // No current player means the profile window is not opened.
        if (currentPlayer == null) {
            return;
        }
        PlayerInfoWindowController playerInfoWindowController = uiService.loadFxml("theme/user_info_window.fxml");
        playerInfoWindowController.setPlayer(currentPlayer);
        Scene scene = mainRoot.getScene();
        // The owner window is set only while the main root is attached to a scene.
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
            // The scene root is cast to StackPane. With no scene, the loaded dialog is never
            // shown.
            StackPane root = (StackPane) scene.getRoot();
            Dialog dialog = uiService.showInDialog(root, controller.getRoot(), i18n.get("grantBoosty.title"));
            controller.setOnCloseButtonClickedListener(dialog::close);
        }
    }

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
        syncSidebarDraggerForPlaySurface(null);
        // Removed before the deferred cleanup so a player added after logout cannot rebind the
        // avatar.
        removeSidebarAvatarPlayerListener();
        // Clearing bindings and hiding the profile area runs on the FX thread.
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

    private void removeSidebarAvatarPlayerListener() {
        if (sidebarAvatarPlayerListener != null) {
            JavaFxUtil.removeListener(playerService.getPlayersById(), sidebarAvatarPlayerListener);
            sidebarAvatarPlayerListener = null;
        }
    }

    private void bindSidebarAvatarToPlayer(PlayerBean player) {
        // Earlier bindings are cleared first so a rebind does not leave the previous player's
        // bindings in place.
        unbindProfileSidebarAvatar();

        BooleanBinding hasRenderableAvatar = Bindings.createBooleanBinding(
                () -> avatarService.hasRenderableAvatar(player.getAvatar()), player.avatarProperty());

        // managed follows visible, so the hidden node of the pair takes no layout space.
        profileAvatarImageView.managedProperty().bind(hasRenderableAvatar);
        profileAvatarImageView.visibleProperty().bind(hasRenderableAvatar);
        profileAvatarImageView.imageProperty().bind(
                Bindings.createObjectBinding(() -> {
                    // Avatars that are not renderable give a null image and are never loaded.
                    if (!avatarService.hasRenderableAvatar(player.getAvatar())) {
                        return null;
                    }
                    return avatarService.loadAvatar(player.getAvatar());
                }, player.avatarProperty()));

        // The placeholder shows exactly when the image view is hidden.
        profileAvatarPlaceholder.managedProperty().bind(hasRenderableAvatar.not());
        profileAvatarPlaceholder.visibleProperty().bind(hasRenderableAvatar.not());
    }

    /**
     * Priority (highest first): admin > moderator > balance > YouTube > Boosty > none.
     */
    private ProfileRole resolveProfileRole(java.util.Set<String> groups, Player ownPlayer) {
        if (groups != null) {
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
        String expiry = ownPlayer != null ? ownPlayer.getSubscriptionExpiresAt() : null;
        // BOOSTY is reached only when no staff group matched, and needs a non-null expiry that
        // isExpiryActive accepts.
        if (expiry != null && isExpiryActive(expiry)) {
            return ProfileRole.BOOSTY;
        }
        return ProfileRole.NONE;
    }

    private void applyAvatarFrame(ProfileRole role) {
        if (profileAvatarMask == null) {
            return;
        }
        // Each frame pseudo-class is switched on only for the matching role and off for the rest,
        // so at most one frame is shown. NONE is not in FRAME_ROLES, so it clears every frame.
        for (ProfileRole r : FRAME_ROLES) {
            profileAvatarMask.pseudoClassStateChanged(
                    javafx.css.PseudoClass.getPseudoClass(r.pseudoClass), r == role);
        }
    }

    private String buildSubscriptionLabel(ProfileRole role, Player ownPlayer) {
        if (role.staticLabelKey != null) {
            return i18n.get(role.staticLabelKey);
        }
        // BOOSTY — days remaining = full days between now and expiry; last partial day counts as 1
        if (role == ProfileRole.BOOSTY && ownPlayer != null
                && ownPlayer.getSubscriptionExpiresAt() != null) {
            try {
                long days = remainingSubscriptionDays(
                        ownPlayer.getSubscriptionExpiresAt(), Instant.now());
                // The expiry can pass between role resolution and this call, so zero days falls
                // back to the "none" label instead of showing "0 days".
                if (days <= 0) {
                    return i18n.get("statusBar.subscription.none");
                }
                return i18n.get("statusBar.subscription.boosty", days);
            } catch (Exception e) {
                return i18n.get("statusBar.subscription.none");
            }
        }
        return i18n.get("statusBar.subscription.none");
    }

    /**
     * Returns whole days left until expiresAt, counting a started day as a full one, and 0 once
     * the expiry is reached or passed. A value in neither ISO instant nor offset-free ISO local
     * form makes the second parse throw DateTimeParseException to the caller.
     */
    static long remainingSubscriptionDays(String expiresAt, Instant now) {
        Instant expiry;
        try {
            expiry = Instant.parse(expiresAt);
        } catch (DateTimeParseException ignored) {
            // Without an offset the timestamp is read as UTC.
            expiry = LocalDateTime.parse(expiresAt).toInstant(ZoneOffset.UTC);
        }

        java.time.Duration remaining = java.time.Duration.between(now, expiry);
        if (remaining.isZero() || remaining.isNegative()) {
            return 0;
        }

        long fullDays = remaining.toDays();
        // A partial day rounds up: 2 days 3 hours left gives 2 + 1 = 3, exactly 2 days gives 2,
        // and 30 seconds gives 0 + 1 = 1.
        return remaining.minusDays(fullDays).isZero() ? fullDays : fullDays + 1;
    }

    @Override
    protected void enterLoggedInState() {
        super.enterLoggedInState();
        JavaFxUtil.runLater(() -> {
            profileSidebarContainer.setVisible(true);
            PlayerBean currentPlayer = playerService.getCurrentPlayer();

            profileNameLabel.textProperty().bind(Bindings.createStringBinding(() -> {
                var me = userService.getOwnUser();
                return me != null ? me.getUserName() : "";
            }, userService.ownUserProperty()));

            int apiUserId = userService.getUserId();
            PlayerBean apiPlayer = playerService.getPlayerByIdIfOnline(apiUserId).orElse(null);
            if (apiPlayer != null) {
                bindSidebarAvatarToPlayer(apiPlayer);
            } else {
                // The logged-in user is not in the online player map yet, so the current player is
                // shown for now and a one-shot listener waits for that user id to appear.
                bindSidebarAvatarToPlayer(currentPlayer);
                // Drops any earlier waiting listener so only one is registered at a time.
                removeSidebarAvatarPlayerListener();
                sidebarAvatarPlayerListener = change -> {
                    // The boxed comparison matches the map's Integer key by value.
                    if (change.wasAdded() && Integer.valueOf(apiUserId).equals(change.getKey())) {
                        PlayerBean real = change.getValueAdded();
                        JavaFxUtil.runLater(() -> {
                            // Rebinds to the online player and then unregisters, so later map
                            // changes for the same id are ignored.
                            bindSidebarAvatarToPlayer(real);
                            removeSidebarAvatarPlayerListener();
                        });
                    }
                };
                JavaFxUtil.addListener(playerService.getPlayersById(), sidebarAvatarPlayerListener);
            }

            moderationReportsMenuItem.setVisible(hasModerationAccess());
            avatarManagementMenuItem.setVisible(hasAvatarManagementAccess());
            // Only this menu item is null-checked. It follows moderation access, like the reports
            // item.
            if (grantBoostyMenuItem != null) {
                grantBoostyMenuItem.setVisible(hasModerationAccess());
            }

            StringBinding subscriptionBinding = Bindings.createStringBinding(() -> {
                Player ownPlayer = userService.getOwnPlayer();
                var me = userService.getOwnUser();
                // A missing user or group set becomes an empty set, so the role falls back to the
                // subscription check.
                java.util.Set<String> groups = me != null && me.getGroups() != null
                        ? me.getGroups() : java.util.Collections.emptySet();
                ProfileRole role = resolveProfileRole(groups, ownPlayer);
                // The frame is set in a later FX pulse, outside the binding's evaluation, so it
                // changes each time the status text is recomputed and always uses the role found
                // for that text.
                Platform.runLater(() -> applyAvatarFrame(role));
                return buildSubscriptionLabel(role, ownPlayer);
            }, userService.ownUserProperty(), userService.ownPlayerProperty());
            profileStatusLabel.textProperty().bind(subscriptionBinding);

            if (avatarPickerMenuItemController != null) {
                avatarPickerMenuItemController.setObject(currentPlayer);
            }
        });
    }
}
