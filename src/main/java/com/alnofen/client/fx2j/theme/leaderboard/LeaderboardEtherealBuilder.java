/*
 * Builds the leaderboard tab's scene graph in code: a Tab whose content is a VBox holding a
 * two-column content row and a loading pane. build first resolves the controller. It then creates
 * each node, writes the ones the controller works with into its fields, wires the division picker
 * and the search field to controller callbacks, and attaches everything under the tab. Label texts
 * and axis titles come from the given ResourceBundle. The tab is stored as the root, and
 * controller.initialize() runs last, once every injected field is set.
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
 * Fx2jBuilder producing a Tab for a LeaderboardController; both controller and root stay null
 * until build has run.
 */
public class LeaderboardEtherealBuilder implements Fx2jBuilder<LeaderboardController, Tab> {

    private LeaderboardController controller;
    private Tab root;

    /**
     * Returns the controller that build resolved, or null if build has not run.
     */
    public LeaderboardController getController() {
        return controller;
    }

    /**
     * A controller passed in takes priority; otherwise the factory is asked for a
     * LeaderboardController and its result is cast. If both are null, the field keeps its previous
     * value, so on a fresh builder build fails at the first write into a controller field.
     */
    private void setController(LeaderboardController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (LeaderboardController) controllerFactory.apply(LeaderboardController.class);
        }
    }

    public Tab getRoot() {
        return root;
    }

    private void setRoot(Tab root) {
        this.root = root;
    }

    /**
     * resources must be non-null and hold every key read below; ResourceBundle.getString throws
     * MissingResourceException for an absent key.
     */
    public void build(LeaderboardController builderProvidedController, Tab builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        Tab leaderboardRoot = new Tab();
        // Nodes reach the controller by direct assignment into its fields, so each field must be
        // reachable from this package.
        controller.leaderboardRoot = leaderboardRoot;
        leaderboardRoot.setId("leaderboardRoot");

        // Stacks the content row above the loading pane; both stay children for the life of the
        // tab.
        VBox surfaceBox = new VBox();
        surfaceBox.getStyleClass().add("play-surface");

        HBox contentPane = new HBox();
        controller.contentPane = contentPane;
        contentPane.setId("contentPane");
        contentPane.setSpacing(20.0);

        // Its 600 preferred width matches the 600 maximum width of the sub-division tab pane added
        // at the bottom of this column.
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
        // Insets take top, right, bottom, left, so this leaves 20 px only below the date line.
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
        majorDivisionPicker.setPromptText("Tiers");
        majorDivisionPicker.getStyleClass().add("division-selector");
        // The lambda reads the controller field when the event fires, so a tier selection calls
        // onMajorDivisionPicked on the controller held at that moment.
        majorDivisionPicker.setOnAction((event -> controller.onMajorDivisionPicked()));
        box.getChildren().add(majorDivisionPicker);

        // The spacer absorbs all free width in the row, which pushes searchBox against the right
        // edge with the picker on the left.
        Pane spacer = new Pane();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        box.getChildren().add(spacer);

        HBox searchBox = new HBox();

        // The label has no text and carries only the icon; ContentDisplay.RIGHT places the graphic
        // to the right of the empty text.
        Label searchIconLabel = new Label();
        searchIconLabel.setContentDisplay(ContentDisplay.RIGHT);
        searchIconLabel.setGraphicTextGap(10.0);
        searchIconLabel.setMaxWidth(Double.MAX_VALUE);

        Region searchIcon = new Region();
        searchIcon.getStyleClass().add("icon");
        searchIcon.getStyleClass().add("search-icon");
        searchIconLabel.setGraphic(searchIcon);
        searchBox.getChildren().add(searchIconLabel);

        TextField searchTextField = new TextField();
        controller.searchTextField = searchTextField;
        searchTextField.setId("searchTextField");
        searchTextField.setMaxWidth(Double.MAX_VALUE);
        searchTextField.setMinWidth(120.0);
        searchTextField.setPrefWidth(130.0);
        searchTextField.setPromptText(resources.getString("leaderboard.searchPrompt"));
        searchTextField.getStyleClass().add("search");
        // A TextField fires its action on Enter, so the search runs only when Enter is pressed,
        // not on each keystroke.
        searchTextField.setOnAction((event -> controller.processSearchInput()));
        searchBox.getChildren().add(searchTextField);

        searchBox.setAlignment(Pos.CENTER_LEFT);
        searchBox.setSpacing(10.0);
        box.getChildren().add(searchBox);

        leftColumn.getChildren().add(box);

        TabPane subDivisionTabPane = new TabPane();
        controller.subDivisionTabPane = subDivisionTabPane;
        subDivisionTabPane.setId("subDivisionTabPane");
        subDivisionTabPane.setMaxWidth(600.0);
        subDivisionTabPane.setMinWidth(400.0);
        // A preferred height far beyond any screen makes the VBox give this tab pane all of the
        // column's remaining height.
        subDivisionTabPane.setPrefHeight(10000.0);
        subDivisionTabPane.getStyleClass().add("ethereal-tabs");
        // Sub-division tabs get no close buttons, so the user cannot remove them.
        subDivisionTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        leftColumn.getChildren().add(subDivisionTabPane);

        Insets leftColumnPadding = new Insets(10.0, 0.0, 0.0, 0.0);
        leftColumn.setPadding(leftColumnPadding);
        contentPane.getChildren().add(leftColumn);

        VBox rightColumn = new VBox();
        rightColumn.setAlignment(Pos.CENTER_LEFT);
        // The 40 px spacing separates the score row from the chart card below it.
        rightColumn.setSpacing(40.0);

        HBox scoreRow = new HBox();

        VBox scoreBox = new VBox();

        StackPane scoreStack = new StackPane();

        Group scoreGroup = new Group();

        // Circle and arc share the centre (50, 50) and radius 80, so the arc traces the circle's
        // outline. The group spans -30 to 130, which is 160 px, and scoreStack's 180 px minimum
        // width leaves 10 px on each side.
        Circle scoreCircle = new Circle();
        scoreCircle.setCenterX(50.0);
        scoreCircle.setCenterY(50.0);
        scoreCircle.setRadius(80.0);
        scoreCircle.getStyleClass().add("score-circle");
        scoreGroup.getChildren().add(scoreCircle);

        Arc scoreArc = new Arc();
        controller.scoreArc = scoreArc;
        scoreArc.setId("scoreArc");
        scoreArc.setCenterX(50.0);
        scoreArc.setCenterY(50.0);
        // The arc starts with zero length. Its start angle of 90 degrees is the top of the circle,
        // and a positive length sweeps counterclockwise from there.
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
        // Added after the group, so this label is drawn over the circle; StackPane centres it by
        // default.
        playerScoreLabel.setText("/");
        scoreStack.getChildren().add(playerScoreLabel);

        scoreStack.setMinWidth(180.0);
        scoreBox.getChildren().add(scoreStack);

        Label scoreLabel = new Label();
        controller.scoreLabel = scoreLabel;
        scoreLabel.setId("scoreLabel");
        scoreLabel.getStyleClass().add("heading");
        scoreLabel.setText(resources.getString("leaderboard.score"));
        scoreBox.getChildren().add(scoreLabel);

        // Bottom alignment here and in playerDivisionBox keeps the two headings level at the
        // bottom of the shared row.
        scoreBox.setAlignment(Pos.BOTTOM_CENTER);
        scoreBox.setSpacing(20.0);
        scoreRow.getChildren().add(scoreBox);

        // Grows to push the division box to the right edge, and its 20 px minimum keeps a gap when
        // the row is narrow.
        Pane scoreSpacer = new Pane();
        scoreSpacer.setMinWidth(20.0);
        HBox.setHgrow(scoreSpacer, Priority.ALWAYS);
        scoreRow.getChildren().add(scoreSpacer);

        VBox playerDivisionBox = new VBox();

        AnchorPane placementPane = new AnchorPane();

        ImageView playerDivisionImageView = new ImageView();
        controller.playerDivisionImageView = playerDivisionImageView;
        playerDivisionImageView.setId("playerDivisionImageView");
        // The image is scaled to fit inside a 400 x 200 box with its ratio kept. An 800 x 300
        // image scales by min(400/800, 200/300) = 0.5 and shows at 400 x 150.
        playerDivisionImageView.setFitHeight(200.0);
        playerDivisionImageView.setFitWidth(400.0);
        // Mouse hits count anywhere inside the view's bounds, including transparent pixels.
        playerDivisionImageView.setPickOnBounds(true);
        playerDivisionImageView.setPreserveRatio(true);
        placementPane.getChildren().add(playerDivisionImageView);

        Label placementLabel = new Label();
        controller.placementLabel = placementLabel;
        placementLabel.setId("placementLabel");
        placementLabel.setMaxWidth(380.0);
        placementLabel.getStyleClass().add("heading");
        placementLabel.setText(resources.getString("leaderboard.noEntry"));
        placementLabel.setWrapText(true);

        // Only a bottom anchor is set, so the label sits 60 px above the pane's bottom edge at x =
        // 0 and overlaps the image.
        AnchorPane.setBottomAnchor(placementLabel, 60.0);
        placementPane.getChildren().add(placementLabel);

        playerDivisionBox.getChildren().add(placementPane);

        Label playerDivisionNameLabel = new Label();
        controller.playerDivisionNameLabel = playerDivisionNameLabel;
        playerDivisionNameLabel.setId("playerDivisionNameLabel");
        playerDivisionNameLabel.setAlignment(Pos.CENTER);
        playerDivisionNameLabel.setMaxWidth(380.0);
        playerDivisionNameLabel.getStyleClass().add("heading");
        playerDivisionNameLabel.setText(resources.getString("leaderboard.divisionName"));
        // The label starts hidden. Being invisible but still managed, it keeps its space in the
        // VBox.
        playerDivisionNameLabel.setVisible(false);
        playerDivisionNameLabel.setWrapText(true);

        playerDivisionBox.getChildren().add(playerDivisionNameLabel);

        playerDivisionBox.setAlignment(Pos.BOTTOM_CENTER);
        playerDivisionBox.setSpacing(20.0);
        scoreRow.getChildren().add(playerDivisionBox);

        // 10 px on top and 80 px on the left and right sides.
        Insets scoreRowPadding = new Insets(10.0, 80.0, 0.0, 80.0);
        scoreRow.setPadding(scoreRowPadding);
        rightColumn.getChildren().add(scoreRow);

        AnchorPane chartPane = new AnchorPane();

        CategoryAxis xAxis = new CategoryAxis();
        controller.xAxis = xAxis;
        xAxis.setId("xAxis");
        // Turning off animation on both axes and on the chart makes data changes redraw at once.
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

        // Category x axis against numeric y axis; the raw BarChart type leaves the series element
        // types unchecked.
        BarChart ratingDistributionChart = new BarChart(xAxis, yAxis);
        controller.ratingDistributionChart = ratingDistributionChart;
        ratingDistributionChart.setId("ratingDistributionChart");
        ratingDistributionChart.setAnimated(false);
        // Leaves 4 px between adjacent category bars.
        ratingDistributionChart.setCategoryGap(4.0);
        ratingDistributionChart.setLegendVisible(false);
        ratingDistributionChart.setPrefHeight(300.0);
        ratingDistributionChart.setPrefWidth(878.0);
        ratingDistributionChart.getStyleClass().add("leaderboardChart");
        ratingDistributionChart.setTitle(resources.getString("leaderboard.playerDistribution"));

        // Anchoring all four sides at zero makes the chart fill chartPane inside its padding and
        // follow its size.
        AnchorPane.setBottomAnchor(ratingDistributionChart, 0.0);
        AnchorPane.setLeftAnchor(ratingDistributionChart, 0.0);
        AnchorPane.setRightAnchor(ratingDistributionChart, 0.0);
        AnchorPane.setTopAnchor(ratingDistributionChart, 0.0);
        chartPane.getChildren().add(ratingDistributionChart);

        // 898 = the chart's 878 preferred width + 10 px left padding + 10 px right padding.
        chartPane.setMaxWidth(898.0);
        chartPane.getStyleClass().add("player-card");

        Insets chartCardPadding = new Insets(10.0, 10.0, 10.0, 10.0);
        chartPane.setPadding(chartCardPadding);
        rightColumn.getChildren().add(chartPane);
        contentPane.getChildren().add(rightColumn);

        // 30 px on top and 20 px on the other sides.
        Insets contentPadding = new Insets(30.0, 20.0, 20.0, 20.0);
        contentPane.setPadding(contentPadding);
        surfaceBox.getChildren().add(contentPane);

        // Unbounded maximum sizes let the loading pane stretch to whatever space surfaceBox
        // assigns it.
        VBox connectionProgressPane = new VBox();
        controller.connectionProgressPane = connectionProgressPane;
        connectionProgressPane.setId("connectionProgressPane");
        connectionProgressPane.setAlignment(Pos.CENTER);
        connectionProgressPane.setMaxHeight(Double.MAX_VALUE);
        connectionProgressPane.setMaxWidth(Double.MAX_VALUE);
        connectionProgressPane.setSpacing(10.0);

        LoadingDots loadingDots = new LoadingDots();
        loadingDots.setPrefHeight(80.0);
        loadingDots.setPrefWidth(80.0);
        loadingDots.getStyleClass().add("loading-dots");
        connectionProgressPane.getChildren().add(loadingDots);

        Label loadingLabel = new Label();
        loadingLabel.setText(resources.getString("leaderboard.loading"));
        Insets zeroMargin = new Insets(0.0);
        VBox.setMargin(loadingLabel, zeroMargin);
        connectionProgressPane.getChildren().add(loadingLabel);

        // With ALWAYS, the loading pane takes the spare height of surfaceBox below the content
        // row.
        VBox.setVgrow(connectionProgressPane, Priority.ALWAYS);
        surfaceBox.getChildren().add(connectionProgressPane);
        leaderboardRoot.setContent(surfaceBox);

        // The root is stored and the controller initialised only after every injected node exists
        // and is attached.
        setRoot(leaderboardRoot);
        controller.initialize();
    }
}
