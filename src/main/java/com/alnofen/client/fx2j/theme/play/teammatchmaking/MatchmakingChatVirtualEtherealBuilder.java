/*
 * Builds the matchmaking chat tab in plain Java code and wires its nodes and handlers into a
 * MatchmakingChatController. build resolves the controller first, then creates the node tree from
 * top to bottom and hands nodes to the controller as it goes. The tree holds a header row with a
 * Discord button and topic text, a separator, a message view made by a nested builder, a hidden
 * list view, and an input row. The finished Tab is stored as root, and only then is
 * controller.initialize() called, so initialize sees every field filled in. getRoot and
 * getController return null until build has run.
 */
package com.alnofen.client.fx2j.theme.play.teammatchmaking;

import com.alnofen.client.chat.FlowlessChatMessagesController;
import com.alnofen.client.chat.MatchmakingChatController;
import com.alnofen.client.fx2j.theme.chat.FlowlessChatMessagesEtherealBuilder;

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

public class MatchmakingChatVirtualEtherealBuilder implements Fx2jBuilder<MatchmakingChatController, Tab> {

  private MatchmakingChatController controller;
  private Tab root;

  public MatchmakingChatController getController() {
    return controller;
  }

  /**
   * A controller passed to build wins; the factory is asked for an instance only when none is
   * passed. If both are null, the field keeps its prior value, which is null on a fresh builder,
   * and build then throws a NullPointerException at its first controller access.
   */
  private void setController(MatchmakingChatController builderProvidedController,
                            Function<Class<?>, Object> controllerFactory) {
    if (builderProvidedController != null) {
      controller = builderProvidedController;
    } else if (controllerFactory != null) {
      controller = (MatchmakingChatController) controllerFactory.apply(
          MatchmakingChatController.class);
    }
  }

  public Tab getRoot() {
    return root;
  }

  private void setRoot(Tab root) {
    this.root = root;
  }

  @Override
  public void build(MatchmakingChatController builderProvidedController,
                    Tab builderProvidedRoot,
                    ResourceBundle resources,
                    Function<Class<?>, Object> controllerFactory) {
    // Must come first, because every later step writes into the controller or registers a handler
    // that calls it.
    setController(builderProvidedController, controllerFactory);

	  Tab matchmakingChatTabRoot = new Tab();
    // The controller lives in another package, so fields it receives by direct assignment like
    // this one must be public there.
    controller.matchmakingChatTabRoot = matchmakingChatTabRoot;
    matchmakingChatTabRoot.setId("matchmakingChatTabRoot");

    VBox vBox7 = new VBox();

    HBox hBox6 = new HBox();
    // The stack layers the small label behind the Discord button. The label is capped at 16x16 and
    // the stack at 28 high, which keeps the header row short.
    StackPane stackPane17 = new StackPane();
    Label label25 = new Label();
    label25.setMaxHeight(16.0);
    label25.setMaxWidth(16.0);
    label25.getStyleClass().add("discord-icon-background");
    stackPane17.getChildren().add(label25);
    Button button28 = new Button();
    button28.getStyleClass().add("discord-button");
    Region discordIcon = new Region();
    discordIcon.getStyleClass().add("icon");
    discordIcon.getStyleClass().add("discord-icon");
    discordIcon.getStyleClass().add("discord-color");
    button28.setGraphic(discordIcon);
    Tooltip tooltip = new Tooltip();
    tooltip.setText(resources.getString("discord.join"));
    button28.setTooltip(tooltip);
    // The lambda reads the controller field when the button fires, not when the handler is
    // registered.
    button28.setOnAction(event -> controller.onDiscordButtonClicked());
    stackPane17.getChildren().add(button28);
    stackPane17.setMaxHeight(28.0);
    hBox6.getChildren().add(stackPane17);
    TextFlow topicText = new TextFlow();
    controller.topicText = topicText;
    topicText.setId("topicText");
    Hyperlink hyperlink4 = new Hyperlink();
    controller.discordLink = hyperlink4;
    hyperlink4.setId("discordLink");
    hyperlink4.getStyleClass().add("discord-invite-link");
    hyperlink4.setText("https://discord.gg/example");
    // The hyperlink and the icon button call the same controller handler.
    hyperlink4.setOnAction(event -> controller.onDiscordButtonClicked());
    topicText.getChildren().add(hyperlink4);
    // Lifting the default max width lets the flow grow past its preferred width when its parent
    // gives it room.
    topicText.setMaxWidth(Double.MAX_VALUE);
    hBox6.getChildren().add(topicText);
    hBox6.setSpacing(50.0);
    // Insets take top, right, bottom, left: 4 above, 5 on each side, 2 below.
    Insets insets3 = new Insets(4.0, 5.0, 2.0, 5.0);
    hBox6.setPadding(insets3);
    vBox7.getChildren().add(hBox6);
    Separator separator8 = new Separator();
    separator8.setMaxWidth(Double.MAX_VALUE);
    vBox7.getChildren().add(separator8);

    // Flowless Messages
	  FlowlessChatMessagesEtherealBuilder flowlessChatMessagesBuilder = new FlowlessChatMessagesEtherealBuilder();
	  // Passing null for the controller and root leaves both choices to the nested builder, which
	  // gets the same resources and factory. Its root and controller are read back afterwards, and
	  // its controller is linked into this one before initialize runs.
	  flowlessChatMessagesBuilder.build(null, null, resources, controllerFactory);
	  VBox flowlessChatMessages6 = flowlessChatMessagesBuilder.getRoot();
	  FlowlessChatMessagesController flowlessChatMessagesController = flowlessChatMessagesBuilder.getController();
    controller.flowlessChatMessagesController = flowlessChatMessagesController;
	  flowlessChatMessages6.setId("flowlessChatMessages");
	  // A minimum of 100 by 100 plus ALWAYS vertical grow make the message area take the column's
	  // spare height while never shrinking below that size.
	  flowlessChatMessages6.setMinHeight(100.0);
	  flowlessChatMessages6.setMinWidth(100.0);
	  VBox.setVgrow(flowlessChatMessages6, Priority.ALWAYS);
	  vBox7.getChildren().add(flowlessChatMessages6);

    ListView messagesListView = new ListView();
	  controller.messagesListView = messagesListView;
	  messagesListView.setId("messagesListView");
	  // Unmanaged and invisible, this list takes no space in the VBox and is not drawn, so the
	  // message view above is what shows. The controller still receives it.
	  messagesListView.setManaged(false);
	  messagesListView.setVisible(false);
	  VBox.setVgrow(messagesListView, Priority.ALWAYS);
	  vBox7.getChildren().add(messagesListView);

	  HBox hBox22 = new HBox();
	  hBox22.setAlignment(Pos.CENTER_LEFT);
	  hBox22.getStyleClass().add("channel-chat-container");
	  TextField textField7 = new TextField();
    controller.messageTextField = textField7;
    textField7.setId("messageTextField");
	  textField7.setMaxWidth(Double.MAX_VALUE);
	  textField7.setPromptText(resources.getString("chat.messagePrompt"));
	  textField7.getStyleClass().add("channel-chat-text-field");
    // A TextField fires its action on Enter, so pressing Enter sends the message.
    textField7.setOnAction(event -> controller.onSendMessage());
	  // ALWAYS horizontal grow plus an unbounded max width make the field take the row's spare
	  // width, which pushes the emoticons button to the right end.
	  HBox.setHgrow(textField7, Priority.ALWAYS);
	  hBox22.getChildren().add(textField7);
	  Button button15 = new Button();
	  controller.emoticonsButton = button15;
	  button15.setId("emoticonsButton");
	  button15.setMnemonicParsing(false);
	  button15.getStyleClass().add("open-emoticons-window");
	  Region region17 = new Region();
	  region17.getStyleClass().add("icon");
	  region17.getStyleClass().add("icon24x24");
	  region17.getStyleClass().add("interacting-icon");
	  region17.getStyleClass().add("friend-icon");
	  button15.setGraphic(region17);
    button15.setOnAction(event -> controller.openEmoticonsPopupWindow());
	  hBox22.getChildren().add(button15);
	  vBox7.getChildren().add(hBox22);
	  // The column becomes the tab content only after all of its children are in place.
	  matchmakingChatTabRoot.setContent(vBox7);

	  setRoot(matchmakingChatTabRoot);

	  // Runs last, after the root is stored and every controller field is assigned.
	  controller.initialize();
  }

}
