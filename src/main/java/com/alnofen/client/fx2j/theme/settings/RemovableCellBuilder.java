/*
 * Builds one list cell row: a label that takes all spare width and a remove button at the right
 * end whose icon is a CSS-styled Region. build resolves the controller, injects the root and the
 * label, routes the button's action to onRemoveButtonClicked, stores the root, and then calls
 * initialize.
 */
package com.alnofen.client.fx2j.theme.settings;

import com.alnofen.client.preferences.ui.RemovableListCellController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class RemovableCellBuilder implements Fx2jBuilder<RemovableListCellController, HBox> {

    
    /**
     * Null before build; afterwards it is never null, because setController has a final fallback.
     */
    private RemovableListCellController controller;

    @Override
    public RemovableListCellController getController() {
        return controller;
    }

    /**
     * Order is supplied controller, then factory, then a new instance made with the no-argument
     * constructor, so build never reaches the field assignments with a null controller.
     */
    private void setController(RemovableListCellController builderProvidedController,
            Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        }
        else if (controllerFactory != null) {
            this.controller = (RemovableListCellController)controllerFactory.apply(RemovableListCellController.class);
        }
        else {
            this.controller = new RemovableListCellController();
        }
    }

    private HBox root;

    @Override
    public HBox getRoot() {
        return root;
    }

    private void setRoot(HBox builderProvidedRoot) {
        this.root = builderProvidedRoot;
    }

    @Override
    public void build(
        RemovableListCellController builderProvidedController,
        HBox builderProvidedRoot,
        ResourceBundle resources,
        Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        HBox root_ = new HBox();
        controller.removableCellRoot = root_;
        root_.setId("removableCellRoot");
        // CENTER_LEFT centers the label and the button vertically and packs them from the left.
        root_.setAlignment(Pos.CENTER_LEFT);

        Label label = new Label();
        controller.label = label;
        label.setId("label");
        // A maximum width of Double.MAX_VALUE together with ALWAYS growth lets the label absorb
        // all free width, which pushes the button to the right edge.
        label.setMaxWidth(Double.MAX_VALUE);
        label.setText("Label");
        HBox.setHgrow(label, Priority.ALWAYS);
        root_.getChildren().add(label);

        Button button = new Button();
        // Mnemonic parsing is off, so any underscore in the button text would show as written.
        button.setMnemonicParsing(false);
        button.getStyleClass().add("remove-item-button");

        // An empty Region draws nothing of its own; its look comes only from the remove-icon and
        // icon style classes.
        Region region = new Region();
        region.getStyleClass().add("remove-icon");
        region.getStyleClass().add("icon");
        button.setGraphic(region);
        // The button is not injected into the controller; this handler is its only link, and it
        // reads the controller when the button is pressed.
        button.setOnAction(event -> controller.onRemoveButtonClicked());
        root_.getChildren().add(button);
        setRoot(root_);

        
        // Called after the label, the root and the handler are in place.
        controller.initialize();
    }
    
}
