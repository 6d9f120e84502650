/*
 * Builds the title bar counters strip in plain Java as an HBox and stores its live indicator and
 * count labels in fields of the CountersController. Children are added in display order from left
 * to right: the live group, player icon, player count, game icon and game count. getRoot returns
 * the strip once build has run and null before then. initialize is the last step, after every
 * field is filled.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.ui.statusbar.CountersController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * Builds the title bar counters and wires their nodes into the {@link CountersController}.
 */
public class CountersBuilder implements Fx2jBuilder<CountersController, HBox> {

	private CountersController controller;
	private HBox root;

	@Override
	public CountersController getController() {
		return controller;
	}

	/**
	 * A controller passed in wins; otherwise the factory's CountersController is used. If both are
	 * null the field stays null on a new builder, and build fails with a NullPointerException when
	 * it assigns counters.
	 */
	private void setController(final CountersController builderProvidedController, final Function<Class<?>, Object> controllerFactory) {
		if (builderProvidedController != null) {
			this.controller = builderProvidedController;
		} else if (controllerFactory != null) {
			this.controller = (CountersController) controllerFactory.apply(CountersController.class);
		}
	}

	@Override
	public HBox getRoot() {
		return root;
	}

	private void setRoot(final HBox root) {
		this.root = root;
	}

	@SuppressWarnings("java:S1192")
	@Override
	public void build(final CountersController builderProvidedController, final HBox builderProvidedRoot, final ResourceBundle resources, final Function<Class<?>, Object> controllerFactory) {
		setController(builderProvidedController, controllerFactory);
		final HBox counters = new HBox();
		this.controller.counters = counters;
		counters.setId("counters");
		// The strip is aligned to the right, so spare width lies to the left of the counters, with
		// 6 pixels between children.
		counters.setAlignment(Pos.CENTER_RIGHT);
		counters.setOpacity(1.0);
		counters.setSpacing(6.0);
		counters.getStyleClass().add("titlebar-counters");

		// The live button and its text label are grouped in their own HBox, so the two move as one
		// item within the strip.
		final HBox liveContainer = new HBox();
		this.controller.liveContainer = liveContainer;
		liveContainer.setId("liveContainer");
		liveContainer.setAlignment(Pos.CENTER_RIGHT);
		liveContainer.setSpacing(6.0);

		final Button liveButton = new Button();
		this.controller.liveButton = liveButton;
		liveButton.setId("liveButton");
		// Tab navigation skips the button, and mnemonic parsing is off, so an underscore in its
		// text is shown as typed.
		liveButton.setFocusTraversable(false);
		liveButton.setMnemonicParsing(false);
		liveButton.getStyleClass().add("live-indicator");
		// The button starts with both the live-indicator and live-off style classes.
		liveButton.getStyleClass().add("live-off");
		liveContainer.getChildren().add(liveButton);

		final Label liveTextLabel = new Label();
		this.controller.liveTextLabel = liveTextLabel;
		liveTextLabel.setId("liveTextLabel");
		liveTextLabel.getStyleClass().add("live-text");
		liveContainer.getChildren().add(liveTextLabel);
		counters.getChildren().add(liveContainer);

		final Label playerIconLabel = new Label();
		playerIconLabel.getStyleClass().add("counter-icon");
		// The icon label's text is fixed here and has no id or controller field, so it changes
		// only through styling.
		playerIconLabel.setText("\uD83D\uDC64");
		counters.getChildren().add(playerIconLabel);

		// The count label starts with no text, so it shows empty until something sets its text.
		final Label playerCounterLabel = new Label();
		this.controller.playerCounterLabel = playerCounterLabel;
		playerCounterLabel.setId("playerCounterLabel");
		playerCounterLabel.getStyleClass().add("counter");
		counters.getChildren().add(playerCounterLabel);

		final Label gameIconLabel = new Label();
		gameIconLabel.getStyleClass().add("counter-icon");
		gameIconLabel.setText("\uD83C\uDFAE");
		counters.getChildren().add(gameIconLabel);

		final Label gameCounterLabel = new Label();
		this.controller.gameCounterLabel = gameCounterLabel;
		gameCounterLabel.setId("gameCounterLabel");
		gameCounterLabel.getStyleClass().add("counter");
		counters.getChildren().add(gameCounterLabel);

		setRoot(counters);

		// initialize is called after every field and the root are assigned, so it can use all of
		// them.
		this.controller.initialize();
	}
}
