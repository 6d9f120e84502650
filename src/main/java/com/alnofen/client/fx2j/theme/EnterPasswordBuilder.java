/*
 * Builds the dialog that asks for a game password before joining, constructing the JavaFX node
 * tree directly in code. build first resolves a controller, then assembles a VBox in order: a
 * header label, a separator, a content box holding an error label and a password field, and a
 * button bar with join and cancel buttons. Each named node is written into the matching controller
 * field as soon as it exists. The root is stored for getRoot, and the controller's initialize runs
 * last, so it sees the complete tree. All visible texts come from the ResourceBundle passed to
 * build.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.game.EnterPasswordController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Separator;
import javafx.scene.layout.VBox;

public class EnterPasswordBuilder implements Fx2jBuilder<EnterPasswordController, VBox> {

	/**
	 * Null until build runs. build writes into this controller right away, so the caller must
	 * supply either a controller or a factory.
	 */
	private EnterPasswordController controller;
	private VBox root;

	@Override
	public EnterPasswordController getController() {
		return controller;
	}

	/**
	 * A controller passed in takes precedence over the factory. If both are null the field keeps
	 * its previous value, which on a fresh builder is null, so build then fails at its first field
	 * assignment.
	 */
	private void setController(EnterPasswordController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
		if (builderProvidedController != null) {
			this.controller = builderProvidedController;
		} else if (controllerFactory != null) {
			this.controller = (EnterPasswordController) controllerFactory.apply(EnterPasswordController.class);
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
	public void build(EnterPasswordController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources,
					  Function<Class<?>, Object> controllerFactory) {
		setController(builderProvidedController, controllerFactory);

		var enterPasswordRoot = new VBox();
		this.controller.enterPasswordRoot = enterPasswordRoot;
		enterPasswordRoot.setId("enterPasswordRoot");
		enterPasswordRoot.setSpacing(20.0);
		enterPasswordRoot.getStyleClass().add("immediate-notification");
		var titleLabel = new Label();
		this.controller.titleLabel = titleLabel;
		titleLabel.setId("titleLabel");
		titleLabel.getStyleClass().add("header");
		// getString throws MissingResourceException for an absent key, so every key used here must
		// exist in the bundle.
		titleLabel.setText(resources.getString("game.join.passwordTitle"));
		enterPasswordRoot.getChildren().add(titleLabel);
		var separator = new Separator();
		enterPasswordRoot.getChildren().add(separator);
		var vbox2 = new VBox();
		vbox2.setSpacing(20.0);
		vbox2.getStyleClass().add("content");
		var loginErrorLabel = new Label();
		this.controller.loginErrorLabel = loginErrorLabel;
		loginErrorLabel.setId("loginErrorLabel");
		// Keeps Tab navigation from stopping on the error label.
		loginErrorLabel.setFocusTraversable(false);
		// An unbounded maximum size combined with wrapping lets a long localized message grow the
		// label past its 225 by 22 preferred size instead of being cut off.
		loginErrorLabel.setMaxHeight(Double.MAX_VALUE);
		loginErrorLabel.setMaxWidth(Double.MAX_VALUE);
		loginErrorLabel.setPrefHeight(22.0);
		loginErrorLabel.setPrefWidth(225.0);
		loginErrorLabel.setText(resources.getString("game.join.passwordWrong"));
		loginErrorLabel.setWrapText(true);
		var label = new Label();
		label.getStyleClass().add("icon");
		label.getStyleClass().add("notification-icon");
		label.getStyleClass().add("warn");
		label.setText("\ue002");
		loginErrorLabel.setGraphic(label);
		vbox2.getChildren().add(loginErrorLabel);
		var passwordField = new PasswordField();
		this.controller.passwordField = passwordField;
		passwordField.setId("passwordField");
		passwordField.setPromptText(resources.getString("game.join.passwordPrompt"));
		vbox2.getChildren().add(passwordField);
		enterPasswordRoot.getChildren().add(vbox2);
		var buttonBar = new ButtonBar();
		this.controller.buttonBar = buttonBar;
		buttonBar.setId("buttonBar");
		var joinButton = new Button();
		this.controller.joinButton = joinButton;
		joinButton.setId("joinButton");
		// Marking this as the default button makes Enter trigger join. The cancel button below
		// makes Escape trigger cancel.
		joinButton.setDefaultButton(true);
		// With mnemonic parsing off, an underscore in the localized text is shown literally
		// instead of marking a keyboard shortcut.
		joinButton.setMnemonicParsing(false);
		joinButton.getStyleClass().add("join-game-button");
		joinButton.setText(resources.getString("game.join"));
		// The handler reads this.controller when the button is clicked, not when it is built, so
		// it calls whichever controller the builder holds at that moment.
		joinButton.setOnAction(event -> this.controller.onJoinButtonClicked());
		buttonBar.getButtons().add(joinButton);
		var cancelButton = new Button();
		this.controller.cancelButton = cancelButton;
		cancelButton.setId("cancelButton");
		cancelButton.setCancelButton(true);
		cancelButton.setMnemonicParsing(false);
		cancelButton.setText(resources.getString("game.cancel"));
		cancelButton.setOnAction(event -> this.controller.onCancelButtonClicked());
		buttonBar.getButtons().add(cancelButton);
		enterPasswordRoot.getChildren().add(buttonBar);

		// Insets take top, right, bottom, left, so every side of the root gets 20 units of
		// padding.
		var padding = new Insets(20.0, 20.0, 20.0, 20.0);
		enterPasswordRoot.setPadding(padding);

		setRoot(enterPasswordRoot);

		// Called only after every controller field and the root are set, because initialize may
		// use any injected node.
		controller.initialize();
	}
}
