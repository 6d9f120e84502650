/*
 * Builds a replay vault view in code: a VBox container wraps a TabPane with online, live and local
 * replay tabs labelled from the resource bundle. The TabPane and each tab are injected into
 * controller fields as they are made. Unlike a plain layout, both panes are allowed to grow
 * without limit and the TabPane takes all extra height. initialize runs last.
 */
package com.alnofen.client.fx2j.theme.vault;

import com.alnofen.client.vault.ReplayController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ReplayEtherealBuilder implements Fx2jBuilder<ReplayController, VBox> {

    private ReplayController controller;
    private VBox root;

    @Override
    public ReplayController getController() {
        return controller;
    }

    /**
     * The caller's controller has priority; otherwise a ReplayController comes from the factory.
     */
    private void setController(ReplayController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (ReplayController) controllerFactory.apply(ReplayController.class);
        }
    }

    @Override
    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    @Override
    public void build(ReplayController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        VBox container = new VBox();

        TabPane root = new TabPane();
        // controller.root points at the TabPane, whereas getRoot returns the VBox container.
        controller.root = root;

        root.setId("root");

        Tab onlineReplayVaultTab = new Tab();
        controller.onlineReplayVaultTab = onlineReplayVaultTab;

        onlineReplayVaultTab.setId("onlineReplayVaultTab");
        onlineReplayVaultTab.setText(resources.getString("vault.onlineReplays"));

        // Tabs keep creation order: online, live, then local.
        root.getTabs().add(onlineReplayVaultTab);

        Tab liveReplayVaultTab = new Tab();
        controller.liveReplayVaultTab = liveReplayVaultTab;

        liveReplayVaultTab.setId("liveReplayVaultTab");
        liveReplayVaultTab.setText(resources.getString("vault.liveReplays"));

        root.getTabs().add(liveReplayVaultTab);

        Tab localReplayVaultTab = new Tab();
        controller.localReplayVaultTab = localReplayVaultTab;

        localReplayVaultTab.setId("localReplayVaultTab");
        localReplayVaultTab.setText(resources.getString("vault.localReplays"));

        root.getTabs().add(localReplayVaultTab);

        // Double.MAX_VALUE lifts the size cap so the TabPane can grow past its preferred size.
        root.setMaxHeight(Double.MAX_VALUE);
        root.setMaxWidth(Double.MAX_VALUE);

        // Adds the "hidden-tabs" style class; UNAVAILABLE means no tab can be closed.
        root.getStyleClass().add("hidden-tabs");
        root.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // Vgrow ALWAYS hands the container's spare height to the TabPane instead of leaving a gap
        // below it.
        VBox.setVgrow(root, Priority.ALWAYS);

        container.getChildren().add(root);

        container.setMaxHeight(Double.MAX_VALUE);
        container.setMaxWidth(Double.MAX_VALUE);
        // Zero spacing; with only one child it adds no gap either way.
        container.setSpacing(0.0);

        setRoot(container);
        controller.initialize();
    }
}
