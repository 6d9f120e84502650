/*
 * Builds the reviews section in code as a GridPane and wires its nodes and click handlers into a
 * ReviewsController. build first resolves the controller. It then creates each node, stores it in
 * the matching controller field as soon as it exists, and places it by grid row and column. Last,
 * it records the root and calls the controller's initialize. Two nested builders supply the
 * own-review pane and the average-stars row, and their controllers are stored on the parent
 * controller. getRoot and getController return null until build has run.
 */
package com.alnofen.client.fx2j.theme.vault.review;

import com.alnofen.client.vault.review.ReviewController;
import com.alnofen.client.vault.review.ReviewsController;
import com.alnofen.client.vault.review.StarsController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

public class ReviewsEtherealBuilder implements Fx2jBuilder<ReviewsController, GridPane> {
    /**
     * Assigned only through setController; the button handlers created in build read this field
     * when they fire, not when they are created.
     */
    private ReviewsController controller;
    private GridPane root;

    @Override
    public ReviewsController getController() {
        return controller;
    }

    /**
     * A caller-supplied controller takes precedence. Otherwise the factory is asked for
     * ReviewsController.class and the result is cast, which throws ClassCastException if the
     * factory returns another type. With neither, the field keeps its previous value (null on a
     * fresh builder), so build needs one of the two.
     */
    private void setController(ReviewsController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (ReviewsController) controllerFactory.apply(ReviewsController.class);
        }
    }

    @Override
    public GridPane getRoot() {
        return root;
    }

    private void setRoot(GridPane root) {
        this.root = root;
    }

    /**
     * resources must be non-null and hold every key read below, since ResourceBundle.getString
     * throws MissingResourceException for a missing key. Controller fields are filled as each node
     * is created, and initialize runs only at the very end, so it can rely on every injected node
     * and both nested controllers being present.
     */
    @Override
    public void build(ReviewsController builderProvidedController, GridPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        // The root is a 2-column, 5-row grid. Row 0 holds the own-review heading, row 1 the own
        // review plus the create button, and row 2 the reviews title. Row 3 holds the score
        // summary (column 0) and the ratings breakdown (column 1), and row 4 the pagination strip.
        GridPane reviewsRoot = new GridPane();
        this.controller.reviewsRoot = reviewsRoot;

        reviewsRoot.setId("reviewsRoot");
        reviewsRoot.setHgap(20.0);
        reviewsRoot.setMaxHeight(Double.MAX_VALUE);
        reviewsRoot.setMaxWidth(Double.MAX_VALUE);
        reviewsRoot.setMinHeight(0.0);
        reviewsRoot.setMinWidth(0.0);
        reviewsRoot.setVgap(20.0);

        // Column 0 never takes extra width, so it stays at its content's width. Column 1
        // (SOMETIMES, unbounded max) absorbs whatever width is left.
        ColumnConstraints columnConstraints0 = new ColumnConstraints();
        columnConstraints0.setHgrow(Priority.NEVER);
        columnConstraints0.setMinWidth(10.0);
        reviewsRoot.getColumnConstraints().add(columnConstraints0);

        ColumnConstraints columnConstraints1 = new ColumnConstraints();
        columnConstraints1.setHgrow(Priority.SOMETIMES);
        columnConstraints1.setMaxWidth(Double.MAX_VALUE);
        columnConstraints1.setMinWidth(10.0);
        reviewsRoot.getColumnConstraints().add(columnConstraints1);

        // The heading row may shrink to 1 pixel, while the other four rows keep a 10-pixel
        // minimum.
        RowConstraints rowConstraints0 = new RowConstraints();
        rowConstraints0.setMinHeight(1.0);
        rowConstraints0.setVgrow(Priority.SOMETIMES);
        reviewsRoot.getRowConstraints().add(rowConstraints0);

        // Row 1 is the only ALWAYS row. In GridPane, SOMETIMES rows grow only when no ALWAYS row
        // exists, so all spare height goes to the own-review row.
        RowConstraints rowConstraints1 = new RowConstraints();
        rowConstraints1.setMinHeight(10.0);
        rowConstraints1.setVgrow(Priority.ALWAYS);
        reviewsRoot.getRowConstraints().add(rowConstraints1);

        // The title row prefers 30 pixels of height.
        RowConstraints rowConstraints2 = new RowConstraints();
        rowConstraints2.setMinHeight(10.0);
        rowConstraints2.setPrefHeight(30.0);
        rowConstraints2.setVgrow(Priority.SOMETIMES);
        reviewsRoot.getRowConstraints().add(rowConstraints2);

        RowConstraints rowConstraints3 = new RowConstraints();
        rowConstraints3.setMinHeight(10.0);
        rowConstraints3.setVgrow(Priority.SOMETIMES);
        reviewsRoot.getRowConstraints().add(rowConstraints3);

        RowConstraints rowConstraints4 = new RowConstraints();
        rowConstraints4.setMinHeight(10.0);
        rowConstraints4.setVgrow(Priority.SOMETIMES);
        reviewsRoot.getRowConstraints().add(rowConstraints4);

        Label ownReviewLabel = new Label();
        this.controller.ownReviewLabel = ownReviewLabel;

        ownReviewLabel.setId("ownReviewLabel");
        ownReviewLabel.getStyleClass().add("h2");
        ownReviewLabel.setText(resources.getString("reviews.myReview"));
        // Integer.MAX_VALUE is GridPane.REMAINING, so the heading spans every column. With no row
        // or column index set, it sits at row 0, column 0.
        GridPane.setColumnSpan(ownReviewLabel, Integer.MAX_VALUE);
        reviewsRoot.getChildren().add(ownReviewLabel);

        // Wrapper for the own-review pane. Its zero minimum size lets it shrink with row 1 rather
        // than pushing its content's minimum onto the grid.
        AnchorPane anchorPane0 = new AnchorPane();
        anchorPane0.setMaxHeight(Double.MAX_VALUE);
        anchorPane0.setMaxWidth(Double.MAX_VALUE);
        anchorPane0.setMinHeight(0.0);
        anchorPane0.setMinWidth(0.0);

        // The nested builder gets no controller or root, only the shared bundle and factory. Its
        // root and controller are read back after its build returns.
        ReviewEtherealBuilder ownReviewPaneBuilder = new ReviewEtherealBuilder();
        ownReviewPaneBuilder.build(null, null, resources, controllerFactory);
        VBox ownReviewPane = ownReviewPaneBuilder.getRoot();
        ReviewController ownReviewPaneController = ownReviewPaneBuilder.getController();
        this.controller.ownReviewPaneController = ownReviewPaneController;

        ownReviewPane.setId("ownReviewPane");
        // Anchoring all four sides at 0 makes the review pane fill the wrapper exactly.
        AnchorPane.setBottomAnchor(ownReviewPane, 0.0);
        AnchorPane.setLeftAnchor(ownReviewPane, 0.0);
        AnchorPane.setRightAnchor(ownReviewPane, 0.0);
        AnchorPane.setTopAnchor(ownReviewPane, 0.0);
        anchorPane0.getChildren().add(ownReviewPane);

        GridPane.setColumnSpan(anchorPane0, Integer.MAX_VALUE);
        GridPane.setRowIndex(anchorPane0, 1);
        reviewsRoot.getChildren().add(anchorPane0);

        // The button shares row 1 with the anchor pane but sits in column 1, aligned bottom-right,
        // so it overlays the lower right corner of the own-review area. Because it is added after
        // anchorPane0, it is drawn above it.
        Button createReviewButton = new Button();
        this.controller.createReviewButton = createReviewButton;

        createReviewButton.setId("createReviewButton");
        createReviewButton.setGraphicTextGap(10.0);
        createReviewButton.setMnemonicParsing(false);
        createReviewButton.getStyleClass().add("ethereal-detail-button");
        createReviewButton.setText(resources.getString("reviews.create"));

        Region region0 = new Region();

        region0.getStyleClass().add("icon");
        region0.getStyleClass().add("edit-icon");
        createReviewButton.setGraphic(region0);
        // The click is forwarded to the controller with no logic in the view.
        createReviewButton.setOnAction(event -> this.controller.onCreateReviewButtonClicked());
        GridPane.setColumnIndex(createReviewButton, 1);
        GridPane.setHalignment(createReviewButton, HPos.RIGHT);
        GridPane.setRowIndex(createReviewButton, 1);
        GridPane.setValignment(createReviewButton, VPos.BOTTOM);
        reviewsRoot.getChildren().add(createReviewButton);

        // Score summary for column 0 of row 3, stacked top-centred: the score label, then the
        // average stars, then the reviewer count.
        VBox vBox0 = new VBox();
        vBox0.setAlignment(Pos.TOP_CENTER);

        Label scoreLabel = new Label();
        this.controller.scoreLabel = scoreLabel;

        scoreLabel.setId("scoreLabel");
        scoreLabel.setAlignment(Pos.CENTER);
        scoreLabel.setMaxWidth(Double.MAX_VALUE);
        scoreLabel.getStyleClass().add("review-score");
        // Literal text, not taken from the resource bundle.
        scoreLabel.setText("<Score>");
        vBox0.getChildren().add(scoreLabel);

        HBox hBox0 = new HBox();
        hBox0.setAlignment(Pos.CENTER);
        hBox0.getStyleClass().add("medium-stars");

        // Built the same way as the own-review pane: no controller or root is passed in, and the
        // result is read back and stored on the parent controller.
        StarsEtherealBuilder averageStarsBuilder = new StarsEtherealBuilder();
        averageStarsBuilder.build(null, null, resources, controllerFactory);
        HBox averageStars = averageStarsBuilder.getRoot();
        StarsController averageStarsController = averageStarsBuilder.getController();
        this.controller.averageStarsController = averageStarsController;

        averageStars.setId("averageStars");
        hBox0.getChildren().add(averageStars);
        vBox0.getChildren().add(hBox0);

        Label totalReviewsLabel = new Label();
        this.controller.totalReviewsLabel = totalReviewsLabel;

        totalReviewsLabel.setId("totalReviewsLabel");
        totalReviewsLabel.setText(resources.getString("reviews.totalReviewers"));

        Region region1 = new Region();

        region1.getStyleClass().add("icon");
        region1.getStyleClass().add("players-icon");
        totalReviewsLabel.setGraphic(region1);
        vBox0.getChildren().add(totalReviewsLabel);
        GridPane.setRowIndex(vBox0, 3);
        reviewsRoot.getChildren().add(vBox0);

        // Untitled section heading at row 2, column 0. Its unbounded max width lets it stretch
        // across the cell.
        Label label0 = new Label();

        label0.setMaxWidth(Double.MAX_VALUE);
        label0.getStyleClass().add("h2");
        label0.setText(resources.getString("reviews.title"));
        GridPane.setRowIndex(label0, 2);
        reviewsRoot.getChildren().add(label0);

        // Ratings breakdown with 5 rows. Column 0 holds the star-level labels, from five (row 0)
        // down to one (row 4). Column 1 holds the matching bars and is the only column that always
        // takes extra width, never narrower than 50 pixels.
        GridPane ratingsGrid = new GridPane();
        this.controller.ratingsGrid = ratingsGrid;

        ratingsGrid.setId("ratingsGrid");
        ratingsGrid.setHgap(10.0);
        ratingsGrid.setVgap(3.0);

        ColumnConstraints columnConstraints2 = new ColumnConstraints();
        columnConstraints2.setHgrow(Priority.SOMETIMES);
        columnConstraints2.setMinWidth(10.0);
        ratingsGrid.getColumnConstraints().add(columnConstraints2);

        ColumnConstraints columnConstraints3 = new ColumnConstraints();
        columnConstraints3.setHgrow(Priority.ALWAYS);
        columnConstraints3.setMaxWidth(Double.MAX_VALUE);
        columnConstraints3.setMinWidth(50.0);
        ratingsGrid.getColumnConstraints().add(columnConstraints3);

        RowConstraints rowConstraints5 = new RowConstraints();
        rowConstraints5.setMinHeight(10.0);
        rowConstraints5.setVgrow(Priority.SOMETIMES);
        ratingsGrid.getRowConstraints().add(rowConstraints5);

        RowConstraints rowConstraints6 = new RowConstraints();
        rowConstraints6.setMinHeight(10.0);
        rowConstraints6.setVgrow(Priority.SOMETIMES);
        ratingsGrid.getRowConstraints().add(rowConstraints6);

        RowConstraints rowConstraints7 = new RowConstraints();
        rowConstraints7.setMinHeight(10.0);
        rowConstraints7.setVgrow(Priority.SOMETIMES);
        ratingsGrid.getRowConstraints().add(rowConstraints7);

        RowConstraints rowConstraints8 = new RowConstraints();
        rowConstraints8.setMinHeight(10.0);
        rowConstraints8.setVgrow(Priority.SOMETIMES);
        ratingsGrid.getRowConstraints().add(rowConstraints8);

        RowConstraints rowConstraints9 = new RowConstraints();
        rowConstraints9.setMinHeight(10.0);
        rowConstraints9.setVgrow(Priority.SOMETIMES);
        ratingsGrid.getRowConstraints().add(rowConstraints9);

        Label label1 = new Label();

        // No row index is set here, so this label takes row 0, the top of the breakdown.
        label1.setText(resources.getString("reviewScore.five"));

        Region region2 = new Region();

        region2.getStyleClass().add("icon");
        region2.getStyleClass().add("star-icon");
        label1.setGraphic(region2);
        ratingsGrid.getChildren().add(label1);

        Label label2 = new Label();

        // GridPane positions its managed children itself, so the cell chosen by the row index, not
        // these layout coordinates, decides where this label and the three below end up.
        label2.setLayoutX(10.0);
        label2.setLayoutY(15.0);
        label2.setText(resources.getString("reviewScore.four"));

        Region region3 = new Region();

        region3.getStyleClass().add("icon");
        region3.getStyleClass().add("star-icon");
        label2.setGraphic(region3);
        GridPane.setRowIndex(label2, 1);
        ratingsGrid.getChildren().add(label2);

        Label label3 = new Label();

        label3.setLayoutX(10.0);
        label3.setLayoutY(15.0);
        label3.setText(resources.getString("reviewScore.three"));

        Region region4 = new Region();

        region4.getStyleClass().add("icon");
        region4.getStyleClass().add("star-icon");
        label3.setGraphic(region4);
        GridPane.setRowIndex(label3, 2);
        ratingsGrid.getChildren().add(label3);

        Label label4 = new Label();

        label4.setLayoutX(10.0);
        label4.setLayoutY(15.0);
        label4.setText(resources.getString("reviewScore.two"));

        Region region5 = new Region();

        region5.getStyleClass().add("icon");
        region5.getStyleClass().add("star-icon");
        label4.setGraphic(region5);
        GridPane.setRowIndex(label4, 3);
        ratingsGrid.getChildren().add(label4);

        Label label5 = new Label();

        label5.setLayoutX(10.0);
        label5.setLayoutY(15.0);
        label5.setText(resources.getString("reviewScore.one"));

        Region region6 = new Region();

        region6.getStyleClass().add("icon");
        region6.getStyleClass().add("star-icon");
        label5.setGraphic(region6);
        GridPane.setRowIndex(label5, 4);
        ratingsGrid.getChildren().add(label5);

        // Each bar is wrapped in its own HBox, and the HBox is the grid child. The HBox lays the
        // bar out at its preferred width instead of stretching it across the whole cell.
        HBox hBox1 = new HBox();

        Pane fiveStarsBar = new Pane();
        this.controller.fiveStarsBar = fiveStarsBar;

        fiveStarsBar.setId("fiveStarsBar");
        fiveStarsBar.setMaxHeight(Double.MAX_VALUE);
        fiveStarsBar.setPrefHeight(22.0);
        fiveStarsBar.setPrefWidth(317.0);
        // Every bar carries the shared "score-bar" class plus a per-level class ("five" down to
        // "one"), so a stylesheet can style all bars together or each level on its own.
        String fiveStarsBarClass = "score-bar";
        fiveStarsBar.getStyleClass().add(fiveStarsBarClass);
        String fiveStarsRatingClass = "five";
        fiveStarsBar.getStyleClass().add(fiveStarsRatingClass);
        hBox1.getChildren().add(fiveStarsBar);
        GridPane.setColumnIndex(hBox1, 1);
        ratingsGrid.getChildren().add(hBox1);

        HBox hBox2 = new HBox();

        Pane fourStarsBar = new Pane();
        this.controller.fourStarsBar = fourStarsBar;

        fourStarsBar.setId("fourStarsBar");
        fourStarsBar.setPrefHeight(22.0);
        fourStarsBar.setPrefWidth(31.0);
        String fourStarsBarClass = "score-bar";
        fourStarsBar.getStyleClass().add(fourStarsBarClass);
        String fourStarsRatingClass = "four";
        fourStarsBar.getStyleClass().add(fourStarsRatingClass);
        hBox2.getChildren().add(fourStarsBar);
        GridPane.setColumnIndex(hBox2, 1);
        GridPane.setRowIndex(hBox2, 1);
        ratingsGrid.getChildren().add(hBox2);

        HBox hBox3 = new HBox();

        Pane threeStarsBar = new Pane();
        this.controller.threeStarsBar = threeStarsBar;

        threeStarsBar.setId("threeStarsBar");
        threeStarsBar.setPrefHeight(22.0);
        threeStarsBar.setPrefWidth(21.0);
        String threeStarsBarClass = "score-bar";
        threeStarsBar.getStyleClass().add(threeStarsBarClass);
        String threeStarsRatingClass = "three";
        threeStarsBar.getStyleClass().add(threeStarsRatingClass);
        hBox3.getChildren().add(threeStarsBar);
        GridPane.setColumnIndex(hBox3, 1);
        GridPane.setRowIndex(hBox3, 2);
        ratingsGrid.getChildren().add(hBox3);

        HBox hBox4 = new HBox();

        Pane twoStarsBar = new Pane();
        this.controller.twoStarsBar = twoStarsBar;

        twoStarsBar.setId("twoStarsBar");
        twoStarsBar.setPrefHeight(22.0);
        twoStarsBar.setPrefWidth(26.0);
        String twoStarsBarClass = "score-bar";
        twoStarsBar.getStyleClass().add(twoStarsBarClass);
        String twoStarsRatingClass = "two";
        twoStarsBar.getStyleClass().add(twoStarsRatingClass);
        hBox4.getChildren().add(twoStarsBar);
        GridPane.setColumnIndex(hBox4, 1);
        GridPane.setRowIndex(hBox4, 3);
        ratingsGrid.getChildren().add(hBox4);

        HBox hBox5 = new HBox();

        Pane oneStarBar = new Pane();
        this.controller.oneStarBar = oneStarBar;

        oneStarBar.setId("oneStarBar");
        // Unlike the other four bars, this one sets no preferred height.
        oneStarBar.setPrefWidth(100.0);
        String oneStarBarClass = "score-bar";
        oneStarBar.getStyleClass().add(oneStarBarClass);
        String oneStarRatingClass = "one";
        oneStarBar.getStyleClass().add(oneStarRatingClass);
        hBox5.getChildren().add(oneStarBar);
        GridPane.setColumnIndex(hBox5, 1);
        GridPane.setRowIndex(hBox5, 4);
        ratingsGrid.getChildren().add(hBox5);
        // Placed beside the score summary, in column 1 of row 3.
        GridPane.setColumnIndex(ratingsGrid, 1);
        GridPane.setRowIndex(ratingsGrid, 3);
        reviewsRoot.getChildren().add(ratingsGrid);

        // Pagination strip across the full width of row 4: back button, the list of other reviews,
        // then the forward button.
        HBox reviewsPagination = new HBox();
        this.controller.reviewsPagination = reviewsPagination;

        reviewsPagination.setId("reviewsPagination");
        reviewsPagination.setMaxHeight(Double.MAX_VALUE);
        reviewsPagination.setMaxWidth(Double.MAX_VALUE);

        Button pageLeftButton = new Button();
        this.controller.pageLeftButton = pageLeftButton;

        pageLeftButton.setId("pageLeftButton");
        pageLeftButton.setMaxHeight(Double.MAX_VALUE);
        pageLeftButton.setMnemonicParsing(false);

        Region region7 = new Region();

        region7.getStyleClass().add("icon");
        region7.getStyleClass().add("back-icon");
        pageLeftButton.setGraphic(region7);
        pageLeftButton.setOnAction(event -> this.controller.onPageLeftButtonClicked());
        // Both page buttons are set to NEVER and the container to ALWAYS, so all extra width goes
        // to the reviews list. The buttons' unbounded max height lets them stretch to the strip's
        // height.
        HBox.setHgrow(pageLeftButton, Priority.NEVER);
        reviewsPagination.getChildren().add(pageLeftButton);

        VBox otherReviewsContainer = new VBox();
        this.controller.otherReviewsContainer = otherReviewsContainer;

        otherReviewsContainer.setId("otherReviewsContainer");
        otherReviewsContainer.setMaxHeight(Double.MAX_VALUE);
        otherReviewsContainer.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(otherReviewsContainer, Priority.ALWAYS);
        reviewsPagination.getChildren().add(otherReviewsContainer);

        Button pageRightButton = new Button();
        this.controller.pageRightButton = pageRightButton;

        pageRightButton.setId("pageRightButton");
        pageRightButton.setMaxHeight(Double.MAX_VALUE);
        pageRightButton.setMnemonicParsing(false);

        Region region8 = new Region();

        region8.getStyleClass().add("icon");
        region8.getStyleClass().add("forward-icon");
        pageRightButton.setGraphic(region8);
        pageRightButton.setOnAction(event -> this.controller.onPageRightButtonClicked());
        HBox.setHgrow(pageRightButton, Priority.NEVER);
        reviewsPagination.getChildren().add(pageRightButton);
        GridPane.setColumnSpan(reviewsPagination, Integer.MAX_VALUE);
        GridPane.setRowIndex(reviewsPagination, 4);
        reviewsRoot.getChildren().add(reviewsPagination);

        // The root is stored before initialize, so getRoot already returns the finished grid if
        // anything reads it during initialization.
        setRoot(reviewsRoot);
        this.controller.initialize();
    }
}
