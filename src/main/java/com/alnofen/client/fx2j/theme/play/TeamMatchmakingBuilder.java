/*
 * Builds the team-matchmaking screen as a StackPane over a two-column GridPane. The left column
 * scrolls and holds the player card, the party section and the queue area; a chat TabPane sits
 * beside it, spanning two rows. build resolves the TeamMatchmakingController, then creates nodes
 * depth-first, storing most in matching controller fields and adding each to its parent once
 * configured. Buttons forward their action events to controller handler methods, reading the
 * controller field when the event fires. The second grid column and row constraints also go to the
 * controller, and initialize runs only after the whole tree is attached and the root stored.
 */
package com.alnofen.client.fx2j.theme.play;

import com.alnofen.client.teammatchmaking.TeamMatchmakingController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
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
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class TeamMatchmakingBuilder implements Fx2jBuilder<TeamMatchmakingController, StackPane> {
	private TeamMatchmakingController controller;
	private StackPane root;

	public TeamMatchmakingBuilder() {
	}

	@Override
	public TeamMatchmakingController getController() {
		return controller;
	}

	/**
	 * A passed-in controller beats the factory. If both are null the field stays null, and build
	 * throws a NullPointerException on its first controller field write.
	 */
	private void setController(TeamMatchmakingController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
		if (builderProvidedController != null) {
			controller = builderProvidedController;
		} else if (controllerFactory != null) {
			controller = (TeamMatchmakingController) controllerFactory.apply(TeamMatchmakingController.class);
		}
	}

	@Override
	public StackPane getRoot() {
		return root;
	}

	private void setRoot(StackPane root) {
		this.root = root;
	}

	@Override
	public void build(TeamMatchmakingController builderProvidedController, StackPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
		setController(builderProvidedController, controllerFactory);

		final var teamMatchmakingRoot1 = new StackPane();
		controller.teamMatchmakingRoot = teamMatchmakingRoot1;

		teamMatchmakingRoot1.setId("teamMatchmakingRoot");

		final var contentPane1 = new GridPane();
		controller.contentPane = contentPane1;

		contentPane1.setId("contentPane");

		final var scrollPane1 = new ScrollPane();
		controller.scrollPane = scrollPane1;

		scrollPane1.setId("scrollPane");

		final var preparationArea1 = new VBox();
		controller.preparationArea = preparationArea1;

		preparationArea1.setId("preparationArea");
		// Puts 25 px between the column's sections: headings, player card, party header, party
		// grid, separator and queue pane.
		preparationArea1.setSpacing(25.0);

		final var matchmakerHeadingLabel1 = new Label();
		controller.matchmakerHeadingLabel = matchmakerHeadingLabel1;

		matchmakerHeadingLabel1.setId("matchmakerHeadingLabel");
		matchmakerHeadingLabel1.getStyleClass().add("h1-tmm");
		// getString throws MissingResourceException for an absent key, so every key used in build
		// must be in the bundle.
		matchmakerHeadingLabel1.setText(resources.getString("teammatchmaking.playerTitle"));
		preparationArea1.getChildren().add(matchmakerHeadingLabel1);

		// Not injected; it only positions the crown label relative to the player card's top edge.
		final var anchorPane1 = new AnchorPane();

		final var playerCard1 = new HBox();
		controller.playerCard = playerCard1;

		playerCard1.setId("playerCard");

		final var leagueImageView1 = new ImageView();
		controller.leagueImageView = leagueImageView1;

		leagueImageView1.setId("leagueImageView");
		// Scales the image to fit inside 80 by 40 while keeping its aspect ratio; a 200x50 image,
		// for example, shows at 80x20.
		leagueImageView1.setFitHeight(40.0);
		leagueImageView1.setFitWidth(80.0);
		leagueImageView1.setPreserveRatio(true);
		playerCard1.getChildren().add(leagueImageView1);

		final var playerInfoBox = new VBox();
		final var playerNameBox = new HBox();
		playerNameBox.setAlignment(Pos.CENTER_LEFT);
		playerNameBox.setSpacing(4.0);

		final var clanLabel = new Label();
		controller.clanLabel = clanLabel;

		clanLabel.setId("clanLabel");
		clanLabel.getStyleClass().add("clan");
		clanLabel.setText("[CLAN]:");

		// A negative bottom padding shrinks the label's layout height by 4 px.
		final var insets_clanLabel = new Insets(0.0, 0.0, -4.0, 0.0);
		clanLabel.setPadding(insets_clanLabel);
		playerNameBox.getChildren().add(clanLabel);

		final var usernameLabel = new Label();
		controller.usernameLabel = usernameLabel;

		usernameLabel.setId("usernameLabel");
		usernameLabel.getStyleClass().add("name");
		usernameLabel.setText("<Username>");
		playerNameBox.getChildren().add(usernameLabel);

		final var avatarImageView = new ImageView();
		controller.avatarImageView = avatarImageView;

		avatarImageView.setId("avatarImageView");
		avatarImageView.setFitHeight(20.0);
		avatarImageView.setFitWidth(40.0);
		avatarImageView.setPreserveRatio(true);

		final var insets_avatarImageView = new Insets(0.0, 0.0, 0.0, 5.0);
		HBox.setMargin(avatarImageView, insets_avatarImageView);
		playerNameBox.getChildren().add(avatarImageView);

		// Top 1 with bottom -1 shifts the name row down 1 px while keeping its total height
		// unchanged.
		final var insets_playerNameBox = new Insets(1.0, 0.0, -1.0, 0.0);
		playerNameBox.setPadding(insets_playerNameBox);
		playerInfoBox.getChildren().add(playerNameBox);

		final var playerStatsBox = new HBox();

		final var leagueLabel = new Label();
		controller.leagueLabel = leagueLabel;

		leagueLabel.setId("leagueLabel");
		leagueLabel.getStyleClass().add("player-card-text");
		leagueLabel.setText(resources.getString("teammatchmaking.inPlacement"));
		playerStatsBox.getChildren().add(leagueLabel);

		final var gameCountLabel = new Label();
		controller.gameCountLabel = gameCountLabel;

		gameCountLabel.setId("gameCountLabel");
		gameCountLabel.getStyleClass().add("player-card-text");
		gameCountLabel.setText(resources.getString("teammatchmaking.gameCount"));
		playerStatsBox.getChildren().add(gameCountLabel);

		// An empty pane that grows into all free width, pushing the country flag to the right end
		// of the stats row.
		final var statsSpacer = new Pane();
		HBox.setHgrow(statsSpacer, Priority.ALWAYS);
		playerStatsBox.getChildren().add(statsSpacer);

		final var countryImageView = new ImageView();
		controller.countryImageView = countryImageView;

		countryImageView.setId("countryImageView");
		countryImageView.setFitHeight(16.0);
		countryImageView.setFitWidth(36.0);
		countryImageView.setPreserveRatio(true);
		playerStatsBox.getChildren().add(countryImageView);

		// With the row's 15 px spacing, this 15 px minimum width leaves 30 px between the flag and
		// the row's right edge.
		final var statsEndPadding = new Pane();
		statsEndPadding.setMinWidth(15.0);
		playerStatsBox.getChildren().add(statsEndPadding);
		playerStatsBox.setSpacing(15.0);
		playerInfoBox.getChildren().add(playerStatsBox);
		// Makes the name and stats column take the free card width, keeping the faction toggles
		// packed to its right.
		HBox.setHgrow(playerInfoBox, Priority.ALWAYS);
		playerCard1.getChildren().add(playerInfoBox);

		// The faction toggles share no ToggleGroup, so each turns on or off independently; all
		// four start selected.
		final var uefButton = new ToggleButton();
		controller.uefButton = uefButton;

		uefButton.setId("uefButton");
		uefButton.setMnemonicParsing(false);
		uefButton.setSelected(true);
		uefButton.getStyleClass().add("faction-button");
		uefButton.getStyleClass().add("tmm");
		uefButton.getStyleClass().add("uef");

		final var uefIcon1 = new Region();
		uefIcon1.getStyleClass().add("uef-icon");
		uefButton.setGraphic(uefIcon1);
		// Every faction toggle calls this same no-argument handler, so the call itself does not
		// say which toggle fired.
		uefButton.setOnAction(event -> controller.onFactionButtonClicked());
		playerCard1.getChildren().add(uefButton);

		final var cybranButton = new ToggleButton();
		controller.cybranButton = cybranButton;

		cybranButton.setId("cybranButton");
		cybranButton.setMnemonicParsing(false);
		cybranButton.setSelected(true);
		cybranButton.getStyleClass().add("faction-button");
		cybranButton.getStyleClass().add("tmm");
		cybranButton.getStyleClass().add("cybran");

		final var cybranIcon1 = new Region();
		cybranIcon1.getStyleClass().add("cybran-icon");
		cybranButton.setGraphic(cybranIcon1);
		cybranButton.setOnAction(event -> controller.onFactionButtonClicked());
		playerCard1.getChildren().add(cybranButton);

		final var aeonButton = new ToggleButton();
		controller.aeonButton = aeonButton;

		aeonButton.setId("aeonButton");
		aeonButton.setMnemonicParsing(false);
		aeonButton.setSelected(true);
		aeonButton.getStyleClass().add("faction-button");
		aeonButton.getStyleClass().add("tmm");
		aeonButton.getStyleClass().add("aeon");

		final var aeonIcon1 = new Region();
		aeonIcon1.getStyleClass().add("aeon-icon");
		aeonButton.setGraphic(aeonIcon1);
		aeonButton.setOnAction(event -> controller.onFactionButtonClicked());
		playerCard1.getChildren().add(aeonButton);

		final var seraphimButton = new ToggleButton();
		controller.seraphimButton = seraphimButton;

		seraphimButton.setId("seraphimButton");
		seraphimButton.setMnemonicParsing(false);
		seraphimButton.setSelected(true);
		seraphimButton.getStyleClass().add("faction-button");
		seraphimButton.getStyleClass().add("tmm");
		seraphimButton.getStyleClass().add("seraphim");

		final var seraphimIcon1 = new Region();
		seraphimIcon1.getStyleClass().add("seraphim-icon");
		seraphimButton.setGraphic(seraphimIcon1);
		seraphimButton.setOnAction(event -> controller.onFactionButtonClicked());
		playerCard1.getChildren().add(seraphimButton);
		playerCard1.setAlignment(Pos.CENTER_LEFT);
		playerCard1.setSpacing(10.0);
		playerCard1.getStyleClass().add("player-card");

		// The left padding of 15 equals the crown label's left anchor of 15, so the crown lines up
		// with the card's content.
		final var insets_playerCard1 = new Insets(10.0, 15.0, 10.0, 15.0);
		playerCard1.setPadding(insets_playerCard1);
		AnchorPane.setBottomAnchor(playerCard1, 0.0);
		AnchorPane.setLeftAnchor(playerCard1, 0.0);
		AnchorPane.setRightAnchor(playerCard1, 0.0);
		// Top anchor 10 leaves a 10 px band above the card, where the crown label with top anchor
		// 0 sits.
		AnchorPane.setTopAnchor(playerCard1, 10.0);
		anchorPane1.getChildren().add(playerCard1);

		final var crownLabel = new Label();
		controller.crownLabel = crownLabel;

		crownLabel.setId("crownLabel");

		final var crownIcon1 = new Region();
		crownIcon1.getStyleClass().add("icon");
		crownIcon1.getStyleClass().add("crown-icon");
		crownLabel.setGraphic(crownIcon1);
		AnchorPane.setLeftAnchor(crownLabel, 15.0);
		AnchorPane.setTopAnchor(crownLabel, 0.0);
		anchorPane1.getChildren().add(crownLabel);

		// Negative top padding lifts both anchored children by 10 px. Card y = -10 + 10 = 0 and
		// crown y = -10 + 0 = -10, so the crown overhangs above the pane.
		final var insets_anchorPane1 = new Insets(-10.0, 0.0, 0.0, 0.0);
		anchorPane1.setPadding(insets_anchorPane1);
		preparationArea1.getChildren().add(anchorPane1);

		final var partyHeaderBox = new HBox();
		partyHeaderBox.setAlignment(Pos.CENTER_LEFT);
		partyHeaderBox.setSpacing(10.0);

		final var partyHeadingLabel = new Label();
		controller.partyHeadingLabel = partyHeadingLabel;

		partyHeadingLabel.setId("partyHeadingLabel");
		partyHeadingLabel.getStyleClass().add("h1-tmm");
		partyHeadingLabel.setText(resources.getString("teammatchmaking.partyTitle"));
		partyHeaderBox.getChildren().add(partyHeadingLabel);

		final var invitePlayerButton = new Button();
		controller.invitePlayerButton = invitePlayerButton;

		invitePlayerButton.setId("invitePlayerButton");
		// With mnemonic parsing off, an underscore in the localized text shows literally instead
		// of marking a keyboard shortcut.
		invitePlayerButton.setMnemonicParsing(false);
		invitePlayerButton.getStyleClass().add("tmm");
		invitePlayerButton.getStyleClass().add("invite-button");
		invitePlayerButton.setText(resources.getString("teammatchmaking.invitePlayer"));
		invitePlayerButton.setOnAction(event -> controller.onInvitePlayerButtonClicked());
		partyHeaderBox.getChildren().add(invitePlayerButton);

		final var leavePartyButton = new Button();
		controller.leavePartyButton = leavePartyButton;

		leavePartyButton.setId("leavePartyButton");
		leavePartyButton.setMnemonicParsing(false);
		leavePartyButton.getStyleClass().add("tmm");
		leavePartyButton.getStyleClass().add("leave-button");
		leavePartyButton.setText(resources.getString("teammatchmaking.leaveParty"));
		leavePartyButton.setOnAction(event -> controller.onLeavePartyButtonClicked());
		partyHeaderBox.getChildren().add(leavePartyButton);

		final var refreshingLabel = new Label();
		controller.refreshingLabel = refreshingLabel;

		refreshingLabel.setId("refreshingLabel");
		// Hidden but still managed, so it keeps its slot in the header row and showing it later
		// does not shift the buttons.
		refreshingLabel.setVisible(false);

		final var refreshIcon1 = new Region();
		refreshIcon1.getStyleClass().add("icon");
		refreshIcon1.getStyleClass().add("refresh-icon");
		refreshingLabel.setGraphic(refreshIcon1);
		partyHeaderBox.getChildren().add(refreshingLabel);
		preparationArea1.getChildren().add(partyHeaderBox);

		final var partyMemberPane1 = new GridPane();
		controller.partyMemberPane = partyMemberPane1;

		partyMemberPane1.setId("partyMemberPane");
		// Two 50% columns split the grid evenly, with 35 px between columns and 23 px between
		// rows. build adds no cells, so the grid starts empty.
		partyMemberPane1.setHgap(35.0);
		partyMemberPane1.setVgap(23.0);

		final var partyColumn11 = new ColumnConstraints();

		partyColumn11.setPercentWidth(50.0);
		partyMemberPane1.getColumnConstraints().add(partyColumn11);

		final var partyColumn21 = new ColumnConstraints();

		partyColumn21.setPercentWidth(50.0);
		partyMemberPane1.getColumnConstraints().add(partyColumn21);
		preparationArea1.getChildren().add(partyMemberPane1);

		final var separator1 = new Separator();
		preparationArea1.getChildren().add(separator1);

		final var queueHeadingLabel = new Label();
		controller.queueHeadingLabel = queueHeadingLabel;

		queueHeadingLabel.setId("queueHeadingLabel");
		queueHeadingLabel.getStyleClass().add("h1-tmm");
		queueHeadingLabel.setText(resources.getString("teammatchmaking.queueTitle"));
		preparationArea1.getChildren().add(queueHeadingLabel);

		final var queuePane1 = new FlowPane();
		controller.queuePane = queuePane1;

		queuePane1.setId("queuePane");
		// Entries wrap to a new line when width runs out; no vgap is set, so wrapped lines sit
		// directly against each other.
		queuePane1.setHgap(12.0);
		preparationArea1.getChildren().add(queuePane1);

		final var insets_scrollPane1 = new Insets(23.0, 20.0, 5.0, 20.0);
		preparationArea1.setPadding(insets_scrollPane1);
		scrollPane1.setContent(preparationArea1);
		// Sizes the preparation column to the viewport width instead of its own preferred width.
		scrollPane1.setFitToWidth(true);
		scrollPane1.getStyleClass().add("play-surface-tmm");
		// No indices are set, so GridPane places the scroll pane at column 0, row 0.
		contentPane1.getChildren().add(scrollPane1);

		final var chatTabPane1 = new TabPane();
		controller.chatTabPane = chatTabPane1;

		chatTabPane1.setId("chatTabPane");
		chatTabPane1.getStyleClass().add("chat-tab-pane");
		chatTabPane1.getStyleClass().add("play-surface-tmm");
		chatTabPane1.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		// Column 1 with a row span of 2 lets the chat cover rows 0 and 1, the full height beside
		// the scroll pane.
		GridPane.setColumnIndex(chatTabPane1, 1);
		GridPane.setRowSpan(chatTabPane1, 2);
		contentPane1.getChildren().add(chatTabPane1);

		final var column11 = new ColumnConstraints();

		column11.setHgrow(Priority.ALWAYS);
		// The preparation column never shrinks below 710 px. Both columns can grow, and the chat
		// column starts from a preferred 500 px.
		column11.setMinWidth(710.0);
		contentPane1.getColumnConstraints().add(column11);

		final var column21 = new ColumnConstraints();
		controller.column2 = column21;

		column21.setHgrow(Priority.ALWAYS);
		column21.setPrefWidth(500.0);
		contentPane1.getColumnConstraints().add(column21);

		final var row11 = new RowConstraints();

		// A SOMETIMES row grows only when no ALWAYS row takes the space, so extra height goes
		// first to row 1 below.
		row11.setVgrow(Priority.SOMETIMES);
		contentPane1.getRowConstraints().add(row11);

		final var row21 = new RowConstraints();
		// Handed to the controller like column2, so controller code can reach this row's sizing
		// after build.
		controller.row2 = row21;
		row21.setVgrow(Priority.ALWAYS);
		contentPane1.getRowConstraints().add(row21);
		teamMatchmakingRoot1.getChildren().add(contentPane1);
		setRoot(teamMatchmakingRoot1);

		// Runs last, so initialize can use every injected node, the attached tree and the stored
		// root.
		controller.initialize();
	}
}
