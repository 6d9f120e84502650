/*
 * Builds the start-tab chooser row, an HBox that holds a localized label and then an empty combo
 * box. build first settles which controller to use. It then creates each node, sets its
 * properties, puts the root and the combo box into the controller's fields, and adds the children
 * from left to right. Finally it stores the root for getRoot and calls the controller's
 * initialize, after every injected field has been set. getController and getRoot return null until
 * build has run.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.main.StartTabChooseController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class StartTabChooseBuilder implements Fx2jBuilder<StartTabChooseController, HBox> {

    private StartTabChooseController controller;
    private HBox root;

    @Override
    public StartTabChooseController getController() {
        return controller;
    }

    /**
     * A controller passed to build takes priority, and the factory is asked for an instance only
     * when none is passed. build needs one of the two to be non-null, because it writes into the
     * controller's fields straight after this.
     */
    private void setController(StartTabChooseController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (StartTabChooseController) controllerFactory.apply(StartTabChooseController.class);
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
    public void build(StartTabChooseController builderProvidedController, HBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        {
            HBox root = new HBox();
            this.controller .root = root;
            { // id
                String value = "root";
                root.setId(value);
            }
            { // alignment
                Pos value = Pos.CENTER_LEFT;
                root .setAlignment(value);
            }
            { // maxWidth
                // Double.MAX_VALUE removes the cap at preferred width, so a parent that offers
                // more width can stretch the row.
                double value = Double.MAX_VALUE;
                root .setMaxWidth(value);
            }
            { // spacing
                double value = 10.0;
                root .setSpacing(value);
            }
            {
                Label selectTabLabel = new Label();
                { // maxWidth
                    double value = 200.0;
                    selectTabLabel .setMaxWidth(value);
                }
                { // text
                    // This key is looked up in the bundle. A bundle without it makes getString
                    // throw MissingResourceException, and build stops before setRoot.
                    String value = "startTab.selectTab";
                    value = resources.getString(value);
                    selectTabLabel.setText(value);
                }
                { // wrapText
                    // With maxWidth at 200, a translation wider than 200 pixels wraps onto more
                    // lines instead of pushing the combo box to the right.
                    boolean value = true;
                    selectTabLabel.setWrapText(value);
                }
                root.getChildren().add(selectTabLabel);
            }
            {
                ComboBox tabItemChoiceBox = new ComboBox();
                // The controller receives the combo box with no items, because none are added
                // here.
                this.controller .tabItemChoiceBox = tabItemChoiceBox;
                { // id
                    String value = "tabItemChoiceBox";
                    tabItemChoiceBox.setId(value);
                }
                { // prefWidth
                    double value = 150.0;
                    tabItemChoiceBox .setPrefWidth(value);
                }
                root.getChildren().add(tabItemChoiceBox);
            }
            { // padding
                Insets value = new Insets(10.0, 10.0, 10.0, 10.0);
                root .setPadding(value);
            }
            setRoot(root);
        }
        // This runs after setRoot, so all injected fields are ready when initialize begins.
        controller.initialize();
    }
}
