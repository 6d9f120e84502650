/*
 * Builds a fixed-size JavaFX note-editing panel and wires each of its nodes into a
 * PlayerNoteController. build first resolves the controller. It then creates a VBox holding a 400
 * by 100 text area and a right-aligned row with a character-count label and cancel and OK buttons,
 * storing each node in a controller field as it goes. It records the VBox as the root and calls
 * the controller's initialize last. getController and getRoot return null until build has run, and
 * a later build replaces both.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.player.PlayerNoteController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.layout.VBox;

public class PlayerNoteBuilder implements Fx2jBuilder<PlayerNoteController, VBox> {

    /**
     * Set only by setController, and build writes nodes into it, so it must be non-null before the
     * first node is created.
     */
    private PlayerNoteController controller;

    @Override
    public PlayerNoteController getController() {
        return controller;
    }

    /**
     * A controller passed in wins over the factory. With neither, the field keeps its old value,
     * which is null on a first build, so callers must supply one of the two.
     */
    private void setController(PlayerNoteController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (PlayerNoteController) controllerFactory.apply(PlayerNoteController.class);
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
    public void build(PlayerNoteController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        VBox vBox1 = new VBox();
        // Each node goes into its controller field as it is created, so by the time initialize
        // runs every field is filled.
        controller.root = vBox1;
        vBox1.setId("root");
        {
            javafx.scene.control.TextArea textArea0 = new javafx.scene.control.TextArea();
            controller.textArea = textArea0;
            textArea0.setId("textArea");
            // With the root's 10-pixel padding on each side, the panel's preferred width becomes
            // 400 + 20 = 420, unless the button row is wider.
            textArea0.setPrefHeight(100);
            textArea0.setPrefWidth(400);
            vBox1.getChildren().add(textArea0);
        }
        {
            javafx.scene.layout.HBox hBox1 = new javafx.scene.layout.HBox();
            {
                javafx.scene.control.Label label1 = new javafx.scene.control.Label();
                controller.charactersCountLabel = label1;
                label1.setId("charactersCountLabel");
                hBox1.getChildren().add(label1);
            }
            {
                javafx.scene.control.Button button1 = new javafx.scene.control.Button();
                controller.cancelButton = button1;
                button1.setId("cancelButton");
                // Mnemonic parsing is off, so an underscore in the localized text is shown as
                // written rather than marking a shortcut key.
                button1.setMnemonicParsing(false);
                // getString throws MissingResourceException when the key is absent, so the bundle
                // must define both "cancel" and "ok".
                button1.setText(resources.getString("cancel"));
                hBox1.getChildren().add(button1);
            }
            {
                javafx.scene.control.Button button2 = new javafx.scene.control.Button();
                controller.okButton = button2;
                button2.setId("okButton");
                button2.setMnemonicParsing(false);
                button2.setText(resources.getString("ok"));
                // The lambda reads the controller field when the click happens. It listens for
                // mouse clicks, and keyboard activation raises an action event that this handler
                // does not receive.
                button2.setOnMouseClicked(event -> controller.okButtonClicked());
                hBox1.getChildren().add(button2);
            }
            hBox1.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
            hBox1.setSpacing(5);
            vBox1.getChildren().add(hBox1);
        }
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so minimum and maximum equal the preferred
        // size and the panel keeps its computed size whatever its parent offers.
        vBox1.setMaxHeight(Double.NEGATIVE_INFINITY);
        vBox1.setMaxWidth(Double.NEGATIVE_INFINITY);
        vBox1.setMinHeight(Double.NEGATIVE_INFINITY);
        vBox1.setMinWidth(Double.NEGATIVE_INFINITY);
        vBox1.setSpacing(10);
        vBox1.setOpaqueInsets(new javafx.geometry.Insets(0, 0, 0, 0));
        vBox1.setPadding(new javafx.geometry.Insets(10, 10, 10, 10));
        setRoot(vBox1);

        // Runs last so the controller can rely on every injected node, root included, being in
        // place.
        controller.initialize();
    }
}
