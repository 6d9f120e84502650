/*
 * Builds an offline-services panel in JavaFX: a padded VBox with a localized title label above an
 * empty VBox container. build resolves the controller, writes the root and the container into its
 * fields, stores the root, and calls controller.initialize() last. The title label is never given
 * to the controller, so the only nodes it can reach are the root and the container.
 */
package com.alnofen.client.fx2j.theme.login;

import com.alnofen.client.login.OfflineServicesController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class OfflineServicesBuilder implements Fx2jBuilder<OfflineServicesController, VBox> {

    private OfflineServicesController controller;

    private VBox root;

    public OfflineServicesBuilder() {
    }

    public OfflineServicesController getController() {
        return controller;
    }

    /**
     * A controller passed by the caller takes priority; the factory is used only when it is null,
     * and its result is cast. If both are null on a new builder, controller remains null and build
     * fails with NullPointerException.
     */
    private void setController(OfflineServicesController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (OfflineServicesController) controllerFactory.apply(OfflineServicesController.class);
        }
    }

    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    @SuppressWarnings({"unchecked", "UnnecessaryLocalVariable"})
    public void build(OfflineServicesController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        VBox offlineServicesRoot = new VBox();
        controller.offlineServicesRoot = offlineServicesRoot;
        offlineServicesRoot.setId("offlineServicesRoot");
        offlineServicesRoot.setSpacing(5.0);
        offlineServicesRoot.getStyleClass().add("announcement");
        {
            Label titleLabel = new Label();
            titleLabel.getStyleClass().add("h3");
            // Unlike the static labels in this package, this text comes from the bundle. A missing
            // key throws MissingResourceException, and a null bundle throws NullPointerException.
            titleLabel.setText(resources.getString("login.offlineServices.title"));
            offlineServicesRoot.getChildren().add(titleLabel);
        }
        {
            // Created empty; build adds no children to it and only exposes it to the controller
            // through its field.
            VBox offlineServicesContainer = new VBox();
            controller.offlineServicesContainer = offlineServicesContainer;
            offlineServicesContainer.setId("offlineServicesContainer");
            offlineServicesRoot.getChildren().add(offlineServicesContainer);
        }
        {
            // Five pixels of padding on each side, the same size as the gap between the title and
            // the container.
            Insets insets = new Insets(5.0, 5.0, 5.0, 5.0);
            offlineServicesRoot.setPadding(insets);
        }
        setRoot(offlineServicesRoot);
        // Called once the root and the container fields are both set.
        controller.initialize();
    }

}
