/*
 * Builds the reviews section as a JavaFX node tree in code and hands each named node to a
 * ReviewsController through its fields. The build call resolves the controller first. It then
 * fills a two-column, five-row GridPane with a heading, the user's own review (made by a nested
 * ReviewBuilder), a create button and a score summary holding a nested StarsBuilder. A per-score
 * bar grid and a paged strip for other reviews complete the grid. All visible text except the
 * score label comes from the given ResourceBundle. The root is stored and controller.initialize()
 * runs only after every field has been assigned, so initialize sees all injected nodes.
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

/**
 * Holds the controller and root from the last build call; both are null until build runs, so
 * getController and getRoot return null before then.
 */
public class ReviewsBuilder implements Fx2jBuilder<ReviewsController, javafx.scene.layout.GridPane> {

    /**
     * Set once at the start of build. Every node assignment and every button handler reads it, and
     * the handlers read it when the event fires, not when they are created.
     */
    private com.alnofen.client.vault.review.ReviewsController controller;
    /**
     * Assigned only at the end of build, just before initialize, so it is still null while the
     * tree is being assembled.
     */
    private javafx.scene.layout.GridPane root;

    @Override
    public com.alnofen.client.vault.review.ReviewsController getController() {
        return controller;
    }

    /**
     * A controller passed in by the caller wins over the factory. The factory is asked for
     * ReviewsController.class and its result is cast, so a factory returning another type throws
     * ClassCastException. If both arguments are null the field keeps its old value, which is null
     * on a fresh builder. The first controller assignment in build then throws
     * NullPointerException, so callers must supply one of the two.
     */
    private void setController(com.alnofen.client.vault.review.ReviewsController builderProvidedController, java.util.function.Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (ReviewsController) controllerFactory.apply(com.alnofen.client.vault.review.ReviewsController.class);
        }
    }

    @Override
    public javafx.scene.layout.GridPane getRoot() {
        return root;
    }

    private void setRoot(javafx.scene.layout.GridPane root) {
        this.root = root;
    }

    @Override
    public void build(ReviewsController builderProvidedController,
                      GridPane builderProvidedRoot,
                      ResourceBundle resources,
                      Function<Class<?>, Object> controllerFactory) {
        // Must run first, because the very next statements write into the controller's fields.
        setController(builderProvidedController, controllerFactory);
        GridPane reviewsRoot = new GridPane();
        // Nodes reach the controller as soon as they are created, before their properties are set.
        // They are complete only by the time initialize runs at the end.
        controller.reviewsRoot = reviewsRoot;
        {
            reviewsRoot.setId("reviewsRoot");
            // Gaps of 20 pixels lie between the two columns and between the five rows. Minimum
            // sizes of zero and unbounded maximum sizes let the parent shrink or stretch the grid
            // freely.
            reviewsRoot.setHgap(20.0d);
            reviewsRoot.setMaxHeight(Double.MAX_VALUE);
            reviewsRoot.setMaxWidth(Double.MAX_VALUE);
            reviewsRoot.setMinHeight(0.0d);
            reviewsRoot.setMinWidth(0.0d);
            reviewsRoot.setVgap(20.0d);
            {
                // Column 0 never takes extra width, so the title and score summary keep their
                // preferred width. Column 1 grows sometimes and has no maximum, so it absorbs the
                // rest for the ratings grid and the create button.
                ColumnConstraints columnConstraints = new ColumnConstraints();
                columnConstraints.setHgrow(Priority.NEVER);
                columnConstraints.setMinWidth(10.0d);
                reviewsRoot.getColumnConstraints().add(columnConstraints);
            }
            {
                ColumnConstraints columnConstraints = new ColumnConstraints();
                columnConstraints.setHgrow(Priority.SOMETIMES);
                columnConstraints.setMaxWidth(Double.MAX_VALUE);
                columnConstraints.setMinWidth(10.0d);
                reviewsRoot.getColumnConstraints().add(columnConstraints);
            }
            {
                // Row constraints match by position. Rows 0 to 4 hold the heading, the own review,
                // the list title, the score summary and the pagination strip.
                RowConstraints rowConstraints = new RowConstraints();
                rowConstraints.setMinHeight(1.0d);
                rowConstraints.setVgrow(Priority.SOMETIMES);
                reviewsRoot.getRowConstraints().add(rowConstraints);
            }
            {
                RowConstraints rowConstraints = new RowConstraints();
                rowConstraints.setMinHeight(10.0d);
                // Only this row grows ALWAYS, so extra height goes to the own-review pane ahead of
                // the rows that grow SOMETIMES.
                rowConstraints.setVgrow(Priority.ALWAYS);
                reviewsRoot.getRowConstraints().add(rowConstraints);
            }
            {
                RowConstraints rowConstraints = new RowConstraints();
                rowConstraints.setMinHeight(10.0d);
                // The list-title row prefers 30 pixels of height but can still shrink to its 10
                // pixel minimum.
                rowConstraints.setPrefHeight(30.0d);
                rowConstraints.setVgrow(Priority.SOMETIMES);
                reviewsRoot.getRowConstraints().add(rowConstraints);
            }
            {
                RowConstraints rowConstraints = new RowConstraints();
                rowConstraints.setMinHeight(10.0d);
                rowConstraints.setVgrow(Priority.SOMETIMES);
                reviewsRoot.getRowConstraints().add(rowConstraints);
            }
            {
                RowConstraints rowConstraints = new RowConstraints();
                rowConstraints.setMinHeight(10.0d);
                rowConstraints.setVgrow(Priority.SOMETIMES);
                reviewsRoot.getRowConstraints().add(rowConstraints);
            }
            {
                // With no row or column index set, GridPane places this label at row 0, column 0.
                // A span of Integer.MAX_VALUE, the value of GridPane.REMAINING, stretches it
                // across both columns.
                Label label = new Label();
                controller.ownReviewLabel = label;
                label.setId("ownReviewLabel");
                label.getStyleClass().add("h2");
                // ResourceBundle.getString throws MissingResourceException if the key is absent,
                // and that aborts the whole build. The same holds for every other key looked up
                // below.
                label.setText(resources.getString("reviews.myReview"));
                GridPane.setColumnSpan(label, Integer.MAX_VALUE);
                reviewsRoot.getChildren().add(label);
            }
            {
                // The AnchorPane wraps the included review. Setting all four anchors to 0 pins it
                // to the pane's full area, and the pane itself spans both columns of row 1.
                AnchorPane anchorPane = new AnchorPane();
                anchorPane.setMaxHeight(Double.MAX_VALUE);
                anchorPane.setMaxWidth(Double.MAX_VALUE);
                anchorPane.setMinHeight(0.0d);
                anchorPane.setMinWidth(0.0d);
                {
                    // The nested builder gets null for its controller and root and shares this
                    // build's resources and factory. Its root and controller are read back after
                    // its build, and the controller is stored in ownReviewPaneController.
                    ReviewBuilder inclusionBuilder = new ReviewBuilder();
                    inclusionBuilder.build(null, null, resources, controllerFactory);
                    VBox inclusionRoot = inclusionBuilder.getRoot();
                    ReviewController inclusionController = inclusionBuilder.getController();
                    controller.ownReviewPaneController = inclusionController;
                    // The id is set on the included root after the nested build has finished, so
                    // it replaces any id the nested builder may have set.
                    inclusionRoot.setId("ownReviewPane");
                    AnchorPane.setBottomAnchor(inclusionRoot, 0.0);
                    AnchorPane.setLeftAnchor(inclusionRoot, 0.0);
                    AnchorPane.setRightAnchor(inclusionRoot, 0.0);
                    AnchorPane.setTopAnchor(inclusionRoot, 0.0);
                    anchorPane.getChildren().add(inclusionRoot);
                }
                GridPane.setColumnSpan(anchorPane, Integer.MAX_VALUE);
                GridPane.setRowIndex(anchorPane, 1);
                reviewsRoot.getChildren().add(anchorPane);
            }
            {
                // The create button shares row 1 with the own-review pane but sits only in column
                // 1, aligned bottom-right. It is added after the pane, so it is drawn over the
                // pane's lower-right corner rather than getting a row of its own.
                Button button = new Button();
                controller.createReviewButton = button;
                button.setId("createReviewButton");
                button.setGraphicTextGap(10.0d);
                // Mnemonic parsing is off, so an underscore in the bundle text is shown as is
                // instead of marking a keyboard shortcut. The two page buttons below do the same.
                button.setMnemonicParsing(false);
                button.setText(resources.getString("reviews.create"));
                {
                    // The Region has no content of its own. Its look comes entirely from the icon
                    // and edit-icon style classes in whatever stylesheet is applied.
                    Region region = new Region();
                    region.getStyleClass().add("icon");
                    region.getStyleClass().add("edit-icon");
                    button.setGraphic(region);
                }
                button.setOnAction(event -> controller.onCreateReviewButtonClicked());
                GridPane.setColumnIndex(button, 1);
                GridPane.setHalignment(button, HPos.RIGHT);
                GridPane.setRowIndex(button, 1);
                GridPane.setValignment(button, VPos.BOTTOM);
                reviewsRoot.getChildren().add(button);
            }
            {
                // Score summary in row 3 and column 0, which is the default column. It stacks the
                // score label, the average stars and the total-reviewers label, centred at the
                // top.
                VBox vBox = new VBox();
                vBox.setAlignment(Pos.TOP_CENTER);
                {
                    Label label = new Label();
                    controller.scoreLabel = label;
                    label.setId("scoreLabel");
                    label.setAlignment(Pos.CENTER);
                    // An unbounded maximum width lets the VBox stretch the label to its full
                    // width. The centre alignment then centres the text across the whole column.
                    label.setMaxWidth(Double.MAX_VALUE);
                    label.getStyleClass().add("review-score");
                    label.setText("<Score>");
                    vBox.getChildren().add(label);
                }
                {
                    HBox hBox = new HBox();
                    hBox.setAlignment(Pos.CENTER);
                    hBox.getStyleClass().add("medium-stars");
                    {
                        // Uses the same nested-build steps as the own-review pane. The
                        // StarsBuilder root is tagged averageStars and placed inside an HBox that
                        // carries the medium-stars style class.
                        StarsBuilder inclusionBuilder = new StarsBuilder();
                        inclusionBuilder.build(null, null, resources, controllerFactory);
                        HBox inclusionRoot = inclusionBuilder.getRoot();
                        StarsController inclusionController = inclusionBuilder.getController();
                        controller.averageStarsController = inclusionController;
                        inclusionRoot.setId("averageStars");
                        hBox.getChildren().add(inclusionRoot);
                    }
                    vBox.getChildren().add(hBox);
                }
                {
                    Label label = new Label();
                    controller.totalReviewsLabel = label;
                    label.setId("totalReviewsLabel");
                    label.setText(resources.getString("reviews.totalReviewers"));
                    {
                        Region region = new Region();
                        region.getStyleClass().add("icon");
                        region.getStyleClass().add("players-icon");
                        label.setGraphic(region);
                    }
                    vBox.getChildren().add(label);
                }
                GridPane.setRowIndex(vBox, 3);
                reviewsRoot.getChildren().add(vBox);
            }
            {
                // The list title sits in row 2, column 0, even though it is added after the row 3
                // summary. Child order only decides drawing order, while the row index decides
                // placement.
                Label label = new Label();
                label.setMaxWidth(Double.MAX_VALUE);
                label.getStyleClass().add("h2");
                label.setText(resources.getString("reviews.title"));
                GridPane.setRowIndex(label, 2);
                reviewsRoot.getChildren().add(label);
            }
            {
                // Ratings grid with five rows. Column 0 holds one star-icon label per score, from
                // five in row 0 down to one in row 4. Column 1 holds the matching bar in the same
                // row.
                GridPane gridPane = new GridPane();
                controller.ratingsGrid = gridPane;
                gridPane.setId("ratingsGrid");
                gridPane.setHgap(10.0d);
                gridPane.setVgap(3.0d);
                {
                    ColumnConstraints columnConstraints = new ColumnConstraints();
                    columnConstraints.setHgrow(Priority.SOMETIMES);
                    columnConstraints.setMinWidth(10.0d);
                    gridPane.getColumnConstraints().add(columnConstraints);
                }
                {
                    ColumnConstraints columnConstraints = new ColumnConstraints();
                    // The bar column grows ALWAYS with a 50 pixel minimum, so it takes any width
                    // the label column does not need.
                    columnConstraints.setHgrow(Priority.ALWAYS);
                    columnConstraints.setMaxWidth(Double.MAX_VALUE);
                    columnConstraints.setMinWidth(50.0d);
                    gridPane.getColumnConstraints().add(columnConstraints);
                }
                {
                    RowConstraints rowConstraints = new RowConstraints();
                    rowConstraints.setMinHeight(10.0d);
                    rowConstraints.setVgrow(Priority.SOMETIMES);
                    gridPane.getRowConstraints().add(rowConstraints);
                }
                {
                    RowConstraints rowConstraints = new RowConstraints();
                    rowConstraints.setMinHeight(10.0d);
                    rowConstraints.setVgrow(Priority.SOMETIMES);
                    gridPane.getRowConstraints().add(rowConstraints);
                }
                {
                    RowConstraints rowConstraints = new RowConstraints();
                    rowConstraints.setMinHeight(10.0d);
                    rowConstraints.setVgrow(Priority.SOMETIMES);
                    gridPane.getRowConstraints().add(rowConstraints);
                }
                {
                    RowConstraints rowConstraints = new RowConstraints();
                    rowConstraints.setMinHeight(10.0d);
                    rowConstraints.setVgrow(Priority.SOMETIMES);
                    gridPane.getRowConstraints().add(rowConstraints);
                }
                {
                    RowConstraints rowConstraints = new RowConstraints();
                    rowConstraints.setMinHeight(10.0d);
                    rowConstraints.setVgrow(Priority.SOMETIMES);
                    gridPane.getRowConstraints().add(rowConstraints);
                }
                {
                    Label label = new Label();
                    label.setText(resources.getString("reviewScore.five"));
                    {
                        Region region = new Region();
                        region.getStyleClass().add("icon");
                        region.getStyleClass().add("star-icon");
                        label.setGraphic(region);
                    }
                    gridPane.getChildren().add(label);
                }
                {
                    Label label = new Label();
                    label.setLayoutX(10.0d);
                    label.setLayoutY(15.0d);
                    label.setText(resources.getString("reviewScore.four"));
                    {
                        Region region = new Region();
                        region.getStyleClass().add("icon");
                        region.getStyleClass().add("star-icon");
                        label.setGraphic(region);
                    }
                    GridPane.setRowIndex(label, 1);
                    gridPane.getChildren().add(label);
                }
                {
                    Label label = new Label();
                    label.setLayoutX(10.0d);
                    label.setLayoutY(15.0d);
                    label.setText(resources.getString("reviewScore.three"));
                    {
                        Region region = new Region();
                        region.getStyleClass().add("icon");
                        region.getStyleClass().add("star-icon");
                        label.setGraphic(region);
                    }
                    GridPane.setRowIndex(label, 2);
                    gridPane.getChildren().add(label);
                }
                {
                    Label label = new Label();
                    label.setLayoutX(10.0d);
                    label.setLayoutY(15.0d);
                    label.setText(resources.getString("reviewScore.two"));
                    {
                        Region region = new Region();
                        region.getStyleClass().add("icon");
                        region.getStyleClass().add("star-icon");
                        label.setGraphic(region);
                    }
                    GridPane.setRowIndex(label, 3);
                    gridPane.getChildren().add(label);
                }
                {
                    Label label = new Label();
                    label.setLayoutX(10.0d);
                    label.setLayoutY(15.0d);
                    label.setText(resources.getString("reviewScore.one"));
                    {
                        Region region = new Region();
                        region.getStyleClass().add("icon");
                        region.getStyleClass().add("star-icon");
                        label.setGraphic(region);
                    }
                    GridPane.setRowIndex(label, 4);
                    gridPane.getChildren().add(label);
                }
                {
                    // Each bar Pane sits in its own HBox. An HBox without hgrow keeps the pane at
                    // its preferred width, whereas GridPane alone would stretch it to the cell.
                    // The pane itself reaches the controller through the matching field.
                    HBox hBox = new HBox();
                    {
                        Pane pane = new Pane();
                        controller.fiveStarsBar = pane;
                        pane.setId("fiveStarsBar");
                        pane.setMaxHeight(Double.MAX_VALUE);
                        pane.setPrefHeight(22.0d);
                        pane.setPrefWidth(317.0d);
                        {
                            // Every bar carries score-bar plus a class naming its score, here
                            // five, so a stylesheet can style all bars together or each one
                            // separately.
                            String styleClass = "score-bar";
                            pane.getStyleClass().add(styleClass);
                        }
                        {
                            String styleClass = "five";
                            pane.getStyleClass().add(styleClass);
                        }
                        hBox.getChildren().add(pane);
                    }
                    GridPane.setColumnIndex(hBox, 1);
                    gridPane.getChildren().add(hBox);
                }
                {
                    HBox hBox = new HBox();
                    {
                        Pane pane = new Pane();
                        controller.fourStarsBar = pane;
                        pane.setId("fourStarsBar");
                        pane.setPrefHeight(22.0d);
                        pane.setPrefWidth(31.0d);
                        {
                            String styleClass = "score-bar";
                            pane.getStyleClass().add(styleClass);
                        }
                        {
                            String styleClass = "four";
                            pane.getStyleClass().add(styleClass);
                        }
                        hBox.getChildren().add(pane);
                    }
                    GridPane.setColumnIndex(hBox, 1);
                    GridPane.setRowIndex(hBox, 1);
                    gridPane.getChildren().add(hBox);
                }
                {
                    HBox hBox = new HBox();
                    {
                        Pane pane = new Pane();
                        controller.threeStarsBar = pane;
                        pane.setId("threeStarsBar");
                        pane.setPrefHeight(22.0d);
                        pane.setPrefWidth(21.0d);
                        {
                            String styleClass = "score-bar";
                            pane.getStyleClass().add(styleClass);
                        }
                        {
                            String styleClass = "three";
                            pane.getStyleClass().add(styleClass);
                        }
                        hBox.getChildren().add(pane);
                    }
                    GridPane.setColumnIndex(hBox, 1);
                    GridPane.setRowIndex(hBox, 2);
                    gridPane.getChildren().add(hBox);
                }
                {
                    HBox hBox = new HBox();
                    {
                        Pane pane = new Pane();
                        controller.twoStarsBar = pane;
                        pane.setId("twoStarsBar");
                        pane.setPrefHeight(22.0d);
                        pane.setPrefWidth(26.0d);
                        {
                            String styleClass = "score-bar";
                            pane.getStyleClass().add(styleClass);
                        }
                        {
                            String styleClass = "two";
                            pane.getStyleClass().add(styleClass);
                        }
                        hBox.getChildren().add(pane);
                    }
                    GridPane.setColumnIndex(hBox, 1);
                    GridPane.setRowIndex(hBox, 3);
                    gridPane.getChildren().add(hBox);
                }
                {
                    HBox hBox = new HBox();
                    {
                        Pane pane = new Pane();
                        controller.oneStarBar = pane;
                        pane.setId("oneStarBar");
                        pane.setPrefWidth(100.0d);
                        {
                            String styleClass = "score-bar";
                            pane.getStyleClass().add(styleClass);
                        }
                        {
                            String styleClass = "one";
                            pane.getStyleClass().add(styleClass);
                        }
                        hBox.getChildren().add(pane);
                    }
                    GridPane.setColumnIndex(hBox, 1);
                    GridPane.setRowIndex(hBox, 4);
                    gridPane.getChildren().add(hBox);
                }
                // The ratings grid takes column 1 of row 3, beside the score summary in column 0.
                GridPane.setColumnIndex(gridPane, 1);
                GridPane.setRowIndex(gridPane, 3);
                reviewsRoot.getChildren().add(gridPane);
            }
            {
                // Pagination strip across both columns of row 4. It holds a back button, the
                // container for other reviews and a forward button, in that order.
                HBox hBox = new HBox();
                controller.reviewsPagination = hBox;
                hBox.setId("reviewsPagination");
                hBox.setMaxHeight(Double.MAX_VALUE);
                hBox.setMaxWidth(Double.MAX_VALUE);
                {
                    Button button = new Button();
                    controller.pageLeftButton = button;
                    button.setId("pageLeftButton");
                    // An unbounded maximum height lets the HBox stretch the button to the strip's
                    // full height.
                    button.setMaxHeight(Double.MAX_VALUE);
                    button.setMnemonicParsing(false);
                    {
                        Region region = new Region();
                        region.getStyleClass().add("icon");
                        region.getStyleClass().add("back-icon");
                        button.setGraphic(region);
                    }
                    button.setOnAction(event -> controller.onPageLeftButtonClicked());
                    HBox.setHgrow(button, Priority.NEVER);
                    hBox.getChildren().add(button);
                }
                {
                    VBox vBox = new VBox();
                    // Created empty and reachable elsewhere only through otherReviewsContainer.
                    // Its hgrow of ALWAYS, against NEVER on both buttons, gives it all extra width
                    // and keeps the buttons at their preferred width at the two ends.
                    controller.otherReviewsContainer = vBox;
                    vBox.setId("otherReviewsContainer");
                    vBox.setMaxHeight(Double.MAX_VALUE);
                    vBox.setMaxWidth(Double.MAX_VALUE);
                    HBox.setHgrow(vBox, Priority.ALWAYS);
                    hBox.getChildren().add(vBox);
                }
                {
                    Button button = new Button();
                    controller.pageRightButton = button;
                    button.setId("pageRightButton");
                    button.setMaxHeight(Double.MAX_VALUE);
                    button.setMnemonicParsing(false);
                    {
                        Region region = new Region();
                        region.getStyleClass().add("icon");
                        region.getStyleClass().add("forward-icon");
                        button.setGraphic(region);
                    }
                    button.setOnAction(event -> controller.onPageRightButtonClicked());
                    HBox.setHgrow(button, Priority.NEVER);
                    hBox.getChildren().add(button);
                }
                GridPane.setColumnSpan(hBox, Integer.MAX_VALUE);
                GridPane.setRowIndex(hBox, 4);
                reviewsRoot.getChildren().add(hBox);
            }
        }
        // The root is stored first, then initialize runs last, after every controller field has
        // been assigned, including the two nested controllers. An exception from initialize
        // propagates out of build with the root already set.
        setRoot(reviewsRoot);
        controller.initialize();
    }
}
