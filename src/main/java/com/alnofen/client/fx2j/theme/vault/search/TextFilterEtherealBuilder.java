/*
 * Builds a text filter root: one VBox with the "query-filter" style class, handed to the
 * TextFilterController by setTextBox before the controller is initialized.
 */
package com.alnofen.client.fx2j.theme.vault.search;

import com.alnofen.client.query.TextFilterController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.layout.VBox;

public class TextFilterEtherealBuilder implements Fx2jBuilder<TextFilterController, VBox>
{
	private TextFilterController controller;
	private VBox root;

	@Override
	public TextFilterController getController()
	{
		return controller;
	}

	/**
	 * The controller passed in is used first, then the factory's instance, and finally a new
	 * TextFilterController, so a controller is present whichever arguments are null.
	 */
	private void setController(final TextFilterController builderProvidedController,
			final Function<Class<?>, Object> controllerFactory)
	{
		if (builderProvidedController != null)
		{
			controller = builderProvidedController;
		} else  if (controllerFactory != null)
		{
			controller = (TextFilterController) controllerFactory.apply(TextFilterController.class);
		} else {
			controller = new TextFilterController();
		}
	}

	@Override
	public VBox getRoot()
	{
		return root;
	}

	private void setRoot(VBox root)
	{
		this.root = root;
	}

	@Override
	public void build(final TextFilterController builderProvidedController, final VBox builderProvidedRoot,
			final ResourceBundle resources, final Function<Class<?>, Object> controllerFactory)
	{
		setController(builderProvidedController, controllerFactory);
		final VBox textBox = new VBox();
		// Given to the controller before initialize, which runs last.
		this.controller.setTextBox(textBox);
		textBox.setId("textBox");
		textBox.getStyleClass().add("query-filter");
		setRoot(textBox);
		// Ordering matters: the controller receives its box before this call.
		this.controller.initialize();
	}
}
