/*
 * Constructs the matchmaking chat tab in code: a Tab with a VBox of header row, separator, nested
 * message view, hidden list view and input row. The controller is resolved before the tree is
 * built, and nodes are assigned into its fields as each is made. The message view is built by a
 * nested FlowlessChatMessagesBuilder with the same resources and controller factory, and that
 * builder's controller is handed over as well. Event handlers call controller methods, and
 * controller.initialize() runs only after the whole tree and the root are set.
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
 * Both fields are null until build() runs, and the getters return them unchanged.
 */
public class MatchmakingChatVirtualBuilder implements Fx2jBuilder<MatchmakingChatController, Tab> {

	private MatchmakingChatController controller;

	@Override
	public MatchmakingChatController getController() {
		return controller;
	}

	/**
	 * A controller from the caller is used first, and the factory only when none is passed. If
	 * both are null, the field keeps its previous value, which is null on a new builder, and
	 * build() fails with NullPointerException at the first controller field assignment.
	 */
	private void setController(MatchmakingChatController builderProvidedController,
			Function<Class<?>, Object> controllerFactory) {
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
	public void build(MatchmakingChatController builderProvidedController, Tab builderProvidedRoot,
			ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
		// Has to run first, because the following lines assign nodes into the controller's fields.
		setController(builderProvidedController, controllerFactory);
		var MatchmakingChatVirtualTabRoot = new Tab();
		controller.matchmakingChatTabRoot = MatchmakingChatVirtualTabRoot;
		// The local name differs, but the id and the controller field are the same
		// matchmakingChatTabRoot names that other code looks up.
		MatchmakingChatVirtualTabRoot.setId("matchmakingChatTabRoot");
		var contentBox = new VBox();
		var headerBox = new HBox();
		var discordStack = new StackPane();
		var discordIconBackground = new Label();
		// Limited to 16 by 16 and added before the button, the label is centred behind it by the
		// StackPane.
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
		// The controller field is read when the event fires, so the handler calls whatever
		// controller build() resolved.
		discordButton.setOnAction(event -> controller.onDiscordButtonClicked());
		discordStack.getChildren().add(discordButton);
		// Without this 28-pixel cap the HBox would stretch the stack to the header's full height.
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
		// Values are top, right, bottom, left: 4 on top, 2 at the bottom and 5 on the sides.
		var headerPadding = new Insets(4, 5, 2, 5);
		headerBox.setPadding(headerPadding);
		contentBox.getChildren().add(headerBox);
		var separator = new Separator();
		separator.setMaxWidth(Double.MAX_VALUE);
		contentBox.getChildren().add(separator);
		var flowlessChatMessagesBuilder = new FlowlessChatMessagesBuilder();
		// Passing null controller and root lets the nested builder get its controller from the
		// same factory, and it finishes building before this controller is initialized.
		flowlessChatMessagesBuilder.build(null, null, resources, controllerFactory);
		var flowlessChatMessages = flowlessChatMessagesBuilder.getRoot();
		var flowlessChatMessagesController = flowlessChatMessagesBuilder.getController();
		controller.flowlessChatMessagesController = flowlessChatMessagesController;
		flowlessChatMessages.setId("flowlessChatMessages");
		flowlessChatMessages.setMinHeight(100);
		flowlessChatMessages.setMinWidth(100);
		// The message view takes all surplus VBox height and keeps at least 100 by 100.
		VBox.setVgrow(flowlessChatMessages, Priority.ALWAYS);
		contentBox.getChildren().add(flowlessChatMessages);
		var messagesListView = new ListView();
		controller.messagesListView = messagesListView;
		messagesListView.setId("messagesListView");
		// Excluded from layout and hidden, the list view occupies no space and is not drawn, but
		// it remains reachable through the controller.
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
		// getString throws MissingResourceException when the key is missing, ending the build
		// partway.
		messageTextField.setPromptText(resources.getString("chat.messagePrompt"));
		messageTextField.getStyleClass().add("channel-chat-text-field");
		messageTextField.setOnAction(event -> controller.onSendMessage());
		// This lets the field fill the row's spare width, while the emoticons button stays at its
		// preferred size.
		HBox.setHgrow(messageTextField, Priority.ALWAYS);
		inputBox.getChildren().add(messageTextField);
		var emoticonsButton = new Button();
		controller.emoticonsButton = emoticonsButton;
		emoticonsButton.setId("emoticonsButton");
		// Underscores in the text stay literal rather than marking a keyboard mnemonic.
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
		MatchmakingChatVirtualTabRoot.setContent(contentBox);
		setRoot(MatchmakingChatVirtualTabRoot);
		// Called at the end, once every injected field, the nested message controller and the root
		// are in place.
		controller.initialize();
	}

}
