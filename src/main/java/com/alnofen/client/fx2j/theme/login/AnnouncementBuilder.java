/*
 * Builds an announcement panel as a JavaFX node tree in code: a padded VBox with a header row of
 * title and time labels above a wrapping message label. build first settles on a controller, then
 * creates each node, puts it into the matching controller field and adds it to its parent. Only
 * after that does it record the root and call controller.initialize(), so initialize sees every
 * field filled. getController and getRoot return null until build has run.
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

public class AnnouncementBuilder implements Fx2jBuilder<AnnouncementController, VBox> {

    private AnnouncementController controller;

    private VBox root;

    public AnnouncementBuilder() {
    }

    public AnnouncementController getController() {
        return controller;
    }

    /**
     * The caller's controller wins; the factory is asked for an AnnouncementController only when
     * none is passed, and its result is cast, so any other type throws ClassCastException. With
     * both null the field stays as it was, null on a new builder, and build then throws
     * NullPointerException at its first controller field assignment.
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
        // Each node goes into its controller field as soon as it exists, so the controller holds
        // the very instances placed in the scene.
        controller.loginAnnouncementRoot = loginAnnouncementRoot;
        loginAnnouncementRoot.setId("loginAnnouncementRoot");
        loginAnnouncementRoot.setSpacing(5.0);
        loginAnnouncementRoot.getStyleClass().add("announcement");
        {
            HBox headerBox = new HBox();
            headerBox.setSpacing(10.0);
            {
                Label titleLabel = new Label();
                controller.titleLabel = titleLabel;
                titleLabel.setId("titleLabel");
                titleLabel.getStyleClass().add("h3");
                // Fixed literal text, not looked up in the resource bundle.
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
            // Unbounded max size lets the VBox stretch the label beyond its preferred size, and
            // with wrapping on, long text breaks onto more lines across that width instead of
            // being cut off.
            messageLabel.setMaxHeight(Double.MAX_VALUE);
            messageLabel.setMaxWidth(Double.MAX_VALUE);
            messageLabel.setText("This is a long text to test wrapping");
            messageLabel.setWrapText(true);
            loginAnnouncementRoot.getChildren().add(messageLabel);
        }
        {
            // Five pixels on every side, the same as the 5.0 spacing between the header row and
            // the message.
            Insets insets = new Insets(5.0, 5.0, 5.0, 5.0);
            loginAnnouncementRoot.setPadding(insets);
        }
        setRoot(loginAnnouncementRoot);
        // Runs last, once all three labels, the root VBox and the root field are set.
        controller.initialize();
    }

}
