/*
 * Builds the team matchmaking view in code: a StackPane root holding a two-column GridPane, with a
 * scrollable preparation area (player card, party row and grid, queue pane) on the left and a chat
 * TabPane on the right. build does all the work. It resolves the controller, creates each node,
 * writes the named nodes straight into the controller's fields, wires button actions to controller
 * handlers, records the root, and then calls controller.initialize(). getController and getRoot
 * return what the last build stored, and null on a fresh builder.
 */
package com.alnofen.client.fx2j.theme.play;

import com.alnofen.client.teammatchmaking.TeamMatchmakingController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Builder class for TeamMatchmaking
 */
public class TeamMatchmakingEtherealBuilder implements Fx2jBuilder<TeamMatchmakingController, StackPane> {

    // Controller
    private TeamMatchmakingController controller;

    /**
     * Returns the controller resolved by setController during build; null until build has run.
     */
    @Override
    public TeamMatchmakingController getController() {
        return controller;
    }

    /**
     * A controller passed in wins, and the factory is asked only when none is given. The factory
     * result is cast, so it must return a TeamMatchmakingController or a ClassCastException
     * follows. If both arguments are null the field keeps its previous value, which is null on a
     * fresh builder, and build then fails at its first controller field write.
     */
    private void setController(TeamMatchmakingController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if(builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (TeamMatchmakingController) controllerFactory.apply(TeamMatchmakingController.class);
        }
    }

     // Root Node
    private StackPane root;

    /**
     * Returns the teamMatchmakingRoot StackPane created in build, not the builderProvidedRoot
     * argument; null until build has run.
     */
    @Override
    public StackPane getRoot() {
        return root;
    }

    private void setRoot(StackPane root) {
        this.root = root;
    }

    @Override
    public void build(TeamMatchmakingController builderProvidedController, StackPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // This must come first because every following step assigns a node into a controller
        // field.
        setController(builderProvidedController, controllerFactory);

        StackPane teamMatchmakingRoot = new StackPane();
        // The same pattern repeats for each named node: it is stored in the matching controller
        // field and given the same id, so CSS id selectors such as #teamMatchmakingRoot can target
        // it.
        controller.teamMatchmakingRoot = teamMatchmakingRoot;
        teamMatchmakingRoot.setId("teamMatchmakingRoot");

        GridPane contentPane = new GridPane();
        controller.contentPane = contentPane;
        contentPane.setId("contentPane");

        ScrollPane scrollPane = new ScrollPane();
        controller.scrollPane = scrollPane;
        scrollPane.setId("scrollPane");

        VBox preparationArea = new VBox();
        controller.preparationArea = preparationArea;
        preparationArea.setId("preparationArea");
        // The 25px spacing separates each direct child of the column: headings, the anchored
        // player card, the party row and grid, the separator and the queue pane.
        preparationArea.setSpacing(25.0);

        Label matchmakerHeadingLabel = new Label();
        controller.matchmakerHeadingLabel = matchmakerHeadingLabel;
        matchmakerHeadingLabel.setId("matchmakerHeadingLabel");
        matchmakerHeadingLabel.getStyleClass().add("h1-tmm");
        // ResourceBundle.getString throws MissingResourceException if the key is absent, so every
        // bundle passed in must define each teammatchmaking key used here.
        matchmakerHeadingLabel.setText(resources.getString("teammatchmaking.playerTitle"));

        preparationArea.getChildren().add(matchmakerHeadingLabel);

        // An AnchorPane lets the crown label overlap the player card. The card's top anchor is 10,
        // while the crown sits at top 0 and left 15, so the crown lies over the card's upper edge.
        AnchorPane anchorPane = new AnchorPane();

        HBox playerCard = new HBox();
        controller.playerCard = playerCard;
        playerCard.setId("playerCard");

        ImageView leagueImageView = new ImageView();
        controller.leagueImageView = leagueImageView;
        leagueImageView.setId("leagueImageView");
        leagueImageView.setFitHeight(40.0);
        leagueImageView.setFitWidth(80.0);
        // With preserveRatio the 80x40 fit acts as a bounding box. A 100x100 image, for example,
        // is scaled to 40x40 rather than stretched.
        leagueImageView.setPreserveRatio(true);

        playerCard.getChildren().add(leagueImageView);

        VBox playerInfo = new VBox();

        HBox nameRow = new HBox();
        nameRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        nameRow.setSpacing(4.0);

        Label clanLabel = new Label();
        controller.clanLabel = clanLabel;
        clanLabel.setId("clanLabel");
        clanLabel.getStyleClass().add("clan");
        clanLabel.setText("[CLAN]:");
        // The negative bottom inset takes 4 pixels off the label's computed height inside the name
        // row.
        Insets clanLabelPadding = new Insets(0.0, 0.0, -4.0, 0.0);
        clanLabel.setPadding(clanLabelPadding);

        nameRow.getChildren().add(clanLabel);

        Label usernameLabel = new Label();
        controller.usernameLabel = usernameLabel;
        usernameLabel.setId("usernameLabel");
        usernameLabel.getStyleClass().add("name");
        usernameLabel.setText("<Username>");

        nameRow.getChildren().add(usernameLabel);

        ImageView avatarImageView = new ImageView();
        controller.avatarImageView = avatarImageView;
        avatarImageView.setId("avatarImageView");
        avatarImageView.setFitHeight(20.0);
        avatarImageView.setFitWidth(40.0);
        avatarImageView.setPreserveRatio(true);
        Insets avatarMargin = new Insets(0.0, 0.0, 0.0, 5.0);
        // This 5px margin adds to the row's 4px spacing, so the avatar starts 9px after the
        // username.
        HBox.setMargin(avatarImageView, avatarMargin);

        nameRow.getChildren().add(avatarImageView);
        // The top inset of 1 and the bottom inset of -1 cancel out in height (1 + -1 = 0), so the
        // row's contents shift down one pixel without changing the row's total height.
        Insets nameRowPadding = new Insets(1.0, 0.0, -1.0, 0.0);
        nameRow.setPadding(nameRowPadding);

        playerInfo.getChildren().add(nameRow);

        HBox statsRow = new HBox();

        Label leagueLabel = new Label();
        controller.leagueLabel = leagueLabel;
        leagueLabel.setId("leagueLabel");
        leagueLabel.getStyleClass().add("player-card-text");
        leagueLabel.setText(resources.getString("teammatchmaking.inPlacement"));

        statsRow.getChildren().add(leagueLabel);

        Label gameCountLabel = new Label();
        controller.gameCountLabel = gameCountLabel;
        gameCountLabel.setId("gameCountLabel");
        gameCountLabel.getStyleClass().add("player-card-text");
        gameCountLabel.setText(resources.getString("teammatchmaking.gameCount"));

        statsRow.getChildren().add(gameCountLabel);

        Pane spacer = new Pane();
        // The spacer takes all spare width in the stats row, which pushes the country flag and
        // trailing spacer to the row's right end.
        HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);

        statsRow.getChildren().add(spacer);

        ImageView countryImageView = new ImageView();
        controller.countryImageView = countryImageView;
        countryImageView.setId("countryImageView");
        countryImageView.setFitHeight(16.0);
        countryImageView.setFitWidth(36.0);
        countryImageView.setPreserveRatio(true);

        statsRow.getChildren().add(countryImageView);

        Pane trailingSpacer = new Pane();
        // The 15px minimum width plus the row's 15px spacing keeps the flag's right edge at least
        // 30px from the stats row's right edge.
        trailingSpacer.setMinWidth(15.0);

        statsRow.getChildren().add(trailingSpacer);
        statsRow.setSpacing(15.0);

        playerInfo.getChildren().add(statsRow);
        // Letting playerInfo grow fills the card's spare width, so the four faction buttons sit
        // packed at the card's right end.
        HBox.setHgrow(playerInfo, javafx.scene.layout.Priority.ALWAYS);

        playerCard.getChildren().add(playerInfo);

        ToggleButton uefButton = new ToggleButton();
        controller.uefButton = uefButton;
        uefButton.setId("uefButton");
        uefButton.setMnemonicParsing(false);
        // All four faction toggles start selected and share no ToggleGroup, so each one switches
        // independently. Each calls the same no-argument handler, which therefore gets no sign of
        // which button fired and has to read the buttons' states through the controller fields.
        uefButton.setSelected(true);
        uefButton.getStyleClass().add("faction-button");
        uefButton.getStyleClass().add("tmm");
        uefButton.getStyleClass().add("uef");

        Region uefIcon = new Region();
        uefIcon.getStyleClass().add("uef-icon");

        uefButton.setGraphic(uefIcon);
        // The lambda reads the controller field when clicked, so it calls whatever controller this
        // builder holds at that moment.
        uefButton.setOnAction(event -> controller.onFactionButtonClicked());

        playerCard.getChildren().add(uefButton);

        ToggleButton cybranButton = new ToggleButton();
        controller.cybranButton = cybranButton;
        cybranButton.setId("cybranButton");
        cybranButton.setMnemonicParsing(false);
        cybranButton.setSelected(true);
        cybranButton.getStyleClass().add("faction-button");
        cybranButton.getStyleClass().add("tmm");
        cybranButton.getStyleClass().add("cybran");

        Region cybranIcon = new Region();
        cybranIcon.getStyleClass().add("cybran-icon");

        cybranButton.setGraphic(cybranIcon);
        cybranButton.setOnAction(event -> controller.onFactionButtonClicked());

        playerCard.getChildren().add(cybranButton);

        ToggleButton aeonButton = new ToggleButton();
        controller.aeonButton = aeonButton;
        aeonButton.setId("aeonButton");
        aeonButton.setMnemonicParsing(false);
        aeonButton.setSelected(true);
        aeonButton.getStyleClass().add("faction-button");
        aeonButton.getStyleClass().add("tmm");
        aeonButton.getStyleClass().add("aeon");

        Region aeonIcon = new Region();
        aeonIcon.getStyleClass().add("aeon-icon");

        aeonButton.setGraphic(aeonIcon);
        aeonButton.setOnAction(event -> controller.onFactionButtonClicked());

        playerCard.getChildren().add(aeonButton);

        ToggleButton seraphimButton = new ToggleButton();
        controller.seraphimButton = seraphimButton;
        seraphimButton.setId("seraphimButton");
        seraphimButton.setMnemonicParsing(false);
        seraphimButton.setSelected(true);
        seraphimButton.getStyleClass().add("faction-button");
        seraphimButton.getStyleClass().add("tmm");
        seraphimButton.getStyleClass().add("seraphim");

        Region seraphimIcon = new Region();
        seraphimIcon.getStyleClass().add("seraphim-icon");

        seraphimButton.setGraphic(seraphimIcon);
        seraphimButton.setOnAction(event -> controller.onFactionButtonClicked());

        playerCard.getChildren().add(seraphimButton);
        // CENTER_LEFT vertically centres the 40px league icon, the two-row info block and the
        // faction buttons against one another.
        playerCard.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        playerCard.setSpacing(10.0);
        playerCard.getStyleClass().add("player-card");
        Insets playerCardPadding = new Insets(10.0, 15.0, 10.0, 15.0);
        playerCard.setPadding(playerCardPadding);
        // Anchoring the left, right and bottom edges at 0 stretches the card to the anchor pane's
        // width and height, and the top offset of 10 leaves a band for the crown.
        AnchorPane.setBottomAnchor(playerCard, 0.0);
        AnchorPane.setLeftAnchor(playerCard, 0.0);
        AnchorPane.setRightAnchor(playerCard, 0.0);
        AnchorPane.setTopAnchor(playerCard, 10.0);

        anchorPane.getChildren().add(playerCard);

        Label crownLabel = new Label();
        controller.crownLabel = crownLabel;
        crownLabel.setId("crownLabel");

        Region crownIcon = new Region();
        crownIcon.getStyleClass().add("icon");
        crownIcon.getStyleClass().add("crown-icon");

        crownLabel.setGraphic(crownIcon);
        AnchorPane.setLeftAnchor(crownLabel, 15.0);
        AnchorPane.setTopAnchor(crownLabel, 0.0);

        anchorPane.getChildren().add(crownLabel);
        // Anchor offsets count from the pane's insets, so this -10 top inset puts the card's top
        // at y=0 and the crown at y=-10. The crown thus overhangs upward into the preparation
        // area's spacing.
        Insets anchorPanePadding = new Insets(-10.0, 0.0, 0.0, 0.0);
        anchorPane.setPadding(anchorPanePadding);

        preparationArea.getChildren().add(anchorPane);

        HBox partyRow = new HBox();
        partyRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        partyRow.setSpacing(10.0);

        Label partyHeadingLabel = new Label();
        controller.partyHeadingLabel = partyHeadingLabel;
        partyHeadingLabel.setId("partyHeadingLabel");
        partyHeadingLabel.getStyleClass().add("h1-tmm");
        partyHeadingLabel.setText(resources.getString("teammatchmaking.partyTitle"));

        partyRow.getChildren().add(partyHeadingLabel);

        Button invitePlayerButton = new Button();
        controller.invitePlayerButton = invitePlayerButton;
        invitePlayerButton.setId("invitePlayerButton");
        invitePlayerButton.setMnemonicParsing(false);
        invitePlayerButton.getStyleClass().add("tmm");
        invitePlayerButton.getStyleClass().add("invite-button");
        invitePlayerButton.setText(resources.getString("teammatchmaking.invitePlayer"));
        invitePlayerButton.setOnAction(event -> controller.onInvitePlayerButtonClicked());

        partyRow.getChildren().add(invitePlayerButton);

        Button leavePartyButton = new Button();
        controller.leavePartyButton = leavePartyButton;
        leavePartyButton.setId("leavePartyButton");
        leavePartyButton.setMnemonicParsing(false);
        leavePartyButton.getStyleClass().add("tmm");
        leavePartyButton.getStyleClass().add("leave-button");
        leavePartyButton.setText(resources.getString("teammatchmaking.leaveParty"));
        leavePartyButton.setOnAction(event -> controller.onLeavePartyButtonClicked());

        partyRow.getChildren().add(leavePartyButton);

        Label refreshingLabel = new Label();
        controller.refreshingLabel = refreshingLabel;
        refreshingLabel.setId("refreshingLabel");
        // An invisible node still takes its layout slot in the HBox, because it stays managed, so
        // showing the refresh label later does not shift the buttons beside it.
        refreshingLabel.setVisible(false);

        Region refreshIcon = new Region();
        refreshIcon.getStyleClass().add("icon");
        refreshIcon.getStyleClass().add("refresh-icon");

        refreshingLabel.setGraphic(refreshIcon);

        partyRow.getChildren().add(refreshingLabel);

        preparationArea.getChildren().add(partyRow);

        // The grid starts with no children; these settings only fix its spacing of 35px between
        // columns and 23px between rows.
        GridPane partyMemberPane = new GridPane();
        controller.partyMemberPane = partyMemberPane;
        partyMemberPane.setId("partyMemberPane");
        partyMemberPane.setHgap(35.0);
        partyMemberPane.setVgap(23.0);

        ColumnConstraints partyColumn1 = new ColumnConstraints();
        // The two 50% columns split the width evenly after the 35px gap, so both columns of the
        // grid hold equal-width cells.
        partyColumn1.setPercentWidth(50.0);

        partyMemberPane.getColumnConstraints().add(partyColumn1);

        ColumnConstraints partyColumn2 = new ColumnConstraints();
        partyColumn2.setPercentWidth(50.0);

        partyMemberPane.getColumnConstraints().add(partyColumn2);

        preparationArea.getChildren().add(partyMemberPane);

        Separator separator = new Separator();

        // A horizontal rule divides the party section from the queue section below it.
        preparationArea.getChildren().add(separator);

        Label queueHeadingLabel = new Label();
        controller.queueHeadingLabel = queueHeadingLabel;
        queueHeadingLabel.setId("queueHeadingLabel");
        queueHeadingLabel.getStyleClass().add("h1-tmm");
        queueHeadingLabel.setText(resources.getString("teammatchmaking.queueTitle"));

        preparationArea.getChildren().add(queueHeadingLabel);

        FlowPane queuePane = new FlowPane();
        controller.queuePane = queuePane;
        queuePane.setId("queuePane");
        // The FlowPane wraps children onto new lines when they run out of width, with 12px between
        // items on a line; it starts empty.
        queuePane.setHgap(12.0);

        preparationArea.getChildren().add(queuePane);
        Insets preparationPadding = new Insets(23.0, 20.0, 5.0, 20.0);
        preparationArea.setPadding(preparationPadding);

        scrollPane.setContent(preparationArea);
        // fitToWidth ties the content's width to the viewport, so the preparation area never
        // scrolls sideways and the queue pane wraps at the visible width.
        scrollPane.setFitToWidth(true);
        scrollPane.getStyleClass().add("play-surface-tmm");

        // No grid index is set, so the scroll pane sits in column 0, row 0.
        contentPane.getChildren().add(scrollPane);

        TabPane chatTabPane = new TabPane();
        controller.chatTabPane = chatTabPane;
        chatTabPane.setId("chatTabPane");
        chatTabPane.getStyleClass().add("chat-tab-pane");
        chatTabPane.getStyleClass().add("play-surface-tmm");
        chatTabPane.setTabClosingPolicy(javafx.scene.control.TabPane.TabClosingPolicy.UNAVAILABLE);
        GridPane.setColumnIndex(chatTabPane, 1);
        // The chat spans rows 0 and 1 of column 1, running the full height beside the scroll pane.
        GridPane.setRowSpan(chatTabPane, 2);

        contentPane.getChildren().add(chatTabPane);

        ColumnConstraints contentColumn1 = new ColumnConstraints();
        contentColumn1.setHgrow(javafx.scene.layout.Priority.ALWAYS);
        // Column 0 never shrinks below 710px. Both columns grow, column 1 preferring 500px, and
        // column 1's constraint object is kept in a controller field.
        contentColumn1.setMinWidth(710.0);

        contentPane.getColumnConstraints().add(contentColumn1);

        ColumnConstraints column2 = new ColumnConstraints();
        controller.column2 = column2;
        column2.setHgrow(javafx.scene.layout.Priority.ALWAYS);
        column2.setPrefWidth(500.0);

        contentPane.getColumnConstraints().add(column2);

        RowConstraints contentRowConstraints = new RowConstraints();
        // GridPane gives spare height to ALWAYS rows before SOMETIMES rows, so row 1 (row2) takes
        // extra height first and row 0, which holds the scroll pane, grows only after that.
        contentRowConstraints.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        contentPane.getRowConstraints().add(contentRowConstraints);

        RowConstraints row2 = new RowConstraints();
        controller.row2 = row2;
        row2.setVgrow(javafx.scene.layout.Priority.ALWAYS);

        contentPane.getRowConstraints().add(row2);

        // contentPane is the root's only child, so it fills the StackPane.
        teamMatchmakingRoot.getChildren().add(contentPane);
        setRoot(teamMatchmakingRoot);
        // Every controller field assigned above is set, and the root recorded, before initialize
        // is called, so none of them is null when it runs.
        controller.initialize();
    }
}
