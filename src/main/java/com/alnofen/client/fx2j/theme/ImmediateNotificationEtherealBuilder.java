/*
 * Builds an error notification panel: a vertical box with a wrapping message label, a collapsed
 * titled pane wrapping a non-editable text area, a help label and a version label. build resolves
 * the controller, assigns each node to the matching controller field as it is created, adds it to
 * the box, records the box as root and calls initialize last. Two texts are read from the bundle,
 * "errorDetails" for the pane title and "findHelp" for the help label; a missing key makes build
 * throw MissingResourceException, and a null bundle makes it throw NullPointerException.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.notification.ImmediateNotificationController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ImmediateNotificationEtherealBuilder implements Fx2jBuilder<ImmediateNotificationController, VBox> {
    private ImmediateNotificationController controller;
    private VBox root;

    @Override
    public ImmediateNotificationController getController() {
        return this.controller;
    }

    /**
     * Prefers the caller's controller, then asks the factory by class and casts, and otherwise
     * constructs one directly.
     */
    private void setController(ImmediateNotificationController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        }
        else if (controllerFactory != null) {
            this.controller = (ImmediateNotificationController) controllerFactory.apply(ImmediateNotificationController.class);
        }
        else {
            this.controller = new ImmediateNotificationController();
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
    public void build(ImmediateNotificationController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        final VBox immediateNotificationRoot = new VBox();
        this.controller.immediateNotificationRoot = immediateNotificationRoot;
        immediateNotificationRoot.setId("immediateNotificationRoot");
        // An unbounded max height lets the box stretch to whatever height its parent gives it.
        immediateNotificationRoot.setMaxHeight(Double.MAX_VALUE);
        immediateNotificationRoot.setSpacing(20.0);
        immediateNotificationRoot.getStyleClass().add("content");

        final Label notificationText = new Label();
        this.controller.notificationText = notificationText;
        notificationText.setId("notificationText");
        notificationText.setWrapText(true);

        immediateNotificationRoot.getChildren().add(notificationText);

        final TitledPane exceptionArea = new TitledPane();
        this.controller.exceptionArea = exceptionArea;
        exceptionArea.setId("exceptionArea");

        // The text area sits inside the titled pane rather than directly in the box, so hiding the
        // pane also hides the details.
        final TextArea exceptionTextArea = new TextArea();
        this.controller.exceptionTextArea = exceptionTextArea;
        exceptionTextArea.setId("exceptionTextArea");
        exceptionTextArea.setEditable(false);
        exceptionTextArea.setWrapText(true);

        exceptionArea.setContent(exceptionTextArea);

        // Collapsed at first; only the pane title is visible until it is opened.
        exceptionArea.setExpanded(false);
        exceptionArea.getStyleClass().add("h3");
        exceptionArea.setText(resources.getString("errorDetails"));

        immediateNotificationRoot.getChildren().add(exceptionArea);

        final Label helpText = new Label();
        this.controller.helpText = helpText;
        helpText.setId("helpText");
        helpText.setText(resources.getString("findHelp"));
        helpText.setWrapText(true);

        immediateNotificationRoot.getChildren().add(helpText);

        final Label versionText = new Label();
        this.controller.versionText = versionText;
        versionText.setId("versionText");
        versionText.setWrapText(true);

        immediateNotificationRoot.getChildren().add(versionText);

        // Parent-layout constraints kept on the node; a parent VBox reads them to give this box
        // extra height and a 10 pixel margin on each side, and other parents do not read them.
        VBox.setVgrow(immediateNotificationRoot, Priority.ALWAYS);

        final Insets insets = new Insets(10.0, 10.0, 10.0, 10.0);
        VBox.setMargin(immediateNotificationRoot, insets);

        setRoot(immediateNotificationRoot);

        this.controller.initialize();
    }
}
