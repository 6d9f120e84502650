/*
 * Builds the styled player picker dialog in code: a fixed-width-minimum VBox with a title bar, a
 * prompt label, a search row with a default select button, and a list of players. build resolves
 * the controller and then creates nodes top to bottom. It writes the named nodes into controller
 * fields and adds style classes that stylesheets can target. setRoot and then initialize come
 * last, so the controller starts with every field filled.
 */
package com.alnofen.client.fx2j.theme.avatar;

import com.alnofen.client.avatar.SelectPlayerController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class SelectPlayerEtherealBuilder implements Fx2jBuilder<SelectPlayerController, VBox> {
	private SelectPlayerController controller;
	private VBox root;

	@Override
	public SelectPlayerController getController() {
		return controller;
	}

	/**
	 * Uses the passed controller if non-null, else the factory's result cast to
	 * SelectPlayerController; with neither, the field is unchanged and build fails on its first
	 * controller write.
	 */
	private void setController(SelectPlayerController builderProvidedController,
			Function<Class<?>, Object> controllerFactory) {
		if (builderProvidedController != null) {
			this.controller = builderProvidedController;
		} else if (controllerFactory != null) {
			this.controller = (SelectPlayerController) controllerFactory.apply(SelectPlayerController.class);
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
	public void build(SelectPlayerController builderProvidedController, VBox builderProvidedRoot,
			ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
		// Runs before any node exists, as every named node is written through this.controller.
		setController(builderProvidedController, controllerFactory);
		VBox $root = new VBox();
		this.controller.root = $root;
		$root.setId("root");
		$root.setMaxHeight(400.0);
		// The root is bounded to a minimum width of 420 and a maximum height of 400.
		$root.setMinWidth(420.0);
		$root.setSpacing(0.0);
		// These three style classes only take effect through a stylesheet that matches them.
		$root.getStyleClass().add("ethereal-create-game");
		$root.getStyleClass().add("modal-popup");
		$root.getStyleClass().add("ethereal-settings");

		HBox $dialogTitleBar = new HBox();
		this.controller.dialogTitleBar = $dialogTitleBar;
		$dialogTitleBar.setId("dialogTitleBar");
		$dialogTitleBar.getStyleClass().add("header");
		$dialogTitleBar.getStyleClass().add("ethereal-settings-header");

		Label $dialogTitleLabel = new Label();
		this.controller.dialogTitleLabel = $dialogTitleLabel;
		$dialogTitleLabel.setId("dialogTitleLabel");
		$dialogTitleLabel.getStyleClass().add("ethereal-settings-title");
		$dialogTitleLabel.setText(resources.getString("avatarManagement.assign.selectPlayer.title"));
		$dialogTitleBar.getChildren().add($dialogTitleLabel);
		$root.getChildren().add($dialogTitleBar);

		VBox $contentBox = new VBox();
		$contentBox.setSpacing(16.0);
		// Insets take top, right, bottom, left: 16 above and 20 on the other three sides.
		Insets $padding = new Insets(16.0, 20.0, 20.0, 20.0);
		$contentBox.setPadding($padding);

		Label $label = new Label();
		$label.getStyleClass().add("ethereal-avatar-dialog-field");
		$label.setText(resources.getString("avatarManagement.assign.selectPlayer.label"));
		$contentBox.getChildren().add($label);

		HBox $searchRow = new HBox();
		$searchRow.setAlignment(Pos.CENTER_LEFT);
		$searchRow.setSpacing(12.0);
		$searchRow.getStyleClass().add("vault-chrome");

		Label $label1 = new Label();
		// The label holds no text; its graphic is a Region styled as a search icon, placed right
		// of the empty text.
		$label1.setContentDisplay(ContentDisplay.RIGHT);
		$label1.setGraphicTextGap(10.0);
		$label1.setMaxWidth(Double.MAX_VALUE);

		Region $region = new Region();
		$region.getStyleClass().add("icon");
		$region.getStyleClass().add("search-icon");

		$label1.setGraphic($region);
		$searchRow.getChildren().add($label1);

		TextField $playerTextField = new TextField();
		this.controller.playerTextField = $playerTextField;
		$playerTextField.setId("playerTextField");
		$playerTextField.setPromptText(resources.getString("avatarManagement.assign.selectPlayer.search.prompt"));
		// Priority.ALWAYS gives the search field all spare row width.
		HBox.setHgrow($playerTextField, Priority.ALWAYS);
		$searchRow.getChildren().add($playerTextField);

		Button $selectButton = new Button();
		this.controller.selectButton = $selectButton;
		$selectButton.setId("selectButton");
		// As the default button, Enter in the scene fires this button's action.
		$selectButton.setDefaultButton(true);
		$selectButton.setMnemonicParsing(false);
		$selectButton.setText(resources.getString("avatarManagement.assign.selectPlayer.choose"));
		$searchRow.getChildren().add($selectButton);
		$contentBox.getChildren().add($searchRow);

		ListView $playersListView = new ListView();
		this.controller.playersListView = $playersListView;
		$playersListView.setId("playersListView");
		// The list never shrinks below 200 in height, while Vgrow lets it take any spare height
		// the 400 cap on the root allows.
		$playersListView.setMinHeight(200.0);
		$playersListView.getStyleClass().add("empty-cells-transparent");
		VBox.setVgrow($playersListView, Priority.ALWAYS);
		$contentBox.getChildren().add($playersListView);
		VBox.setVgrow($contentBox, Priority.ALWAYS);
		$root.getChildren().add($contentBox);
		setRoot($root);
		// Comes after setRoot and every controller assignment, so initialize can rely on all of
		// them.
		this.controller.initialize();
	}
}
