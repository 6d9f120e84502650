/*
 * Builds the voice chat panel: it binds the user list to the voice service's current channel
 * users, keeps the status label, connect button and channel name in step with the connection
 * state, and drives the mute, deafen and settings toolbar from the voice preferences. Listeners on
 * service and preference properties hand their UI updates to Platform.runLater, so the changes run
 * on the JavaFX application thread. The session id of the local user is cached in a one-element
 * array that the cell factory and the connection listener both read. Each row of the list is a
 * reusable UserListCell that attaches listeners to the user it shows and detaches them when
 * rebound.
 */
package com.alnofen.client.voice.ui;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.voice.VoiceChannel;
import com.alnofen.client.voice.VoiceConnectionState;
import com.alnofen.client.voice.VoicePrefs;
import com.alnofen.client.voice.VoiceService;
import com.alnofen.client.voice.VoiceUser;
import com.alnofen.client.voice.event.OpenVoiceSettingsEvent;
import com.google.common.eventbus.EventBus;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.MapChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
@RequiredArgsConstructor
public class VoiceChatController implements Controller<VBox>, InitializingBean {

    /**
     * Status label colours, one per connection state, chosen by updateConnectionState.
     */
    private static final String STYLE_ONLINE = "-fx-text-fill: #44cc44;";
    private static final String STYLE_CONNECTING = "-fx-text-fill: #cccc44;";
    private static final String STYLE_OFFLINE = "-fx-text-fill: #888888;";
    private static final String STYLE_ERROR = "-fx-text-fill: #cc4444;";
    /**
     * Package-private so the nested UserListCell can tell the local user's talking marker apart
     * from everyone else's.
     */
    static final String STYLE_TALKING_SELF = "-fx-text-fill: #4488ff; -fx-font-size: 10px;";
    static final String STYLE_TALKING_OTHER = "-fx-text-fill: #44cc44; -fx-font-size: 10px;";

    private final VoiceService voiceService;
    private final PreferencesService preferencesService;
    private final UiService uiService;
    private final I18n i18n;
    private final EventBus eventBus;

    @FXML
    public VBox root;
    @FXML
    public Label channelNameLabel;
    @FXML
    public Label statusLabel;
    @FXML
    public Button connectButton;
    /** May be null; the mute, deafen and settings buttons are then toggled individually. */
    @FXML
    public HBox voiceToolbarRow;
    @FXML
    public Button voicePanelMuteButton;
    @FXML
    public Button voicePanelDeafenButton;
    @FXML
    public Button voicePanelSettingsButton;
    @FXML
    public ListView<VoiceUser> userListView;

    /** Icon size for the mute/deafen toolbar buttons. */
    private static final double VOICE_PANEL_ICON_PX = 21.0;

    /**
     * One-element array so the lambdas below can read and update it; it starts at -1, and
     * updateChannelName treats any negative session id as having no own user.
     */
    private final int[] mySessionId = new int[]{-1};

    /** User list opacity when ethereal floating layout is active (0 = invisible, 1 = opaque). */
    private static final double ETHEREAL_PINNED_USER_LIST_OPACITY = 0.62;

    @Override
    public void afterPropertiesSet() {
    }

    @Override
    public void initialize() {
        // Uses the injected FXML nodes, so this must run after they are set; the session id is
        // read first so the cells created below can recognise the local user.
        mySessionId[0] = voiceService.getMySessionId();
        userListView.setItems(voiceService.getCurrentChannelUsers());

        // Each cell gets a supplier that reads the cached session id at call time, so a cell
        // created before connecting still recognises the local user once the id changes.
        userListView.setCellFactory(lv -> new UserListCell(
                () -> mySessionId[0],
                sessionId -> voiceService.toggleLocalMute(sessionId),
                (sessionId, volume) -> voiceService.setSessionVolume(sessionId, volume),
                uiService, i18n
        ));

        // On every state change the cached session id is re-read before the UI updates, keeping
        // the own-row checks in the cells current after a reconnect.
        voiceService.connectionStateProperty().addListener((obs, old, state) -> Platform.runLater(() -> {
            mySessionId[0] = voiceService.getMySessionId();
            updateConnectionState(state);
            setVoicePanelMuteDeafenVisible(state == VoiceConnectionState.CONNECTED);
        }));
        // Applies the state once up front, because the listener only fires on later changes.
        updateConnectionState(voiceService.getConnectionState());
        initVoicePanelToolbar();

        // The channel name depends on both the own user's channel id and the channel map, so a
        // change to either triggers a refresh.
        voiceService.currentChannelIdProperty().addListener((obs, o, n) -> Platform.runLater(this::updateChannelName));
        voiceService.getChannels().addListener((MapChangeListener) c ->
                Platform.runLater(this::updateChannelName));
    }

    @Override
    public VBox getRoot() {
        return root;
    }

    /**
     * Shows or hides the voice toolbar (mute, deafen, settings).
     */
    public void setVoiceToolbarRowVisible(boolean visible) {
        // With a toolbar row present, only the row itself is toggled and the buttons keep their
        // own visibility.
        if (voiceToolbarRow != null) {
            voiceToolbarRow.setVisible(visible);
            voiceToolbarRow.setManaged(visible);
            return;
        }
        // Without the row, all three buttons are needed; if any is missing nothing changes.
        if (voicePanelMuteButton == null || voicePanelDeafenButton == null || voicePanelSettingsButton == null) {
            return;
        }
        if (!visible) {
            voicePanelMuteButton.setVisible(false);
            voicePanelMuteButton.setManaged(false);
            voicePanelDeafenButton.setVisible(false);
            voicePanelDeafenButton.setManaged(false);
            voicePanelSettingsButton.setVisible(false);
            voicePanelSettingsButton.setManaged(false);
        } else {
            // Settings is shown whenever the toolbar is, while mute and deafen only appear when
            // connected.
            voicePanelSettingsButton.setVisible(true);
            voicePanelSettingsButton.setManaged(true);
            setVoicePanelMuteDeafenVisible(voiceService.getConnectionState() == VoiceConnectionState.CONNECTED);
        }
    }

    /**
     * Caps the user list height.
     */
    public void setVoiceUserListMaxHeight(double maxHeight) {
        userListView.setMaxHeight(maxHeight);
    }

    /**
     * Ethereal "pinned + floating part" layout: hide the channel / status row and fade the user list.
     */
    public void applyEtherealFloatingPinnedChrome(boolean pinned) {
        // The style class lets stylesheets restyle the pinned panel; removing it when it is absent
        // changes nothing.
        if (pinned) {
            root.getStyleClass().add("voice-panel-ethereal-pinned");
        } else {
            root.getStyleClass().remove("voice-panel-ethereal-pinned");
        }
        if (root.getChildren().isEmpty()) {
            return;
        }
        // The first child is taken to be the channel and status row; opacity 0 plus mouse
        // transparency hides it but keeps its space in the layout.
        Node channelRow = root.getChildren().get(0);
        channelRow.setOpacity(pinned ? 0d : 1d);
        channelRow.setMouseTransparent(pinned);
        userListView.setOpacity(pinned ? ETHEREAL_PINNED_USER_LIST_OPACITY : 1d);
    }

    private void initVoicePanelToolbar() {
        // Icons start from the stored preferences and are then kept in sync through property
        // listeners, so a change made outside this panel also updates the buttons.
        VoicePrefs vp = preferencesService.getPreferences().getVoice();
        voicePanelMuteButton.setGraphic(VoiceIcons.mic(vp.isSelfMuted(), VOICE_PANEL_ICON_PX));
        voicePanelDeafenButton.setGraphic(VoiceIcons.headset(vp.isSelfDeafened(), VOICE_PANEL_ICON_PX));
        vp.selfMutedProperty().addListener((obs, old, muted) ->
                Platform.runLater(() -> voicePanelMuteButton.setGraphic(VoiceIcons.mic(muted, VOICE_PANEL_ICON_PX))));
        vp.selfDeafenedProperty().addListener((obs, old, deafened) ->
                Platform.runLater(() -> voicePanelDeafenButton.setGraphic(VoiceIcons.headset(deafened, VOICE_PANEL_ICON_PX))));
        setVoicePanelMuteDeafenVisible(voiceService.getConnectionState() == VoiceConnectionState.CONNECTED);
    }

    /**
     * Setting managed along with visible removes the hidden buttons from layout, so they leave no
     * gap.
     */
    private void setVoicePanelMuteDeafenVisible(boolean visible) {
        voicePanelMuteButton.setVisible(visible);
        voicePanelMuteButton.setManaged(visible);
        voicePanelDeafenButton.setVisible(visible);
        voicePanelDeafenButton.setManaged(visible);
    }

    @FXML
    public void onVoicePanelMuteClicked() {
        VoicePrefs vp = preferencesService.getPreferences().getVoice();
        // The toggle is computed from the preference, not the button state; the cooldown only
        // starts when the service reports that the change was applied.
        if (voiceService.setMuted(!vp.isSelfMuted())) {
            startVoicePanelButtonCooldown(voicePanelMuteButton);
        }
    }

    @FXML
    public void onVoicePanelDeafenClicked() {
        VoicePrefs vp = preferencesService.getPreferences().getVoice();
        if (voiceService.setDeafened(!vp.isSelfDeafened())) {
            startVoicePanelButtonCooldown(voicePanelDeafenButton);
        }
    }

    @FXML
    public void onVoicePanelSettingsClicked() {
        eventBus.post(new OpenVoiceSettingsEvent());
    }

    /**
     * Disables the button for three seconds on the JavaFX timeline to prevent rapid repeated
     * toggling; the button is re-enabled when the pause finishes.
     */
    private void startVoicePanelButtonCooldown(Button button) {
        button.setDisable(true);
        PauseTransition pause = new PauseTransition(Duration.seconds(3));
        pause.setOnFinished(e -> button.setDisable(false));
        pause.play();
    }

    @FXML
    public void onConnectClicked() {
        // Connected, connecting and reconnecting all count as active; in that case the only action
        // here is clearing the voice-enabled preference, with no call to the service.
        VoiceConnectionState state = voiceService.getConnectionState();
        if (state == VoiceConnectionState.CONNECTED
                || state == VoiceConnectionState.CONNECTING
                || state == VoiceConnectionState.RECONNECTING) {
            preferencesService.getPreferences().getVoice().setVoiceEnabled(false);
        } else {
            // Any other state, disconnected or error, enables voice and starts a connection, so
            // the same button also serves as retry.
            preferencesService.getPreferences().getVoice().setVoiceEnabled(true);
            voiceService.connectToServer();
        }
    }

    /**
     * The connect button stays enabled in every state; only its text and the status colour change,
     * and only connected and disconnected touch the channel name.
     */
    private void updateConnectionState(VoiceConnectionState state) {
        switch (state) {
            case CONNECTED -> {
                statusLabel.setStyle(STYLE_ONLINE);
                connectButton.setText(i18n.get("voice.disconnect"));
                connectButton.setDisable(false);
                updateChannelName();
            }
            case CONNECTING, RECONNECTING -> {
                statusLabel.setStyle(STYLE_CONNECTING);
                connectButton.setText(i18n.get("voice.disconnect"));
                connectButton.setDisable(false);
            }
            case DISCONNECTED -> {
                statusLabel.setStyle(STYLE_OFFLINE);
                connectButton.setText(i18n.get("voice.connect"));
                connectButton.setDisable(false);
                channelNameLabel.setText(i18n.get("voice.channel.default"));
            }
            case ERROR -> {
                statusLabel.setStyle(STYLE_ERROR);
                connectButton.setText(i18n.get("voice.retry"));
                connectButton.setDisable(false);
            }
        }
    }

    private void updateChannelName() {
        // Finds the own user by session id, then that user's channel; a negative id, a missing
        // user or a missing channel all fall back to the default channel label.
        int mySession = voiceService.getMySessionId();
        VoiceUser me = mySession >= 0 ? voiceService.getUsers().get(mySession) : null;
        if (me != null) {
            VoiceChannel channel = voiceService.getChannels().get(me.getChannelId());
            channelNameLabel.setText(channel != null ? channel.getName() : i18n.get("voice.channel.default"));
        } else {
            channelNameLabel.setText(i18n.get("voice.channel.default"));
        }
    }

    /**
     * A ListView reuses cells, so one instance shows different users over time; boundUser holds
     * the current one and every listener and action reads it instead of a captured user.
     */
    static class UserListCell extends javafx.scene.control.ListCell<VoiceUser> {

        private final javafx.scene.layout.HBox container = new javafx.scene.layout.HBox(4);
        private final javafx.scene.control.Label talkingIndicator = new javafx.scene.control.Label("▶");
        private final javafx.scene.control.Label nameLabel = new javafx.scene.control.Label();
        private final javafx.scene.layout.HBox iconContainer = new javafx.scene.layout.HBox(2);
        private final javafx.scene.layout.Pane muteButtonContainer = new javafx.scene.layout.Pane();

        /**
         * Reads the controller's cached session id, so self checks always use the current value.
         */
        private IntSupplier mySessionIdGetter;
        private final IntConsumer onToggleMute;
        private final BiConsumer<Integer, Double> onVolumeChange;
        private final UiService uiService;
        private final I18n i18n;
        private VoiceUser boundUser;

        /**
         * Listens to the bound user's talking flag; the style is recomputed each time because the
         * local session id may have changed since the row was bound.
         */
        private final ChangeListener<Boolean> talkingListener = (obs, old, v) ->
                Platform.runLater(() -> {
                    talkingIndicator.setVisible(v);
                    if (boundUser != null) {
                        boolean isSelf = boundUser.getSessionId() == mySessionIdGetter.getAsInt();
                        talkingIndicator.setStyle(isSelf ? STYLE_TALKING_SELF : STYLE_TALKING_OTHER);
                    }
                });

        /**
         * Shared by four status properties, so any of them rebuilds all icons for the current
         * user.
         */
        private final ChangeListener<Boolean> statusListener = (obs, old, v) ->
                Platform.runLater(() -> updateStatusIcons(boundUser));

        UserListCell(IntSupplier mySessionIdGetter,
                     IntConsumer onToggleMute,
                     BiConsumer<Integer, Double> onVolumeChange,
                     UiService uiService, I18n i18n) {
            this.mySessionIdGetter = mySessionIdGetter;
            this.onToggleMute = onToggleMute;
            this.onVolumeChange = onVolumeChange;
            this.uiService = uiService;
            this.i18n = i18n;

            container.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            talkingIndicator.setStyle(STYLE_TALKING_OTHER);
            talkingIndicator.setVisible(false);
            nameLabel.setMaxWidth(Double.MAX_VALUE);
            javafx.scene.layout.HBox.setHgrow(nameLabel, javafx.scene.layout.Priority.ALWAYS);
            iconContainer.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            muteButtonContainer.setStyle("-fx-cursor: hand;");
            // Clicking the speaker icon toggles the local mute of the bound user; clicks on an
            // empty cell are ignored.
            muteButtonContainer.setOnMouseClicked(this::handleMuteButtonClick);
            container.getChildren().addAll(talkingIndicator, nameLabel, iconContainer, muteButtonContainer);
            setGraphic(container);

            // Local volume is a multiplier from 0 to 2, where 1.0 is unchanged; for example 1.5
            // shows as 150%.
            final double VOLUME_MAX = 2.0;

            // Context menu for volume control
            javafx.scene.control.Slider volumeSlider = new javafx.scene.control.Slider(0, VOLUME_MAX, 1.0);
            volumeSlider.setPrefWidth(120);
            volumeSlider.setShowTickMarks(true);
            volumeSlider.setShowTickLabels(true);
            volumeSlider.setMajorTickUnit(1.0);
            volumeSlider.setBlockIncrement(0.1);
            JavaFxUtil.fixSliderDragStartNpe(volumeSlider);
            Label volLabel = new Label();
            volumeSlider.getStyleClass().addAll("voice-slider", "ethereal-voice-volume-slider");
            // Dragging updates the percent label and track fill and sends the volume for the bound
            // user straight to the service.
            volumeSlider.valueProperty().addListener((obs, old, val) -> {
                double v = val.doubleValue();
                volLabel.setText(String.format("%.0f%%", v * 100));
                updateSliderTrackFill(volumeSlider, v, VOLUME_MAX);
                if (boundUser != null) onVolumeChange.accept(boundUser.getSessionId(), v);
            });
            Label volumeHeading = new Label(i18n.get("voice.user.volume"));
            volumeHeading.getStyleClass().add("ethereal-voice-volume-heading");
            volLabel.getStyleClass().add("ethereal-voice-volume-percent");
            javafx.scene.layout.VBox volumeBox = new javafx.scene.layout.VBox(8, volumeHeading, volumeSlider, volLabel);
            volumeBox.getStyleClass().add("ethereal-voice-volume-popup");
            // Passing false keeps the menu open when the slider is clicked, so the value can be
            // dragged without the menu closing.
            javafx.scene.control.CustomMenuItem volumeItem = new javafx.scene.control.CustomMenuItem(volumeBox, false);

            javafx.scene.control.MenuItem muteItem = new javafx.scene.control.MenuItem();
            muteItem.getStyleClass().add("ethereal-voice-mute-action");
            muteItem.setOnAction(e -> {
                if (boundUser != null) onToggleMute.accept(boundUser.getSessionId());
            });

            javafx.scene.control.ContextMenu contextMenu = new javafx.scene.control.ContextMenu(
                    muteItem,
                    new javafx.scene.control.SeparatorMenuItem(),
                    volumeItem);
            contextMenu.getStyleClass().add("ethereal-voice-user-menu");
            // Deferred until the popup has a scene, then the preference colours are applied to its
            // root.
            contextMenu.setOnShowing(e -> Platform.runLater(() -> {
                if (contextMenu.getScene() != null && contextMenu.getScene().getRoot() != null) {
                    uiService.applyEtherealPreferenceColorsTo(contextMenu.getScene().getRoot());
                }
            }));

            setOnMouseClicked(e -> {
                // Only a right click on a filled row opens the menu, and never on the local user's
                // own row.
                if (e.getButton() != MouseButton.SECONDARY || boundUser == null) return;
                boolean isSelf = boundUser.getSessionId() == mySessionIdGetter.getAsInt();
                if (isSelf) return;
                muteItem.setText(boundUser.isLocallyMuted()
                        ? i18n.get("voice.user.unmute")
                        : i18n.get("voice.user.mute"));
                // Loads the user's stored volume before showing; when it differs from the slider's
                // current value, the value listener fires and sends that same volume back through
                // onVolumeChange.
                volumeSlider.setValue(boundUser.getLocalVolume());
                volLabel.setText(String.format("%.0f%%", boundUser.getLocalVolume() * 100));
                updateSliderTrackFill(volumeSlider, boundUser.getLocalVolume(), VOLUME_MAX);
                contextMenu.show(this, e.getScreenX(), e.getScreenY());
            });
        }

        private void updateSliderTrackFill(javafx.scene.control.Slider slider, double value, double max) {
            // The track node exists only after the slider's skin is created; until then lookup
            // returns null and the fill is retried once the slider gets a scene.
            javafx.scene.Node track = slider.lookup(".track");
            if (track != null) {
                // Converts the value to a percentage of max, capped at 100; for example 1.5 of 2.0
                // gives 75.00, so the gradient switches colour at 75%.
                double fillPct = Math.min(value / max * 100, 100);
                // Locale.ROOT keeps a dot as the decimal separator, which CSS needs whatever the
                // default locale.
                track.setStyle(String.format(Locale.ROOT,
                        "-fx-background-color: linear-gradient(to right, #2b71d9 %.2f%%, derive(-fx-base, 30%%) %.2f%%);",
                        fillPct, fillPct));
            } else {
                slider.sceneProperty().addListener((obs, old, scene) -> {
                    if (scene != null)
                        Platform.runLater(() -> updateSliderTrackFill(slider, value, max));
                });
            }
        }

        private void handleMuteButtonClick(MouseEvent e) {
            if (boundUser == null) {
                return;
            }
            onToggleMute.accept(boundUser.getSessionId());
        }

        @Override
        protected void updateItem(VoiceUser user, boolean empty) {
            super.updateItem(user, empty);
            // Detaches every listener from the previously shown user first; otherwise changes to
            // that user would keep updating this reused cell.
            if (boundUser != null) {
                boundUser.talkingProperty().removeListener(talkingListener);
                boundUser.selfMutedProperty().removeListener(statusListener);
                boundUser.selfDeafenedProperty().removeListener(statusListener);
                boundUser.mutedProperty().removeListener(statusListener);
                boundUser.locallyMutedProperty().removeListener(statusListener);
                boundUser = null;
            }
            // Empty rows drop the graphic and keep boundUser null, so clicks and menu actions do
            // nothing.
            if (empty || user == null) {
                setGraphic(null);
                return;
            }
            boundUser = user;
            setGraphic(container);
            nameLabel.setText(user.getName());
            // For the own row, the local mute control is hidden and the talking marker uses the
            // self style.
            boolean isSelf = user.getSessionId() == mySessionIdGetter.getAsInt();
            talkingIndicator.setStyle(isSelf ? STYLE_TALKING_SELF : STYLE_TALKING_OTHER);
            talkingIndicator.setVisible(user.isTalking());
            user.talkingProperty().addListener(talkingListener);
            // Hide the local mute button on the own row
            muteButtonContainer.setVisible(!isSelf);
            muteButtonContainer.setManaged(!isSelf);
            updateStatusIcons(user);
            // Icons are drawn once before the listeners are attached; later changes redraw them
            // through statusListener.
            user.selfMutedProperty().addListener(statusListener);
            user.selfDeafenedProperty().addListener(statusListener);
            user.mutedProperty().addListener(statusListener);
            user.locallyMutedProperty().addListener(statusListener);
        }

        private void updateStatusIcons(VoiceUser user) {
            if (user == null) {
                return;
            }
            // Rebuilds from scratch: the mic icon appears for self or other muting, the headset
            // for self or other deafening, and the speaker icon shows local mute at half opacity.
            iconContainer.getChildren().clear();
            if (user.isSelfMuted() || user.isMuted()) {
                iconContainer.getChildren().add(VoiceIcons.mic(true, 12));
            }
            if (user.isSelfDeafened() || user.isDeafened()) {
                iconContainer.getChildren().add(VoiceIcons.headset(true, 12));
            }
            boolean locallyMuted = user.isLocallyMuted();
            muteButtonContainer.getChildren().setAll(VoiceIcons.speaker(locallyMuted, 14));
            muteButtonContainer.setOpacity(locallyMuted ? 0.5 : 1.0);
        }
    }
}
