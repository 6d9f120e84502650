package com.alnofen.client.main;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.main.event.EtherealPreferenceColorsChangedEvent;
import com.alnofen.client.preferences.WindowPrefs;
import com.google.common.eventbus.Subscribe;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Window;
import javafx.util.Duration;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup its own controller with its own sidebar state.
 */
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

    public StackPane profileAvatarContainer;

    public VBox profileInfoContainer;

    public ContextMenu profileContextMenu;

    public VBox navButtonsContainer;

    public HBox voiceControlsContainer;

    public Pane subSidebarPane;

    private enum SidePanelMode {
        OPTIONS,
        PROFILE
    }

    private boolean animating = false;
    /** Clips {@link #leftMenuPane} content to its bounds so children cannot paint outside during resize animations. */
    private Rectangle sidebarAnimationClip;
    /** Reused across sidebar expand/collapse animations. */
    private Timeline sidebarToggleTimeline;
    private double sidebarExpandedWidth = 280.0;
    private final com.alnofen.client.chat.nativechat.NativeChatSidebarPolicy nativeChatSidebar =
            new com.alnofen.client.chat.nativechat.NativeChatSidebarPolicy();

    private final BooleanProperty sidebarExpanded = new SimpleBooleanProperty(false);
    private final BooleanProperty sidePanelOpen = new SimpleBooleanProperty(false);
    /**
     * Null while no side panel mode has been chosen.
     */
    private SidePanelMode currentSidePanelMode = null;

    /** Ethereal sidebar: nav/sub-nav rows in current order; used for drag regrouping (PLAY/REPLAY subs stay with parents). */
    private List<List<Node>> etherealSidebarNavBlocks = List.of();
    /** Same order as {@link #etherealSidebarNavBlocks}. */
    private List<EtherealSidebarNavBlock> etherealSidebarNavBlockIds = List.of();
    private boolean etherealSidebarReorderDragging;
    private Region etherealSidebarReorderDropLine;

    /** Height of the dragged nav block (for sibling shift translations). */
    private double etherealSidebarReorderDragBlockHeight;
    /** Last insert index used for slot targets (an unchanged insert avoids redundant timelines). */
    private int etherealSidebarReorderLastSlotInsert = Integer.MIN_VALUE;

    /** Running or last played timeline animating sibling {@code translateY} during drag. */
    private javafx.animation.Animation etherealSidebarReorderSlotShiftAnimation;

    /**
     * The clip is created once and bound to the pane size, then re-installed on each call.
     */
    private void ensureSidebarContentClip() {
        if (sidebarAnimationClip == null) {
            sidebarAnimationClip = new Rectangle();
            sidebarAnimationClip.widthProperty().bind(leftMenuPane.widthProperty());
            sidebarAnimationClip.heightProperty().bind(leftMenuPane.heightProperty());
        }
        leftMenuPane.setClip(sidebarAnimationClip);
    }

    public void onToggleSidebar() {
        // The sidebar cannot be toggled while native chat has taken it over.
        if (nativeChatSidebar.isActive()) {
            return;
        }
        // Ignores toggles while a width animation runs. collapseSidebarInstant clears this flag.
        if (animating) return;
        animating = true;

        boolean opening = !sidebarExpanded.get();
        // The new state is set before the helpers below, which read sidebarExpanded.
        sidebarExpanded.set(opening);
        applyCompactAvatarAlignment();
        applyEtherealSidebarNavTooltipVisibility();
        // Remove width lock while the width animates
        leftMenuPane.getStyleClass().remove("width-locked");

        ensureSidebarContentClip();

        // Get sub-nav buttons
        List<Node> subButtons = navButtonsContainer.getChildren().stream()
                .filter(n -> n.getStyleClass().contains("ethereal-sub-nav-button"))
                .toList();

        boolean playSecOpen = isEtherealPlaySubsectionExpanded();
        boolean replaySecOpen = isEtherealReplaySubsectionExpanded();

        List<Node> subButtonsToAnimateOpen = new ArrayList<>();
        if (opening && playSecOpen) {
            subButtonsToAnimateOpen.addAll(etherealPlaySubNavButtons());
        }
        if (opening && replaySecOpen) {
            subButtonsToAnimateOpen.addAll(etherealReplaySubNavButtons());
        }

        // Set initial states for opening animation
        if (opening) {
            if (!leftMenuPane.getStyleClass().contains("expanded")) {
                leftMenuPane.getStyleClass().add("expanded");
            }
            sidebarToggle.setText(i18n.get("main.menu"));
            List<ToggleButton> playSubButtons = etherealPlaySubNavButtons();
            // Sub-buttons of open sections start managed but transparent, offset -20px and zero
            // height, so the staggered frames can grow them in. Sub-buttons of closed sections
            // stay out of layout entirely.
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
            sidebarToggle.setText("");
        }

        // 280px expanded, 60px collapsed.
        double targetWidth = opening ? sidebarExpandedWidth : 60.0;
        // prefWidth computes label intrinsic width for the animation target
        double brandTargetWidth = opening ? Math.max(brandLabel.prefWidth(-1), 140.0) : 0.0;

        // The shared timeline is stopped and emptied so frames from an earlier toggle cannot keep
        // driving the same properties.
        if (sidebarToggleTimeline == null) {
            sidebarToggleTimeline = new Timeline();
        } else {
            sidebarToggleTimeline.stop();
            sidebarToggleTimeline.getKeyFrames().clear();
        }
        Timeline timeline = sidebarToggleTimeline;

        List<KeyValue> keyValues = new ArrayList<>();

        // Add base keyframe for width
        keyValues.add(new KeyValue(leftMenuPane.prefWidthProperty(), targetWidth));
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
            Node container = subSidebarPane.getChildren().get(0);
            WindowPrefs wp = preferencesService.getPreferences().getMainWindow();
            // A null mode falls through to the options panel's docked setting.
            boolean isDocked = currentSidePanelMode == SidePanelMode.PROFILE ? wp.getProfilePanelDocked() : wp.getOptionsPanelDocked();

            if (isDocked) {
                // A docked side panel sits 10px past the sidebar edge: 290px when expanded, 70px
                // when collapsed.
                keyValues.add(new KeyValue(container.translateXProperty(), targetWidth + 10.0));
            }
        }

        timeline.getKeyFrames().add(new KeyFrame(Duration.millis(300), keyValues.toArray(new KeyValue[0])));

        // Staggered sub-item animation
        if (opening) {
            // Expand from collapsed to visible
            for (int i = 0; i < subButtonsToAnimateOpen.size(); i++) {
                Node sub = subButtonsToAnimateOpen.get(i);
                // Each sub-button finishes 40ms after the previous one, so the third (i = 2) ends
                // at 380ms.
                double delay = i * 40; // Stagger: each item delayed by index * 40ms
                timeline.getKeyFrames().add(new KeyFrame(Duration.millis(300 + delay),
                        new KeyValue(sub.opacityProperty(), 1.0),
                        new KeyValue(sub.translateXProperty(), 0.0),
                        new KeyValue(((Region) sub).prefHeightProperty(), 40.0)));
            }
        } else {
            // Collapse all sub-items, sliding them to the left
            for (int i = 0; i < subButtons.size(); i++) {
                Node sub = subButtons.get(i);
                // No stagger on collapse - all items collapse together at same time
                timeline.getKeyFrames().add(new KeyFrame(Duration.millis(300),
                        new KeyValue(sub.opacityProperty(), 0.0),
                        new KeyValue(sub.translateXProperty(), -20.0),
                        new KeyValue(((Region) sub).prefHeightProperty(), 0.0)));
            }
        }

        // The finish handler receives the direction and the full sub-button list captured at
        // start.
        timeline.setOnFinished(e -> _lambda$onToggleSidebar$1(opening, subButtons, e));
        timeline.play();
    }

    /**
     * Snap ethereal sidebar to collapsed width with no transitions or timeline.
     */
    private void collapseSidebarInstant() {
        // Stopping the timeline first keeps a running animation from overwriting the snapped
        // widths.
        if (sidebarToggleTimeline != null) {
            sidebarToggleTimeline.stop();
        }
        animating = false;
        sidebarExpanded.set(false);
        leftMenuPane.getStyleClass().remove("expanded");
        if (!leftMenuPane.getStyleClass().contains("width-locked")) {
            leftMenuPane.getStyleClass().add("width-locked");
        }
        leftMenuPane.setMinWidth(60.0);
        leftMenuPane.setPrefWidth(60.0);
        leftMenuPane.setMaxWidth(60.0);
        sidebarToggle.setText("");
        brandLabel.setMaxWidth(0.0);
        brandLabel.setOpacity(0.0);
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
        if (profileAvatarContainer != null) {
            // Collapsed mode nudges the avatar 5px left. Expanded mode resets it to 0.
            profileAvatarContainer.setTranslateX(sidebarExpanded.get() ? 0.0 : -5.0);
        }
    }

    @Subscribe
    public void onEtherealPreferenceColorsChanged(EtherealPreferenceColorsChangedEvent event) {
        updateEtherealStyles();
    }

    private void updateEtherealStyles() {
        Scene scene = mainRoot.getScene();
        // Before the window is shown the scene is null, and a null root is passed on.
        Node sceneRoot = scene != null ? scene.getRoot() : null;
        uiService.applyEtherealPreferenceColorsToRegisteredScenesAnd(sceneRoot, mainRoot);
        applyEtherealColorsToPopupsOwnedByMainWindow();
        applyBackgroundOpacityStyle();
    }

    private void installEtherealPopupColorHooks() {
        if (profileContextMenu != null) {
            profileContextMenu.setOnShowing(e -> _lambda$installEtherealPopupColorHooks$0(e));
        }
        if (navigationDropdown != null) {
            // Deferred to the next pulse so the dropdown's popup window exists when colors are
            // applied.
            navigationDropdown.setOnShown(e -> JavaFxUtil.runLater(this::applyEtherealColorsToPopupsOwnedByMainWindow));
        }
    }

    private void applyEtherealColorsToPopupsOwnedByMainWindow() {
        Scene mainScene = mainRoot.getScene();
        Window owner = mainScene != null ? mainScene.getWindow() : null;
        uiService.applyEtherealPreferenceColorsToPopupsOwnedBy(owner);
    }

    private Map<EtherealSidebarNavBlock, List<Node>> buildEtherealSidebarBlockNodeMap() {
        // Reordering depends on PLAY and REPLAY headers sitting in HBox rows. Otherwise the map is
        // empty and callers leave the container untouched.
        if (!(playButton.getParent() instanceof HBox playRow && replayButton.getParent() instanceof HBox replayRow)) {
            return Map.of();
        }
        Map<EtherealSidebarNavBlock, List<Node>> m = new EnumMap<>(EtherealSidebarNavBlock.class);
        m.put(EtherealSidebarNavBlock.NEWS, List.of(newsButton));
        m.put(EtherealSidebarNavBlock.CHAT, List.of(chatButton));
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

    private List<EtherealSidebarNavBlock> resolveEtherealSidebarNavOrderFromPrefs() {
        var raw = preferencesService.getPreferences().getMainWindow().getEtherealSidebarNavBlockOrder();
        // A missing or empty preference yields a fresh mutable copy of the default order.
        if (raw == null || raw.isEmpty()) {
            return new ArrayList<>(EtherealSidebarNavBlock.defaultOrder());
        }
        List<EtherealSidebarNavBlock> parsed = new ArrayList<>();
        for (String s : raw) {
            try {
                // Names that no longer match an enum constant are dropped silently instead of
                // failing the whole order.
                parsed.add(EtherealSidebarNavBlock.valueOf(s));
            } catch (IllegalArgumentException ignored) {
            }
        }
        Set<EtherealSidebarNavBlock> seen = EnumSet.noneOf(EtherealSidebarNavBlock.class);
        // seen.add returns false for a repeat, so only the first occurrence of each block is kept.
        // With ["CHAT", "BOGUS", "CHAT"] the result starts with CHAT, and the loop below appends
        // every other default block in default order.
        parsed.removeIf(b -> !seen.add(b));
        for (EtherealSidebarNavBlock b : EtherealSidebarNavBlock.defaultOrder()) {
            if (!seen.contains(b)) {
                parsed.add(b);
            }
        }
        return parsed;
    }

    private void applyPersistedEtherealSidebarNavOrder() {
        applyEtherealSidebarNavOrder(resolveEtherealSidebarNavOrderFromPrefs());
    }

    private void applyEtherealSidebarNavOrder(List<EtherealSidebarNavBlock> order) {
        Map<EtherealSidebarNavBlock, List<Node>> map = buildEtherealSidebarBlockNodeMap();
        if (map.isEmpty()) {
            return;
        }
        var ch = navButtonsContainer.getChildren();
        if (etherealSidebarReorderDropLine != null) {
            ch.remove(etherealSidebarReorderDropLine);
        }
        // Clearing also removes the drop line, so ensureEtherealSidebarReorderDropLine re-adds it
        // after the rebuilt blocks.
        ch.clear();
        List<List<Node>> newBlocks = new ArrayList<>();
        List<EtherealSidebarNavBlock> newIds = new ArrayList<>();
        for (EtherealSidebarNavBlock id : order) {
            List<Node> nodes = map.get(id);
            // Ids without a node group are dropped from both lists, which keeps
            // etherealSidebarNavBlocks and etherealSidebarNavBlockIds index-aligned.
            if (nodes != null) {
                ch.addAll(nodes);
                newBlocks.add(nodes);
                newIds.add(id);
            }
        }
        // Immutable snapshots, so drag code cannot change the block lists in place.
        etherealSidebarNavBlocks = List.copyOf(newBlocks);
        etherealSidebarNavBlockIds = List.copyOf(newIds);
        ensureEtherealSidebarReorderDropLine();
        etherealSidebarReorderDropLine.setVisible(false);
    }

    private void persistEtherealSidebarNavOrder() {
        List<String> names = etherealSidebarNavBlockIds.stream()
                .map(Enum::name)
                .collect(Collectors.toList());
        // Replaces the stored order in place, then saves asynchronously.
        preferencesService.getPreferences().getMainWindow().getEtherealSidebarNavBlockOrder().setAll(names);
        preferencesService.storeInBackground();
    }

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
        ensureEtherealSidebarReorderDropLine();
        hookEtherealSidebarReorderSceneRelease();
    }

    private void ensureEtherealSidebarReorderDropLine() {
        if (etherealSidebarReorderDropLine == null) {
            Region line = new Region();
            line.setMouseTransparent(true);
            // Unmanaged so the line never takes space in the VBox. Mouse-transparent so it does
            // not take drag events from the buttons below it.
            line.setManaged(false);
            line.setVisible(false);
            line.getStyleClass().add("ethereal-sidebar-reorder-drop-line");
            // Tracks the container width minus 12px, so the line stays narrower as the sidebar
            // resizes.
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
            // Cleared after stopping so a later stop call does nothing.
            etherealSidebarReorderSlotShiftAnimation.stop();
            etherealSidebarReorderSlotShiftAnimation = null;
        }
    }

    private double etherealSidebarReorderMeasureDraggedBlockHeight(int blockIndex) {
        var block = etherealSidebarNavBlocks.get(blockIndex);
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (var n : block) {
            // Unmanaged sub-buttons are left out so a collapsed PLAY or REPLAY section measures
            // only its header row.
            if (!n.isManaged()) {
                continue;
            }
            var b = n.getBoundsInParent();
            minY = Math.min(minY, b.getMinY());
            maxY = Math.max(maxY, b.getMaxY());
        }
        // No managed node means the block has no laid-out bounds, so a fixed 28px is used.
        // Otherwise the height is at least 12px. Bounds at minY 100 and maxY 164 give 64.
        if (minY == Double.POSITIVE_INFINITY) {
            return 28.0;
        }
        return Math.max(12.0, maxY - minY);
    }

    /**
     * Animates sibling blocks so the vacant slot follows the drop gap.
     */
    private void updateEtherealSidebarReorderSlotShiftsForCurrentInsert(int from, int insert) {
        if (from < 0 || !etherealSidebarReorderDragging) {
            return;
        }
        int n = etherealSidebarNavBlocks.size();
        // Clamps insert to 0..n-1. A block can only take an existing slot, so insert 7 with five
        // blocks becomes 4.
        insert = Math.max(0, Math.min(insert, n - 1));
        // The sentinel Integer.MIN_VALUE never matches a clamped index, so the first call during a
        // drag always builds a timeline. Later calls with the same slot do nothing.
        if (insert == etherealSidebarReorderLastSlotInsert) {
            return;
        }
        etherealSidebarReorderStopSlotShiftAnimation();
        etherealSidebarReorderLastSlotInsert = insert;
        double H = etherealSidebarReorderDragBlockHeight;
        Timeline shiftTimeline = new Timeline();
        for (int b = 0; b < n; b++) {
            if (b == from) {
                continue;
            }
            double target = 0;
            // Moving a block up (insert < from) pushes the blocks from insert up to just before
            // from down by H. Moving it down pushes the blocks after from through insert up by H.
            // For example, from = 3 and insert = 1 shift blocks 1 and 2 by +H. Every other block
            // animates back to 0, so shifts from an earlier insert position are undone.
            if (insert < from) {
                if (b >= insert && b < from) {
                    target = H;
                }
            } else if (insert > from) {
                if (b > from && b <= insert) {
                    target = -H;
                }
            }
            for (Node node : etherealSidebarNavBlocks.get(b)) {
                // Nodes that are both unmanaged and hidden, such as sub-buttons of a collapsed
                // section, take no space and are not moved.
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

}
