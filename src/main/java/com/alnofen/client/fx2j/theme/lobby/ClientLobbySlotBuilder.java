/*
 * Builds one lobby slot row as a JavaFX HBox in code and hands every named node to a
 * ClientLobbySlotController before calling its initialize method. build runs in three stages:
 * choose the controller, then create the nodes left to right, storing each named node in a
 * controller field as soon as it exists, then set the finished row as the root and run initialize.
 * The controller and the root are the only state kept between calls, and getController and getRoot
 * return null until build has run. Optional markers start hidden and unmanaged, so a new row
 * reserves no space for them.
 */
package com.alnofen.client.fx2j.theme.lobby;

import com.alnofen.client.lobby.client.ClientLobbySlotController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class ClientLobbySlotBuilder implements Fx2jBuilder<ClientLobbySlotController, HBox> {

    /**
     * Set only by setController; it stays null if build has not run or if neither source supplied
     * a controller.
     */
    private ClientLobbySlotController controller;
    private HBox root;

    @Override
    public ClientLobbySlotController getController() {
        return controller;
    }

    /**
     * A controller passed by the caller takes priority over the factory. If both arguments are
     * null the field keeps its previous value, so on a fresh builder build then fails at its first
     * controller field assignment. The cast throws ClassCastException if the factory returns an
     * object of another type.
     */
    private void setController(ClientLobbySlotController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (ClientLobbySlotController)controllerFactory.apply(ClientLobbySlotController.class);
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
    public void build(ClientLobbySlotController builderProvidedController, HBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // The controller has to exist before any node is created, because each node is stored in a
        // controller field the moment it is built.
        setController(builderProvidedController, controllerFactory);

        HBox slotRoot = new HBox();
        this.controller.slotRoot = slotRoot;
        slotRoot.setId("slotRoot");

        Label slotNumberLabel = new Label();
        this.controller.slotNumberLabel = slotNumberLabel;
        slotNumberLabel.setId("slotNumberLabel");
        slotNumberLabel.setAlignment(Pos.CENTER);
        // Min and max width are both 28, so the HBox can neither shrink nor stretch this column.
        // Each row built here therefore gets the same number column width, and the same holds for
        // the other fixed cells below.
        slotNumberLabel.setMaxWidth(28.0);
        slotNumberLabel.setMinWidth(28.0);
        slotNumberLabel.getStyleClass().add("client-lobby-slot-number");
        slotRoot.getChildren().add(slotNumberLabel);

        // Kept only as a local. The controller reaches the flag image through countryImageView,
        // not through this cell.
        StackPane countryCell = new StackPane();

        ImageView countryImageView = new ImageView();
        this.controller.countryImageView = countryImageView;
        countryImageView.setId("countryImageView");
        // With preserveRatio the image is scaled to fit inside a 26 by 16 box. A 64x32 image
        // scales by min(26/64, 16/32) = 0.406 and is drawn at 26x13.
        countryImageView.setFitHeight(16.0);
        countryImageView.setFitWidth(26.0);
        // Mouse hits count anywhere inside the image's bounds, not only on its opaque pixels.
        countryImageView.setPickOnBounds(true);
        countryImageView.setPreserveRatio(true);
        countryCell.getChildren().add(countryImageView);
        countryCell.setAlignment(Pos.CENTER);
        countryCell.setMaxWidth(32.0);
        countryCell.setMinWidth(32.0);
        countryCell.setPrefHeight(16.0);
        slotRoot.getChildren().add(countryCell);

        Label ratingLabel = new Label();
        this.controller.ratingLabel = ratingLabel;
        ratingLabel.setId("ratingLabel");
        ratingLabel.setAlignment(Pos.CENTER);
        ratingLabel.setMaxWidth(60.0);
        ratingLabel.setMinWidth(60.0);
        ratingLabel.getStyleClass().add("client-lobby-slot-rating");
        slotRoot.getChildren().add(ratingLabel);

        Label performanceLabel = new Label();
        this.controller.performanceLabel = performanceLabel;
        performanceLabel.setId("performanceLabel");
        performanceLabel.setAlignment(Pos.CENTER);
        performanceLabel.setMaxWidth(62.0);
        performanceLabel.setMinWidth(62.0);
        performanceLabel.getStyleClass().add("client-lobby-slot-rating");
        slotRoot.getChildren().add(performanceLabel);

        Label gamesLabel = new Label();
        this.controller.gamesLabel = gamesLabel;
        gamesLabel.setId("gamesLabel");
        gamesLabel.setAlignment(Pos.CENTER);
        gamesLabel.setMaxWidth(60.0);
        gamesLabel.setMinWidth(60.0);
        gamesLabel.getStyleClass().add("client-lobby-slot-games");
        slotRoot.getChildren().add(gamesLabel);

        // Holds the variable-width middle of the row: the player name plus optional markers, all
        // laid out left to right with 5 px spacing.
        HBox playerInfoBox = new HBox();
        this.controller.playerInfoBox = playerInfoBox;
        playerInfoBox.setId("playerInfoBox");

        Region voicePresenceDot = new Region();
        this.controller.voicePresenceDot = voicePresenceDot;
        voicePresenceDot.setId("voicePresenceDot");
        // An unmanaged node is skipped when the HBox lays out children and computes its size.
        // Together with setVisible(false) the dot is hidden and takes no space until both flags
        // are changed.
        voicePresenceDot.setManaged(false);
        // Min, pref and max are all 9, which locks the dot at 9x9 px whatever the CSS content is.
        voicePresenceDot.setMaxHeight(9.0);
        voicePresenceDot.setMaxWidth(9.0);
        voicePresenceDot.setMinHeight(9.0);
        voicePresenceDot.setMinWidth(9.0);
        voicePresenceDot.setPrefHeight(9.0);
        voicePresenceDot.setPrefWidth(9.0);
        voicePresenceDot.getStyleClass().add("client-lobby-voice-dot");
        voicePresenceDot.setVisible(false);
        playerInfoBox.getChildren().add(voicePresenceDot);

        Label clanLabel = new Label();
        this.controller.clanLabel = clanLabel;
        clanLabel.setId("clanLabel");
        clanLabel.setManaged(false);
        clanLabel.getStyleClass().add("client-lobby-slot-clan");
        clanLabel.setVisible(false);
        playerInfoBox.getChildren().add(clanLabel);

        Label playerNameLabel = new Label();
        this.controller.playerNameLabel = playerNameLabel;
        playerNameLabel.setId("playerNameLabel");
        playerNameLabel.getStyleClass().add("client-lobby-slot-name");
        // A name too long for the space left ends in an ellipsis instead of pushing later nodes
        // out of the box.
        playerNameLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        playerInfoBox.getChildren().add(playerNameLabel);

        // This label carries no text, only the icon graphic set in the block below, and it starts
        // hidden and unmanaged like the other markers.
        Label noteIcon = new Label();
        this.controller.noteIcon = noteIcon;
        noteIcon.setId("noteIcon");
        noteIcon.setManaged(false);
        noteIcon.setVisible(false);

        {
            // Scoped block: the graphic is reachable only through noteIcon.getGraphic(), and its
            // look comes entirely from the three style classes.
            Region noteIconGraphic = new Region();
            noteIconGraphic.getStyleClass().add("icon");
            noteIconGraphic.getStyleClass().add("icon16x16");
            noteIconGraphic.getStyleClass().add("note-icon");
            noteIcon.setGraphic(noteIconGraphic);
        }

        playerInfoBox.getChildren().add(noteIcon);

        ImageView staffBadgeImageView = new ImageView();
        this.controller.staffBadgeImageView = staffBadgeImageView;
        staffBadgeImageView.setId("staffBadgeImageView");
        // The four badge views share one setup: a 14x14 fit box with the aspect ratio kept, hidden
        // and unmanaged until a badge applies.
        staffBadgeImageView.setFitHeight(14.0);
        staffBadgeImageView.setFitWidth(14.0);
        staffBadgeImageView.setManaged(false);
        staffBadgeImageView.setPreserveRatio(true);
        staffBadgeImageView.setVisible(false);
        playerInfoBox.getChildren().add(staffBadgeImageView);

        ImageView youtubeBadgeImageView = new ImageView();
        this.controller.youtubeBadgeImageView = youtubeBadgeImageView;
        youtubeBadgeImageView.setId("youtubeBadgeImageView");
        youtubeBadgeImageView.setFitHeight(14.0);
        youtubeBadgeImageView.setFitWidth(14.0);
        youtubeBadgeImageView.setManaged(false);
        youtubeBadgeImageView.setPreserveRatio(true);
        youtubeBadgeImageView.setVisible(false);
        playerInfoBox.getChildren().add(youtubeBadgeImageView);

        ImageView balanceBadgeImageView = new ImageView();
        this.controller.balanceBadgeImageView = balanceBadgeImageView;
        balanceBadgeImageView.setId("balanceBadgeImageView");
        balanceBadgeImageView.setFitHeight(14.0);
        balanceBadgeImageView.setFitWidth(14.0);
        balanceBadgeImageView.setManaged(false);
        balanceBadgeImageView.setPreserveRatio(true);
        balanceBadgeImageView.setVisible(false);
        playerInfoBox.getChildren().add(balanceBadgeImageView);

        ImageView boostyBadgeImageView = new ImageView();
        this.controller.boostyBadgeImageView = boostyBadgeImageView;
        boostyBadgeImageView.setId("boostyBadgeImageView");
        boostyBadgeImageView.setFitHeight(14.0);
        boostyBadgeImageView.setFitWidth(14.0);
        boostyBadgeImageView.setManaged(false);
        boostyBadgeImageView.setPreserveRatio(true);
        boostyBadgeImageView.setVisible(false);
        playerInfoBox.getChildren().add(boostyBadgeImageView);

        // The friend, foe and local mute markers are empty Regions drawn only through CSS, sharing
        // the icon and client-lobby-state-icon classes.
        Region friendIcon = new Region();
        this.controller.friendIcon = friendIcon;
        friendIcon.setId("friendIcon");
        friendIcon.setManaged(false);
        friendIcon.getStyleClass().add("icon");
        friendIcon.getStyleClass().add("friend-icon");
        friendIcon.getStyleClass().add("client-lobby-state-icon");
        friendIcon.setVisible(false);
        playerInfoBox.getChildren().add(friendIcon);

        Region foeIcon = new Region();
        this.controller.foeIcon = foeIcon;
        foeIcon.setId("foeIcon");
        foeIcon.setManaged(false);
        foeIcon.getStyleClass().add("icon");
        foeIcon.getStyleClass().add("foe-icon");
        foeIcon.getStyleClass().add("client-lobby-state-icon");
        foeIcon.setVisible(false);
        playerInfoBox.getChildren().add(foeIcon);

        Region localMuteIcon = new Region();
        this.controller.localMuteIcon = localMuteIcon;
        localMuteIcon.setId("localMuteIcon");
        localMuteIcon.setManaged(false);
        localMuteIcon.getStyleClass().add("icon");
        localMuteIcon.getStyleClass().add("mute-icon");
        localMuteIcon.getStyleClass().add("client-lobby-state-icon");
        localMuteIcon.setVisible(false);
        playerInfoBox.getChildren().add(localMuteIcon);

        Label globalMuteIcon = new Label();
        this.controller.globalMuteIcon = globalMuteIcon;
        globalMuteIcon.setId("globalMuteIcon");
        globalMuteIcon.setManaged(false);
        globalMuteIcon.getStyleClass().add("client-lobby-global-mute");
        // A fixed literal, unlike the kick and ban captions, which come from the resource bundle.
        globalMuteIcon.setText("G");
        globalMuteIcon.setVisible(false);
        playerInfoBox.getChildren().add(globalMuteIcon);

        // Starts with no children; the controller fills it. Children are spaced 2 px apart, and
        // like the other markers it is hidden and unmanaged.
        HBox voiceStatusIcons = new HBox();
        this.controller.voiceStatusIcons = voiceStatusIcons;
        voiceStatusIcons.setId("voiceStatusIcons");
        voiceStatusIcons.setAlignment(Pos.CENTER_LEFT);
        voiceStatusIcons.setManaged(false);
        voiceStatusIcons.setSpacing(2.0);
        voiceStatusIcons.setVisible(false);
        playerInfoBox.getChildren().add(voiceStatusIcons);

        Region playerInfoSpacer = new Region();
        this.controller.playerInfoSpacer = playerInfoSpacer;
        playerInfoSpacer.setId("playerInfoSpacer");
        // As the last child with ALWAYS grow priority, the spacer takes any width left in
        // playerInfoBox, so the visible markers stay packed to the left.
        HBox.setHgrow(playerInfoSpacer, Priority.ALWAYS);
        playerInfoBox.getChildren().add(playerInfoSpacer);
        playerInfoBox.setAlignment(Pos.CENTER_LEFT);
        // With ALWAYS grow priority and no upper width bound, this box gets every pixel of
        // slotRoot that the fixed cells leave over.
        playerInfoBox.setMaxWidth(Double.POSITIVE_INFINITY);
        playerInfoBox.setSpacing(5.0);
        // Fixed managed cells total 28+32+60+62+60+50+50+50+46+44 = 482 px. With 10 gaps of 6 px
        // and 12 px of side padding that is 554 px, so the player info box gets the row width
        // minus 554.
        HBox.setHgrow(playerInfoBox, Priority.ALWAYS);

        slotRoot.getChildren().add(playerInfoBox);

        // Like countryCell, only the image view inside is exposed to the controller.
        StackPane avatarCell = new StackPane();

        ImageView avatarImageView = new ImageView();
        this.controller.avatarImageView = avatarImageView;
        avatarImageView.setId("avatarImageView");
        // The avatar fits inside 38x20 keeping its ratio. A 76x20 image scales by min(0.5, 1.0) =
        // 0.5 and is drawn at 38x10.
        avatarImageView.setFitHeight(20.0);
        avatarImageView.setFitWidth(38.0);
        avatarImageView.setPickOnBounds(true);
        avatarImageView.setPreserveRatio(true);
        avatarCell.getChildren().add(avatarImageView);
        avatarCell.setAlignment(Pos.CENTER);
        avatarCell.setMaxWidth(50.0);
        avatarCell.setMinWidth(50.0);
        avatarCell.setPrefHeight(20.0);
        slotRoot.getChildren().add(avatarCell);

        // colorCell, factionCell, cpuCell and readyCell are created empty with fixed widths; they
        // are handed to the controller for it to fill.
        StackPane colorCell = new StackPane();
        this.controller.colorCell = colorCell;
        colorCell.setId("colorCell");
        colorCell.setAlignment(Pos.CENTER);
        colorCell.setMaxWidth(50.0);
        colorCell.setMinWidth(50.0);
        slotRoot.getChildren().add(colorCell);

        StackPane factionCell = new StackPane();
        this.controller.factionCell = factionCell;
        factionCell.setId("factionCell");
        factionCell.setAlignment(Pos.CENTER);
        factionCell.setMaxWidth(50.0);
        factionCell.setMinWidth(50.0);
        slotRoot.getChildren().add(factionCell);

        StackPane cpuCell = new StackPane();
        this.controller.cpuCell = cpuCell;
        cpuCell.setId("cpuCell");
        cpuCell.setAlignment(Pos.CENTER);
        cpuCell.setMaxWidth(46.0);
        cpuCell.setMinWidth(46.0);
        slotRoot.getChildren().add(cpuCell);

        StackPane readyCell = new StackPane();
        this.controller.readyCell = readyCell;
        readyCell.setId("readyCell");
        readyCell.setAlignment(Pos.CENTER);
        readyCell.setMaxWidth(44.0);
        readyCell.setMinWidth(44.0);
        slotRoot.getChildren().add(readyCell);

        // Observer marker and the two action buttons are appended last and start unmanaged and
        // hidden. They add no width to the 554 px fixed total.
        Label observerLabel = new Label();
        this.controller.observerLabel = observerLabel;
        observerLabel.setId("observerLabel");
        observerLabel.setManaged(false);
        observerLabel.setMaxWidth(36.0);
        observerLabel.setMinWidth(36.0);
        observerLabel.getStyleClass().add("client-lobby-slot-observer");
        observerLabel.setText("OBS");
        observerLabel.setVisible(false);
        slotRoot.getChildren().add(observerLabel);

        Button kickButton = new Button();
        this.controller.kickButton = kickButton;
        kickButton.setId("kickButton");
        kickButton.setManaged(false);
        kickButton.getStyleClass().add("client-lobby-kick");
        // getString throws MissingResourceException if the bundle has no lobby.action.kick key, so
        // build needs a bundle with this key and lobby.action.ban.
        kickButton.setText(resources.getString("lobby.action.kick"));
        kickButton.setVisible(false);
        slotRoot.getChildren().add(kickButton);

        Button banButton = new Button();
        this.controller.banButton = banButton;
        banButton.setId("banButton");
        banButton.setManaged(false);
        banButton.getStyleClass().add("client-lobby-ban");
        banButton.setText(resources.getString("lobby.action.ban"));
        banButton.setVisible(false);
        slotRoot.getChildren().add(banButton);
        slotRoot.setAlignment(Pos.CENTER_LEFT);
        slotRoot.setSpacing(6.0);
        slotRoot.getStyleClass().add("client-lobby-slot");
        // Insets order is top, right, bottom, left: 1 px above and below, 6 px on each side.
        Insets insets0 = new Insets(1.0, 6.0, 1.0, 6.0);
        slotRoot.setPadding(insets0);

        // The root is set before initialize so the controller sees a finished row, and getRoot
        // already returns it by the time initialize runs.
        setRoot(slotRoot);

        // Runs last because initialize can depend on every controller field assigned above;
        // calling it earlier would leave later fields null.
        this.controller.initialize();
    }
}
