/*
 * Builds an achievement tile in plain Java as a GridPane with three columns and three rows, and
 * stores each named node in a field of the AchievementItemController. build chooses the controller
 * first, then creates the grid, its constraints and its children. It then publishes the grid
 * through getRoot and calls the controller's initialize last. getController and getRoot return
 * whatever the latest build call left; on a fresh builder both are null. Every build call creates
 * a new set of nodes rather than reusing earlier ones.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.achievements.AchievementItemController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

/**
 * Builds the achievement item layout and wires its nodes into the {@link AchievementItemController}.
 */
public class AchievementItemBuilder implements Fx2jBuilder<AchievementItemController, GridPane> {

	private AchievementItemController controller;
	private GridPane root;

	@Override
	public AchievementItemController getController() {
		return controller;
	}

	/**
	 * A controller passed in takes precedence over the factory, whose result is cast to
	 * AchievementItemController. When both are null the field keeps its old value, which on a
	 * fresh builder is null, so build then fails with a NullPointerException at its first node
	 * assignment.
	 */
	private void setController(final AchievementItemController builderProvidedController, final Function<Class<?>, Object> controllerFactory) {
		if (builderProvidedController != null) {
			this.controller = builderProvidedController;
		} else if (controllerFactory != null) {
			this.controller = (AchievementItemController) controllerFactory.apply(AchievementItemController.class);
		}
	}

	@Override
	public GridPane getRoot() {
		return root;
	}

	private void setRoot(final GridPane root) {
		this.root = root;
	}

	@SuppressWarnings("java:S3776")
	@Override
	public void build(final AchievementItemController builderProvidedController, final GridPane builderProvidedRoot, final ResourceBundle resources, final Function<Class<?>, Object> controllerFactory) {
		setController(builderProvidedController, controllerFactory);
		final GridPane root = new GridPane();
		this.controller.achievementItemRoot = root;
		root.setId("achievementItemRoot");
		root.setHgap(10);
		// Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so the tile's maximum
		// height and minimum width and height are held to its preferred size. Its width can still
		// stretch up to Double.MAX_VALUE.
		root.setMaxHeight(Double.NEGATIVE_INFINITY);
		root.setMaxWidth(Double.MAX_VALUE);
		root.setMinHeight(Double.NEGATIVE_INFINITY);
		root.setMinWidth(Double.NEGATIVE_INFINITY);
		root.setPrefWidth(400);
		root.getStyleClass().add("tile");
		root.setVgap(10);

		// The three column constraints are added in order and apply to columns 0, 1 and 2. Column
		// 0, which holds the image, never takes spare width.
		final ColumnConstraints columnConstraints = new ColumnConstraints();
		columnConstraints.setHgrow(Priority.NEVER);
		root.getColumnConstraints().add(columnConstraints);

		final ColumnConstraints columnConstraints1 = new ColumnConstraints();
		// Column 1 is the only column with ALWAYS growth, so spare width from the 400 preferred
		// width goes to the name, description and progress bar first.
		columnConstraints1.setHgrow(Priority.ALWAYS);
		columnConstraints1.setMaxWidth(Double.MAX_VALUE);
		columnConstraints1.setMinWidth(10);
		root.getColumnConstraints().add(columnConstraints1);

		final ColumnConstraints columnConstraints2 = new ColumnConstraints();
		columnConstraints2.setHgrow(Priority.SOMETIMES);
		columnConstraints2.setMinWidth(50);
		root.getColumnConstraints().add(columnConstraints2);

		final RowConstraints rowConstraints = new RowConstraints();
		rowConstraints.setMinHeight(10);
		rowConstraints.setVgrow(Priority.SOMETIMES);
		root.getRowConstraints().add(rowConstraints);

		final RowConstraints rowConstraints1 = new RowConstraints();
		rowConstraints1.setMinHeight(10);
		rowConstraints1.setValignment(VPos.TOP);
		// Row 1 is the only row that always grows, so extra height goes to the description row,
		// and content in that row is aligned to its top.
		rowConstraints1.setVgrow(Priority.ALWAYS);
		root.getRowConstraints().add(rowConstraints1);

		final RowConstraints rowConstraints2 = new RowConstraints();
		rowConstraints2.setMinHeight(10);
		rowConstraints2.setVgrow(Priority.SOMETIMES);
		root.getRowConstraints().add(rowConstraints2);

		final Label nameLabel = new Label();
		this.controller.nameLabel = nameLabel;
		nameLabel.setId("nameLabel");
		nameLabel.getStyleClass().add("achievement-title");
		nameLabel.setText("<Name>");
		nameLabel.setWrapText(true);
		// No row index is set, so the name sits in row 0, column 1.
		GridPane.setColumnIndex(nameLabel, 1);
		root.getChildren().add(nameLabel);

		final Label descriptionLabel = new Label();
		this.controller.descriptionLabel = descriptionLabel;
		descriptionLabel.setId("descriptionLabel");
		descriptionLabel.setText("<description>");
		descriptionLabel.setWrapText(true);
		GridPane.setColumnIndex(descriptionLabel, 1);
		// Integer.MAX_VALUE equals GridPane.REMAINING, so the description spans from column 1 to
		// the last column, here columns 1 and 2.
		GridPane.setColumnSpan(descriptionLabel, Integer.MAX_VALUE);
		GridPane.setRowIndex(descriptionLabel, 1);
		root.getChildren().add(descriptionLabel);

		final Label pointsLabel = new Label();
		this.controller.pointsLabel = pointsLabel;
		pointsLabel.setId("pointsLabel");
		pointsLabel.setText("<Points>");
		// The points label starts hidden in column 2, row 0, aligned right, and appears only once
		// something makes it visible.
		pointsLabel.setVisible(false);
		GridPane.setColumnIndex(pointsLabel, 2);
		GridPane.setHalignment(pointsLabel, HPos.RIGHT);
		root.getChildren().add(pointsLabel);

		final ProgressBar progressBar = new ProgressBar();
		this.controller.progressBar = progressBar;
		progressBar.setId("progressBar");
		progressBar.setMaxWidth(Double.MAX_VALUE);
		// Progress runs from 0.0 at the empty end to 1.0 at the full end, so the bar starts empty.
		progressBar.setProgress(0.0);
		GridPane.setColumnIndex(progressBar, 1);
		GridPane.setRowIndex(progressBar, 2);
		root.getChildren().add(progressBar);

		final Label progressLabel = new Label();
		this.controller.progressLabel = progressLabel;
		progressLabel.setId("progressLabel");
		progressLabel.setText("<progress>");
		GridPane.setColumnIndex(progressLabel, 2);
		GridPane.setRowIndex(progressLabel, 2);
		root.getChildren().add(progressLabel);

		final ImageView imageView = new ImageView();
		this.controller.imageView = imageView;
		imageView.setId("imageView");
		// With both fit sizes at 100 and the ratio preserved, the image is scaled to fit inside a
		// 100 by 100 box; for example, a 200 by 100 image shows as 100 by 50.
		imageView.setFitHeight(100);
		imageView.setFitWidth(100);
		imageView.setPickOnBounds(true);
		imageView.setPreserveRatio(true);
		GridPane.setHalignment(imageView, HPos.CENTER);
		// With no indices the image is placed in column 0, row 0, and a REMAINING row span
		// stretches it over all three rows, centred in that area.
		GridPane.setRowSpan(imageView, Integer.MAX_VALUE);
		GridPane.setValignment(imageView, VPos.CENTER);
		root.getChildren().add(imageView);

		setRoot(root);

		// initialize is called only after every node field and the root are set, so it can use any
		// of them.
		this.controller.initialize();
	}
}
