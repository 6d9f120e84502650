/*
 * Assembles the tutorial screen as a StackPane holding three overlapping layers: a loading
 * indicator, a "none available" message, and the tutorial view. The tutorial view pairs a
 * scrolling overview list with a detail pane. build resolves the controller, creates each node and
 * stores the named ones in controller fields. It builds the detail pane through a nested
 * TutorialDetailBuilder and passes that builder's controller over. It then sets the root and calls
 * initialize. Texts come from the ResourceBundle, so resources must be non-null and hold the
 * tutorial.loading and tutorial.noneAvailable keys, or getString throws.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.tutorial.TutorialController;
import com.alnofen.client.tutorial.TutorialDetailController;
import com.alnofen.client.ui.controls.LoadingDots;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class TutorialBuilder implements Fx2jBuilder<TutorialController, StackPane> {
    private TutorialController controller;
    private StackPane root;

    @Override
    public TutorialController getController() {
        return controller;
    }

    /**
     * A caller-supplied controller wins over the factory. One of the two must be non-null, since
     * build assigns controller fields immediately afterwards.
     */
    private void setController(TutorialController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null)
            this.controller = builderProvidedController;
        else if (controllerFactory != null) {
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

        // <StackPane>
        StackPane rootPane = new StackPane();
        // Storing a node in a controller field gives the controller a handle on it. The id set
        // next also makes the node reachable by CSS id selectors and lookup.
        this.controller.rootPane = rootPane;
        rootPane.setId("rootPane");
        // <VBox>
        VBox loadingSpinner = new VBox();
        this.controller.loadingSpinner = loadingSpinner;
        loadingSpinner.setId("loadingSpinner");
        // <LoadingDots>
        LoadingDots loadingDots = new LoadingDots();
        loadingDots.setPrefHeight(60.0);
        loadingDots.setPrefWidth(60.0);
        loadingDots.getStyleClass().add("loading-dots");
        loadingSpinner.getChildren().add(loadingDots);
        // </LoadingDots>
        // <Label>
        Label loadingLabel = new Label();
        loadingLabel.setText(resources.getString("tutorial.loading"));
        loadingSpinner.getChildren().add(loadingLabel);
        // </Label>
        loadingSpinner.setMaxHeight(100.0);
        loadingSpinner.setMaxWidth(100.0);
        loadingSpinner.setSpacing(10.0);
        // Added first, this layer sits at the bottom of the stack. nothingToShow and then
        // tutorialPane paint over it where they overlap.
        rootPane.getChildren().add(loadingSpinner);
        // </VBox>
        // <VBox>
        VBox nothingToShow = new VBox();
        this.controller.nothingToShow = nothingToShow;
        nothingToShow.setId("nothingToShow");
        // <Label>
        Label nothingLabel = new Label();
        nothingLabel.setText(resources.getString("tutorial.noneAvailable"));
        nothingToShow.getChildren().add(nothingLabel);
        // </Label>
        nothingToShow.setMaxHeight(100.0);
        nothingToShow.setMaxWidth(100.0);
        nothingToShow.setSpacing(10.0);
        rootPane.getChildren().add(nothingToShow);
        // </VBox>
        // <HBox>
        HBox tutorialPane = new HBox();
        this.controller.tutorialPane = tutorialPane;
        tutorialPane.setId("tutorialPane");
        // <ScrollPane>
        ScrollPane scrollPane = new ScrollPane();
        // fitToWidth makes the overview box follow the viewport width, and the horizontal bar is
        // never shown, so the list scrolls only vertically.
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setMinHeight(0.0);
        scrollPane.setMinWidth(0.0);
        // <VBox>
        VBox tutorialOverviewPane = new VBox();
        this.controller.tutorialOverviewPane = tutorialOverviewPane;
        tutorialOverviewPane.setId("tutorialOverviewPane");
        tutorialOverviewPane.setMinHeight(0.0);
        tutorialOverviewPane.setMinWidth(0.0);
        scrollPane.setContent(tutorialOverviewPane);
        // </VBox>
        javafx.scene.layout.HBox.setHgrow(scrollPane, javafx.scene.layout.Priority.NEVER);
        tutorialPane.getChildren().add(scrollPane);
        // </ScrollPane>
        // <Separator>
        Separator separator = new Separator();
        separator.setOrientation(javafx.geometry.Orientation.VERTICAL);
        tutorialPane.getChildren().add(separator);
        // </Separator>
        // <AnchorPane>
        AnchorPane anchorPane = new AnchorPane();
        // <BorderPane>
        TutorialDetailBuilder tutorialDetailBuilder = new TutorialDetailBuilder();
        // Passing nulls for controller and root makes the nested builder take its controller from
        // the same factory, so controllerFactory must be non-null here. The nested build also runs
        // the detail controller's initialize before this method's own initialize.
        tutorialDetailBuilder.build(null, null, resources, controllerFactory);
        BorderPane tutorialDetail = tutorialDetailBuilder.getRoot();
        TutorialDetailController tutorialDetailController = tutorialDetailBuilder.getController();
        this.controller.tutorialDetailController = tutorialDetailController;
        tutorialDetail.setId("tutorialDetail");
        // -1 is Region.USE_COMPUTED_SIZE. It replaces the 200 by 200 preference set inside
        // TutorialDetailBuilder, so the four 0 anchors alone make the detail pane fill the
        // AnchorPane.
        tutorialDetail.setPrefHeight(-1.0);
        tutorialDetail.setPrefWidth(-1.0);
        AnchorPane.setBottomAnchor(tutorialDetail, 0.0);
        AnchorPane.setLeftAnchor(tutorialDetail, 0.0);
        AnchorPane.setRightAnchor(tutorialDetail, 0.0);
        AnchorPane.setTopAnchor(tutorialDetail, 0.0);
        anchorPane.getChildren().add(tutorialDetail);
        // </BorderPane>
        javafx.scene.layout.HBox.setHgrow(anchorPane, javafx.scene.layout.Priority.ALWAYS);
        tutorialPane.getChildren().add(anchorPane);
        // </AnchorPane>
        rootPane.getChildren().add(tutorialPane);
        // </HBox>
        rootPane.setMaxHeight(Double.MAX_VALUE);
        rootPane.setMaxWidth(Double.MAX_VALUE);
        this.setRoot(rootPane);
        // This runs only after every layer and the detail controller are stored, so initialize can
        // use all of them.
        this.controller.initialize();
    }
}
