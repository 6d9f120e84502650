/*
 * Builds the saved-queries panel in code: a VBox with a growing ListView on top of a centred row
 * of two buttons, each wired into a SavedQueriesController. build must run first, because
 * getController and getRoot return null until it does. Inside build the controller is chosen
 * first. Each node is then created and passed to the controller, and the root is stored.
 * controller.initialize runs only after that, so it sees the whole tree.
 */
package com.alnofen.client.fx2j.theme.vault.search;

import com.alnofen.client.vault.search.SavedQueriesController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class SavedQueriesBuilder implements Fx2jBuilder<SavedQueriesController, VBox> {
    private SavedQueriesController controller;
    private VBox root;

    @Override
    public SavedQueriesController getController() {
        return controller;
    }

    /**
     * The controller is chosen in this order: a caller-supplied instance, then whatever the
     * factory returns for SavedQueriesController, then the no-arg constructor. A factory result of
     * another type fails here with a ClassCastException.
     */
    private void setController(SavedQueriesController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (SavedQueriesController) controllerFactory.apply(SavedQueriesController.class);
        } else {
            this.controller = new SavedQueriesController();
        }
    }

    @Override
    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void build(SavedQueriesController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        VBox root;
        javafx.scene.control.ListView queryListView;
        javafx.scene.layout.HBox buttonBox;
        javafx.scene.control.Button searchButton;
        javafx.scene.control.Button removeQueryButton;

        root = new VBox();
        controller.setRoot(root);
        root.setId("root");
        queryListView = new ListView();
        controller.setQueryListView(queryListView);
        queryListView.setId("queryListView");
        queryListView.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(queryListView, Priority.ALWAYS);
        // Insets run top, right, bottom, left, so the list gets 10 px of space above and below it
        // and none at its sides.
        Insets insets1 = new Insets(10.0, 0.0, 10.0, 0.0);
        VBox.setMargin(queryListView, insets1);
        root.getChildren().add(queryListView);

        buttonBox = new HBox();
        searchButton = new Button();
        // Both buttons get an unbounded max width and Hgrow ALWAYS, so they share the row's free
        // width. With equal preferred widths and 10 px spacing, a 310 px row gives each button 150
        // px.
        searchButton.setMaxWidth(Double.MAX_VALUE);
        searchButton.setMnemonicParsing(false);
        // getString throws MissingResourceException for an absent key, so the bundle must define
        // both button labels.
        searchButton.setText(resources.getString("search"));
        searchButton.setOnAction(event -> controller.onSearchButtonClicked());
        HBox.setHgrow(searchButton, Priority.ALWAYS);
        buttonBox.getChildren().add(searchButton);
        removeQueryButton = new Button();
        removeQueryButton.setMaxWidth(Double.MAX_VALUE);
        removeQueryButton.setMnemonicParsing(false);
        removeQueryButton.setText(resources.getString("search.removeQuery"));
        removeQueryButton.setOnAction(event -> controller.onRemoveQueryButtonClicked());
        HBox.setHgrow(removeQueryButton, Priority.ALWAYS);
        buttonBox.getChildren().add(removeQueryButton);
        buttonBox.setAlignment(Pos.CENTER);
        buttonBox.setSpacing(10.0);
        root.getChildren().add(buttonBox);

        setRoot(root);
        controller.initialize();
    }
}
