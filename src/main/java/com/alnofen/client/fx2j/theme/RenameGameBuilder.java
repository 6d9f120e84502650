/*
 * Builds a JavaFX rename panel and wires its nodes into a RenameGameController. build resolves the
 * controller and creates a VBox with a title text field above a right-aligned cancel and OK row,
 * assigning each node to a controller field. It records the VBox as the root and then calls
 * initialize. The root's width is held between 300 and 500 pixels while its height stays at its
 * preferred value. getController and getRoot return null before build runs.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.fx.contextmenu.RenameGameController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.layout.VBox;

public class RenameGameBuilder implements Fx2jBuilder<RenameGameController, VBox> {

    private RenameGameController controller;

    @Override
    public RenameGameController getController() {
        return controller;
    }

    /**
     * Precedence is the passed controller, then the factory, then a new instance from the
     * no-argument constructor, so this builder works without any factory.
     */
    private void setController(RenameGameController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (RenameGameController) controllerFactory.apply(RenameGameController.class);
        } else {
            controller = new RenameGameController();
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
    public void build(RenameGameController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        VBox vBox1 = new VBox();
        controller.root = vBox1;
        vBox1.setId("root");
        {
            javafx.scene.control.TextField textField0 = new javafx.scene.control.TextField();
            controller.titleField = textField0;
            textField0.setId("titleField");
            vBox1.getChildren().add(textField0);
        }
        {
            javafx.scene.layout.HBox hBox1 = new javafx.scene.layout.HBox();
            {
                javafx.scene.control.Button button1 = new javafx.scene.control.Button();
                controller.cancelButton = button1;
                button1.setId("cancelButton");
                button1.setMnemonicParsing(false);
                button1.setText(resources.getString("cancel"));
                hBox1.getChildren().add(button1);
            }
            {
                javafx.scene.control.Button button2 = new javafx.scene.control.Button();
                controller.okButton = button2;
                button2.setId("okButton");
                button2.setMnemonicParsing(false);
                button2.setText(resources.getString("ok"));
                // The lambda reads the controller field when clicked. It responds to mouse clicks,
                // not to keyboard action events.
                button2.setOnMouseClicked(event -> controller.okButtonClicked());
                hBox1.getChildren().add(button2);
            }
            hBox1.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
            hBox1.setSpacing(5);
            vBox1.getChildren().add(hBox1);
        }
        vBox1.setMaxHeight(Double.NEGATIVE_INFINITY);
        // With a 300 minimum and a 500 maximum, and 10-pixel padding on each side, content gets
        // between 280 and 480 pixels of width.
        vBox1.setMaxWidth(500);
        // Height min and max use the preferred size, so the panel is exactly as tall as field plus
        // 10 spacing plus button row plus 20 padding.
        vBox1.setMinHeight(Double.NEGATIVE_INFINITY);
        vBox1.setMinWidth(300);
        vBox1.setSpacing(10);
        vBox1.setPadding(new javafx.geometry.Insets(10, 10, 10, 10));
        setRoot(vBox1);

        // Runs last, after root, field and buttons are assigned.
        controller.initialize();
    }
}
