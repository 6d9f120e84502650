/*
 * Builds the Ethereal achievement tile in plain Java as a 3 by 3 GridPane and assigns each node to
 * the matching field of the AchievementItemController. build resolves the controller and creates
 * the grid. It adds column and row constraints, then the name, description, points, progress and
 * image nodes. It then exposes the grid through getRoot and calls the controller's initialize as
 * its final step. Before build has run, getController and getRoot return null. Each call replaces
 * the previous root with a freshly built grid.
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
 * Builds the achievement item layout for the Ethereal theme and wires its nodes into the {@link AchievementItemController}.
 */
public class AchievementItemEtherealBuilder implements Fx2jBuilder<AchievementItemController, GridPane> {

	private AchievementItemController controller;
	private GridPane root;

	@Override
	public AchievementItemController getController() {
		return controller;
	}

	/**
	 * The explicit controller is used when present; otherwise the factory is asked for
	 * AchievementItemController.class and the result is cast. With neither, the field stays as it
	 * was, null for a new builder, and build then throws a NullPointerException at the first node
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
		final GridPane gridPane = new GridPane();
		this.controller.achievementItemRoot = gridPane;
		gridPane.setId("achievementItemRoot");
		gridPane.setHgap(10);
		// NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, which holds the maximum height
		// and the minimum sizes to the preferred size. The maximum width of Double.MAX_VALUE lets
		// the tile widen to fill its parent.
		gridPane.setMaxHeight(Double.NEGATIVE_INFINITY);
		gridPane.setMaxWidth(Double.MAX_VALUE);
		gridPane.setMinHeight(Double.NEGATIVE_INFINITY);
		gridPane.setMinWidth(Double.NEGATIVE_INFINITY);
		gridPane.setPrefWidth(400);
		gridPane.getStyleClass().add("tile");
		gridPane.setVgap(10);

		final ColumnConstraints columnConstraints = new ColumnConstraints();
		// Constraints bind by insertion order to columns 0, 1 and 2. Column 0, which holds the
		// image, keeps its content width and never grows.
		columnConstraints.setHgrow(Priority.NEVER);
		gridPane.getColumnConstraints().add(columnConstraints);

		final ColumnConstraints columnConstraints1 = new ColumnConstraints();
		// Always-grow with an unbounded maximum lets column 1 absorb the spare width. Column 2
		// grows only when needed and is never narrower than 50.
		columnConstraints1.setHgrow(Priority.ALWAYS);
		columnConstraints1.setMaxWidth(Double.MAX_VALUE);
		columnConstraints1.setMinWidth(10);
		gridPane.getColumnConstraints().add(columnConstraints1);

		final ColumnConstraints columnConstraints2 = new ColumnConstraints();
		columnConstraints2.setHgrow(Priority.SOMETIMES);
		columnConstraints2.setMinWidth(50);
		gridPane.getColumnConstraints().add(columnConstraints2);

		final RowConstraints rowConstraints = new RowConstraints();
		rowConstraints.setMinHeight(10);
		rowConstraints.setVgrow(Priority.SOMETIMES);
		gridPane.getRowConstraints().add(rowConstraints);

		final RowConstraints rowConstraints1 = new RowConstraints();
		rowConstraints1.setMinHeight(10);
		rowConstraints1.setValignment(VPos.TOP);
		// As the only row with ALWAYS growth, row 1 takes the extra height, and its cells align to
		// the top so wrapped description text starts at the top.
		rowConstraints1.setVgrow(Priority.ALWAYS);
		gridPane.getRowConstraints().add(rowConstraints1);

		final RowConstraints rowConstraints2 = new RowConstraints();
		rowConstraints2.setMinHeight(10);
		rowConstraints2.setVgrow(Priority.SOMETIMES);
		gridPane.getRowConstraints().add(rowConstraints2);

		final Label nameLabel = new Label();
		this.controller.nameLabel = nameLabel;
		nameLabel.setId("nameLabel");
		nameLabel.getStyleClass().add("achievement-title");
		nameLabel.setText("<Name>");
		nameLabel.setWrapText(true);
		// The name has no row index, so it lands in row 0, column 1, and its text wraps within
		// that column's width.
		GridPane.setColumnIndex(nameLabel, 1);
		gridPane.getChildren().add(nameLabel);

		final Label descriptionLabel = new Label();
		this.controller.descriptionLabel = descriptionLabel;
		descriptionLabel.setId("descriptionLabel");
		descriptionLabel.setText("<description>");
		descriptionLabel.setWrapText(true);
		GridPane.setColumnIndex(descriptionLabel, 1);
		// Integer.MAX_VALUE is GridPane.REMAINING, so the description covers column 1 through the
		// last column, which here means columns 1 and 2.
		GridPane.setColumnSpan(descriptionLabel, Integer.MAX_VALUE);
		GridPane.setRowIndex(descriptionLabel, 1);
		gridPane.getChildren().add(descriptionLabel);

		final Label pointsLabel = new Label();
		this.controller.pointsLabel = pointsLabel;
		pointsLabel.setId("pointsLabel");
		pointsLabel.setText("<Points>");
		// The points label is created invisible in column 2, row 0, aligned right, and stays
		// hidden until something sets it visible.
		pointsLabel.setVisible(false);
		GridPane.setColumnIndex(pointsLabel, 2);
		GridPane.setHalignment(pointsLabel, HPos.RIGHT);
		gridPane.getChildren().add(pointsLabel);

		final ProgressBar progressBar = new ProgressBar();
		this.controller.progressBar = progressBar;
		progressBar.setId("progressBar");
		progressBar.setMaxWidth(Double.MAX_VALUE);
		// A progress of 0.0 shows an empty bar, and 1.0 would show a full one.
		progressBar.setProgress(0.0);
		GridPane.setColumnIndex(progressBar, 1);
		GridPane.setRowIndex(progressBar, 2);
		gridPane.getChildren().add(progressBar);

		final Label progressLabel = new Label();
		this.controller.progressLabel = progressLabel;
		progressLabel.setId("progressLabel");
		progressLabel.setText("<progress>");
		GridPane.setColumnIndex(progressLabel, 2);
		GridPane.setRowIndex(progressLabel, 2);
		gridPane.getChildren().add(progressLabel);

		final ImageView imageView = new ImageView();
		this.controller.imageView = imageView;
		imageView.setId("imageView");
		// The image is scaled to fit a 100 by 100 box while keeping its aspect ratio; for example,
		// a 50 by 200 image renders at 25 by 100.
		imageView.setFitHeight(100);
		imageView.setFitWidth(100);
		// With pick on bounds set, a click anywhere inside the view's rectangle hits it, even on
		// transparent pixels.
		imageView.setPickOnBounds(true);
		imageView.setPreserveRatio(true);
		GridPane.setHalignment(imageView, HPos.CENTER);
		// With no indices set the image sits in column 0, row 0; the REMAINING row span makes it
		// cover rows 0 to 2, and it is centred there.
		GridPane.setRowSpan(imageView, Integer.MAX_VALUE);
		GridPane.setValignment(imageView, VPos.CENTER);
		gridPane.getChildren().add(imageView);

		setRoot(gridPane);

		// initialize runs last, after every node field and the root are assigned, so it can read
		// all of them.
		this.controller.initialize();
	}
}
