/*
 * Builds the matchmaking chat tab in code. The result is a Tab whose VBox stacks a header row, a
 * separator, a nested chat message view, a hidden list view and an input row. The controller is
 * resolved first, and each node it needs is written into its fields as the tree is built. The
 * message view comes from a nested FlowlessChatMessagesBuilder that shares the same resources and
 * controller factory, and its controller is handed over too. Buttons, the link and the text field
 * forward events to controller methods, and controller.initialize() runs only once the whole tree
 * and the root are in place.
 */
package com.alnofen.client.fx2j.theme.play.teammatchmaking;

import com.alnofen.client.chat.MatchmakingChatController;
import com.alnofen.client.fx2j.theme.chat.FlowlessChatMessagesBuilder;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * Keeps the resolved controller and the built root for the getters; both stay null until build()
 * runs.
 */
public class MatchmakingChatBuilder implements Fx2jBuilder<MatchmakingChatController, Tab> {

	private MatchmakingChatController controller;

	@Override
	public MatchmakingChatController getController() {
		return controller;
	}

	/**
	 * A controller passed in by the caller wins, and the factory is asked only when none is
	 * passed. If both are null the field keeps its old value, which on a new builder is null, so
	 * build() then fails with a NullPointerException at its first controller field write.
	 */
	private void setController(MatchmakingChatController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
		if (builderProvidedController != null) {
			controller = builderProvidedController;
		} else if (controllerFactory != null) {
			controller = (MatchmakingChatController) controllerFactory.apply(MatchmakingChatController.class);
		}
	}

	private Tab root;

	@Override
	public Tab getRoot() {
		return root;
	}

	private void setRoot(Tab root) {
		this.root = root;
	}

	@Override
	public void build(MatchmakingChatController builderProvidedController, Tab builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
		// This must come first, because the next statements write nodes into the controller's
		// fields.
		setController(builderProvidedController, controllerFactory);
		var matchmakingChatTabRoot = new Tab();
		controller.matchmakingChatTabRoot = matchmakingChatTabRoot;
		matchmakingChatTabRoot.setId("matchmakingChatTabRoot");
		var contentBox = new VBox();
		var headerBox = new HBox();
		var discordStack = new StackPane();
		var discordIconBackground = new Label();
		// The label is capped at 16 by 16 and added before the button, so the StackPane centres it
		// behind the button.
		discordIconBackground.setMaxHeight(16);
		discordIconBackground.setMaxWidth(16);
		discordIconBackground.getStyleClass().add("discord-icon-background");
		discordStack.getChildren().add(discordIconBackground);
		var discordButton = new Button();
		discordButton.getStyleClass().add("discord-button");
		var discordIcon2 = new Region();
		discordIcon2.getStyleClass().add("icon");
		discordIcon2.getStyleClass().add("discord-icon");
		discordIcon2.getStyleClass().add("discord-color");
		discordButton.setGraphic(discordIcon2);
		var discordTooltip = new Tooltip();
		discordTooltip.setText(resources.getString("discord.join"));
		discordButton.setTooltip(discordTooltip);
		// The lambda reads the controller field when the click happens, so it calls whichever
		// controller build() resolved.
		discordButton.setOnAction(event -> controller.onDiscordButtonClicked());
		discordStack.getChildren().add(discordButton);
		// Capping the stack at 28 keeps the HBox from stretching it to the full height of the
		// header row.
		discordStack.setMaxHeight(28);
		headerBox.getChildren().add(discordStack);
		var topicText = new TextFlow();
		controller.topicText = topicText;
		topicText.setId("topicText");
		var discordLink = new Hyperlink();
		controller.discordLink = discordLink;
		discordLink.setId("discordLink");
		discordLink.getStyleClass().add("discord-invite-link");
		discordLink.setText("https://chat.example/invite");
		discordLink.setOnAction(event -> controller.onDiscordButtonClicked());
		topicText.getChildren().add(discordLink);
		topicText.setMaxWidth(Double.MAX_VALUE);
		headerBox.getChildren().add(topicText);
		headerBox.setSpacing(50);
		// Insets run top, right, bottom, left: 4 above, 2 below and 5 on each side.
		var headerPadding = new Insets(4, 5, 2, 5);
		headerBox.setPadding(headerPadding);
		contentBox.getChildren().add(headerBox);
		var separator = new Separator();
		separator.setMaxWidth(Double.MAX_VALUE);
		contentBox.getChildren().add(separator);
		var flowlessChatMessagesBuilder = new FlowlessChatMessagesBuilder();
		// With a null controller and root, the nested builder takes its controller from the same
		// factory. That nested build finishes before this controller is initialized.
		flowlessChatMessagesBuilder.build(null, null, resources, controllerFactory);
		var flowlessChatMessages = flowlessChatMessagesBuilder.getRoot();
		var flowlessChatMessagesController = flowlessChatMessagesBuilder.getController();
		controller.flowlessChatMessagesController = flowlessChatMessagesController;
		flowlessChatMessages.setId("flowlessChatMessages");
		flowlessChatMessages.setMinHeight(100);
		flowlessChatMessages.setMinWidth(100);
		// Vgrow ALWAYS gives the message view all spare height in the VBox, with 100 by 100 as its
		// minimum.
		VBox.setVgrow(flowlessChatMessages, Priority.ALWAYS);
		contentBox.getChildren().add(flowlessChatMessages);
		var messagesListView = new ListView();
		controller.messagesListView = messagesListView;
		messagesListView.setId("messagesListView");
		// Unmanaged and invisible, the list view takes no layout space and is not drawn, though it
		// stays in the tree for the controller to reach.
		messagesListView.setManaged(false);
		messagesListView.setVisible(false);
		VBox.setVgrow(messagesListView, Priority.ALWAYS);
		contentBox.getChildren().add(messagesListView);
		var inputBox = new HBox();
		inputBox.setAlignment(Pos.CENTER_LEFT);
		inputBox.getStyleClass().add("channel-chat-container");
		var messageTextField = new TextField();
		controller.messageTextField = messageTextField;
		messageTextField.setId("messageTextField");
		messageTextField.setMaxWidth(Double.MAX_VALUE);
		// getString throws MissingResourceException for an absent key, which stops the build
		// partway.
		messageTextField.setPromptText(resources.getString("chat.messagePrompt"));
		messageTextField.getStyleClass().add("channel-chat-text-field");
		messageTextField.setOnAction(event -> controller.onSendMessage());
		// Hgrow ALWAYS plus the uncapped max width lets the field take the row's spare width,
		// leaving the emoticons button at its preferred size.
		HBox.setHgrow(messageTextField, Priority.ALWAYS);
		inputBox.getChildren().add(messageTextField);
		var emoticonsButton = new Button();
		controller.emoticonsButton = emoticonsButton;
		emoticonsButton.setId("emoticonsButton");
		// Underscores in the button text are shown as typed instead of being read as mnemonic
		// markers.
		emoticonsButton.setMnemonicParsing(false);
		emoticonsButton.getStyleClass().add("open-emoticons-window");
		var emoticonsIcon = new Region();
		emoticonsIcon.getStyleClass().add("icon");
		emoticonsIcon.getStyleClass().add("icon24x24");
		emoticonsIcon.getStyleClass().add("interacting-icon");
		emoticonsIcon.getStyleClass().add("friend-icon");
		emoticonsButton.setGraphic(emoticonsIcon);
		emoticonsButton.setOnAction(event -> controller.openEmoticonsPopupWindow());
		inputBox.getChildren().add(emoticonsButton);
		contentBox.getChildren().add(inputBox);
		matchmakingChatTabRoot.setContent(contentBox);
		setRoot(matchmakingChatTabRoot);
		// This runs last, after every injected field, the nested message controller and the root
		// are set.
		controller.initialize();
	}

}
