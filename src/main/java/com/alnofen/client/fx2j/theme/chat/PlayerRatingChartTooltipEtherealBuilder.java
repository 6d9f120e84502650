/*
 * Builds a rating chart tooltip in plain JavaFX code and injects its nodes into a
 * PlayerRatingChartTooltipController. build picks the controller and creates a styled Pane, and no
 * opacity is set on it here. Inside is a fixed-width vertical box with a date label and a row
 * pairing a localized caption with a bold rating label. The root and labels are written into the
 * controller, the root is stored for getRoot, and initialize runs only after all of that.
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

public class PlayerRatingChartTooltipEtherealBuilder implements Fx2jBuilder<PlayerRatingChartTooltipController, Pane> {
    private PlayerRatingChartTooltipController controller;
    private Pane root;

    public PlayerRatingChartTooltipController getController() {
        return controller;
    }

    /**
     * A non-null controller from the caller wins; otherwise the factory is asked for an instance
     * of the controller class. With both null the field remains null and build throws on its first
     * use of it.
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
     * The caption text comes from the player.info.rating key, which must exist in resources; a
     * missing key makes getString throw before the root is stored.
     */
    public void build(PlayerRatingChartTooltipController builderProvidedController, Pane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        Pane root = new Pane();
        this.controller.root = root;
        root.setId("root");
        root.getStyleClass().add("player-rating-chart-tooltip");
        VBox vBox = new VBox();
        vBox.setAlignment(Pos.CENTER_LEFT);
        // NEGATIVE_INFINITY means USE_PREF_SIZE in JavaFX layout, so the box cannot grow or shrink
        // away from its preferred 150-pixel width and computed height.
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
        // Right padding only, in top, right, bottom, left order, so the caption and the bold value
        // sit 10 pixels apart.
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
        // Must stay last: initialize reads controller fields that the lines above fill in.
        this.controller.initialize();
    }
}
