/*
 * Builds one row of a removable map list in code as a fixed-width HBox with a 32-pixel preview
 * image, a map name label and a small remove button. Each node goes into a
 * RemovableMapCellController field as soon as it exists. build resolves the controller, lays out
 * the nodes left to right and adds padding. It then records the root and calls initialize last,
 * once every field is set.
 */
package com.alnofen.client.fx2j.theme.vault.map;

import com.alnofen.client.map.management.RemovableMapCellController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

public class RemovableMapCellBuilder implements Fx2jBuilder<RemovableMapCellController, HBox> {

    private RemovableMapCellController controller;
    private HBox root;

    @Override
    public RemovableMapCellController getController() {
        return controller;
    }

    /**
     * A supplied controller is used as is, and the factory is asked only otherwise. With both null
     * on a fresh builder, build throws NullPointerException at its first field assignment.
     */
    private void setController(RemovableMapCellController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null){
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (RemovableMapCellController) controllerFactory.apply(com.alnofen.client.map.management.RemovableMapCellController.class);
        }
    }

    @Override
    public HBox getRoot() {
        return root;
    }

    private void setRoot(HBox root) {
        this.root = root;
    }

    @Override
    public void build(RemovableMapCellController builderProvidedController,  HBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        HBox root = new HBox();
        controller.root = root;
        root.setId("root");
        root.setAlignment(Pos.CENTER_LEFT);
        // USE_PREF_SIZE (NEGATIVE_INFINITY) pins min and max width to the preferred 370.
        root.setMaxHeight(Double.NEGATIVE_INFINITY);
        root.setMaxWidth(Double.NEGATIVE_INFINITY);
        root.setMinHeight(Double.NEGATIVE_INFINITY);
        root.setMinWidth(Double.NEGATIVE_INFINITY);
        // A fixed left-to-right orientation keeps image, label and button in that order even
        // inside a right-to-left scene.
        root.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        root.setPrefWidth(370.0);

        ImageView imageView = new ImageView();
        controller.previewMapView = imageView;
        imageView.setId("previewMapView");
        imageView.setFitHeight(32.0);
        imageView.setFitWidth(32.0);
        // Picking on bounds makes clicks on transparent pixels still hit the image.
        imageView.setPickOnBounds(true);
        // The image fits a 32-by-32 box with its ratio kept, so a 64-by-48 image shows as 32 by
        // 24.
        imageView.setPreserveRatio(true);

        root.getChildren().add(imageView);

        Label label = new Label();
        controller.mapNameLabel = label;
        label.setId("mapNameLabel");
        label.setPrefWidth(280.0);

        HBox.setMargin(label, new Insets(0.0, 5.0, 0.0, 5.0));
        root.getChildren().add(label);

        Button button = new Button();
        controller.removeButton = button;
        button.setId("removeButton");
        button.setMnemonicParsing(false);
        button.setPrefHeight(24.0);
        button.setPrefWidth(24.0);

        // The region is the button's only graphic, and its look comes from the icon and
        // uninstall-icon style classes.
        Region region = new Region();
        ObservableList<String> styleClasses = region.getStyleClass();
        String iconStyleClass = "icon";
        styleClasses.add(iconStyleClass);
        String uninstallIconStyleClass = "uninstall-icon";
        styleClasses.add(uninstallIconStyleClass);
        button.setGraphic(region);
        root.getChildren().add(button);

        // No spacing is set, so widths add up to 10 + 32 + 5 + 280 + 5 + 24 + 5 = 361 of the 370
        // pixels.
        root.setPadding(new Insets(2.0, 5.0, 2.0, 10.0));
        setRoot(root);

        controller.initialize();
    }

}
