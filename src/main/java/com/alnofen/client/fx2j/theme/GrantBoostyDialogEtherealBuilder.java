/*
 * Builds in code the styled variant of the dialog for granting a number of days to a player. build
 * resolves a controller and creates a VBox root carrying several style classes, with a header
 * title. A padded content box follows, holding a description, an empty player-picker container, a
 * row with the day field and hint, a status label, and a right-aligned grant button. Most labels
 * receive style classes so that the look comes from stylesheet rules. The container, day field,
 * status label, button and root are handed to the controller, clicks on the button call onGrant,
 * and initialize runs after the root is stored.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.moderator.GrantBoostyDialogController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class GrantBoostyDialogEtherealBuilder implements Fx2jBuilder<GrantBoostyDialogController, VBox> {

	/**
	 * Null before build. build assigns into it immediately, so the caller must pass a controller
	 * or a factory.
	 */
	private GrantBoostyDialogController controller;
	private VBox root;

	@Override
	public GrantBoostyDialogController getController() {
		return controller;
	}

	/**
	 * A supplied controller takes priority, then the factory. When both are null the old value
	 * remains, which on a new builder is null, and build throws on its first field write.
	 */
	private void setController(GrantBoostyDialogController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
		if (builderProvidedController != null) {
			this.controller = builderProvidedController;
		} else if (controllerFactory != null) {
			this.controller = (GrantBoostyDialogController) controllerFactory.apply(GrantBoostyDialogController.class);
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
	public void build(GrantBoostyDialogController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
		setController(builderProvidedController, controllerFactory);

		var root = new VBox();
		this.controller.root = root;
		root.setId("root");
		// The parent may size the root anywhere between 360 and 500 wide.
		root.setMaxWidth(500.0);
		root.setMinWidth(360.0);
		root.setSpacing(0.0);
		// All three classes are added in one call. How the dialog looks depends on the stylesheet
		// rules that match them.
		root.getStyleClass().addAll("ethereal-create-game", "modal-popup", "ethereal-settings");
		var header = new HBox();
		header.getStyleClass().add("header");
		header.getStyleClass().add("ethereal-settings-header");
		var titleLabel = new Label();
		titleLabel.getStyleClass().add("ethereal-settings-title");
		titleLabel.setText(resources.getString("grantBoosty.title"));
		header.getChildren().add(titleLabel);
		root.getChildren().add(header);
		var contentBox = new VBox();
		contentBox.setSpacing(12.0);
		// Insets run top, right, bottom, left, so the content sits 16 below the header and 20 from
		// the other edges.
		var padding = new Insets(16.0, 20.0, 20.0, 20.0);
		contentBox.setPadding(padding);
		var descriptionLabel = new Label();
		descriptionLabel.getStyleClass().add("ethereal-settings-label");
		descriptionLabel.setText(resources.getString("grantBoosty.description"));
		descriptionLabel.setWrapText(true);
		contentBox.getChildren().add(descriptionLabel);
		var selectPlayerLabel = new Label();
		selectPlayerLabel.getStyleClass().add("ethereal-settings-label");
		selectPlayerLabel.setText(resources.getString("grantBoosty.selectPlayer"));
		contentBox.getChildren().add(selectPlayerLabel);
		var playerPickerContainer = new VBox();
		// Left empty here, so whatever populates the picker must add nodes through the
		// controller's reference.
		this.controller.playerPickerContainer = playerPickerContainer;
		playerPickerContainer.setId("playerPickerContainer");
		playerPickerContainer.setSpacing(4.0);
		contentBox.getChildren().add(playerPickerContainer);
		var contentSeparator = new Separator();
		contentBox.getChildren().add(contentSeparator);
		var daysRow = new HBox();
		daysRow.setAlignment(Pos.CENTER_LEFT);
		daysRow.setSpacing(10.0);
		var daysLabel = new Label();
		daysLabel.getStyleClass().add("ethereal-settings-label");
		daysLabel.setText(resources.getString("grantBoosty.days"));
		daysRow.getChildren().add(daysLabel);
		var daysField = new TextField();
		this.controller.daysField = daysField;
		daysField.setId("daysField");
		daysField.setMaxWidth(80.0);
		// The prompt text is shown only while the field is empty and never becomes its text.
		// Reading the field before input yields an empty string, not "30".
		daysField.setPromptText("30");
		daysRow.getChildren().add(daysField);
		var daysHintLabel = new Label();
		daysHintLabel.getStyleClass().add("ethereal-settings-label-small");
		daysHintLabel.setText(resources.getString("grantBoosty.daysHint"));
		daysRow.getChildren().add(daysHintLabel);
		contentBox.getChildren().add(daysRow);
		var statusLabel = new Label();
		this.controller.statusLabel = statusLabel;
		statusLabel.setId("statusLabel");
		// The status label starts with no text. Its content is whatever later code writes through
		// the controller field.
		statusLabel.getStyleClass().add("ethereal-settings-label-small");
		contentBox.getChildren().add(statusLabel);
		var buttonSeparator = new Separator();
		contentBox.getChildren().add(buttonSeparator);
		var buttonRow = new HBox();
		buttonRow.setAlignment(Pos.CENTER_RIGHT);
		buttonRow.setSpacing(10.0);
		var grantButton = new Button();
		this.controller.grantButton = grantButton;
		grantButton.setId("grantButton");
		grantButton.setDefaultButton(true);
		// Disabled at start, so onGrant cannot fire by click or by Enter (this is the default
		// button) until the button is enabled elsewhere.
		grantButton.setDisable(true);
		grantButton.setMnemonicParsing(false);
		grantButton.getStyleClass().add("donate-open-button");
		grantButton.setText(resources.getString("grantBoosty.grant"));
		// The handler resolves this.controller at click time rather than at build time.
		grantButton.setOnAction(event -> this.controller.onGrant());
		buttonRow.getChildren().add(grantButton);
		contentBox.getChildren().add(buttonRow);
		root.getChildren().add(contentBox);

		setRoot(root);

		// Called after injection and setRoot so initialize can rely on all fields.
		controller.initialize();
	}
}
