/*
 * Builds a compact leaderboard summary column in code and hands its image and labels to a
 * UserLeaderboardInfoController, then calls initialize once the tree is complete. The controller
 * comes from the caller or the factory. The column stacks a division image, a name block, a
 * games-played label and a rating label, bottom-aligned with vertical padding.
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

public class UserLeaderboardInfoBuilder implements Fx2jBuilder<UserLeaderboardInfoController, VBox> {

    private UserLeaderboardInfoController controller;
    private VBox root;

    @Override
    public UserLeaderboardInfoController getController() {
        return controller;
    }

    /**
     * The caller's controller comes first and the factory second. If neither yields one, build
     * throws a NullPointerException at its first controller assignment.
     */
    private void setController(UserLeaderboardInfoController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        }
        else if (controllerFactory != null) {
            this.controller = (UserLeaderboardInfoController) controllerFactory.apply(UserLeaderboardInfoController.class);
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
    public void build(UserLeaderboardInfoController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        VBox root1 = new VBox();
        // The controller's own root field receives the same VBox that getRoot returns after build.
        controller.root = root1;
        root1.setId("root");

        ImageView divisionImage = new ImageView();
        controller.divisionImage = divisionImage;
        divisionImage.setId("divisionImage");
        // With preserveRatio on, only the height is fixed at 80 and the width follows the image,
        // so a 200 by 250 image is shown at 64 by 80.
        divisionImage.setFitHeight(80.0);
        divisionImage.setPickOnBounds(true);
        divisionImage.setPreserveRatio(true);
        // Invisible nodes remain managed in a VBox and still take part in layout. The same applies
        // to divisionLabel.
        divisionImage.setVisible(false);

        root1.getChildren().add(divisionImage);

        VBox vBox = new VBox();

        Label leaderboardNameLabel = new Label();
        controller.leaderboardNameLabel = leaderboardNameLabel;
        leaderboardNameLabel.setId("leaderboardNameLabel");
        leaderboardNameLabel.getStyleClass().add("division-name");
        leaderboardNameLabel.setText("<leaderboard>");

        vBox.getChildren().add(leaderboardNameLabel);

        Label divisionLabel = new Label();
        controller.divisionLabel = divisionLabel;
        divisionLabel.setId("divisionLabel");
        divisionLabel.getStyleClass().add("division-name");
        divisionLabel.setVisible(false);

        vBox.getChildren().add(divisionLabel);
        vBox.setAlignment(Pos.CENTER);
        // Gives the name block at least 40 pixels of height even when its labels need less.
        vBox.setMinHeight(40.0);

        root1.getChildren().add(vBox);

        Label gamesPlayedLabel = new Label();
        controller.gamesPlayedLabel = gamesPlayedLabel;
        gamesPlayedLabel.setId("gamesPlayedLabel");
        gamesPlayedLabel.getStyleClass().add("rating-label");
        gamesPlayedLabel.setText("<number games value>");

        root1.getChildren().add(gamesPlayedLabel);

        Label ratingLabel = new Label();
        controller.ratingLabel = ratingLabel;
        ratingLabel.setId("ratingLabel");
        ratingLabel.getStyleClass().add("rating-label");
        ratingLabel.setText("<rating value>");

        root1.getChildren().add(ratingLabel);
        // BOTTOM_CENTER puts spare height above the image, so the rating label sits at the bottom.
        // The insets add 10 above and 10 below, with none at the sides.
        root1.setAlignment(Pos.BOTTOM_CENTER);

        Insets insets = new Insets(10.0, 0.0, 10.0, 0.0);
        root1.setPadding(insets);

        setRoot(root1);
        // initialize runs after every field is assigned and the root is stored.
        controller.initialize();
    }
}
