/*
 * Builds the area that holds transient notifications: a vertical box with small gaps between its
 * children. build resolves the controller and creates the box. It hands the box to the controller
 * through its transientNotificationsRoot field and keeps it as the builder's root. It calls
 * initialize last, so getController and getRoot return the built objects only after build has run.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.notification.TransientNotificationsController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.layout.VBox;

public class TransientNotificationsEtherealBuilder implements Fx2jBuilder<TransientNotificationsController, VBox> {
    private TransientNotificationsController controller;
    private VBox root;

    @Override
    public TransientNotificationsController getController() {
        return controller;
    }

    /**
     * The caller's controller is used when given, otherwise the factory's. With neither, no
     * controller is set, so the caller must supply one of them before build dereferences it.
     */
    private void setController(TransientNotificationsController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null)
            this.controller = builderProvidedController;
        else if (controllerFactory != null) {
            this.controller = (TransientNotificationsController) controllerFactory.apply(TransientNotificationsController.class);
        }
    }

    @Override
    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    @Override
    public void build(TransientNotificationsController builderProvidedController, VBox builderProvidedRoot,
                      ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        // <VBox> - transientNotificationsRoot
        VBox transientNotificationsRoot = new VBox();
        this.controller.transientNotificationsRoot = transientNotificationsRoot;
        transientNotificationsRoot.setId("transientNotificationsRoot");
        // Minimum sizes of 0 allow the box to be squeezed below its content. The preferred width
        // is 360, and 5 of padding per side leaves 350 of content width, with 5 between children.
        transientNotificationsRoot.setMinHeight(0.0);
        transientNotificationsRoot.setMinWidth(0.0);
        transientNotificationsRoot.setPrefWidth(360.0);
        transientNotificationsRoot.setSpacing(5.0);
        Insets padding = new Insets(5.0, 5.0, 5.0, 5.0);
        transientNotificationsRoot.setPadding(padding);

        this.setRoot(transientNotificationsRoot);
        // This is called after the field assignment and setRoot, so the controller's initialize
        // can rely on transientNotificationsRoot.
        this.controller.initialize();
    }
}
