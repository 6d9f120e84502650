/*
 * Builds a scrollable panel whose content is a vertical container for links; build adds no
 * children to the container itself. It resolves the controller, stores the scroll pane and
 * container in the matching controller fields, records the scroll pane as root and then calls
 * initialize.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.main.LinksAndHelpController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

public class LinksAndHelpBuilder implements Fx2jBuilder<LinksAndHelpController, ScrollPane> {
    private LinksAndHelpController controller;
    private ScrollPane root;

    @Override
    public LinksAndHelpController getController() {
        return this.controller;
    }

    /**
     * Only a passed-in controller or the factory's result is used; with both null the field stays
     * unset and build throws NullPointerException at its first field assignment.
     */
    private void setController(LinksAndHelpController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        }
        else if (controllerFactory != null) {
            this.controller = (LinksAndHelpController) controllerFactory.apply(LinksAndHelpController.class);
        }
    }

    @Override
    public ScrollPane getRoot() {
        return this.root;
    }

    private void setRoot(ScrollPane root) {

        this.root = root;
    }

    @Override
    public void build(LinksAndHelpController builderProvidedController, ScrollPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        final ScrollPane root = new ScrollPane();
        this.controller.root = root;
        root.setId("root");

        final VBox linkContainer = new VBox();
        this.controller.linkContainer = linkContainer;
        linkContainer.setId("linkContainer");
        // Min and max set to the JavaFX USE_PREF_SIZE value keep the container at its preferred
        // size, so it follows its children's size and the scroll pane scrolls instead of squeezing
        // it.
        linkContainer.setMaxHeight(Double.NEGATIVE_INFINITY);
        linkContainer.setMaxWidth(Double.NEGATIVE_INFINITY);
        linkContainer.setMinHeight(Double.NEGATIVE_INFINITY);
        linkContainer.setMinWidth(Double.NEGATIVE_INFINITY);
        linkContainer.setSpacing(10.0);

        final Insets insets = new Insets(10.0, 10.0, 10.0, 10.0);
        // With 10 spacing and 10 padding, three children would make the container 20 for padding
        // plus 20 for two gaps plus their heights.
        linkContainer.setPadding(insets);

        root.setContent(linkContainer);
        root.setMaxHeight(Double.MAX_VALUE);
        // The pane is at least 500 pixels high and may grow without limit when its parent offers
        // more room.
        root.setMinHeight(500.0);

        setRoot(root);

        this.controller.initialize();
    }
}
