/*
 * Builds a sub-division Tab whose content is a rating table with rank, name, score and games
 * columns. The controller is resolved first, then the tab, the table and each column are created
 * and injected into its fields in order. The name column's width is bound to the table width,
 * while the other three columns keep fixed preferred widths. The tab is stored as the root and
 * initialize runs once all columns are in the table.
 */
package com.alnofen.client.fx2j.theme.leaderboard;

import com.alnofen.client.leaderboard.SubDivisionTabController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class SubDivisionTabBuilder implements Fx2jBuilder<SubDivisionTabController, Tab> {

    private SubDivisionTabController controller;
    private Tab root;

    public SubDivisionTabController getController() {
        return controller;
    }

    /**
     * A non-null controller argument is used as is; failing that, the factory supplies a
     * SubDivisionTabController. With neither, build fails on a fresh builder at the first field
     * write.
     */
    private void setController(SubDivisionTabController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (SubDivisionTabController) controllerFactory.apply(SubDivisionTabController.class);
        }
    }

    public Tab getRoot() {
        return root;
    }

    private void setRoot(Tab root) {
        this.root = root;
    }

    public void build(SubDivisionTabController builderProvidedController, Tab builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        Tab subDivisionTab = new Tab();
        controller.subDivisionTab = subDivisionTab;
        subDivisionTab.setId("subDivisionTab");

        TableView ratingTable = new TableView();
        controller.ratingTable = ratingTable;
        ratingTable.setId("ratingTable");
        ratingTable.getStyleClass().add("division-table");

        TableColumn rankColumn = new TableColumn();
        controller.rankColumn = rankColumn;
        rankColumn.setId("rankColumn");
        // Rank 70 + score 90 + games 90 = 250, the width subtracted for the name column.
        rankColumn.setPrefWidth(70.0);
        rankColumn.setText("RANK");
        ratingTable.getColumns().add(rankColumn);

        TableColumn nameColumn = new TableColumn();
        controller.nameColumn = nameColumn;
        nameColumn.setId("nameColumn");
        // The name column takes the table width left over by the fixed-width columns
        ReadOnlyDoubleProperty tableWidth = ratingTable.widthProperty();
        // The binding tracks the table width, so a 600 px table gives the name column 350 px, and
        // it re-evaluates on every resize.
        DoubleBinding nameWidth = tableWidth.subtract(250);
        nameColumn.prefWidthProperty().bind(nameWidth);
        nameColumn.setText("NAME");
        ratingTable.getColumns().add(nameColumn);

        TableColumn scoreColumn = new TableColumn();
        controller.scoreColumn = scoreColumn;
        scoreColumn.setId("scoreColumn");
        scoreColumn.setPrefWidth(90.0);
        scoreColumn.setText("SCORE");
        ratingTable.getColumns().add(scoreColumn);

        TableColumn gamesPlayedColumn = new TableColumn();
        controller.gamesPlayedColumn = gamesPlayedColumn;
        gamesPlayedColumn.setId("gamesPlayedColumn");
        gamesPlayedColumn.setPrefWidth(90.0);
        gamesPlayedColumn.setText("GAMES");
        ratingTable.getColumns().add(gamesPlayedColumn);

        // Sets a VBox grow hint on the table node; a VBox parent reads it when laying out.
        VBox.setVgrow(ratingTable, Priority.ALWAYS);
        subDivisionTab.setContent(ratingTable);
        // The style class is added to the tab itself, so tab-level CSS rules select it.
        subDivisionTab.getStyleClass().add("main-navigation-button");

        setRoot(subDivisionTab);
        // Runs after the four columns are added, so initialize sees the complete column list.
        controller.initialize();
    }
}
