/*
 * Builds the private chat tab in code: a message list with an input row on the left, a player info
 * panel on the right, and a tab header icon. The build method gets the controller from the caller
 * or the factory, makes each node, stores the ones the controller needs in its fields, and nests
 * the player info view built by PrivateUserInfoBuilder. Once the whole tree is assigned, it calls
 * controller.initialize(), so every controller field is set before that runs.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.chat.PrivateChatTabController;
import com.alnofen.client.player.PrivatePlayerInfoController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class PrivateChatTabVirtualBuilder implements Fx2jBuilder<PrivateChatTabController, Tab> {
  /**
   * Set by setController at the start of build; every later step in build writes into it.
   */
  private PrivateChatTabController controller;

  public PrivateChatTabController getController() {
    return controller;
  }

  private void setController(PrivateChatTabController builderProvidedController,
      Function<Class<?>, Object> controllerFactory) {
    // A controller passed in wins over the factory. If both are null and none was set before, the
    // field stays null and build throws NullPointerException on its next line.
    if (builderProvidedController != null) {
      controller = builderProvidedController;
    } else if (controllerFactory != null) {
      controller = (PrivateChatTabController) controllerFactory.apply(PrivateChatTabController.class);
    }
  }

  /**
   * Stays null until build has finished making the tab.
   */
  private Tab root;

  @Override
  public Tab getRoot() {
    return root;
  }

  private void setRoot(Tab root) {
    this.root = root;
  }

  @Override
  public void build(PrivateChatTabController builderProvidedController, Tab builderProvidedRoot,
      ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
    setController(builderProvidedController, controllerFactory);
    // Setup components
    var privateChatTabRoot = new Tab();
    controller.privateChatTabRoot = privateChatTabRoot;
    privateChatTabRoot.setId("privateChatTabRoot");
    var contentBox = new VBox();
    contentBox.setMaxHeight(Double.MAX_VALUE);
    contentBox.setMaxWidth(Double.MAX_VALUE);
    // Zero minimums let the box shrink below its children's minimum sizes when the tab gets small.
    contentBox.setMinHeight(0.0);
    contentBox.setMinWidth(0.0);
    var splitPane = new SplitPane();
    // The first divider sits at 80% of the width, so in a 1000 px pane the chat gets about 800 px
    // and the info panel about 200 px.
    splitPane.setDividerPositions(0.8);
    splitPane.setMaxWidth(Double.MAX_VALUE);
    var chatBox = new VBox();
    var messagesAnchorPane = new AnchorPane();
    var messagesListView = new ListView();
    controller.messagesListView = messagesListView;
    messagesListView.setId("messagesListView");
    // Zero anchors on all four sides stretch the list to fill its anchor pane.
    AnchorPane.setBottomAnchor(messagesListView, 0.0);
    AnchorPane.setLeftAnchor(messagesListView, 0.0);
    AnchorPane.setRightAnchor(messagesListView, 0.0);
    AnchorPane.setTopAnchor(messagesListView, 0.0);
    messagesAnchorPane.getChildren().add(messagesListView);
    // Only the message area takes extra height; the input row below keeps its preferred height.
    VBox.setVgrow(messagesAnchorPane, Priority.ALWAYS);
    chatBox.getChildren().add(messagesAnchorPane);
    var inputBox = new HBox();
    inputBox.setAlignment(Pos.CENTER_LEFT);
    inputBox.getStyleClass().add("channel-chat-container");
    var messageTextField = new TextField();
    controller.messageTextField = messageTextField;
    messageTextField.setId("messageTextField");
    messageTextField.setMaxWidth(Double.MAX_VALUE);
    // Throws MissingResourceException if the bundle has no such key.
    messageTextField.setPromptText(resources.getString("chat.messagePrompt"));
    messageTextField.getStyleClass().add("channel-chat-text-field");
    // The lambda reads the controller field when the event fires, not when the handler is
    // attached.
    messageTextField.setOnAction(event -> controller.onSendMessage());
    HBox.setHgrow(messageTextField, Priority.ALWAYS);
    inputBox.getChildren().add(messageTextField);
    var emoticonsButton = new Button();
    controller.emoticonsButton = emoticonsButton;
    emoticonsButton.setId("emoticonsButton");
    // Without this, an underscore in the button text would be taken as a keyboard mnemonic.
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
    chatBox.getChildren().add(inputBox);
    splitPane.getItems().add(chatBox);
    var gameDetailScrollPane = new ScrollPane();
    controller.gameDetailScrollPane = gameDetailScrollPane;
    gameDetailScrollPane.setId("gameDetailScrollPane");
    gameDetailScrollPane.setFitToWidth(true);
    gameDetailScrollPane.setMaxHeight(Double.MAX_VALUE);
    gameDetailScrollPane.setMaxWidth(Double.MAX_VALUE);
    gameDetailScrollPane.getStyleClass().add("player-detail-info-content");
    var privatePlayerInfoBuilder = new PrivateUserInfoBuilder();
    // Null controller and root make the nested builder get its controller from the same factory.
    privatePlayerInfoBuilder.build(null, null, resources, controllerFactory);
    var privatePlayerInfo = privatePlayerInfoBuilder.getRoot();
    PrivatePlayerInfoController privatePlayerInfoController = privatePlayerInfoBuilder.getController();
    controller.privatePlayerInfoController = privatePlayerInfoController;
    privatePlayerInfo.setId("privatePlayerInfo");
    gameDetailScrollPane.setContent(privatePlayerInfo);
    // When the split pane resizes, this panel keeps its width and the chat side takes up the
    // change.
    SplitPane.setResizableWithParent(gameDetailScrollPane, false);
    splitPane.getItems().add(gameDetailScrollPane);
    VBox.setVgrow(splitPane, Priority.ALWAYS);
    contentBox.getChildren().add(splitPane);
    privateChatTabRoot.setContent(contentBox);
    // A plain Pane does no layout, so both icons sit at its origin and overlap.
    var tabGraphicPane = new Pane();
    controller.tabGraphicPane = tabGraphicPane;
    tabGraphicPane.setId("tabGraphicPane");
    var defaultIconImageView = new Region();
    controller.defaultIconImageView = defaultIconImageView;
    defaultIconImageView.setId("defaultIconImageView");
    defaultIconImageView.getStyleClass().add("icon");
    defaultIconImageView.getStyleClass().add("icon16x16");
    defaultIconImageView.getStyleClass().add("person-icon");
    tabGraphicPane.getChildren().add(defaultIconImageView);
    var avatarImageView = new ImageView();
    controller.avatarImageView = avatarImageView;
    avatarImageView.setId("avatarImageView");
    // With the ratio kept, the image is scaled to fit within 40x20; a 64x64 image shows as 20x20.
    avatarImageView.setFitHeight(20.0);
    avatarImageView.setFitWidth(40.0);
    // Clicks land anywhere in the view's bounds, including transparent pixels.
    avatarImageView.setPickOnBounds(true);
    avatarImageView.setPreserveRatio(true);
    // Hidden at first, so the default person icon shows until the avatar is made visible.
    avatarImageView.setVisible(false);
    tabGraphicPane.getChildren().add(avatarImageView);
    privateChatTabRoot.setGraphic(tabGraphicPane);
    setRoot(privateChatTabRoot);
    // Runs last, after every node and handler has been assigned.
    controller.initialize();
  }
}
