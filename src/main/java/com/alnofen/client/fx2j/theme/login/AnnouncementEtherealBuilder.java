/*
 * Assembles a JavaFX announcement view: a VBox with five-pixel padding that stacks a header HBox,
 * holding title and time labels, above a message label that wraps. build resolves the controller
 * first, because every node it creates is written straight into a controller field. The root is
 * stored next, and controller.initialize() is the final step, so initialize runs only after the
 * whole tree and every field exist. Until build is called, both getters return null.
 */
package com.alnofen.client.fx2j.theme.login;

import com.alnofen.client.login.AnnouncementController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class AnnouncementEtherealBuilder implements Fx2jBuilder<AnnouncementController, VBox> {

    private AnnouncementController controller;

    private VBox root;

    public AnnouncementEtherealBuilder() {
    }

    public AnnouncementController getController() {
        return controller;
    }

    /**
     * The controller passed in is used when it is not null. Otherwise the factory is called with
     * AnnouncementController.class and its result is cast, which throws ClassCastException for
     * another type. If neither is supplied, the field keeps its old value, null for a new builder,
     * and the first field write in build throws NullPointerException.
     */
    private void setController(AnnouncementController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (AnnouncementController) controllerFactory.apply(AnnouncementController.class);
        }
    }

    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    @SuppressWarnings({"unchecked", "UnnecessaryLocalVariable"})
    public void build(AnnouncementController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        VBox loginAnnouncementRoot = new VBox();
        // The root goes into the controller before any child is added, so the controller's
        // reference and the returned root are the same object.
        controller.loginAnnouncementRoot = loginAnnouncementRoot;
        loginAnnouncementRoot.setId("loginAnnouncementRoot");
        loginAnnouncementRoot.setSpacing(5.0);
        loginAnnouncementRoot.getStyleClass().add("announcement");
        {
            HBox headerBox = new HBox();
            // Ten pixels separate the title from the time inside the header row.
            headerBox.setSpacing(10.0);
            {
                Label titleLabel = new Label();
                controller.titleLabel = titleLabel;
                titleLabel.setId("titleLabel");
                titleLabel.getStyleClass().add("h3");
                titleLabel.setText("Title");
                headerBox.getChildren().add(titleLabel);
            }
            {
                Label timeLabel = new Label();
                controller.timeLabel = timeLabel;
                timeLabel.setId("timeLabel");
                timeLabel.setText("Time");
                headerBox.getChildren().add(timeLabel);
            }
            loginAnnouncementRoot.getChildren().add(headerBox);
        }
        {
            Label messageLabel = new Label();
            controller.messageLabel = messageLabel;
            messageLabel.setId("messageLabel");
            // Setting the max size to Double.MAX_VALUE lets the parent grow this label past its
            // preferred size. Together with wrapText, long messages flow onto extra lines rather
            // than being clipped to one line.
            messageLabel.setMaxHeight(Double.MAX_VALUE);
            messageLabel.setMaxWidth(Double.MAX_VALUE);
            messageLabel.setText("This is a long text to test wrapping");
            messageLabel.setWrapText(true);
            loginAnnouncementRoot.getChildren().add(messageLabel);
        }
        {
            Insets insets = new Insets(5.0, 5.0, 5.0, 5.0);
            loginAnnouncementRoot.setPadding(insets);
        }
        setRoot(loginAnnouncementRoot);
        // Called only after the root field and every controller field are set.
        controller.initialize();
    }

}
