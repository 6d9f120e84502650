/*
 * Builds, in plain Java, a two-column GridPane form of map generation options. It stores most of
 * the controls in fields of a GenerateMapController and routes clicks and actions to that
 * controller's handler methods. build first picks the controller, then creates each node with its
 * grid cell, adds column and row constraints and padding, and stores the finished root. Only then
 * does it call the controller's initialize method. getController and getRoot return whatever the
 * latest build stored, so both return null before build has run.
 */
package com.alnofen.client.fx2j.theme.play;

import com.alnofen.client.game.GenerateMapController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Function;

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
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.RangeSlider;

/**
 * Each instance keeps the controller and root from its most recent build call, and a later build
 * overwrites both.
 */
public class GenerateMapBuilder implements Fx2jBuilder<GenerateMapController, GridPane> {
    /**
     * Written only by setController at the start of build; every field write and handler in build
     * goes through it, so it must be non-null by then.
     */
    private GenerateMapController controller;
    /**
     * Assigned at the very end of build, after all children, gaps, constraints and padding are in
     * place, so a non-null root is always a fully built form.
     */
    private GridPane root;

    /**
     * Returns null until build has resolved a controller.
     */
    @Override
    public GenerateMapController getController() {
        return controller;
    }

    /**
     * A controller passed in wins, and the factory is consulted only when that argument is null.
     * If both are null, the field keeps its earlier value; on a first build that is null, and
     * build then fails with a NullPointerException at the first field write. The factory result is
     * cast, so a factory that returns another type throws ClassCastException here.
     */
    private void setController(GenerateMapController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (GenerateMapController) controllerFactory.apply(GenerateMapController.class);
        }
    }

    /**
     * Returns null until build has finished.
     */
    @Override
    public GridPane getRoot() {
        return root;
    }

    private void setRoot(GridPane root) {
        this.root = root;
    }

    /**
     * The order of steps matters: the controller must be resolved first, the nodes and layout are
     * built next, and the controller is initialized last.
     */
    @Override
    public void build(GenerateMapController builderProvidedController,
                      GridPane builderProvidedRoot,
                      ResourceBundle resources,
                      Function<Class<?>, Object> controllerFactory) {

        // This must come before everything else, because every later step writes into or calls
        // methods on the controller.
        setController(builderProvidedController, controllerFactory);

        GridPane generateMapRoot = new GridPane();
        // These direct field writes compile only because the fields are public, since
        // GenerateMapController sits in another package; renaming a controller field breaks this
        // builder at compile time.
        controller.generateMapRoot = generateMapRoot;
        generateMapRoot.setId("generateMapRoot");

        Label generateNewLabel = new Label();
        generateNewLabel.getStyleClass().add("game-generate-map-heading");
        // Each visible string comes from the bundle, and ResourceBundle.getString throws
        // MissingResourceException when a key is absent, which aborts the whole build.
        generateNewLabel.setText(resources.getString("game.generateMap.generateNew"));
        {
            // The local copy, together with requireNonNull, makes a null controller fail right
            // here. The method reference below is bound to this exact instance when it is
            // evaluated, unlike the lambdas further down.
            GenerateMapController controller = this.controller;
            Objects.requireNonNull(controller);
            generateNewLabel.setOnMouseClicked(controller::onNewLabelClicked);
        }
        // No row or column index is set, so the heading sits at the grid's default cell, row 0 and
        // column 0, stretched across both columns.
        GridPane.setColumnSpan(generateNewLabel, 2);
        generateMapRoot.getChildren().add(generateNewLabel);

        Label commandLineLabel = new Label();
        controller.commandLineLabel = commandLineLabel;
        commandLineLabel.setId("commandLineLabel");
        commandLineLabel.setText(resources.getString("game.generateMap.commandLine"));
        // The label and the field in row 1 start hidden. GridPane lays out nodes by whether they
        // are managed, not whether they are visible, so row 1 still takes space while they are
        // hidden.
        commandLineLabel.setVisible(false);
        GridPane.setColumnIndex(commandLineLabel, 0);
        GridPane.setRowIndex(commandLineLabel, 1);
        generateMapRoot.getChildren().add(commandLineLabel);

        TextField commandLineArgsText = new TextField();
        controller.commandLineArgsText = commandLineArgsText;
        commandLineArgsText.setId("commandLineArgsText");
        commandLineArgsText.setMaxHeight(Double.POSITIVE_INFINITY);
        commandLineArgsText.setVisible(false);
        GridPane.setColumnIndex(commandLineArgsText, 1);
        GridPane.setRowIndex(commandLineArgsText, 1);
        generateMapRoot.getChildren().add(commandLineArgsText);

        Label spawnCountLabel = new Label();
        spawnCountLabel.setText(resources.getString("game.create.spawnCount"));
        GridPane.setColumnIndex(spawnCountLabel, 0);
        GridPane.setRowIndex(spawnCountLabel, 2);
        generateMapRoot.getChildren().add(spawnCountLabel);

        // A raw Spinner with no value factory set here, so it offers no values until one is given
        // to it elsewhere.
        Spinner spawnCountSpinner = new Spinner();
        controller.spawnCountSpinner = spawnCountSpinner;
        spawnCountSpinner.setId("spawnCountSpinner");
        spawnCountSpinner.setMaxHeight(Double.POSITIVE_INFINITY);
        // The preferred width is set through inline CSS in em units, so it scales with the font
        // size; the same applies to the next two spinners.
        spawnCountSpinner.setStyle("-fx-pref-width: 7.5em");
        GridPane.setColumnIndex(spawnCountSpinner, 1);
        GridPane.setRowIndex(spawnCountSpinner, 2);
        generateMapRoot.getChildren().add(spawnCountSpinner);

        Label numTeamsLabel = new Label();
        numTeamsLabel.setText(resources.getString("game.create.numTeams"));
        GridPane.setColumnIndex(numTeamsLabel, 0);
        GridPane.setRowIndex(numTeamsLabel, 3);
        generateMapRoot.getChildren().add(numTeamsLabel);

        Spinner numTeamsSpinner = new Spinner();
        controller.numTeamsSpinner = numTeamsSpinner;
        numTeamsSpinner.setId("numTeamsSpinner");
        numTeamsSpinner.setMaxHeight(Double.POSITIVE_INFINITY);
        numTeamsSpinner.setStyle("-fx-pref-width: 7.5em");
        GridPane.setColumnIndex(numTeamsSpinner, 1);
        GridPane.setRowIndex(numTeamsSpinner, 3);
        generateMapRoot.getChildren().add(numTeamsSpinner);

        Label mapSizeLabel = new Label();
        mapSizeLabel.setText(resources.getString("game.create.mapSize"));
        GridPane.setColumnIndex(mapSizeLabel, 0);
        GridPane.setRowIndex(mapSizeLabel, 4);
        generateMapRoot.getChildren().add(mapSizeLabel);

        Spinner mapSizeSpinner = new Spinner();
        controller.mapSizeSpinner = mapSizeSpinner;
        mapSizeSpinner.setId("mapSizeSpinner");
        mapSizeSpinner.setMaxHeight(Double.POSITIVE_INFINITY);
        mapSizeSpinner.setStyle("-fx-pref-width: 7.5em");
        GridPane.setColumnIndex(mapSizeSpinner, 1);
        GridPane.setRowIndex(mapSizeSpinner, 4);
        generateMapRoot.getChildren().add(mapSizeSpinner);

        Label generationTypeLabel = new Label();
        generationTypeLabel.setText(resources.getString("game.generateMap.generationType"));
        // Only the row is set here, so the label falls into the default column 0; the same holds
        // for the other labels that set just a row.
        GridPane.setRowIndex(generationTypeLabel, 5);
        generateMapRoot.getChildren().add(generationTypeLabel);

        // A raw ComboBox that starts with no items, so the choices must be added through the
        // controller field.
        ComboBox generationTypeComboBox = new ComboBox();
        controller.generationTypeComboBox = generationTypeComboBox;
        generationTypeComboBox.setId("generationTypeComboBox");
        generationTypeComboBox.setMaxHeight(Double.POSITIVE_INFINITY);
        generationTypeComboBox.setPrefWidth(150.0);

        Tooltip generationTypeTooltip = new Tooltip();
        generationTypeTooltip.setText(resources.getString("game.create.generationType"));
        generationTypeComboBox.setTooltip(generationTypeTooltip);
        GridPane.setColumnIndex(generationTypeComboBox, 1);
        GridPane.setRowIndex(generationTypeComboBox, 5);
        generateMapRoot.getChildren().add(generationTypeComboBox);

        Label symmetryLabel = new Label();
        symmetryLabel.setText(resources.getString("game.generateMap.symmetry"));
        GridPane.setRowIndex(symmetryLabel, 6);
        generateMapRoot.getChildren().add(symmetryLabel);

        // The CheckComboBox also starts empty, and its list of options and checked items is
        // reached only through the controller field.
        CheckComboBox symmetryCheckComboBox = new CheckComboBox();
        controller.symmetryCheckComboBox = symmetryCheckComboBox;
        symmetryCheckComboBox.setId("symmetryCheckComboBox");
        symmetryCheckComboBox.setPrefWidth(150.0);
        GridPane.setColumnIndex(symmetryCheckComboBox, 1);
        GridPane.setRowIndex(symmetryCheckComboBox, 6);
        generateMapRoot.getChildren().add(symmetryCheckComboBox);

        Label seedLabel = new Label();
        seedLabel.setText(resources.getString("game.generateMap.seed"));
        GridPane.setRowIndex(seedLabel, 7);
        generateMapRoot.getChildren().add(seedLabel);

        // Row 7 packs three nodes into column 1 with 10 px between them: a 30 px box holding the
        // checkbox, the seed text field and the reroll button.
        HBox seedBox = new HBox();
        seedBox.setSpacing(10.0);

        HBox fixedSeedBox = new HBox();
        // CENTER_LEFT keeps the label-less checkbox vertically centred against the taller text
        // field and button beside it.
        fixedSeedBox.setAlignment(Pos.CENTER_LEFT);
        fixedSeedBox.setPrefWidth(30.0);

        CheckBox fixedSeedCheckBox = new CheckBox();
        controller.fixedSeedCheckBox = fixedSeedCheckBox;
        fixedSeedCheckBox.setId("fixedSeedCheckBox");
        // Turning off mnemonic parsing keeps underscores in any later text from being read as
        // keyboard-shortcut markers.
        fixedSeedCheckBox.setMnemonicParsing(false);
        fixedSeedBox.getChildren().add(fixedSeedCheckBox);
        seedBox.getChildren().add(fixedSeedBox);

        TextField seedTextField = new TextField();
        controller.seedTextField = seedTextField;
        seedTextField.setId("seedTextField");
        seedTextField.setPrefWidth(170.0);
        // The prompt text shows only while the field is empty and has no focus.
        seedTextField.setPromptText("seed");
        seedBox.getChildren().add(seedTextField);

        Button seedRerollButton = new Button();
        controller.seedRerollButton = seedRerollButton;
        seedRerollButton.setId("seedRerollButton");
        seedRerollButton.setMnemonicParsing(false);
        seedRerollButton.setText(resources.getString("game.generateMap.reroll"));
        // This lambda reads the controller field each time the button fires, rather than capturing
        // an instance when it is created, so it calls whatever controller this builder holds at
        // that moment.
        seedRerollButton.setOnAction(e -> controller.onSeedRerollButtonClicked());
        seedBox.getChildren().add(seedRerollButton);
        GridPane.setColumnIndex(seedBox, 1);
        GridPane.setRowIndex(seedBox, 7);
        generateMapRoot.getChildren().add(seedBox);

        Label styleLabel = new Label();
        styleLabel.setText(resources.getString("game.generateMap.style"));
        GridPane.setRowIndex(styleLabel, 8);
        generateMapRoot.getChildren().add(styleLabel);

        CheckComboBox mapStyleCheckComboBox = new CheckComboBox();
        controller.mapStyleCheckComboBox = mapStyleCheckComboBox;
        mapStyleCheckComboBox.setId("mapStyleCheckComboBox");
        mapStyleCheckComboBox.setMaxHeight(Double.POSITIVE_INFINITY);
        mapStyleCheckComboBox.setPrefWidth(190.0);
        GridPane.setColumnIndex(mapStyleCheckComboBox, 1);
        GridPane.setRowIndex(mapStyleCheckComboBox, 8);
        generateMapRoot.getChildren().add(mapStyleCheckComboBox);

        Label customLabel = new Label();
        customLabel.setText(resources.getString("game.generateMap.custom"));
        GridPane.setRowIndex(customLabel, 9);
        generateMapRoot.getChildren().add(customLabel);

        // The checkbox has no text of its own, so the label in column 0 of row 9 is its only
        // caption.
        CheckBox customStyleCheckBox = new CheckBox();
        controller.customStyleCheckBox = customStyleCheckBox;
        customStyleCheckBox.setId("customStyleCheckBox");
        customStyleCheckBox.setMnemonicParsing(false);
        GridPane.setColumnIndex(customStyleCheckBox, 1);
        GridPane.setRowIndex(customStyleCheckBox, 9);
        generateMapRoot.getChildren().add(customStyleCheckBox);

        Label terrainLabel = new Label();
        terrainLabel.setText(resources.getString("game.generateMap.terrain"));
        GridPane.setRowIndex(terrainLabel, 10);
        generateMapRoot.getChildren().add(terrainLabel);

        CheckComboBox terrainCheckComboBox = new CheckComboBox();
        controller.terrainCheckComboBox = terrainCheckComboBox;
        terrainCheckComboBox.setId("terrainCheckComboBox");
        terrainCheckComboBox.setPrefWidth(190.0);
        GridPane.setColumnIndex(terrainCheckComboBox, 1);
        GridPane.setRowIndex(terrainCheckComboBox, 10);
        generateMapRoot.getChildren().add(terrainCheckComboBox);

        Label biomeLabel = new Label();
        biomeLabel.setText(resources.getString("game.generateMap.biome"));
        GridPane.setColumnIndex(biomeLabel, 0);
        GridPane.setRowIndex(biomeLabel, 11);
        generateMapRoot.getChildren().add(biomeLabel);

        CheckComboBox biomeCheckComboBox = new CheckComboBox();
        controller.biomeCheckComboBox = biomeCheckComboBox;
        biomeCheckComboBox.setId("biomeCheckComboBox");
        biomeCheckComboBox.setMaxHeight(Double.POSITIVE_INFINITY);
        biomeCheckComboBox.setPrefWidth(190.0);
        GridPane.setColumnIndex(biomeCheckComboBox, 1);
        GridPane.setRowIndex(biomeCheckComboBox, 11);
        generateMapRoot.getChildren().add(biomeCheckComboBox);

        Label resourcesLabel = new Label();
        resourcesLabel.setText(resources.getString("game.generateMap.resources"));
        GridPane.setRowIndex(resourcesLabel, 12);
        generateMapRoot.getChildren().add(resourcesLabel);

        CheckComboBox resourcesCheckComboBox = new CheckComboBox();
        controller.resourcesCheckComboBox = resourcesCheckComboBox;
        resourcesCheckComboBox.setId("resourcesCheckComboBox");
        resourcesCheckComboBox.setPrefWidth(190.0);
        GridPane.setColumnIndex(resourcesCheckComboBox, 1);
        GridPane.setRowIndex(resourcesCheckComboBox, 12);
        generateMapRoot.getChildren().add(resourcesCheckComboBox);

        Label resourceDensityLabel = new Label();
        resourceDensityLabel.setText(resources.getString("game.generateMap.resource.density"));
        GridPane.setRowIndex(resourceDensityLabel, 13);
        generateMapRoot.getChildren().add(resourceDensityLabel);

        RangeSlider resourcesDensitySlider = new RangeSlider();
        controller.resourcesDensitySlider = resourcesDensitySlider;
        resourcesDensitySlider.setId("resourcesDensitySlider");
        // The thumbs are limited to 0 through 127 inclusive. Both thumbs start at the slider's
        // default low and high values, which the controller may change.
        resourcesDensitySlider.setMax(127.0);
        resourcesDensitySlider.setMin(0.0);
        resourcesDensitySlider.setPrefWidth(190.0);
        resourcesDensitySlider.setShowTickLabels(true);
        // With snapping on, dragged thumbs settle on tick marks, so the values a user can pick
        // depend on the tick units, which stay at the slider's defaults here.
        resourcesDensitySlider.setSnapToTicks(true);
        GridPane.setColumnIndex(resourcesDensitySlider, 1);
        GridPane.setRowIndex(resourcesDensitySlider, 13);
        generateMapRoot.getChildren().add(resourcesDensitySlider);

        Label propsLabel = new Label();
        propsLabel.setText(resources.getString("game.generateMap.props"));
        GridPane.setRowIndex(propsLabel, 14);
        generateMapRoot.getChildren().add(propsLabel);

        CheckComboBox propsCheckComboBox = new CheckComboBox();
        controller.propsCheckComboBox = propsCheckComboBox;
        propsCheckComboBox.setId("propsCheckComboBox");
        propsCheckComboBox.setPrefWidth(190.0);
        GridPane.setColumnIndex(propsCheckComboBox, 1);
        GridPane.setRowIndex(propsCheckComboBox, 14);
        generateMapRoot.getChildren().add(propsCheckComboBox);

        Label reclaimDensityLabel = new Label();
        reclaimDensityLabel.setText(resources.getString("game.generateMap.reclaim.density"));
        GridPane.setRowIndex(reclaimDensityLabel, 15);
        generateMapRoot.getChildren().add(reclaimDensityLabel);

        RangeSlider reclaimDensitySlider = new RangeSlider();
        controller.reclaimDensitySlider = reclaimDensitySlider;
        reclaimDensitySlider.setId("reclaimDensitySlider");
        // This slider is set up just like the resource density slider, with the same 0 to 127
        // range, width, labels and snapping.
        reclaimDensitySlider.setMax(127.0);
        reclaimDensitySlider.setMin(0.0);
        reclaimDensitySlider.setPrefWidth(190.0);
        reclaimDensitySlider.setShowTickLabels(true);
        reclaimDensitySlider.setSnapToTicks(true);
        GridPane.setColumnIndex(reclaimDensitySlider, 1);
        GridPane.setRowIndex(reclaimDensitySlider, 15);
        generateMapRoot.getChildren().add(reclaimDensitySlider);

        Separator separator = new Separator();
        // The separator spans both columns of row 16, setting apart the new-map options above from
        // the recreate section below.
        GridPane.setColumnSpan(separator, 2);
        GridPane.setRowIndex(separator, 16);
        generateMapRoot.getChildren().add(separator);

        Label recreateLabel = new Label();
        // The h2 style class is applied to this heading, where the first heading uses its own
        // class.
        recreateLabel.getStyleClass().add("h2");
        recreateLabel.setText(resources.getString("game.generateMap.recreate"));
        GridPane.setColumnSpan(recreateLabel, 2);
        GridPane.setRowIndex(recreateLabel, 17);
        generateMapRoot.getChildren().add(recreateLabel);

        Label generatedNameLabel = new Label();
        generatedNameLabel.setText(resources.getString("game.generateMap.generatedName"));
        GridPane.setRowIndex(generatedNameLabel, 18);
        generateMapRoot.getChildren().add(generatedNameLabel);

        TextField previousMapName = new TextField();
        controller.previousMapName = previousMapName;
        previousMapName.setId("previousMapName");
        previousMapName.setMaxHeight(Double.POSITIVE_INFINITY);
        // The prompt shows the expected shape of a generated map name; it is shown only while the
        // field is empty.
        previousMapName.setPromptText("neroxis_map_generator_(version)_(seed)_(options)");
        previousMapName.setStyle("-fx-pref-width: 5em");

        Tooltip nameCautionTooltip = new Tooltip();
        // The tooltip text appears when the pointer hovers over the name field.
        nameCautionTooltip.setText(resources.getString("game.generateMap.nameCaution"));
        previousMapName.setTooltip(nameCautionTooltip);
        GridPane.setColumnIndex(previousMapName, 1);
        GridPane.setRowIndex(previousMapName, 18);
        generateMapRoot.getChildren().add(previousMapName);

        Button generateMapButton = new Button();
        // The button is stored in the controller, which can then change it, for example its text,
        // state or graphic.
        controller.generateMapButton = generateMapButton;
        generateMapButton.setId("generateMapButton");
        // RIGHT places any graphic to the right of the text; no graphic is set here.
        generateMapButton.setContentDisplay(ContentDisplay.RIGHT);
        // As the default button, it also fires when Enter is pressed in the scene and no focused
        // control consumes the key.
        generateMapButton.setDefaultButton(true);
        generateMapButton.setMnemonicParsing(false);
        generateMapButton.getStyleClass().add("game-generate-map");
        generateMapButton.setText(resources.getString("game.generateMap"));
        generateMapButton.setOnAction(e -> controller.onGenerateMapButtonClicked());
        GridPane.setColumnIndex(generateMapButton, 1);
        // Both buttons share row 19, this one right-aligned in column 1 and cancel left-aligned in
        // column 0, so they sit at opposite edges of the form.
        GridPane.setHalignment(generateMapButton, HPos.RIGHT);
        GridPane.setRowIndex(generateMapButton, 19);
        generateMapRoot.getChildren().add(generateMapButton);

        // The cancel button is not stored in the controller; the controller reaches it only
        // through this action handler.
        Button cancelButton = new Button();
        cancelButton.setMnemonicParsing(false);
        cancelButton.setText(resources.getString("cancel"));
        cancelButton.setOnAction(e -> controller.onCloseButtonClicked());
        GridPane.setColumnIndex(cancelButton, 0);
        GridPane.setHalignment(cancelButton, HPos.LEFT);
        GridPane.setRowIndex(cancelButton, 19);
        generateMapRoot.getChildren().add(cancelButton);

        // A 10 px gap between columns and between rows, added on top of the row minimums set
        // below.
        generateMapRoot.setHgap(10.0);
        generateMapRoot.setVgap(10.0);

        // The label column prefers 200 px and never grows past 200 px even when the grid has spare
        // width, but it can shrink down to 10 px.
        ColumnConstraints labelColumnConstraints = new ColumnConstraints();
        labelColumnConstraints.setHgrow(Priority.SOMETIMES);
        labelColumnConstraints.setMaxWidth(200.0);
        labelColumnConstraints.setMinWidth(10.0);
        labelColumnConstraints.setPrefWidth(200.0);
        generateMapRoot.getColumnConstraints().add(labelColumnConstraints);

        // With no preferred or maximum width, the field column takes its width from its widest
        // child and can take the spare width.
        ColumnConstraints fieldColumnConstraints = new ColumnConstraints();
        fieldColumnConstraints.setHgrow(Priority.SOMETIMES);
        fieldColumnConstraints.setMinWidth(10.0);
        generateMapRoot.getColumnConstraints().add(fieldColumnConstraints);

        // GridPane applies row constraints by their position in the list, so the nth one added
        // governs row n. The twenty added here cover rows 0 through 19, each at least 10 px tall
        // and never given spare height. A row added past 19 would have no constraint.
        RowConstraints rowConstraints0 = new RowConstraints();
        rowConstraints0.setMinHeight(10.0);
        rowConstraints0.setVgrow(Priority.NEVER);
        generateMapRoot.getRowConstraints().add(rowConstraints0);

        RowConstraints rowConstraints1 = new RowConstraints();
        rowConstraints1.setMinHeight(10.0);
        rowConstraints1.setVgrow(Priority.NEVER);
        generateMapRoot.getRowConstraints().add(rowConstraints1);

        RowConstraints rowConstraints2 = new RowConstraints();
        rowConstraints2.setMinHeight(10.0);
        rowConstraints2.setVgrow(Priority.NEVER);
        generateMapRoot.getRowConstraints().add(rowConstraints2);

        RowConstraints rowConstraints3 = new RowConstraints();
        rowConstraints3.setMinHeight(10.0);
        rowConstraints3.setVgrow(Priority.NEVER);
        generateMapRoot.getRowConstraints().add(rowConstraints3);

        RowConstraints rowConstraints4 = new RowConstraints();
        rowConstraints4.setMinHeight(10.0);
        rowConstraints4.setVgrow(Priority.NEVER);
        generateMapRoot.getRowConstraints().add(rowConstraints4);

        RowConstraints rowConstraints5 = new RowConstraints();
        rowConstraints5.setMinHeight(10.0);
        rowConstraints5.setVgrow(Priority.NEVER);
        generateMapRoot.getRowConstraints().add(rowConstraints5);

        RowConstraints rowConstraints6 = new RowConstraints();
        rowConstraints6.setMinHeight(10.0);
        rowConstraints6.setVgrow(Priority.NEVER);
        generateMapRoot.getRowConstraints().add(rowConstraints6);

        RowConstraints rowConstraints7 = new RowConstraints();
        rowConstraints7.setMinHeight(10.0);
        rowConstraints7.setVgrow(Priority.NEVER);
        generateMapRoot.getRowConstraints().add(rowConstraints7);

        RowConstraints rowConstraints8 = new RowConstraints();
        rowConstraints8.setMinHeight(10.0);
        rowConstraints8.setVgrow(Priority.NEVER);
        generateMapRoot.getRowConstraints().add(rowConstraints8);

        RowConstraints rowConstraints9 = new RowConstraints();
        rowConstraints9.setMinHeight(10.0);
        rowConstraints9.setVgrow(Priority.NEVER);
        generateMapRoot.getRowConstraints().add(rowConstraints9);

        RowConstraints rowConstraints10 = new RowConstraints();
        rowConstraints10.setMinHeight(10.0);
        rowConstraints10.setVgrow(Priority.NEVER);
        generateMapRoot.getRowConstraints().add(rowConstraints10);

        RowConstraints rowConstraints11 = new RowConstraints();
        rowConstraints11.setMinHeight(10.0);
        rowConstraints11.setVgrow(Priority.NEVER);
        generateMapRoot.getRowConstraints().add(rowConstraints11);

        RowConstraints rowConstraints12 = new RowConstraints();
        rowConstraints12.setMinHeight(10.0);
        rowConstraints12.setVgrow(Priority.NEVER);
        generateMapRoot.getRowConstraints().add(rowConstraints12);

        RowConstraints rowConstraints13 = new RowConstraints();
        rowConstraints13.setMinHeight(10.0);
        rowConstraints13.setVgrow(Priority.NEVER);
        generateMapRoot.getRowConstraints().add(rowConstraints13);

        RowConstraints rowConstraints14 = new RowConstraints();
        rowConstraints14.setMinHeight(10.0);
        rowConstraints14.setVgrow(Priority.NEVER);
        generateMapRoot.getRowConstraints().add(rowConstraints14);

        RowConstraints rowConstraints15 = new RowConstraints();
        rowConstraints15.setMinHeight(10.0);
        rowConstraints15.setVgrow(Priority.NEVER);
        generateMapRoot.getRowConstraints().add(rowConstraints15);

        RowConstraints rowConstraints16 = new RowConstraints();
        rowConstraints16.setMinHeight(10.0);
        rowConstraints16.setVgrow(Priority.NEVER);
        generateMapRoot.getRowConstraints().add(rowConstraints16);

        RowConstraints rowConstraints17 = new RowConstraints();
        rowConstraints17.setMinHeight(10.0);
        rowConstraints17.setVgrow(Priority.NEVER);
        generateMapRoot.getRowConstraints().add(rowConstraints17);

        RowConstraints rowConstraints18 = new RowConstraints();
        rowConstraints18.setMinHeight(10.0);
        rowConstraints18.setVgrow(Priority.NEVER);
        generateMapRoot.getRowConstraints().add(rowConstraints18);

        // The last constraint governs row 19, the button row.
        RowConstraints rowConstraints19 = new RowConstraints();
        rowConstraints19.setMinHeight(10.0);
        rowConstraints19.setVgrow(Priority.NEVER);
        generateMapRoot.getRowConstraints().add(rowConstraints19);

        // Insets are top, right, bottom and left, so the form gets 20 px of padding on its left
        // and right edges only.
        generateMapRoot.setPadding(new Insets(0.0, 20.0, 0.0, 20.0));
        // The root is stored only once it is complete, so getRoot never returns a half-built grid.
        setRoot(generateMapRoot);

        // Called last, so that initialize can use every injected control and the finished layout;
        // if it ran earlier, it would find null fields.
        controller.initialize();
    }

}
