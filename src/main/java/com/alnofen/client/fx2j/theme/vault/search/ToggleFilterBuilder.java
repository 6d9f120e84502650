/*
 * Builds a toggle filter: a GridPane with a title label in column 0 and a check box in column 1,
 * handed to a ToggleFilterController before its initialize() runs. The controller receives the
 * grid and the check box through setters, and the label through a direct field write. The
 * controller is resolved first, because each later step writes into it.
 */
package com.alnofen.client.fx2j.theme.vault.search;

import com.alnofen.client.query.ToggleFilterController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

public class ToggleFilterBuilder implements Fx2jBuilder<ToggleFilterController, GridPane>
{
	private ToggleFilterController controller;
	private GridPane root;

	@Override
	public ToggleFilterController getController()
	{
		return controller;
	}

	/**
	 * Tries the controller passed in, then the factory, then a new ToggleFilterController, so
	 * build always has a controller to fill.
	 */
	private void setController(final ToggleFilterController builderProvidedController,
			final Function<Class<?>, Object> controllerFactory)
	{
		if (builderProvidedController != null)
		{
			controller = builderProvidedController;
		} else  if (controllerFactory != null)
		{
			controller = (ToggleFilterController) controllerFactory.apply(ToggleFilterController.class);
		} else {
			controller = new ToggleFilterController();
		}
	}

	@Override
	public GridPane getRoot()
	{
		return root;
	}

	private void setRoot(GridPane root)
	{
		this.root = root;
	}

	@Override
	public void build(final ToggleFilterController builderProvidedController, final GridPane builderProvidedRoot,
			final ResourceBundle resources, final Function<Class<?>, Object> controllerFactory)
	{
		setController(builderProvidedController, controllerFactory);
		final GridPane toggleFilter = new GridPane();
		this.controller.setToggleFilter(toggleFilter);
		toggleFilter.setId("toggleFilter");
		final Label title = new Label();
		this.controller.title = title;
		title.setId("title");
		// Only a column is set; the row index defaults to 0, so title and check box share one row.
		GridPane.setColumnIndex(title, 0);
		// Centers the label horizontally within its own column cell.
		GridPane.setHalignment(title, javafx.geometry.HPos.CENTER);
		toggleFilter.getChildren().add(title);
		final CheckBox checkBox = new CheckBox();
		this.controller.setCheckBox(checkBox);
		checkBox.setId("checkBox");
		GridPane.setColumnIndex(checkBox, 1);
		GridPane.setHalignment(checkBox, javafx.geometry.HPos.CENTER);
		toggleFilter.getChildren().add(checkBox);
		toggleFilter.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
		// 15 pixels separate the title column from the check box column.
		toggleFilter.setHgap(15.0);
		toggleFilter.getStyleClass().add("query-filter");
		// Both columns get Hgrow ALWAYS, so any extra width is shared between them instead of
		// going to one side.
		final ColumnConstraints firstColumn = new ColumnConstraints();
		firstColumn.setHgrow(javafx.scene.layout.Priority.ALWAYS);
		toggleFilter.getColumnConstraints().add(firstColumn);
		final ColumnConstraints secondColumn = new ColumnConstraints();
		secondColumn.setHgrow(javafx.scene.layout.Priority.ALWAYS);
		toggleFilter.getColumnConstraints().add(secondColumn);
		setRoot(toggleFilter);
		// Runs after the grid, title and check box are all set on the controller.
		this.controller.initialize();
	}
}
