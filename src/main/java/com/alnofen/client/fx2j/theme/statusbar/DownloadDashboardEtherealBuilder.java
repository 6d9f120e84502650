/*
 * Builds the download dashboard as a padded vertical panel: a header row, a graph area and a
 * progress bar spanning the width. In the header, a column of title, details and size labels grows
 * to fill the row and leaves the speed label at its right end. Each named node is assigned to a
 * public controller field when it is made, which lets the controller drive text, progress and the
 * graph pane afterwards. The controller is resolved before any node is built, and its initialize
 * runs only after the root has been stored.
 */
package com.alnofen.client.fx2j.theme.statusbar;

import com.alnofen.client.ui.statusbar.DownloadDashboardController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class DownloadDashboardEtherealBuilder implements Fx2jBuilder<DownloadDashboardController, VBox> {
    /**
     * Filled in by build; getController returns null before that.
     */
    private DownloadDashboardController controller;

    @Override
    public DownloadDashboardController getController() {
        return controller;
    }

    /**
     * Uses the supplied instance, else casts what the factory returns. When both arguments are
     * null the field is left unchanged, so a first build needs one of them, since the node
     * assignments below dereference the controller.
     */
    private void setController(DownloadDashboardController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (DownloadDashboardController) controllerFactory.apply(DownloadDashboardController.class);
        }
    }

    private VBox root;

    @Override
    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    @Override
    public void build(DownloadDashboardController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        VBox dashboardRoot = new VBox();
        controller.dashboardRoot = dashboardRoot;
        dashboardRoot.setId("dashboardRoot");
        // With this preferred height, top and bottom padding of 20 and two gaps of 10 between
        // three children leave 340 pixels. The header row and the bar take their heights from
        // that, and the graph pane gets the rest.
        dashboardRoot.setPrefHeight(400.0);
        dashboardRoot.setPrefWidth(600.0);
        dashboardRoot.setSpacing(10.0);
        dashboardRoot.getStyleClass().add("main-container");

        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_LEFT);
        hBox.setSpacing(20.0);

        VBox vBox = new VBox();

        Label label = new Label();
        controller.titleLabel = label;
        label.setId("titleLabel");
        label.getStyleClass().add("h1");
        label.setText("Downloading Supreme Commander");
        vBox.getChildren().add(label);

        Label label1 = new Label();
        controller.detailsLabel = label1;
        label1.setId("detailsLabel");
        label1.getStyleClass().add("setting-description");
        label1.setText("");
        // Long detail text breaks onto extra lines within the column rather than being truncated
        // with an ellipsis.
        label1.setWrapText(true);
        vBox.getChildren().add(label1);

        Label label2 = new Label();
        controller.downloadProgressLabel = label2;
        label2.setId("downloadProgressLabel");
        label2.getStyleClass().add("setting-description");
        label2.setText("0 / 0 GB");
        vBox.getChildren().add(label2);
        // The column alone has a grow priority in the row, so spare width goes to it and the speed
        // label stays at the right.
        HBox.setHgrow(vBox, Priority.ALWAYS);
        hBox.getChildren().add(vBox);

        Label label3 = new Label();
        controller.speedLabel = label3;
        label3.setId("speedLabel");
        label3.getStyleClass().add("h1");
        label3.setText("0.00 MB/s");
        hBox.getChildren().add(label3);
        dashboardRoot.getChildren().add(hBox);

        Pane pane = new Pane();
        controller.graphPane = pane;
        pane.setId("graphPane");
        pane.setStyle("-fx-background-color: rgba(0,0,0,0.3); -fx-background-radius: 5;");
        // The only child allowed to grow vertically, so extra dashboard height goes to the graph
        // pane.
        VBox.setVgrow(pane, Priority.ALWAYS);
        dashboardRoot.getChildren().add(pane);

        ProgressBar progressBar = new ProgressBar();
        controller.dashboardProgressBar = progressBar;
        progressBar.setId("dashboardProgressBar");
        // Without a larger max width the bar would stay at its preferred width; this lets the VBox
        // stretch it edge to edge.
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setProgress(0.0);
        dashboardRoot.getChildren().add(progressBar);

        // Insets take top, right, bottom, left, giving 20 pixels of padding all round.
        Insets dashboardRootInsets = new Insets(20.0, 20.0, 20.0, 20.0);
        dashboardRoot.setPadding(dashboardRootInsets);
        setRoot(dashboardRoot);
        // Kept last so initialize runs with all fields injected and the root already set.
        controller.initialize();
    }
}
