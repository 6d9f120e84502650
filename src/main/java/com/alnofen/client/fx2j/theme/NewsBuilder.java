/*
 * Builds the news view in code. A centered StackPane layers a vertically scrolling news area, an
 * empty-state label and a loading indicator. Nine of the nodes are written into NewsController
 * fields for the controller to fill and show. The scrolling area holds a top row with a growing
 * featured slot beside a sidebar slot, then a wrapping pane of tiles. No handlers are attached
 * here; after the root is stored, the controller's initialize method runs with every field set.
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

public class NewsBuilder implements Fx2jBuilder<NewsController,StackPane> {

    /**
     * Holds the controller picked by setController; it is null until build runs.
     */
    private NewsController controller;
    private StackPane root;

    public NewsController getController() { return controller; }

    /**
     * Takes the caller's controller when given, and otherwise asks the factory for a
     * NewsController. With both null, build fails on its first field write, so one of the two is
     * required.
     */
    private void setController(NewsController builderProvidedController, Function<Class<?>,Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (NewsController) controllerFactory.apply(NewsController.class);
        }
    }

    public StackPane getRoot() { return root; }

    private void setRoot(StackPane root) {
        this.root = root;
    }

    public void build(NewsController builderProvidedController, StackPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>,Object> controllerFactory) {
        this.setController(builderProvidedController, controllerFactory);

        final var controller = this.getController();
        final var newsRoot = new StackPane();
        // The assignment crosses packages, so each NewsController field written here must be
        // public.
        controller.newsRoot = newsRoot;
    
        newsRoot.setId("newsRoot");
    
        newsRoot.setAlignment(Pos.CENTER);
        newsRoot.setMaxHeight(Double.POSITIVE_INFINITY);
        newsRoot.setMaxWidth(Double.POSITIVE_INFINITY);
        // Zero minimum sizes let the parent shrink this pane freely, and infinite maximums let it
        // grow to any space offered.
        newsRoot.setMinHeight(0.0);
        newsRoot.setMinWidth(0.0);
    
        final var newsScroll = new ScrollPane();
        controller.newsScroll = newsScroll;
    
        newsScroll.setId("newsScroll");
        // fitToWidth makes the content as wide as the viewport and the horizontal bar never shows,
        // so the news scrolls only vertically and the tiles wrap instead of widening.
        newsScroll.setFitToWidth(true);
        newsScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        newsScroll.setMaxHeight(Double.POSITIVE_INFINITY);
        newsScroll.setMaxWidth(Double.POSITIVE_INFINITY);
    
        newsScroll.getStyleClass().add("news-scroll");
    
        final var newsContainer = new VBox();
        controller.newsContainer = newsContainer;
    
        newsContainer.setId("newsContainer");
        newsContainer.setMaxWidth(Double.MAX_VALUE);
        newsContainer.setSpacing(16.0);
    
        newsContainer.getStyleClass().add("news-container");
    
        // 16 pixels on every side, matching the 16-pixel spacing between the top row and the
        // tiles.
        final var containerPadding = new Insets(16.0, 16.0, 16.0, 16.0);
        newsContainer.setPadding(containerPadding);
    
        final var topRow = new HBox();
        controller.topRow = topRow;
    
        topRow.setId("topRow");
        topRow.setMaxWidth(Double.MAX_VALUE);
        topRow.setSpacing(16.0);
    
        topRow.getStyleClass().add("news-top-row");
    
        final var featuredSlot = new StackPane();
        controller.featuredSlot = featuredSlot;
    
        featuredSlot.setId("featuredSlot");
        featuredSlot.setMaxWidth(Double.MAX_VALUE);
    
        featuredSlot.getStyleClass().add("news-featured-slot");
        // Only the featured slot grows, so it takes all the row width the sidebar slot leaves.
        HBox.setHgrow(featuredSlot, Priority.ALWAYS);
        topRow.getChildren().add(featuredSlot);
    
        final var sidebarSlot = new StackPane();
        controller.sidebarSlot = sidebarSlot;
    
        sidebarSlot.setId("sidebarSlot");
    
        sidebarSlot.getStyleClass().add("news-sidebar-slot");
        topRow.getChildren().add(sidebarSlot);
        newsContainer.getChildren().add(topRow);
    
        final var tilesContainer = new FlowPane();
        controller.tilesContainer = tilesContainer;
    
        tilesContainer.setId("tilesContainer");
        tilesContainer.setHgap(16.0);
        tilesContainer.setMaxWidth(Double.MAX_VALUE);
    
        tilesContainer.getStyleClass().add("news-tiles");
        // Tiles wrap to a new row when width runs out, with 16-pixel gaps both ways. For an
        // 800-pixel viewport the tiles get 800 minus 32 pixels of padding, so 768 pixels per row.
        tilesContainer.setVgap(16.0);
        newsContainer.getChildren().add(tilesContainer);
        newsScroll.setContent(newsContainer);
        newsRoot.getChildren().add(newsScroll);
    
        final var emptyLabel = new Label();
        controller.emptyLabel = emptyLabel;
    
        emptyLabel.setId("emptyLabel");
    
        emptyLabel.getStyleClass().add("news-empty");
        emptyLabel.setText(resources.getString("news.empty"));
        // StackPane paints children in insertion order, so this label draws over the scroll pane
        // and the loading indicator over both, each centered by the root's alignment.
        newsRoot.getChildren().add(emptyLabel);
    
        final var loadingIndicator = new Label();
        controller.loadingIndicator = loadingIndicator;
    
        loadingIndicator.setId("loadingIndicator");
        // TOP places the dots graphic above the loading text.
        loadingIndicator.setContentDisplay(ContentDisplay.TOP);
        loadingIndicator.setText(resources.getString("loading"));
    
        final var loadingDots = new LoadingDots();
    
        // The dots are capped at 80 by 80 pixels so they don't stretch with the label.
        loadingDots.setMaxHeight(80.0);
        loadingDots.setMaxWidth(80.0);
    
        loadingDots.getStyleClass().add("loading-dots");
        loadingIndicator.setGraphic(loadingDots);
        newsRoot.getChildren().add(loadingIndicator);
    
        // The root is stored before initialize, so getRoot returns it even if initialize throws.
        this.setRoot(newsRoot);

        controller.initialize();
    }


}
