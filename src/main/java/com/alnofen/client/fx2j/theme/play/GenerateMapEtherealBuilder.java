/*
 * Builds, in plain Java code, a two-column form for setting map generation options and links it to
 * a GenerateMapController. build first resolves the controller. It then creates each control,
 * stores the ones the controller needs in its public fields, places every node by row and column
 * in one GridPane, and attaches handlers that forward user actions to controller methods. Column
 * and row sizing, gaps and padding are set after all children are added. The grid is then stored
 * as the root and the controller's initialize method runs last, so getController and getRoot only
 * return useful values once build has finished.
 */
package com.alnofen.client.fx2j.theme.play;

import com.alnofen.client.game.GenerateMapController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.RangeSlider;

/**
 * Implements the Fx2jBuilder contract: a caller invokes build, then reads the finished view and
 * its controller back through getRoot and getController. Unchecked warnings are suppressed because
 * Spinner, ComboBox and CheckComboBox are created as raw types.
 */
@SuppressWarnings("unchecked")
public class GenerateMapEtherealBuilder implements Fx2jBuilder<GenerateMapController, GridPane> {

    /**
     * Resolved in setController and null until build runs; every injected control and every event
     * handler in build goes through this reference.
     */
    private GenerateMapController controller;
    /**
     * The finished grid, assigned only at the end of build, so getRoot returns null before then.
     */
    private GridPane root;

    public GenerateMapController getController() {
        return controller;
    }

    /**
     * A supplied controller takes precedence, and the factory is asked only when none is given. If
     * both are null the field stays null, so build needs at least one of them. A factory that
     * returns an object of another type makes the cast throw ClassCastException.
     */
    private void setController(GenerateMapController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if(builderProvidedController != null) {
            controller = builderProvidedController;
        } else if(controllerFactory != null) {
            controller = (GenerateMapController)controllerFactory.apply(GenerateMapController.class);
        }
    }

    public GridPane getRoot() {
        return root;
    }

    private void setRoot(GridPane root) {
        this.root = root;
    }

    /**
     * resources must contain every key read below, because ResourceBundle.getString throws
     * MissingResourceException for a missing key; that aborts build before the root is stored or
     * initialize is called.
     */
    @SuppressWarnings("DuplicatedCode")
    public void build(GenerateMapController builderProvidedController, GridPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // Must come first, because the statements that follow write controls straight into
        // controller fields.
        setController(builderProvidedController, controllerFactory);

        // Reusable locals: each is pointed at a fresh node before that node is configured and
        // added. Reassigning one later does not affect nodes already in the grid or references
        // already handed to the controller.
        Label label;
        Button button;
        HBox hBox;
        CheckBox checkBox;
        TextField textField;
        Separator separator;
        Spinner spinner;
        ColumnConstraints columnConstraints;
        RowConstraints rowConstraints;

        GridPane generateMapRoot = new GridPane();
        // Assigning directly gives the controller references to these exact instances. The ids set
        // next to each assignment give stylesheets and node lookups a stable name for each node.
        controller.generateMapRoot = generateMapRoot;
        generateMapRoot.setId("generateMapRoot");

        // The heading sets no row or column, so GridPane places it at column 0, row 0, and the
        // span of 2 lets it run across both columns.
        label = new Label();
        label.getStyleClass().add("game-generate-map-heading");
        label.setText(resources.getString("game.generateMap.generateNew"));
        // The mouse event is passed through unchanged, so the controller receives the full click
        // details.
        label.setOnMouseClicked((MouseEvent event) -> controller.onNewLabelClicked(event));
        GridPane.setColumnSpan(label, 2);

        generateMapRoot.getChildren().add(label);

        // Row 1 holds the command-line label and field. Both start hidden, but they remain
        // managed, so the row still reserves their height in the layout.
        label = new Label();
        controller.commandLineLabel = label;
        label.setId("commandLineLabel");
        label.setText(resources.getString("game.generateMap.commandLine"));
        label.setVisible(false);
        GridPane.setColumnIndex(label, 0);
        GridPane.setRowIndex(label, 1);

        generateMapRoot.getChildren().add(label);

        textField = new TextField();
        controller.commandLineArgsText = textField;
        textField.setId("commandLineArgsText");
        // An unbounded max height lets the field stretch to the full height of its row instead of
        // staying at its preferred height.
        textField.setMaxHeight(Double.POSITIVE_INFINITY);
        textField.setVisible(false);
        GridPane.setColumnIndex(textField, 1);
        GridPane.setRowIndex(textField, 1);

        generateMapRoot.getChildren().add(textField);

        label = new Label();
        label.setText(resources.getString("game.create.spawnCount"));
        GridPane.setColumnIndex(label, 0);
        GridPane.setRowIndex(label, 2);

        generateMapRoot.getChildren().add(label);

        // Rows 2 to 4 repeat the same label-plus-spinner pattern. No value factory is set for
        // these spinners in this builder.
        spinner = new Spinner();
        controller.spawnCountSpinner = spinner;
        spinner.setId("spawnCountSpinner");
        spinner.setMaxHeight(Double.POSITIVE_INFINITY);
        // An em width scales with the font size, so the spinner widens as the font grows; for
        // example, 7.5em at a 12px font is 90px.
        spinner.setStyle("-fx-pref-width: 7.5em");
        GridPane.setColumnIndex(spinner, 1);
        GridPane.setRowIndex(spinner, 2);

        generateMapRoot.getChildren().add(spinner);

        label = new Label();
        label.setText(resources.getString("game.create.numTeams"));
        GridPane.setColumnIndex(label, 0);
        GridPane.setRowIndex(label, 3);

        generateMapRoot.getChildren().add(label);

        spinner = new Spinner();
        controller.numTeamsSpinner = spinner;
        spinner.setId("numTeamsSpinner");
        spinner.setMaxHeight(Double.POSITIVE_INFINITY);
        spinner.setStyle("-fx-pref-width: 7.5em");
        GridPane.setColumnIndex(spinner, 1);
        GridPane.setRowIndex(spinner, 3);

        generateMapRoot.getChildren().add(spinner);

        label = new Label();
        label.setText(resources.getString("game.create.mapSize"));
        GridPane.setColumnIndex(label, 0);
        GridPane.setRowIndex(label, 4);

        generateMapRoot.getChildren().add(label);

        spinner = new Spinner();
        controller.mapSizeSpinner = spinner;
        spinner.setId("mapSizeSpinner");
        spinner.setMaxHeight(Double.POSITIVE_INFINITY);
        spinner.setStyle("-fx-pref-width: 7.5em");
        GridPane.setColumnIndex(spinner, 1);
        GridPane.setRowIndex(spinner, 4);

        generateMapRoot.getChildren().add(spinner);

        // From row 5 on, labels set only a row index. The column index defaults to 0, which places
        // them in the label column just like the labels that set it explicitly.
        label = new Label();
        label.setText(resources.getString("game.generateMap.generationType"));
        GridPane.setRowIndex(label, 5);

        generateMapRoot.getChildren().add(label);

        ComboBox comboBox = new ComboBox();
        controller.generationTypeComboBox = comboBox;
        comboBox.setId("generationTypeComboBox");
        comboBox.setMaxHeight(Double.POSITIVE_INFINITY);
        comboBox.setPrefWidth(150.0);
        // The tooltip local is reassigned to a new Tooltip later for the map-name field, so each
        // control gets its own tooltip instance.
        Tooltip tooltip = new Tooltip();
        tooltip.setText(resources.getString("game.create.generationType"));
        comboBox.setTooltip(tooltip);
        GridPane.setColumnIndex(comboBox, 1);
        GridPane.setRowIndex(comboBox, 5);

        generateMapRoot.getChildren().add(comboBox);

        label = new Label();
        label.setText(resources.getString("game.generateMap.symmetry"));
        GridPane.setRowIndex(label, 6);

        generateMapRoot.getChildren().add(label);

        CheckComboBox checkComboBox = new CheckComboBox();
        controller.symmetryCheckComboBox = checkComboBox;
        checkComboBox.setId("symmetryCheckComboBox");
        checkComboBox.setPrefWidth(150.0);
        GridPane.setColumnIndex(checkComboBox, 1);
        GridPane.setRowIndex(checkComboBox, 6);

        generateMapRoot.getChildren().add(checkComboBox);

        label = new Label();
        label.setText(resources.getString("game.generateMap.seed"));
        GridPane.setRowIndex(label, 7);

        generateMapRoot.getChildren().add(label);

        // The seed row nests boxes. The outer box spaces the checkbox holder, the seed field and
        // the reroll button 10px apart. The inner box gives the checkbox a 30px preferred width
        // and centers it vertically at the left.
        hBox = new HBox();
        hBox.setSpacing(10.0);

        HBox hBox1 = new HBox();
        hBox1.setAlignment(Pos.CENTER_LEFT);
        hBox1.setPrefWidth(30.0);

        checkBox = new CheckBox();
        controller.fixedSeedCheckBox = checkBox;
        checkBox.setId("fixedSeedCheckBox");
        checkBox.setMnemonicParsing(false);

        hBox1.getChildren().add(checkBox);

        hBox.getChildren().add(hBox1);

        textField = new TextField();
        controller.seedTextField = textField;
        textField.setId("seedTextField");
        textField.setPrefWidth(170.0);
        // The prompt text is a literal rather than a resource bundle value, unlike the visible
        // label texts.
        textField.setPromptText("seed");

        hBox.getChildren().add(textField);

        button = new Button();
        controller.seedRerollButton = button;
        button.setId("seedRerollButton");
        button.setMnemonicParsing(false);
        button.setText(resources.getString("game.generateMap.reroll"));
        // The action event is dropped; the handler only triggers the controller method.
        button.setOnAction((ActionEvent event) -> controller.onSeedRerollButtonClicked());

        hBox.getChildren().add(button);

        // Only the outer box is placed in the grid, so its children are positioned by the box and
        // not by grid constraints.
        GridPane.setColumnIndex(hBox, 1);
        GridPane.setRowIndex(hBox, 7);

        generateMapRoot.getChildren().add(hBox);

        label = new Label();
        label.setText(resources.getString("game.generateMap.style"));
        GridPane.setRowIndex(label, 8);

        generateMapRoot.getChildren().add(label);

        checkComboBox = new CheckComboBox();
        controller.mapStyleCheckComboBox = checkComboBox;
        checkComboBox.setId("mapStyleCheckComboBox");
        checkComboBox.setMaxHeight(Double.POSITIVE_INFINITY);
        checkComboBox.setPrefWidth(190.0);
        GridPane.setColumnIndex(checkComboBox, 1);
        GridPane.setRowIndex(checkComboBox, 8);

        generateMapRoot.getChildren().add(checkComboBox);

        label = new Label();
        label.setText(resources.getString("game.generateMap.custom"));
        GridPane.setRowIndex(label, 9);

        generateMapRoot.getChildren().add(label);

        checkBox = new CheckBox();
        controller.customStyleCheckBox = checkBox;
        checkBox.setId("customStyleCheckBox");
        checkBox.setMnemonicParsing(false);
        GridPane.setColumnIndex(checkBox, 1);
        GridPane.setRowIndex(checkBox, 9);

        generateMapRoot.getChildren().add(checkBox);

        label = new Label();
        label.setText(resources.getString("game.generateMap.terrain"));
        GridPane.setRowIndex(label, 10);

        generateMapRoot.getChildren().add(label);

        checkComboBox = new CheckComboBox();
        controller.terrainCheckComboBox = checkComboBox;
        checkComboBox.setId("terrainCheckComboBox");
        checkComboBox.setPrefWidth(190.0);
        GridPane.setColumnIndex(checkComboBox, 1);
        GridPane.setRowIndex(checkComboBox, 10);

        generateMapRoot.getChildren().add(checkComboBox);

        label = new Label();
        label.setText(resources.getString("game.generateMap.biome"));
        GridPane.setColumnIndex(label, 0);
        GridPane.setRowIndex(label, 11);

        generateMapRoot.getChildren().add(label);

        checkComboBox = new CheckComboBox();
        controller.biomeCheckComboBox = checkComboBox;
        checkComboBox.setId("biomeCheckComboBox");
        checkComboBox.setMaxHeight(Double.POSITIVE_INFINITY);
        checkComboBox.setPrefWidth(190.0);
        GridPane.setColumnIndex(checkComboBox, 1);
        GridPane.setRowIndex(checkComboBox, 11);

        generateMapRoot.getChildren().add(checkComboBox);

        label = new Label();
        label.setText(resources.getString("game.generateMap.resources"));
        GridPane.setRowIndex(label, 12);

        generateMapRoot.getChildren().add(label);

        checkComboBox = new CheckComboBox();
        controller.resourcesCheckComboBox = checkComboBox;
        checkComboBox.setId("resourcesCheckComboBox");
        checkComboBox.setPrefWidth(190.0);
        GridPane.setColumnIndex(checkComboBox, 1);
        GridPane.setRowIndex(checkComboBox, 12);

        generateMapRoot.getChildren().add(checkComboBox);

        label = new Label();
        label.setText(resources.getString("game.generateMap.resource.density"));
        GridPane.setRowIndex(label, 13);

        generateMapRoot.getChildren().add(label);

        // A RangeSlider exposes a low and a high value, so the controller reads a span rather than
        // a single number. Both values lie within the bounds set below. The reclaim slider at row
        // 15 repeats this exact configuration.
        RangeSlider rangeSlider = new RangeSlider();
        controller.resourcesDensitySlider = rangeSlider;
        rangeSlider.setId("resourcesDensitySlider");
        rangeSlider.setMax(127.0);
        rangeSlider.setMin(0.0);
        rangeSlider.setPrefWidth(190.0);
        rangeSlider.setShowTickLabels(true);
        // With snapping on, a released thumb moves to the nearest tick, so values land on tick
        // marks rather than anywhere in the 0 to 127 range.
        rangeSlider.setSnapToTicks(true);
        GridPane.setColumnIndex(rangeSlider, 1);
        GridPane.setRowIndex(rangeSlider, 13);

        generateMapRoot.getChildren().add(rangeSlider);

        label = new Label();
        label.setText(resources.getString("game.generateMap.props"));
        GridPane.setRowIndex(label, 14);

        generateMapRoot.getChildren().add(label);

        checkComboBox = new CheckComboBox();
        controller.propsCheckComboBox = checkComboBox;
        checkComboBox.setId("propsCheckComboBox");
        checkComboBox.setPrefWidth(190.0);
        GridPane.setColumnIndex(checkComboBox, 1);
        GridPane.setRowIndex(checkComboBox, 14);

        generateMapRoot.getChildren().add(checkComboBox);

        label = new Label();
        label.setText(resources.getString("game.generateMap.reclaim.density"));
        GridPane.setRowIndex(label, 15);

        generateMapRoot.getChildren().add(label);

        rangeSlider = new RangeSlider();
        controller.reclaimDensitySlider = rangeSlider;
        rangeSlider.setId("reclaimDensitySlider");
        rangeSlider.setMax(127.0);
        rangeSlider.setMin(0.0);
        rangeSlider.setPrefWidth(190.0);
        rangeSlider.setShowTickLabels(true);
        rangeSlider.setSnapToTicks(true);
        GridPane.setColumnIndex(rangeSlider, 1);
        GridPane.setRowIndex(rangeSlider, 15);

        generateMapRoot.getChildren().add(rangeSlider);

        // The separator at row 16 spans both columns. It divides the option controls above from
        // the generated-name section below.
        separator = new Separator();
        GridPane.setColumnSpan(separator, 2);
        GridPane.setRowIndex(separator, 16);

        generateMapRoot.getChildren().add(separator);

        label = new Label();
        label.getStyleClass().add("h2");
        label.setText(resources.getString("game.generateMap.recreate"));
        GridPane.setColumnSpan(label, 2);
        GridPane.setRowIndex(label, 17);

        generateMapRoot.getChildren().add(label);

        label = new Label();
        label.setText(resources.getString("game.generateMap.generatedName"));
        GridPane.setRowIndex(label, 18);

        generateMapRoot.getChildren().add(label);

        textField = new TextField();
        controller.previousMapName = textField;
        textField.setId("previousMapName");
        textField.setMaxHeight(Double.POSITIVE_INFINITY);
        // The prompt shows the expected name shape as a literal pattern. The tooltip text comes
        // from the resource bundle.
        textField.setPromptText("neroxis_map_generator_(version)_(seed)_(options)");
        textField.setStyle("-fx-pref-width: 5em");
        tooltip = new Tooltip();
        tooltip.setText(resources.getString("game.generateMap.nameCaution"));
        textField.setTooltip(tooltip);
        GridPane.setColumnIndex(textField, 1);
        GridPane.setRowIndex(textField, 18);

        generateMapRoot.getChildren().add(textField);

        // Row 19 holds both action buttons. Generate sits in column 1, pushed right, and cancel
        // sits in column 0, pushed left, so they end up at opposite edges of the form.
        button = new Button();
        controller.generateMapButton = button;
        button.setId("generateMapButton");
        button.setContentDisplay(ContentDisplay.RIGHT);
        // As the default button, it fires on the Enter key when the focused control does not
        // consume that key.
        button.setDefaultButton(true);
        button.setMnemonicParsing(false);
        button.getStyleClass().add("game-generate-map");
        button.setText(resources.getString("game.generateMap"));
        button.setOnAction((ActionEvent event) -> controller.onGenerateMapButtonClicked());
        GridPane.setColumnIndex(button, 1);
        GridPane.setHalignment(button, HPos.RIGHT);
        GridPane.setRowIndex(button, 19);

        generateMapRoot.getChildren().add(button);

        button = new Button();
        button.setMnemonicParsing(false);
        button.setText(resources.getString("cancel"));
        // The cancel button is not stored in the controller; this handler is its only link to it.
        button.setOnAction((ActionEvent event) -> controller.onCloseButtonClicked());
        GridPane.setColumnIndex(button, 0);
        GridPane.setHalignment(button, HPos.LEFT);
        GridPane.setRowIndex(button, 19);

        generateMapRoot.getChildren().add(button);
        // The gaps put 10px between every pair of columns and every pair of rows. They are added
        // to the padding, not taken from it.
        generateMapRoot.setHgap(10.0);
        generateMapRoot.setVgap(10.0);

        // The first column holds the labels. It prefers 200px, grows no wider than that and may
        // shrink to 10px. The second column sets no preferred or max width, so it sizes from its
        // content and can take the remaining width.
        columnConstraints = new ColumnConstraints();
        columnConstraints.setHgrow(Priority.SOMETIMES);
        columnConstraints.setMaxWidth(200.0);
        columnConstraints.setMinWidth(10.0);
        columnConstraints.setPrefWidth(200.0);

        generateMapRoot.getColumnConstraints().add(columnConstraints);

        columnConstraints = new ColumnConstraints();
        columnConstraints.setHgrow(Priority.SOMETIMES);
        columnConstraints.setMinWidth(10.0);

        generateMapRoot.getColumnConstraints().add(columnConstraints);

        // Twenty identical row constraints follow, one for each row index from 0 to 19. Each keeps
        // its row at least 10px tall, and Vgrow NEVER stops any row from taking spare height.
        // Because the grid keeps its default top-left alignment, extra height collects below the
        // last row. A row added to the form without a matching constraint gets default sizing
        // instead.
        rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);

        generateMapRoot.getRowConstraints().add(rowConstraints);

        rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);

        generateMapRoot.getRowConstraints().add(rowConstraints);

        rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);

        generateMapRoot.getRowConstraints().add(rowConstraints);

        rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);

        generateMapRoot.getRowConstraints().add(rowConstraints);

        rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);

        generateMapRoot.getRowConstraints().add(rowConstraints);

        rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);

        generateMapRoot.getRowConstraints().add(rowConstraints);

        rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);

        generateMapRoot.getRowConstraints().add(rowConstraints);

        rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);

        generateMapRoot.getRowConstraints().add(rowConstraints);

        rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);

        generateMapRoot.getRowConstraints().add(rowConstraints);

        rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);

        generateMapRoot.getRowConstraints().add(rowConstraints);

        rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);

        generateMapRoot.getRowConstraints().add(rowConstraints);

        rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);

        generateMapRoot.getRowConstraints().add(rowConstraints);

        rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);

        generateMapRoot.getRowConstraints().add(rowConstraints);

        rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);

        generateMapRoot.getRowConstraints().add(rowConstraints);

        rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);

        generateMapRoot.getRowConstraints().add(rowConstraints);

        rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);

        generateMapRoot.getRowConstraints().add(rowConstraints);

        rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);

        generateMapRoot.getRowConstraints().add(rowConstraints);

        rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);

        generateMapRoot.getRowConstraints().add(rowConstraints);

        rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);

        generateMapRoot.getRowConstraints().add(rowConstraints);

        rowConstraints = new RowConstraints();
        rowConstraints.setMinHeight(10.0);
        rowConstraints.setVgrow(Priority.NEVER);

        generateMapRoot.getRowConstraints().add(rowConstraints);

        // Insets are given as top, right, bottom, left: 20px on the left and right, none at the
        // top or bottom.
        Insets insets = new Insets(0.0, 20.0, 0.0, 20.0);
        generateMapRoot.setPadding(insets);

        // The root is stored before initialize, so getRoot already returns the grid if it is read
        // during initialization.
        setRoot(generateMapRoot);
        // Runs last, after every control has been created, injected into the controller and given
        // its handlers, so the controller fields assigned in build are all set by the time this is
        // called.
        this.controller.initialize();
    }

}
