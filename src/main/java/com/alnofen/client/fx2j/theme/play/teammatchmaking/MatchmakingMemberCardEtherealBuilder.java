/*
 * Builds a party member card as a JavaFX node tree in plain code and fills a
 * PartyMemberItemController's public node fields, giving each node an id equal to the field name.
 * build resolves the controller first, since every later step writes into it, then assembles an
 * AnchorPane root holding a padded card HBox, a kick button and a crown label. It attaches a click
 * handler and a context menu handler, stores the root, and calls the controller's initialize as
 * the final step. Before build, both getters return null.
 */
package com.alnofen.client.fx2j.theme.play.teammatchmaking;

import com.alnofen.client.teammatchmaking.PartyMemberItemController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class MatchmakingMemberCardEtherealBuilder implements Fx2jBuilder<PartyMemberItemController, AnchorPane> {
    /**
     * Written only by setController, then dereferenced throughout build, including by the handlers
     * and the closing initialize call.
     */
    private PartyMemberItemController controller;
    /**
     * Null until build finishes, so getRoot returns the tree only after build.
     */
    private AnchorPane root;

    public PartyMemberItemController getController() {
        return this.controller;
    }

    /**
     * An explicit controller takes priority. Otherwise the factory is called with the controller
     * class and its result cast, which fails if it returns another type. With both null, the
     * previous value stays, so a new builder needs one of them non-null.
     */
    private void setController(PartyMemberItemController controller, Function<Class<?>, Object> controllerFactory) {
        if (controller != null) {
            this.controller = controller;
        } else if (controllerFactory != null) {
            this.controller = (PartyMemberItemController) controllerFactory.apply(PartyMemberItemController.class);
        }
    }

    public AnchorPane getRoot() {
        return this.root;
    }

    private void setRoot(AnchorPane root) {
        this.root = root;
    }

    public void build(PartyMemberItemController controller, AnchorPane root, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // Runs before anything else, because the next assignment already needs this.controller.
        setController(controller, controllerFactory);
        AnchorPane playerItemRootParent = new AnchorPane();
        this.controller.playerItemRoot = playerItemRootParent;
        playerItemRootParent.setId("playerItemRoot");
        HBox etherCardParent = new HBox();
        this.controller.playerCard = etherCardParent;
        // The id is playerCard even though the local variable is named otherwise. The id and the
        // controller field are what tie the node to the controller.
        etherCardParent.setId("playerCard");
        ImageView leagueImageViewParent = new ImageView();
        this.controller.leagueImageView = leagueImageViewParent;
        leagueImageViewParent.setId("leagueImageView");
        // Fit box 80 wide by 40 high with aspect kept: a 40x40 image scales by min(80/40, 40/40) =
        // 1 and stays 40x40. Bounds picking lets clicks anywhere in the box reach the view.
        leagueImageViewParent.setFitHeight(40.0d);
        leagueImageViewParent.setFitWidth(80.0d);
        leagueImageViewParent.setPickOnBounds(true);
        leagueImageViewParent.setPreserveRatio(true);
        etherCardParent.getChildren().add(leagueImageViewParent);
        // A vertical column of two rows, the upper one for identity and faction icons and the
        // lower one for league, games and flag.
        VBox $vb1 = new VBox();
        HBox $hb1 = new HBox();
        HBox $hb2 = new HBox();
        $hb2.setAlignment(Pos.CENTER_LEFT);
        $hb2.setSpacing(4.0d);
        Label clanLabelParent = new Label();
        this.controller.clanLabel = clanLabelParent;
        clanLabelParent.setId("clanLabel");
        clanLabelParent.getStyleClass().add("clan");
        clanLabelParent.setText("[CLAN]");
        $hb2.getChildren().add(clanLabelParent);
        Label usernameLabelParent = new Label();
        this.controller.usernameLabel = usernameLabelParent;
        usernameLabelParent.setId("usernameLabel");
        usernameLabelParent.getStyleClass().add("member-name");
        // A literal string, not taken from the resource bundle.
        usernameLabelParent.setText("<Username>");
        $hb2.getChildren().add(usernameLabelParent);
        ImageView avatarImageViewParent = new ImageView();
        this.controller.avatarImageView = avatarImageViewParent;
        avatarImageViewParent.setId("avatarImageView");
        avatarImageViewParent.setFitHeight(20.0d);
        avatarImageViewParent.setFitWidth(40.0d);
        avatarImageViewParent.setPreserveRatio(true);
        // A left-only margin of 5 px, since the Insets order is top, right, bottom, left.
        Insets insets1 = new Insets(0.0d, 0.0d, 0.0d, 5.0d);
        HBox.setMargin(avatarImageViewParent, insets1);
        $hb2.getChildren().add(avatarImageViewParent);
        Insets insets2 = new Insets(2.0d, 0.0d, 0.0d, 0.0d);
        $hb2.setPadding(insets2);
        // Both this group and the status image grow ALWAYS, so extra width is divided between them
        // and the faction icons stay at the row's right end.
        HBox.setHgrow($hb2, Priority.ALWAYS);
        $hb1.getChildren().add($hb2);
        ImageView playerStatusImageViewParent = new ImageView();
        this.controller.playerStatusImageView = playerStatusImageViewParent;
        playerStatusImageViewParent.setId("playerStatusImageView");
        // Hidden at first but still managed, so the space it takes in the row does not change when
        // it is shown.
        playerStatusImageViewParent.setVisible(false);
        HBox.setHgrow(playerStatusImageViewParent, Priority.ALWAYS);
        $hb1.getChildren().add(playerStatusImageViewParent);
        Label uefLabelParent = new Label();
        this.controller.uefLabel = uefLabelParent;
        uefLabelParent.setId("uefLabel");
        // The faction labels carry no text. Each one is drawn from its CSS classes and a Region
        // graphic styled with its own icon class.
        uefLabelParent.setAlignment(Pos.BOTTOM_CENTER);
        uefLabelParent.getStyleClass().add("faction-indicator");
        Region region1 = new Region();
        region1.getStyleClass().add("icon");
        region1.getStyleClass().add("uef-icon");
        uefLabelParent.setGraphic(region1);
        $hb1.getChildren().add(uefLabelParent);
        Label cybranLabelParent = new Label();
        this.controller.cybranLabel = cybranLabelParent;
        cybranLabelParent.setId("cybranLabel");
        cybranLabelParent.setAlignment(Pos.BOTTOM_CENTER);
        cybranLabelParent.getStyleClass().add("faction-indicator");
        Region region2 = new Region();
        region2.getStyleClass().add("icon");
        region2.getStyleClass().add("cybran-icon");
        cybranLabelParent.setGraphic(region2);
        $hb1.getChildren().add(cybranLabelParent);
        Label aeonLabelParent = new Label();
        this.controller.aeonLabel = aeonLabelParent;
        aeonLabelParent.setId("aeonLabel");
        aeonLabelParent.setAlignment(Pos.BOTTOM_CENTER);
        aeonLabelParent.getStyleClass().add("faction-indicator");
        Region region3 = new Region();
        region3.getStyleClass().add("icon");
        region3.getStyleClass().add("aeon-icon");
        aeonLabelParent.setGraphic(region3);
        $hb1.getChildren().add(aeonLabelParent);
        Label seraphimLabelParent = new Label();
        this.controller.seraphimLabel = seraphimLabelParent;
        seraphimLabelParent.setId("seraphimLabel");
        seraphimLabelParent.setAlignment(Pos.BOTTOM_CENTER);
        seraphimLabelParent.getStyleClass().add("faction-indicator");
        Region region4 = new Region();
        region4.getStyleClass().add("icon");
        region4.getStyleClass().add("seraphim-icon");
        seraphimLabelParent.setGraphic(region4);
        $hb1.getChildren().add(seraphimLabelParent);
        $hb1.setAlignment(Pos.CENTER_LEFT);
        $hb1.setSpacing(3.0d);
        $vb1.getChildren().add($hb1);
        HBox $hb3 = new HBox();
        $hb3.setAlignment(Pos.CENTER_LEFT);
        $hb3.setSpacing(15.0d);
        Label leagueLabelParent = new Label();
        this.controller.leagueLabel = leagueLabelParent;
        leagueLabelParent.setId("leagueLabel");
        leagueLabelParent.getStyleClass().add("player-card-text");
        // A key missing from the bundle makes getString throw MissingResourceException, and a null
        // bundle fails here.
        leagueLabelParent.setText(resources.getString("teammatchmaking.inPlacement"));
        $hb3.getChildren().add(leagueLabelParent);
        Label gameCountLabelParent = new Label();
        this.controller.gameCountLabel = gameCountLabelParent;
        gameCountLabelParent.setId("gameCountLabel");
        gameCountLabelParent.getStyleClass().add("player-card-text");
        gameCountLabelParent.setText(resources.getString("teammatchmaking.gameCount"));
        $hb3.getChildren().add(gameCountLabelParent);
        HBox $hb4 = new HBox();
        ImageView countryImageViewParent = new ImageView();
        this.controller.countryImageView = countryImageViewParent;
        countryImageViewParent.setId("countryImageView");
        countryImageViewParent.setFitHeight(16.0d);
        countryImageViewParent.setFitWidth(36.0d);
        countryImageViewParent.setPreserveRatio(true);
        $hb4.getChildren().add(countryImageViewParent);
        // This box grows ALWAYS and aligns right, so the flag ends up at the far right of the
        // lower row, 1 px in from the edge.
        $hb4.setAlignment(Pos.CENTER_RIGHT);
        Insets insets3 = new Insets(0.0d, 1.0d, 0.0d, 0.0d);
        $hb4.setPadding(insets3);
        HBox.setHgrow($hb4, Priority.ALWAYS);
        $hb3.getChildren().add($hb4);
        $vb1.getChildren().add($hb3);
        HBox.setHgrow($vb1, Priority.ALWAYS);
        etherCardParent.getChildren().add($vb1);
        etherCardParent.setAlignment(Pos.CENTER_LEFT);
        etherCardParent.setPrefHeight(75.0d);
        etherCardParent.setSpacing(10.0d);
        etherCardParent.getStyleClass().add("player-card");
        // Padding of 12 top, 14 right, 8 bottom and 12 left inside the card.
        Insets insets4 = new Insets(12.0d, 14.0d, 8.0d, 12.0d);
        etherCardParent.setPadding(insets4);
        // Offsets are taken from the root's padded edge. The top and right gaps of 10 make room
        // for the kick button and crown to overlap the card.
        AnchorPane.setBottomAnchor(etherCardParent, 0.0d);
        AnchorPane.setLeftAnchor(etherCardParent, 0.0d);
        AnchorPane.setRightAnchor(etherCardParent, 10.0d);
        AnchorPane.setTopAnchor(etherCardParent, 10.0d);
        playerItemRootParent.getChildren().add(etherCardParent);
        Button kickPlayerButtonParent = new Button();
        this.controller.kickPlayerButton = kickPlayerButtonParent;
        kickPlayerButtonParent.setId("kickPlayerButton");
        kickPlayerButtonParent.getStyleClass().add("kickbutton");
        Region region5 = new Region();
        region5.getStyleClass().add("icon");
        region5.getStyleClass().add("close-icon");
        kickPlayerButtonParent.setGraphic(region5);
        // Looks up this.controller at click time, so it follows any later change to the field.
        kickPlayerButtonParent.setOnAction(event -> this.controller.onKickPlayerButtonClicked());
        AnchorPane.setRightAnchor(kickPlayerButtonParent, 0.0d);
        AnchorPane.setTopAnchor(kickPlayerButtonParent, 5.0d);
        playerItemRootParent.getChildren().add(kickPlayerButtonParent);
        Label crownLabelParent = new Label();
        this.controller.crownLabel = crownLabelParent;
        crownLabelParent.setId("crownLabel");
        Region region6 = new Region();
        region6.getStyleClass().add("icon");
        region6.getStyleClass().add("crown-icon");
        crownLabelParent.setGraphic(region6);
        // At top 0 against the card's top 10, the crown overlaps the card's top edge.
        AnchorPane.setLeftAnchor(crownLabelParent, 15.0d);
        AnchorPane.setTopAnchor(crownLabelParent, 0.0d);
        playerItemRootParent.getChildren().add(crownLabelParent);
        // The -10 top and right padding shifts the anchor origin outward. The card then sits flush
        // with the root's top and right bounds, the kick button starts at y = -5 and reaches 10 px
        // past the right edge, and the crown starts at y = -10.
        Insets insets5 = new Insets(-10.0d, -10.0d, 0.0d, 0.0d);
        playerItemRootParent.setPadding(insets5);
        // The method reference captures the current controller instance at this point rather than
        // at event time.
        playerItemRootParent.setOnContextMenuRequested(this.controller::onContextMenuRequested);
        // The root is assigned before initialize, so every field is set when initialize begins.
        setRoot(playerItemRootParent);
        this.controller.initialize();
    }
}
