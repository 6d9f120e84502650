/*
 * Builds the mod upload dialog in code as one VBox root holding four stacked panes: an info and
 * confirm form, a parse progress pane, an upload progress pane and an upload complete pane. Each
 * named node is stored into a matching controller field, and each button handler calls a
 * controller method. build first resolves the controller, because every field assignment and
 * handler depends on it. It then creates the nodes top to bottom, stores the root and calls
 * controller.initialize() last. Nothing here shows or hides the panes, so all four are added as
 * children of the root.
 */
package com.alnofen.client.fx2j.theme.vault.mod;

import com.alnofen.client.mod.ModUploadController;
import com.alnofen.client.ui.controls.LoadingDots;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

/**
 * Keeps the controller and root from the last build call, so both getters return null until build
 * has run.
 */
public class ModUploadEtherealBuilder implements Fx2jBuilder<ModUploadController, VBox> {
	/**
	 * Assigned only through setController; build dereferences it right after resolving it, so
	 * either the caller or the factory must supply a controller.
	 */
	private ModUploadController controller;

	@Override
	public ModUploadController getController() {
		return controller;
	}

	/**
	 * A controller passed in by the caller wins, and the factory is asked only when none is given;
	 * its result is cast to ModUploadController. If both arguments are null, the field keeps
	 * whatever value it already held.
	 */
	private void setController(ModUploadController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
		if (builderProvidedController != null) {
			controller = builderProvidedController;
		} else if (controllerFactory != null) {
			controller = (ModUploadController) controllerFactory.apply(ModUploadController.class);
		}
	}

	/**
	 * Set only at the end of build, once the whole tree is assembled.
	 */
	private VBox root;

	@Override
	public VBox getRoot() {
		return root;
	}

	private void setRoot(VBox root) {
		this.root = root;
	}

	@Override
	public void build(ModUploadController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
		// Must run before any node is created, since the next lines write nodes into controller
		// fields.
		setController(builderProvidedController, controllerFactory);
		VBox modUploadRoot = new VBox();
		controller.modUploadRoot = modUploadRoot;
		modUploadRoot.setId("modUploadRoot");
		modUploadRoot.setMinHeight(100);
		modUploadRoot.setMinWidth(100);
		modUploadRoot.getStyleClass().add("dialog-window");
		VBox modInfoPane = new VBox();
		controller.modInfoPane = modInfoPane;
		modInfoPane.setId("modInfoPane");
		// Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE marker, so the pane's maximum size is
		// capped at its preferred size and it does not stretch past it.
		modInfoPane.setMaxHeight(Double.NEGATIVE_INFINITY);
		modInfoPane.setMaxWidth(Double.NEGATIVE_INFINITY);
		modInfoPane.setMinHeight(500);
		modInfoPane.setMinWidth(480);
		modInfoPane.setPrefWidth(560);
		modInfoPane.setSpacing(20);
		HBox infoBox = new HBox();
		infoBox.getStyleClass().add("info");
		Label hintLabel = new Label();
		hintLabel.setMaxWidth(Double.MAX_VALUE);
		hintLabel.getStyleClass().add("hint");
		hintLabel.setText(resources.getString("modVault.upload.hint"));
		hintLabel.setWrapText(true);
		Region infoIcon = new Region();
		infoIcon.getStyleClass().add("icon");
		infoIcon.getStyleClass().add("info-icon");
		hintLabel.setGraphic(infoIcon);
		// Lets the hint label take all the spare width in its HBox, so wrapped text spans the
		// whole row.
		HBox.setHgrow(hintLabel, Priority.ALWAYS);
		infoBox.getChildren().add(hintLabel);
		modInfoPane.getChildren().add(infoBox);
		Label modNameLabel = new Label();
		controller.modNameLabel = modNameLabel;
		modNameLabel.setId("modNameLabel");
		modNameLabel.setAlignment(Pos.CENTER);
		modNameLabel.setContentDisplay(ContentDisplay.TOP);
		modNameLabel.setMaxWidth(Double.MAX_VALUE);
		modNameLabel.getStyleClass().add("h2");
		// Literal placeholder text, not read from the resource bundle like the other captions.
		modNameLabel.setText("<Name>");
		modNameLabel.setWrapText(true);
		ImageView thumbnailImageView = new ImageView();
		controller.thumbnailImageView = thumbnailImageView;
		thumbnailImageView.setId("thumbnailImageView");
		thumbnailImageView.setFitHeight(128);
		thumbnailImageView.setFitWidth(128);
		thumbnailImageView.setPickOnBounds(true);
		// The image is scaled to fit a 128 by 128 box while keeping its aspect ratio; for example,
		// a 256 by 128 image is shown at 128 by 64.
		thumbnailImageView.setPreserveRatio(true);
		// ContentDisplay.TOP, set above, places this thumbnail above the centred name text.
		modNameLabel.setGraphic(thumbnailImageView);
		VBox.setVgrow(modNameLabel, Priority.ALWAYS);
		modInfoPane.getChildren().add(modNameLabel);
		ScrollPane descriptionScrollPane = new ScrollPane();
		// Fitting the content to the viewport width makes the wrapped description break lines at
		// the visible width, so only vertical scrolling is needed.
		descriptionScrollPane.setFitToWidth(true);
		descriptionScrollPane.setMaxHeight(Double.MAX_VALUE);
		descriptionScrollPane.setMaxWidth(Double.MAX_VALUE);
		Label descriptionLabel = new Label();
		controller.descriptionLabel = descriptionLabel;
		descriptionLabel.setId("descriptionLabel");
		descriptionLabel.setAlignment(Pos.TOP_LEFT);
		descriptionLabel.setMaxHeight(Double.MAX_VALUE);
		descriptionLabel.setMaxWidth(Double.MAX_VALUE);
		descriptionLabel.setText("<Description>");
		descriptionLabel.setWrapText(true);
		descriptionScrollPane.setContent(descriptionLabel);
		// Along with the label's Vgrow, the description area takes extra vertical space in
		// modInfoPane.
		VBox.setVgrow(descriptionScrollPane, Priority.ALWAYS);
		modInfoPane.getChildren().add(descriptionScrollPane);
		// Two-column grid: column 0 holds the captions and column 1 holds the right-aligned
		// values. Column 1 grows ALWAYS and column 0 only SOMETIMES, so column 1 gets extra width
		// first.
		GridPane versionGrid = new GridPane();
		versionGrid.setHgap(10);
		ColumnConstraints labelColumnConstraints = new ColumnConstraints();
		labelColumnConstraints.setHgrow(Priority.SOMETIMES);
		labelColumnConstraints.setMinWidth(10);
		versionGrid.getColumnConstraints().add(labelColumnConstraints);
		ColumnConstraints valueColumnConstraints = new ColumnConstraints();
		valueColumnConstraints.setHgrow(Priority.ALWAYS);
		valueColumnConstraints.setMinWidth(10);
		versionGrid.getColumnConstraints().add(valueColumnConstraints);
		RowConstraints versionRowConstraints = new RowConstraints();
		versionRowConstraints.setMinHeight(10);
		versionRowConstraints.setPrefHeight(30);
		versionRowConstraints.setVgrow(Priority.SOMETIMES);
		versionGrid.getRowConstraints().add(versionRowConstraints);
		RowConstraints uidRowConstraints = new RowConstraints();
		uidRowConstraints.setMinHeight(10);
		uidRowConstraints.setPrefHeight(30);
		uidRowConstraints.setVgrow(Priority.SOMETIMES);
		versionGrid.getRowConstraints().add(uidRowConstraints);
		Label versionTitleLabel = new Label();
		versionTitleLabel.setText(resources.getString("modVault.upload.modVersion"));
		// With no index set, GridPane places this caption at column 0, row 0.
		versionGrid.getChildren().add(versionTitleLabel);
		Label uidTitleLabel = new Label();
		uidTitleLabel.setText(resources.getString("modVault.upload.modUid"));
		GridPane.setRowIndex(uidTitleLabel, 1);
		versionGrid.getChildren().add(uidTitleLabel);
		Label versionLabel = new Label();
		controller.versionLabel = versionLabel;
		versionLabel.setId("versionLabel");
		versionLabel.setAlignment(Pos.CENTER_RIGHT);
		versionLabel.setMaxWidth(Double.MAX_VALUE);
		versionLabel.setText("<Version>");
		// Only the column is set, so the row defaults to 0 and the version value sits beside its
		// caption.
		GridPane.setColumnIndex(versionLabel, 1);
		versionGrid.getChildren().add(versionLabel);
		Label uidLabel = new Label();
		controller.uidLabel = uidLabel;
		uidLabel.setId("uidLabel");
		uidLabel.setAlignment(Pos.CENTER_RIGHT);
		uidLabel.setMaxWidth(Double.MAX_VALUE);
		uidLabel.setText("<UID>");
		GridPane.setColumnIndex(uidLabel, 1);
		GridPane.setRowIndex(uidLabel, 1);
		versionGrid.getChildren().add(uidLabel);
		// Adds 10 pixels of space above the grid only; the other sides stay at 0.
		Insets gridMargin = new Insets(10, 0, 0, 0);
		VBox.setMargin(versionGrid, gridMargin);
		modInfoPane.getChildren().add(versionGrid);
		Label rulesLabel = new Label();
		controller.rulesLabel = rulesLabel;
		rulesLabel.setId("rulesLabel");
		rulesLabel.setMaxHeight(Double.MAX_VALUE);
		rulesLabel.setMaxWidth(Double.MAX_VALUE);
		rulesLabel.setText(resources.getString("modVault.upload.rules"));
		rulesLabel.setWrapText(true);
		CheckBox rulesCheckBox = new CheckBox();
		controller.rulesCheckBox = rulesCheckBox;
		rulesCheckBox.setId("rulesCheckBox");
		rulesCheckBox.setMnemonicParsing(false);
		// The check box is used as the label's graphic, so it is drawn next to the rules text and
		// not as a separate row.
		rulesLabel.setGraphic(rulesCheckBox);
		modInfoPane.getChildren().add(rulesLabel);
		HBox rulesButtonBox = new HBox();
		Button openRulesButton = new Button();
		openRulesButton.setText(resources.getString("mapVault.upload.openRules"));
		// Bound with setOnMouseClicked, not setOnAction, so only a mouse click runs this handler;
		// keyboard activation of the button does not.
		openRulesButton.setOnMouseClicked(event -> controller.onShowRulesClicked());
		rulesButtonBox.getChildren().add(openRulesButton);
		rulesButtonBox.setSpacing(10);
		modInfoPane.getChildren().add(rulesButtonBox);
		ButtonBar buttonBar = new ButtonBar();
		buttonBar.setPrefHeight(40);
		buttonBar.setPrefWidth(200);
		Button uploadNowButton = new Button();
		// As the default button, it fires when Enter is pressed in the window, unless another
		// control consumes the key.
		uploadNowButton.setDefaultButton(true);
		uploadNowButton.setMnemonicParsing(false);
		uploadNowButton.setText(resources.getString("modVault.upload.uploadNow"));
		// Each handler reads the controller field when the event fires, not when the lambda is
		// created.
		uploadNowButton.setOnAction(event -> controller.onUploadClicked());
		buttonBar.getButtons().add(uploadNowButton);
		Button cancelButton = new Button();
		cancelButton.setMnemonicParsing(false);
		cancelButton.setText(resources.getString("cancel"));
		cancelButton.setOnAction(event -> controller.onCancelClicked());
		buttonBar.getButtons().add(cancelButton);
		Insets buttonBarMargin = new Insets(10, 0, 0, 0);
		VBox.setMargin(buttonBar, buttonBarMargin);
		modInfoPane.getChildren().add(buttonBar);
		// Along with the other panes' Vgrow settings, the VBox shares extra height among the
		// panes.
		VBox.setVgrow(modInfoPane, Priority.ALWAYS);
		modUploadRoot.getChildren().add(modInfoPane);
		VBox parseProgressPane = new VBox();
		controller.parseProgressPane = parseProgressPane;
		parseProgressPane.setId("parseProgressPane");
		parseProgressPane.setAlignment(Pos.CENTER);
		parseProgressPane.setMaxHeight(Double.MAX_VALUE);
		parseProgressPane.setMaxWidth(Double.MAX_VALUE);
		Label parseTitleLabel = new Label();
		parseTitleLabel.setContentDisplay(ContentDisplay.TOP);
		parseTitleLabel.getStyleClass().add("h2");
		parseTitleLabel.setText(resources.getString("modVault.upload.reading"));
		// The animated dots are the title's graphic, and ContentDisplay.TOP places them above the
		// reading text.
		LoadingDots loadingDots = new LoadingDots();
		loadingDots.setPrefHeight(100);
		loadingDots.setPrefWidth(100);
		loadingDots.getStyleClass().add("loading-dots");
		parseTitleLabel.setGraphic(loadingDots);
		parseProgressPane.getChildren().add(parseTitleLabel);
		VBox.setVgrow(parseProgressPane, Priority.ALWAYS);
		modUploadRoot.getChildren().add(parseProgressPane);
		VBox uploadProgressPane = new VBox();
		controller.uploadProgressPane = uploadProgressPane;
		uploadProgressPane.setId("uploadProgressPane");
		uploadProgressPane.setAlignment(Pos.CENTER);
		uploadProgressPane.setLayoutX(20);
		uploadProgressPane.setLayoutY(520);
		uploadProgressPane.setMaxHeight(Double.MAX_VALUE);
		uploadProgressPane.setMaxWidth(Double.MAX_VALUE);
		uploadProgressPane.setSpacing(20);
		Label uploadTaskTitleLabel = new Label();
		controller.uploadTaskTitleLabel = uploadTaskTitleLabel;
		uploadTaskTitleLabel.setId("uploadTaskTitleLabel");
		uploadTaskTitleLabel.setContentDisplay(ContentDisplay.TOP);
		uploadTaskTitleLabel.setLayoutX(108);
		uploadTaskTitleLabel.setLayoutY(30);
		uploadTaskTitleLabel.getStyleClass().add("h2");
		uploadTaskTitleLabel.setText(resources.getString("mapVault.upload.uploading"));
		uploadProgressPane.getChildren().add(uploadTaskTitleLabel);
		ProgressBar uploadProgressBar = new ProgressBar();
		controller.uploadProgressBar = uploadProgressBar;
		uploadProgressBar.setId("uploadProgressBar");
		uploadProgressBar.setMaxWidth(Double.MAX_VALUE);
		// A new ProgressBar is indeterminate by default; setting 0 makes it a determinate, empty
		// bar from the start.
		uploadProgressBar.setProgress(0);
		uploadProgressPane.getChildren().add(uploadProgressBar);
		Label uploadTaskMessageLabel = new Label();
		controller.uploadTaskMessageLabel = uploadTaskMessageLabel;
		uploadTaskMessageLabel.setId("uploadTaskMessageLabel");
		// Another literal placeholder in place of a resource string.
		uploadTaskMessageLabel.setText("<bytes>");
		uploadProgressPane.getChildren().add(uploadTaskMessageLabel);
		Button uploadCancelButton = new Button();
		uploadCancelButton.setMnemonicParsing(false);
		uploadCancelButton.setText(resources.getString("cancel"));
		// Calls a different controller method from the form's cancel button, so cancelling during
		// an upload is handled apart from closing the form.
		uploadCancelButton.setOnAction(event -> controller.onCancelUploadClicked());
		uploadProgressPane.getChildren().add(uploadCancelButton);
		VBox.setVgrow(uploadProgressPane, Priority.ALWAYS);
		modUploadRoot.getChildren().add(uploadProgressPane);
		VBox uploadCompletePane = new VBox();
		controller.uploadCompletePane = uploadCompletePane;
		uploadCompletePane.setId("uploadCompletePane");
		uploadCompletePane.setAlignment(Pos.CENTER);
		uploadCompletePane.setLayoutX(20);
		uploadCompletePane.setLayoutY(648);
		uploadCompletePane.setMaxHeight(Double.MAX_VALUE);
		uploadCompletePane.setMaxWidth(Double.MAX_VALUE);
		uploadCompletePane.setSpacing(20);
		Label completeTitleLabel = new Label();
		completeTitleLabel.setContentDisplay(ContentDisplay.TOP);
		completeTitleLabel.setLayoutX(108);
		completeTitleLabel.setLayoutY(30);
		completeTitleLabel.getStyleClass().add("h2");
		// This pane holds only the completion title and no buttons.
		completeTitleLabel.setText(resources.getString("modVault.upload.complete"));
		uploadCompletePane.getChildren().add(completeTitleLabel);
		VBox.setVgrow(uploadCompletePane, Priority.ALWAYS);
		modUploadRoot.getChildren().add(uploadCompletePane);
		// 20 pixels of padding on every side, inside the 100 by 100 minimum size set earlier.
		Insets rootPadding = new Insets(20, 20, 20, 20);
		modUploadRoot.setPadding(rootPadding);
		// Stored only after the tree is complete, so getRoot never returns a half-built root.
		setRoot(modUploadRoot);
		// Called last, after every controller field has been assigned, so initialize can read any
		// of them.
		controller.initialize();
	}
}
