/*
 * Creates the tournaments screen entirely in code and wires its nodes into a
 * TournamentsController. build first resolves the controller, then creates an AnchorPane root with
 * two children that fill the same area: a centered loading box (dots plus a localized label), and
 * a split pane with a tournament list on the left and a web view for details on the right. Because
 * the split pane is added second, JavaFX draws it above the loading box. Each named node is
 * written into a controller field before controller.initialize runs, so getController and getRoot
 * return useful values only after build.
 */
package com.alnofen.client.fx2j.theme.tournaments;

import com.alnofen.client.tournament.TournamentsController;
import com.alnofen.client.ui.controls.LoadingDots;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

public class TournamentsBuilder implements Fx2jBuilder<TournamentsController, AnchorPane> {

    /**
     * Assigned only by setController at the start of build. If both the supplied controller and
     * the factory are null, it stays null, and build then throws a NullPointerException at its
     * first field assignment.
     */
    private TournamentsController controller;
    private AnchorPane root;

    @Override
    public TournamentsController getController() {
        return controller;
    }

    /**
     * A controller passed in by the caller takes priority. Otherwise the factory is asked for an
     * instance keyed by TournamentsController.class and the result is cast, so a factory that
     * returns another type throws ClassCastException here.
     */
    private void setController(TournamentsController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if(builderProvidedController != null)
            controller = builderProvidedController;
        else if(controllerFactory != null)
            controller = (TournamentsController)controllerFactory.apply(TournamentsController.class);
    }

    @Override
    public AnchorPane getRoot() {
        return root;
    }

    private void setRoot(AnchorPane root) {
        this.root = root;
    }

    /**
     * builderProvidedRoot is never read: every call creates a new AnchorPane and makes it the
     * root, replacing any earlier one.
     */
    @Override
    public void build(TournamentsController builderProvidedController, AnchorPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        AnchorPane tournamentRoot = new AnchorPane();
        controller.tournamentRoot = tournamentRoot;
        tournamentRoot.setId("tournamentRoot");
        tournamentRoot.setMaxHeight(Double.MAX_VALUE);
        tournamentRoot.setMaxWidth(Double.MAX_VALUE);
        // The loading box is stored in the controller, so the controller can reach it after build.
        VBox loadingIndicator = new VBox();
        controller.loadingIndicator = loadingIndicator;
        loadingIndicator.setId("loadingIndicator");
        loadingIndicator.setAlignment(Pos.CENTER);
        loadingIndicator.setMaxHeight(Double.MAX_VALUE);
        loadingIndicator.setMaxWidth(Double.MAX_VALUE);
        LoadingDots loadingDots = new LoadingDots();
        loadingDots.setPrefHeight(80.0);
        loadingDots.setPrefWidth(80.0);
        loadingDots.getStyleClass().add("loading-dots");
        loadingIndicator.getChildren().add(loadingDots);
        Label loadingLabel = new Label();
        // The bundle must hold the key "loading"; otherwise ResourceBundle.getString throws
        // MissingResourceException, and a null bundle gives a NullPointerException.
        loadingLabel.setText(resources.getString("loading"));
        // Insets are ordered top, right, bottom, left, giving 14 px above the label and 28 px
        // below it.
        Insets loadingLabelMargin = new Insets(14.0, 0.0, 28.0, 0.0);
        VBox.setMargin(loadingLabel, loadingLabelMargin);
        loadingIndicator.getChildren().add(loadingLabel);
        // Zero anchors on all four sides stretch the box over the whole root, so with CENTER
        // alignment the dots and label end up in the middle of the screen.
        AnchorPane.setBottomAnchor(loadingIndicator, 0.0);
        AnchorPane.setLeftAnchor(loadingIndicator, 0.0);
        AnchorPane.setRightAnchor(loadingIndicator, 0.0);
        AnchorPane.setTopAnchor(loadingIndicator, 0.0);
        tournamentRoot.getChildren().add(loadingIndicator);
        SplitPane contentPane = new SplitPane();
        controller.contentPane = contentPane;
        contentPane.setId("contentPane");
        // The divider sits at 20% of the split width. At 1000 px this starts the list about 200 px
        // wide, and its minWidth of 100 stops it from being dragged any narrower.
        contentPane.setDividerPositions(0.2);
        contentPane.setLayoutX(143.0);
        contentPane.setMaxHeight(Double.MAX_VALUE);
        contentPane.setMaxWidth(Double.MAX_VALUE);
        // The list is created raw, with no items or cell factory; those are left to the
        // controller, which receives it as tournamentListView.
        ListView tournamentListView = new ListView();
        controller.tournamentListView = tournamentListView;
        tournamentListView.setId("tournamentListView");
        tournamentListView.setMaxHeight(Double.MAX_VALUE);
        tournamentListView.setMaxWidth(Double.MAX_VALUE);
        tournamentListView.setMinWidth(100.0);
        tournamentListView.setPrefWidth(240.0);
        tournamentListView.getStyleClass().add("tournament-list");
        contentPane.getItems().add(tournamentListView);
        // This pane is not stored in the controller; it is reachable only as the second item of
        // contentPane.
        AnchorPane detailPane = new AnchorPane();
        detailPane.setMaxWidth(Double.MAX_VALUE);
        WebView tournamentDetailWebView = new WebView();
        controller.tournamentDetailWebView = tournamentDetailWebView;
        tournamentDetailWebView.setId("tournamentDetailWebView");
        tournamentDetailWebView.setPrefHeight(-1.0);
        tournamentDetailWebView.setPrefWidth(-1.0);
        // Zero anchors make the web view track the detail pane's size as the divider moves.
        AnchorPane.setBottomAnchor(tournamentDetailWebView, 0.0);
        AnchorPane.setLeftAnchor(tournamentDetailWebView, 0.0);
        AnchorPane.setRightAnchor(tournamentDetailWebView, 0.0);
        AnchorPane.setTopAnchor(tournamentDetailWebView, 0.0);
        detailPane.getChildren().add(tournamentDetailWebView);
        contentPane.getItems().add(detailPane);
        // These anchors make the split pane cover exactly the same area as the loading box.
        // Deciding which of the two is visible is left to code outside this method.
        AnchorPane.setBottomAnchor(contentPane, 0.0);
        AnchorPane.setLeftAnchor(contentPane, 0.0);
        AnchorPane.setRightAnchor(contentPane, 0.0);
        AnchorPane.setTopAnchor(contentPane, 0.0);
        tournamentRoot.getChildren().add(contentPane);
        setRoot(tournamentRoot);
        // initialize is called last, so it sees every injected node and the recorded root.
        controller.initialize();
    }
}
