/*
 * Builds a comment card in plain Java as a two-column, two-row GridPane holding author, date and
 * comment labels. No node is handed to the controller, which is only resolved and returned by
 * getController. build must run before getRoot returns the card; until then it returns null.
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
 * Builds the comment card layout; it has no typed controller.
 */
public class CommentCardBuilder implements Fx2jBuilder<Object, GridPane> {

	private Object controller;
	private GridPane root;

	@Override
	public Object getController() {
		return controller;
	}

	/**
	 * The order of preference is the given controller, then the factory asked for Object.class,
	 * then a new plain Object. The controller has no fields of its own for nodes.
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
		// Right alignment on column 1 pushes the date label to the card's right edge; both columns
		// grow only when needed and are at least 10 wide.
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
		// Insets(0.0) sets a margin of zero on every side of the author label, which sits in row
		// 0, column 0 by default.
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
		// GridPane.REMAINING, equal to Integer.MAX_VALUE, makes the comment span both columns of
		// row 1, and its text wraps to that width.
		GridPane.setColumnSpan(commentLabel, Integer.MAX_VALUE);
		GridPane.setRowIndex(commentLabel, 1);
		gridPane.getChildren().add(commentLabel);

		final Insets insets1 = new Insets(0.0);
		// Opaque insets of zero on all sides are set on the card itself.
		gridPane.setOpaqueInsets(insets1);

		setRoot(gridPane);
	}
}
