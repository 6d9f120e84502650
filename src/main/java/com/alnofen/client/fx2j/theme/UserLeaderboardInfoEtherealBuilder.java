/*
 * Builds a leaderboard card as a VBox in code and wires its nodes into a
 * UserLeaderboardInfoController. build first resolves the controller, then creates each node,
 * stores it in the matching controller field and adds it to its parent. It then publishes the root
 * and calls initialize last. getController and getRoot return null until build has run.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.player.UserLeaderboardInfoController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

public class UserLeaderboardInfoEtherealBuilder implements Fx2jBuilder<UserLeaderboardInfoController, VBox> {

	private UserLeaderboardInfoController controller;
	private VBox root;

	@Override
	public UserLeaderboardInfoController getController() {
		return controller;
	}

	/**
	 * A passed controller wins over the factory; with both null the field stays null on a fresh
	 * builder, and build throws NullPointerException at its first controller field write.
	 */
	private void setController(UserLeaderboardInfoController builderProvidedController,
			Function<Class<?>, Object> controllerFactory) {
		if(builderProvidedController != null) {
			controller = builderProvidedController;
		} else if(controllerFactory != null) {
			controller = (UserLeaderboardInfoController) controllerFactory.apply(UserLeaderboardInfoController.class);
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
	public void build(UserLeaderboardInfoController builderProvidedController, VBox builderProvidedRoot,
			ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {

		setController(builderProvidedController, controllerFactory);

		{
			VBox root = new VBox();

			// Each node is handed to the controller right after it is created, so every field is
			// set before initialize runs.
			controller.root = root;

			root.setId("root");
			{
				ImageView divisionImage = new ImageView();

				controller.divisionImage = divisionImage;

				divisionImage.setId("divisionImage");
				// Only the height is fixed; with preserveRatio the width follows the image, e.g. a
				// 160x120 image draws at about 107x80. The hidden image stays managed, so it still
				// reserves its space.
				divisionImage.setFitHeight(80);
				divisionImage.setPickOnBounds(true);
				divisionImage.setPreserveRatio(true);
				divisionImage.setVisible(false);

				root.getChildren().add(divisionImage);
			}
			{
				VBox nameBox = new VBox();

				{
					Label leaderboardNameLabel = new Label();

					controller.leaderboardNameLabel = leaderboardNameLabel;

					leaderboardNameLabel.setId("leaderboardNameLabel");
					leaderboardNameLabel.getStyleClass().add("division-name");
					leaderboardNameLabel.setText("<leaderboard>");

					nameBox.getChildren().add(leaderboardNameLabel);
				}
				{
					Label divisionLabel = new Label();

					controller.divisionLabel = divisionLabel;

					divisionLabel.setId("divisionLabel");
					divisionLabel.getStyleClass().add("division-name");
					divisionLabel.setVisible(false);

					nameBox.getChildren().add(divisionLabel);
				}

				nameBox.setAlignment(Pos.CENTER);
				nameBox.setMinHeight(40);

				root.getChildren().add(nameBox);
			}
			{
				Label gamesPlayedLabel = new Label();

				controller.gamesPlayedLabel = gamesPlayedLabel;

				gamesPlayedLabel.setId("gamesPlayedLabel");
				gamesPlayedLabel.getStyleClass().add("rating-label");
				gamesPlayedLabel.setText("<number games value>");

				root.getChildren().add(gamesPlayedLabel);
			}
			{
				Label ratingLabel = new Label();

				controller.ratingLabel = ratingLabel;

				ratingLabel.setId("ratingLabel");
				ratingLabel.getStyleClass().add("rating-label");
				ratingLabel.setText("<rating value>");

				root.getChildren().add(ratingLabel);
			}

			// BOTTOM_CENTER pushes the children down when the VBox is taller than they need; the
			// insets are top, right, bottom, left, so only vertical padding of 10 is added.
			root.setAlignment(Pos.BOTTOM_CENTER);
			{
				Insets padding = new Insets(10, 0, 10, 0);

				root.setPadding(padding);
			}

			setRoot(root);

			// Runs after setRoot so initialize sees every injected node and getRoot already
			// returns this VBox.
			controller.initialize();

		}

	}

}
