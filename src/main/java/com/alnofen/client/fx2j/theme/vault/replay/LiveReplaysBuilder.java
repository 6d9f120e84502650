/*
 * Builds the live replay tab's view in plain Java: a padded VBox holding a filter bar above a
 * table of live games. Each named node is handed to a LiveReplayController by writing its fields
 * directly. The controller is resolved first, either the one passed in or one made by the factory,
 * because every later step stores nodes into it. Column headers are read from the supplied
 * ResourceBundle. Only after the tree is complete and recorded as the root does
 * controller.initialize() run, so it can rely on every injected field; getController and getRoot
 * then return those results.
 */
package com.alnofen.client.fx2j.theme.vault.replay;

import com.alnofen.client.vault.replay.LiveReplayController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class LiveReplaysBuilder implements Fx2jBuilder<LiveReplayController, VBox> {
    /**
     * Assigned by setController during build; null before the first build, or when neither a
     * controller nor a factory was supplied.
     */
    private LiveReplayController controller;
    private VBox root;

    @Override
    public LiveReplayController getController() {
        return controller;
    }

    /**
     * A supplied controller takes precedence, and the factory is asked for
     * LiveReplayController.class only when none was passed. The factory's result is cast, so an
     * object of another type throws ClassCastException. With both arguments null, the field keeps
     * its previous value.
     */
    private void setController(LiveReplayController builderProvidedController, Function<Class<?>,Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (LiveReplayController) controllerFactory.apply(LiveReplayController.class);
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
    public void build(LiveReplayController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>,Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        VBox root = new VBox();
        // Needs a non-null controller: if setController left it null, this first field write
        // throws NullPointerException before any node is built.
        controller.root = root;
        root.setId("root");
        root.setMaxHeight(Double.MAX_VALUE);
        root.setMaxWidth(Double.MAX_VALUE);
        root.getStyleClass().add("play-surface");

        Insets rootPadding = new Insets(10, 10, 10, 10);
        root.setPadding(rootPadding);

        HBox filterBar = new HBox();

        ToggleButton filterButton = new ToggleButton();
        controller.filterButton = filterButton;
        filterButton.setId("filterButton");
        filterButton.setMnemonicParsing(false);

        Region filterIcon = new Region();
        filterIcon.getStyleClass().add("icon");
        filterIcon.getStyleClass().add("filter-icon");
        filterIcon.getStyleClass().add("icon16x16");

        filterButton.setGraphic(filterIcon);

        // The lambda reads the controller field when the button fires, not a copy taken here, so
        // it calls whichever controller the builder holds at that moment.
        filterButton.setOnAction(event -> controller.onFilterButtonClicked());

        filterBar.getChildren().add(filterButton);

        Label filteredGamesCountLabel = new Label();
        controller.filteredGamesCountLabel = filteredGamesCountLabel;
        filteredGamesCountLabel.setId("filteredGamesCountLabel");
        filteredGamesCountLabel.getStyleClass().add("filtered-items-count");

        filterBar.getChildren().add(filteredGamesCountLabel);
        filterBar.setAlignment(Pos.CENTER_LEFT);
        filterBar.setSpacing(10);
        filterBar.getStyleClass().add("vault-chrome");

        Insets barMargin = new Insets(5, 5, 5, 5);
        VBox.setMargin(filterBar, barMargin);

        root.getChildren().add(filterBar);

        TableView tableView = new TableView();
        controller.tableView = tableView;
        tableView.setId("tableView");
        // Rows are fixed at 44 pixels, the same as the map preview column's width below, so each
        // preview cell is 44 by 44.
        tableView.setFixedCellSize(44D);
        tableView.setMaxHeight(Double.MAX_VALUE);
        tableView.setMaxWidth(Double.MAX_VALUE);
        // Zero minimums let the table shrink inside root below the size its columns would
        // otherwise request.
        tableView.setMinHeight(0);
        tableView.setMinWidth(0);
        tableView.getStyleClass().add("live-replay-tab");

        TableColumn mapPreviewColumn = new TableColumn();
        controller.mapPreviewColumn = mapPreviewColumn;
        mapPreviewColumn.setId("mapPreviewColumn");
        mapPreviewColumn.setEditable(false);
        // Equal min, max and pref widths plus setResizable(false) pin this column at 44, so
        // neither the user nor the resize policy can widen it.
        mapPreviewColumn.setMaxWidth(44D);
        mapPreviewColumn.setMinWidth(44D);
        mapPreviewColumn.setPrefWidth(44D);
        mapPreviewColumn.setResizable(false);
        // ResourceBundle.getString throws MissingResourceException for an absent key, so all eight
        // header keys must exist in the bundle or the build stops here.
        mapPreviewColumn.setText(resources.getString("game.map"));

        tableView.getColumns().add(mapPreviewColumn);

        TableColumn startTimeColumn = new TableColumn();
        controller.startTimeColumn = startTimeColumn;
        startTimeColumn.setId("startTimeColumn");
        startTimeColumn.setEditable(false);
        startTimeColumn.setMinWidth(30D);
        startTimeColumn.setPrefWidth(50D);
        startTimeColumn.setText(resources.getString("game.startTime"));

        tableView.getColumns().add(startTimeColumn);

        TableColumn gameTitleColumn = new TableColumn();
        controller.gameTitleColumn = gameTitleColumn;
        gameTitleColumn.setId("gameTitleColumn");
        gameTitleColumn.setEditable(false);
        gameTitleColumn.setMinWidth(150D);
        gameTitleColumn.setPrefWidth(200D);
        gameTitleColumn.setText(resources.getString("game.title"));

        tableView.getColumns().add(gameTitleColumn);

        TableColumn playersColumn = new TableColumn();
        controller.playersColumn = playersColumn;
        playersColumn.setId("playersColumn");
        playersColumn.setEditable(false);
        playersColumn.setMinWidth(45D);
        playersColumn.setPrefWidth(60D);
        playersColumn.setText(resources.getString("game.players"));

        tableView.getColumns().add(playersColumn);

        TableColumn averageRatingColumn = new TableColumn();
        controller.averageRatingColumn = averageRatingColumn;
        averageRatingColumn.setId("averageRatingColumn");
        averageRatingColumn.setEditable(false);
        averageRatingColumn.setMinWidth(45D);
        averageRatingColumn.setPrefWidth(60D);
        averageRatingColumn.setText(resources.getString("game.averageRating"));

        tableView.getColumns().add(averageRatingColumn);

        TableColumn hostColumn = new TableColumn();
        controller.hostColumn = hostColumn;
        hostColumn.setId("hostColumn");
        hostColumn.setEditable(false);
        hostColumn.setMinWidth(90D);
        hostColumn.setPrefWidth(120D);
        hostColumn.setText(resources.getString("game.host"));

        tableView.getColumns().add(hostColumn);

        TableColumn modsColumn = new TableColumn();
        controller.modsColumn = modsColumn;
        modsColumn.setId("modsColumn");
        modsColumn.setEditable(false);
        modsColumn.setMinWidth(150D);
        modsColumn.setPrefWidth(200D);
        modsColumn.setText(resources.getString("game.mods"));

        tableView.getColumns().add(modsColumn);

        TableColumn watchColumn = new TableColumn();
        controller.watchColumn = watchColumn;
        watchColumn.setId("watchColumn");
        watchColumn.setEditable(false);
        watchColumn.setMinWidth(100D);
        watchColumn.setPrefWidth(150D);
        // Only the watch column turns sorting off; the other seven keep the default.
        watchColumn.setSortable(false);
        watchColumn.setText(resources.getString("game.watch"));

        tableView.getColumns().add(watchColumn);
        // The constrained policy spreads the table's width over its columns so they fill it
        // without a horizontal scrollbar, keeping within the min and max widths set above.
        Callback resizePolicy = TableView.CONSTRAINED_RESIZE_POLICY;
        tableView.setColumnResizePolicy(resizePolicy);

        // ALWAYS gives the table all spare vertical space in root, so the filter bar keeps its
        // preferred height.
        VBox.setVgrow(tableView, Priority.ALWAYS);

        root.getChildren().add(tableView);

        // The root is recorded only once the tree is complete, so if an earlier step throws,
        // getRoot still returns the previous value.
        setRoot(root);

        // Runs last, after every node is created, injected and attached, so the controller's setup
        // sees the finished view.
        controller.initialize();
    }
}
