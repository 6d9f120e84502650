/*
 * Produces the map vault view by running the shared vault entity builder with a map controller and
 * taking over its root. build must run before getController or getRoot return anything but null.
 * The controller is chosen first, so the shared builder has it when it fills the view.
 */
package com.alnofen.client.fx2j.theme.vault.map;

import com.alnofen.client.fx2j.theme.vault.VaultEntityEtherealBuilder;
import com.alnofen.client.vault.MapVaultController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.layout.BorderPane;

/**
 * Builds the map vault: the ethereal vault entity view with a MapVaultController, which fills the
 * search, show rooms and cards with maps.
 */
public class MapVaultEtherealBuilder implements Fx2jBuilder<MapVaultController, BorderPane> {

    /**
     * Set only by build; it stays null if neither a controller nor a factory is given.
     */
    private MapVaultController controller;
    private BorderPane root;

    @Override
    public MapVaultController getController() {
        return controller;
    }

    /**
     * A supplied controller takes precedence over the factory; with neither, build fails at its
     * first controller access.
     */
    private void setController(MapVaultController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (MapVaultController) controllerFactory.apply(MapVaultController.class);
        }
    }

    @Override
    public BorderPane getRoot() {
        return root;
    }

    private void setRoot(BorderPane root) {
        this.root = root;
    }

    @Override
    public void build(MapVaultController builderProvidedController, BorderPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        // The shared vault view gets this builder's map controller, so its fields are filled and
        // initialize runs on it.
        VaultEntityEtherealBuilder vaultEntityBuilder = new VaultEntityEtherealBuilder();
        // The null root lets the shared builder create its own BorderPane.
        vaultEntityBuilder.build(controller, null, resources, controllerFactory);

        // The shared builder's root becomes this builder's root, so both return the same node.
        setRoot(vaultEntityBuilder.getRoot());
    }
}
