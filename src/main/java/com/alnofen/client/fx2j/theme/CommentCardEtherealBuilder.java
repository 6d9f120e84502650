/*
 * Builds the Ethereal comment card in plain Java as a GridPane with two columns and two rows. The
 * author and a right-aligned date sit on the first row, and the wrapped comment text spans the
 * second. The labels are reached only through their ids and style classes, not through controller
 * fields. getRoot gives null until build has run, and each build replaces the root with a new
 * grid.
 */
package com.alnofen.client.fx2j.theme;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

/**
 * Builds the comment card layout for the Ethereal theme; it has no typed controller.
 */
public class CommentCardEtherealBuilder implements Fx2jBuilder<Object, GridPane> {

	private Object controller;
	private GridPane root;

	@Override
	public Object getController() {
		return controller;
	}

	/**
	 * A passed-in controller is kept as is. Otherwise the factory result for Object.class is used,
	 * and with no factory a new plain Object, so getController still returns something without a
	 * factory.
	 */
	private void setController(final Object builderProvidedController, final Function<Class<?>, Object> controllerFactory) {
		if (builderProvidedController != null) {
			this.controller = builderProvidedController;
		} else if (controllerFactory != null) {
			this.controller = controllerFactory.apply(Object.class);
		} else {
			this.controller = new Object();
		}
	}

	@Override
	public GridPane getRoot() {
		return root;
	}

	private void setRoot(final GridPane root) {
		this.root = root;
	}

	@SuppressWarnings("java:S1192")
	@Override
	public void build(final Object builderProvidedController, final GridPane builderProvidedRoot, final ResourceBundle resources, final Function<Class<?>, Object> controllerFactory) {
		setController(builderProvidedController, controllerFactory);
		final GridPane gridPane = new GridPane();
		gridPane.setId("root");
		gridPane.getStyleClass().add("comment-card");

		final ColumnConstraints columnConstraints = new ColumnConstraints();
		columnConstraints.setHgrow(Priority.SOMETIMES);
		columnConstraints.setMinWidth(10);
		gridPane.getColumnConstraints().add(columnConstraints);

		final ColumnConstraints columnConstraints1 = new ColumnConstraints();
		// Column 1 aligns its cells to the right, which keeps the date at the right edge, while
		// column 0 holds the author on the left.
		columnConstraints1.setHalignment(HPos.RIGHT);
		columnConstraints1.setHgrow(Priority.SOMETIMES);
		columnConstraints1.setMinWidth(10);
		gridPane.getColumnConstraints().add(columnConstraints1);

		final RowConstraints rowConstraints = new RowConstraints();
		rowConstraints.setMinHeight(10);
		rowConstraints.setVgrow(Priority.SOMETIMES);
		gridPane.getRowConstraints().add(rowConstraints);

		final RowConstraints rowConstraints1 = new RowConstraints();
		rowConstraints1.setMinHeight(10);
		rowConstraints1.setVgrow(Priority.SOMETIMES);
		gridPane.getRowConstraints().add(rowConstraints1);

		final Label authorLabel = new Label();
		authorLabel.setId("authorLabel");
		authorLabel.getStyleClass().add("player-displayName-label");
		authorLabel.setText("<Player Name>");
		// A margin of zero on every side leaves the author label flush with its cell in row 0,
		// column 0.
		final Insets insets = new Insets(0.0);
		GridPane.setMargin(authorLabel, insets);
		gridPane.getChildren().add(authorLabel);

		final Label dateLabel = new Label();
		dateLabel.setId("dateLabel");
		dateLabel.getStyleClass().add("comment-date-label");
		dateLabel.setText("<Comment Date>");
		GridPane.setColumnIndex(dateLabel, 1);
		gridPane.getChildren().add(dateLabel);

		final Label commentLabel = new Label();
		commentLabel.setId("commentLabel");
		commentLabel.getStyleClass().add("comment-label");
		commentLabel.setText("<Comment>");
		commentLabel.setWrapText(true);
		// Integer.MAX_VALUE is GridPane.REMAINING, so the comment in row 1 spans both columns and
		// wraps within their combined width.
		GridPane.setColumnSpan(commentLabel, Integer.MAX_VALUE);
		GridPane.setRowIndex(commentLabel, 1);
		gridPane.getChildren().add(commentLabel);

		final Insets insets1 = new Insets(0.0);
		// The card's opaque insets are set to zero on all sides.
		gridPane.setOpaqueInsets(insets1);

		setRoot(gridPane);
	}
}
