/*
 * Builds the JavaFX node tree for a list-cell row: a horizontal box holding a label that fills the
 * spare width and a button whose graphic is an empty region styled by the "icon" class. build
 * first resolves the controller, then creates each node, stores it in the controller field of the
 * same name, attaches it to its parent, records the root and finally calls the controller's
 * initialize. getController and getRoot return what the last build set, so both are null before
 * build runs.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.fx.IconButtonListCellController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class IconButtonListCellEtherealBuilder implements Fx2jBuilder<IconButtonListCellController, HBox> {
    private IconButtonListCellController controller;
    private HBox root;

    @Override
    public IconButtonListCellController getController() {
        return this.controller;
    }

    /**
     * Picks the controller in priority order: a passed-in instance wins, otherwise the factory is
     * asked by class and its result cast (a wrong type throws ClassCastException), otherwise a new
     * instance is made.
     */
    private void setController(IconButtonListCellController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        }
        else if (controllerFactory != null) {
            this.controller = (IconButtonListCellController) controllerFactory.apply(IconButtonListCellController.class);
        }
        else {
            this.controller = new IconButtonListCellController();
        }
    }

    @Override
    public HBox getRoot() {
        return this.root;
    }

    private void setRoot(HBox root) {

        this.root = root;
    }

    @Override
    public void build(IconButtonListCellController builderProvidedController, HBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        final HBox root = new HBox();
        this.controller.root = root;
        root.setId("root");

        final Label label = new Label();
        this.controller.label = label;
        label.setId("label");
        label.setMaxHeight(Double.MAX_VALUE);
        label.setMaxWidth(Double.MAX_VALUE);
        // An always-grow constraint plus an unbounded max width lets the label take all spare
        // width, pushing the button to the right end of the row.
        HBox.setHgrow(label, Priority.ALWAYS);

        root.getChildren().add(label);

        final Button iconButton = new Button();
        this.controller.iconButton = iconButton;
        iconButton.setId("iconButton");

        final Region iconRegion = new Region();
        this.controller.iconRegion = iconRegion;
        iconRegion.setId("iconRegion");
        iconRegion.getStyleClass().add("icon");

        iconButton.setGraphic(iconRegion);

        root.getChildren().add(iconButton);

        setRoot(root);

        // Called last so that every node field and the root are already set when the controller's
        // setup runs.
        this.controller.initialize();
    }
}
