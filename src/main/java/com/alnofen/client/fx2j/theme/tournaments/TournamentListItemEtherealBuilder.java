/*
 * Builds one tournament list entry in code as a GridPane with two columns and two rows, and passes
 * its root and labels to a TournamentListItemController. The status and start-date labels share
 * the top row inside an HBox. The wrapping name fills the bottom row, and both rows use only the
 * second column. initialize is called on the controller after every field and the builder's root
 * are in place.
 */
package com.alnofen.client.fx2j.theme.tournaments;

import com.alnofen.client.tournament.TournamentListItemController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;

public class TournamentListItemEtherealBuilder implements Fx2jBuilder<TournamentListItemController, GridPane>  {

    private TournamentListItemController controller;
    private GridPane root;

    @Override
    public TournamentListItemController getController() {
        return controller;
    }

    /**
     * The controller argument has priority over the factory; the factory's result is cast, so
     * another type throws ClassCastException. With both null on a new builder, the first
     * controller field write in build throws NullPointerException.
     */
    private void setController(TournamentListItemController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (TournamentListItemController) controllerFactory.apply(TournamentListItemController.class);
        }
    }

    @Override
    public GridPane getRoot() {
        return root;
    }

    private void setRoot(GridPane root) {
        this.root = root;
    }
    @Override
    public void build(TournamentListItemController builderProvidedController,
                      GridPane builderProvidedRoot,
                      ResourceBundle resources,
                      Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        final GridPane root_ = new GridPane();
        // The grid itself is given to the controller as tournamentItemRoot.
        controller.tournamentItemRoot = root_;
        root_.setId("tournamentItemRoot");
        root_.setHgap(20.0);
        root_.setMaxWidth(Double.MAX_VALUE);
        root_.setMinWidth(0.0);
        {
            final ColumnConstraints columnConstraints = new ColumnConstraints();
            columnConstraints.setHgrow(Priority.SOMETIMES);
            // NEGATIVE_INFINITY caps this column at its preferred width, so SOMETIMES growth never
            // widens it; nothing is added to column 0 in this build.
            columnConstraints.setMaxWidth(Double.NEGATIVE_INFINITY);
            columnConstraints.setMinWidth(10.0);
            root_.getColumnConstraints().add(columnConstraints);
        }
        {
            final ColumnConstraints columnConstraints = new ColumnConstraints();
            // The second column absorbs all spare width and keeps at least 100 pixels, so the
            // labels stay readable in a narrow list.
            columnConstraints.setHgrow(Priority.ALWAYS);
            columnConstraints.setMaxWidth(Double.MAX_VALUE);
            columnConstraints.setMinWidth(100.0);
            root_.getColumnConstraints().add(columnConstraints);
        }
        {
            final RowConstraints rowConstraints = new RowConstraints();
            rowConstraints.setMinHeight(10.0);
            // NEVER keeps the status row at its own height; row 1, holding the name, takes any
            // extra height.
            rowConstraints.setVgrow(Priority.NEVER);
            root_.getRowConstraints().add(rowConstraints);
        }
        {
            final RowConstraints rowConstraints = new RowConstraints();
            rowConstraints.setMinHeight(10.0);
            rowConstraints.setVgrow(Priority.SOMETIMES);
            root_.getRowConstraints().add(rowConstraints);
        }
        {
            final Label _loc = new Label();
            controller.nameLabel = _loc;
            _loc.setId("nameLabel");
            _loc.setMaxHeight(Double.MAX_VALUE);
            _loc.setMaxWidth(Double.MAX_VALUE);
            // Zero minimums with wrapText let a long name wrap onto further lines rather than
            // widening its cell.
            _loc.setMinHeight(0.0);
            _loc.setMinWidth(0.0);
            _loc.getStyleClass().add("tournament-item-title");
            _loc.setText("<Tournament name>");
            _loc.setWrapText(true);
            GridPane.setColumnIndex(_loc, 1);
            GridPane.setHalignment(_loc, HPos.LEFT);
            GridPane.setHgrow(_loc, Priority.ALWAYS);
            // Row 1 puts the name below the status line, in the growing second column.
            GridPane.setRowIndex(_loc, 1);
            GridPane.setValignment(_loc, VPos.TOP);
            root_.getChildren().add(_loc);
        }
        {
            final HBox _loc = new HBox();
            _loc.setMaxWidth(Double.MAX_VALUE);
            {
                final Label _loc2 = new Label();
                controller.statusLabel = _loc2;
                _loc2.setId("statusLabel");
                _loc2.setMaxWidth(Double.MAX_VALUE);
                _loc2.getStyleClass().add("news-item-authored");
                _loc2.setText("<Status>");
                // The status label grows to fill the HBox, leaving startingLabel flush against its
                // right end.
                HBox.setHgrow(_loc2, Priority.ALWAYS);
                _loc.getChildren().add(_loc2);
            }
            {
                final Label _loc2 = new Label();
                controller.startingLabel = _loc2;
                _loc2.setId("startingLabel");
                _loc2.setAlignment(Pos.CENTER_RIGHT);
                // RIGHT draws the date icon to the right of the text with a 14-pixel gap, and
                // CENTER_RIGHT keeps both against the right edge.
                _loc2.setContentDisplay(ContentDisplay.RIGHT);
                _loc2.setGraphicTextGap(14.0);
                _loc2.setMaxHeight(Double.MAX_VALUE);
                _loc2.setMaxWidth(Double.MAX_VALUE);
                _loc2.setMinHeight(0.0);
                _loc2.setMinWidth(0.0);
                _loc2.getStyleClass().add("news-item-authored");
                // This is fixed placeholder text rather than a resource lookup.
                _loc2.setText("<Starting on 23.06.2015>");
                {
                    final Region _loc3 = new Region();
                    _loc3.getStyleClass().add("icon");
                    _loc3.getStyleClass().add("date-icon");
                    _loc2.setGraphic(_loc3);
                }
                _loc.getChildren().add(_loc2);
            }
            // Without a row index GridPane places this HBox in row 0, above the name.
            GridPane.setColumnIndex(_loc, 1);
            GridPane.setHalignment(_loc, HPos.RIGHT);
            GridPane.setHgrow(_loc, Priority.ALWAYS);
            GridPane.setValignment(_loc, VPos.TOP);
            root_.getChildren().add(_loc);
        }
        root_.getStyleClass().add("tournament-item");
        // Adding these classes after the children does not affect how the stylesheet matches them.
        root_.getStyleClass().add("pointable");
        setRoot(root_);
        // Called only after the root and all three labels have been handed to the controller.
        controller.initialize();
    }
}
