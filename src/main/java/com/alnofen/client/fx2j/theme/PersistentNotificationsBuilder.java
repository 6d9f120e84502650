/*
 * Builds the container for the list of persistent notifications: a VBox padded by 10 whose only
 * starting child is a label shown when there are no notifications. The build method resolves the
 * controller, injects the root and the label into its fields as they are created, stores the root,
 * and then calls controller.initialize(), so initialize sees both fields set. The label text is
 * looked up in the resource bundle.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.notification.PersistentNotificationsController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class PersistentNotificationsBuilder implements Fx2jBuilder<PersistentNotificationsController, VBox> {
    @Override
    public PersistentNotificationsController getController() {
        // Returns the stored controller, null until build has resolved one.
        return controller != null ? controller : null;
    }

    private void setController(
            PersistentNotificationsController controller,
            Function<Class<?>, Object> controllerFactory) {

        // The caller's instance comes first; otherwise the factory result is cast to
        // PersistentNotificationsController. If both are null the field is left unchanged.
        if (controller != null) {
            this.controller = controller;
        } else if (controllerFactory != null) {
            this.controller = (PersistentNotificationsController) controllerFactory.apply(
                    PersistentNotificationsController.class);
        }
    }

    private PersistentNotificationsController controller;

    @Override
    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    private VBox root;

    @Override
    public void build(
            PersistentNotificationsController builderProvidedController,
            VBox builderProvidedRoot,
            ResourceBundle resources,
            Function<Class<?>, Object> controllerFactory) {

        setController(builderProvidedController, controllerFactory);

        VBox root = new VBox();
        controller.persistentNotificationsRoot = root;
        root.setId("persistentNotificationsRoot");
        // Keeps the container at least 240 wide even when it holds only the empty-state label.
        root.setMinWidth(240.0);
        root.getStyleClass().add("persistent-notifications");

        Label noNotificationsLabel = new Label();
        controller.noNotificationsLabel = noNotificationsLabel;
        noNotificationsLabel.setId("noNotificationsLabel");
        noNotificationsLabel.getStyleClass().add("no-notifications");
        // getString throws MissingResourceException when "notifications.empty" is absent, so the
        // bundle passed to build must contain that key.
        noNotificationsLabel.setText(resources.getString("notifications.empty"));
        root.getChildren().add(noNotificationsLabel);

        Insets padding = new Insets(10.0, 10.0, 10.0, 10.0);
        root.setPadding(padding);

        setRoot(root);
        // Called after the root is stored and both fields are injected.
        controller.initialize();
    }
}
