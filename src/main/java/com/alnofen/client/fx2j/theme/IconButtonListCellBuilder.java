/*
 * Builds a single list-cell row in code: an HBox holding a label that takes the spare width,
 * followed by a button whose graphic is a styled Region. The root, label, button and region are
 * injected into the controller, and initialize runs once the root is stored.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.fx.IconButtonListCellController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class IconButtonListCellBuilder implements Fx2jBuilder<IconButtonListCellController, HBox> {

	private IconButtonListCellController controller;
	private HBox root;

	@Override
	public IconButtonListCellController getController() {
		return controller;
	}

	/**
	 * A constructor fallback follows the passed controller and the factory, so after this call
	 * controller is never null.
	 */
	private void setController(IconButtonListCellController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
		if (builderProvidedController != null) {
			this.controller = builderProvidedController;
		} else if (controllerFactory != null) {
			this.controller = (IconButtonListCellController) controllerFactory.apply(IconButtonListCellController.class);
		} else {
			this.controller = new IconButtonListCellController();
		}
	}

	@Override
	public HBox getRoot() {
		return root;
	}

	private void setRoot(HBox root) {
		this.root = root;
	}

	@Override
	public void build(IconButtonListCellController builderProvidedController, HBox builderProvidedRoot, ResourceBundle resources,
					  Function<Class<?>, Object> controllerFactory) {
		setController(builderProvidedController, controllerFactory);

		var root = new HBox();
		this.controller.root = root;
		root.setId("root");
		var label = new Label();
		this.controller.label = label;
		label.setId("label");
		// An unbounded maximum size combined with Hgrow ALWAYS lets the label absorb all extra row
		// width, which pushes the button to the right end.
		label.setMaxHeight(Double.MAX_VALUE);
		label.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(label, Priority.ALWAYS);
		root.getChildren().add(label);
		var iconButton = new Button();
		this.controller.iconButton = iconButton;
		iconButton.setId("iconButton");
		// A Region draws nothing by itself, so the icon's appearance comes entirely from the style
		// rules matching its class and id.
		var iconRegion = new Region();
		this.controller.iconRegion = iconRegion;
		iconRegion.setId("iconRegion");
		iconRegion.getStyleClass().add("icon");
		iconButton.setGraphic(iconRegion);
		root.getChildren().add(iconButton);

		setRoot(root);

		// Runs last so initialize sees every injected node.
		controller.initialize();
	}
}
