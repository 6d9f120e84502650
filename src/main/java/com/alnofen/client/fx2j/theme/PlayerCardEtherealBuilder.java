/*
 * Creates in code a left-to-right player card row of avatar, faction slot, flag, player label and
 * status icons, and tags its root with an extra style class so a stylesheet can style this card on
 * its own. build resolves the controller first. It then makes each node, stores it in the matching
 * controller field, configures it and appends it to the row. Last, it stores the root and calls
 * the controller's initialize. getController and getRoot only report what the latest build stored
 * and are null before the first one.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.game.PlayerCardController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class PlayerCardEtherealBuilder implements Fx2jBuilder<PlayerCardController, HBox> {

    /**
     * Filled at the start of build and then written into for every node; it must be non-null
     * before the first node is assigned.
     */
    private PlayerCardController controller;

    @Override
    public PlayerCardController getController() {
        return controller;
    }

    /**
     * The controller handed in takes priority; otherwise the factory is asked for a
     * PlayerCardController and the result is cast. With neither, the field stays as it was, null
     * on a first build, and the next assignment in build throws NullPointerException.
     */
    private void setController(PlayerCardController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
            if (builderProvidedController != null) {
                this.controller = builderProvidedController;
            } else if (controllerFactory != null) {
                this.controller = (PlayerCardController) controllerFactory.apply(PlayerCardController.class);
            }
    }

    /**
     * Assigned only after the whole row is built, so getRoot returns a finished HBox or, before
     * any build completes, null.
     */
    private HBox root;

    @Override
    public HBox getRoot() {
        return root;
    }

    private void setRoot(HBox root) {
        this.root = root;
    }

    @Override
    public void build(PlayerCardController builderProvidedController, HBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        final HBox root = new HBox();
        this.controller.root = root;
        root.setId("root");
        final StackPane avatarStackPane = new StackPane();
        this.controller.avatarStackPane = avatarStackPane;
        avatarStackPane.setId("avatarStackPane");
        final ImageView avatarImageView = new ImageView();
        this.controller.avatarImageView = avatarImageView;
        avatarImageView.setId("avatarImageView");
        // fitWidth 24 and fitHeight 20 bound the avatar, and with preserveRatio the smaller scale
        // wins: a 60 by 30 image scales by 0.4 and is shown 24 by 12.
        avatarImageView.setFitHeight(20.0);
        avatarImageView.setFitWidth(24.0);
        avatarImageView.setPickOnBounds(true);
        avatarImageView.setPreserveRatio(true);
        // Hidden at creation, like the faction nodes, note, badges and mute icon; this builder
        // never shows them again.
        avatarImageView.setVisible(false);
        avatarStackPane.getChildren().add(avatarImageView);
        avatarStackPane.setMaxWidth(32.0);
        avatarStackPane.setPrefWidth(24.0);
        root.getChildren().add(avatarStackPane);
        final StackPane factionSlot = new StackPane();
        this.controller.factionSlot = factionSlot;
        factionSlot.setId("factionSlot");
        final Region factionIcon = new Region();
        this.controller.factionIcon = factionIcon;
        factionIcon.setId("factionIcon");
        factionIcon.getStyleClass().add("icon");
        factionIcon.getStyleClass().add("player-card-faction-icon");
        factionIcon.setVisible(false);
        factionSlot.getChildren().add(factionIcon);
        final ImageView factionImage = new ImageView();
        this.controller.factionImage = factionImage;
        factionImage.setId("factionImage");
        factionImage.setPickOnBounds(true);
        factionImage.setPreserveRatio(true);
        factionImage.setVisible(false);
        factionSlot.getChildren().add(factionImage);
        // Turning off pickOnBounds means mouse events hit only the visible shapes of the stacked
        // icon and image, not the slot's empty space.
        factionSlot.setPickOnBounds(false);
        factionSlot.getStyleClass().add("player-card-faction-slot");
        root.getChildren().add(factionSlot);
        final ImageView countryImageView = new ImageView();
        this.controller.countryImageView = countryImageView;
        countryImageView.setId("countryImageView");
        // Flags are bounded to 16 by 16; a 24 by 12 image keeps its ratio and is shown 16 by 8.
        countryImageView.setFitHeight(16.0);
        countryImageView.setFitWidth(16.0);
        countryImageView.setPickOnBounds(true);
        countryImageView.setPreserveRatio(true);
        root.getChildren().add(countryImageView);
        final Label playerInfo = new Label();
        this.controller.playerInfo = playerInfo;
        playerInfo.setId("playerInfo");
        playerInfo.getStyleClass().add("player-label");
        playerInfo.setText("<PlayerInfo>");
        playerInfo.setWrapText(true);
        // The handler is bound to the controller resolved at the start of build, so setController
        // must run before this line.
        playerInfo.setOnMouseClicked(this.controller::openContextMenu);
        root.getChildren().add(playerInfo);
        final Label noteIcon = new Label();
        this.controller.noteIcon = noteIcon;
        noteIcon.setId("noteIcon");
        noteIcon.setVisible(false);
        // This empty region becomes the note label's graphic; its shape and size come only from
        // its three style classes.
        final Region noteIconRegion = new Region();
        noteIconRegion.getStyleClass().add("icon");
        noteIconRegion.getStyleClass().add("icon16x16");
        noteIconRegion.getStyleClass().add("note-icon");
        noteIcon.setGraphic(noteIconRegion);
        root.getChildren().add(noteIcon);
        final ImageView youtubePromotionBadgeImageView = new ImageView();
        this.controller.youtubePromotionBadgeImageView = youtubePromotionBadgeImageView;
        youtubePromotionBadgeImageView.setId("youtubePromotionBadgeImageView");
        // All four badges share this 16.1 fit box with preserved ratio and start hidden.
        youtubePromotionBadgeImageView.setFitHeight(16.1);
        youtubePromotionBadgeImageView.setFitWidth(16.1);
        youtubePromotionBadgeImageView.setPickOnBounds(true);
        youtubePromotionBadgeImageView.setPreserveRatio(true);
        youtubePromotionBadgeImageView.setVisible(false);
        // The left inset of 5, added to the row spacing of 3, leaves 8 between a badge and the
        // node before it.
        final Insets youtubePromotionBadgeMargin = new Insets(0.0,0.0,0.0,5.0);
        HBox.setMargin(youtubePromotionBadgeImageView,youtubePromotionBadgeMargin);
        root.getChildren().add(youtubePromotionBadgeImageView);
        final ImageView balanceCouncilBadgeImageView = new ImageView();
        this.controller.balanceCouncilBadgeImageView = balanceCouncilBadgeImageView;
        balanceCouncilBadgeImageView.setId("balanceCouncilBadgeImageView");
        balanceCouncilBadgeImageView.setFitHeight(16.1);
        balanceCouncilBadgeImageView.setFitWidth(16.1);
        balanceCouncilBadgeImageView.setPickOnBounds(true);
        balanceCouncilBadgeImageView.setPreserveRatio(true);
        balanceCouncilBadgeImageView.setVisible(false);
        final Insets balanceCouncilBadgeMargin = new Insets(0.0,0.0,0.0,5.0);
        HBox.setMargin(balanceCouncilBadgeImageView,balanceCouncilBadgeMargin);
        root.getChildren().add(balanceCouncilBadgeImageView);
        final ImageView boostyBadgeImageView = new ImageView();
        this.controller.boostyBadgeImageView = boostyBadgeImageView;
        boostyBadgeImageView.setId("boostyBadgeImageView");
        boostyBadgeImageView.setFitHeight(16.1);
        boostyBadgeImageView.setFitWidth(16.1);
        boostyBadgeImageView.setPickOnBounds(true);
        boostyBadgeImageView.setPreserveRatio(true);
        boostyBadgeImageView.setVisible(false);
        final Insets boostyBadgeMargin = new Insets(0.0,0.0,0.0,5.0);
        HBox.setMargin(boostyBadgeImageView,boostyBadgeMargin);
        root.getChildren().add(boostyBadgeImageView);
        final ImageView staffBadgeImageView = new ImageView();
        this.controller.staffBadgeImageView = staffBadgeImageView;
        staffBadgeImageView.setId("staffBadgeImageView");
        staffBadgeImageView.setFitHeight(16.1);
        staffBadgeImageView.setFitWidth(16.1);
        staffBadgeImageView.setPickOnBounds(true);
        staffBadgeImageView.setPreserveRatio(true);
        staffBadgeImageView.setVisible(false);
        final Insets staffBadgeMargin = new Insets(0.0,0.0,0.0,5.0);
        HBox.setMargin(staffBadgeImageView,staffBadgeMargin);
        root.getChildren().add(staffBadgeImageView);
        final Label foeIconText = new Label();
        this.controller.foeIconText = foeIconText;
        foeIconText.setId("foeIconText");
        // NEGATIVE_INFINITY equals Region.USE_PREF_SIZE, which pins the minimum width to the
        // preferred width so the icon label is not squeezed when the row is narrow.
        foeIconText.setMinWidth(Double.NEGATIVE_INFINITY);
        final Region foeIconRegion = new Region();
        foeIconRegion.getStyleClass().add("icon");
        foeIconRegion.getStyleClass().add("foe-icon");
        foeIconText.setGraphic(foeIconRegion);
        Tooltip foeTooltip = new Tooltip();
        // Tooltip text is looked up on each build, so a bundle for another locale gives that
        // locale's text.
        foeTooltip.setText(resources.getString("userInfo.foe"));
        foeIconText.setTooltip(foeTooltip);
        final Insets foeIconMargin = new Insets(0.0,0.0,0.0,5.0);
        HBox.setMargin(foeIconText,foeIconMargin);
        root.getChildren().add(foeIconText);
        final Label friendIconText = new Label();
        this.controller.friendIconText = friendIconText;
        friendIconText.setId("friendIconText");
        friendIconText.setMinWidth(Double.NEGATIVE_INFINITY);
        final Region friendIconRegion = new Region();
        friendIconRegion.getStyleClass().add("icon");
        friendIconRegion.getStyleClass().add("friend-icon");
        friendIconText.setGraphic(friendIconRegion);
        Tooltip friendTooltip = new Tooltip();
        friendTooltip.setText(resources.getString("userInfo.friend"));
        friendIconText.setTooltip(friendTooltip);
        final Insets friendIconMargin = new Insets(0.0,0.0,0.0,5.0);
        HBox.setMargin(friendIconText,friendIconMargin);
        root.getChildren().add(friendIconText);
        final Label muteIconText = new Label();
        this.controller.muteIconText = muteIconText;
        muteIconText.setId("muteIconText");
        muteIconText.setMinWidth(Double.NEGATIVE_INFINITY);
        muteIconText.setVisible(false);
        final Region muteIconRegion = new Region();
        muteIconRegion.getStyleClass().add("icon");
        muteIconRegion.getStyleClass().add("mute-icon");
        muteIconText.setGraphic(muteIconRegion);
        Tooltip muteTooltip = new Tooltip();
        muteTooltip.setText(resources.getString("userInfo.muted"));
        muteIconText.setTooltip(muteTooltip);
        final Insets muteIconMargin = new Insets(0.0,0.0,0.0,5.0);
        HBox.setMargin(muteIconText,muteIconMargin);
        root.getChildren().add(muteIconText);
        // Children are centred vertically, packed at the left, and spaced 3 apart.
        root.setAlignment(Pos.CENTER_LEFT);
        root.setSpacing(3.0);
        // Each style class is added separately; a single entry containing a space would match no selector.
        root.getStyleClass().add("player-card-content");
        // This second class sets these cards apart from ones tagged only player-card-content, so a
        // stylesheet can target them alone.
        root.getStyleClass().add("ethereal-player-card-content");
        setRoot(root);
        // Called after setRoot, so initialize sees every field assigned above and a finished root.
        this.controller.initialize();
    }
}
