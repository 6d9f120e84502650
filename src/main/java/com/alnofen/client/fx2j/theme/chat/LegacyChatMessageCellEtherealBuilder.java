/*
 * Builds in code the same legacy chat cell layout as the plain cell builder, with identical nodes,
 * sizes, style classes and handlers. It is a VBox whose header row holds avatar, flag, clan and
 * name, four hidden badges and an inline time label, and whose message row holds spacer, text
 * flow, trailing time and a hidden button. Every node is assigned to a public field of
 * LegacyChatMessageCellController right after creation. Mouse enter and exit on the root and the
 * button action call controller methods. initialize() is invoked only once the tree is complete
 * and stored as root.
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
 * getController and getRoot report what the last build produced; before any build they return
 * null.
 */
public class LegacyChatMessageCellEtherealBuilder implements Fx2jBuilder<LegacyChatMessageCellController, VBox> {

    private LegacyChatMessageCellController controller;
    private VBox root;

    @Override
    public LegacyChatMessageCellController getController() {
        return controller;
    }

    /**
     * Caller-supplied controller first, factory second, with the factory result cast to the
     * controller type. With both null nothing is assigned, and build then throws
     * NullPointerException when it writes the first controller field.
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
     * Always creates a new VBox. Every child is configured before being added, so the add order
     * below is the on-screen order in each row.
     */
    @Override
    public void build(LegacyChatMessageCellController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        VBox root = new VBox();
        {
            // The controller receives the root before anything else is configured on it;
            // initialize() at the end is where it can rely on the finished tree.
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
                    // The fit box is 40 wide and 20 high with ratio kept, so a 3:1 image shows as
                    // 40 by about 13.3 and a square one as 20 by 20. Unmanaged plus invisible
                    // means it occupies no header space.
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
                    // NEGATIVE_INFINITY means USE_PREF_SIZE in JavaFX: the label cannot shrink
                    // below its preferred width, so its text is not truncated when space runs
                    // short.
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
                    // Each badge is fitted into a 16.1 square and starts hidden. Because it stays
                    // managed, even a hidden badge keeps its width plus the 6 spacing in the
                    // header.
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
                // Vertical centring lines up images and labels of different heights. The unbounded
                // max width lets the row fill the cell width.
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
                    // With no content of its own, the spacer's width is zero unless sizing changes
                    // elsewhere. The zero minimum lets it collapse completely.
                    messageIndentSpacer.setMinWidth(0.0);
                    messageRow.getChildren().add(messageIndentSpacer);
                }
                TextFlow messageFlow = new TextFlow();
                {
                    this.controller.messageFlow = messageFlow;
                    messageFlow.setId("messageFlow");
                    messageFlow.setMaxWidth(Double.MAX_VALUE);
                    messageFlow.getStyleClass().add("legacy-chat-text-flow");
                    // ALWAYS hgrow plus an unbounded max width means the text flow absorbs all
                    // spare width. That leaves the time label and button at the right edge and
                    // wraps long text within the remaining span.
                    HBox.setHgrow(messageFlow, Priority.ALWAYS);
                    messageRow.getChildren().add(messageFlow);
                }
                Label timeLabelTrailing = new Label();
                {
                    this.controller.timeLabelTrailing = timeLabelTrailing;
                    timeLabelTrailing.setId("timeLabelTrailing");
                    timeLabelTrailing.setAlignment(Pos.TOP_RIGHT);
                    // The trailing time label keeps at least 48 units of width however long the
                    // message is. It carries both the shared time style class and its own.
                    timeLabelTrailing.setMinWidth(48.0);
                    timeLabelTrailing.getStyleClass().addAll("legacy-chat-time", "legacy-chat-time-trailing");
                    messageRow.getChildren().add(timeLabelTrailing);
                }
                Button contextMenuButton = new Button();
                {
                    this.controller.contextMenuButton = contextMenuButton;
                    contextMenuButton.setId("contextMenuButton");
                    // The button is out of layout and hidden initially. Its handler is a method
                    // reference bound to the controller present at build time.
                    contextMenuButton.setManaged(false);
                    contextMenuButton.getStyleClass().add("legacy-chat-message-button");
                    contextMenuButton.setText("\u22ef");
                    contextMenuButton.setVisible(false);
                    contextMenuButton.setOnAction(this.controller::onContextMenuButtonClicked);
                    messageRow.getChildren().add(contextMenuButton);
                }
                // Top alignment keeps the trailing time beside the first text line rather than the
                // vertical middle of a long message.
                messageRow.setAlignment(Pos.TOP_LEFT);
                messageRow.setMaxWidth(Double.MAX_VALUE);
                messageRow.setSpacing(8.0);
                root.getChildren().add(messageRow);
            }
            root.setMaxWidth(Double.MAX_VALUE);
            root.setSpacing(4.0);
            root.getStyleClass().add("legacy-chat-message-cell");
            // Hover anywhere over the cell reaches the controller.
            root.setOnMouseEntered(this.controller::onMouseEntered);
            root.setOnMouseExited(this.controller::onMouseExited);
            // Until here getRoot still returns null.
            setRoot(root);
        }
        // Runs after every field and the root are set; calling it earlier would expose null fields
        // to it.
        this.controller.initialize();
    }
}
