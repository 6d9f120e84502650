/*
 * Constructs the leaderboard tab in code. build resolves the LeaderboardController, then fills a
 * VBox surface with two stacked children: a content row and a loading pane with animated dots. The
 * content row has a left column with season labels, a division picker, a search field and a
 * sub-division tab pane. Its right column holds a score ring, a division image and a rating
 * distribution bar chart. Nodes the controller needs are written into its fields as they are made,
 * two event handlers call back into it, and initialize runs once all of it is attached.
 */
package com.alnofen.client.fx2j.theme.leaderboard;

import com.alnofen.client.leaderboard.LeaderboardController;
import com.alnofen.client.ui.controls.LoadingDots;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Group;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Circle;

/**
<pre>{@code
<Tab fx:id="leaderboardRoot" xmlns:fx="http://javafx.com/fxml" xmlns="http://javafx.com/javafx" fx:controller="com.alnofen.client.leaderboard.LeaderboardController">
     <content>
          <VBox styleClass="play-surface">
               <children>
                    <HBox fx:id="contentPane" spacing="20.0">
                         <children>
                              <VBox prefWidth="600.0">
                                   <children>
                                        <Label fx:id="seasonLabel" styleClass="season" />
                                        <Label fx:id="seasonDateLabel" styleClass="seasonDate">
                                             <padding>
                                                  <Insets bottom="20.0" />
                                             </padding>
                                        </Label>
                                        <HBox id="box" spacing="10.0">
                                             <children>
                                                  <ComboBox fx:id="majorDivisionPicker" minWidth="225.0" onAction="#onMajorDivisionPicked" promptText="Tiers" styleClass="division-selector" />
                                                  <Pane HBox.hgrow="ALWAYS" />
                                                  <HBox alignment="CENTER_LEFT" spacing="10.0">
                                                       <children>
                                                            <Label contentDisplay="RIGHT" graphicTextGap="10.0" maxWidth="1.7976931348623157E308">
                                                                 <graphic>
                                                                      <Region styleClass="icon, search-icon" />
                                                                 </graphic>
                                                            </Label>
                                                            <TextField fx:id="searchTextField" maxWidth="1.7976931348623157E308" minWidth="120.0" onAction="#processSearchInput" prefWidth="130.0" promptText="%leaderboard.searchPrompt" styleClass="search" />
                                                       </children>
                                                  </HBox>
                                             </children>
                                        </HBox>
                                        <TabPane fx:id="subDivisionTabPane" maxWidth="600.0" minWidth="400.0" prefHeight="10000.0" styleClass="subDivisionTabPane" tabClosingPolicy="UNAVAILABLE" />
                                   </children>
                                   <padding>
                                        <Insets top="10.0" />
                                   </padding>
                              </VBox>
                              <VBox alignment="CENTER_LEFT" spacing="40.0">
                                   <children>
                                        <HBox>
                                             <children>
                                                  <VBox alignment="BOTTOM_CENTER" spacing="20.0">
                                                       <children>
                                                            <StackPane minWidth="180.0">
                                                                 <children>
                                                                      <Group>
                                                                           <children>
                                                                                <Circle centerX="50.0" centerY="50.0" radius="80.0" styleClass="score-circle" />
                                                                                <Arc fx:id="scoreArc" centerX="50.0" centerY="50.0" length="0.0" radiusX="80.0" radiusY="80.0" startAngle="90.0" styleClass="score-arc" />
                                                                           </children>
                                                                      </Group>
                                                                      <Label fx:id="playerScoreLabel" styleClass="score" text="/" />
                                                                 </children>
                                                            </StackPane>
                                                            <Label fx:id="scoreLabel" styleClass="heading" text="%leaderboard.score" />
                                                       </children>
                                                  </VBox>
                                                  <Pane minWidth="20.0" HBox.hgrow="ALWAYS" />
                                                  <VBox alignment="BOTTOM_CENTER" spacing="20.0">
                                                       <children>
                                                            <AnchorPane>
                                                                 <children>
                                                                      <ImageView fx:id="playerDivisionImageView" fitHeight="200.0" fitWidth="400.0" pickOnBounds="true" preserveRatio="true" />
                                                                      <Label fx:id="placementLabel" maxWidth="380.0" styleClass="heading" text="%leaderboard.noEntry" wrapText="true">
                                                                           <AnchorPane.bottomAnchor>60.0</AnchorPane.bottomAnchor>
                                                                      </Label>
                                                                 </children>
                                                            </AnchorPane>
                                                            <Label fx:id="playerDivisionNameLabel" alignment="CENTER" maxWidth="380.0" styleClass="heading" text="%leaderboard.divisionName" visible="false" wrapText="true" />
                                                       </children>
                                                  </VBox>
                                             </children>
                                             <padding>
                                                  <Insets left="80.0" right="80.0" top="10.0" />
                                             </padding>
                                        </HBox>
                                        <AnchorPane maxWidth="898.0" styleClass="player-card">
                                             <children>
                                                  <BarChart fx:id="ratingDistributionChart" animated="false" categoryGap="4.0" legendVisible="false" prefHeight="300.0" prefWidth="878.0" styleClass="leaderboardChart" title="%leaderboard.playerDistribution" AnchorPane.bottomAnchor="0.0" AnchorPane.leftAnchor="0.0" AnchorPane.rightAnchor="0.0" AnchorPane.topAnchor="0.0">
                                                       <xAxis>
                                                            <CategoryAxis fx:id="xAxis" animated="false" label="%leaderboard.totalPlayers" side="BOTTOM" tickLabelGap="0.0" />
                                                       </xAxis>
                                                       <yAxis>
                                                            <NumberAxis fx:id="yAxis" animated="false" label="%coop.leaderboard.players" side="LEFT" />
                                                       </yAxis>
                                                  </BarChart>
                                             </children>
                                             <padding>
                                                  <Insets bottom="10.0" left="10.0" right="10.0" top="10.0" />
                                             </padding>
                                        </AnchorPane>
                                   </children>
                              </VBox>
                         </children>
                         <padding>
                              <Insets bottom="20.0" left="20.0" right="20.0" top="30.0" />
                         </padding>
                    </HBox>
                    <VBox fx:id="connectionProgressPane" alignment="CENTER" maxHeight="1.7976931348623157E308" maxWidth="1.7976931348623157E308" spacing="10.0" VBox.vgrow="ALWAYS">
                         <children>
                              <LoadingDots prefHeight="80.0" prefWidth="80.0" styleClass="loading-dots" />
                              <Label text="%leaderboard.loading">
                                   <VBox.margin>
                                        <Insets />
                                   </VBox.margin>
                              </Label>
                         </children>
                    </VBox>
               </children>
          </VBox>
     </content>
</Tab>
}</pre>
*/
public class LeaderboardBuilder implements Fx2jBuilder<LeaderboardController, Tab> {
    /**
     * Resolved at the start of build; the two event-handler lambdas read this field when they
     * fire, not when they are created.
     */
    private LeaderboardController controller;

    @Override
    public LeaderboardController getController() {
        return controller;
    }

    /**
     * Takes the caller's controller, else the factory's, cast to LeaderboardController. There is
     * no direct construction, so callers must supply one of the two or build throws
     * NullPointerException at its first controller write.
     */
    private void setController(LeaderboardController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (LeaderboardController) controllerFactory.apply(LeaderboardController.class);
        }
    }

    /**
     * Assigned only after the whole tree has been built.
     */
    private Tab root;

    @Override
    public Tab getRoot() {
        return root;
    }

    private void setRoot(Tab root) {
        this.root = root;
    }

    @Override
    public void build(LeaderboardController builderProvidedController, Tab builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        // The Tab is the root; the surface VBox becomes its content near the end of build.
        Tab leaderboardRoot = new Tab();
        controller.leaderboardRoot = leaderboardRoot;
        leaderboardRoot.setId("leaderboardRoot");
        VBox surface = new VBox();
        surface.getStyleClass().add("play-surface");
        // Main content row, 20 px between its two columns; the controller receives it and the
        // loading pane as separate fields.
        HBox contentPane = new HBox();
        controller.contentPane = contentPane;
        contentPane.setId("contentPane");
        contentPane.setSpacing(20.0);
        // Left column with a 600 px preferred width: season name, season dates, the picker and
        // search row, then the sub-division tabs.
        VBox leftColumn = new VBox();
        leftColumn.setPrefWidth(600.0);
        Label seasonLabel = new Label();
        controller.seasonLabel = seasonLabel;
        seasonLabel.setId("seasonLabel");
        seasonLabel.getStyleClass().add("season");
        leftColumn.getChildren().add(seasonLabel);
        Label seasonDateLabel = new Label();
        controller.seasonDateLabel = seasonDateLabel;
        seasonDateLabel.setId("seasonDateLabel");
        seasonDateLabel.getStyleClass().add("seasonDate");
        // Insets are top, right, bottom, left, so this puts 20 px below the date label, separating
        // it from the picker row.
        Insets seasonDatePadding = new Insets(0.0, 0.0, 20.0, 0.0);
        seasonDateLabel.setPadding(seasonDatePadding);
        leftColumn.getChildren().add(seasonDateLabel);
        HBox box = new HBox();
        box.setId("box");
        box.setSpacing(10.0);
        ComboBox majorDivisionPicker = new ComboBox();
        controller.majorDivisionPicker = majorDivisionPicker;
        majorDivisionPicker.setId("majorDivisionPicker");
        majorDivisionPicker.setMinWidth(225.0);
        // This prompt is a literal string, while the other texts in this tree come from the
        // resource bundle.
        majorDivisionPicker.setPromptText("Tiers");
        majorDivisionPicker.getStyleClass().add("division-selector");
        // A ComboBox fires onAction when its value changes; the lambda forwards each change to the
        // controller.
        majorDivisionPicker.setOnAction(event -> controller.onMajorDivisionPicked());
        box.getChildren().add(majorDivisionPicker);
        // A pane that always grows takes all spare width in the row, pushing the search group to
        // the right edge.
        Pane spacer = new Pane();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        box.getChildren().add(spacer);
        HBox searchRow = new HBox();
        // The label has no text and only shows its graphic, an empty Region drawn through the icon
        // and search-icon style classes.
        Label searchIconLabel = new Label();
        searchIconLabel.setContentDisplay(ContentDisplay.RIGHT);
        searchIconLabel.setGraphicTextGap(10.0);
        searchIconLabel.setMaxWidth(Double.MAX_VALUE);
        Region searchIcon = new Region();
        searchIcon.getStyleClass().add("icon");
        searchIcon.getStyleClass().add("search-icon");
        searchIconLabel.setGraphic(searchIcon);
        searchRow.getChildren().add(searchIconLabel);
        TextField searchTextField = new TextField();
        controller.searchTextField = searchTextField;
        searchTextField.setId("searchTextField");
        // Preferred width 130, never below 120; the max cap is lifted, though an HBox only widens
        // children that have a grow priority.
        searchTextField.setMaxWidth(Double.MAX_VALUE);
        searchTextField.setMinWidth(120.0);
        searchTextField.setPrefWidth(130.0);
        // getString throws MissingResourceException for an absent key; this holds for every bundle
        // lookup in this build.
        searchTextField.setPromptText(resources.getString("leaderboard.searchPrompt"));
        searchTextField.getStyleClass().add("search");
        // TextField fires onAction on Enter, so a search runs when Enter is pressed, not on each
        // keystroke.
        searchTextField.setOnAction(event -> controller.processSearchInput());
        searchRow.getChildren().add(searchTextField);
        // Icon and field are vertically centered in their row, 10 px apart.
        searchRow.setAlignment(Pos.CENTER_LEFT);
        searchRow.setSpacing(10.0);
        box.getChildren().add(searchRow);
        leftColumn.getChildren().add(box);
        TabPane subDivisionTabPane = new TabPane();
        controller.subDivisionTabPane = subDivisionTabPane;
        subDivisionTabPane.setId("subDivisionTabPane");
        subDivisionTabPane.setMaxWidth(600.0);
        subDivisionTabPane.setMinWidth(400.0);
        // The 10000 px preferred height is far above any real window, so in practice the column's
        // available height, not this value, decides how tall the tab pane gets.
        subDivisionTabPane.setPrefHeight(10000.0);
        subDivisionTabPane.getStyleClass().add("subDivisionTabPane");
        // Sub-division tabs get no close buttons.
        subDivisionTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        leftColumn.getChildren().add(subDivisionTabPane);
        Insets leftColumnPadding = new Insets(10.0, 0.0, 0.0, 0.0);
        leftColumn.setPadding(leftColumnPadding);
        contentPane.getChildren().add(leftColumn);
        // Right column: the score and division header row above the chart, 40 px apart.
        VBox chartColumn = new VBox();
        chartColumn.setAlignment(Pos.CENTER_LEFT);
        chartColumn.setSpacing(40.0);
        HBox headerRow = new HBox();
        VBox scoreColumn = new VBox();
        StackPane scoreStack = new StackPane();
        // A Group does not resize its children, so the circle and arc keep their drawn size. Both
        // share center (50, 50) and radius 80, so the group spans -30 to 130 on each axis, 160 px.
        // The stack's 180 px minimum width leaves 20 px to spare.
        Group scoreGroup = new Group();
        Circle scoreCircle = new Circle();
        scoreCircle.setCenterX(50.0);
        scoreCircle.setCenterY(50.0);
        scoreCircle.setRadius(80.0);
        scoreCircle.getStyleClass().add("score-circle");
        scoreGroup.getChildren().add(scoreCircle);
        // The arc traces the circle's rim. JavaFX measures angles counter-clockwise from 3
        // o'clock, so a start of 90 is 12 o'clock, and the zero length draws nothing at first; a
        // length of -90, for example, would sweep clockwise to 3 o'clock.
        Arc scoreArc = new Arc();
        controller.scoreArc = scoreArc;
        scoreArc.setId("scoreArc");
        scoreArc.setCenterX(50.0);
        scoreArc.setCenterY(50.0);
        scoreArc.setLength(0.0);
        scoreArc.setRadiusX(80.0);
        scoreArc.setRadiusY(80.0);
        scoreArc.setStartAngle(90.0);
        scoreArc.getStyleClass().add("score-arc");
        scoreGroup.getChildren().add(scoreArc);
        scoreStack.getChildren().add(scoreGroup);
        Label playerScoreLabel = new Label();
        controller.playerScoreLabel = playerScoreLabel;
        playerScoreLabel.setId("playerScoreLabel");
        playerScoreLabel.getStyleClass().add("score");
        // A bare slash is the initial text; the StackPane centers it over the ring.
        playerScoreLabel.setText("/");
        scoreStack.getChildren().add(playerScoreLabel);
        scoreStack.setMinWidth(180.0);
        scoreColumn.getChildren().add(scoreStack);
        Label scoreLabel = new Label();
        controller.scoreLabel = scoreLabel;
        scoreLabel.setId("scoreLabel");
        scoreLabel.getStyleClass().add("heading");
        scoreLabel.setText(resources.getString("leaderboard.score"));
        scoreColumn.getChildren().add(scoreLabel);
        // Bottom-center alignment keeps the ring and its caption at the column's lower edge when
        // the header row is taller than the column's content.
        scoreColumn.setAlignment(Pos.BOTTOM_CENTER);
        scoreColumn.setSpacing(20.0);
        headerRow.getChildren().add(scoreColumn);
        // Keeps at least 20 px between the score and division columns and grows to push them to
        // opposite sides.
        Pane middleSpacer = new Pane();
        middleSpacer.setMinWidth(20.0);
        HBox.setHgrow(middleSpacer, Priority.ALWAYS);
        headerRow.getChildren().add(middleSpacer);
        VBox divisionColumn = new VBox();
        AnchorPane divisionImagePane = new AnchorPane();
        // Scales the image to fit inside 400 wide by 200 high while keeping its aspect ratio; an
        // 800 by 800 image, for example, is drawn at 200 by 200.
        ImageView playerDivisionImageView = new ImageView();
        controller.playerDivisionImageView = playerDivisionImageView;
        playerDivisionImageView.setId("playerDivisionImageView");
        playerDivisionImageView.setFitHeight(200.0);
        playerDivisionImageView.setFitWidth(400.0);
        // Mouse events hit anywhere in the view's bounds, transparent pixels included.
        playerDivisionImageView.setPickOnBounds(true);
        playerDivisionImageView.setPreserveRatio(true);
        divisionImagePane.getChildren().add(playerDivisionImageView);
        Label placementLabel = new Label();
        controller.placementLabel = placementLabel;
        placementLabel.setId("placementLabel");
        placementLabel.setMaxWidth(380.0);
        placementLabel.getStyleClass().add("heading");
        placementLabel.setText(resources.getString("leaderboard.noEntry"));
        placementLabel.setWrapText(true);
        // Only the bottom anchor is set: the label sits 60 px above the anchor pane's bottom edge
        // and is drawn over the image because it is added after it.
        AnchorPane.setBottomAnchor(placementLabel, 60.0);
        divisionImagePane.getChildren().add(placementLabel);
        divisionColumn.getChildren().add(divisionImagePane);
        Label playerDivisionNameLabel = new Label();
        controller.playerDivisionNameLabel = playerDivisionNameLabel;
        playerDivisionNameLabel.setId("playerDivisionNameLabel");
        playerDivisionNameLabel.setAlignment(Pos.CENTER);
        playerDivisionNameLabel.setMaxWidth(380.0);
        playerDivisionNameLabel.getStyleClass().add("heading");
        playerDivisionNameLabel.setText(resources.getString("leaderboard.divisionName"));
        // Starts hidden; an invisible node still takes its layout space, so the column keeps its
        // size whether or not the name shows.
        playerDivisionNameLabel.setVisible(false);
        playerDivisionNameLabel.setWrapText(true);
        divisionColumn.getChildren().add(playerDivisionNameLabel);
        divisionColumn.setAlignment(Pos.BOTTOM_CENTER);
        divisionColumn.setSpacing(20.0);
        headerRow.getChildren().add(divisionColumn);
        // Top 10, right 80, bottom 0, left 80 around the header row.
        Insets headerPadding = new Insets(10.0, 80.0, 0.0, 80.0);
        headerRow.setPadding(headerPadding);
        chartColumn.getChildren().add(headerRow);
        AnchorPane chartPane = new AnchorPane();
        // Both axes must exist before the chart, because BarChart takes them in its constructor.
        CategoryAxis xAxis = new CategoryAxis();
        controller.xAxis = xAxis;
        xAxis.setId("xAxis");
        // Axis animation is off on both axes, so range and category changes apply at once.
        xAxis.setAnimated(false);
        xAxis.setLabel(resources.getString("leaderboard.totalPlayers"));
        xAxis.setSide(Side.BOTTOM);
        xAxis.setTickLabelGap(0.0);
        NumberAxis yAxis = new NumberAxis();
        controller.yAxis = yAxis;
        yAxis.setId("yAxis");
        yAxis.setAnimated(false);
        yAxis.setLabel(resources.getString("coop.leaderboard.players"));
        yAxis.setSide(Side.LEFT);
        // Bars are laid out by category along xAxis and by value along yAxis; chart animation is
        // switched off as well.
        BarChart ratingDistributionChart = new BarChart(xAxis,yAxis);
        controller.ratingDistributionChart = ratingDistributionChart;
        ratingDistributionChart.setId("ratingDistributionChart");
        ratingDistributionChart.setAnimated(false);
        ratingDistributionChart.setCategoryGap(4.0);
        ratingDistributionChart.setLegendVisible(false);
        ratingDistributionChart.setPrefHeight(300.0);
        ratingDistributionChart.setPrefWidth(878.0);
        ratingDistributionChart.getStyleClass().add("leaderboardChart");
        ratingDistributionChart.setTitle(resources.getString("leaderboard.playerDistribution"));
        // Anchoring all four sides at 0 stretches the chart over the pane's area inside its 10 px
        // padding. The 898 px max width equals the 878 px preferred chart width plus 10 px on each
        // side.
        AnchorPane.setBottomAnchor(ratingDistributionChart, 0.0);
        AnchorPane.setLeftAnchor(ratingDistributionChart, 0.0);
        AnchorPane.setRightAnchor(ratingDistributionChart, 0.0);
        AnchorPane.setTopAnchor(ratingDistributionChart, 0.0);
        chartPane.getChildren().add(ratingDistributionChart);
        chartPane.setMaxWidth(898.0);
        chartPane.getStyleClass().add("player-card");
        Insets chartPadding = new Insets(10.0, 10.0, 10.0, 10.0);
        chartPane.setPadding(chartPadding);
        chartColumn.getChildren().add(chartPane);
        contentPane.getChildren().add(chartColumn);
        // Top 30, right 20, bottom 20, left 20 around the whole content row.
        Insets contentPadding = new Insets(30.0, 20.0, 20.0, 20.0);
        contentPane.setPadding(contentPadding);
        surface.getChildren().add(contentPane);
        // Loading pane, a sibling placed after contentPane in the surface VBox; the builder leaves
        // both visible.
        VBox connectionProgressPane = new VBox();
        controller.connectionProgressPane = connectionProgressPane;
        connectionProgressPane.setId("connectionProgressPane");
        connectionProgressPane.setAlignment(Pos.CENTER);
        // With both max sizes lifted and the vgrow set below, the pane can take all leftover
        // height and center its dots and label in it.
        connectionProgressPane.setMaxHeight(Double.MAX_VALUE);
        connectionProgressPane.setMaxWidth(Double.MAX_VALUE);
        connectionProgressPane.setSpacing(10.0);
        LoadingDots loadingIndicator = new LoadingDots();
        loadingIndicator.setPrefHeight(80.0);
        loadingIndicator.setPrefWidth(80.0);
        loadingIndicator.getStyleClass().add("loading-dots");
        connectionProgressPane.getChildren().add(loadingIndicator);
        Label loadingLabel = new Label();
        loadingLabel.setText(resources.getString("leaderboard.loading"));
        // A zero margin on every side, which lays out the same as no margin.
        Insets noMargin = new Insets(0.0);
        VBox.setMargin(loadingLabel,noMargin);
        connectionProgressPane.getChildren().add(loadingLabel);
        // The constraint is read by the surface VBox, which hands this pane any height the content
        // row leaves unused.
        VBox.setVgrow(connectionProgressPane, Priority.ALWAYS);
        surface.getChildren().add(connectionProgressPane);
        leaderboardRoot.setContent(surface);
        setRoot(leaderboardRoot);
        // Last, so initialize finds every injected node and both handlers already in place.
        controller.initialize();
    }
}
