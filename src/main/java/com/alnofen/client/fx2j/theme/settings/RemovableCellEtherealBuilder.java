/*
 * Builds one row of a removable list in code: a left-aligned HBox holding a label that stretches
 * across the row, followed by a remove button that shows an icon region. build first resolves the
 * controller. It then creates the nodes, writes the row and label into the controller's fields,
 * routes the button's action to the controller's remove handler and stores the row as the root.
 * Only after all that does it call the controller's initialize. getController and getRoot return
 * null until build has run.
 */
package com.alnofen.client.fx2j.theme.settings;

import com.alnofen.client.preferences.ui.RemovableListCellController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class RemovableCellEtherealBuilder implements Fx2jBuilder<RemovableListCellController, HBox> {
    private RemovableListCellController controller;

    @Override
    public RemovableListCellController getController() {
        return controller;
    }

    /**
     * Picks the controller in priority order. A passed-in instance wins; otherwise the factory is
     * asked for the class, and its result is cast, so a wrong type throws ClassCastException;
     * otherwise the no-arg constructor is used. The field is therefore set whenever this returns
     * normally.
     */
    private void setController(RemovableListCellController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (RemovableListCellController) controllerFactory.apply(RemovableListCellController.class);
        } else {
            controller = new RemovableListCellController();
        }
    }

    private HBox root;

    @Override
    public HBox getRoot() {
        return root;
    }

    private void setRoot(HBox root) {
        this.root = root;
    }

    @Override
    public void build(RemovableListCellController builderProvidedController, HBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        HBox removableCellRoot = new HBox();
        controller.removableCellRoot = removableCellRoot;
        removableCellRoot.setId("removableCellRoot");
        removableCellRoot.setAlignment(Pos.CENTER_LEFT);

        Label label = new Label();
        controller.label = label;
        label.setId("label");
        // Unbounded max width together with the ALWAYS grow priority lets the label take all spare
        // row width, which keeps the button pinned at the row's right end.
        label.setMaxWidth(Double.MAX_VALUE);
        label.setText("Label");
        HBox.setHgrow(label, Priority.ALWAYS);
        removableCellRoot.getChildren().add(label);

        Button button = new Button();
        button.setMnemonicParsing(false);
        button.getStyleClass().add("remove-item-button");

        Region region = new Region();
        String regionStyleClass = "remove-icon";
        region.getStyleClass().add(regionStyleClass);
        String regionStyleClass1 = "icon";
        region.getStyleClass().add(regionStyleClass1);
        button.setGraphic(region);

        // The lambda reads the controller field at click time rather than at build time.
        button.setOnAction(event -> controller.onRemoveButtonClicked());
        removableCellRoot.getChildren().add(button);
        setRoot(removableCellRoot);
        // Runs last, so initialize sees every injected node and a root that is already set.
        controller.initialize();
    }
}
