/*
 * Builds an empty BorderPane as the rankings root for a RankingsController. build resolves the
 * controller from the argument or the factory, injects the pane into rankingsRoot, stores it as
 * the root, and calls initialize last.
 */
package com.alnofen.client.fx2j.theme.leaderboard;

import com.alnofen.client.leaderboard.RankingsController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.layout.BorderPane;

public class LeaderboardsBuilder implements Fx2jBuilder<RankingsController, BorderPane> {

    private RankingsController controller;
    private BorderPane root;

    public RankingsController getController() {
        return controller;
    }

    /**
     * An explicit controller wins over the factory. If both are null, the field is left unchanged.
     */
    private void setController(RankingsController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (RankingsController) controllerFactory.apply(RankingsController.class);
        }
    }

    public BorderPane getRoot() {
        return root;
    }

    private void setRoot(BorderPane root) {
        this.root = root;
    }

    /**
     * No resource keys are read here, so the bundle is not consulted.
     */
    public void build(RankingsController builderProvidedController, BorderPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        BorderPane rankingsRoot = new BorderPane();
        controller.rankingsRoot = rankingsRoot;
        rankingsRoot.setId("rankingsRoot");

        setRoot(rankingsRoot);
        controller.initialize();
    }
}
