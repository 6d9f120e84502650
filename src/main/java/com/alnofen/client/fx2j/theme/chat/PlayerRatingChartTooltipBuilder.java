/*
 * Builds a rating chart tooltip as a plain JavaFX node tree and injects its labels into a
 * PlayerRatingChartTooltipController. build resolves the controller first, then creates a faded
 * Pane that holds a vertical box. The box has a date label above a row with a localized caption
 * and a bold rating value. It then assigns the root and both labels to the controller's fields,
 * stores the root and calls initialize last. getController and getRoot return null until build has
 * run.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.player.PlayerRatingChartTooltipController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

public class PlayerRatingChartTooltipBuilder implements Fx2jBuilder<PlayerRatingChartTooltipController, Pane> {
    private PlayerRatingChartTooltipController controller;
    private Pane root;

    public PlayerRatingChartTooltipController getController() {
        return controller;
    }

    /**
     * Uses the caller's controller first and otherwise asks the factory for one keyed by the
     * controller class. If both are null the field stays unset and build fails at its first
     * controller field write, so one of the two is required.
     */
    private void setController(PlayerRatingChartTooltipController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (PlayerRatingChartTooltipController) controllerFactory.apply(PlayerRatingChartTooltipController.class);
        }
    }

    public Pane getRoot() {
        return root;
    }

    private void setRoot(Pane root) {
        this.root = root;
    }

    /**
     * resources must contain player.info.rating, or ResourceBundle.getString throws
     * MissingResourceException partway through the build.
     */
    public void build(PlayerRatingChartTooltipController builderProvidedController, Pane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        Pane root = new Pane();
        this.controller.root = root;
        root.setId("root");
        root.setOpacity(0.6);
        root.getStyleClass().add("player-rating-chart-tooltip");
        VBox vBox = new VBox();
        vBox.setAlignment(Pos.CENTER_LEFT);
        // Double.NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE value, so these four calls pin the
        // box's min and max sizes to its preferred size, which is the fixed 150-pixel width set
        // below.
        vBox.setMaxHeight(Double.NEGATIVE_INFINITY);
        vBox.setMaxWidth(Double.NEGATIVE_INFINITY);
        vBox.setMinHeight(Double.NEGATIVE_INFINITY);
        vBox.setMinWidth(Double.NEGATIVE_INFINITY);
        vBox.setPrefWidth(150.0d);
        vBox.setSpacing(5.0d);
        Label label = new Label();
        this.controller.dateLabel = label;
        label.setId("dateLabel");
        vBox.getChildren().add(label);
        HBox hBox = new HBox();
        Label label2 = new Label();
        label2.setText(resources.getString("player.info.rating"));
        // Insets take top, right, bottom and left in that order, so this leaves a 10-pixel gap
        // only between the caption and the rating value.
        Insets insets = new Insets(0.0d, 10.0d, 0.0d, 0.0d);
        label2.setPadding(insets);
        hBox.getChildren().add(label2);
        Label label3 = new Label();
        this.controller.ratingLabel = label3;
        label3.setId("ratingLabel");
        Font font = new Font("System Bold", 12.0d);
        label3.setFont(font);
        hBox.getChildren().add(label3);
        vBox.getChildren().add(hBox);
        Insets insets2 = new Insets(5.0d, 5.0d, 5.0d, 5.0d);
        vBox.setPadding(insets2);
        root.getChildren().add(vBox);
        setRoot(root);
        // Called after every field assignment and after setRoot, so initialize already sees root,
        // dateLabel and ratingLabel filled in.
        this.controller.initialize();
    }
}
