/*
 * Builds the tutorial screen as a node tree in code and stores each named node in a
 * TutorialController field before calling its initialize method. A StackPane root holds three
 * overlapping children: a loading box, an empty-state box, and a split view whose right side comes
 * from a nested TutorialDetailEtherealBuilder. The controller is fixed first, then nodes are
 * created and wired top-down. getRoot and getController return useful values only after build has
 * run.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.tutorial.TutorialController;
import com.alnofen.client.tutorial.TutorialDetailController;
import com.alnofen.client.ui.controls.LoadingDots;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Orientation;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class TutorialEtherealBuilder implements Fx2jBuilder<TutorialController, StackPane> {
    private TutorialController controller;
    private StackPane root;

    @Override
    public TutorialController getController() {
        return controller;
    }

    /**
     * A controller passed in by the caller wins, and the factory is asked only when none was
     * given. If both are null, the field stays null and build throws at its first controller
     * assignment, so callers must supply one or the other.
     */
    private void setController(TutorialController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (TutorialController) controllerFactory.apply(TutorialController.class);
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
    public void build(TutorialController builderProvidedController, StackPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        StackPane rootPane = new StackPane();
        controller.rootPane = rootPane;
        rootPane.setId("rootPane");
        VBox loadingSpinner = new VBox();
        controller.loadingSpinner = loadingSpinner;
        loadingSpinner.setId("loadingSpinner");
        LoadingDots loadingDots = new LoadingDots();
        loadingDots.setPrefHeight(60.0);
        loadingDots.setPrefWidth(60.0);
        loadingDots.getStyleClass().add("loading-dots");
        loadingSpinner.getChildren().add(loadingDots);
        Label loadingText = new Label();
        // ResourceBundle.getString throws when a key is absent, so a bundle without
        // "tutorial.loading" or "tutorial.noneAvailable" aborts the whole build.
        loadingText.setText(resources.getString("tutorial.loading"));
        loadingSpinner.getChildren().add(loadingText);
        // Capping the box at 100 by 100 stops the StackPane from stretching it to full size, so it
        // stays a small centred block.
        loadingSpinner.setMaxHeight(100.0);
        loadingSpinner.setMaxWidth(100.0);
        loadingSpinner.setSpacing(10.0);
        rootPane.getChildren().add(loadingSpinner);
        VBox nothingToShow = new VBox();
        controller.nothingToShow = nothingToShow;
        nothingToShow.setId("nothingToShow");
        Label noneAvailableLabel = new Label();
        noneAvailableLabel.setText(resources.getString("tutorial.noneAvailable"));
        nothingToShow.getChildren().add(noneAvailableLabel);
        nothingToShow.setMaxHeight(100.0);
        nothingToShow.setMaxWidth(100.0);
        nothingToShow.setSpacing(10.0);
        rootPane.getChildren().add(nothingToShow);
        HBox tutorialPane = new HBox();
        controller.tutorialPane = tutorialPane;
        tutorialPane.setId("tutorialPane");
        ScrollPane tutorialScroll = new ScrollPane();
        tutorialScroll.setFitToWidth(true);
        // The overview list is fitted to the viewport width and has no horizontal bar, so it
        // scrolls only vertically. The zero minimums let the HBox shrink the scroll pane instead
        // of overflowing.
        tutorialScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        tutorialScroll.setMinHeight(0.0);
        tutorialScroll.setMinWidth(0.0);
        VBox tutorialOverviewPane = new VBox();
        controller.tutorialOverviewPane = tutorialOverviewPane;
        tutorialOverviewPane.setId("tutorialOverviewPane");
        tutorialOverviewPane.setMinHeight(0.0);
        tutorialOverviewPane.setMinWidth(0.0);
        tutorialScroll.setContent(tutorialOverviewPane);
        // This column never grows while detailPane is set to ALWAYS, so all extra HBox width goes
        // to the detail side.
        HBox.setHgrow(tutorialScroll, Priority.NEVER);
        tutorialPane.getChildren().add(tutorialScroll);
        Separator separator = new Separator();
        separator.setOrientation(Orientation.VERTICAL);
        tutorialPane.getChildren().add(separator);
        AnchorPane detailPane = new AnchorPane();
        // The nested builder gets a null controller and a null root, so its
        // TutorialDetailController comes from the same controllerFactory and it reads the same
        // resources.
        TutorialDetailEtherealBuilder tutorialDetailBuilder = new TutorialDetailEtherealBuilder();
        tutorialDetailBuilder.build(null, null, resources, controllerFactory);
        BorderPane tutorialDetail = tutorialDetailBuilder.getRoot();
        TutorialDetailController tutorialDetailController = tutorialDetailBuilder.getController();
        controller.tutorialDetailController = tutorialDetailController;
        tutorialDetail.setId("tutorialDetail");
        // -1 is Region.USE_COMPUTED_SIZE. The four zero anchors that follow stretch the detail
        // view to every edge of detailPane.
        tutorialDetail.setPrefHeight(-1.0);
        tutorialDetail.setPrefWidth(-1.0);
        AnchorPane.setBottomAnchor(tutorialDetail, 0.0);
        AnchorPane.setLeftAnchor(tutorialDetail, 0.0);
        AnchorPane.setRightAnchor(tutorialDetail, 0.0);
        AnchorPane.setTopAnchor(tutorialDetail, 0.0);
        detailPane.getChildren().add(tutorialDetail);
        HBox.setHgrow(detailPane, Priority.ALWAYS);
        tutorialPane.getChildren().add(detailPane);
        // No visibility is set here, so all three children overlap, and later children are drawn
        // above earlier ones.
        rootPane.getChildren().add(tutorialPane);
        rootPane.setMaxHeight(Double.MAX_VALUE);
        rootPane.setMaxWidth(Double.MAX_VALUE);
        setRoot(rootPane);
        // This runs last, so initialize sees every field already assigned, including the nested
        // detail controller.
        controller.initialize();
    }
}
