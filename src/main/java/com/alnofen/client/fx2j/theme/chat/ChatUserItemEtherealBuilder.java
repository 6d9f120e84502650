/*
 * Builds, in code, the JavaFX row for one user in the chat user list and connects it to a
 * ChatUserItemController. build picks the controller, then fills a root HBox with an avatar, a
 * growing VBox and a map image. The VBox stacks a name row (country flag, username, note icon,
 * four badges, mute icon) above a map-name label whose graphic is a game-status image. Each node
 * with an id goes into a controller field as it is made; handlers are attached, the root is stored
 * and initialize is called last. getController and getRoot return what the last build stored.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.chat.ChatUserItemController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class ChatUserItemEtherealBuilder implements Fx2jBuilder<ChatUserItemController, HBox> {

    private ChatUserItemController controller;

    private HBox root;

    @Override
    public ChatUserItemController getController() {
        return controller;
    }

    /**
     * A controller passed in takes priority, and the factory is asked only when none is given.
     * build dereferences the result straight away, so one of the two sources must supply a
     * controller.
     */
    private void setController(ChatUserItemController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (ChatUserItemController) controllerFactory.apply(ChatUserItemController.class);
        }
    }

    @Override
    public HBox getRoot() {
        return root;
    }

    private void setRoot(HBox root) {
        this.root = root;
    }

    @Override
    public void build(ChatUserItemController builderProvidedController, HBox builderProvidedRoot,  ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        // javafx.scene.layout.HBox
        HBox root = new HBox();
        // Nodes go into controller fields as they are created, so initialize finds them all
        // filled; nameBox and nameRow have no id and are never handed to the controller.
        this.controller.root = root;

        root.setId("root");

        // javafx.scene.image.ImageView
        ImageView avatarImageView = new ImageView();
        this.controller.avatarImageView = avatarImageView;

        avatarImageView.setId("avatarImageView");
        // With preserveRatio the image is scaled to fit inside a box 40 wide and 20 high. A 100x50
        // image scales by min(40/100, 20/50) = 0.4 to 40x20, and a 64x64 image scales by
        // min(40/64, 20/64) = 0.3125 to 20x20.
        avatarImageView.setFitHeight(20.0);
        avatarImageView.setFitWidth(40.0);
        // Picking on bounds makes mouse events over transparent pixels inside the view's box count
        // as hits on the view.
        avatarImageView.setPickOnBounds(true);
        avatarImageView.setPreserveRatio(true);

        root.getChildren().add(avatarImageView);

        // javafx.scene.layout.VBox
        VBox nameBox = new VBox();

        // javafx.scene.layout.HBox
        HBox nameRow = new HBox();

        // javafx.scene.image.ImageView
        ImageView countryImageView = new ImageView();
        this.controller.countryImageView = countryImageView;

        countryImageView.setId("countryImageView");
        countryImageView.setFitHeight(16.0);
        countryImageView.setFitWidth(16.0);
        countryImageView.setPickOnBounds(true);
        countryImageView.setPreserveRatio(true);

        nameRow.getChildren().add(countryImageView);

        // javafx.scene.control.Label
        Label usernameLabel = new Label();
        this.controller.usernameLabel = usernameLabel;

        usernameLabel.setId("usernameLabel");
        usernameLabel.getStyleClass().add("chat-user-item-username");
        // Priority.ALWAYS gives any spare nameRow width to the username, which pushes the note
        // icon, the badges and the mute icon to the right end of the row.
        HBox.setHgrow(usernameLabel, Priority.ALWAYS);

        nameRow.getChildren().add(usernameLabel);

        // javafx.scene.control.Label
        Label noteIcon = new Label();
        this.controller.noteIcon = noteIcon;

        noteIcon.setId("noteIcon");
        // An invisible node stays managed, so the HBox still reserves its width. Showing a hidden
        // icon or badge later therefore does not shift its neighbours.
        noteIcon.setVisible(false);

        // javafx.scene.layout.Region
        Region noteIconGraphic = new Region();
        noteIconGraphic.getStyleClass().add("icon");
        noteIconGraphic.getStyleClass().add("icon16x16");
        noteIconGraphic.getStyleClass().add("note-icon");

        // The note icon's look comes only from the CSS classes on this graphic Region, which has
        // no size set in code.
        noteIcon.setGraphic(noteIconGraphic);

        nameRow.getChildren().add(noteIcon);

        // javafx.scene.image.ImageView
        ImageView youtubePromotionBadgeImageView = new ImageView();
        this.controller.youtubePromotionBadgeImageView = youtubePromotionBadgeImageView;

        youtubePromotionBadgeImageView.setId("youtubePromotionBadgeImageView");
        // All four badges share a 16.1 square fit box. A wide 32x16 image is limited by its width:
        // min(16.1/32, 16.1/16) ≈ 0.503, giving about 16.1x8.05.
        youtubePromotionBadgeImageView.setFitHeight(16.1);
        youtubePromotionBadgeImageView.setFitWidth(16.1);
        youtubePromotionBadgeImageView.setPickOnBounds(true);
        youtubePromotionBadgeImageView.setPreserveRatio(true);
        youtubePromotionBadgeImageView.setVisible(false);

        nameRow.getChildren().add(youtubePromotionBadgeImageView);

        // javafx.scene.image.ImageView
        ImageView balanceCouncilBadgeImageView = new ImageView();
        this.controller.balanceCouncilBadgeImageView = balanceCouncilBadgeImageView;

        balanceCouncilBadgeImageView.setId("balanceCouncilBadgeImageView");
        balanceCouncilBadgeImageView.setFitHeight(16.1);
        balanceCouncilBadgeImageView.setFitWidth(16.1);
        balanceCouncilBadgeImageView.setPickOnBounds(true);
        balanceCouncilBadgeImageView.setPreserveRatio(true);
        balanceCouncilBadgeImageView.setVisible(false);

        nameRow.getChildren().add(balanceCouncilBadgeImageView);

        // javafx.scene.image.ImageView
        ImageView boostyBadgeImageView = new ImageView();
        this.controller.boostyBadgeImageView = boostyBadgeImageView;

        boostyBadgeImageView.setId("boostyBadgeImageView");
        boostyBadgeImageView.setFitHeight(16.1);
        boostyBadgeImageView.setFitWidth(16.1);
        boostyBadgeImageView.setPickOnBounds(true);
        boostyBadgeImageView.setPreserveRatio(true);
        boostyBadgeImageView.setVisible(false);

        nameRow.getChildren().add(boostyBadgeImageView);

        // javafx.scene.image.ImageView
        ImageView staffBadgeImageView = new ImageView();
        this.controller.staffBadgeImageView = staffBadgeImageView;

        staffBadgeImageView.setId("staffBadgeImageView");
        staffBadgeImageView.setFitHeight(16.1);
        staffBadgeImageView.setFitWidth(16.1);
        staffBadgeImageView.setPickOnBounds(true);
        staffBadgeImageView.setPreserveRatio(true);
        staffBadgeImageView.setVisible(false);

        nameRow.getChildren().add(staffBadgeImageView);

        // javafx.scene.layout.Region
        Region localMuteIcon = new Region();
        this.controller.localMuteIcon = localMuteIcon;

        localMuteIcon.setId("localMuteIcon");
        // Using USE_PREF_SIZE as the minimum width stops a crowded name row from squeezing the
        // mute icon below its preferred width.
        localMuteIcon.setMinWidth(Region.USE_PREF_SIZE);
        localMuteIcon.getStyleClass().add("icon");
        localMuteIcon.getStyleClass().add("mute-icon");
        localMuteIcon.setVisible(false);

        nameRow.getChildren().add(localMuteIcon);

        nameRow.setAlignment(Pos.CENTER_LEFT);
        nameRow.setSpacing(4.0);

        nameBox.getChildren().add(nameRow);

        // javafx.scene.control.Label
        Label mapNameLabel = new Label();
        this.controller.mapNameLabel = mapNameLabel;

        mapNameLabel.setId("mapNameLabel");
        mapNameLabel.getStyleClass().add("chat-user-item-map-name");
        // The game-status image is this label's graphic, so hiding the label hides that image as
        // well.
        mapNameLabel.setVisible(false);

        // javafx.scene.image.ImageView
        ImageView gameStatusImageView = new ImageView();
        this.controller.gameStatusImageView = gameStatusImageView;

        gameStatusImageView.setId("gameStatusImageView");
        gameStatusImageView.setFitHeight(16.0);
        gameStatusImageView.setFitWidth(16.0);
        gameStatusImageView.setPickOnBounds(true);
        gameStatusImageView.setPreserveRatio(true);

        mapNameLabel.setGraphic(gameStatusImageView);

        nameBox.getChildren().add(mapNameLabel);

        nameBox.setAlignment(Pos.CENTER_LEFT);
        // nameBox takes the root's spare width, which pushes mapImageView to the right edge of the
        // row.
        HBox.setHgrow(nameBox, Priority.ALWAYS);

        root.getChildren().add(nameBox);

        // javafx.scene.image.ImageView
        ImageView mapImageView = new ImageView();
        this.controller.mapImageView = mapImageView;

        mapImageView.setId("mapImageView");
        mapImageView.setFitHeight(24.0);
        mapImageView.setFitWidth(24.0);
        mapImageView.setPickOnBounds(true);
        mapImageView.setPreserveRatio(true);
        mapImageView.setVisible(false);
        // These lambdas ignore the event and read this.controller only when they fire. Because
        // pickOnBounds is set, movement over transparent parts of the map image still reaches
        // them.
        mapImageView.setOnMouseExited(_e -> controller.onMapImageViewMouseExited());
        mapImageView.setOnMouseMoved(_e -> controller.onMapImageViewMouseMoved());

        root.getChildren().add(mapImageView);

        root.setAlignment(Pos.CENTER_LEFT);
        root.setMaxHeight(Double.MAX_VALUE);
        root.setMaxWidth(Double.MAX_VALUE);
        root.setSpacing(4.0);
        root.getStyleClass().add("chat-user-item");
        // The context menu and click handlers sit on the root, so they cover the whole row rather
        // than one child.
        root.setOnContextMenuRequested(controller::onContextMenuRequested);
        root.setOnMouseClicked(controller::onItemClicked);

        setRoot(root);
        // This call comes last, so the controller sees the finished tree with every handler
        // attached.
        this.controller.initialize();
    }
}
