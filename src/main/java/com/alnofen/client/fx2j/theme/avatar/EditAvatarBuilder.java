/*
 * Builds the edit-avatar dialog as a VBox with a styled title bar above a three-column GridPane
 * form. The form's rows hold a tooltip field, an image preview with a file-choice button, a
 * hyperlink, a separator and a Save/Cancel button row. build resolves the controller, injects each
 * named node into its controller field and wires the three buttons to controller handlers. It then
 * stores the root and calls controller.initialize() last.
 */
package com.alnofen.client.fx2j.theme.avatar;

import com.alnofen.client.avatar.EditAvatarController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Builder for the edit avatar dialog
 */
public class EditAvatarBuilder implements Fx2jBuilder<EditAvatarController, VBox> {
    /**
     * The stored controller
     */
    private EditAvatarController controller;

    /**
     * The stored root
     */
    private VBox root;

    /**
     * Returns the controller chosen by setController; it is null before any build has run.
     */
    @Override
    public EditAvatarController getController() {
        return controller;
    }

    /**
     * Sets the controller to the builder provided controller or the controllerFactory if one is provided
     * @param builderProvidedController the builder provided controller
     * @param controllerFactory a controller factory to fall back on if no controller is provided
     */
    private void setController(EditAvatarController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        // A provided controller wins over the factory. On a first build one of the two must be
        // non-null, because build writes controller.root right after this call.
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            // The factory result is cast, so a factory returning another type throws
            // ClassCastException here.
            controller = ((EditAvatarController) controllerFactory.apply(EditAvatarController.class));
        }
    }

    /**
     * Returns the VBox stored by setRoot; it stays null until a build reaches that step.
     */
    @Override
    public VBox getRoot() {
        return root;
    }

    /**
     * Sets the root to the root
     * @param root the root
     */
    private void setRoot(VBox root) {
        this.root = root;
    }

    /**
     * Build the class and store the result onto the stored root and stored controller
     * @param builderProvidedController a controller to use instead of this builder's creating a new controller,
     *                                  or null if the builder should create the controller
     * @param builderProvidedRoot unused; the builder always creates its own root
     * @param resources the resources to use for internationalization
     * @param controllerFactory a controller factory used when no controller is provided
     *
     */
    @Override
    public void build(EditAvatarController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // Resolving the controller comes first because the following steps inject nodes into it.
        setController(builderProvidedController, controllerFactory);
        // This local shadows the root field, which is assigned only by setRoot near the end.
        var root = new VBox();
        controller.root = root;
        root.setId("root");
        // Zero spacing places the title bar directly against the form grid.
        root.setSpacing(0.0d);
        var dialogTitleBar = new HBox();
        controller.dialogTitleBar = dialogTitleBar;
        dialogTitleBar.setId("dialogTitleBar");
        dialogTitleBar.getStyleClass().add("header");
        dialogTitleBar.getStyleClass().add("ethereal-settings-header");
        var dialogTitleLabel = new Label();
        controller.dialogTitleLabel = dialogTitleLabel;
        dialogTitleLabel.setId("dialogTitleLabel");
        dialogTitleLabel.getStyleClass().add("ethereal-settings-title");
        dialogTitleLabel.setText("");
        dialogTitleBar.getChildren().add(dialogTitleLabel);
        root.getChildren().add(dialogTitleBar);
        var formGrid = new GridPane();
        formGrid.setHgap(10.0d);
        formGrid.setVgap(10.0d);
        // Ten-pixel gaps and padding separate the grid cells and keep the form off the dialog's
        // edges.
        var padding = new Insets(10.0d, 10.0d, 10.0d, 10.0d);
        formGrid.setPadding(padding);
        var tooltipLabel = new Label();
        tooltipLabel.setText(resources.getString("avatarManagement.edit.tooltip.label"));
        // Column 0 holds labels and columns 1 and 2 hold inputs. The rows run 0 tooltip, 1 image,
        // 2 link, 3 separator, 4 buttons.
        GridPane.setColumnIndex(tooltipLabel, 0);
        GridPane.setRowIndex(tooltipLabel, 0);
        formGrid.getChildren().add(tooltipLabel);
        var tooltipTextField = new TextField();
        controller.tooltipTextField = tooltipTextField;
        tooltipTextField.setId("tooltipTextField");
        GridPane.setColumnIndex(tooltipTextField, 1);
        // Spanning columns 1 and 2 makes the field as wide as the image cell and the button cell
        // together.
        GridPane.setColumnSpan(tooltipTextField, 2);
        GridPane.setRowIndex(tooltipTextField, 0);
        formGrid.getChildren().add(tooltipTextField);
        var imageLabel = new Label();
        imageLabel.setText(resources.getString("avatarManagement.edit.image.label"));
        GridPane.setColumnIndex(imageLabel, 0);
        GridPane.setRowIndex(imageLabel, 1);
        formGrid.getChildren().add(imageLabel);
        var imageView = new ImageView();
        controller.imageView = imageView;
        imageView.setId("imageView");
        // With preserveRatio on, the image is scaled to fit inside a 40 by 20 box while keeping
        // its shape. For example, a 100 by 100 picture shows at 20 by 20, limited by the height.
        imageView.setFitHeight(20.0d);
        imageView.setFitWidth(40.0d);
        // pickOnBounds makes a click anywhere inside the view's rectangle hit it, including
        // transparent pixels.
        imageView.setPickOnBounds(true);
        imageView.setPreserveRatio(true);
        GridPane.setColumnIndex(imageView, 1);
        GridPane.setRowIndex(imageView, 1);
        formGrid.getChildren().add(imageView);
        var chooseFileButton = new Button();
        controller.chooseFileButton = chooseFileButton;
        chooseFileButton.setId("chooseFileButton");
        chooseFileButton.setMnemonicParsing(false);
        chooseFileButton.setText(resources.getString("avatarManagement.edit.chooseFile.button"));
        // The handler reads the controller field at click time, so it calls whichever controller
        // this builder currently holds.
        chooseFileButton.setOnAction(event -> controller.onChooseFile());
        GridPane.setColumnIndex(chooseFileButton, 2);
        GridPane.setRowIndex(chooseFileButton, 1);
        formGrid.getChildren().add(chooseFileButton);
        var urlLabel = new Label();
        urlLabel.setText(resources.getString("avatarManagement.edit.url.label"));
        GridPane.setColumnIndex(urlLabel, 0);
        GridPane.setRowIndex(urlLabel, 2);
        formGrid.getChildren().add(urlLabel);
        var hyperlink = new Hyperlink();
        controller.hyperlink = hyperlink;
        hyperlink.setId("hyperlink");
        GridPane.setColumnIndex(hyperlink, 1);
        GridPane.setColumnSpan(hyperlink, 2);
        GridPane.setRowIndex(hyperlink, 2);
        formGrid.getChildren().add(hyperlink);
        var separator = new Separator();
        GridPane.setColumnIndex(separator, 0);
        // Spanning all three columns stretches the separator across the full form width.
        GridPane.setColumnSpan(separator, 3);
        GridPane.setRowIndex(separator, 3);
        formGrid.getChildren().add(separator);
        var buttonBox = new HBox();
        buttonBox.setSpacing(10.0d);
        var saveButton = new Button();
        controller.saveButton = saveButton;
        saveButton.setId("saveButton");
        saveButton.setMnemonicParsing(false);
        saveButton.setText(resources.getString("avatarManagement.edit.save.button"));
        saveButton.setOnAction(event -> controller.onSave());
        buttonBox.getChildren().add(saveButton);
        var cancelButton = new Button();
        controller.cancelButton = cancelButton;
        cancelButton.setId("cancelButton");
        cancelButton.setMnemonicParsing(false);
        cancelButton.setText(resources.getString("avatarManagement.edit.cancel.button"));
        cancelButton.setOnAction(event -> controller.onCancel());
        buttonBox.getChildren().add(cancelButton);
        GridPane.setColumnIndex(buttonBox, 0);
        // The button row also spans all three columns, so Save and Cancel sit left-aligned beneath
        // the whole form.
        GridPane.setColumnSpan(buttonBox, 3);
        GridPane.setRowIndex(buttonBox, 4);
        formGrid.getChildren().add(buttonBox);
        root.getChildren().add(formGrid);
        setRoot(root);
        // initialize runs only after every node is injected, handlers are attached and the root is
        // stored, so it can use all of them.
        controller.initialize();
    }
}
