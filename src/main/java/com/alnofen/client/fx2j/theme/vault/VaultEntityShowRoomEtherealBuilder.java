/*
 * Builds the same show-room section as VaultEntityShowRoomBuilder with the same heading and
 * wrapping card pane. Its "more" control differs: a text button with a trailing forward icon,
 * placed in an HBox carrying the vault-chrome style. The root, label, pane and moreButton are
 * stored in VaultEntityShowRoomController before initialize. The controller comes from the caller,
 * from the factory, or from a new instance, in that order.
 */
package com.alnofen.client.fx2j.theme.vault;

import com.alnofen.client.vault.VaultEntityShowRoomController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class VaultEntityShowRoomEtherealBuilder implements Fx2jBuilder<VaultEntityShowRoomController, VBox> {

    private VaultEntityShowRoomController controller;

    private VBox root;

    public VaultEntityShowRoomEtherealBuilder() {
    }

    @Override
    public VaultEntityShowRoomController getController() {
        return this.controller;
    }

    /**
     * Falls back from the caller's instance to the factory and then to the no-argument
     * constructor, so build always has a controller to fill.
     */
    private void setController(VaultEntityShowRoomController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (VaultEntityShowRoomController) controllerFactory.apply(VaultEntityShowRoomController.class);
        } else {
            this.controller = new VaultEntityShowRoomController();
        }
    }

    @Override
    public VBox getRoot() {
        return this.root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    @Override
    public void build(VaultEntityShowRoomController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

    VBox root = new VBox();
    this.controller.root = root;
    root.setId("root");
    Label label = new Label();
    this.controller.label = label;
    label.setId("label");
    ReadOnlyDoubleProperty rootWidth = root.widthProperty();
    // The heading's preferred width tracks the root's width, so it spans the column as it resizes.
    label.prefWidthProperty().bind(rootWidth);
    label.getStyleClass().add("h2");
    label.setText(resources.getString("vault.replays.ownReplays"));
    root.getChildren().add(label);

    FlowPane pane = new FlowPane();
    this.controller.pane = pane;
    pane.setId("pane");
    pane.setHgap(10.0);
    pane.setMaxWidth(java.lang.Double.MAX_VALUE);
    pane.setPrefWrapLength(1500.0);
    // This is the preferred width the pane reports. Actual wrapping happens at whatever width
    // layout gives it.
    pane.setVgap(10.0);
    root.getChildren().add(pane);

    // The action row holds only moreButton, and it carries the vault-chrome style used by the
    // other vault toolbars.
    HBox actionBox = new HBox();
    Button moreButton = new Button();
    this.controller.moreButton = moreButton;
    moreButton.setId("moreButton");
    // RIGHT places the forward icon after the translated "more" text.
    moreButton.setContentDisplay(ContentDisplay.RIGHT);
    moreButton.setMnemonicParsing(false);
    moreButton.getStyleClass().add("vault-show-more-tile");
    moreButton.setText(resources.getString("vault.more"));
    Region forwardIcon = new Region();
    forwardIcon.getStyleClass().add("icon");
    forwardIcon.getStyleClass().add("forward-icon");
    moreButton.setGraphic(forwardIcon);
    actionBox.getChildren().add(moreButton);
    actionBox.getStyleClass().add("vault-chrome");
    root.getChildren().add(actionBox);
    root.setAlignment(Pos.TOP_LEFT);
    root.setSpacing(10.0);
    setRoot(root);


        // Called after all four fields are set and the root is stored, so initialize can use them.
        this.controller.initialize();
    }
}
