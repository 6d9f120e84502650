/*
 * Assembles a JavaFX panel for offline services: a VBox with five-pixel padding holding a title
 * label read from the resource bundle and an empty container VBox below it. build picks the
 * controller first, puts the root and the container into controller fields, then stores the root
 * and calls controller.initialize(). The title label is not stored anywhere on the controller.
 */
package com.alnofen.client.fx2j.theme.login;

import com.alnofen.client.login.OfflineServicesController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class OfflineServicesEtherealBuilder implements Fx2jBuilder<OfflineServicesController, VBox> {

    private OfflineServicesController controller;

    private VBox root;

    public OfflineServicesEtherealBuilder() {
    }

    public OfflineServicesController getController() {
        return controller;
    }

    /**
     * The caller's controller is used when it is non-null; otherwise the factory supplies an
     * instance that is cast to OfflineServicesController. With neither supplied and no earlier
     * controller, the field stays null and the next field write throws NullPointerException.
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
            // Looks up the login.offlineServices.title key. ResourceBundle.getString throws
            // MissingResourceException if the key is absent, and this call throws
            // NullPointerException if resources is null.
            titleLabel.setText(resources.getString("login.offlineServices.title"));
            offlineServicesRoot.getChildren().add(titleLabel);
        }
        {
            // Starts with no children; the controller receives it through
            // offlineServicesContainer.
            VBox offlineServicesContainer = new VBox();
            controller.offlineServicesContainer = offlineServicesContainer;
            offlineServicesContainer.setId("offlineServicesContainer");
            offlineServicesRoot.getChildren().add(offlineServicesContainer);
        }
        {
            // Even five-pixel inset around the content, matching the root's 5.0 spacing.
            Insets insets = new Insets(5.0, 5.0, 5.0, 5.0);
            offlineServicesRoot.setPadding(insets);
        }
        setRoot(offlineServicesRoot);
        // Final call, made after the root and the container are both in place.
        controller.initialize();
    }

}
