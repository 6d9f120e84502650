/*
 * Builds the games list as a JavaFX TableView with ten read-only columns. build first settles on a
 * controller, then creates the table and each column, and stores each node in the matching
 * controller field as soon as it exists. The columns are added in display order, with header text
 * taken from the ResourceBundle, and build calls the controller's initialize last. The controller
 * is the shared state here: by the time initialize runs, the table and every column field are
 * filled. getRoot returns the table only after build has returned.
 */
package com.alnofen.client.fx2j.theme.play;

import com.alnofen.client.game.GamesTableController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class GamesTableBuilder implements Fx2jBuilder<GamesTableController, TableView> {

    /**
     * Set by setController at the start of build, then filled with the table and its columns.
     */
    private GamesTableController controller;

    /**
     * Stays null until build has finished, so getRoot called earlier returns null.
     */
    private TableView root;

    @Override
    public GamesTableController getController() {
        return controller;
    }

    /**
     * A controller passed in takes priority, and the factory is asked for a GamesTableController
     * only when none is passed. If both are null the field keeps whatever it held before, so build
     * needs at least one of them to get a controller it can write into.
     */
    private void setController(GamesTableController builderProvidedController,
            Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (GamesTableController) controllerFactory.apply(GamesTableController.class);
        }
    }

    @Override
    public TableView getRoot() {
        return root;
    }

    private void setRoot(TableView root) {
        this.root = root;
    }

    @Override
    public void build(GamesTableController builderProvidedController, TableView builderProvidedRoot,
            ResourceBundle resources, Function<Class<?>, Object> builderControllerFactory) {

        // Must run first because every later step writes into the controller.
        setController(builderProvidedController, builderControllerFactory);
        {
            final TableView tableView1 = new TableView();
            // The field is assigned before any property is set, so the controller and the scene
            // refer to the same table object.
            controller.gamesTable = tableView1;
            tableView1.setId("gamesTable");
            // A maximum of Double.MAX_VALUE and a minimum of 0 let the parent layout stretch the
            // table into all free space or shrink it to nothing.
            tableView1.setMaxHeight(Double.MAX_VALUE);
            tableView1.setMaxWidth(Double.MAX_VALUE);
            tableView1.setMinHeight(0.0);
            tableView1.setMinWidth(0.0);
            {
                final TableColumn tableColumn1 = new TableColumn();
                controller.passwordProtectionColumn = tableColumn1;
                tableColumn1.setId("passwordProtectionColumn");
                tableColumn1.setEditable(false);
                // Minimum and maximum are both 30, so the preferred 20 is clamped up and the
                // column stays 30 wide. Resizing is also off, and no header text is set for this
                // column.
                tableColumn1.setMaxWidth(30.0);
                tableColumn1.setMinWidth(30.0);
                tableColumn1.setPrefWidth(20.0);
                tableColumn1.setResizable(false);
                tableView1.getColumns().add(tableColumn1);
            }
            {
                final TableColumn tableColumn1 = new TableColumn();
                controller.mapPreviewColumn = tableColumn1;
                tableColumn1.setId("mapPreviewColumn");
                tableColumn1.setEditable(false);
                // The minimum and preferred widths are both 50 and user resizing is off, so the
                // map preview starts at 50. No maximum is given, however.
                tableColumn1.setMinWidth(50.0);
                tableColumn1.setPrefWidth(50.0);
                tableColumn1.setResizable(false);
                // Each header is looked up separately, and a missing key throws
                // MissingResourceException. That aborts build before setRoot and initialize,
                // leaving the root null.
                tableColumn1.setText(resources.getString("game.map"));
                tableView1.getColumns().add(tableColumn1);
            }
            {
                final TableColumn tableColumn1 = new TableColumn();
                controller.gameTitleColumn = tableColumn1;
                tableColumn1.setId("gameTitleColumn");
                tableColumn1.setEditable(false);
                tableColumn1.setMinWidth(20.0);
                // The title has the largest starting preference at 200, four times the 50 given to
                // players and average rating. Like the columns after it, it may shrink only down
                // to 20.
                tableColumn1.setPrefWidth(200.0);
                tableColumn1.setText(resources.getString("game.title"));
                tableView1.getColumns().add(tableColumn1);
            }
            {
                final TableColumn tableColumn1 = new TableColumn();
                controller.playersColumn = tableColumn1;
                tableColumn1.setId("playersColumn");
                tableColumn1.setEditable(false);
                tableColumn1.setMinWidth(20.0);
                tableColumn1.setPrefWidth(50.0);
                tableColumn1.setText(resources.getString("game.players"));
                tableView1.getColumns().add(tableColumn1);
            }
            {
                final TableColumn tableColumn1 = new TableColumn();
                controller.averageRatingColumn = tableColumn1;
                tableColumn1.setId("averageRatingColumn");
                tableColumn1.setEditable(false);
                tableColumn1.setMinWidth(20.0);
                tableColumn1.setPrefWidth(50.0);
                tableColumn1.setText(resources.getString("game.averageRating"));
                tableView1.getColumns().add(tableColumn1);
            }
            {
                final TableColumn tableColumn1 = new TableColumn();
                controller.ratingRangeColumn = tableColumn1;
                tableColumn1.setId("ratingRangeColumn");
                tableColumn1.setEditable(false);
                tableColumn1.setMinWidth(20.0);
                tableColumn1.setPrefWidth(100.0);
                tableColumn1.setText(resources.getString("game.ratingRange"));
                tableView1.getColumns().add(tableColumn1);
            }
            {
                final TableColumn tableColumn1 = new TableColumn();
                controller.hostColumn = tableColumn1;
                tableColumn1.setId("hostColumn");
                tableColumn1.setEditable(false);
                tableColumn1.setMinWidth(20.0);
                // No preferred width is set, so the host column starts at the TableColumn default.
                tableColumn1.setText(resources.getString("game.host"));
                tableView1.getColumns().add(tableColumn1);
            }
            {
                final TableColumn tableColumn1 = new TableColumn();
                controller.modsColumn = tableColumn1;
                tableColumn1.setId("modsColumn");
                tableColumn1.setEditable(false);
                tableColumn1.setMinWidth(20.0);
                tableColumn1.setPrefWidth(-1.0);
                tableColumn1.setText(resources.getString("game.mods"));
                tableView1.getColumns().add(tableColumn1);
            }
            {
                final TableColumn tableColumn1 = new TableColumn();
                controller.lifetimeColumn = tableColumn1;
                tableColumn1.setId("lifetimeColumn");
                tableColumn1.setEditable(false);
                tableColumn1.setMinWidth(20.0);
                tableColumn1.setPrefWidth(64.0);
                tableColumn1.setText(resources.getString("game.lifetime"));
                tableView1.getColumns().add(tableColumn1);
            }
            {
                final TableColumn tableColumn1 = new TableColumn();
                // The field and id for this column are named coopMissionName, without the Column
                // suffix the others use, so lookups and style selectors must use that exact name.
                controller.coopMissionName = tableColumn1;
                tableColumn1.setId("coopMissionName");
                tableColumn1.setEditable(false);
                tableColumn1.setMinWidth(20.0);
                tableColumn1.setPrefWidth(-1.0);
                tableColumn1.setText(resources.getString("game.missionName"));
                tableView1.getColumns().add(tableColumn1);
            }
            // Applied after all columns exist. The constrained policy sizes the columns to fill
            // exactly the table width, so the table shows no horizontal scroll bar and the
            // preferred widths act only as starting sizes.
            tableView1.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            // The root is published only once the full column set is in place.
            setRoot(tableView1);
        }


        // Runs last, after the root and all ten column fields are assigned, so initialize can use
        // any of them.
        controller.initialize();
    }
}
