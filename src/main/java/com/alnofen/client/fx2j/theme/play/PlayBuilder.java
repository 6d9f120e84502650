/*
 * Builds the play view as a VBox holding a TabPane whose two tabs, custom games and co-op, cannot
 * be closed, and hands each node to a PlayController. build first resolves the controller. It then
 * creates the nodes top-down, writes each one into the matching controller field, attaches the
 * tree, stores the root, and calls initialize last. getController and getRoot return null until
 * build has run.
 */
package com.alnofen.client.fx2j.theme.play;

import com.alnofen.client.play.PlayController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class PlayBuilder implements Fx2jBuilder<PlayController, VBox> {
	private PlayController controller;
	private VBox root;

	public PlayBuilder() {
	}

	@Override
	public PlayController getController() {
		return controller;
	}

	/**
	 * A controller passed in wins over one made by the factory. If both are null the field stays
	 * null, and build fails with a NullPointerException at its first controller field write.
	 */
	private void setController(PlayController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
		if (builderProvidedController != null) {
			controller = builderProvidedController;
		} else if (controllerFactory != null) {
			controller = (PlayController) controllerFactory.apply(PlayController.class);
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
	public void build(PlayController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
		setController(builderProvidedController, controllerFactory);

		final var playRoot1 = new VBox();
		controller.playRoot = playRoot1;

		playRoot1.setId("playRoot");
		playRoot1.setMaxHeight(Double.MAX_VALUE);

		final var playRootTabPane1 = new TabPane();
		controller.playRootTabPane = playRootTabPane1;

		playRootTabPane1.setId("playRootTabPane");
		playRootTabPane1.setMaxHeight(Double.MAX_VALUE);
		playRootTabPane1.setMaxWidth(Double.MAX_VALUE);
		playRootTabPane1.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

		final var tab_customGames = new Tab();
		controller.customGamesTab = tab_customGames;

		tab_customGames.setId("customGamesTab");
		// getString throws MissingResourceException when the bundle lacks the key, so both tab
		// keys must exist in the bundle.
		tab_customGames.setText(resources.getString("play.custom"));
		playRootTabPane1.getTabs().add(tab_customGames);

		final var tab_coopTab = new Tab();
		controller.coopTab = tab_coopTab;

		tab_coopTab.setId("coopTab");
		tab_coopTab.setText(resources.getString("play.coop"));
		playRootTabPane1.getTabs().add(tab_coopTab);
		// Together with the unbounded max height, this lets the tab pane take all spare height of
		// the root VBox.
		VBox.setVgrow(playRootTabPane1, Priority.ALWAYS);
		playRoot1.getChildren().add(playRootTabPane1);
		setRoot(playRoot1);

		// Runs last, so initialize sees every injected node already in the finished tree.
		controller.initialize();
	}
}
