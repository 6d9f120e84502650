/*
 * Builds a player card row as an HBox: avatar slot, faction slot, country flag, a growing box with
 * the name and four badges, then foe, friend and mute markers on the right. build resolves the
 * controller first, then for each node stores it in the matching controller field before attaching
 * it, and calls controller.initialize() only once the whole tree exists. Besides
 * player-card-content, the root carries the ethereal-player-card-content style class, so a
 * stylesheet can target this variant. getRoot and getController return the values set during
 * build.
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
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class PlayerCardReplayEtherealBuilder implements Fx2jBuilder<PlayerCardController, HBox> {

   private PlayerCardController controller;

   @Override
   public PlayerCardController getController() {
      return controller;
   }

   /**
    * The passed controller is used when not null, else the factory result for PlayerCardController
    * is cast and stored. With both null nothing is assigned, and the first this.controller write
    * in build throws a NullPointerException.
    */
   private void setController(PlayerCardController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
      if (builderProvidedController != null) {
         controller = builderProvidedController;
      } else if (controllerFactory != null) {
         controller = (PlayerCardController) controllerFactory.apply(PlayerCardController.class);
      }
   }

   private HBox root;

   @Override
   public HBox getRoot() {
      return root;
   }

   private void setRoot(HBox root) {
      this.root = root;
   }

   @Override
   public void build(PlayerCardController builderProvidedController, HBox builderProvidedRoot, ResourceBundle resources,
         Function<Class<?>, Object> controllerFactory) {
      setController(builderProvidedController, controllerFactory);

      // From here on each node is created, assigned to its controller field, given an id,
      // configured and added to its parent, always in that order.
      var root = new HBox();
      this.controller.root = root;
      root.setId("root");

      var avatarStackPane = new StackPane();
      this.controller.avatarStackPane = avatarStackPane;
      avatarStackPane.setId("avatarStackPane");

      var avatarImageView = new ImageView();
      this.controller.avatarImageView = avatarImageView;
      avatarImageView.setId("avatarImageView");
      // The image is fitted into a 24 wide, 20 high box keeping its ratio; a 40 by 20 image scales
      // by min(24/40, 20/20) = 0.6 to 24 by 12.
      avatarImageView.setFitHeight(20.0);
      avatarImageView.setFitWidth(24.0);
      avatarImageView.setPickOnBounds(true);
      avatarImageView.setPreserveRatio(true);
      avatarImageView.setVisible(false);
      avatarStackPane.getChildren().add(avatarImageView);
      // The slot prefers the 24 px image width and may stretch to at most 32 px.
      avatarStackPane.setMaxWidth(32.0);
      avatarStackPane.setPrefWidth(24.0);
      root.getChildren().add(avatarStackPane);

      var factionSlot = new StackPane();
      this.controller.factionSlot = factionSlot;
      factionSlot.setId("factionSlot");

      var factionIcon = new Region();
      this.controller.factionIcon = factionIcon;
      factionIcon.setId("factionIcon");
      factionIcon.getStyleClass().add("icon");
      factionIcon.getStyleClass().add("player-card-faction-icon");
      // The faction Region and ImageView are stacked in the same slot and both hidden at first; a
      // hidden node still keeps its layout space.
      factionIcon.setVisible(false);
      factionSlot.getChildren().add(factionIcon);

      var factionImage = new ImageView();
      this.controller.factionImage = factionImage;
      factionImage.setId("factionImage");
      factionImage.setPickOnBounds(true);
      factionImage.setPreserveRatio(true);
      factionImage.setVisible(false);
      factionSlot.getChildren().add(factionImage);
      // Clicks on empty parts of the slot pass through to whatever lies beneath instead of being
      // taken by the StackPane's bounds.
      factionSlot.setPickOnBounds(false);
      factionSlot.getStyleClass().add("player-card-faction-slot");
      root.getChildren().add(factionSlot);

      var countryImageView = new ImageView();
      this.controller.countryImageView = countryImageView;
      countryImageView.setId("countryImageView");
      countryImageView.setFitHeight(16.0);
      countryImageView.setFitWidth(16.0);
      countryImageView.setPickOnBounds(true);
      countryImageView.setPreserveRatio(true);
      root.getChildren().add(countryImageView);

      var nameWithBadgesBox = new HBox();
      this.controller.nameWithBadgesBox = nameWithBadgesBox;
      nameWithBadgesBox.setId("nameWithBadgesBox");

      var playerInfo = new Label();
      this.controller.playerInfo = playerInfo;
      playerInfo.setId("playerInfo");
      // Min width 0 allows the name to shrink; with wrapping off, the label's default ellipsis
      // shortens long text on one line.
      playerInfo.setMinWidth(0.0);
      playerInfo.getStyleClass().add("player-label");
      playerInfo.setText("<PlayerInfo>");
      playerInfo.setWrapText(false);
      // Bound to the controller resolved above; clicking the name calls openContextMenu on that
      // instance with the mouse event.
      playerInfo.setOnMouseClicked(controller::openContextMenu);
      nameWithBadgesBox.getChildren().add(playerInfo);

      var noteIcon = new Label();
      this.controller.noteIcon = noteIcon;
      noteIcon.setId("noteIcon");
      noteIcon.setVisible(false);
      var noteIconRegion = new Region();
      noteIconRegion.getStyleClass().add("icon");
      noteIconRegion.getStyleClass().add("icon16x16");
      noteIconRegion.getStyleClass().add("note-icon");
      noteIcon.setGraphic(noteIconRegion);
      nameWithBadgesBox.getChildren().add(noteIcon);

      var youtubePromotionBadgeImageView = new ImageView();
      this.controller.youtubePromotionBadgeImageView = youtubePromotionBadgeImageView;
      youtubePromotionBadgeImageView.setId("youtubePromotionBadgeImageView");
      // Badges fit a 16.1 px square keeping ratio; a 32 by 16 badge scales by min(16.1/32,
      // 16.1/16) ≈ 0.503 to about 16.1 by 8.05.
      youtubePromotionBadgeImageView.setFitHeight(16.1);
      youtubePromotionBadgeImageView.setFitWidth(16.1);
      youtubePromotionBadgeImageView.setPickOnBounds(true);
      youtubePromotionBadgeImageView.setPreserveRatio(true);
      youtubePromotionBadgeImageView.setVisible(false);
      // Left margin 3 plus box spacing 3 puts 6 px between each badge and the node before it.
      var youtubePromotionBadgeInsets = new Insets(0.0, 0.0, 0.0, 3.0);
      HBox.setMargin(youtubePromotionBadgeImageView, youtubePromotionBadgeInsets);
      nameWithBadgesBox.getChildren().add(youtubePromotionBadgeImageView);

      var balanceCouncilBadgeImageView = new ImageView();
      this.controller.balanceCouncilBadgeImageView = balanceCouncilBadgeImageView;
      balanceCouncilBadgeImageView.setId("balanceCouncilBadgeImageView");
      balanceCouncilBadgeImageView.setFitHeight(16.1);
      balanceCouncilBadgeImageView.setFitWidth(16.1);
      balanceCouncilBadgeImageView.setPickOnBounds(true);
      balanceCouncilBadgeImageView.setPreserveRatio(true);
      balanceCouncilBadgeImageView.setVisible(false);
      var balanceCouncilBadgeInsets = new Insets(0.0, 0.0, 0.0, 3.0);
      HBox.setMargin(balanceCouncilBadgeImageView, balanceCouncilBadgeInsets);
      nameWithBadgesBox.getChildren().add(balanceCouncilBadgeImageView);

      var boostyBadgeImageView = new ImageView();
      this.controller.boostyBadgeImageView = boostyBadgeImageView;
      boostyBadgeImageView.setId("boostyBadgeImageView");
      boostyBadgeImageView.setFitHeight(16.1);
      boostyBadgeImageView.setFitWidth(16.1);
      boostyBadgeImageView.setPickOnBounds(true);
      boostyBadgeImageView.setPreserveRatio(true);
      boostyBadgeImageView.setVisible(false);
      var boostyBadgeInsets = new Insets(0.0, 0.0, 0.0, 3.0);
      HBox.setMargin(boostyBadgeImageView, boostyBadgeInsets);
      nameWithBadgesBox.getChildren().add(boostyBadgeImageView);

      var staffBadgeImageView = new ImageView();
      this.controller.staffBadgeImageView = staffBadgeImageView;
      staffBadgeImageView.setId("staffBadgeImageView");
      staffBadgeImageView.setFitHeight(16.1);
      staffBadgeImageView.setFitWidth(16.1);
      staffBadgeImageView.setPickOnBounds(true);
      staffBadgeImageView.setPreserveRatio(true);
      staffBadgeImageView.setVisible(false);
      var staffBadgeInsets = new Insets(0.0, 0.0, 0.0, 3.0);
      HBox.setMargin(staffBadgeImageView, staffBadgeInsets);
      nameWithBadgesBox.getChildren().add(staffBadgeImageView);

      // This spacer absorbs the box's spare width, keeping the name and badges together on the
      // left.
      var spacerRegion = new Region();
      spacerRegion.setMinWidth(0.0);
      HBox.setHgrow(spacerRegion, Priority.ALWAYS);
      nameWithBadgesBox.getChildren().add(spacerRegion);
      nameWithBadgesBox.setAlignment(Pos.CENTER_LEFT);
      nameWithBadgesBox.setMinWidth(0.0);
      nameWithBadgesBox.setSpacing(3.0);
      // The name box grows to fill the root's spare width, which pins the three markers to the
      // right end of the row.
      HBox.setHgrow(nameWithBadgesBox, Priority.ALWAYS);
      root.getChildren().add(nameWithBadgesBox);

      var foeIconText = new Label();
      this.controller.foeIconText = foeIconText;
      foeIconText.setId("foeIconText");
      // Setting min width to USE_PREF_SIZE, whose value is Double.NEGATIVE_INFINITY, stops the
      // marker from shrinking below its preferred size.
      foeIconText.setMinWidth(Double.NEGATIVE_INFINITY);
      var foeIconRegion = new Region();
      foeIconRegion.getStyleClass().add("icon");
      foeIconRegion.getStyleClass().add("foe-icon");
      foeIconText.setGraphic(foeIconRegion);
      var foeTooltip = new Tooltip();
      // The tooltip text is read once here; getString throws MissingResourceException if the key
      // is not in the bundle.
      foeTooltip.setText(resources.getString("userInfo.foe"));
      foeIconText.setTooltip(foeTooltip);
      // With root spacing 3, this 5 px left margin makes an 8 px gap before the marker.
      var foeInsets = new Insets(0.0, 0.0, 0.0, 5.0);
      HBox.setMargin(foeIconText, foeInsets);
      root.getChildren().add(foeIconText);

      var friendIconText = new Label();
      this.controller.friendIconText = friendIconText;
      friendIconText.setId("friendIconText");
      friendIconText.setMinWidth(Double.NEGATIVE_INFINITY);
      var friendIconRegion = new Region();
      friendIconRegion.getStyleClass().add("icon");
      friendIconRegion.getStyleClass().add("friend-icon");
      friendIconText.setGraphic(friendIconRegion);
      var friendTooltip = new Tooltip();
      friendTooltip.setText(resources.getString("userInfo.friend"));
      friendIconText.setTooltip(friendTooltip);
      var friendInsets = new Insets(0.0, 0.0, 0.0, 5.0);
      HBox.setMargin(friendIconText, friendInsets);
      root.getChildren().add(friendIconText);

      var muteIconText = new Label();
      this.controller.muteIconText = muteIconText;
      muteIconText.setId("muteIconText");
      muteIconText.setMinWidth(Double.NEGATIVE_INFINITY);
      // Only the mute marker starts hidden; foe and friend are left visible here.
      muteIconText.setVisible(false);
      var muteIconRegion = new Region();
      muteIconRegion.getStyleClass().add("icon");
      muteIconRegion.getStyleClass().add("mute-icon");
      muteIconText.setGraphic(muteIconRegion);
      var muteTooltip = new Tooltip();
      muteTooltip.setText(resources.getString("userInfo.muted"));
      muteIconText.setTooltip(muteTooltip);
      var muteInsets = new Insets(0.0, 0.0, 0.0, 5.0);
      HBox.setMargin(muteIconText, muteInsets);
      root.getChildren().add(muteIconText);
      root.setAlignment(Pos.CENTER_LEFT);
      root.setSpacing(3.0);
      root.getStyleClass().add("player-card-content");
      // This second style class marks the ethereal variant of the row for stylesheets.
      root.getStyleClass().add("ethereal-player-card-content");
      setRoot(root);

      // Called after every node is attached and the root is stored, so initialize finds all
      // controller fields filled.
      controller.initialize();
   }
}
