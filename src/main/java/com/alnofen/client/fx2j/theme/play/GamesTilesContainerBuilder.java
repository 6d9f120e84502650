/*
 * Builds a vertically scrolling container for game tiles. build gets a controller, creates a
 * ScrollPane holding an empty FlowPane, and stores both nodes in the controller. It then sets the
 * ScrollPane as root and calls initialize last.
 */
package com.alnofen.client.fx2j.theme.play;

import com.alnofen.client.game.GamesTilesContainerController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.NodeOrientation;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;

public class GamesTilesContainerBuilder implements Fx2jBuilder<GamesTilesContainerController, ScrollPane> {

    private GamesTilesContainerController controller;

    private ScrollPane root;

    @Override
    public GamesTilesContainerController getController() {
        return controller;
    }

    /**
     * Uses the passed controller if there is one, and otherwise creates one through the factory
     * and casts it. With neither available the field is not set, so build has nothing to write
     * into.
     */
    private void setController(GamesTilesContainerController builderProvidedController,
            Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (GamesTilesContainerController) controllerFactory.apply(GamesTilesContainerController.class);
        }
    }

    @Override
    public ScrollPane getRoot() {
        return root;
    }

    private void setRoot(ScrollPane root) {
        this.root = root;
    }

    @Override
    public void build(GamesTilesContainerController builderProvidedController, ScrollPane builderProvidedRoot,
            ResourceBundle resources, Function<Class<?>, Object> builderControllerFactory) {

        setController(builderProvidedController, builderControllerFactory);
        {
            final ScrollPane scrollPane1 = new ScrollPane();
            controller.tiledScrollPane = scrollPane1;
            scrollPane1.setId("tiledScrollPane");
                // Fit-to-width makes the FlowPane match the viewport width, and the horizontal bar
                // is disabled. As a result, tiles wrap into rows and only vertical scrolling
                // occurs.
                scrollPane1.setFitToWidth(true);
                scrollPane1.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
                // A style class that stylesheet rules can use to target the tiles container.
                scrollPane1.getStyleClass().add("game-tiled-container");
            {
                final FlowPane flowPane1 = new FlowPane();
                controller.tiledFlowPane = flowPane1;
                flowPane1.setId("tiledFlowPane");
                // Horizontal and vertical gaps are both 12, so tiles are spaced evenly in both
                // directions.
                flowPane1.setHgap(12.0);
                flowPane1.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
                // A wrap length of 0 only lowers the FlowPane's preferred width. The actual line
                // breaks follow the width the scroll pane assigns it.
                flowPane1.setPrefWrapLength(0.0);
                flowPane1.setVgap(12.0);
                scrollPane1.setContent(flowPane1);
            }
            setRoot(scrollPane1);
        }


        // Runs after both controller fields and the root are set.
        controller.initialize();
    }
}
