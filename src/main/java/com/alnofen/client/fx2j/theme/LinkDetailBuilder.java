/*
 * Builds one row of a link list: a fixed-width wrapping name label next to a button that calls the
 * controller's open method. build resolves the controller, stores the root and the name label in
 * its fields, wires the button, records the root and then calls initialize. The button text comes
 * from the bundle key "open.in.browser", and getString throws MissingResourceException if it is
 * missing.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.main.LinkDetailController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class LinkDetailBuilder implements Fx2jBuilder<LinkDetailController, HBox> {
    private LinkDetailController controller;
    private HBox root;

    @Override
    public LinkDetailController getController() {
        return this.controller;
    }

    /**
     * Only two sources are tried, the passed-in controller and then the factory; with both null
     * the field keeps its earlier value, so on a fresh builder build throws NullPointerException
     * at the first controller field assignment.
     */
    private void setController(LinkDetailController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        }
        else if (controllerFactory != null) {
            this.controller = (LinkDetailController) controllerFactory.apply(LinkDetailController.class);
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
    public void build(LinkDetailController builderProvidedController, HBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        final HBox root = new HBox();
        this.controller.root = root;
        root.setId("root");
        // Negative infinity is the JavaFX USE_PREF_SIZE value, so these four calls pin the row to
        // its preferred size instead of letting a parent stretch or shrink it.
        root.setMaxHeight(Double.NEGATIVE_INFINITY);
        root.setMaxWidth(Double.NEGATIVE_INFINITY);
        root.setMinHeight(Double.NEGATIVE_INFINITY);
        root.setMinWidth(Double.NEGATIVE_INFINITY);
        root.setSpacing(10.0);

        // Insets run top, right, bottom, left: no top padding and 10 pixels on the other sides, so
        // the row's width is 30 plus 200 for the label plus the button's width.
        final Insets insets = new Insets(0.0, 10.0, 10.0, 10.0);
        root.setPadding(insets);

        final Label name = new Label();
        this.controller.name = name;
        name.setId("name");
        name.setMaxHeight(Double.MAX_VALUE);
        name.setPrefWidth(200.0);
        name.setText("Label");
        name.setWrapText(true);

        root.getChildren().add(name);

        final Button openButton = new Button();
        openButton.setText(resources.getString("open.in.browser"));
        // The lambda reads this.controller at click time, so a later build on the same builder
        // makes this button call the newer controller.
        openButton.setOnAction(_action -> this.controller.open());

        root.getChildren().add(openButton);

        setRoot(root);

        this.controller.initialize();
    }
}
