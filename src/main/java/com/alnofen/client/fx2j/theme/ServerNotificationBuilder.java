/*
 * Builds a JavaFX error-notification panel and injects its nodes into a
 * ServerNotificationController. build resolves the controller, then creates a VBox styled
 * "content" holding a WebView for the message, an "h2" heading with the localized errorDetails
 * text and a read-only wrapping text area. Each node is stored in a controller field, the VBox
 * becomes the root, and initialize runs last. The text area is the only child set to grow, so
 * spare height goes to it.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.notification.ServerNotificationController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.layout.VBox;

public class ServerNotificationBuilder implements Fx2jBuilder<ServerNotificationController, VBox> {

    private ServerNotificationController controller;

    @Override
    public ServerNotificationController getController() {
        return controller;
    }

    /**
     * There is no fallback instance: callers must supply a controller or a factory, otherwise the
     * field stays null.
     */
    private void setController(ServerNotificationController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (ServerNotificationController) controllerFactory.apply(ServerNotificationController.class);
        }
    }

    private VBox root;

    @Override
    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    @Override
    public void build(ServerNotificationController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        VBox vBox1 = new VBox();
        controller.serverNotificationRoot = vBox1;
        vBox1.setId("serverNotificationRoot");
        vBox1.setMaxHeight(Double.MAX_VALUE);
        vBox1.setSpacing(20);
        vBox1.getStyleClass().add("content");
        {
            javafx.scene.web.WebView webView1 = new javafx.scene.web.WebView();
            controller.errorMessageView = webView1;
            webView1.setId("errorMessageView");
            webView1.setMinHeight(50);
            webView1.setMinWidth(100);
            webView1.setPrefHeight(100);
            // -1 is Region.USE_COMPUTED_SIZE, so the WebView computes its own preferred width. Its
            // height prefers 100 and never drops below 50.
            webView1.setPrefWidth(-1);
            vBox1.getChildren().add(webView1);
        }
        {
            javafx.scene.control.Label label3 = new javafx.scene.control.Label();
            controller.exceptionAreaTitleLabel = label3;
            label3.setId("exceptionAreaTitleLabel");
            label3.getStyleClass().add("h2");
            label3.setText(resources.getString("errorDetails"));
            vBox1.getChildren().add(label3);
        }
        {
            javafx.scene.control.TextArea textArea1 = new javafx.scene.control.TextArea();
            controller.exceptionTextArea = textArea1;
            textArea1.setId("exceptionTextArea");
            textArea1.setEditable(false);
            textArea1.setMaxHeight(Double.MAX_VALUE);
            textArea1.setMaxWidth(Double.MAX_VALUE);
            textArea1.setWrapText(true);
            // ALWAYS hands this area the panel's spare height, and its MAX_VALUE limits let it
            // expand to fill that space.
            javafx.scene.layout.VBox.setVgrow(textArea1, javafx.scene.layout.Priority.ALWAYS);
            vBox1.getChildren().add(textArea1);
        }
        // These constraints are stored on the root and apply when its parent is a VBox, letting
        // the panel grow vertically with a 10-pixel margin on every side.
        javafx.scene.layout.VBox.setVgrow(vBox1, javafx.scene.layout.Priority.ALWAYS);
        javafx.scene.layout.VBox.setMargin(vBox1, new javafx.geometry.Insets(10, 10, 10, 10));
        setRoot(vBox1);

        // Runs after all nodes are injected.
        controller.initialize();
    }
}
