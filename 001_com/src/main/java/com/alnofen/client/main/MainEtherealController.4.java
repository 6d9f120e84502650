package com.alnofen.client.main;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.main.event.NavigationItem;
import com.alnofen.client.preferences.WindowPrefs;
import com.alnofen.client.ui.StageHolder;
import com.alnofen.client.voice.VoiceConnectionState;
import com.alnofen.client.voice.VoicePrefs;
import com.alnofen.client.voice.ui.VoiceChatController;
import com.alnofen.client.voice.ui.VoiceIcons;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Slf4j
/** Ethereal skin: custom chrome, voice panel window, sidebar gutter paint. */
public class MainEtherealController extends MainController {

    public Region sidebarDragger;

    /**
     * Single voice window (a persistent Stage + Scene). Hidden with {@link Stage#hide()}, not closed, so the
     * {@link VoiceChatController} stays alive.
     */
    private Stage voiceSettingsStage;

    private VBox etherealVoiceFloatingRoot;
        private HBox etherealVoiceHeader;
        private Button etherealVoiceBackButton;
        private HBox etherealVoiceTitleStrip;
        private HBox etherealVoiceHeaderToolbar;
        private javafx.scene.control.ToggleButton etherealVoicePinToggle;
        private Region etherealVoicePinGraphic;
        private Button etherealVoiceHdrMuteButton;
        private Button etherealVoiceHdrDeafenButton;

        /**
         * Parses an ISO local date-time and reads it as UTC wall time. Null or unparseable input
         * counts as not active instead of throwing, so a malformed expiry never enables anything.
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
            WindowPrefs prefs = preferencesService.getPreferences().getMainWindow();
            String path = prefs.getBackgroundImagePath();
            // A user-chosen image path wins over the enabled flag, so a set path shows even when
            // background images are turned off.
            if (path != null && !path.isEmpty()) {
                setBackgroundImage(path);
                return;
            }
            if (!prefs.getBackgroundImageEnabled()) {
                setBackgroundImage("");
                return;
            }
            // With no selected toggle the item is null and the background is cleared. Only the
            // PLAY section gets the remote image.
            Toggle selected = mainNavigation.getSelectedToggle();
            NavigationItem item = selected == null ? null : (NavigationItem) selected.getUserData();
            if (item == NavigationItem.PLAY) {
                setBackgroundImage("https://raw.githubusercontent.com/example-org/patchnotes/master/news.png");
            } else {
                setBackgroundImage("");
            }
        }

        @Override
        protected void syncSidebarDraggerForPlaySurface(NavigationItem item) {
            // The dragger may not be injected in every layout. Without it there is nothing to
            // paint.
            if (sidebarDragger == null) {
                return;
            }
            String gutterClass = "sidebar-dragger-play-gutter";
            String solidClass = "sidebar-dragger-solid";
            // The gutter and solid classes are kept mutually exclusive. The contains check keeps
            // repeated calls from stacking duplicate entries in the style class list.
            if (item != null && shouldPaintSidebarGutterWithPlaySurface(item)) {
                mergePlaySurfaceColorIntoInlineStyle(sidebarDragger, buildPlaySurfaceInlineStyle(item));
                if (!sidebarDragger.getStyleClass().contains(gutterClass)) {
                    sidebarDragger.getStyleClass().remove(solidClass);
                    sidebarDragger.getStyleClass().add(gutterClass);
                }
            } else {
                // An empty style strips the play-surface colour out of the inline style, so the
                // solid class alone decides the look.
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
            // A null state would throw here. States not listed keep whatever style the button
            // already has.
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
            // This skin shows voice chat in its own stage, not the base popup, so no popup is
            // kept.
            voicePopup = null;
        }

        @Override
        public void onVoiceButtonClicked() {
            if (voiceButton == null) {
                return;
            }
            ensureVoiceSettingsWindow();
            // A second click hides the window without closing it. The stage, scene and voice
            // controller stay built for the next open.
            if (voiceSettingsStage.isShowing()) {
                voiceSettingsStage.hide();
                return;
            }
            // The window is positioned before show so it does not flash at its old spot. Chrome
            // and preference colours are applied after show, once the scene is live.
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
            // Built only once, and every listener below is added only once. Calling this again is
            // a no-op.
            if (voiceSettingsStage != null) {
                return;
            }
            voiceSettingsStage = new Stage();
            installVoiceWindowTaskbarIcons(voiceSettingsStage);
            // Style and modality must be set before the stage is first shown. That is why they sit
            // here and not in the show path.
            voiceSettingsStage.initStyle(StageStyle.TRANSPARENT);
            voiceSettingsStage.initModality(Modality.NONE);
            voiceSettingsStage.setResizable(true);
            voiceSettingsStage.setTitle(i18n.get("voice.settings.windowTitle"));

            Rectangle2D vis = Screen.getPrimary().getVisualBounds();
            // Max size is the screen's visual bounds less a 24px margin, capped at 640x900 and
            // never below the 260x280 minimum. A 1920-wide screen gives 640. A 500-wide screen
            // gives 476. A 200-wide screen gives 260.
            double maxW = Math.min(640, Math.max(260, vis.getWidth() - 24));
            double maxH = Math.min(900, Math.max(280, vis.getHeight() - 24));
            voiceSettingsStage.setMinWidth(260);
            voiceSettingsStage.setMinHeight(280);
            voiceSettingsStage.setMaxWidth(maxW);
            voiceSettingsStage.setMaxHeight(maxH);

            VoicePrefs vp = preferencesService.getPreferences().getVoice();

            Button backButton = new Button("\u2039");
            backButton.setMnemonicParsing(false);
            backButton.getStyleClass().add("ethereal-voice-panel-back");
            backButton.setOnAction(this::_lambda$ensureVoiceSettingsWindow$0);
            Tooltip.install(backButton, new Tooltip(i18n.get("voice.settings.closePanel")));
            etherealVoiceBackButton = backButton;

            HBox titleDragStrip = new HBox();
            etherealVoiceTitleStrip = titleDragStrip;
            titleDragStrip.setAlignment(Pos.CENTER_LEFT);
            HBox.setHgrow(titleDragStrip, Priority.ALWAYS);
            titleDragStrip.getStyleClass().add("ethereal-voice-panel-drag-strip");
            Tooltip.install(titleDragStrip, new Tooltip(i18n.get("voice.settings.panelHeader")));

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
            etherealVoiceHdrMuteButton.setGraphic(VoiceIcons.mic(vp.isSelfMuted(), 19.0));
            Tooltip.install(etherealVoiceHdrMuteButton, new Tooltip(i18n.get("voice.toolbar.muteTooltip")));
            etherealVoiceHdrMuteButton.setOnAction(e -> _lambda$ensureVoiceSettingsWindow$1(vp, e));

            etherealVoiceHdrDeafenButton = new Button();
            etherealVoiceHdrDeafenButton.setMnemonicParsing(false);
            etherealVoiceHdrDeafenButton.getStyleClass().add("ethereal-voice-header-tool-button");
            etherealVoiceHdrDeafenButton.setPrefWidth(28);
            etherealVoiceHdrDeafenButton.setPrefHeight(28);
            etherealVoiceHdrDeafenButton.setGraphic(VoiceIcons.headset(vp.isSelfDeafened(), 19.0));
            Tooltip.install(etherealVoiceHdrDeafenButton, new Tooltip(i18n.get("voice.toolbar.deafenTooltip")));
            etherealVoiceHdrDeafenButton.setOnAction(e -> _lambda$ensureVoiceSettingsWindow$2(vp, e));

            Button hdrSettingsButton = new Button();
            hdrSettingsButton.setMnemonicParsing(false);
            hdrSettingsButton.getStyleClass().add("ethereal-voice-header-tool-button");
            hdrSettingsButton.setPrefWidth(28);
            hdrSettingsButton.setPrefHeight(28);
            Region hdrSettingsGraphic = new Region();
            hdrSettingsGraphic.getStyleClass().addAll("icon", "settings-icon");
            hdrSettingsButton.setGraphic(hdrSettingsGraphic);
            Tooltip.install(hdrSettingsButton, new Tooltip(i18n.get("voice.toolbar.settingsTooltip")));
            hdrSettingsButton.setOnAction(this::_lambda$ensureVoiceSettingsWindow$3);

            etherealVoiceHeaderToolbar = new HBox(2, etherealVoiceHdrMuteButton, etherealVoiceHdrDeafenButton, hdrSettingsButton);
            etherealVoiceHeaderToolbar.setAlignment(Pos.CENTER_RIGHT);
            etherealVoiceHeaderToolbar.getStyleClass().add("ethereal-voice-header-tools");

            vp.selfMutedProperty().addListener((obs, ov, nv) -> _lambda$ensureVoiceSettingsWindow$4(obs, ov, nv));
            vp.selfDeafenedProperty().addListener((obs, ov, nv) -> _lambda$ensureVoiceSettingsWindow$6(obs, ov, nv));
            // Mute and deafen only make sense while connected. Clearing managed as well as visible
            // removes their space from the toolbar, so the settings button slides right.
            Runnable refreshEtherealVoiceHdrTools = () -> {
                boolean conn = voiceService.getConnectionState() == VoiceConnectionState.CONNECTED;
                etherealVoiceHdrMuteButton.setVisible(conn);
                etherealVoiceHdrMuteButton.setManaged(conn);
                etherealVoiceHdrDeafenButton.setVisible(conn);
                etherealVoiceHdrDeafenButton.setManaged(conn);
            };
            voiceService.connectionStateProperty().addListener((obs, ov, nv) -> _lambda$ensureVoiceSettingsWindow$9(refreshEtherealVoiceHdrTools, obs, ov, nv));
            // Runs once for the current state. The listener above only fires on later changes.
            JavaFxUtil.runLater(refreshEtherealVoiceHdrTools);

            HBox header = new HBox(8, backButton, titleDragStrip, etherealVoiceHeaderToolbar, etherealVoicePinToggle);
            etherealVoiceHeader = header;
            header.setAlignment(Pos.CENTER_LEFT);
            header.getStyleClass().add("ethereal-voice-panel-header");

            // Holds the press offset (x, y) between the press and drag handlers, since lambdas
            // cannot reassign locals.
            final double[] voiceWindowDrag = new double[2];
            titleDragStrip.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> _lambda$ensureVoiceSettingsWindow$10(voiceWindowDrag, e));
            titleDragStrip.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> _lambda$ensureVoiceSettingsWindow$11(voiceWindowDrag, e));

            VBox panelRoot = new VBox(10);
            etherealVoiceFloatingRoot = panelRoot;
            panelRoot.getStyleClass().add("voice-ethereal-window-root");
            panelRoot.setFocusTraversable(false);
            panelRoot.setPadding(new Insets(12, 14, 14, 14));

            // The check stops the class being added twice if this root was styled before.
            if (!voiceChatController.getRoot().getStyleClass().contains("voice-panel-ethereal")) {
                voiceChatController.getRoot().getStyleClass().add("voice-panel-ethereal");
            }
            VBox.setVgrow(voiceChatController.getRoot(), Priority.ALWAYS);
            panelRoot.getChildren().setAll(header, voiceChatController.getRoot());

            voiceChatController.setVoiceUserListMaxHeight(Double.MAX_VALUE);
            // The header toolbar already carries mute, deafen and settings, so the controller's
            // own toolbar row is hidden.
            voiceChatController.setVoiceToolbarRowVisible(false);

            Scene scene = new Scene(panelRoot, 260, 280);
            // A transparent fill lets the styled root's shape show through the undecorated
            // transparent stage.
            scene.setFill(Color.TRANSPARENT);
            uiService.registerScene(scene);
            uiService.applyEtherealPreferenceColorsTo(panelRoot);
            voiceSettingsStage.setScene(scene);

            // Opens at exactly the minimum size. The user grows it through the custom edge resize.
            voiceSettingsStage.setWidth(260);
            voiceSettingsStage.setHeight(280);
            installEtherealVoiceWindowEdgeResize(voiceSettingsStage, panelRoot, scene, header);

            // React to the user moving or resizing the window.
            voiceSettingsStage.xProperty().addListener((obs, ov, nv) -> _lambda$ensureVoiceSettingsWindow$12(obs, ov, nv));
            voiceSettingsStage.yProperty().addListener((obs, ov, nv) -> _lambda$ensureVoiceSettingsWindow$13(obs, ov, nv));
            voiceSettingsStage.widthProperty().addListener((obs, ov, nv) -> _lambda$ensureVoiceSettingsWindow$14(obs, ov, nv));
            voiceSettingsStage.heightProperty().addListener((obs, ov, nv) -> _lambda$ensureVoiceSettingsWindow$15(obs, ov, nv));

            voiceSettingsStage.setOnHidden(e -> _lambda$ensureVoiceSettingsWindow$16(e));

            // The pinned state comes from the voice preferences. The pinned UI is applied once
            // right away so the first show already matches the saved value.
            etherealVoicePinToggle.selectedProperty().addListener((obs, ov, nv) -> _lambda$ensureVoiceSettingsWindow$17(vp, obs, ov, nv));
            applyEtherealVoicePinnedUi(etherealVoicePinToggle.isSelected(), etherealVoiceFloatingRoot, etherealVoiceHeader, etherealVoiceBackButton, etherealVoiceTitleStrip, etherealVoicePinGraphic, etherealVoicePinToggle, etherealVoiceHeaderToolbar);
        }

        /**
         * Copies the main {@link StageHolder} stage's icons; otherwise loads the bundled app icons in several sizes.
         */
        private void installVoiceWindowTaskbarIcons(Stage stage) {
            try {
                // The main window's icons are reused when present. Any failure reading them falls
                // through to the bundled set.
                Stage main = StageHolder.getStage();
                if (main != null && !main.getIcons().isEmpty()) {
                    stage.getIcons().setAll(main.getIcons());
                    return;
                }
            } catch (Exception e) {
                log.debug("Could not copy main stage icons for voice window", e);
            }
            List<Image> icons = new ArrayList<>();
            // Sizes with no resource, or whose image fails to decode, are skipped. If none load,
            // the stage keeps its default icons.
            for (int size : new int[] { 16, 32, 48, 64, 128, 256 }) {
                URL u = MainEtherealController.class.getResource("/images/appicons/" + size + ".png");
                if (u != null) {
                    try (InputStream in = u.openStream()) {
                        Image img = new Image(in);
                        if (!img.isError()) {
                            icons.add(img);
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
            if (!icons.isEmpty()) {
                stage.getIcons().setAll(icons);
            }
        }

        private void applyEtherealVoiceFloatingChrome() {
            // Nothing to restyle until the window has been built.
            if (etherealVoiceFloatingRoot == null || etherealVoicePinToggle == null) {
                return;
            }
            applyEtherealVoicePinnedUi(etherealVoicePinToggle.isSelected(), etherealVoiceFloatingRoot, etherealVoiceHeader, etherealVoiceBackButton, etherealVoiceTitleStrip, etherealVoicePinGraphic, etherealVoicePinToggle, etherealVoiceHeaderToolbar);
        }

        /**
         * {@link StageStyle#TRANSPARENT} has no native frame; these are the edges of our own resize handling.
         */
        private enum EtherealVoiceResizeEdge {
            /**
             * The pointer is inside the panel, away from every edge band. No resize and the
             * default cursor.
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

        private void installEtherealVoiceWindowEdgeResize(Stage stage, VBox panelRoot, Scene scene, Node header) {
            // Move, exit and press are filtered on the panel root, where edge detection uses its
            // bounds. Drag and release are filtered on the scene so they are seen whatever node
            // the gesture targets.
            panelRoot.addEventFilter(MouseEvent.MOUSE_MOVED, e -> _lambda$installEtherealVoiceWindowEdgeResize$0(panelRoot, header, scene, e));
            panelRoot.addEventFilter(MouseEvent.MOUSE_EXITED, e -> _lambda$installEtherealVoiceWindowEdgeResize$1(scene, e));
            panelRoot.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> _lambda$installEtherealVoiceWindowEdgeResize$2(panelRoot, header, stage, e));
            scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> _lambda$installEtherealVoiceWindowEdgeResize$3(stage, e));
            scene.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> _lambda$installEtherealVoiceWindowEdgeResize$4(scene, e));
        }

        private static EtherealVoiceResizeEdge resolveEtherealVoiceResizeEdge(double lx, double ly, double w, double h) {
            // Edge band width in pixels. With w=260 the east band starts at lx >= 252 and the west
            // band ends below 8.
            int m = 8;
            boolean west = lx < m;
            boolean east = lx >= w - m;
            boolean north = ly < m;
            boolean south = ly >= h - m;
            // Corners are checked first, so a point inside both a horizontal and a vertical band
            // resolves to the corner. On a very small window both west and east can be true, and
            // west wins.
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

        private static boolean isPickUnderHeader(MouseEvent e, Node header) {
            // Walks from the picked node up through its parents. It returns true for the header
            // itself or anything inside it, and false when nothing was picked.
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
}
