/*
 * Builds the private chat Tab from Ethereal-themed nested builders and injects every named node
 * into a PrivateChatTabController. The tab content is a split pane with extra style classes. On
 * its left, a chat-messages view and a hidden ListView share one AnchorPane above a row holding a
 * message field and an emoticons button. On its right, a scroll pane shows a player info grid. The
 * nested controllers are stored on the tab controller, the tab graphic stacks a person icon and a
 * hidden avatar image, and initialize is the final step.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.chat.FlowlessChatMessagesController;
import com.alnofen.client.chat.PrivateChatTabController;
import com.alnofen.client.player.PrivatePlayerInfoController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class PrivateChatTabEtherealBuilder implements Fx2jBuilder<PrivateChatTabController, Tab> {
    private PrivateChatTabController controller;
    private Tab root;

    public PrivateChatTabController getController() {
        return controller;
    }

    /**
     * The caller's controller is used when given; otherwise the factory builds one for the
     * controller class. Leaving both null leaves the field null, and build then throws on its
     * first controller write.
     */
    private void setController(PrivateChatTabController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (PrivateChatTabController) controllerFactory.apply(PrivateChatTabController.class);
        }
    }

    public Tab getRoot() {
        return root;
    }

    private void setRoot(Tab root) {
        this.root = root;
    }

    /**
     * resources needs the chat.messagePrompt key, and it is forwarded, along with
     * controllerFactory, to the FlowlessChatMessagesEtherealBuilder and
     * PrivateUserInfoEtherealBuilder calls.
     */
    public void build(PrivateChatTabController builderProvidedController, Tab builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        Tab tab = new Tab();
        this.controller.privateChatTabRoot = tab;
        tab.setId("privateChatTabRoot");
        VBox vBox = new VBox();
        vBox.setMaxHeight(Double.MAX_VALUE);
        vBox.setMaxWidth(Double.MAX_VALUE);
        // Zero minimum sizes allow the tab content to be squeezed smaller than its children would
        // otherwise demand.
        vBox.setMinHeight(0.0d);
        vBox.setMinWidth(0.0d);
        SplitPane splitPane = new SplitPane();
        // The divider starts at 80% of the width, so a 1200-pixel tab gives 960 pixels to chat and
        // 240 to the info pane.
        splitPane.setDividerPositions(0.8d);
        splitPane.setMaxWidth(Double.MAX_VALUE);
        splitPane.getStyleClass().add("ethereal-channel-split");
        VBox vBox2 = new VBox();
        AnchorPane anchorPane = new AnchorPane();
        FlowlessChatMessagesEtherealBuilder flowlessChatMessagesBuilder = new FlowlessChatMessagesEtherealBuilder();
        // Both controller and root are passed as null; the nested builder's resulting controller
        // is handed to the tab controller just below.
        flowlessChatMessagesBuilder.build(null, null, resources, controllerFactory);
        VBox root = flowlessChatMessagesBuilder.getRoot();
        // The local variable named controller hides the field of the same name, so writes to the
        // tab controller here and in the lambdas go through this.controller.
        FlowlessChatMessagesController controller = flowlessChatMessagesBuilder.getController();
        this.controller.flowlessChatMessagesController = controller;
        root.setId("flowlessChatMessages");
        // Anchoring all four edges at zero makes the message view fill the AnchorPane.
        AnchorPane.setBottomAnchor(root, Double.valueOf(0.0d));
        AnchorPane.setLeftAnchor(root, Double.valueOf(0.0d));
        AnchorPane.setRightAnchor(root, Double.valueOf(0.0d));
        AnchorPane.setTopAnchor(root, Double.valueOf(0.0d));
        anchorPane.getChildren().add(root);
        ListView listView = new ListView();
        this.controller.messagesListView = listView;
        listView.setId("messagesListView");
        // Unmanaged and invisible, the ListView is skipped by layout and not rendered, while it
        // stays anchored to the same full area as the message view.
        listView.setManaged(false);
        listView.setVisible(false);
        AnchorPane.setBottomAnchor(listView, Double.valueOf(0.0d));
        AnchorPane.setLeftAnchor(listView, Double.valueOf(0.0d));
        AnchorPane.setRightAnchor(listView, Double.valueOf(0.0d));
        AnchorPane.setTopAnchor(listView, Double.valueOf(0.0d));
        anchorPane.getChildren().add(listView);
        // ALWAYS gives the message area all leftover height, so the input row stays at its
        // preferred height beneath it.
        VBox.setVgrow(anchorPane, Priority.ALWAYS);
        vBox2.getChildren().add(anchorPane);
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_LEFT);
        hBox.getStyleClass().add("channel-chat-container");
        TextField textField = new TextField();
        this.controller.messageTextField = textField;
        textField.setId("messageTextField");
        textField.setMaxWidth(Double.MAX_VALUE);
        textField.setPromptText(resources.getString("chat.messagePrompt"));
        textField.getStyleClass().add("channel-chat-text-field");
        // The handler looks up this.controller when the field's action fires on Enter, calling
        // onSendMessage on the tab controller.
        textField.setOnAction((ActionEvent e) -> {this.controller.onSendMessage();});
        // Growing the field horizontally keeps the emoticons button at the right end of the row.
        HBox.setHgrow(textField, Priority.ALWAYS);
        hBox.getChildren().add(textField);
        Button button = new Button();
        this.controller.emoticonsButton = button;
        button.setId("emoticonsButton");
        button.setMnemonicParsing(false);
        button.getStyleClass().add("open-emoticons-window");
        Region region = new Region();
        region.getStyleClass().add("icon");
        region.getStyleClass().add("icon24x24");
        region.getStyleClass().add("interacting-icon");
        region.getStyleClass().add("friend-icon");
        button.setGraphic(region);
        button.setOnAction((ActionEvent e) -> {this.controller.openEmoticonsPopupWindow();});
        hBox.getChildren().add(button);
        vBox2.getChildren().add(hBox);
        // The left side gets the play-surface style class, while the split pane itself carries
        // ethereal-channel-split.
        vBox2.getStyleClass().add("play-surface");
        splitPane.getItems().add(vBox2);
        ScrollPane scrollPane = new ScrollPane();
        this.controller.gameDetailScrollPane = scrollPane;
        scrollPane.setId("gameDetailScrollPane");
        scrollPane.setFitToWidth(true);
        scrollPane.setMaxHeight(Double.MAX_VALUE);
        scrollPane.setMaxWidth(Double.MAX_VALUE);
        scrollPane.getStyleClass().add("player-detail-info-content");
        PrivateUserInfoEtherealBuilder privateUserInfoBuilder = new PrivateUserInfoEtherealBuilder();
        privateUserInfoBuilder.build(null, null, resources, controllerFactory);
        GridPane root2 = privateUserInfoBuilder.getRoot();
        PrivatePlayerInfoController controller2 = privateUserInfoBuilder.getController();
        this.controller.privatePlayerInfoController = controller2;
        root2.setId("privatePlayerInfo");
        scrollPane.setContent(root2);
        // The info pane keeps its width when the split pane resizes, so size changes land on the
        // chat side.
        SplitPane.setResizableWithParent(scrollPane, false);
        splitPane.getItems().add(scrollPane);
        VBox.setVgrow(splitPane, Priority.ALWAYS);
        vBox.getChildren().add(splitPane);
        tab.setContent(vBox);
        // Pane applies no positioning, so the icon region and the avatar image overlap at its
        // top-left corner.
        Pane pane = new Pane();
        this.controller.tabGraphicPane = pane;
        pane.setId("tabGraphicPane");
        Region region2 = new Region();
        this.controller.defaultIconImageView = region2;
        region2.setId("defaultIconImageView");
        region2.getStyleClass().add("icon");
        region2.getStyleClass().add("icon16x16");
        region2.getStyleClass().add("person-icon");
        pane.getChildren().add(region2);
        ImageView imageView = new ImageView();
        this.controller.avatarImageView = imageView;
        imageView.setId("avatarImageView");
        // preserveRatio scales the image to fit inside 40 by 20: a 50 by 50 avatar becomes 20 by
        // 20 and an 80 by 20 image becomes 40 by 10.
        imageView.setFitHeight(20.0d);
        imageView.setFitWidth(40.0d);
        // Hit testing uses the whole image bounds, so transparent pixels still receive clicks.
        imageView.setPickOnBounds(true);
        imageView.setPreserveRatio(true);
        // Starts hidden, leaving the default person icon as the only visible tab graphic.
        imageView.setVisible(false);
        pane.getChildren().add(imageView);
        tab.setGraphic(pane);
        setRoot(tab);
        // Kept last so initialize runs with all injected nodes and both nested controllers in
        // place.
        this.controller.initialize();
    }
}
