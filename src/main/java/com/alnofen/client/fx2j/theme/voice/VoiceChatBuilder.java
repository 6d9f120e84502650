/*
 * Assembles the voice chat panel in code as a VBox of three rows: a header with channel name,
 * status glyph and connect button; a toolbar with mute, deafen and settings buttons; and a list of
 * users. build settles the controller first, then creates each node, stores it in the matching
 * controller field and routes button actions to controller handler methods. The finished VBox
 * becomes the root before controller.initialize() runs, so initialize finds every field filled.
 * Toolbar tooltips come from the ResourceBundle, while the header texts are fixed strings.
 */
package com.alnofen.client.fx2j.theme.voice;

import com.alnofen.client.voice.ui.VoiceChatController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Programmatic builder for VoiceChat.
 */
public class VoiceChatBuilder implements Fx2jBuilder<VoiceChatController, VBox> {

    private VoiceChatController controller;
    private VBox root;

    @Override
    public VoiceChatController getController() {
        return controller;
    }

    /**
     * Uses the caller's controller if given, else asks the factory for a VoiceChatController and
     * casts the result. With neither argument the field keeps its earlier value, and build
     * dereferences it straight after, so one of the two sources must supply a controller.
     */
    private void setController(VoiceChatController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (VoiceChatController) controllerFactory.apply(VoiceChatController.class);
        }
    }

    @Override
    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox builderProvidedRoot) {
        this.root = builderProvidedRoot;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void build(VoiceChatController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        // This local shadows the root field, which only changes at setRoot near the end, so
        // getRoot keeps returning the previous result until the tree is complete.
        final VBox root = new VBox();
        controller.root = root;
        root.setId("root");

        final HBox headerRow = new HBox();

        final Label channelNameLabel = new Label();
        controller.channelNameLabel = channelNameLabel;
        channelNameLabel.setId("channelNameLabel");
        channelNameLabel.setStyle("-fx-font-weight: bold;");
        channelNameLabel.getStyleClass().add("voice-channel-name");
        channelNameLabel.setText("Voice Chat");
        headerRow.getChildren().add(channelNameLabel);

        final Label statusLabel = new Label();
        controller.statusLabel = statusLabel;
        statusLabel.setId("statusLabel");
        statusLabel.setStyle("-fx-font-size: 10px;");
        statusLabel.getStyleClass().add("voice-status-offline");
        statusLabel.setText("●");
        headerRow.getChildren().add(statusLabel);

        // An empty HBox with Hgrow ALWAYS absorbs the row's spare width, pushing the connect
        // button to the right edge while the name and status stay left.
        final HBox headerSpacer = new HBox();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);
        headerRow.getChildren().add(headerSpacer);

        final Button connectButton = new Button();
        controller.connectButton = connectButton;
        connectButton.setId("connectButton");
        connectButton.setStyle("-fx-font-size: 10px; -fx-padding: 2 6 2 6;");
        connectButton.setText("Connect");
        final Tooltip connectButtonTooltip = new Tooltip();
        connectButtonTooltip.setText("Connect/disconnect from voice server");
        connectButton.setTooltip(connectButtonTooltip);
        // The lambda reads the controller field at click time, not at build time, so it calls
        // whichever controller the latest build set.
        connectButton.setOnAction(event -> {
            controller.onConnectClicked();
        });
        headerRow.getChildren().add(connectButton);

        headerRow.setAlignment(Pos.CENTER_LEFT);
        // Four children give three gaps, so spacing 6 adds 18px between them.
        headerRow.setSpacing(6.0);
        root.getChildren().add(headerRow);

        final HBox voiceToolbarRow = new HBox();
        controller.voiceToolbarRow = voiceToolbarRow;
        voiceToolbarRow.setId("voiceToolbarRow");

        final Button voicePanelMuteButton = new Button();
        controller.voicePanelMuteButton = voicePanelMuteButton;
        voicePanelMuteButton.setId("voicePanelMuteButton");
        // With mnemonic parsing off, an underscore in any text later set on this button is shown
        // as-is instead of marking a keyboard shortcut.
        voicePanelMuteButton.setMnemonicParsing(false);
        voicePanelMuteButton.setStyle("-fx-padding: 2 4 2 4; -fx-min-width: 28; -fx-min-height: 24;");
        voicePanelMuteButton.getStyleClass().add("voice-panel-tool-button");
        final Tooltip voicePanelMuteButtonTooltip = new Tooltip();
        // resources must be non-null and hold every voice.toolbar key used here; getString throws
        // MissingResourceException for a missing key, which aborts build before the root is set.
        voicePanelMuteButtonTooltip.setText(resources.getString("voice.toolbar.muteTooltip"));
        voicePanelMuteButton.setTooltip(voicePanelMuteButtonTooltip);
        voicePanelMuteButton.setOnAction(event -> {
            controller.onVoicePanelMuteClicked();
        });
        voiceToolbarRow.getChildren().add(voicePanelMuteButton);

        final Button voicePanelDeafenButton = new Button();
        controller.voicePanelDeafenButton = voicePanelDeafenButton;
        voicePanelDeafenButton.setId("voicePanelDeafenButton");
        voicePanelDeafenButton.setMnemonicParsing(false);
        voicePanelDeafenButton.setStyle("-fx-padding: 2 4 2 4; -fx-min-width: 28; -fx-min-height: 24;");
        voicePanelDeafenButton.getStyleClass().add("voice-panel-tool-button");
        final Tooltip voicePanelDeafenButtonTooltip = new Tooltip();
        voicePanelDeafenButtonTooltip.setText(resources.getString("voice.toolbar.deafenTooltip"));
        voicePanelDeafenButton.setTooltip(voicePanelDeafenButtonTooltip);
        voicePanelDeafenButton.setOnAction(event -> {
            controller.onVoicePanelDeafenClicked();
        });
        voiceToolbarRow.getChildren().add(voicePanelDeafenButton);

        // This spacer separates mute and deafen from the settings button, which ends up at the far
        // right.
        final HBox voicePanelToolbarSpacer = new HBox();
        HBox.setHgrow(voicePanelToolbarSpacer, Priority.ALWAYS);
        voiceToolbarRow.getChildren().add(voicePanelToolbarSpacer);

        final Button voicePanelSettingsButton = new Button();
        controller.voicePanelSettingsButton = voicePanelSettingsButton;
        voicePanelSettingsButton.setId("voicePanelSettingsButton");
        voicePanelSettingsButton.setMnemonicParsing(false);
        voicePanelSettingsButton.setStyle("-fx-padding: 2 4 2 4;");
        voicePanelSettingsButton.getStyleClass().add("voice-panel-tool-button");

        // The settings button has no text, so its look comes only from this Region; an empty
        // Region draws nothing unless the icon and settings-icon style classes style it.
        final Region voicePanelSettingsIcon = new Region();
        voicePanelSettingsIcon.getStyleClass().add("icon");
        voicePanelSettingsIcon.getStyleClass().add("settings-icon");
        voicePanelSettingsButton.setGraphic(voicePanelSettingsIcon);

        final Tooltip voicePanelSettingsButtonTooltip = new Tooltip();
        voicePanelSettingsButtonTooltip.setText(resources.getString("voice.toolbar.settingsTooltip"));
        voicePanelSettingsButton.setTooltip(voicePanelSettingsButtonTooltip);
        voicePanelSettingsButton.setOnAction(event -> {
            controller.onVoicePanelSettingsClicked();
        });
        voiceToolbarRow.getChildren().add(voicePanelSettingsButton);

        voiceToolbarRow.setAlignment(Pos.CENTER_LEFT);
        // Four children (two buttons, spacer, settings) give three 4px gaps, 12px in all.
        voiceToolbarRow.setSpacing(4.0);
        root.getChildren().add(voiceToolbarRow);

        final ListView userListView = new ListView();
        controller.userListView = userListView;
        userListView.setId("userListView");
        // With Vgrow ALWAYS the list takes the panel's spare height, but only between 60px and
        // 200px, so it stops growing at 200px tall.
        userListView.setMaxHeight(200.0);
        userListView.setMinHeight(60.0);
        userListView.setStyle("-fx-background-color: transparent; -fx-border-width: 0;");
        userListView.getStyleClass().add("voice-user-list");
        VBox.setVgrow(userListView, Priority.ALWAYS);
        root.getChildren().add(userListView);

        root.setSpacing(4.0);
        root.getStyleClass().add("voice-panel");
        // With uniform 6px padding, three rows and 4px spacing, the content gains 12px of width
        // and 12 + 8 = 20px of height.
        final Insets rootPadding = new Insets(6.0, 6.0, 6.0, 6.0);
        root.setPadding(rootPadding);

        setRoot(root);

        // initialize runs last so it sees every injected node and the already stored root.
        controller.initialize();
    }

}
