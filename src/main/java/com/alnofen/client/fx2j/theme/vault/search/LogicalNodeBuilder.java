/*
 * Builds one row of a query: a logical-operator combo box, an embedded specification view and a
 * button that removes the row, laid out left to right with 10 pixels between them. The controller
 * is resolved first and receives each node as soon as that node is created. The specification view
 * comes from a nested SpecificationBuilder that shares this builder's bundle and factory, and its
 * controller is handed to this row's controller. initialize runs only after every node is assigned
 * and the row is stored as the root.
 */
package com.alnofen.client.fx2j.theme.vault.search;

import com.alnofen.client.query.LogicalNodeController;
import com.alnofen.client.query.SpecificationController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;

public class LogicalNodeBuilder implements Fx2jBuilder<LogicalNodeController, HBox> {

    private LogicalNodeController controller;
    private HBox root;

    @Override
    public LogicalNodeController getController() {
        return controller;
    }

    /**
     * Prefers the caller's controller; otherwise the factory supplies one, looked up by the
     * controller class.
     */
    private void setController(LogicalNodeController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (LogicalNodeController) controllerFactory.apply(LogicalNodeController.class);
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
    public void build(LogicalNodeController builderProvidedController, HBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        HBox logicalNodeRoot = new HBox();
        controller.logicalNodeRoot = logicalNodeRoot;
        logicalNodeRoot.setId("logicalNodeRoot");
        logicalNodeRoot.setAlignment(Pos.CENTER_LEFT);
        // Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so these four calls pin
        // the row's minimum and maximum size to its preferred size, and the row neither stretches
        // nor shrinks in its parent.
        logicalNodeRoot.setMaxHeight(Double.NEGATIVE_INFINITY);
        logicalNodeRoot.setMaxWidth(Double.NEGATIVE_INFINITY);
        logicalNodeRoot.setMinHeight(Double.NEGATIVE_INFINITY);
        logicalNodeRoot.setMinWidth(Double.NEGATIVE_INFINITY);
        logicalNodeRoot.setSpacing(10.0);

        ComboBox logicalOperatorField = new ComboBox();
        controller.logicalOperatorField = logicalOperatorField;
        logicalOperatorField.setId("logicalOperatorField");
        // A maximum height of Double.MAX_VALUE lets the combo box fill the row's full height,
        // while its width stays at the preferred 100.
        logicalOperatorField.setMaxHeight(Double.MAX_VALUE);
        logicalOperatorField.setPrefWidth(100.0);
        logicalNodeRoot.getChildren().add(logicalOperatorField);

        SpecificationBuilder specificationBuilder = new SpecificationBuilder();
        // Passes no controller and no root, so the nested view obtains its own controller; only
        // the bundle and the factory are shared with it.
        specificationBuilder.build(null, null, resources, controllerFactory);
        HBox specification = specificationBuilder.getRoot();
        SpecificationController specificationController = specificationBuilder.getController();
        controller.specificationController = specificationController;
        // Set after the nested build, so this id replaces any id the nested builder gave its root.
        specification.setId("specification");
        logicalNodeRoot.getChildren().add(specification);

        Button removeCriteriaButton = new Button();
        controller.removeCriteriaButton = removeCriteriaButton;
        removeCriteriaButton.setId("removeCriteriaButton");
        removeCriteriaButton.setMaxWidth(Double.MAX_VALUE);
        // With mnemonic parsing off, an underscore in the localized text is shown as written
        // instead of marking a keyboard shortcut.
        removeCriteriaButton.setMnemonicParsing(false);
        removeCriteriaButton.setText(resources.getString("query.removeCriteria"));
        // The handler reads the controller field at click time, so it calls whichever controller
        // setController resolved.
        removeCriteriaButton.setOnAction(event -> controller.onRemoveCriteriaButtonClicked());
        logicalNodeRoot.getChildren().add(removeCriteriaButton);

        setRoot(logicalNodeRoot);

        // Called last so initialize finds every field already set, including the nested
        // specification controller.
        controller.initialize();
    }
}
