/*
 * Builds a tutorial list entry as a GridPane with the same constraints, nodes, ids, style classes
 * and positions as TutorialListItemBuilder. The image view spans both rows of column 0, an ordinal
 * label sits right-aligned in row 0 of column 1, and a wrapping title fills row 1 below it. Each
 * node is handed to a TutorialListItemController before its initialize runs.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.tutorial.TutorialListItemController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

public class TutorialListItemEtherealBuilder implements Fx2jBuilder<TutorialListItemController, GridPane> {
    private TutorialListItemController controller;
    private GridPane root;

    @Override
    public TutorialListItemController getController() {
        return controller;
    }

    /**
     * A controller supplied by the caller is used as is; only when it is null is the factory asked
     * for one. If both are null, controller stays null and build fails on its first field write.
     */
    private void setController(TutorialListItemController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (TutorialListItemController) controllerFactory.apply(TutorialListItemController.class);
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
    public void build(TutorialListItemController builderProvidedController, GridPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        GridPane root = new GridPane();
        controller.root = root;
        root.setId("root");
        // The horizontal gap of 20 applies between column 0 and column 1.
        root.setHgap(20.0);
        root.getStyleClass().add("tutorial-item");
        ColumnConstraints imageColumn = new ColumnConstraints();
        imageColumn.setHgrow(Priority.SOMETIMES);
        // This column can grow when space allows but is capped at 70, so the 50-pixel image has at
        // most 20 pixels of slack.
        imageColumn.setMaxWidth(70.0);
        imageColumn.setMinWidth(10.0);
        root.getColumnConstraints().add(imageColumn);
        ColumnConstraints textColumn = new ColumnConstraints();
        textColumn.setHgrow(Priority.SOMETIMES);
        // Region.USE_PREF_SIZE is negative infinity, so this maximum resolves to the 230 preferred
        // width. The column ranges from 10 to 230 pixels.
        textColumn.setMaxWidth(Double.NEGATIVE_INFINITY);
        textColumn.setMinWidth(10.0);
        textColumn.setPrefWidth(230.0);
        root.getColumnConstraints().add(textColumn);
        RowConstraints firstRow = new RowConstraints();
        firstRow.setMinHeight(10.0);
        firstRow.setVgrow(Priority.SOMETIMES);
        root.getRowConstraints().add(firstRow);
        RowConstraints secondRow = new RowConstraints();
        secondRow.setMinHeight(10.0);
        secondRow.setVgrow(Priority.SOMETIMES);
        root.getRowConstraints().add(secondRow);
        ImageView imageView = new ImageView();
        controller.imageView = imageView;
        imageView.setId("imageView");
        // preserveRatio keeps proportions while fitting into 50 by 50, so a 40x100 image is drawn
        // 20x50. Picking on bounds makes the whole box clickable, transparent areas included.
        imageView.setFitHeight(50.0);
        imageView.setFitWidth(50.0);
        imageView.setPickOnBounds(true);
        imageView.setPreserveRatio(true);
        imageView.getStyleClass().add("tutorial-item-image");
        // No column or row index is given, so the image starts at cell 0,0 and covers rows 0 and
        // 1.
        GridPane.setRowSpan(imageView, 2);
        root.getChildren().add(imageView);
        Label titleLabel = new Label();
        controller.titleLabel = titleLabel;
        titleLabel.setId("titleLabel");
        titleLabel.setMaxHeight(Double.MAX_VALUE);
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        titleLabel.getStyleClass().add("tutorial-item-title");
        titleLabel.setText("<Tutorial title>");
        titleLabel.setWrapText(true);
        // Column 1, row 1 puts the title beneath the ordinal. Wrapping plus an unbounded maximum
        // size lets long titles break across lines within the cell.
        GridPane.setColumnIndex(titleLabel, 1);
        GridPane.setHalignment(titleLabel, HPos.LEFT);
        GridPane.setRowIndex(titleLabel, 1);
        GridPane.setValignment(titleLabel, VPos.TOP);
        root.getChildren().add(titleLabel);
        Label ordinalLabel = new Label();
        controller.ordinalLabel = ordinalLabel;
        ordinalLabel.setId("ordinalLabel");
        ordinalLabel.getStyleClass().add("tutorial-item-ordunal");
        ordinalLabel.setText("<123>");
        // Only the column is set, so the ordinal takes the default row 0 and aligns top-right
        // above the title.
        GridPane.setColumnIndex(ordinalLabel, 1);
        GridPane.setHalignment(ordinalLabel, HPos.RIGHT);
        GridPane.setValignment(ordinalLabel, VPos.TOP);
        root.getChildren().add(ordinalLabel);
        setRoot(root);
        // Runs after the root is stored and all three controller fields are filled.
        controller.initialize();
    }
}
