/*
 * Builds the ethereal variant of the game tooltip as a VBox with a titled mods card that cannot be
 * folded, followed by a tile pane for teams. Each created node is stored in the
 * GameTooltipController field of the same name. The controller is resolved before any node is
 * made, because each step assigns into it. The finished VBox becomes the root, and
 * controller.initialize() runs last, after every field is filled.
 */
package com.alnofen.client.fx2j.theme.play;

import com.alnofen.client.game.GameTooltipController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

public class GameTooltipEtherealBuilder implements Fx2jBuilder<GameTooltipController, VBox> {
    private GameTooltipController controller;
    private VBox root;

    @Override
    public GameTooltipController getController() {
        return controller;
    }

    /**
     * A non-null passed controller is kept; otherwise the factory supplies one for
     * GameTooltipController.class, cast to that type. If both are null, the first controller field
     * write in build throws NullPointerException.
     */
    private void setController(GameTooltipController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) this.controller = builderProvidedController;
        else if(controllerFactory != null) this.controller = (GameTooltipController) controllerFactory.apply(GameTooltipController.class);
    }

    @Override
    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    /**
     * The card title is read from resources under game.mods, and getString throws
     * MissingResourceException when that key is absent.
     */
    @Override
    public void build(GameTooltipController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        VBox gameTooltipRoot = new VBox();
        controller.gameTooltipRoot = gameTooltipRoot;
        gameTooltipRoot.setId("gameTooltipRoot");
        gameTooltipRoot.setSpacing(2.0);
        gameTooltipRoot.getStyleClass().add("game-tooltip");
        TitledPane modsPane = new TitledPane();
        controller.modsPane = modsPane;
        modsPane.setId("modsPane");
        // Collapsing is turned off, so the title bar does not toggle the card's content.
        modsPane.setCollapsible(false);
        modsPane.getStyleClass().add("card");
        modsPane.setText(resources.getString("game.mods"));
        Label modsLabel = new Label();
        controller.modsLabel = modsLabel;
        modsLabel.setId("modsLabel");
        modsLabel.setAlignment(Pos.TOP_LEFT);
        // With max width and height unbounded, the label stretches over the card's content area
        // and keeps its text at the top left, inside 10 px padding.
        modsLabel.setMaxHeight(Double.MAX_VALUE);
        modsLabel.setMaxWidth(Double.MAX_VALUE);
        modsLabel.setText("<Mods>");
        Insets modsLabelPadding = new Insets(10.0, 10.0, 10.0, 10.0);
        modsLabel.setPadding(modsLabelPadding);
        modsPane.setContent(modsLabel);
        Insets modsPanePadding = new Insets(2.0, 2.0, 2.0, 2.0);
        modsPane.setPadding(modsPanePadding);
        gameTooltipRoot.getChildren().add(modsPane);
        TilePane teamsPane = new TilePane();
        controller.teamsPane = teamsPane;
        teamsPane.setId("teamsPane");
        // With two preferred columns, the tile pane's preferred width fits two tiles side by side.
        teamsPane.setPrefColumns(2);
        teamsPane.setTileAlignment(Pos.TOP_LEFT);
        gameTooltipRoot.getChildren().add(teamsPane);
        Insets gameTooltipRootPadding = new Insets(2.0, 2.0, 2.0, 2.0);
        gameTooltipRoot.setPadding(gameTooltipRootPadding);
        setRoot(gameTooltipRoot);
        controller.initialize();
    }

}
