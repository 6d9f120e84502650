/*
 * Assembles the live replay tab as a VBox with padding, containing a filter bar (toggle button
 * plus a count label) and a growing table of eight localized columns. A LiveReplayController is
 * obtained before any node exists, and each node is injected by assigning the controller's fields.
 * Header text is looked up in the given ResourceBundle. The build ends by storing the root and
 * calling controller.initialize(), in that order, so the controller finds every field populated;
 * getController and getRoot expose the outcome.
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

public class LiveReplaysEtherealBuilder implements Fx2jBuilder<LiveReplayController, VBox> {
    /**
     * Filled by setController inside build; stays null before the first build or if no controller
     * and no factory are provided.
     */
    private LiveReplayController controller;
    private VBox root;

    @Override
    public LiveReplayController getController() {
        return controller;
    }

    /**
     * A non-null builderProvidedController is used as is; otherwise the factory is called with
     * LiveReplayController.class and the result is cast, throwing ClassCastException for another
     * type. When both are null, nothing changes.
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

    /**
     * 라이브 리플레이 탭 — {@link LiveReplaysBuilder}와 동일 구조.
     */
    @Override
    public void build(LiveReplayController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>,Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        VBox root = new VBox();
        // The first write into controller; a null controller throws NullPointerException here,
        // before any node is built.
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

        // The handler looks up the controller field on each click rather than capturing the
        // current value, so it calls the builder's controller at that time.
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
        // Fixed 44-pixel rows match the 44-pixel map preview column, giving square 44 by 44
        // preview cells.
        tableView.setFixedCellSize(44D);
        tableView.setMaxHeight(Double.MAX_VALUE);
        tableView.setMaxWidth(Double.MAX_VALUE);
        // Zero minimum sizes allow the table to shrink below what its columns would request when
        // root is small.
        tableView.setMinHeight(0);
        tableView.setMinWidth(0);
        tableView.getStyleClass().add("live-replay-tab");

        TableColumn mapPreviewColumn = new TableColumn();
        controller.mapPreviewColumn = mapPreviewColumn;
        mapPreviewColumn.setId("mapPreviewColumn");
        mapPreviewColumn.setEditable(false);
        // Setting min, max and pref all to 44 and disabling resizing locks this column's width
        // against both user dragging and the resize policy.
        mapPreviewColumn.setMaxWidth(44D);
        mapPreviewColumn.setMinWidth(44D);
        mapPreviewColumn.setPrefWidth(44D);
        mapPreviewColumn.setResizable(false);
        // A missing key makes getString throw MissingResourceException, so each of the eight
        // game.* keys has to be present.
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
        // The watch column is the single one with sorting disabled; all other columns remain
        // sortable.
        watchColumn.setSortable(false);
        watchColumn.setText(resources.getString("game.watch"));

        tableView.getColumns().add(watchColumn);
        // Under the constrained policy, column widths are adjusted to fill the table exactly,
        // within each column's min and max, so no horizontal scrollbar appears.
        Callback resizePolicy = TableView.CONSTRAINED_RESIZE_POLICY;
        tableView.setColumnResizePolicy(resizePolicy);

        // Priority.ALWAYS hands any extra height in root to the table, leaving the filter bar at
        // its preferred height.
        VBox.setVgrow(tableView, Priority.ALWAYS);

        root.getChildren().add(tableView);

        // Stored only after the whole tree is built, so a failure earlier in build leaves getRoot
        // unchanged.
        setRoot(root);

        // Called as the final step so the controller's setup runs against a fully built and
        // injected view.
        controller.initialize();
    }
}
