/*
 * Builds the avatar edit dialog in code as a VBox holding a title bar, a tooltip text field, an
 * image preview with a choose-file button, a URL hyperlink and a save/cancel bar. build first
 * resolves the controller, then creates each node. It writes the named nodes into the controller's
 * fields and wires the three buttons to controller handlers. It stores the root last and only then
 * calls initialize, so the controller sees every field filled. getController and getRoot return
 * what build left behind, or null before build.
 */
package com.alnofen.client.fx2j.theme.avatar;

import com.alnofen.client.avatar.EditAvatarController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class EditAvatarEtherealBuilder implements Fx2jBuilder<EditAvatarController, VBox> {
	/**
	 * Resolved by setController and read by every button lambda at click time, so it must be
	 * non-null before any node is created.
	 */
	private EditAvatarController controller;
	private VBox root;

	@Override
	public EditAvatarController getController() {
		return controller;
	}

	/**
	 * Prefers the passed controller and asks the factory only when that is null, casting its
	 * Object result, so a factory returning another type fails here with ClassCastException. With
	 * both null the field keeps its prior value, so on a fresh builder the first controller write
	 * in build throws NullPointerException.
	 */
	private void setController(EditAvatarController builderProvidedController,
			Function<Class<?>, Object> controllerFactory) {
		if (builderProvidedController != null) {
			this.controller = builderProvidedController;
		} else if (controllerFactory != null) {
			this.controller = (EditAvatarController) controllerFactory.apply(EditAvatarController.class);
		}
	}

	@Override
	public VBox getRoot() {
		return root;
	}

	private void setRoot(VBox root) {
		this.root = root;
	}

	@Override
	public void build(EditAvatarController builderProvidedController, VBox builderProvidedRoot,
			ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
		// Must come first: every later step that names a node writes into this.controller.
		setController(builderProvidedController, controllerFactory);
		VBox $root = new VBox();
		this.controller.root = $root;
		$root.setId("root");
		$root.setMinWidth(420.0);
		$root.setSpacing(0.0);
		$root.getStyleClass().addAll("ethereal-create-game", "modal-popup", "ethereal-settings");

		HBox $dialogTitleBar = new HBox();
		this.controller.dialogTitleBar = $dialogTitleBar;
		$dialogTitleBar.setId("dialogTitleBar");
		$dialogTitleBar.getStyleClass().add("header");
		$dialogTitleBar.getStyleClass().add("ethereal-settings-header");

		Label $dialogTitleLabel = new Label();
		this.controller.dialogTitleLabel = $dialogTitleLabel;
		$dialogTitleLabel.setId("dialogTitleLabel");
		$dialogTitleLabel.getStyleClass().add("ethereal-settings-title");
		// The title starts as empty text; unlike the other labels it reads no bundle key.
		$dialogTitleLabel.setText("");
		$dialogTitleBar.getChildren().add($dialogTitleLabel);
		$root.getChildren().add($dialogTitleBar);

		VBox $contentBox = new VBox();
		$contentBox.setSpacing(16.0);
		// Insets take top, right, bottom, left, so this gives 16 above and 20 on the other three
		// sides.
		Insets $padding = new Insets(16.0, 20.0, 20.0, 20.0);
		$contentBox.setPadding($padding);

		VBox $tooltipBox = new VBox();

		Label $label = new Label();
		$label.getStyleClass().add("ethereal-avatar-dialog-field");
		// getString throws MissingResourceException for an absent key, which ends build before
		// setRoot and initialize run.
		$label.setText(resources.getString("avatarManagement.edit.tooltip.label"));
		$tooltipBox.getChildren().add($label);

		HBox $tooltipRow = new HBox();
		$tooltipRow.setAlignment(Pos.CENTER_LEFT);
		$tooltipRow.setSpacing(10.0);
		$tooltipRow.getStyleClass().add("vault-chrome");

		TextField $tooltipTextField = new TextField();
		this.controller.tooltipTextField = $tooltipTextField;
		$tooltipTextField.setId("tooltipTextField");
		// Priority.ALWAYS gives the text field all spare width in the row, so it widens with the
		// dialog.
		HBox.setHgrow($tooltipTextField, Priority.ALWAYS);
		$tooltipRow.getChildren().add($tooltipTextField);
		$tooltipBox.getChildren().add($tooltipRow);
		$tooltipBox.setSpacing(8.0);
		$contentBox.getChildren().add($tooltipBox);

		VBox $imageBox = new VBox();

		Label $label1 = new Label();
		$label1.getStyleClass().add("ethereal-avatar-dialog-field");
		$label1.setText(resources.getString("avatarManagement.edit.image.label"));
		$imageBox.getChildren().add($label1);

		HBox $imageRow = new HBox();
		$imageRow.setAlignment(Pos.CENTER_LEFT);
		$imageRow.setSpacing(10.0);
		$imageRow.getStyleClass().add("vault-chrome");

		ImageView $imageView = new ImageView();
		this.controller.imageView = $imageView;
		$imageView.setId("imageView");
		// With preserveRatio the image is fitted inside 40 by 20 keeping its shape: a 100 by 100
		// image scales by min(40/100, 20/100) = 0.2 to 20 by 20.
		$imageView.setFitHeight(20.0);
		$imageView.setFitWidth(40.0);
		// Picking on bounds makes the whole fitted rectangle receive mouse events, transparent
		// pixels included.
		$imageView.setPickOnBounds(true);
		$imageView.setPreserveRatio(true);
		$imageRow.getChildren().add($imageView);

		Button $chooseFileButton = new Button();
		this.controller.chooseFileButton = $chooseFileButton;
		$chooseFileButton.setId("chooseFileButton");
		// With mnemonic parsing off, an underscore in the bundle text shows literally and does not
		// mark an Alt shortcut.
		$chooseFileButton.setMnemonicParsing(false);
		$chooseFileButton.setText(resources.getString("avatarManagement.edit.chooseFile.button"));
		// The lambda reads the controller field when clicked, not when built.
		$chooseFileButton.setOnAction((actionEvent) -> {controller.onChooseFile();});
		$imageRow.getChildren().add($chooseFileButton);
		$imageBox.getChildren().add($imageRow);
		$imageBox.setSpacing(8.0);
		$contentBox.getChildren().add($imageBox);

		VBox $urlBox = new VBox();

		Label $label2 = new Label();
		$label2.getStyleClass().add("ethereal-avatar-dialog-field");
		$label2.setText(resources.getString("avatarManagement.edit.url.label"));
		$urlBox.getChildren().add($label2);

		Hyperlink $hyperlink = new Hyperlink();
		this.controller.hyperlink = $hyperlink;
		$hyperlink.setId("hyperlink");
		// An unbounded max width lets the link stretch to the box width, and wrapping breaks a
		// long URL over several lines.
		$hyperlink.setMaxWidth(Double.MAX_VALUE);
		$hyperlink.setWrapText(true);
		$urlBox.getChildren().add($hyperlink);
		$urlBox.setSpacing(8.0);
		$contentBox.getChildren().add($urlBox);

		Separator $separator = new Separator();
		$contentBox.getChildren().add($separator);

		HBox $buttonBar = new HBox();
		$buttonBar.setAlignment(Pos.CENTER_RIGHT);
		$buttonBar.setSpacing(10.0);
		$buttonBar.getStyleClass().add("vault-chrome");

		Button $saveButton = new Button();
		this.controller.saveButton = $saveButton;
		$saveButton.setId("saveButton");
		// As the default button, pressing Enter in the dialog's scene fires save.
		$saveButton.setDefaultButton(true);
		$saveButton.setMnemonicParsing(false);
		$saveButton.setText(resources.getString("avatarManagement.edit.save.button"));
		$saveButton.setOnAction((actionEvent) -> {controller.onSave();});
		$buttonBar.getChildren().add($saveButton);

		Button $cancelButton = new Button();
		this.controller.cancelButton = $cancelButton;
		$cancelButton.setId("cancelButton");
		// As the cancel button, pressing Escape in the scene fires cancel.
		$cancelButton.setCancelButton(true);
		$cancelButton.setMnemonicParsing(false);
		$cancelButton.setText(resources.getString("avatarManagement.edit.cancel.button"));
		$cancelButton.setOnAction((actionEvent) -> {controller.onCancel();});
		$buttonBar.getChildren().add($cancelButton);
		$contentBox.getChildren().add($buttonBar);
		// The content box takes any spare height in the root below the title bar.
		VBox.setVgrow($contentBox, Priority.ALWAYS);
		$root.getChildren().add($contentBox);
		setRoot($root);
		// Runs only after setRoot and after every controller field has been assigned, so
		// initialize can use any of them.
		this.controller.initialize();
	}
}
