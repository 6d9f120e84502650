package com.alnofen.client.main;
import com.alnofen.client.avatar.SelfAvatarComboBinding;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.login.ServerSwitchService;
import com.alnofen.client.update.ClientConfiguration;
import com.alnofen.client.voice.VoiceConnectionState;
import com.alnofen.client.voice.VoicePrefs;
import com.alnofen.client.voice.event.OpenVoiceSettingsEvent;
import com.alnofen.client.voice.ui.VoiceIcons;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Controller for the Ethereal theme: supports an expandable sidebar and a sub-sidebar panel.
 */
@Component
@Scope("prototype")
public class MainEtherealController extends MainController {

    public Button sidebarToggle;        // Button to toggle sidebar expand/collapse
    public HBox profileSidebarContainer; // HBox containing sidebar profile info
    public ScrollPane scrollableNavPane;    // Wrapper for navigation buttons
    public VBox fixedBottomPane;    // Wrapper for bottom buttons
    public Pane subSidebarPane;         // Sub-sidebar panel
    public ToggleButton sidePanelButton;   // Button that opens the side panel
    public StackPane chatNavIconWrap;       // Wrapper of the chat button icon used by the attention flash

    private boolean animating = false; // sidebar animation in progress
    private boolean sidePanelAnimating = false; // side panel animation in progress

    private double sidebarExpandedWidth = 280.0; // default expanded width

    private double sidebarResizePressSceneX;
    private double sidebarResizeStartWidth;

    private Stage voiceSettingsStage;

    private VBox etherealVoiceFloatingRoot;
    private HBox etherealVoiceHeader;
    private Button etherealVoiceBackButton;
    private HBox etherealVoiceTitleStrip;
    private HBox etherealVoiceHeaderToolbar;
    private ToggleButton etherealVoicePinToggle;
    private Region etherealVoicePinGraphic;
    private Button etherealVoiceHdrMuteButton;
    private Button etherealVoiceHdrDeafenButton;

    private EtherealVoiceResizeEdge voiceWindowResizeEdge = EtherealVoiceResizeEdge.NONE;
    private double voiceWindowResizePressScreenX;
    private double voiceWindowResizePressScreenY;
    private double voiceWindowResizeStartStageX;
    private double voiceWindowResizeStartStageY;
    private double voiceWindowResizeStartStageW;
    private double voiceWindowResizeStartStageH;

    private final ServerSwitchService serverSwitchService;

    /**
     * Drag math is absolute: each event recomputes the geometry from the values captured at press
     * time, so rounding never accumulates. Nothing happens unless a resize edge was captured on a
     * primary-button press.
     */
    private void handleVoiceWindowResizeDrag(Stage stage, MouseEvent e) {
        if (voiceWindowResizeEdge == EtherealVoiceResizeEdge.NONE || e.getButton() != MouseButton.PRIMARY) {
            return;
        }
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
        switch (voiceWindowResizeEdge) {
            case EAST -> stage.setWidth(clamp(sw + dx, minW, maxW));
            // The left edge moves while the right edge stays put, so X shifts by exactly the width
            // lost. Clamping comes first, so at the minimum width the window stops instead of
            // sliding. Example: sw=400, dx=50 gives nw=350 and x=sx+50. With minW=380 it gives
            // nw=380 and x=sx+20.
            case WEST -> {
                double nw = clamp(sw - dx, minW, maxW);
                stage.setX(sx + (sw - nw));
                stage.setWidth(nw);
            }
            case SOUTH -> stage.setHeight(clamp(sh + dy, minH, maxH));
            // This is the vertical mirror of WEST: Y shifts by the height lost, so the bottom edge
            // stays fixed.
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
        e.consume();
    }

    private void handleVoiceWindowResizePress(VBox panelRoot, Node header, Stage stage, MouseEvent e) {
        if (e.getButton() != MouseButton.PRIMARY) {
            return;
        }
        Point2D local = panelRoot.sceneToLocal(e.getSceneX(), e.getSceneY());
        double lx = local.getX();
        double ly = local.getY();
        double w = panelRoot.getWidth();
        double h = panelRoot.getHeight();
        EtherealVoiceResizeEdge edge = resolveEtherealVoiceResizeEdge(lx, ly, w, h);
        if (edge == EtherealVoiceResizeEdge.NONE) {
            return;
        }
        // A press on the header is left for window dragging, even inside an edge band, so the top
        // band under the header never starts a resize.
        if (isPickUnderHeader(e, header)) {
            return;
        }
        // Start geometry is recorded only once an edge is accepted. Consuming the press keeps it
        // from also reaching the drag handlers.
        voiceWindowResizeEdge = edge;
        voiceWindowResizePressScreenX = e.getScreenX();
        voiceWindowResizePressScreenY = e.getScreenY();
        voiceWindowResizeStartStageX = stage.getX();
        voiceWindowResizeStartStageY = stage.getY();
        voiceWindowResizeStartStageW = stage.getWidth();
        voiceWindowResizeStartStageH = stage.getHeight();
        e.consume();
    }

    private void resetVoiceWindowCursorOnExit(Scene scene, MouseEvent e) {
        // The resize cursor is kept when the pointer leaves during an active resize. It resets
        // only when idle.
        if (voiceWindowResizeEdge == EtherealVoiceResizeEdge.NONE) {
            scene.setCursor(Cursor.DEFAULT);
        }
    }

    private void updateVoiceWindowCursor(VBox panelRoot, Node header, Scene scene, MouseEvent e) {
        // While a resize is active the cursor stays locked to the captured edge, even if the
        // pointer leaves the band.
        if (voiceWindowResizeEdge != EtherealVoiceResizeEdge.NONE) {
            return;
        }
        Point2D local = panelRoot.sceneToLocal(e.getSceneX(), e.getSceneY());
        double lx = local.getX();
        double ly = local.getY();
        double w = panelRoot.getWidth();
        double h = panelRoot.getHeight();
        EtherealVoiceResizeEdge edge = resolveEtherealVoiceResizeEdge(lx, ly, w, h);
        // Edge bands that fall inside the header show the default cursor, matching the press rule
        // that the header never resizes.
        if (edge != EtherealVoiceResizeEdge.NONE && header.getBoundsInParent().contains(lx, ly)) {
            scene.setCursor(Cursor.DEFAULT);
            return;
        }
        scene.setCursor(cursorForEtherealVoiceResizeEdge(edge));
    }

    private void onVoicePinnedChanged(VoicePrefs vp, ObservableValue obs, Boolean oldValue, Boolean newValue) {
        applyEtherealVoicePinnedUi(newValue, etherealVoiceFloatingRoot, etherealVoiceHeader, etherealVoiceBackButton, etherealVoiceTitleStrip, etherealVoicePinGraphic, etherealVoicePinToggle, etherealVoiceHeaderToolbar);
        // The pin state is applied to the UI and the preference, then saved without blocking the
        // FX thread.
        vp.setEtherealVoiceWindowAlwaysOnTop(newValue);
        preferencesService.storeInBackground();
    }

    private void onVoiceSettingsWindowHidden(WindowEvent e) {
        // The position is saved when the window hides, and the toolbar row in the main view is
        // shown again.
        persistEtherealVoiceWindowPosition();
        voiceChatController.setVoiceToolbarRowVisible(true);
    }

    private enum EtherealVoiceResizeEdge {
        NONE, NORTH, NORTH_EAST, EAST, SOUTH_EAST, SOUTH, SOUTH_WEST, WEST, NORTH_WEST
    }

    private enum SidePanelMode { OPTIONS, PROFILE }
    private SidePanelMode currentSidePanelMode = null;
    private final BooleanProperty sidePanelOpen = new SimpleBooleanProperty(false);

    private SelfAvatarComboBinding profileAvatarComboBinding;

    private PauseTransition etherealAutoSidebarForWindowWidthDebounce;

    private enum ProfileRole {
        ADMIN     ("admin",     "statusBar.subscription.admin"),
        MODERATOR ("moderator", "statusBar.subscription.moderator"),
        BALANCE   ("balance",   "statusBar.subscription.balance"),
        YOUTUBE   ("youtube",   "statusBar.subscription.youtube"),
        BOOSTY    ("boosty",    null),
        NONE      (null,        null);

        final String pseudoClass;   // null = no pseudo-class highlight
        final String staticLabelKey; // null = no static label

        ProfileRole(String pseudoClass, String staticLabelKey) {
            this.pseudoClass   = pseudoClass;
            this.staticLabelKey = staticLabelKey;
        }
    }

    private final BooleanProperty sidebarExpanded = new SimpleBooleanProperty(false);

    private void switchServerOnSelection(ComboBox serverCombo, List servers, VBox serverSection, ObservableValue observable, ClientConfiguration.ServerEndpoints previous, ClientConfiguration.ServerEndpoints selected) {
        int selectedIndex = serverCombo.getItems().indexOf(selected);
        // indexOf returns -1 when the selection is not in the items, and that case is ignored.
        // Reselecting the current server is also ignored. The combo is disabled for the duration
        // of the switch.
        if (selectedIndex >= 0 && selectedIndex != serverSwitchService.getCurrentServerIndex(servers.size())) {
            serverCombo.setDisable(true);
            serverSwitchService.switchTo(selectedIndex, selected)
                    .whenComplete((ignored, switchThrowable) -> JavaFxUtil.runLater(() -> {
                        if (serverSection.getParent() != null && switchThrowable == null) {
                            serverCombo.setDisable(false);
                        }
                    }));
        }
    }

    /** Restyles the main window's popups once the server selector opens. */
    private void onServerSelectorOpened(ObservableValue obs, Boolean wasOpen, Boolean open) {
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

    private void runSidePanelItemAction(Runnable action) {
        action.run();
        animateSidePanel(false);
    }

    private void onWindowWidthChanged(ObservableValue observable, Number oldValue, Number newValue) {
        // The side panel is repositioned on every width change. The auto-sidebar check is
        // debounced: stop plus playFromStart restarts the delay, so it runs only once resizing
        // pauses.
        repositionSidePanel(newValue.doubleValue(), mainRoot.getHeight(), leftMenuPane.getWidth());
        etherealAutoSidebarForWindowWidthDebounce.stop();
        etherealAutoSidebarForWindowWidthDebounce.playFromStart();
    }

    private void onProfileButtonClick(MouseEvent event) {
        // Only single clicks count. Secondary opens the profile directly, and primary toggles the
        // profile side panel.
        if (event.getClickCount() != 1) return;
        if (event.getButton() == MouseButton.SECONDARY){
            onShowProfile();
            event.consume();
        } else if (event.getButton() == MouseButton.PRIMARY) {
            toggleSidePanel(SidePanelMode.PROFILE);
        }
    }

    private void onSidebarExpandedChanged(ObservableValue observable, Boolean wasExpanded, Boolean isExpanded) {
        applyCompactAvatarAlignment();
    }

    private void onChatNavAttentionTick1(ActionEvent e) {
        // When the chat icon has no wrapper, the button graphic receives the flash instead.
        applyChatNavFlashFrame(false, chatNavIconWrap != null ? chatNavIconWrap : chatButton.getGraphic());
    }

    private void onChatNavAttentionTick2(ActionEvent e) {
        applyChatNavFlashFrame(false, chatNavIconWrap != null ? chatNavIconWrap : chatButton.getGraphic());
    }

    private void onChatNavAttentionTick3(ActionEvent e) {
        applyChatNavFlashFrame(false, chatNavIconWrap != null ? chatNavIconWrap : chatButton.getGraphic());
    }

    private void onChatNavAttentionPeak(ActionEvent e) {
        applyChatNavFlashFrame(true, chatNavIconWrap != null ? chatNavIconWrap : chatButton.getGraphic());
    }

    private void onVoiceWindowXChanged(ObservableValue obs, Number ov, Number nv) {
        // Every geometry change goes through the same scheduling call rather than saving directly.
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

    private void dragVoiceWindow(double[] voiceWindowDrag, MouseEvent e) {
        voiceSettingsStage.setX(e.getScreenX() + voiceWindowDrag[0]);
        voiceSettingsStage.setY(e.getScreenY() + voiceWindowDrag[1]);
    }

    private void startVoiceWindowDrag(double[] voiceWindowDrag, MouseEvent e) {
        // The offset between the window origin and the pointer is stored so the grab point stays
        // under the cursor while dragging.
        voiceWindowDrag[0] = voiceSettingsStage.getX() - e.getScreenX();
        voiceWindowDrag[1] = voiceSettingsStage.getY() - e.getScreenY();
    }

    private static void refreshVoiceHdrToolsOnStateChange(Runnable refreshEtherealVoiceHdrTools, ObservableValue obs, VoiceConnectionState oldState, VoiceConnectionState newState) {
        JavaFxUtil.runLater(refreshEtherealVoiceHdrTools);
    }

    private void onDeafenedChanged(ObservableValue observable, Boolean oldValue, Boolean deafened) {
        JavaFxUtil.runLater(() -> etherealVoiceHdrDeafenButton.setGraphic(VoiceIcons.headset(deafened, 19.0)));
    }

    private void onMutedChanged(ObservableValue observable, Boolean oldValue, Boolean muted) {
        JavaFxUtil.runLater(() -> etherealVoiceHdrMuteButton.setGraphic(VoiceIcons.mic(muted, 19.0)));
    }

    private void onOpenVoiceSettings(ActionEvent e) {
        eventBus.post(new OpenVoiceSettingsEvent());
    }

    private void toggleDeafenFromHeader(VoicePrefs vp, ActionEvent e) {
        // The cooldown starts only when the voice service accepted the change.
        if (voiceService.setDeafened(!vp.isSelfDeafened())) {
            startVoiceButtonCooldown(etherealVoiceHdrDeafenButton);
        }
    }

    private void toggleMuteFromHeader(VoicePrefs vp, ActionEvent e) {
        if (voiceService.setMuted(!vp.isSelfMuted())) {
            startVoiceButtonCooldown(etherealVoiceHdrMuteButton);
        }
    }

    private void hideVoiceSettingsWindow(ActionEvent e) {
        voiceSettingsStage.hide();
    }

    private void removeLoadingPaneThenNavigate(VBox loadingPane, Runnable navigate, ActionEvent e) {
        contentPane.getChildren().remove(loadingPane);
        navigate.run();
    }

    private void resizeSidebarOnDrag(MouseEvent event) {
        // Resizing applies only to an expanded sidebar that is not animating. Otherwise it would
        // fight the width animation.
        if (animating || !sidebarExpanded.get()) return;
        // Width follows the pointer offset from the press point, clamped to 200..500. Example: a
        // start of 280 dragged +300 gives 580, clamped to 500. Pref, min and max are all pinned,
        // so the layout cannot stretch or shrink the sidebar. The value is also stored as the
        // expanded width.
        double newWidth = sidebarResizeStartWidth + (event.getSceneX() - sidebarResizePressSceneX);
        newWidth = Math.max(200.0, Math.min(500.0, newWidth));
        sidebarExpandedWidth = newWidth;
        leftMenuPane.setPrefWidth(newWidth);
        leftMenuPane.setMinWidth(newWidth);
        leftMenuPane.setMaxWidth(newWidth);
    }

    private void startSidebarResize(MouseEvent event) {
        if (animating || !sidebarExpanded.get()) return;
        sidebarResizePressSceneX = event.getSceneX();
        sidebarResizeStartWidth = leftMenuPane.getWidth();
    }

    private void clearSettingsWindowOnClose(Stage stage, WindowEvent event) {
        // Only the stage being tracked clears the references. A close event from an older stage
        // leaves a newer one intact.
        if (settingsWindowStage == stage) {
            settingsWindowStage = null;
            settingsWindowController = null;
        }
    }

    private static void closeSettingsWithAnimation(boolean[] closing, Animation entranceAnimation, Animation exitAnimation, Stage stage, WindowEvent event) {
        // Only the first close request runs the exit animation. Consuming it keeps the window open
        // while the animation plays. Later requests during the animation fall through to the
        // default close.
        if (closing[0]) return;
        event.consume();
        closing[0] = true;
        // The entrance animation is stopped so the two animations do not fight over the same
        // properties.
        entranceAnimation.stop();
        exitAnimation.setOnFinished(finished -> hideStageAfterExit(stage, (ActionEvent) finished));
        exitAnimation.play();
    }

    private static void hideStageAfterExit(Stage stage, ActionEvent finishEvent) {
        stage.hide();
    }

    private void repositionSidePanelFromLayout(ActionEvent e) {
        repositionSidePanel(mainRoot.getWidth(), mainRoot.getHeight(), leftMenuPane.getWidth());
    }

    private void autoSidebarForWindowWidthTick(ActionEvent e) {
        applyEtherealAutoSidebarForWindowWidth();
    }

    private void closeSidePanelOnOutsideClick(MouseEvent event) {
        // Outside clicks are ignored while the panel animates, so an open or close cannot be
        // interrupted halfway.
        if (!sidePanelOpen.get() || sidePanelAnimating) return;

        // Click inside the popup container
        if (subSidebarPane.isVisible() && !subSidebarPane.getChildren().isEmpty()) {
            Node container = subSidebarPane.getChildren().get(0); // the container is the first child
            Bounds containerBoundsInScene = container.localToScene(container.getBoundsInLocal());
            if (containerBoundsInScene.contains(event.getSceneX(), event.getSceneY())) return;
        }

        // Click on the trigger button
        if (sidePanelButton.isVisible()) {
            Bounds btnBounds = sidePanelButton.localToScene(sidePanelButton.getBoundsInLocal());
            if (btnBounds.contains(event.getSceneX(), event.getSceneY())) return;
        }

        // Click on the profile section
        if (profileSidebarContainer.isVisible()) {
            Bounds profileBounds = profileSidebarContainer.localToScene(profileSidebarContainer.getBoundsInLocal());
            if (profileBounds.contains(event.getSceneX(), event.getSceneY())) return;
        }

        animateSidePanel(false);
    }

    private void openSettingsOnSecondaryClick(MouseEvent event) {
        if (event.getClickCount() == 1 && event.getButton() == MouseButton.SECONDARY) {
            // An open side panel is closed before the settings window opens, unless it is
            // mid-animation.
            if (sidePanelOpen.get() && !sidePanelAnimating) {
                animateSidePanel(false);
            }
            openSettingsWindow(false);
            event.consume();
        }
    }

    private void closeSidePanelOnAction(ActionEvent e) {
        animateSidePanel(false);
    }

    private void onSidePanelCloseFinished(ActionEvent event) {
        // Teardown runs after the close animation. The avatar binding is released before its nodes
        // are removed, and the mode is reset so the next toggle opens fresh. The animating flag is
        // cleared last, so no click is accepted until teardown is done.
        disposeProfileAvatarComboBinding();
        subSidebarPane.setVisible(false);
        subSidebarPane.getChildren().clear();
        currentSidePanelMode = null;
        sidePanelAnimating = false;
    }

    private void onSidePanelOpenFinished(ActionEvent e) {
        sidePanelAnimating = false;
        // The avatar refresh is deferred until the panel has finished opening and its nodes are
        // laid out. It runs only in PROFILE mode with a live binding.
        if (currentSidePanelMode == SidePanelMode.PROFILE && profileAvatarComboBinding != null) {
            JavaFxUtil.runLater(profileAvatarComboBinding::refresh);
        }
    }

    private void showSidebarToggleWhenNotExpanded(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        // Visibility is restored only on collapse. On expand it is left to whatever else manages
        // it.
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

    private static void restartRepositionDebounceOnWidth(PauseTransition repositionSidePanelDebounce, ObservableValue observable, Number oldValue, Number newValue) {
        // Restarting the pause coalesces bursts of size changes into one reposition.
        repositionSidePanelDebounce.stop();
        repositionSidePanelDebounce.playFromStart();
    }

    private static void restartRepositionDebounceOnHeight(PauseTransition repositionSidePanelDebounce, ObservableValue observable, Number oldValue, Number newValue) {
        repositionSidePanelDebounce.stop();
        repositionSidePanelDebounce.playFromStart();
    }

}
