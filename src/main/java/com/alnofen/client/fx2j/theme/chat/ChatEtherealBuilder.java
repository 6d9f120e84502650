/*
 * Builds the main chat view as an AnchorPane and hooks it to a ChatController. The root holds two
 * full-size layers: a TabPane styled with ethereal-tabs whose only tab here is a fixed "+" tab for
 * entering a channel name, and on top a centred connecting indicator with loading dots and a
 * message. Named nodes go into controller fields as they are made, and the controller's initialize
 * runs once the root is stored.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.chat.ChatController;
import com.alnofen.client.ui.controls.LoadingDots;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

public class ChatEtherealBuilder implements Fx2jBuilder<ChatController, AnchorPane> {

    private ChatController controller;
    @Override
    public ChatController getController() {
        return controller;
    }
    /**
     * The passed controller is used when non-null, else one is requested from the factory. With
     * both null, the chatRoot assignment in build throws NullPointerException.
     */
    private void setController(ChatController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if(builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if(controllerFactory != null)  {
            this.controller = (ChatController) controllerFactory.apply(ChatController.class);
        }
    }

    private AnchorPane root;
    @Override
    public AnchorPane getRoot() {
        return root;
    }
    private void setRoot(AnchorPane root){
        this.root = root;
    }

    @Override
    public void build(ChatController builderProvidedController, AnchorPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        AnchorPane chatRoot = new AnchorPane();
        controller.chatRoot = chatRoot;
        chatRoot.setId("chatRoot");
        {
            TabPane tabPane = new TabPane();
            controller.tabPane = tabPane;
            tabPane.setId("tabPane");
            {
                Tab tab0 = new Tab();
                {
                    VBox noOpenTabsContainer = new VBox();
                    controller.noOpenTabsContainer = noOpenTabsContainer;
                    noOpenTabsContainer.setId("noOpenTabsContainer");
                    noOpenTabsContainer.setAlignment(Pos.CENTER);
                    // With fillWidth off, the label and name field keep their preferred widths
                    // inside the centred column instead of stretching across the tab.
                    noOpenTabsContainer.setFillWidth(false);
                    // play-surface styles only this join panel, while the tab pane gets
                    // ethereal-tabs below.
                    noOpenTabsContainer.getStyleClass().add("play-surface");
                    {
                        Label label0 = new Label();
                        label0.getStyleClass().add("h2");
                        label0.setText(resources.getString("chat.joinAChannel"));
                        Insets insets0 = new Insets(10.0D, 0.0D, 0.0D, 0.0D);
                        label0.setPadding(insets0);
                        Insets insets1 = new Insets(0.0D, 0.0D, 10.0D, 0.0D);
                        label0.setPadding(insets1);
                        noOpenTabsContainer.getChildren().add(label0);
                    }
                    {
                        TextField channelNameTextField = new TextField();
                        controller.channelNameTextField = channelNameTextField;
                        channelNameTextField.setId("channelNameTextField");
                        channelNameTextField.setPromptText(resources.getString("chat.channelNamePrompt"));
                        // Enter in the name field calls onJoinChannelButtonClicked, and no join
                        // button is built.
                        channelNameTextField.setOnAction(event -> controller.onJoinChannelButtonClicked());
                        noOpenTabsContainer.getChildren().add(channelNameTextField);
                    }
                    tab0.setContent(noOpenTabsContainer);
                }
                // The tab's own closable flag being false keeps this "+" tab open even under the
                // ALL_TABS policy set below.
                tab0.setClosable(false);
                tab0.setText("+");
                tabPane.getTabs().add(tab0);
            }
            tabPane.getStyleClass().add("ethereal-tabs");
            // Every tab whose closable flag is true gets a close control.
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
            // Anchors of 0 on every side stretch the tab pane over the whole root.
            AnchorPane.setBottomAnchor(tabPane, 0.0D);
            AnchorPane.setLeftAnchor(tabPane, 0.0D);
            AnchorPane.setRightAnchor(tabPane, 0.0D);
            AnchorPane.setTopAnchor(tabPane, 0.0D);
            chatRoot.getChildren().add(tabPane);
        }
        {
            VBox connectingProgressPane = new VBox();
            controller.connectingProgressPane = connectingProgressPane;
            connectingProgressPane.setId("connectingProgressPane");
            connectingProgressPane.setAlignment(Pos.CENTER);
            {
                LoadingDots loadingDots0 = new LoadingDots();
                // An 80 by 80 preferred size for the dots.
                loadingDots0.setPrefHeight(80.0D);
                loadingDots0.setPrefWidth(80.0D);
                loadingDots0.getStyleClass().add("loading-dots");
                connectingProgressPane.getChildren().add(loadingDots0);
            }
            {
                Label label1 = new Label();
                label1.setText(resources.getString("chat.connecting.message"));
                // Margins of 14 px above and 28 px below the label. The centred stack is roughly
                // 80 + 14 + label height + 28 px high.
                Insets insets2 = new Insets(14.0D, 0.0D, 28.0D, 0.0D);
                VBox.setMargin(label1, insets2);
                connectingProgressPane.getChildren().add(label1);
            }
            // Anchored on all sides like the tab pane, so while visible this layer hides
            // everything below it.
            AnchorPane.setBottomAnchor(connectingProgressPane, 0.0D);
            AnchorPane.setLeftAnchor(connectingProgressPane, 0.0D);
            AnchorPane.setRightAnchor(connectingProgressPane, 0.0D);
            AnchorPane.setTopAnchor(connectingProgressPane, 0.0D);
            chatRoot.getChildren().add(connectingProgressPane);
        }
        setRoot(chatRoot);
        // Runs after the root is stored and every controller field this method sets is filled.
        controller.initialize();
    }

}
