package com.alnofen.client.main;
import com.alnofen.client.chat.nativechat.NativeChatSidebarPolicy;
import com.alnofen.client.voice.VoicePrefs;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class MainEtherealController extends MainController {

    public ToggleButton playCustomButton;
    public ToggleButton playCoopButton;
    public ToggleButton replayOnlineButton;
    public ToggleButton replayLiveButton;
    public ToggleButton replayLocalButton;

    public Button sidebarToggle;
    public Label brandLabel;
    public HBox profileSidebarContainer;
    public VBox profileInfoContainer;
    public Button profileSettingsButton;
    public VBox navButtonsContainer;
    public HBox voiceControlsContainer;
    public ToggleButton sidePanelButton;

    private double sidebarExpandedWidth = 280;

    private final NativeChatSidebarPolicy nativeChatSidebar = new NativeChatSidebarPolicy();

    private Stage voiceSettingsStage;

    private PauseTransition etherealVoiceWindowPositionPersistDelay;

    private final BooleanProperty sidebarExpanded = new SimpleBooleanProperty(false);

    private Region playSectionChevron;
    private Region replaySectionChevron;
    private RotateTransition playSectionChevronRt;
    private RotateTransition replaySectionChevronRt;
    private Timeline playSubNavTimeline;
    private Timeline replaySubNavTimeline;

    // Sidebar nav: tooltips only in collapsed (icon-only) mode; full labels show when expanded.
    private boolean etherealSidebarNavTooltipsCached;
    /**
     * Keys are compared by instance, not by equals.
     */
    private final IdentityHashMap<Control, Tooltip> etherealSidebarNavTooltipByControl = new IdentityHashMap<>();
    private Tooltip profileSidebarRowTooltip;

    private void applyEtherealVoicePinnedUi(boolean pinned, VBox panelRoot, HBox header, Button headerBack,
                                            HBox titleDragStrip, Region pinGraphic,
                                            ToggleButton pinToggle,
                                            HBox voiceHeaderToolbar) {

        // With no stage yet, only the node styling changes.
        if (voiceSettingsStage != null) {
            voiceSettingsStage.setAlwaysOnTop(pinned);
        }

        panelRoot.setOpacity(1.0);
        if (pinned) {
            panelRoot.getStyleClass().add("ethereal-voice-window-pinned");
            header.getStyleClass().add("ethereal-voice-header-pinned-minimal");
        } else {
            panelRoot.getStyleClass().remove("ethereal-voice-window-pinned");
            header.getStyleClass().remove("ethereal-voice-header-pinned-minimal");
        }

        headerBack.setManaged(!pinned);
        headerBack.setVisible(!pinned);
        // Keep the integrated header visible.
        titleDragStrip.setManaged(true);
        titleDragStrip.setVisible(true);

        // Keep the header toolbar visible and hide the separate toolbar row.
        if (voiceHeaderToolbar != null) {
            voiceHeaderToolbar.setVisible(true);
            voiceHeaderToolbar.setManaged(true);
        }
        voiceChatController.setVoiceToolbarRowVisible(false);

        header.setAlignment(pinned ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);

        voiceChatController.applyEtherealFloatingPinnedChrome(pinned);

        // Removing before adding keeps "pinned" from appearing twice in the style classes.
        pinGraphic.getStyleClass().remove("pinned");
        if (pinned) {
            pinGraphic.getStyleClass().add("pinned");
        }
        pinToggle.setTooltip(new Tooltip(pinned ? i18n.get("voice.settings.unpinTooltip") : i18n.get("voice.settings.pinTooltip")));
    }

    /**
     * Defers persisting the voice window bounds until the user stops moving/resizing (debounced).
     */
    private void schedulePersistEtherealVoiceWindowPosition() {
        // No save is scheduled while the window is hidden or not created yet.
        if (voiceSettingsStage == null || !voiceSettingsStage.isShowing()) {
            return;
        }
        if (etherealVoiceWindowPositionPersistDelay == null) {
            etherealVoiceWindowPositionPersistDelay = new PauseTransition(Duration.millis(450));
            etherealVoiceWindowPositionPersistDelay.setOnFinished(ev -> _lambda$schedulePersistEtherealVoiceWindowPosition$0(ev));
        }
        // Restarting on each call debounces the save. Only the bounds 450 ms after the last move
        // or resize are persisted.
        etherealVoiceWindowPositionPersistDelay.stop();
        etherealVoiceWindowPositionPersistDelay.playFromStart();
    }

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

    private void positionVoiceSettingsWindow() {
        VoicePrefs vp = preferencesService.getPreferences().getVoice();

        Rectangle2D visual = Screen.getPrimary().getVisualBounds();

        // The size is capped at 640x900 and at the screen minus 24 px, but never below 260x280. On
        // a 500 px wide screen maxW is 476. On a 250 px wide screen it is 260, which is larger
        // than the screen.
        double maxW = Math.min(640, Math.max(260, visual.getWidth() - 24));
        double maxH = Math.min(900, Math.max(280, visual.getHeight() - 24));

        double savedW = vp.getEtherealVoiceWindowWidth();
        double savedH = vp.getEtherealVoiceWindowHeight();
        // A saved size is used only when both sides meet the minimums. Anything smaller, such as
        // zero, falls back to the 260x280 default.
        if (savedW >= 260 && savedH >= 280) {
            voiceSettingsStage.setWidth(clamp(savedW, 260, maxW));
            voiceSettingsStage.setHeight(clamp(savedH, 280, maxH));
        } else {
            voiceSettingsStage.setWidth(clamp(260, 260, maxW));
            voiceSettingsStage.setHeight(clamp(280, 280, maxH));
        }

        double w = voiceSettingsStage.getWidth();
        double h = voiceSettingsStage.getHeight();

        double sx = vp.getEtherealVoiceWindowX();
        double sy = vp.getEtherealVoiceWindowY();
        // Negative saved coordinates always fall back to placing the window near the voice button,
        // even when the saved spot was on a screen left of or above the origin.
        if (sx >= 0 && sy >= 0 && isEtherealVoiceWindowPlacementValid(sx, sy, w, h)) {
            Rectangle2D b = visualBoundsForWindow(sx, sy, w, h);
            // Math.max keeps the upper bound at or above the screen's left edge. For bounds
            // 0..1920 and w 640, x is clamped to 0..1280.
            double maxX = Math.max(b.getMinX(), b.getMaxX() - w);
            double maxY = Math.max(b.getMinY(), b.getMaxY() - h);
            voiceSettingsStage.setX(clamp(sx, b.getMinX(), maxX));
            voiceSettingsStage.setY(clamp(sy, b.getMinY(), maxY));
            return;
        }

        // Fallback placement sits 8 px above the voice button, or below it if that would cross the
        // top. Only the primary screen bounds are used here. The right clamp runs before the left
        // clamp, so the left edge wins when the window is wider than the screen.
        Bounds buttonBounds = voiceButton.localToScreen(voiceButton.getBoundsInLocal());
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();

        double x = buttonBounds.getMinX();
        double y = buttonBounds.getMinY() - h - 8;

        if (y < screen.getMinY() + 8) {
            y = buttonBounds.getMaxY() + 8;
        }
        if (x + w > screen.getMaxX() - 8) {
            x = screen.getMaxX() - w - 8;
        }
        if (x < screen.getMinX() + 8) {
            x = screen.getMinX() + 8;
        }

        voiceSettingsStage.setX(x);
        voiceSettingsStage.setY(y);
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(v, max));
    }

    private static boolean isEtherealVoiceWindowPlacementValid(double x, double y, double w, double h) {
        // A saved placement counts as valid when the window's centre lies on some screen's visual
        // bounds. A window that is mostly off-screen still passes.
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
     * The first screen whose visual bounds intersect the window is used, so a window spanning two
     * screens follows the order of Screen.getScreens(). If none intersects, the primary screen is
     * used.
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
        return List.of(playCustomButton, playCoopButton);
    }

    private List<ToggleButton> etherealReplaySubNavButtons() {
        return List.of(replayOnlineButton, replayLiveButton, replayLocalButton);
    }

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
        wrapNavToggleWithDisclosureButton(playButton, "ethereal-play-icon", true);
        wrapNavToggleWithDisclosureButton(replayButton, "ethereal-replays-section-icon", false);
        applyEtherealSectionChevronAngles(false);
    }

    /**
     * Wraps the nav toggle in a row with a separate disclosure {@link Button}: only presses on the
     * small chevron button toggle the section.
     */
    private void wrapNavToggleWithDisclosureButton(ToggleButton navToggle, String iconStyleClass, boolean playSection) {
        ObservableList<Node> children = navButtonsContainer.getChildren();
        // A toggle that is not a direct child is skipped. That covers one already wrapped in a
        // row, so a repeat call has no effect.
        int idx = children.indexOf(navToggle);
        if (idx < 0) {
            return;
        }
        children.remove(navToggle);

        navToggle.setContentDisplay(ContentDisplay.LEFT);
        navToggle.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(navToggle, Priority.ALWAYS);

        Region mainIcon = new Region();
        mainIcon.getStyleClass().addAll("icon", iconStyleClass);
        navToggle.setGraphic(mainIcon);

        Region chevron = new Region();
        chevron.getStyleClass().add("ethereal-nav-section-chevron");
        if (playSection) {
            playSectionChevron = chevron;
        } else {
            replaySectionChevron = chevron;
        }

        Button disclosure = new Button();
        disclosure.setMnemonicParsing(false);
        disclosure.setFocusTraversable(false);
        disclosure.getStyleClass().add("ethereal-nav-disclosure-button");
        disclosure.setGraphic(chevron);
        disclosure.setOnAction(e -> _lambda$wrapNavToggleWithDisclosureButton$0(playSection, e));
        // The chevron button exists only in expanded mode. When collapsed it is neither shown nor
        // given layout space.
        disclosure.managedProperty().bind((ObservableValue<Boolean>) sidebarExpanded);
        disclosure.visibleProperty().bind((ObservableValue<Boolean>) sidebarExpanded);

        HBox row = new HBox(0, navToggle, disclosure);
        row.getStyleClass().add("ethereal-nav-disclosure-row");
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMaxWidth(Double.MAX_VALUE);

        // The row goes back at the toggle's old index, which keeps the nav order.
        children.add(idx, row);
    }

    private void applyEtherealPlaySectionChevron(boolean animate) {
        if (playSectionChevron == null) {
            return;
        }
        // An open section points the chevron at 90 degrees. A closed one points it at 0.
        double playTarget = isEtherealPlaySubsectionExpanded() ? 90.0 : 0.0;
        // While collapsed the chevron is hidden, so it snaps to the target angle without
        // animating.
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

    private void applyEtherealSectionChevronAngles(boolean animate) {
        applyEtherealPlaySectionChevron(animate);
        applyEtherealReplaySectionChevron(animate);
    }

    private void animateChevronTo(Region chevron, double toAngle) {
        // Chevrons are matched by identity. Any other region is ignored. The previous transition
        // is stopped so two transitions never drive the same chevron.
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


    private void animateEtherealSubsectionCollapse(List<ToggleButton> buttons) {
        if (buttons.isEmpty()) {
            return;
        }
        // Any list that lacks playCustomButton is treated as the replay section and uses the
        // replay timeline slot.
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
        for (int i = 0; i < buttons.size(); i++) {
            ToggleButton node = buttons.get(i);
            // Collapse staggers in reverse, so the last button fades first. For the three replay
            // buttons the end times are 240, 210 and 180 ms, from first to last.
            int rev = buttons.size() - 1 - i;
            double delay = rev * 30;
            timeline.getKeyFrames().add(new KeyFrame(Duration.millis(180 + delay),
                    new KeyValue(node.opacityProperty(), 0.0, Interpolator.EASE_IN),
                    new KeyValue(node.translateXProperty(), -16.0, Interpolator.EASE_IN)));
        }
        timeline.setOnFinished(e -> _lambda$animateEtherealSubsectionCollapse$0(buttons, e));
        if (isPlay) {
            playSubNavTimeline = timeline;
        } else {
            replaySubNavTimeline = timeline;
        }
        timeline.play();
    }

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
        // Key frames hold only end values, so the timeline animates from whatever the buttons show
        // at start. Resetting to opacity 0 and x -16 makes every expand slide in from the same
        // spot, even after an interrupted collapse.
        for (ToggleButton b : buttons) {
            b.setManaged(true);
            b.setVisible(true);
            b.setOpacity(0.0);
            b.setTranslateX(-16.0);
        }
        Timeline timeline = new Timeline();
        for (int i = 0; i < buttons.size(); i++) {
            ToggleButton node = buttons.get(i);
            // Expand staggers forward. For three buttons the end times are 260, 300 and 340 ms.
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
     * The cache is filled only once, on the first call. Control tooltips set after that are never
     * picked up, and controls that had no tooltip then are never touched by the visibility toggle.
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
     * Controls that are null are left out, so the list can be shorter than the fields named.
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

    private static void addSidebarNavTooltipControl(List<Control> list, Control control) {
        if (control != null) {
            list.add(control);
        }
    }

    private void applyEtherealSidebarNavTooltipVisibility() {
        // Caching must run before anything is cleared. An expanded sidebar sets the tooltips to
        // null, so a first capture taken afterwards would find nothing.
        ensureEtherealSidebarNavTooltipsCached();
        boolean compact = !sidebarExpanded.get();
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



    private void expandSidebarInstant() {
        // While the native chat sidebar policy is active, the sidebar never expands.
        if (nativeChatSidebar.isActive()) {
            return;
        }
        // Already expanded means nothing is reapplied.
        if (sidebarExpanded.get()) {
            return;
        }

        // The flag is set first because the tooltip visibility and the disclosure buttons bound to
        // it read it.
        sidebarExpanded.set(true);
        applyCompactAvatarAlignment();
        applyEtherealSidebarNavTooltipVisibility();
        // width-locked is dropped while the widths change and added back at the end.
        leftMenuPane.getStyleClass().remove("width-locked");
        if (!leftMenuPane.getStyleClass().contains("expanded")) {
            leftMenuPane.getStyleClass().add("expanded");
        }

        // Setting pref, min and max to the same value pins the width, so the layout cannot stretch
        // or shrink the pane.
        leftMenuPane.setPrefWidth(sidebarExpandedWidth);
        leftMenuPane.setMinWidth(sidebarExpandedWidth);
        leftMenuPane.setMaxWidth(sidebarExpandedWidth);

        sidebarToggle.setText(i18n.get("main.menu"));

        boolean playSecOpen = isEtherealPlaySubsectionExpanded();
        boolean replaySecOpen = isEtherealReplaySubsectionExpanded();
        List<ToggleButton> playSubButtons = etherealPlaySubNavButtons();

        // Sub-nav buttons are found by style class. Any one not in the play list follows the
        // replay section's state. A hidden button gets height 0 and opacity 0.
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

        // A preferred width of zero or less falls back to 140, and the result is never below 140.
        // A preferred width of 96 gives 140, while 180 stays 180.
        double rawBrandPref = brandLabel.prefWidth(-1.0);
        double brandTargetWidth = Math.max(rawBrandPref > 0 ? rawBrandPref : 140.0, 140.0);
        brandLabel.setMaxWidth(brandTargetWidth);
        brandLabel.setOpacity(1.0);

        profileInfoContainer.setManaged(true);
        profileInfoContainer.setVisible(true);
        profileInfoContainer.setOpacity(1.0);
        profileInfoContainer.setTranslateX(0.0);

        voiceControlsContainer.setManaged(true);
        voiceControlsContainer.setVisible(true);
        voiceControlsContainer.setOpacity(1.0);
        // On an instant expand the chevrons snap rather than animate.
        applyEtherealSectionChevronAngles(false);

        ensureSidebarContentClip();
        if (!leftMenuPane.getStyleClass().contains("width-locked")) {
            leftMenuPane.getStyleClass().add("width-locked");
        }

    }

}
