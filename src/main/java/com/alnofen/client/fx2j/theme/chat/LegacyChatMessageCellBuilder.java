/*
 * Builds, in plain Java, the node tree for one legacy chat message cell. The tree is a VBox with
 * two rows. The header row holds an avatar, a flag image, clan and name labels, four hidden badge
 * images and an inline time label. The message row holds an indent spacer, a text flow, a trailing
 * time label and a hidden action button. Each node is stored into the matching public field of
 * LegacyChatMessageCellController as soon as it is created, and hover and button events are routed
 * to controller methods. The controller's initialize() runs only after the whole tree exists and
 * has been stored through setRoot.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.chat.LegacyChatMessageCellController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * build must run before getController and getRoot are useful; on a fresh instance both return null
 * until then.
 */
public class LegacyChatMessageCellBuilder implements Fx2jBuilder<LegacyChatMessageCellController, VBox> {

    private LegacyChatMessageCellController controller;
    private VBox root;

    @Override
    public LegacyChatMessageCellController getController() {
        return controller;
    }

    /**
     * A controller passed in by the caller wins, and only when it is null is the factory asked for
     * one, with the result cast. If both are null the field keeps its old value, so on a fresh
     * builder build fails with a NullPointerException at its first controller field write.
     */
    private void setController(LegacyChatMessageCellController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null)
            this.controller = builderProvidedController;
        else if (controllerFactory != null)
            this.controller = (LegacyChatMessageCellController) controllerFactory.apply(LegacyChatMessageCellController.class);
    }

    @Override
    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    /**
     * Each call creates a new VBox and configures nodes depth-first. A child is fully set up
     * before it is appended, so each HBox shows its children left to right in the order written
     * here.
     */
    @Override
    public void build(LegacyChatMessageCellController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        VBox root = new VBox();
        {
            // The node is injected before its properties are set, so the controller owns the
            // reference from the start. Reads of it are only meaningful once initialize() runs at
            // the end.
            this.controller.root = root;
            root.setId("root");
            HBox detailsContainer = new HBox();
            {
                this.controller.detailsContainer = detailsContainer;
                detailsContainer.setId("detailsContainer");
                ImageView avatarImageView = new ImageView();
                {
                    this.controller.avatarImageView = avatarImageView;
                    avatarImageView.setId("avatarImageView");
                    // With preserveRatio on, the image is scaled to fit inside a 40 wide by 20
                    // high box. A square image ends up 20 by 20 and a 2:1 image 40 by 20. Being
                    // unmanaged and invisible, it takes no header space, and the HBox neither
                    // sizes nor positions it.
                    avatarImageView.setFitHeight(20.0);
                    avatarImageView.setFitWidth(40.0);
                    avatarImageView.setManaged(false);
                    avatarImageView.setPickOnBounds(true);
                    avatarImageView.setPreserveRatio(true);
                    avatarImageView.setVisible(false);
                    detailsContainer.getChildren().add(avatarImageView);
                }
                ImageView countryImageView = new ImageView();
                {
                    this.controller.countryImageView = countryImageView;
                    countryImageView.setId("countryImageView");
                    countryImageView.setFitHeight(16.0);
                    countryImageView.setFitWidth(16.0);
                    countryImageView.setPickOnBounds(true);
                    countryImageView.setPreserveRatio(true);
                    detailsContainer.getChildren().add(countryImageView);
                }
                Label clanLabel = new Label();
                {
                    this.controller.clanLabel = clanLabel;
                    clanLabel.setId("clanLabel");
                    // Double.NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE marker. The label's
                    // minimum width therefore equals its preferred width, and it is not cut to an
                    // ellipsis when the header gets crowded.
                    clanLabel.setMinWidth(Double.NEGATIVE_INFINITY);
                    clanLabel.getStyleClass().add("legacy-chat-clan-tag");
                    detailsContainer.getChildren().add(clanLabel);
                }
                Label usernameLabel = new Label();
                {
                    this.controller.usernameLabel = usernameLabel;
                    usernameLabel.setId("usernameLabel");
                    usernameLabel.setMinWidth(Double.NEGATIVE_INFINITY);
                    usernameLabel.getStyleClass().add("legacy-chat-username");
                    detailsContainer.getChildren().add(usernameLabel);
                }
                ImageView youtubePromotionBadgeImageView = new ImageView();
                {
                    this.controller.youtubePromotionBadgeImageView = youtubePromotionBadgeImageView;
                    youtubePromotionBadgeImageView.setId("youtubePromotionBadgeImageView");
                    // All four badge images share this setup: fitted into a 16.1 square with their
                    // ratio kept, and hidden at first. Unlike the avatar they stay managed, so a
                    // hidden badge still holds its slot and spacing in the header row.
                    youtubePromotionBadgeImageView.setFitHeight(16.1);
                    youtubePromotionBadgeImageView.setFitWidth(16.1);
                    youtubePromotionBadgeImageView.setPickOnBounds(true);
                    youtubePromotionBadgeImageView.setPreserveRatio(true);
                    youtubePromotionBadgeImageView.setVisible(false);
                    detailsContainer.getChildren().add(youtubePromotionBadgeImageView);
                }
                ImageView balanceCouncilBadgeImageView = new ImageView();
                {
                    this.controller.balanceCouncilBadgeImageView = balanceCouncilBadgeImageView;
                    balanceCouncilBadgeImageView.setId("balanceCouncilBadgeImageView");
                    balanceCouncilBadgeImageView.setFitHeight(16.1);
                    balanceCouncilBadgeImageView.setFitWidth(16.1);
                    balanceCouncilBadgeImageView.setPickOnBounds(true);
                    balanceCouncilBadgeImageView.setPreserveRatio(true);
                    balanceCouncilBadgeImageView.setVisible(false);
                    detailsContainer.getChildren().add(balanceCouncilBadgeImageView);
                }
                ImageView boostyBadgeImageView = new ImageView();
                {
                    this.controller.boostyBadgeImageView = boostyBadgeImageView;
                    boostyBadgeImageView.setId("boostyBadgeImageView");
                    boostyBadgeImageView.setFitHeight(16.1);
                    boostyBadgeImageView.setFitWidth(16.1);
                    boostyBadgeImageView.setPickOnBounds(true);
                    boostyBadgeImageView.setPreserveRatio(true);
                    boostyBadgeImageView.setVisible(false);
                    detailsContainer.getChildren().add(boostyBadgeImageView);
                }
                ImageView staffBadgeImageView = new ImageView();
                {
                    this.controller.staffBadgeImageView = staffBadgeImageView;
                    staffBadgeImageView.setId("staffBadgeImageView");
                    staffBadgeImageView.setFitHeight(16.1);
                    staffBadgeImageView.setFitWidth(16.1);
                    staffBadgeImageView.setPickOnBounds(true);
                    staffBadgeImageView.setPreserveRatio(true);
                    staffBadgeImageView.setVisible(false);
                    detailsContainer.getChildren().add(staffBadgeImageView);
                }
                Label timeLabelInline = new Label();
                {
                    this.controller.timeLabelInline = timeLabelInline;
                    timeLabelInline.setId("timeLabelInline");
                    timeLabelInline.setMinWidth(Double.NEGATIVE_INFINITY);
                    timeLabelInline.getStyleClass().add("legacy-chat-time");
                    detailsContainer.getChildren().add(timeLabelInline);
                }
                // Children are centred vertically. The unbounded max width lets the header stretch
                // across the full width the parent VBox offers instead of stopping at its
                // preferred width.
                detailsContainer.setAlignment(Pos.CENTER_LEFT);
                detailsContainer.setMaxWidth(Double.MAX_VALUE);
                detailsContainer.setSpacing(6.0);
                detailsContainer.getStyleClass().add("legacy-chat-head");
                root.getChildren().add(detailsContainer);
            }
            HBox messageRow = new HBox();
            {
                this.controller.messageRow = messageRow;
                messageRow.setId("messageRow");
                Region messageIndentSpacer = new Region();
                {
                    this.controller.messageIndentSpacer = messageIndentSpacer;
                    messageIndentSpacer.setId("messageIndentSpacer");
                    // An empty Region has no content width, so the indent is zero unless later
                    // sizing widens it. The zero minimum lets it shrink back fully.
                    messageIndentSpacer.setMinWidth(0.0);
                    messageRow.getChildren().add(messageIndentSpacer);
                }
                TextFlow messageFlow = new TextFlow();
                {
                    this.controller.messageFlow = messageFlow;
                    messageFlow.setId("messageFlow");
                    messageFlow.setMaxWidth(Double.MAX_VALUE);
                    messageFlow.getStyleClass().add("legacy-chat-text-flow");
                    // Hgrow ALWAYS gives all spare row width to the text flow, and the unbounded
                    // max width lets it take that width. This pushes the trailing time label and
                    // the button to the right and makes long text wrap in the space left.
                    HBox.setHgrow(messageFlow, Priority.ALWAYS);
                    messageRow.getChildren().add(messageFlow);
                }
                Label timeLabelTrailing = new Label();
                {
                    this.controller.timeLabelTrailing = timeLabelTrailing;
                    timeLabelTrailing.setId("timeLabelTrailing");
                    timeLabelTrailing.setAlignment(Pos.TOP_RIGHT);
                    // The 48 minimum keeps the time column from being squeezed by long messages.
                    // Its two style classes let it share the rules for the inline time label while
                    // adding its own.
                    timeLabelTrailing.setMinWidth(48.0);
                    timeLabelTrailing.getStyleClass().addAll("legacy-chat-time", "legacy-chat-time-trailing");
                    messageRow.getChildren().add(timeLabelTrailing);
                }
                Button contextMenuButton = new Button();
                {
                    this.controller.contextMenuButton = contextMenuButton;
                    contextMenuButton.setId("contextMenuButton");
                    // Unmanaged and hidden, the button is laid out as if absent. The method
                    // reference captures the controller held at this moment.
                    contextMenuButton.setManaged(false);
                    contextMenuButton.getStyleClass().add("legacy-chat-message-button");
                    contextMenuButton.setText("\u22ef");
                    contextMenuButton.setVisible(false);
                    contextMenuButton.setOnAction(this.controller::onContextMenuButtonClicked);
                    messageRow.getChildren().add(contextMenuButton);
                }
                // TOP_LEFT keeps the trailing time label level with the first line of a multi-line
                // message.
                messageRow.setAlignment(Pos.TOP_LEFT);
                messageRow.setMaxWidth(Double.MAX_VALUE);
                messageRow.setSpacing(8.0);
                root.getChildren().add(messageRow);
            }
            root.setMaxWidth(Double.MAX_VALUE);
            root.setSpacing(4.0);
            root.getStyleClass().add("legacy-chat-message-cell");
            // Hover on any part of the cell, not just the button, is forwarded to the controller.
            root.setOnMouseEntered(this.controller::onMouseEntered);
            root.setOnMouseExited(this.controller::onMouseExited);
            // getRoot returns null until this point, and after build it returns only the finished,
            // wired tree.
            setRoot(root);
        }
        // Called last so initialize can read every injected field; moving it up would hand it
        // fields that are still null.
        this.controller.initialize();
    }
}
