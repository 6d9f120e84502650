/*
 * Builds a form with a query-name text field above a centered row holding a save button and a
 * cancel button. The controller receives the root box and the name field; the two buttons are not
 * stored in it and reach it only through their action handlers. build resolves the controller,
 * lays out the nodes with 10 pixels of spacing, stores the box as the root and then calls
 * initialize.
 */
package com.alnofen.client.fx2j.theme.vault.search;

import com.alnofen.client.vault.search.SaveQueryController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class SaveQueryBuilder implements Fx2jBuilder<SaveQueryController, VBox> {

    private SaveQueryController controller;
    private VBox root;

    @Override
    public SaveQueryController getController() {
        return controller;
    }

    /**
     * Falls back in three steps: the caller's controller, then the factory, then a new
     * SaveQueryController from its no-argument constructor. This gives build a controller even
     * when neither a controller nor a factory is passed.
     */
    private void setController(SaveQueryController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (SaveQueryController) controllerFactory.apply(SaveQueryController.class);
        } else {
            controller = new SaveQueryController();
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
    public void build(SaveQueryController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        // This local root shadows the field of the same name and reaches the field only through
        // setRoot below.
        VBox root = new VBox();
        controller.root = root;
        root.setId("root");

        TextField queryName = new TextField();
        controller.queryName = queryName;
        queryName.setId("queryName");
        queryName.setMaxHeight(Double.MAX_VALUE);
        // Together with the unbounded maximum height, ALWAYS growth gives the name field all of
        // the box's extra vertical space.
        VBox.setVgrow(queryName, Priority.ALWAYS);
        root.getChildren().add(queryName);

        HBox buttonBox = new HBox();

        Button saveButton = new Button();
        // An unbounded maximum width plus ALWAYS horizontal growth lets both buttons share the
        // width of the row.
        saveButton.setMaxWidth(Double.MAX_VALUE);
        // Mnemonic parsing is off, so underscores in the localized label appear as written.
        saveButton.setMnemonicParsing(false);
        saveButton.setText(resources.getString("saveQuery"));
        // The handler reads the controller field at click time, reaching whichever controller
        // setController chose.
        saveButton.setOnAction(event -> controller.onSaveButtonClicked());
        HBox.setHgrow(saveButton, Priority.ALWAYS);
        buttonBox.getChildren().add(saveButton);

        Button cancelButton = new Button();
        cancelButton.setMaxWidth(Double.MAX_VALUE);
        cancelButton.setMnemonicParsing(false);
        cancelButton.setText(resources.getString("cancel"));
        cancelButton.setOnAction(event -> controller.onCancelButtonClicked());
        HBox.setHgrow(cancelButton, Priority.ALWAYS);
        buttonBox.getChildren().add(cancelButton);

        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.setSpacing(10.0);
        root.getChildren().add(buttonBox);

        root.setSpacing(10.0);

        setRoot(root);

        // Called last, after the root and name field are assigned, so initialize can use them.
        controller.initialize();
    }
}
