/*
 * Builds a context menu entry for picking an avatar: a hidden CustomMenuItem whose content is a
 * ComboBox. build resolves the controller, creates each node and stores it directly in the
 * controller's fields. Only once the tree is complete does it call the controller's initialize, so
 * that method can rely on root and avatarComboBox being set. getController and getRoot return what
 * the last build produced and are null before any build.
 */
package com.alnofen.client.fx2j.theme.chat;

import com.alnofen.client.fx.contextmenu.AvatarPickerCustomMenuItemController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.ComboBox;
import javafx.scene.control.CustomMenuItem;

public class AvatarPickerMenuItemBuilder implements Fx2jBuilder<AvatarPickerCustomMenuItemController, CustomMenuItem> {
    private AvatarPickerCustomMenuItemController controller;
    private CustomMenuItem root;

    @Override
    public AvatarPickerCustomMenuItemController getController() {
        return controller;
    }

    /**
     * A controller passed in by the caller takes priority over the factory. If both are null the
     * field stays unset, and build then fails with a NullPointerException at its first controller
     * field write.
     */
    private void setController(AvatarPickerCustomMenuItemController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (AvatarPickerCustomMenuItemController) controllerFactory.apply(AvatarPickerCustomMenuItemController.class);
        }
    }

    @Override
    public CustomMenuItem getRoot() {
        return root;
    }

    private void setRoot(CustomMenuItem root) {
        this.root = root;
    }

    @Override
    public void build(AvatarPickerCustomMenuItemController builderProvidedController, CustomMenuItem builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        CustomMenuItem root = new CustomMenuItem();
        this.controller.root = root;
        root.setId("root");
        // Keeps the menu open when this item is clicked, so the user can work the combo box.
        root.setHideOnClick(false);
        root.setMnemonicParsing(false);
        root.setVisible(false);

        ComboBox avatarComboBox = new ComboBox();
        this.controller.avatarComboBox = avatarComboBox;
        avatarComboBox.setId("avatarComboBox");
        avatarComboBox.setMaxWidth(Double.MAX_VALUE);
        root.setContent(avatarComboBox);

        setRoot(root);
        // Called last so the controller sees a fully wired item.
        this.controller.initialize();
    }
}
