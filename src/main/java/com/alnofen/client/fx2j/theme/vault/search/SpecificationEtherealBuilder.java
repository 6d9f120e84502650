/*
 * Builds one query criterion row in code: an HBox holding a property combo box, an operation combo
 * box, an editable value combo box and a date picker. Each node is written into its
 * SpecificationController field, and initialize() is called only after all of them are in place.
 * The controller is resolved before any node is created, because every later step writes into it.
 * Both getters return null until build has run.
 */
package com.alnofen.client.fx2j.theme.vault.search;

import com.alnofen.client.query.SpecificationController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.HBox;

public class SpecificationEtherealBuilder implements Fx2jBuilder<SpecificationController, HBox>
{
	private SpecificationController controller;
	private HBox root;

	@Override
	public SpecificationController getController()
	{
		return controller;
	}

	/**
	 * A controller passed in is used as is. Otherwise the factory supplies one and the result is
	 * cast, which throws ClassCastException on a wrong type. If both are null, the field is left
	 * unassigned.
	 */
	private void setController(final SpecificationController builderProvidedController,
			final Function<Class<?>, Object> controllerFactory)
	{
		if (builderProvidedController != null)
		{
			controller = builderProvidedController;
		} else  if (controllerFactory != null)
		{
			controller = (SpecificationController) controllerFactory.apply(SpecificationController.class);
		} 
	}

	@Override
	public HBox getRoot()
	{
		return root;
	}

	private void setRoot(HBox root)
	{
		this.root = root;
	}

	@Override
	public void build(final SpecificationController builderProvidedController, final HBox builderProvidedRoot,
			final ResourceBundle resources, final Function<Class<?>, Object> controllerFactory)
	{
		setController(builderProvidedController, controllerFactory);
		final HBox specificationRoot = new HBox();
		controller.specificationRoot = specificationRoot;
		specificationRoot.setId("specificationRoot");
		final ComboBox propertyField = new ComboBox();
		controller.propertyField = propertyField;
		propertyField.setId("propertyField");
		propertyField.setMaxHeight(Double.MAX_VALUE);
		specificationRoot.getChildren().add(propertyField);
		final ComboBox operationField = new ComboBox();
		controller.operationField = operationField;
		operationField.setId("operationField");
		// MAX_VALUE height lets the combo box fill the row's height, since an HBox fills child
		// height by default.
		operationField.setMaxHeight(Double.MAX_VALUE);
		operationField.setPrefWidth(150.0);
		specificationRoot.getChildren().add(operationField);
		final ComboBox valueField = new ComboBox();
		controller.valueField = valueField;
		valueField.setId("valueField");
		// Editable so typed values outside the list are accepted; the prompt shows only while the
		// editor is empty.
		valueField.setEditable(true);
		valueField.setMaxHeight(Double.MAX_VALUE);
		valueField.setPrefWidth(300.0);
		// ResourceBundle.getString throws MissingResourceException for an unknown key.
		valueField.setPromptText(resources.getString("query.valueHint"));
		specificationRoot.getChildren().add(valueField);
		final DatePicker datePicker = new DatePicker();
		controller.datePicker = datePicker;
		datePicker.setId("datePicker");
		datePicker.setMaxHeight(Double.MAX_VALUE);
		datePicker.setPrefWidth(300.0);
		specificationRoot.getChildren().add(datePicker);
		// Min and max of Double.NEGATIVE_INFINITY mean Region.USE_PREF_SIZE, so the row never
		// grows or shrinks past its preferred size.
		specificationRoot.setMaxHeight(Double.NEGATIVE_INFINITY);
		specificationRoot.setMaxWidth(Double.NEGATIVE_INFINITY);
		specificationRoot.setMinHeight(Double.NEGATIVE_INFINITY);
		specificationRoot.setMinWidth(Double.NEGATIVE_INFINITY);
		specificationRoot.setSpacing(10.0);
		setRoot(specificationRoot);
		// Last step, so the controller sees every field already set.
		controller.initialize();
	}
}
