/*
 * Builds the news feed view in code for a NewsController: a StackPane that layers a scrolling
 * feed, an empty-state label and a loading label over the same area. build resolves the
 * controller, creates each node, stores the ones the controller uses in its fields, and finally
 * publishes the root and calls controller.initialize(). Texts come from the ResourceBundle keys
 * news.empty and loading, and a missing key makes getString throw before initialize runs.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.news.NewsController;
import com.alnofen.client.ui.controls.LoadingDots;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class NewsEtherealBuilder implements Fx2jBuilder<NewsController, StackPane> {

    private NewsController controller;
    private StackPane root;

    @Override
    public NewsController getController() {
        return controller;
    }

    /**
     * A directly passed controller is used first, otherwise the factory is asked for
     * NewsController.class; with neither, controller stays unset and build fails with
     * NullPointerException at the first field assignment.
     */
    private void setController(
            NewsController builderProvidedController,
            Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (NewsController) controllerFactory.apply(NewsController.class);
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
    public void build(
            NewsController builderProvidedController,
            StackPane builderProvidedRoot,
            ResourceBundle resources,
            Function<Class<?>, Object> controllerFactory) {
        this.setController(builderProvidedController, controllerFactory);
        StackPane root = new StackPane();
        controller.newsRoot = root;
        root.setId("newsRoot");
        root.setAlignment(Pos.CENTER);
        // Zero minimum and unbounded maximum sizes let a parent shrink or stretch the root freely,
        // with the ScrollPane absorbing any overflow.
        root.setMaxHeight(Double.POSITIVE_INFINITY);
        root.setMaxWidth(Double.POSITIVE_INFINITY);
        root.setMinHeight(0.0);
        root.setMinWidth(0.0);
        {
            ScrollPane scrollPane = new ScrollPane();
            controller.newsScroll = scrollPane;
            scrollPane.setId("newsScroll");
            // Fitting to width with no horizontal bar makes the feed as wide as the viewport, so
            // content is laid out to that width instead of scrolling sideways.
            scrollPane.setFitToWidth(true);
            scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            scrollPane.setMaxHeight(Double.POSITIVE_INFINITY);
            scrollPane.setMaxWidth(Double.POSITIVE_INFINITY);
            scrollPane.getStyleClass().add("news-scroll");
            {
                VBox vBox = new VBox();
                controller.newsContainer = vBox;
                vBox.setId("newsContainer");
                vBox.setMaxWidth(Double.MAX_VALUE);
                vBox.setSpacing(16.0);
                vBox.getStyleClass().add("news-container");
                // Spacing and padding are all 16 pixels, matching the gaps used by the top row and
                // the tile grid.
                Insets vBoxPadding = new Insets(16.0, 16.0, 16.0, 16.0);
                vBox.setPadding(vBoxPadding);
                {
                    // In the top row, featuredSlot grows to take all width left after
                    // sidebarSlot's preferred width; both slots are created empty.
                    HBox hBox = new HBox();
                    controller.topRow = hBox;
                    hBox.setId("topRow");
                    hBox.setMaxWidth(Double.MAX_VALUE);
                    hBox.setSpacing(16.0);
                    hBox.getStyleClass().add("news-top-row");
                    {
                        StackPane stackPane = new StackPane();
                        controller.featuredSlot = stackPane;
                        stackPane.setId("featuredSlot");
                        stackPane.setMaxWidth(Double.MAX_VALUE);
                        stackPane.getStyleClass().add("news-featured-slot");
                        HBox.setHgrow(stackPane, Priority.ALWAYS);
                        hBox.getChildren().add(stackPane);
                    }
                    {
                        StackPane stackPane = new StackPane();
                        controller.sidebarSlot = stackPane;
                        stackPane.setId("sidebarSlot");
                        stackPane.getStyleClass().add("news-sidebar-slot");
                        hBox.getChildren().add(stackPane);
                    }
                    vBox.getChildren().add(hBox);
                }
                {
                    // Tiles added to this FlowPane wrap into new rows when the width runs out,
                    // spaced 16 pixels both ways.
                    FlowPane flowPane = new FlowPane();
                    controller.tilesContainer = flowPane;
                    flowPane.setId("tilesContainer");
                    flowPane.setHgap(16.0);
                    flowPane.setMaxWidth(Double.MAX_VALUE);
                    flowPane.getStyleClass().add("news-tiles");
                    flowPane.setVgap(16.0);
                    vBox.getChildren().add(flowPane);
                }
                scrollPane.setContent(vBox);
            }
            root.getChildren().add(scrollPane);
        }
        {
            // Later StackPane children are drawn above earlier ones, all centered; no visibility
            // is set on the empty and loading labels here, so all three layers start visible.
            Label label = new Label();
            controller.emptyLabel = label;
            label.setId("emptyLabel");
            label.getStyleClass().add("news-empty");
            label.setText(resources.getString("news.empty"));
            root.getChildren().add(label);
        }
        {
            Label label = new Label();
            controller.loadingIndicator = label;
            label.setId("loadingIndicator");
            // ContentDisplay.TOP puts the LoadingDots graphic above the text, capped at 80 by 80
            // pixels.
            label.setContentDisplay(ContentDisplay.TOP);
            label.setText(resources.getString("loading"));
            {
                LoadingDots loadingDots = new LoadingDots();
                loadingDots.setMaxHeight(80.0);
                loadingDots.setMaxWidth(80.0);
                loadingDots.getStyleClass().add("loading-dots");
                label.setGraphic(loadingDots);
            }
            root.getChildren().add(label);
        }
        // Publishing the root and calling initialize come last, after every controller field has
        // been assigned.
        this.setRoot(root);

        controller.initialize();
    }
}
