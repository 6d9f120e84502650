/*
 * Builds the whole player profile screen in code: a TabPane with seven tabs (overview, EXP,
 * matches, clan, statistics, maps, achievements) filled with cards, tables, a line chart and clan
 * forms. One build call picks the controller, creates every node fresh, writes each node the
 * controller needs into the matching controller field, and wires button and link actions to
 * controller methods. Nearly all visible text comes from the resource bundle. Several nodes start
 * hidden and unmanaged, or disabled. The steps run in a fixed order: controller first, then every
 * node and injection, then the root, and last the controller's initialize.
 */
package com.alnofen.client.fx2j.theme.player;

import com.alnofen.client.player.PlayerProfileController;
import com.alnofen.client.player.ProfileIcon;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * Fx2jBuilder for a PlayerProfileController and a TabPane root. Each instance keeps the chosen
 * controller and the built root as state, both readable through Lombok getters. Every event
 * handler created in build is a lambda that reads the controller field when the event fires, not
 * when the handler is made.
 */
public class ProfileHubBuilder implements Fx2jBuilder<PlayerProfileController, TabPane> {
	/**
	 * Receives every injected node and every action call. Only setController assigns it, at the
	 * start of build, so getController returns null on a builder that has not built yet.
	 */
	@Getter
	private PlayerProfileController controller;
	/**
	 * A passed-in controller always wins. The factory is asked for a PlayerProfileController only
	 * when that argument is null, and its Object result is cast, so a factory returning another
	 * type fails here with ClassCastException. With both arguments null the field keeps its
	 * previous value, which on a fresh builder is null.
	 */
	private void setController(PlayerProfileController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
		if (builderProvidedController != null) {
			controller = builderProvidedController;
		} else if (controllerFactory != null) {
			controller = (PlayerProfileController) controllerFactory.apply(PlayerProfileController.class);
		}
	}

	/**
	 * Lombok gives this field a public getter and a private setter, so only build can set it.
	 * Build does so only after all seven tabs are in place, so a build that throws partway, for
	 * example from ResourceBundle.getString on a missing key, leaves the previous root or null.
	 */
	@Getter
	@Setter(AccessLevel.PRIVATE)
	private TabPane root;

	/**
	The build method for the node tree
	@param builderProvidedController a pre-existing controller that will be used for the node tree.
			Pass null if the controller should be obtained from the controller factory
	@param builderProvidedRoot not used; a new root tab pane is always created
	@param resources resource bundle where localized objects are placed
	@param controllerFactory a method that returns an instance of a controller, used when no controller is provided
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void build(PlayerProfileController builderProvidedController, final TabPane builderProvidedRoot, final ResourceBundle resources, final Function<Class<?>, Object> controllerFactory) {
		// Has to come first, because every later line writes into or calls the controller. If no
		// controller could be chosen, the first field write below throws NullPointerException
		// before any node is attached.
		setController(builderProvidedController, controllerFactory);
		// Nodes are created anew on each call. Calling build a second time therefore makes a
		// second, separate tree and overwrites every controller field and the root with the new
		// nodes; the old tree keeps its handlers, which call the same controller.
		TabPane profileHub = new TabPane();
			controller.profileHub = profileHub;
			// Each injected node gets an id equal to the controller field it is written to, so CSS
			// id selectors and Node.lookup can use the same names. Plain captions and layout boxes
			// get no id and are reachable only through their parents.
			profileHub.setId("profileHub");
			Tab overviewTab = new Tab();
				controller.overviewTab = overviewTab;
				overviewTab.setId("overviewTab");
				// The overview page scrolls only vertically: fitToWidth, set below, stretches the
				// content to the viewport width, and the NEVER horizontal policy keeps a sideways
				// bar from appearing.
				ScrollPane overviewScroll = new ScrollPane();
					VBox overviewContent = new VBox();
						// The notice is created with no text and is injected, so any message shown
						// here is set by the controller. Wrapping makes a long notice grow in
						// height instead of being cut off with an ellipsis at the page width.
						Label profileStatus = new Label();
							controller.profileStatus = profileStatus;
							profileStatus.setId("profileStatus");
							profileStatus.getStyleClass().add("profile-notice");
							profileStatus.setWrapText(true);
						overviewContent.getChildren().add(profileStatus);
						Label ratingsTitle = new Label();
							ratingsTitle.getStyleClass().add("profile-card-title");
							ratingsTitle.setText(resources.getString("profile.ratings"));
						overviewContent.getChildren().add(ratingsTitle);
						// Holds the three clickable rating tiles. None of them gets a GridPane row
						// or column index here, so as built all three sit in column 0, row 0. The
						// 12-pixel gaps set below only space out distinct cells.
						GridPane ratingTiles = new GridPane();
							controller.ratingTiles = ratingTiles;
							ratingTiles.setId("ratingTiles");
							// Each tile is a Button whose graphic is a whole VBox layout, so the
							// entire tile face is one click target and keeps the button's focus
							// and keyboard handling. The EXP and MNB tiles below repeat this
							// structure with their own labels, style classes and actions.
							Button trueSkillCard = new Button();
								controller.trueSkillCard = trueSkillCard;
								trueSkillCard.setId("trueSkillCard");
								trueSkillCard.getStyleClass().add("profile-rating-tile");
									// The tile body stacks a text block over a footer row. Both
									// its maximum and preferred height are 160, which keeps tiles
									// the same height. With the default spacing of zero, a footer
									// that needs 20 pixels leaves the text block the other 140.
									VBox trueSkillBody = new VBox();
										VBox trueSkillText = new VBox();
											Label trueSkillQueueName = new Label();
												trueSkillQueueName.getStyleClass().add("profile-queue-name");
												trueSkillQueueName.setText(resources.getString("profile.queue.global"));
											trueSkillText.getChildren().add(trueSkillQueueName);
											Label trueSkillLabel = new Label();
												controller.trueSkillLabel = trueSkillLabel;
												trueSkillLabel.setId("trueSkillLabel");
												trueSkillLabel.getStyleClass().add("profile-stat-value");
												// An em dash placeholder fills the value until the
												// controller writes one. The spread label, the EXP
												// and MNB values, the clan summary lines and the
												// three statistics values start with the same
												// character, so an unloaded value always shows as a
												// dash.
												trueSkillLabel.setText("\u2014");
											trueSkillText.getChildren().add(trueSkillLabel);
											Label trueSkillSpreadLabel = new Label();
												controller.trueSkillSpreadLabel = trueSkillSpreadLabel;
												trueSkillSpreadLabel.setId("trueSkillSpreadLabel");
												trueSkillSpreadLabel.getStyleClass().add("profile-caption");
												trueSkillSpreadLabel.setText("\u2014");
												// The spread caption wraps, so long text adds lines
												// inside the 160-pixel body instead of being
												// truncated. The body's height cap still applies, so
												// very long text can push against the footer.
												trueSkillSpreadLabel.setWrapText(true);
											trueSkillText.getChildren().add(trueSkillSpreadLabel);
											trueSkillText.setSpacing(5.0);
											trueSkillText.getStyleClass().add("profile-queue-body");
											// Vertical grow ALWAYS gives the text block every
											// spare pixel of the 160-pixel body. That pushes the
											// footer row down to the bottom edge of the tile
											// whatever the text height.
											VBox.setVgrow(trueSkillText, javafx.scene.layout.Priority.ALWAYS);
										trueSkillBody.getChildren().add(trueSkillText);
										HBox trueSkillFoot = new HBox();
											// Created with no text and injected. The games count
											// shown in the footer is whatever the controller
											// writes into this label.
											Label trueSkillGamesLabel = new Label();
												controller.trueSkillGamesLabel = trueSkillGamesLabel;
												trueSkillGamesLabel.setId("trueSkillGamesLabel");
												trueSkillGamesLabel.getStyleClass().add("profile-queue-games");
											trueSkillFoot.getChildren().add(trueSkillGamesLabel);
											// An empty Region with horizontal grow ALWAYS soaks up
											// the row's spare width. The history caption is pushed
											// to the right edge while the games label stays left.
											// The same spacer pattern appears in the other tile
											// footers and in the section and page headers below.
											Region trueSkillSpacer = new Region();
												HBox.setHgrow(trueSkillSpacer, javafx.scene.layout.Priority.ALWAYS);
											trueSkillFoot.getChildren().add(trueSkillSpacer);
											Label trueSkillHistory = new Label();
												trueSkillHistory.getStyleClass().add("profile-caption");
												trueSkillHistory.setText(resources.getString("profile.queue.history"));
											trueSkillFoot.getChildren().add(trueSkillHistory);
											// Only this footer sets alignment and spacing.
											// CENTER_LEFT centers the games label and history
											// caption vertically against each other inside the
											// row.
											trueSkillFoot.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
											trueSkillFoot.setSpacing(8.0);
											trueSkillFoot.getStyleClass().add("profile-queue-foot");
										trueSkillBody.getChildren().add(trueSkillFoot);
										trueSkillBody.setMaxHeight(160.0);
										trueSkillBody.setPrefHeight(160.0);
									trueSkillCard.setGraphic(trueSkillBody);
								// A click anywhere on the tile runs controller.openRatings(). The
								// lambda reads the builder's controller field when it fires.
								trueSkillCard.setOnAction(event -> controller.openRatings());
							ratingTiles.getChildren().add(trueSkillCard);
							Button expCard = new Button();
								controller.expCard = expCard;
								expCard.setId("expCard");
								expCard.getStyleClass().add("profile-rating-tile");
									VBox expBody = new VBox();
										VBox expText = new VBox();
											Label expQueueName = new Label();
												expQueueName.getStyleClass().add("profile-queue-name");
												// Fixed text, not a bundle key. This tile name, the
												// EXP tab title, the EXP page heading and the
												// chart's value-axis label stay the same in every
												// locale.
												expQueueName.setText("EXP");
											expText.getChildren().add(expQueueName);
											Label expLabel = new Label();
												controller.expLabel = expLabel;
												expLabel.setId("expLabel");
												expLabel.getStyleClass().add("profile-stat-value");
												expLabel.setText("\u2014");
											expText.getChildren().add(expLabel);
											Label expHint = new Label();
												expHint.getStyleClass().add("profile-caption");
												// This hint is not injected, so the bundle text set
												// here is what the tile keeps unless a parent lookup
												// changes it.
												expHint.setText(resources.getString("profile.expHint"));
												expHint.setWrapText(true);
											expText.getChildren().add(expHint);
											expText.setSpacing(5.0);
											expText.getStyleClass().add("profile-queue-body");
											VBox.setVgrow(expText, javafx.scene.layout.Priority.ALWAYS);
										expBody.getChildren().add(expText);
										HBox expFoot = new HBox();
											Label expGamesLabel = new Label();
												controller.expGamesLabel = expGamesLabel;
												expGamesLabel.setId("expGamesLabel");
												expGamesLabel.getStyleClass().add("profile-queue-games");
											expFoot.getChildren().add(expGamesLabel);
											Region expCardSpacer = new Region();
												HBox.setHgrow(expCardSpacer, javafx.scene.layout.Priority.ALWAYS);
											expFoot.getChildren().add(expCardSpacer);
											Label expHistory = new Label();
												expHistory.getStyleClass().add("profile-caption");
												expHistory.setText(resources.getString("profile.queue.history"));
											expFoot.getChildren().add(expHistory);
											expFoot.getStyleClass().add("profile-queue-foot");
										expBody.getChildren().add(expFoot);
										expBody.setMaxHeight(160.0);
										expBody.setPrefHeight(160.0);
									expCard.setGraphic(expBody);
								// Clicking the EXP tile calls openExpHistory; each of the three
								// tiles routes to its own controller method.
								expCard.setOnAction(event -> controller.openExpHistory());
							ratingTiles.getChildren().add(expCard);
							Button mnbExpCard = new Button();
								controller.mnbExpCard = mnbExpCard;
								mnbExpCard.setId("mnbExpCard");
								mnbExpCard.getStyleClass().add("profile-rating-tile");
									VBox mnbBody = new VBox();
										VBox mnbText = new VBox();
											Label mnbQueueName = new Label();
												mnbQueueName.getStyleClass().add("profile-queue-name");
												mnbQueueName.setText(resources.getString("profile.exp.pool.mnb"));
											mnbText.getChildren().add(mnbQueueName);
											Label mnbExpLabel = new Label();
												controller.mnbExpLabel = mnbExpLabel;
												mnbExpLabel.setId("mnbExpLabel");
												mnbExpLabel.getStyleClass().add("profile-stat-value");
												mnbExpLabel.setText("\u2014");
											mnbText.getChildren().add(mnbExpLabel);
											Label mnbExpHint = new Label();
												// Unlike the EXP tile's hint, this MNB hint is
												// injected, so the controller holds a reference and
												// can replace the bundle text set here.
												controller.mnbExpHint = mnbExpHint;
												mnbExpHint.setId("mnbExpHint");
												mnbExpHint.getStyleClass().add("profile-caption");
												mnbExpHint.setText(resources.getString("profile.exp.mnb.hint"));
												mnbExpHint.setWrapText(true);
											mnbText.getChildren().add(mnbExpHint);
											mnbText.setSpacing(5.0);
											mnbText.getStyleClass().add("profile-queue-body");
											VBox.setVgrow(mnbText, javafx.scene.layout.Priority.ALWAYS);
										mnbBody.getChildren().add(mnbText);
										HBox mnbFoot = new HBox();
											Label mnbExpGamesLabel = new Label();
												controller.mnbExpGamesLabel = mnbExpGamesLabel;
												mnbExpGamesLabel.setId("mnbExpGamesLabel");
												mnbExpGamesLabel.getStyleClass().add("profile-queue-games");
											mnbFoot.getChildren().add(mnbExpGamesLabel);
											Region mnbCardSpacer = new Region();
												HBox.setHgrow(mnbCardSpacer, javafx.scene.layout.Priority.ALWAYS);
											mnbFoot.getChildren().add(mnbCardSpacer);
											Label mnbHistory = new Label();
												mnbHistory.getStyleClass().add("profile-caption");
												mnbHistory.setText(resources.getString("profile.queue.history"));
											mnbFoot.getChildren().add(mnbHistory);
											mnbFoot.getStyleClass().add("profile-queue-foot");
										mnbBody.getChildren().add(mnbFoot);
										mnbBody.setMaxHeight(160.0);
										mnbBody.setPrefHeight(160.0);
									mnbExpCard.setGraphic(mnbBody);
								// Clicking the MNB tile calls openMnbExpHistory.
								mnbExpCard.setOnAction(event -> controller.openMnbExpHistory());
							ratingTiles.getChildren().add(mnbExpCard);
							ratingTiles.setHgap(12.0);
							ratingTiles.setVgap(12.0);
						overviewContent.getChildren().add(ratingTiles);
						ToggleButton showUnplayed = new ToggleButton();
							controller.showUnplayed = showUnplayed;
							showUnplayed.setId("showUnplayed");
							// Created unmanaged and invisible. setVisible(false) alone would still
							// reserve its space in the VBox, while setManaged(false) also drops it
							// from layout. Showing it needs both flags turned back on. The avatars
							// card, own actions, former names card, invite button, member list and
							// member actions row use the same pair.
							showUnplayed.setManaged(false);
							showUnplayed.getStyleClass().add("profile-unplayed-toggle");
							showUnplayed.setVisible(false);
						overviewContent.getChildren().add(showUnplayed);
						// A separate status caption for the overview's statistics, injected apart
						// from the top notice so each can carry its own message.
						Label overviewStatisticsStatus = new Label();
							controller.overviewStatisticsStatus = overviewStatisticsStatus;
							overviewStatisticsStatus.setId("overviewStatisticsStatus");
							overviewStatisticsStatus.getStyleClass().add("profile-caption");
							overviewStatisticsStatus.setWrapText(true);
						overviewContent.getChildren().add(overviewStatisticsStatus);
						// A two-column grid. The left column gets index 0 and the right index 1,
						// and each is top-aligned in its cell, so a shorter column sits at the top
						// instead of being centered against a taller one.
						GridPane overviewGrid = new GridPane();
							VBox leftColumn = new VBox();
								VBox factionsCard = new VBox();
									HBox factionsHeader = new HBox();
										Label factionsEyebrow = new Label();
											factionsEyebrow.getStyleClass().add("profile-eyebrow");
											factionsEyebrow.setText(resources.getString("profile.factions"));
										factionsHeader.getChildren().add(factionsEyebrow);
										Region factionsSpacer = new Region();
											HBox.setHgrow(factionsSpacer, javafx.scene.layout.Priority.ALWAYS);
										factionsHeader.getChildren().add(factionsSpacer);
										// The link sits at the right end of the faction header,
										// after a spacer. Clicking it calls openStatistics.
										Hyperlink allStatisticsLink = new Hyperlink();
											allStatisticsLink.setText(resources.getString("profile.allStatistics"));
										allStatisticsLink.setOnAction(event -> controller.openStatistics());
									factionsHeader.getChildren().add(allStatisticsLink);
									factionsHeader.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
								factionsCard.getChildren().add(factionsHeader);
								HBox factionBar = new HBox();
									controller.factionBar = factionBar;
									factionBar.setId("factionBar");
									// Minimum, preferred and maximum height are all 8 pixels, so
									// the bar keeps exactly that height whatever its children ask
									// for. It starts empty and is injected for the controller to
									// fill.
									factionBar.setMaxHeight(8.0);
									factionBar.setMinHeight(8.0);
									factionBar.setPrefHeight(8.0);
								factionsCard.getChildren().add(factionBar);
								// The rows box starts empty. It is injected together with the
								// faction bar and the empty-state label, so the controller has
								// references to all three faction parts.
								VBox factionRows = new VBox();
									controller.factionRows = factionRows;
									factionRows.setId("factionRows");
									factionRows.setSpacing(14.0);
								factionsCard.getChildren().add(factionRows);
								Label factionsEmpty = new Label();
									controller.factionsEmpty = factionsEmpty;
									factionsEmpty.setId("factionsEmpty");
									factionsEmpty.getStyleClass().add("profile-caption");
									factionsEmpty.setText(resources.getString("profile.factions.empty"));
									factionsEmpty.setWrapText(true);
								factionsCard.getChildren().add(factionsEmpty);
								factionsCard.setSpacing(15.0);
								factionsCard.getStyleClass().add("profile-card");
							leftColumn.getChildren().add(factionsCard);
							// An empty card with spacing and card style only. Its contents come
							// entirely from the controller through the injected reference.
							VBox noteCard = new VBox();
								controller.noteCard = noteCard;
								noteCard.setId("noteCard");
								noteCard.setSpacing(12.0);
								noteCard.getStyleClass().add("profile-card");
							leftColumn.getChildren().add(noteCard);
							VBox avatarsCard = new VBox();
								controller.avatarsCard = avatarsCard;
								avatarsCard.setId("avatarsCard");
								// Starts hidden and unmanaged, taking no space in the left column
								// until both flags are set to true.
								avatarsCard.setManaged(false);
								avatarsCard.setSpacing(12.0);
								avatarsCard.getStyleClass().add("profile-card");
								avatarsCard.setVisible(false);
							leftColumn.getChildren().add(avatarsCard);
							// The 16-pixel spacing here matches the right column's, so cards in
							// both columns keep the same vertical gaps.
							leftColumn.setSpacing(16.0);
							GridPane.setColumnIndex(leftColumn, 0);
							GridPane.setValignment(leftColumn, javafx.geometry.VPos.TOP);
						overviewGrid.getChildren().add(leftColumn);
						VBox rightColumn = new VBox();
							VBox clanSummaryCard = new VBox();
								Label clanEyebrow = new Label();
									clanEyebrow.getStyleClass().add("profile-eyebrow");
									clanEyebrow.setText(resources.getString("profile.clan"));
								clanSummaryCard.getChildren().add(clanEyebrow);
								Label clanSummary = new Label();
									controller.clanSummary = clanSummary;
									clanSummary.setId("clanSummary");
									clanSummary.getStyleClass().add("profile-card-value");
									clanSummary.setText("\u2014");
									clanSummary.setWrapText(true);
								clanSummaryCard.getChildren().add(clanSummary);
								Label clanSummaryMeta = new Label();
									controller.clanSummaryMeta = clanSummaryMeta;
									clanSummaryMeta.setId("clanSummaryMeta");
									clanSummaryMeta.getStyleClass().add("profile-caption");
									clanSummaryMeta.setText("\u2014");
									clanSummaryMeta.setWrapText(true);
								clanSummaryCard.getChildren().add(clanSummaryMeta);
								Hyperlink viewClanLink = new Hyperlink();
									viewClanLink.setText(resources.getString("profile.viewClan"));
								// The clan link calls openClan. It is not injected, so its text
								// stays the bundle value set above.
								viewClanLink.setOnAction(event -> controller.openClan());
							clanSummaryCard.getChildren().add(viewClanLink);
							clanSummaryCard.setSpacing(12.0);
							clanSummaryCard.getStyleClass().add("profile-card");
						rightColumn.getChildren().add(clanSummaryCard);
						VBox accountCard = new VBox();
							Label accountEyebrow = new Label();
								accountEyebrow.getStyleClass().add("profile-eyebrow");
								accountEyebrow.setText(resources.getString("profile.account"));
							accountCard.getChildren().add(accountEyebrow);
							// Four fact columns at indexes 0 to 3. Their percent widths 20, 27, 23
							// and 30 add up to 100, so they span the grid's width together;
							// widening one means narrowing another to keep that sum.
							GridPane accountGrid = new GridPane();
								VBox accountIdColumn = new VBox();
									Label accountIdEyebrow = new Label();
										accountIdEyebrow.getStyleClass().add("profile-eyebrow");
										accountIdEyebrow.setText(resources.getString("profile.account.id"));
									accountIdColumn.getChildren().add(accountIdEyebrow);
									Label accountIdLabel = new Label();
										controller.accountIdLabel = accountIdLabel;
										accountIdLabel.setId("accountIdLabel");
										accountIdLabel.getStyleClass().add("profile-fact-value");
									accountIdColumn.getChildren().add(accountIdLabel);
									accountIdColumn.setSpacing(7.0);
									GridPane.setColumnIndex(accountIdColumn, 0);
								accountGrid.getChildren().add(accountIdColumn);
								VBox createdColumn = new VBox();
									Label createdEyebrow = new Label();
										createdEyebrow.getStyleClass().add("profile-eyebrow");
										createdEyebrow.setText(resources.getString("profile.created"));
										createdEyebrow.setWrapText(true);
									createdColumn.getChildren().add(createdEyebrow);
									Label createdLabel = new Label();
										controller.createdLabel = createdLabel;
										createdLabel.setId("createdLabel");
										createdLabel.getStyleClass().add("profile-fact-value");
									createdColumn.getChildren().add(createdLabel);
									createdColumn.setSpacing(7.0);
									GridPane.setColumnIndex(createdColumn, 1);
								accountGrid.getChildren().add(createdColumn);
								VBox clientColumn = new VBox();
									Label clientEyebrow = new Label();
										clientEyebrow.getStyleClass().add("profile-eyebrow");
										clientEyebrow.setText(resources.getString("profile.account.client"));
									clientColumn.getChildren().add(clientEyebrow);
									Label clientTypeLabel = new Label();
										controller.clientTypeLabel = clientTypeLabel;
										clientTypeLabel.setId("clientTypeLabel");
										clientTypeLabel.getStyleClass().add("profile-fact-value");
										// No wrapping, which is also Label's default. A long
										// client name is therefore cut with an ellipsis inside its
										// 23 percent column instead of adding lines.
										clientTypeLabel.setWrapText(false);
									clientColumn.getChildren().add(clientTypeLabel);
									clientColumn.setSpacing(7.0);
									GridPane.setColumnIndex(clientColumn, 2);
								accountGrid.getChildren().add(clientColumn);
								VBox playedColumn = new VBox();
									Label playedEyebrow = new Label();
										playedEyebrow.getStyleClass().add("profile-eyebrow");
										playedEyebrow.setText(resources.getString("profile.activity.total"));
										playedEyebrow.setWrapText(true);
									playedColumn.getChildren().add(playedEyebrow);
									// A hyperlink styled as a fact value. It starts with the
									// bundle text behind profile.activity.calculate rather than a
									// time. Clicking it calls openActivity, and injection lets the
									// controller change the text later.
									Hyperlink playedTimeButton = new Hyperlink();
										controller.playedTimeButton = playedTimeButton;
										playedTimeButton.setId("playedTimeButton");
										playedTimeButton.getStyleClass().add("profile-fact-value");
										playedTimeButton.setText(resources.getString("profile.activity.calculate"));
									playedTimeButton.setOnAction(event -> controller.openActivity());
								playedColumn.getChildren().add(playedTimeButton);
								playedColumn.setSpacing(7.0);
								GridPane.setColumnIndex(playedColumn, 3);
							accountGrid.getChildren().add(playedColumn);
							accountGrid.setHgap(10.0);
							accountGrid.setVgap(12.0);
								// Column constraints match columns by list position. These four
								// adds must stay in the same order as the column indexes 0 to 3
								// set on the fact columns.
								ColumnConstraints accountColumnId = new ColumnConstraints();
								accountColumnId.setPercentWidth(20.0);
									accountGrid.getColumnConstraints().add(accountColumnId);
								ColumnConstraints accountColumnCreated = new ColumnConstraints();
								accountColumnCreated.setPercentWidth(27.0);
									accountGrid.getColumnConstraints().add(accountColumnCreated);
								ColumnConstraints accountColumnClient = new ColumnConstraints();
								accountColumnClient.setPercentWidth(23.0);
									accountGrid.getColumnConstraints().add(accountColumnClient);
								ColumnConstraints accountColumnPlayed = new ColumnConstraints();
								accountColumnPlayed.setPercentWidth(30.0);
									accountGrid.getColumnConstraints().add(accountColumnPlayed);
							accountCard.getChildren().add(accountGrid);
							Separator accountSeparator = new Separator();
							accountCard.getChildren().add(accountSeparator);
							HBox gamesRow = new HBox();
								// A button styled as a small action, with a caption and an
								// injected value label as its graphic. Clicking it calls
								// openMatches.
								Button gamesCard = new Button();
									controller.gamesCard = gamesCard;
									gamesCard.setId("gamesCard");
									gamesCard.getStyleClass().add("profile-small-action");
										VBox gamesBody = new VBox();
											Label gamesCaption = new Label();
												gamesCaption.getStyleClass().add("profile-caption");
												gamesCaption.setText(resources.getString("profile.ratedGames"));
											gamesBody.getChildren().add(gamesCaption);
											Label gamesLabel = new Label();
												controller.gamesLabel = gamesLabel;
												gamesLabel.setId("gamesLabel");
												gamesLabel.getStyleClass().add("profile-fact-value");
											gamesBody.getChildren().add(gamesLabel);
											gamesBody.setSpacing(4.0);
										gamesCard.setGraphic(gamesBody);
									gamesCard.setOnAction(event -> controller.openMatches());
								gamesRow.getChildren().add(gamesCard);
								VBox lastGameBody = new VBox();
									Label lastGameCaption = new Label();
										lastGameCaption.getStyleClass().add("profile-caption");
										lastGameCaption.setText(resources.getString("profile.lastRatedGame"));
										lastGameCaption.setWrapText(true);
									lastGameBody.getChildren().add(lastGameCaption);
									// Injected with no style class or text. The controller
									// supplies the last-game value.
									Label lastGameLabel = new Label();
										controller.lastGameLabel = lastGameLabel;
										lastGameLabel.setId("lastGameLabel");
									lastGameBody.getChildren().add(lastGameLabel);
									lastGameBody.setSpacing(4.0);
								gamesRow.getChildren().add(lastGameBody);
								gamesRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
								gamesRow.setSpacing(14.0);
							accountCard.getChildren().add(gamesRow);
							// A box with a rename link. It starts hidden and unmanaged, so the
							// account card lays out without it until both flags are turned on.
							VBox ownActions = new VBox();
								controller.ownActions = ownActions;
								ownActions.setId("ownActions");
								Hyperlink renameLink = new Hyperlink();
									renameLink.setText(resources.getString("profile.rename"));
									// The tooltip carries the bundle's rename hint and shows when
									// the pointer rests on the rename link. Clicking the link
									// calls controller.rename().
									Tooltip renameTooltip = new Tooltip();
										renameTooltip.setText(resources.getString("profile.renameHint"));
									renameLink.setTooltip(renameTooltip);
								renameLink.setOnAction(event -> controller.rename());
							ownActions.getChildren().add(renameLink);
							ownActions.setManaged(false);
							ownActions.setVisible(false);
						accountCard.getChildren().add(ownActions);
							accountCard.setSpacing(12.0);
							accountCard.getStyleClass().add("profile-card");
						rightColumn.getChildren().add(accountCard);
						// The name history card starts hidden and unmanaged. Its header holds the
						// title, an injected count label, a spacer and a link to openNames, and
						// its rows box starts empty.
						VBox formerNamesCard = new VBox();
							controller.formerNamesCard = formerNamesCard;
							formerNamesCard.setId("formerNamesCard");
							HBox formerNamesHeader = new HBox();
								Label formerNamesEyebrow = new Label();
									formerNamesEyebrow.getStyleClass().add("profile-eyebrow");
									formerNamesEyebrow.setText(resources.getString("userInfo.nameHistory"));
								formerNamesHeader.getChildren().add(formerNamesEyebrow);
								Label formerNamesCount = new Label();
									controller.formerNamesCount = formerNamesCount;
									formerNamesCount.setId("formerNamesCount");
									formerNamesCount.getStyleClass().add("profile-caption");
								formerNamesHeader.getChildren().add(formerNamesCount);
								Region formerNamesSpacer = new Region();
									HBox.setHgrow(formerNamesSpacer, javafx.scene.layout.Priority.ALWAYS);
								formerNamesHeader.getChildren().add(formerNamesSpacer);
								Hyperlink allNamesLink = new Hyperlink();
									allNamesLink.setText(resources.getString("profile.names.all"));
								allNamesLink.setOnAction(event -> controller.openNames());
							formerNamesHeader.getChildren().add(allNamesLink);
							formerNamesHeader.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
							formerNamesHeader.setSpacing(8.0);
						formerNamesCard.getChildren().add(formerNamesHeader);
						VBox formerNamesRows = new VBox();
							controller.formerNamesRows = formerNamesRows;
							formerNamesRows.setId("formerNamesRows");
							formerNamesRows.setSpacing(6.0);
						formerNamesCard.getChildren().add(formerNamesRows);
						formerNamesCard.setManaged(false);
							formerNamesCard.setSpacing(8.0);
							formerNamesCard.getStyleClass().add("profile-card");
							formerNamesCard.setVisible(false);
						rightColumn.getChildren().add(formerNamesCard);
						rightColumn.setSpacing(16.0);
						GridPane.setColumnIndex(rightColumn, 1);
						GridPane.setValignment(rightColumn, javafx.geometry.VPos.TOP);
					overviewGrid.getChildren().add(rightColumn);
					overviewGrid.setHgap(16.0);
					overviewGrid.setVgap(16.0);
						// Percent widths take precedence over the columns' preferred widths. The
						// two 50 percent columns therefore stay equal whatever the cards inside
						// them ask for.
						ColumnConstraints overviewColumnLeft = new ColumnConstraints();
				overviewColumnLeft.setPercentWidth(50);
							overviewGrid.getColumnConstraints().add(overviewColumnLeft);
						ColumnConstraints overviewColumnRight = new ColumnConstraints();
				overviewColumnRight.setPercentWidth(50);
							overviewGrid.getColumnConstraints().add(overviewColumnRight);
				overviewContent.getChildren().add(overviewGrid);
				overviewContent.setSpacing(18.0);
				// Every tab page carries profile-hub-page. profile-overview-page is added only
				// here, so CSS can style the overview alone.
				overviewContent.getStyleClass().add("profile-hub-page");
				overviewContent.getStyleClass().add("profile-overview-page");
			overviewScroll.setContent(overviewContent);
			overviewScroll.setFitToWidth(true);
			overviewScroll.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
		overviewTab.setContent(overviewScroll);
		overviewTab.setText(resources.getString("profile.overview"));
	// Tabs appear in the order they are added, and this first one is the one a new TabPane
	// selects.
	profileHub.getTabs().add(overviewTab);
	Tab expTab = new Tab();
		controller.expTab = expTab;
		expTab.setId("expTab");
		ScrollPane expScroll = new ScrollPane();
			VBox expContent = new VBox();
				HBox expHeader = new HBox();
					// A raw ComboBox. The raw table, list view and chart below are why build
					// carries @SuppressWarnings("unchecked"). The combo starts with no items, and
					// the controller fills it through the injected reference.
					ComboBox expPool = new ComboBox();
						controller.expPool = expPool;
						expPool.setId("expPool");
						// No prompt or label is attached to the combo, so accessible text is the
						// only localized description screen readers get for it.
						expPool.setAccessibleText(resources.getString("profile.exp.pool.choose"));
					expHeader.getChildren().add(expPool);
					Label expSummary = new Label();
						controller.expSummary = expSummary;
						expSummary.setId("expSummary");
						expSummary.getStyleClass().add("profile-page-title");
						expSummary.setText("EXP");
					expHeader.getChildren().add(expSummary);
					Region expTabSpacer = new Region();
						HBox.setHgrow(expTabSpacer, javafx.scene.layout.Priority.ALWAYS);
					expHeader.getChildren().add(expTabSpacer);
					Button refreshExpButton = new Button();
						refreshExpButton.setText(resources.getString("profile.refresh"));
					// The refresh button calls refreshProfile. The clan tab's refresh button calls
					// the same method, while the statistics tab calls a different one.
					refreshExpButton.setOnAction(event -> controller.refreshProfile());
				expHeader.getChildren().add(refreshExpButton);
				expHeader.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
				expHeader.setSpacing(12.0);
			expContent.getChildren().add(expHeader);
			Label expEmpty = new Label();
				controller.expEmpty = expEmpty;
				expEmpty.setId("expEmpty");
				// This label and the table placeholder below use the same bundle key. They are
				// separate Label instances because a node can have only one parent.
				expEmpty.setText(resources.getString("profile.exp.empty"));
				expEmpty.setWrapText(true);
			expContent.getChildren().add(expEmpty);
			CheckBox matchScores = new CheckBox();
				controller.matchScores = matchScores;
				matchScores.setId("matchScores");
				matchScores.setText(resources.getString("profile.exp.showScores"));
			// Toggling the check box fires onAction, which runs plotExp so the chart follows the
			// new state at once.
			matchScores.setOnAction(event -> controller.plotExp());
		expContent.getChildren().add(matchScores);
			NumberAxis gameAxis = new NumberAxis();
				// With zero not forced into range, the auto-ranged axis fits the data: game
				// numbers 40 to 90 span the axis instead of 0 to 90. Minor ticks are hidden on
				// this axis only.
				gameAxis.setForceZeroInRange(false);
				gameAxis.setLabel(resources.getString("profile.exp.gameNumber"));
				gameAxis.setMinorTickVisible(false);
			NumberAxis expAxis = new NumberAxis();
				// Same range rule for the value axis. EXP values between 1200 and 1500 get an axis
				// near that band instead of one stretched down to zero.
				expAxis.setForceZeroInRange(false);
				expAxis.setLabel("EXP");
			LineChart expChart = new LineChart(gameAxis, expAxis);
				controller.expChart = expChart;
				expChart.setId("expChart");
				// With animation off, each replot appears at once instead of tweening from the old
				// data. With symbols off, only the line is drawn, with no marker per game. Height
				// is at least 220 and prefers 260 pixels.
				expChart.setAnimated(false);
				expChart.setCreateSymbols(false);
				expChart.setMinHeight(220.0);
				expChart.setPrefHeight(260.0);
		expContent.getChildren().add(expChart);
			Label expHistoryHint = new Label();
				expHistoryHint.getStyleClass().add("profile-caption");
				expHistoryHint.setText(resources.getString("profile.exp.historyHint"));
				expHistoryHint.setWrapText(true);
			expContent.getChildren().add(expHistoryHint);
			// Each of the four columns is given only an id, header text and preferred width here.
			// The placeholder label is what the table shows while it has no rows.
			TableView expTable = new TableView();
				controller.expTable = expTable;
				expTable.setId("expTable");
				expTable.setPrefHeight(220.0);
				Label expEmptyPlaceholder = new Label();
					expEmptyPlaceholder.setText(resources.getString("profile.exp.empty"));
					expEmptyPlaceholder.setWrapText(true);
				expTable.setPlaceholder(expEmptyPlaceholder);
				TableColumn expGameColumn = new TableColumn();
					controller.expGameColumn = expGameColumn;
					expGameColumn.setId("expGameColumn");
					expGameColumn.setPrefWidth(100.0);
					expGameColumn.setText(resources.getString("profile.match"));
				expTable.getColumns().add(expGameColumn);
				TableColumn expScoreColumn = new TableColumn();
					controller.expScoreColumn = expScoreColumn;
					expScoreColumn.setId("expScoreColumn");
					expScoreColumn.setPrefWidth(150.0);
					expScoreColumn.setText(resources.getString("profile.exp.score"));
				expTable.getColumns().add(expScoreColumn);
				TableColumn expRatingColumn = new TableColumn();
					controller.expRatingColumn = expRatingColumn;
					expRatingColumn.setId("expRatingColumn");
					expRatingColumn.setPrefWidth(150.0);
					expRatingColumn.setText(resources.getString("profile.exp.average"));
				expTable.getColumns().add(expRatingColumn);
				TableColumn expDateColumn = new TableColumn();
					controller.expDateColumn = expDateColumn;
					expDateColumn.setId("expDateColumn");
					expDateColumn.setPrefWidth(150.0);
					expDateColumn.setText(resources.getString("profile.date"));
			expTable.getColumns().add(expDateColumn);
				// The constrained policy keeps the columns filling the table width without a
				// horizontal scroll bar. The preferred widths 100, 150, 150 and 150 act as
				// starting sizes, not fixed ones.
				expTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		expContent.getChildren().add(expTable);
			HBox openReplayRow = new HBox();
				Button openExpReplayButton = new Button();
					openExpReplayButton.setText(resources.getString("profile.openReplay"));
				// The open replay button calls openExpMatch; the matches tab has its own button
				// that calls openMatch.
				openExpReplayButton.setOnAction(event -> controller.openExpMatch());
			openReplayRow.getChildren().add(openExpReplayButton);
			expContent.getChildren().add(openReplayRow);
			expContent.setSpacing(18.0);
			expContent.getStyleClass().add("profile-hub-page");
		expScroll.setContent(expContent);
		expScroll.setFitToWidth(true);
	expTab.setContent(expScroll);
	expTab.setText("EXP");
profileHub.getTabs().add(expTab);
Tab matchesTab = new Tab();
	controller.matchesTab = matchesTab;
	matchesTab.setId("matchesTab");
	// Unlike the overview, EXP and clan pages, this page has no ScrollPane. historyContent and
	// legacyMatches both get vertical grow ALWAYS and split any spare tab height between them,
	// while the match table scrolls its own rows.
	VBox matchesContent = new VBox();
		VBox historyContent = new VBox();
			controller.historyContent = historyContent;
			historyContent.setId("historyContent");
			historyContent.setSpacing(14.0);
			VBox.setVgrow(historyContent, javafx.scene.layout.Priority.ALWAYS);
		matchesContent.getChildren().add(historyContent);
		VBox legacyMatches = new VBox();
			controller.legacyMatches = legacyMatches;
			legacyMatches.setId("legacyMatches");
			TableView matchTable = new TableView();
				controller.matchTable = matchTable;
				matchTable.setId("matchTable");
				// A preferred height of 380 is only a starting size. Vertical grow on the table
				// lets it take the extra height legacyMatches receives.
				matchTable.setPrefHeight(380.0);
				matchTable.getStyleClass().add("profile-match-table");
				Label matchesPlaceholder = new Label();
					matchesPlaceholder.setText(resources.getString("profile.matches.empty"));
					matchesPlaceholder.setWrapText(true);
				matchTable.setPlaceholder(matchesPlaceholder);
				TableColumn matchTitleColumn = new TableColumn();
					controller.matchTitleColumn = matchTitleColumn;
					matchTitleColumn.setId("matchTitleColumn");
					matchTitleColumn.setPrefWidth(300.0);
					matchTitleColumn.setText(resources.getString("profile.matches.map"));
				matchTable.getColumns().add(matchTitleColumn);
				TableColumn matchDateColumn = new TableColumn();
					controller.matchDateColumn = matchDateColumn;
					matchDateColumn.setId("matchDateColumn");
					matchDateColumn.setPrefWidth(150.0);
					matchDateColumn.setText(resources.getString("profile.date"));
			matchTable.getColumns().add(matchDateColumn);
				TableColumn matchQueueColumn = new TableColumn();
					controller.matchQueueColumn = matchQueueColumn;
					matchQueueColumn.setId("matchQueueColumn");
					matchQueueColumn.setPrefWidth(110.0);
					matchQueueColumn.setText(resources.getString("profile.queue"));
			matchTable.getColumns().add(matchQueueColumn);
				TableColumn matchResultColumn = new TableColumn();
					controller.matchResultColumn = matchResultColumn;
					matchResultColumn.setId("matchResultColumn");
					matchResultColumn.setPrefWidth(125.0);
					matchResultColumn.setText(resources.getString("profile.result"));
			matchTable.getColumns().add(matchResultColumn);
				TableColumn matchRatingColumn = new TableColumn();
					controller.matchRatingColumn = matchRatingColumn;
					matchRatingColumn.setId("matchRatingColumn");
					matchRatingColumn.setPrefWidth(145.0);
					matchRatingColumn.setText(resources.getString("profile.matches.ratingChange"));
			matchTable.getColumns().add(matchRatingColumn);
				TableColumn matchIdColumn = new TableColumn();
					controller.matchIdColumn = matchIdColumn;
					matchIdColumn.setId("matchIdColumn");
					matchIdColumn.setPrefWidth(120.0);
					matchIdColumn.setText(resources.getString("profile.match"));
			matchTable.getColumns().add(matchIdColumn);
				// Under this policy a table width change goes to the last column, the match id
				// column, while the others keep their preferred widths of 300, 150, 110, 125 and
				// 145.
				matchTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
				VBox.setVgrow(matchTable, javafx.scene.layout.Priority.ALWAYS);
			legacyMatches.getChildren().add(matchTable);
			// The row holds previous, status, next, a spacer, then open replay, so the spacer
			// keeps the open button flush right. The previous and next buttons and the status
			// label are injected; the open button is not.
			HBox matchesPagingRow = new HBox();
				Button previousPageButton = new Button();
					controller.previousPageButton = previousPageButton;
					previousPageButton.setId("previousPageButton");
					previousPageButton.setText(resources.getString("profile.previous"));
				// Paging is driven only through the controller: previousPage and nextPage are
				// called on click, and the injected buttons let the controller enable or disable
				// them.
				previousPageButton.setOnAction(event -> controller.previousPage());
			matchesPagingRow.getChildren().add(previousPageButton);
			Label matchesStatus = new Label();
				controller.matchesStatus = matchesStatus;
				matchesStatus.setId("matchesStatus");
				matchesStatus.setWrapText(true);
			matchesPagingRow.getChildren().add(matchesStatus);
			Button nextPageButton = new Button();
				controller.nextPageButton = nextPageButton;
				nextPageButton.setId("nextPageButton");
				nextPageButton.setText(resources.getString("profile.next"));
			nextPageButton.setOnAction(event -> controller.nextPage());
		matchesPagingRow.getChildren().add(nextPageButton);
			Region matchesSpacer = new Region();
				HBox.setHgrow(matchesSpacer, javafx.scene.layout.Priority.ALWAYS);
			matchesPagingRow.getChildren().add(matchesSpacer);
			Button openMatchButton = new Button();
				openMatchButton.setText(resources.getString("profile.openReplay"));
			openMatchButton.setOnAction(event -> controller.openMatch());
		matchesPagingRow.getChildren().add(openMatchButton);
			matchesPagingRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
			matchesPagingRow.setSpacing(12.0);
		legacyMatches.getChildren().add(matchesPagingRow);
		legacyMatches.setSpacing(14.0);
		VBox.setVgrow(legacyMatches, javafx.scene.layout.Priority.ALWAYS);
	matchesContent.getChildren().add(legacyMatches);
	matchesContent.setSpacing(14.0);
	matchesContent.getStyleClass().add("profile-hub-page");
matchesTab.setContent(matchesContent);
matchesTab.setText(resources.getString("profile.matches"));
profileHub.getTabs().add(matchesTab);
Tab clanTab = new Tab();
	controller.clanTab = clanTab;
	clanTab.setId("clanTab");
	// The clan page scrolls vertically only, with the same fitToWidth and NEVER horizontal policy
	// as the overview.
	ScrollPane clanScroll = new ScrollPane();
		VBox clanTabBody = new VBox();
			HBox clanHeader = new HBox();
				VBox clanTitleBlock = new VBox();
					Label clanTitleLabel = new Label();
						clanTitleLabel.getStyleClass().add("profile-page-title");
						clanTitleLabel.setText(resources.getString("profile.clan"));
					clanTitleBlock.getChildren().add(clanTitleLabel);
					Label clanHintLabel = new Label();
						clanHintLabel.getStyleClass().add("profile-caption");
						clanHintLabel.setText(resources.getString("profile.clanHint"));
					clanTitleBlock.getChildren().add(clanHintLabel);
					clanTitleBlock.setSpacing(5.0);
				clanHeader.getChildren().add(clanTitleBlock);
				Region clanHeaderSpacer = new Region();
					HBox.setHgrow(clanHeaderSpacer, javafx.scene.layout.Priority.ALWAYS);
				clanHeader.getChildren().add(clanHeaderSpacer);
				Button refreshClanButton = new Button();
					refreshClanButton.setText(resources.getString("profile.refresh"));
				refreshClanButton.setOnAction(event -> controller.refreshProfile());
			clanHeader.getChildren().add(refreshClanButton);
			clanHeader.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
		clanTabBody.getChildren().add(clanHeader);
		// The clan notice sits between the header and the content box and starts empty; like the
		// overview notice, it wraps instead of truncating.
		Label clanStatus = new Label();
			controller.clanStatus = clanStatus;
			clanStatus.setId("clanStatus");
			clanStatus.getStyleClass().add("profile-notice");
			clanStatus.setWrapText(true);
		clanTabBody.getChildren().add(clanStatus);
		VBox clanContent = new VBox();
			controller.clanContent = clanContent;
			clanContent.setId("clanContent");
			// A one-column grid. The public column is placed at row 0 and the collapsible
			// management pane at row 1, so management always sits below the public view.
			GridPane clanGrid = new GridPane();
				VBox clanPublicColumn = new VBox();
					controller.clanPublicColumn = clanPublicColumn;
					clanPublicColumn.setId("clanPublicColumn");
					VBox clanEmpty = new VBox();
						controller.clanEmpty = clanEmpty;
						clanEmpty.setId("clanEmpty");
						HBox clanEmptyHeader = new HBox();
							// A bare Region paints nothing and has no content size of its own. The
							// icon and players-icon style classes give it its whole look, so
							// without matching stylesheet rules it stays blank.
							Region clanEmptyIcon = new Region();
								clanEmptyIcon.getStyleClass().add("icon");
								clanEmptyIcon.getStyleClass().add("players-icon");
							clanEmptyHeader.getChildren().add(clanEmptyIcon);
							Label clanEmptyTitle = new Label();
								clanEmptyTitle.getStyleClass().add("profile-card-title");
								clanEmptyTitle.setText(resources.getString("profile.clan.none"));
							clanEmptyHeader.getChildren().add(clanEmptyTitle);
							clanEmptyHeader.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
							clanEmptyHeader.setSpacing(8.0);
						clanEmpty.getChildren().add(clanEmptyHeader);
						Label clanEmptyHint = new Label();
							clanEmptyHint.getStyleClass().add("profile-caption");
							clanEmptyHint.setText(resources.getString("profile.clan.emptyHint"));
							clanEmptyHint.setWrapText(true);
						clanEmpty.getChildren().add(clanEmptyHint);
						Button inviteViewedPlayerButton = new Button();
							controller.inviteViewedPlayerButton = inviteViewedPlayerButton;
							inviteViewedPlayerButton.setId("inviteViewedPlayerButton");
							// Hidden and unmanaged from the start, so the empty clan card shows
							// only its header and hint until both flags are turned on. Its graphic
							// is a ProfileIcon named users, and a click calls inviteViewedPlayer.
							inviteViewedPlayerButton.setManaged(false);
							inviteViewedPlayerButton.setText(resources.getString("profile.invites.send"));
							inviteViewedPlayerButton.setVisible(false);
							ProfileIcon profileIcon = new ProfileIcon();
							profileIcon.setName("users");
							inviteViewedPlayerButton.setGraphic(profileIcon);
						inviteViewedPlayerButton.setOnAction(event -> controller.inviteViewedPlayer());
					clanEmpty.getChildren().add(inviteViewedPlayerButton);
					clanEmpty.setSpacing(12.0);
					clanEmpty.getStyleClass().add("profile-card");
				clanPublicColumn.getChildren().add(clanEmpty);
				VBox clanDetails = new VBox();
					controller.clanDetails = clanDetails;
					clanDetails.setId("clanDetails");
					Label clanTitle = new Label();
						controller.clanTitle = clanTitle;
						clanTitle.setId("clanTitle");
						clanTitle.getStyleClass().add("profile-page-title");
						clanTitle.setWrapText(true);
					clanDetails.getChildren().add(clanTitle);
					Label clanDescriptionLabel = new Label();
						controller.clanDescriptionLabel = clanDescriptionLabel;
						clanDescriptionLabel.setId("clanDescriptionLabel");
						clanDescriptionLabel.setWrapText(true);
					clanDetails.getChildren().add(clanDescriptionLabel);
					VBox clanMetadata = new VBox();
						controller.clanMetadata = clanMetadata;
						clanMetadata.setId("clanMetadata");
						clanMetadata.setSpacing(12.0);
					clanDetails.getChildren().add(clanMetadata);
					Label clanLeaderLabel = new Label();
						controller.clanLeaderLabel = clanLeaderLabel;
						clanLeaderLabel.setId("clanLeaderLabel");
						clanLeaderLabel.getStyleClass().add("profile-caption");
						clanLeaderLabel.setWrapText(true);
					clanDetails.getChildren().add(clanLeaderLabel);
					Separator clanSeparator = new Separator();
					clanDetails.getChildren().add(clanSeparator);
					Label membersTitle = new Label();
						membersTitle.getStyleClass().add("profile-card-title");
						membersTitle.setText(resources.getString("profile.clan.members"));
					clanDetails.getChildren().add(membersTitle);
					TextField memberSearch = new TextField();
						controller.memberSearch = memberSearch;
						memberSearch.setId("memberSearch");
						// The prompt shows only while the field is empty. The field is injected,
						// and no listener is attached to it here.
						memberSearch.setPromptText(resources.getString("profile.clan.search"));
					clanDetails.getChildren().add(memberSearch);
					ListView memberList = new ListView();
						controller.memberList = memberList;
						memberList.setId("memberList");
						// The member list starts hidden and unmanaged, so as built the member
						// cards grid below takes this place in the layout.
						memberList.setManaged(false);
						memberList.setVisible(false);
					clanDetails.getChildren().add(memberList);
					ScrollPane memberScroll = new ScrollPane();
						GridPane memberCards = new GridPane();
							controller.memberCards = memberCards;
							memberCards.setId("memberCards");
							memberCards.setHgap(12.0);
							memberCards.setVgap(12.0);
						memberScroll.setContent(memberCards);
						memberScroll.setFitToWidth(true);
						memberScroll.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
						// This id is in hyphenated CSS form and is not a controller field name,
						// unlike the ids above. Nothing in this file writes the scroll pane into
						// the controller.
						memberScroll.setId("profile-clan-member-scroll");
						// Minimum, preferred and maximum heights are all 360, which fixes the
						// viewport height whatever the member count. ALWAYS keeps the vertical bar
						// shown even for a short list, so the cards' available width does not jump
						// once the list grows past one screen.
						memberScroll.setMaxHeight(360.0);
						memberScroll.setMinHeight(360.0);
						memberScroll.setPrefHeight(360.0);
						memberScroll.setVbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.ALWAYS);
					clanDetails.getChildren().add(memberScroll);
					HBox leaveClanRow = new HBox();
						Button leaveClanButton = new Button();
							controller.leaveClanButton = leaveClanButton;
							leaveClanButton.setId("leaveClanButton");
							leaveClanButton.setText(resources.getString("profile.clan.leave"));
						// Leave clan calls leaveClan; the button is injected, so the controller
						// can hide or disable it.
						leaveClanButton.setOnAction(event -> controller.leaveClan());
					leaveClanRow.getChildren().add(leaveClanButton);
					leaveClanRow.setSpacing(10.0);
				clanDetails.getChildren().add(leaveClanRow);
				// A FlowPane around the member action buttons, so the row wraps to a new line when
				// the card is too narrow. It starts hidden and unmanaged.
				FlowPane memberActionsFlow = new FlowPane();
					memberActionsFlow.setId("memberActionsFlow");
					HBox memberActions = new HBox();
						controller.memberActions = memberActions;
						memberActions.setId("memberActions");
						Button removeMemberButton = new Button();
							controller.removeMemberButton = removeMemberButton;
							removeMemberButton.setId("removeMemberButton");
							// Remove member and transfer leader both start disabled, so a click
							// does nothing until the controller calls setDisable(false) through
							// the injected references.
							removeMemberButton.setDisable(true);
							removeMemberButton.setText(resources.getString("profile.clan.remove"));
						removeMemberButton.setOnAction(event -> controller.removeMember());
					memberActions.getChildren().add(removeMemberButton);
					Button transferLeaderButton = new Button();
						controller.transferLeaderButton = transferLeaderButton;
						transferLeaderButton.setId("transferLeaderButton");
						transferLeaderButton.setDisable(true);
						transferLeaderButton.setText(resources.getString("profile.clan.transfer"));
					transferLeaderButton.setOnAction(event -> controller.transferLeader());
				memberActions.getChildren().add(transferLeaderButton);
					memberActions.setSpacing(8.0);
				memberActionsFlow.getChildren().add(memberActions);
					memberActionsFlow.setHgap(8.0);
					memberActionsFlow.setManaged(false);
					memberActionsFlow.setVgap(8.0);
					memberActionsFlow.setVisible(false);
			clanDetails.getChildren().add(memberActionsFlow);
				clanDetails.setSpacing(14.0);
				clanDetails.getStyleClass().add("profile-card");
			clanPublicColumn.getChildren().add(clanDetails);
			// Incoming invitations get their own card below the clan details in the public column.
			// It starts empty for the controller to fill.
			VBox incomingInvitations = new VBox();
				controller.incomingInvitations = incomingInvitations;
				incomingInvitations.setId("incomingInvitations");
				incomingInvitations.setSpacing(10.0);
				incomingInvitations.getStyleClass().add("profile-card");
			clanPublicColumn.getChildren().add(incomingInvitations);
			clanPublicColumn.setSpacing(16.0);
			GridPane.setColumnIndex(clanPublicColumn, 0);
			GridPane.setRowIndex(clanPublicColumn, 0);
		clanGrid.getChildren().add(clanPublicColumn);
		TitledPane clanManagementPane = new TitledPane();
			controller.clanManagementPane = clanManagementPane;
			clanManagementPane.setId("clanManagementPane");
			// Created collapsed, so the create or edit form and invitation tools stay folded under
			// the localized manage title until the pane is expanded.
			clanManagementPane.setExpanded(false);
			clanManagementPane.setText(resources.getString("profile.clan.manage"));
			VBox clanPrivateColumn = new VBox();
				controller.clanPrivateColumn = clanPrivateColumn;
				clanPrivateColumn.setId("clanPrivateColumn");
				GridPane clanManageGrid = new GridPane();
					VBox clanForm = new VBox();
						controller.clanForm = clanForm;
						clanForm.setId("clanForm");
						Label clanFormTitle = new Label();
							clanFormTitle.getStyleClass().add("profile-card-title");
							clanFormTitle.setText(resources.getString("profile.clan.form"));
						clanForm.getChildren().add(clanFormTitle);
						Label clanNameCaption = new Label();
							clanNameCaption.getStyleClass().add("profile-caption");
							clanNameCaption.setText(resources.getString("profile.clan.name"));
						clanForm.getChildren().add(clanNameCaption);
						// Name, tag and description fields are injected with prompt text equal to
						// their caption keys. The create and save buttons below read nothing from
						// them here; their actions call createClan and saveClan.
						TextField clanName = new TextField();
							controller.clanName = clanName;
							clanName.setId("clanName");
							clanName.setPromptText(resources.getString("profile.clan.name"));
						clanForm.getChildren().add(clanName);
						Label clanTagCaption = new Label();
							clanTagCaption.getStyleClass().add("profile-caption");
							clanTagCaption.setText(resources.getString("profile.clan.tag"));
						clanForm.getChildren().add(clanTagCaption);
						TextField clanTag = new TextField();
							controller.clanTag = clanTag;
							clanTag.setId("clanTag");
							clanTag.setPromptText(resources.getString("profile.clan.tag"));
						clanForm.getChildren().add(clanTag);
						Label clanDescriptionCaption = new Label();
							clanDescriptionCaption.getStyleClass().add("profile-caption");
							clanDescriptionCaption.setText(resources.getString("profile.clan.description"));
						clanForm.getChildren().add(clanDescriptionCaption);
						TextArea clanDescription = new TextArea();
							controller.clanDescription = clanDescription;
							clanDescription.setId("clanDescription");
							// Three rows set the description area's preferred height. Wrapping
							// keeps long text from scrolling sideways.
							clanDescription.setPrefRowCount(3);
							clanDescription.setPromptText(resources.getString("profile.clan.description"));
							clanDescription.setWrapText(true);
						clanForm.getChildren().add(clanDescription);
						HBox clanFormButtons = new HBox();
							Button createClanButton = new Button();
								controller.createClanButton = createClanButton;
								createClanButton.setId("createClanButton");
								createClanButton.setText(resources.getString("profile.clan.create"));
							createClanButton.setOnAction(event -> controller.createClan());
						clanFormButtons.getChildren().add(createClanButton);
						Button saveClanButton = new Button();
							controller.saveClanButton = saveClanButton;
							saveClanButton.setId("saveClanButton");
							saveClanButton.setText(resources.getString("profile.clan.save"));
						saveClanButton.setOnAction(event -> controller.saveClan());
					clanFormButtons.getChildren().add(saveClanButton);
						clanFormButtons.setSpacing(12.0);
					clanForm.getChildren().add(clanFormButtons);
						clanForm.setSpacing(10.0);
						clanForm.getStyleClass().add("profile-card");
						GridPane.setColumnIndex(clanForm, 0);
					clanManageGrid.getChildren().add(clanForm);
					VBox clanActionsColumn = new VBox();
						VBox clanManagement = new VBox();
							controller.clanManagement = clanManagement;
							clanManagement.setId("clanManagement");
							Label inviteTitle = new Label();
								inviteTitle.getStyleClass().add("profile-card-title");
								inviteTitle.setText(resources.getString("profile.invites.title"));
							clanManagement.getChildren().add(inviteTitle);
							TextField inviteName = new TextField();
								controller.inviteName = inviteName;
								inviteName.setId("inviteName");
								inviteName.setPromptText(resources.getString("profile.invites.login"));
							clanManagement.getChildren().add(inviteName);
							HBox inviteRow = new HBox();
								Button inviteButton = new Button();
									controller.inviteButton = inviteButton;
									inviteButton.setId("inviteButton");
									inviteButton.setText(resources.getString("profile.invites.send"));
								inviteButton.setOnAction(event -> controller.invite());
							inviteRow.getChildren().add(inviteButton);
						clanManagement.getChildren().add(inviteRow);
							clanManagement.setSpacing(10.0);
							clanManagement.getStyleClass().add("profile-card");
						clanActionsColumn.getChildren().add(clanManagement);
						VBox outgoingInvitations = new VBox();
							controller.outgoingInvitations = outgoingInvitations;
							outgoingInvitations.setId("outgoingInvitations");
							outgoingInvitations.setSpacing(10.0);
							outgoingInvitations.getStyleClass().add("profile-card");
					clanActionsColumn.getChildren().add(outgoingInvitations);
					HBox disbandRow = new HBox();
						Button disbandClanButton = new Button();
							controller.disbandClanButton = disbandClanButton;
							disbandClanButton.setId("disbandClanButton");
							// The disband button borrows the uninstall-button style class, so it
							// takes whatever look that class has in the loaded stylesheets.
							disbandClanButton.getStyleClass().add("uninstall-button");
							disbandClanButton.setText(resources.getString("profile.clan.disband"));
						disbandClanButton.setOnAction(event -> controller.disbandClan());
					disbandRow.getChildren().add(disbandClanButton);
				clanActionsColumn.getChildren().add(disbandRow);
						clanActionsColumn.setSpacing(16.0);
						GridPane.setColumnIndex(clanActionsColumn, 1);
					clanManageGrid.getChildren().add(clanActionsColumn);
					clanManageGrid.setHgap(16.0);
					clanManageGrid.setVgap(16.0);
						ColumnConstraints clanManageColumnForm = new ColumnConstraints();
				// The form column gets 55 percent and the actions column 45 percent, adding up to
				// 100.
				clanManageColumnForm.setPercentWidth(55);
							clanManageGrid.getColumnConstraints().add(clanManageColumnForm);
						ColumnConstraints clanManageColumnActions = new ColumnConstraints();
				clanManageColumnActions.setPercentWidth(45);
							clanManageGrid.getColumnConstraints().add(clanManageColumnActions);
			clanPrivateColumn.getChildren().add(clanManageGrid);
			clanPrivateColumn.setSpacing(16.0);
		clanManagementPane.setContent(clanPrivateColumn);
	GridPane.setColumnIndex(clanManagementPane, 0);
	GridPane.setRowIndex(clanManagementPane, 1);
clanGrid.getChildren().add(clanManagementPane);
clanGrid.setHgap(16.0);
clanGrid.setVgap(16.0);
	ColumnConstraints clanColumn = new ColumnConstraints();
				// A single 100 percent column makes both the public column and the management pane
				// span the full clan page width.
				clanColumn.setPercentWidth(100);
	clanGrid.getColumnConstraints().add(clanColumn);
clanContent.getChildren().add(clanGrid);
clanContent.setSpacing(16.0);
clanTabBody.getChildren().add(clanContent);
clanTabBody.setSpacing(18.0);
clanTabBody.getStyleClass().add("profile-hub-page");
	clanScroll.setContent(clanTabBody);
	clanScroll.setFitToWidth(true);
	clanScroll.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
clanTab.setContent(clanScroll);
clanTab.setText(resources.getString("profile.clan"));
profileHub.getTabs().add(clanTab);
Tab statisticsTab = new Tab();
	controller.statisticsTab = statisticsTab;
	statisticsTab.setId("statisticsTab");
	VBox statisticsBody = new VBox();
		HBox statisticsHeader = new HBox();
			VBox statisticsTitleBlock = new VBox();
				Label statisticsTitleLabel = new Label();
					statisticsTitleLabel.getStyleClass().add("profile-page-title");
					statisticsTitleLabel.setText(resources.getString("userInfo.statistics"));
				statisticsTitleBlock.getChildren().add(statisticsTitleLabel);
				Label statisticsHintLabel = new Label();
					statisticsHintLabel.getStyleClass().add("profile-caption");
					statisticsHintLabel.setText(resources.getString("profile.statisticsHint"));
					statisticsHintLabel.setWrapText(true);
				statisticsTitleBlock.getChildren().add(statisticsHintLabel);
				statisticsTitleBlock.setSpacing(5.0);
			statisticsHeader.getChildren().add(statisticsTitleBlock);
			Region statisticsSpacer = new Region();
				HBox.setHgrow(statisticsSpacer, javafx.scene.layout.Priority.ALWAYS);
			statisticsHeader.getChildren().add(statisticsSpacer);
			Button refreshStatisticsButton = new Button();
				refreshStatisticsButton.setText(resources.getString("profile.refresh"));
			// Unlike the other refresh buttons, this one calls refreshDetailedStatistics instead
			// of refreshProfile.
			refreshStatisticsButton.setOnAction(event -> controller.refreshDetailedStatistics());
		statisticsHeader.getChildren().add(refreshStatisticsButton);
		statisticsHeader.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
	statisticsBody.getChildren().add(statisticsHeader);
	Label statisticsStatus = new Label();
		controller.statisticsStatus = statisticsStatus;
		statisticsStatus.setId("statisticsStatus");
		statisticsStatus.getStyleClass().add("profile-notice");
		statisticsStatus.setWrapText(true);
	statisticsBody.getChildren().add(statisticsStatus);
	Label reportStatus = new Label();
		controller.reportStatus = reportStatus;
		reportStatus.setId("reportStatus");
		reportStatus.getStyleClass().add("profile-caption");
		reportStatus.setWrapText(true);
	statisticsBody.getChildren().add(reportStatus);
	VBox reportContent = new VBox();
		controller.reportContent = reportContent;
		reportContent.setId("reportContent");
		reportContent.setSpacing(16.0);
		// reportContent and the legacy statistics scroll pane below both grow vertically, so they
		// share any spare height of the statistics page.
		VBox.setVgrow(reportContent, javafx.scene.layout.Priority.ALWAYS);
	statisticsBody.getChildren().add(reportContent);
	ScrollPane legacyStatisticsScroll = new ScrollPane();
		controller.legacyStatisticsScroll = legacyStatisticsScroll;
		legacyStatisticsScroll.setId("legacyStatisticsScroll");
		VBox legacyStatistics = new VBox();
			controller.legacyStatistics = legacyStatistics;
			legacyStatistics.setId("legacyStatistics");
			HBox statsCardsRow = new HBox();
				VBox gamesStatCard = new VBox();
					Label gamesStatTitle = new Label();
						gamesStatTitle.getStyleClass().add("profile-card-title");
						gamesStatTitle.setText(resources.getString("profile.ratedGames"));
					gamesStatCard.getChildren().add(gamesStatTitle);
					Label statisticsGamesLabel = new Label();
						controller.statisticsGamesLabel = statisticsGamesLabel;
						statisticsGamesLabel.setId("statisticsGamesLabel");
						statisticsGamesLabel.getStyleClass().add("profile-stat-value");
						statisticsGamesLabel.setText("\u2014");
					gamesStatCard.getChildren().add(statisticsGamesLabel);
					gamesStatCard.setSpacing(6.0);
					gamesStatCard.getStyleClass().add("profile-card");
					// All three stat cards get horizontal grow ALWAYS, so the row's spare width is
					// split among them and their widths stay close to equal.
					HBox.setHgrow(gamesStatCard, javafx.scene.layout.Priority.ALWAYS);
				statsCardsRow.getChildren().add(gamesStatCard);
				VBox winsStatCard = new VBox();
					Label winsStatTitle = new Label();
						winsStatTitle.getStyleClass().add("profile-card-title");
						winsStatTitle.setText(resources.getString("profile.wins"));
					winsStatCard.getChildren().add(winsStatTitle);
					Label statisticsWinsLabel = new Label();
						controller.statisticsWinsLabel = statisticsWinsLabel;
						statisticsWinsLabel.setId("statisticsWinsLabel");
						statisticsWinsLabel.getStyleClass().add("profile-stat-value");
						statisticsWinsLabel.setText("\u2014");
					winsStatCard.getChildren().add(statisticsWinsLabel);
					winsStatCard.setSpacing(6.0);
					winsStatCard.getStyleClass().add("profile-card");
					HBox.setHgrow(winsStatCard, javafx.scene.layout.Priority.ALWAYS);
				statsCardsRow.getChildren().add(winsStatCard);
				VBox winRateStatCard = new VBox();
					Label winRateStatTitle = new Label();
						winRateStatTitle.getStyleClass().add("profile-card-title");
						winRateStatTitle.setText(resources.getString("profile.winRate"));
					winRateStatCard.getChildren().add(winRateStatTitle);
					Label statisticsWinRateLabel = new Label();
						controller.statisticsWinRateLabel = statisticsWinRateLabel;
						statisticsWinRateLabel.setId("statisticsWinRateLabel");
						statisticsWinRateLabel.getStyleClass().add("profile-stat-value");
						statisticsWinRateLabel.setText("\u2014");
					winRateStatCard.getChildren().add(statisticsWinRateLabel);
					winRateStatCard.setSpacing(6.0);
					winRateStatCard.getStyleClass().add("profile-card");
					HBox.setHgrow(winRateStatCard, javafx.scene.layout.Priority.ALWAYS);
				statsCardsRow.getChildren().add(winRateStatCard);
				statsCardsRow.setSpacing(14.0);
			legacyStatistics.getChildren().add(statsCardsRow);
			Label coverageLabel = new Label();
				controller.coverageLabel = coverageLabel;
				coverageLabel.setId("coverageLabel");
				coverageLabel.getStyleClass().add("profile-caption");
				coverageLabel.setWrapText(true);
			legacyStatistics.getChildren().add(coverageLabel);
			Label outcomesLabel = new Label();
				controller.outcomesLabel = outcomesLabel;
				outcomesLabel.setId("outcomesLabel");
				outcomesLabel.getStyleClass().add("profile-caption");
				outcomesLabel.setWrapText(true);
			legacyStatistics.getChildren().add(outcomesLabel);
			Label factionsTitle = new Label();
				factionsTitle.getStyleClass().add("profile-card-title");
				factionsTitle.setText(resources.getString("profile.factions"));
			legacyStatistics.getChildren().add(factionsTitle);
			TableView factionTable = new TableView();
				controller.factionTable = factionTable;
				factionTable.setId("factionTable");
				// A fixed cell size of 36 with a preferred height of 230 gives 230 / 36 ≈ 6.4. At
				// most six full rows fit, even before the header takes its share, and more rows
				// scroll.
				factionTable.setFixedCellSize(36.0);
				factionTable.setPrefHeight(230.0);
				Label factionsPlaceholder = new Label();
					factionsPlaceholder.setText(resources.getString("profile.statistics.empty"));
				factionTable.setPlaceholder(factionsPlaceholder);
				TableColumn factionNameColumn = new TableColumn();
					controller.factionNameColumn = factionNameColumn;
					factionNameColumn.setId("factionNameColumn");
					factionNameColumn.setPrefWidth(180.0);
					factionNameColumn.setText(resources.getString("profile.faction"));
				factionTable.getColumns().add(factionNameColumn);
				TableColumn factionGamesColumn = new TableColumn();
					controller.factionGamesColumn = factionGamesColumn;
					factionGamesColumn.setId("factionGamesColumn");
					factionGamesColumn.setPrefWidth(100.0);
					factionGamesColumn.setText(resources.getString("profile.matches"));
			factionTable.getColumns().add(factionGamesColumn);
				TableColumn factionWinsColumn = new TableColumn();
					controller.factionWinsColumn = factionWinsColumn;
					factionWinsColumn.setId("factionWinsColumn");
					factionWinsColumn.setPrefWidth(100.0);
					factionWinsColumn.setText(resources.getString("profile.wins"));
			factionTable.getColumns().add(factionWinsColumn);
				TableColumn factionLossesColumn = new TableColumn();
					controller.factionLossesColumn = factionLossesColumn;
					factionLossesColumn.setId("factionLossesColumn");
					factionLossesColumn.setPrefWidth(100.0);
					factionLossesColumn.setText(resources.getString("profile.losses"));
			factionTable.getColumns().add(factionLossesColumn);
				TableColumn factionDrawsColumn = new TableColumn();
					controller.factionDrawsColumn = factionDrawsColumn;
					factionDrawsColumn.setId("factionDrawsColumn");
					factionDrawsColumn.setPrefWidth(100.0);
					factionDrawsColumn.setText(resources.getString("profile.draws"));
			factionTable.getColumns().add(factionDrawsColumn);
				TableColumn factionRateColumn = new TableColumn();
					controller.factionRateColumn = factionRateColumn;
					factionRateColumn.setId("factionRateColumn");
					factionRateColumn.setPrefWidth(110.0);
					factionRateColumn.setText(resources.getString("profile.winRate"));
			factionTable.getColumns().add(factionRateColumn);
				// Constrained resizing keeps the six faction columns within the table width, using
				// their preferred widths as starting sizes.
				factionTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
			legacyStatistics.getChildren().add(factionTable);
			Label mapsTitle = new Label();
				mapsTitle.getStyleClass().add("profile-card-title");
				mapsTitle.setText(resources.getString("profile.maps"));
			legacyStatistics.getChildren().add(mapsTitle);
			TableView mapTable = new TableView();
				controller.mapTable = mapTable;
				mapTable.setId("mapTable");
				mapTable.setFixedCellSize(36.0);
				// The same 36-pixel rows in a 285-pixel table give 285 / 36 ≈ 7.9, so at most
				// seven full map rows fit before scrolling.
				mapTable.setPrefHeight(285.0);
				Label mapsPlaceholder = new Label();
					mapsPlaceholder.setText(resources.getString("profile.statistics.empty"));
				mapTable.setPlaceholder(mapsPlaceholder);
				TableColumn mapNameColumn = new TableColumn();
					controller.mapNameColumn = mapNameColumn;
					mapNameColumn.setId("mapNameColumn");
					mapNameColumn.setPrefWidth(430.0);
					mapNameColumn.setText(resources.getString("profile.map"));
			mapTable.getColumns().add(mapNameColumn);
				TableColumn mapGamesColumn = new TableColumn();
					controller.mapGamesColumn = mapGamesColumn;
					mapGamesColumn.setId("mapGamesColumn");
					mapGamesColumn.setPrefWidth(110.0);
					mapGamesColumn.setText(resources.getString("profile.matches"));
			mapTable.getColumns().add(mapGamesColumn);
				TableColumn mapWinsColumn = new TableColumn();
					controller.mapWinsColumn = mapWinsColumn;
					mapWinsColumn.setId("mapWinsColumn");
					mapWinsColumn.setPrefWidth(110.0);
					mapWinsColumn.setText(resources.getString("profile.wins"));
			mapTable.getColumns().add(mapWinsColumn);
				TableColumn mapRateColumn = new TableColumn();
					controller.mapRateColumn = mapRateColumn;
					mapRateColumn.setId("mapRateColumn");
					mapRateColumn.setPrefWidth(110.0);
					mapRateColumn.setText(resources.getString("profile.winRate"));
			mapTable.getColumns().add(mapRateColumn);
				mapTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
			legacyStatistics.getChildren().add(mapTable);
			legacyStatistics.setSpacing(16.0);
		legacyStatisticsScroll.setContent(legacyStatistics);
// The legacy statistics scroll only vertically, and vertical grow on the scroll pane lets it take
// the page's remaining height.
legacyStatisticsScroll.setFitToWidth(true);
legacyStatisticsScroll.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
VBox.setVgrow(legacyStatisticsScroll, javafx.scene.layout.Priority.ALWAYS);
statisticsBody.getChildren().add(legacyStatisticsScroll);
statisticsBody.setSpacing(16.0);
statisticsBody.getStyleClass().add("profile-hub-page");
statisticsTab.setContent(statisticsBody);
statisticsTab.setText(resources.getString("userInfo.statistics"));
profileHub.getTabs().add(statisticsTab);
Tab mapsTab = new Tab();
	controller.mapsTab = mapsTab;
	mapsTab.setId("mapsTab");
	// The maps page is an empty injected box with spacing and page style. All of its rows come
	// from the controller.
	VBox mapsContent = new VBox();
		controller.mapsContent = mapsContent;
		mapsContent.setId("mapsContent");
		mapsContent.setSpacing(14.0);
		mapsContent.getStyleClass().add("profile-hub-page");
	mapsTab.setContent(mapsContent);
	mapsTab.setText(resources.getString("profile.maps.tab"));
profileHub.getTabs().add(mapsTab);
Tab achievementsTab = new Tab();
	controller.achievementsTab = achievementsTab;
	achievementsTab.setId("achievementsTab");
	// An empty injected box with no spacing and without the profile-hub-page class, unlike every
	// other tab page.
	VBox achievementsContent = new VBox();
		controller.achievementsContent = achievementsContent;
		achievementsContent.setId("achievementsContent");
	achievementsTab.setContent(achievementsContent);
	achievementsTab.setText(resources.getString("profile.achievements"));
profileHub.getTabs().add(achievementsTab);
// The tab pane carries three style classes, so rules written for any of them apply to this window.
profileHub.getStyleClass().add("user-info-window");
profileHub.getStyleClass().add("profile-window");
profileHub.getStyleClass().add("profile-navigation");
// With the UNAVAILABLE policy no tab gets a close button, so the user cannot remove any of the
// seven tabs.
profileHub.setTabClosingPolicy(javafx.scene.control.TabPane.TabClosingPolicy.UNAVAILABLE);
		// Set only after the tree is complete, so getRoot never returns a half-built tab pane.
		setRoot(profileHub);
		// Runs last, when every injected controller field already holds its node and the root is
		// set, so initialize can read any of them without null checks.
		controller.initialize();

	}
}
