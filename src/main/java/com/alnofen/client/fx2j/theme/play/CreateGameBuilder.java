/*
 * Builds the create-game form as a five-column, eight-row GridPane and connects it to a
 * CreateGameController, following the Fx2jBuilder contract: call build, then read getRoot and
 * getController. build first resolves the controller. It then creates each control, stores the
 * ones the controller works with into its fields, places them in grid cells, and attaches action
 * and mouse handlers that call back into the controller. A nested ModManagerBuilder supplies the
 * mod panel, and its controller is handed over as well. The controller's initialize runs last,
 * once every field it was given and the root are in place.
 */
package com.alnofen.client.fx2j.theme.play;

import com.alnofen.client.fx2j.theme.ModManagerBuilder;
import com.alnofen.client.game.CreateGameController;
import com.alnofen.client.mod.ModManagerController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

public class CreateGameBuilder implements Fx2jBuilder<CreateGameController, GridPane> {

    /**
     * Set by setController at the start of build, so getController returns null until build has
     * run.
     */
    private CreateGameController controller;
    /**
     * Assigned only at the end of build, after every child has been added, so getRoot returns null
     * before then.
     */
    private GridPane root;

    @Override
    public CreateGameController getController() {
        return this.controller;
    }

    /**
     * A controller passed in takes priority; otherwise one is requested from controllerFactory by
     * class and cast. If both are null the field keeps its earlier value, which on a fresh builder
     * is null, and build then throws a NullPointerException at the first controller field it
     * writes.
     */
    private void setController(CreateGameController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null)
            this.controller = builderProvidedController;
        else if (controllerFactory != null)
            this.controller = (CreateGameController) controllerFactory.apply(CreateGameController.class);
    }

    @Override
    public GridPane getRoot() {
        return this.root;
    }

    private void setRoot(GridPane root) {
        this.root = root;
    }

    /**
     * Every step writes into this.controller, so setController must run first. resources must hold
     * every key looked up here, because ResourceBundle.getString throws MissingResourceException
     * for a missing key.
     */
    @Override
    public void build(CreateGameController builderProvidedController, GridPane builderProvidedRoot,
            ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        GridPane createGameRoot = new GridPane();
        this.controller.createGameRoot = createGameRoot;
        createGameRoot.setId("createGameRoot");
        final var columnConstraints = createGameRoot.getColumnConstraints();
        final var rowConstraints = createGameRoot.getRowConstraints();
        // The gaps fall between cells. Across five columns there are four 10-pixel gaps, so with
        // preferred widths of 3 × 256 + 2 × 128 = 1024 and the 20-pixel side padding set at the
        // end, the preferred width is 1024 + 40 + 40 = 1104.
        createGameRoot.setHgap(10.0);
        createGameRoot.setVgap(10.0);

        // Columns 0 to 2 hold the game-type list, the mod manager and the map list. As SOMETIMES
        // columns they only share extra width that the ALWAYS columns 3 and 4 do not absorb.
        ColumnConstraints column0 = new ColumnConstraints();
        column0.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        column0.setMinWidth(10.0);
        column0.setPrefWidth(256.0);
        columnConstraints.add(column0);

        ColumnConstraints column1 = new ColumnConstraints();
        column1.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        column1.setMinWidth(10.0);
        column1.setPrefWidth(256.0);
        columnConstraints.add(column1);

        ColumnConstraints column2 = new ColumnConstraints();
        column2.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        column2.setMinWidth(10.0);
        column2.setPrefWidth(256.0);
        columnConstraints.add(column2);

        // Columns 3 and 4 start at half the width of the others but take extra width first;
        // together they hold the map preview and the create button.
        ColumnConstraints column3 = new ColumnConstraints();
        column3.setHgrow(javafx.scene.layout.Priority.ALWAYS);
        column3.setMinWidth(10.0);
        column3.setPrefWidth(128.0);
        columnConstraints.add(column3);

        ColumnConstraints column4 = new ColumnConstraints();
        column4.setHgrow(javafx.scene.layout.Priority.ALWAYS);
        column4.setMinWidth(10.0);
        column4.setPrefWidth(128.0);
        columnConstraints.add(column4);

        // Rows from the top: title, password and filter line, auto-rehost line, separator, section
        // headings, upper list row, growing lower list row, and button row.
        RowConstraints row0 = new RowConstraints();
        row0.setVgrow(javafx.scene.layout.Priority.NEVER);
        rowConstraints.add(row0);

        RowConstraints row1 = new RowConstraints();
        row1.setMinHeight(10.0);
        row1.setVgrow(javafx.scene.layout.Priority.NEVER);
        rowConstraints.add(row1);

        RowConstraints row2 = new RowConstraints();
        row2.setVgrow(javafx.scene.layout.Priority.NEVER);
        rowConstraints.add(row2);

        RowConstraints row3 = new RowConstraints();
        row3.setVgrow(javafx.scene.layout.Priority.NEVER);
        rowConstraints.add(row3);

        // Row 4 holds the headings and the top of the preview; TOP alignment keeps shorter content
        // against the row's upper edge.
        RowConstraints row4 = new RowConstraints();
        row4.setValignment(javafx.geometry.VPos.TOP);
        row4.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
        rowConstraints.add(row4);

        RowConstraints row5 = new RowConstraints();
        row5.setVgrow(javafx.scene.layout.Priority.NEVER);
        rowConstraints.add(row5);

        // Row 6 is the only ALWAYS row, so extra window height goes there first, feeding the map
        // list and the lower part of the spanning lists and preview.
        RowConstraints row6 = new RowConstraints();
        row6.setVgrow(javafx.scene.layout.Priority.ALWAYS);
        rowConstraints.add(row6);

        RowConstraints row7 = new RowConstraints();
        row7.setVgrow(javafx.scene.layout.Priority.NEVER);
        rowConstraints.add(row7);

        TextField titleTextField = new TextField();
        this.controller.titleTextField = titleTextField;
        titleTextField.setId("titleTextField");
        titleTextField.setPromptText(resources.getString("game.create.title"));
        titleTextField.getStyleClass().add("game-title-input");
        // Integer.MAX_VALUE equals GridPane.REMAINING, so the title spans from column 0 to the
        // last column; with no row index set it sits in row 0.
        GridPane.setColumnSpan(titleTextField, Integer.MAX_VALUE);
        createGameRoot.getChildren().add(titleTextField);

        PasswordField passwordTextField = new PasswordField();
        this.controller.passwordTextField = passwordTextField;
        passwordTextField.setId("passwordTextField");
        passwordTextField.setPromptText(resources.getString("game.create.password"));
        // No column index is set, so the password field lands in column 0 of row 1.
        GridPane.setRowIndex(passwordTextField, 1);
        createGameRoot.getChildren().add(passwordTextField);

        HBox hBox = new HBox();
        hBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        hBox.setSpacing(12.0);

        // With mnemonic parsing off, an underscore in the localized text is shown literally rather
        // than marking an Alt shortcut.
        CheckBox onlyForFriendsCheckBox = new CheckBox();
        this.controller.onlyForFriendsCheckBox = onlyForFriendsCheckBox;
        onlyForFriendsCheckBox.setId("onlyForFriendsCheckBox");
        onlyForFriendsCheckBox.setMnemonicParsing(false);
        onlyForFriendsCheckBox.setText(resources.getString("game.create.onlyFriends"));
        hBox.getChildren().add(onlyForFriendsCheckBox);
        GridPane.setColumnIndex(hBox, 1);
        GridPane.setRowIndex(hBox, 1);
        createGameRoot.getChildren().add(hBox);

        // Placed at column 2 and spanning the rest of row 1, so it covers columns 2 to 4 with the
        // server-maps filter and the rating range.
        HBox serverMapsOnlyHBox = new HBox();
        serverMapsOnlyHBox.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        serverMapsOnlyHBox.setMaxWidth(Double.MAX_VALUE);
        serverMapsOnlyHBox.setSpacing(10.0);

        CheckBox serverMapsOnlyCheckBox = new CheckBox();
        this.controller.serverMapsOnlyCheckBox = serverMapsOnlyCheckBox;
        serverMapsOnlyCheckBox.setId("serverMapsOnlyCheckBox");
        serverMapsOnlyCheckBox.setMaxWidth(Double.MAX_VALUE);
        serverMapsOnlyCheckBox.setMnemonicParsing(false);
        serverMapsOnlyCheckBox.setText(resources.getString("game.filter.serverMapsOnly"));
        serverMapsOnlyCheckBox.setWrapText(true);
        // The checkbox and the following region both grow ALWAYS, so the HBox splits spare width
        // between them, pushing the rating label and fields to the right.
        HBox.setHgrow(serverMapsOnlyCheckBox, javafx.scene.layout.Priority.ALWAYS);
        serverMapsOnlyHBox.getChildren().add(serverMapsOnlyCheckBox);

        Region region = new Region();
        HBox.setHgrow(region, javafx.scene.layout.Priority.ALWAYS);
        serverMapsOnlyHBox.getChildren().add(region);

        Label ratingLabel = new Label();
        ratingLabel.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        ratingLabel.setText(resources.getString("game.create.rating"));
        ratingLabel.setTextAlignment(javafx.scene.text.TextAlignment.JUSTIFY);
        serverMapsOnlyHBox.getChildren().add(ratingLabel);

        // Both rating fields prefer 60 pixels, never grow and may shrink to 30, so they stay
        // narrow while the wrapping checkbox text absorbs width changes.
        TextField minRankingTextField = new TextField();
        this.controller.minRankingTextField = minRankingTextField;
        minRankingTextField.setId("minRankingTextField");
        minRankingTextField.setMinWidth(30.0);
        minRankingTextField.setPrefWidth(60.0);
        minRankingTextField.setPromptText(resources.getString("games.create.minRating"));
        HBox.setHgrow(minRankingTextField, javafx.scene.layout.Priority.NEVER);
        serverMapsOnlyHBox.getChildren().add(minRankingTextField);

        TextField maxRankingTextField = new TextField();
        this.controller.maxRankingTextField = maxRankingTextField;
        maxRankingTextField.setId("maxRankingTextField");
        maxRankingTextField.setMinWidth(30.0);
        maxRankingTextField.setPrefWidth(60.0);
        maxRankingTextField.setPromptText(resources.getString("games.create.maxRating"));
        HBox.setHgrow(maxRankingTextField, javafx.scene.layout.Priority.NEVER);
        serverMapsOnlyHBox.getChildren().add(maxRankingTextField);

        CheckBox enforceRankingCheckBox = new CheckBox();
        this.controller.enforceRankingCheckBox = enforceRankingCheckBox;
        enforceRankingCheckBox.setId("enforceRankingCheckBox");
        enforceRankingCheckBox.setText(resources.getString("games.create.enforceRating"));
        HBox.setHgrow(enforceRankingCheckBox, javafx.scene.layout.Priority.NEVER);
        serverMapsOnlyHBox.getChildren().add(enforceRankingCheckBox);
        // Insets are ordered top, right, bottom, left, so this adds 2 pixels on every side except
        // the bottom.
        serverMapsOnlyHBox.setPadding(new Insets(2.0, 2.0, 0.0, 2.0));
        GridPane.setColumnIndex(serverMapsOnlyHBox, 2);
        GridPane.setColumnSpan(serverMapsOnlyHBox, Integer.MAX_VALUE);
        GridPane.setRowIndex(serverMapsOnlyHBox, 1);
        createGameRoot.getChildren().add(serverMapsOnlyHBox);

        // The container itself is handed to the controller alongside the checkbox and seconds
        // field inside it.
        HBox autoRehostHBox = new HBox();
        this.controller.autoRehostHBox = autoRehostHBox;
        autoRehostHBox.setId("autoRehostHBox");
        autoRehostHBox.setSpacing(6.0);

        CheckBox autoRehostCheckBox = new CheckBox();
        this.controller.autoRehostCheckBox = autoRehostCheckBox;
        autoRehostCheckBox.setId("autoRehostCheckBox");
        autoRehostCheckBox.setMnemonicParsing(false);
        autoRehostCheckBox.setText(resources.getString("game.create.autoRehost"));
        autoRehostHBox.getChildren().add(autoRehostCheckBox);

        Label label = new Label();
        label.setText(resources.getString("game.create.autoRehostSeconds"));
        autoRehostHBox.getChildren().add(label);

        // Only the preferred width is set, so the seconds field is about 40 pixels wide and can
        // still shrink.
        TextField autoRehostSecondsField = new TextField();
        this.controller.autoRehostSecondsField = autoRehostSecondsField;
        autoRehostSecondsField.setId("autoRehostSecondsField");
        autoRehostSecondsField.setPrefWidth(40.0);
        autoRehostHBox.getChildren().add(autoRehostSecondsField);
        GridPane.setColumnSpan(autoRehostHBox, Integer.MAX_VALUE);
        GridPane.setRowIndex(autoRehostHBox, 2);
        createGameRoot.getChildren().add(autoRehostHBox);

        // Row 3 holds only this separator, stretched across all columns.
        Separator separator = new Separator();
        separator.setMaxWidth(Double.MAX_VALUE);
        separator.setPadding(new Insets(2.0, 2.0, 0.0, 2.0));
        GridPane.setColumnSpan(separator, Integer.MAX_VALUE);
        GridPane.setRowIndex(separator, 3);
        createGameRoot.getChildren().add(separator);

        Label label2 = new Label();
        label2.getStyleClass().add("h2");
        label2.setText(resources.getString("game.create.gameType"));
        GridPane.setRowIndex(label2, 4);
        createGameRoot.getChildren().add(label2);

        // Spans rows 5 and 6 of column 0, so it shares the height row 6 gains; the 100-pixel
        // preference is only its starting height.
        ListView featuredModListView = new ListView();
        this.controller.featuredModListView = featuredModListView;
        featuredModListView.setId("featuredModListView");
        featuredModListView.setPrefHeight(100.0);
        GridPane.setRowIndex(featuredModListView, 5);
        GridPane.setRowSpan(featuredModListView, 2);
        createGameRoot.getChildren().add(featuredModListView);

        Label label3 = new Label();
        label3.getStyleClass().add("h2");
        label3.setText(resources.getString("game.create.mods"));
        GridPane.setColumnIndex(label3, 1);
        GridPane.setRowIndex(label3, 4);
        createGameRoot.getChildren().add(label3);

        // The nested builder receives null for controller and root, together with the same
        // resources and controllerFactory. Its root and controller are read back only after build
        // returns.
        ModManagerBuilder modManagerBuilder = new ModManagerBuilder();
        modManagerBuilder.build(null,
                null, resources,
                controllerFactory);
        VBox modManager = modManagerBuilder.getRoot();
        ModManagerController modManagerController = modManagerBuilder.getController();
        this.controller.modManagerController = modManagerController;
        modManager.setId("modManager");

        // Placed like the game-type list, across rows 5 and 6, but in column 1.
        GridPane.setColumnIndex(modManager, 1);
        GridPane.setRowIndex(modManager, 5);
        GridPane.setRowSpan(modManager, 2);
        createGameRoot.getChildren().add(modManager);

        Label mapLabel = new Label();
        mapLabel.getStyleClass().add("h2");
        mapLabel.setText(resources.getString("game.create.map"));
        GridPane.setColumnIndex(mapLabel, 2);
        GridPane.setRowIndex(mapLabel, 4);
        createGameRoot.getChildren().add(mapLabel);

        // Column 2 is split into two parts: this box with the filter toggle and search field sits
        // in row 5, and the map list with its random-map button sits in row 6 below it.
        VBox vBox = new VBox();
        HBox hBox2 = new HBox();
        hBox2.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        hBox2.setSpacing(4.0);

        ToggleButton mapFilterButton = new ToggleButton();
        this.controller.mapFilterButton = mapFilterButton;
        mapFilterButton.setId("mapFilterButton");
        mapFilterButton.setMnemonicParsing(false);

        Region region2 = new Region();
        region2.getStyleClass().add("icon");
        region2.getStyleClass().add("filter-icon");
        mapFilterButton.setGraphic(region2);
        // Each handler reads this.controller when the event fires. Where the controller method
        // takes no argument, the event object is not passed on.
        mapFilterButton.setOnAction(event -> this.controller.onMapFilterButtonClicked());
        hBox2.getChildren().add(mapFilterButton);

        TextField mapSearchTextField = new TextField();
        this.controller.mapSearchTextField = mapSearchTextField;
        mapSearchTextField.setId("mapSearchTextField");
        mapSearchTextField.setPromptText(resources.getString("game.create.searchMap"));
        // The search field takes the line's spare width; its 5-pixel right margin keeps it off the
        // column edge.
        HBox.setHgrow(mapSearchTextField, javafx.scene.layout.Priority.ALWAYS);
        HBox.setMargin(mapSearchTextField, new Insets(0.0, 5.0, 0.0, 0.0));
        hBox2.getChildren().add(mapSearchTextField);
        vBox.getChildren().add(hBox2);
        GridPane.setColumnIndex(vBox, 2);
        GridPane.setRowIndex(vBox, 5);
        createGameRoot.getChildren().add(vBox);

        VBox vBox2 = new VBox();
        vBox2.setSpacing(10.0);

        ListView mapListView = new ListView();
        this.controller.mapListView = mapListView;
        mapListView.setId("mapListView");
        // Raising the max height together with ALWAYS growth lets the list fill whatever height
        // row 6 gets, leaving the random-map button at its own height underneath.
        mapListView.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(mapListView, javafx.scene.layout.Priority.ALWAYS);
        vBox2.getChildren().add(mapListView);

        Button button = new Button();
        button.setMaxWidth(Double.MAX_VALUE);
        button.setMnemonicParsing(false);
        button.setText(resources.getString("game.create.randomMap"));
        button.setOnAction(event -> this.controller.onRandomMapButtonClicked());
        vBox2.getChildren().add(button);
        GridPane.setColumnIndex(vBox2, 2);
        GridPane.setRowIndex(vBox2, 6);
        // Both this node constraint and row 6 ask for ALWAYS growth, so the box holding the map
        // list is the one that stretches vertically.
        GridPane.setVgrow(vBox2, javafx.scene.layout.Priority.ALWAYS);
        createGameRoot.getChildren().add(vBox2);

        VBox vBox3 = new VBox();
        // A StackPane draws children in insertion order. The image pane is at the back, the dimmer
        // with the map name sits over it, and the empty clickable box is on top.
        StackPane stackPane = new StackPane();
        Pane mapPreviewPane = new Pane();
        this.controller.mapPreviewPane = mapPreviewPane;
        mapPreviewPane.setId("mapPreviewPane");
        mapPreviewPane.setMaxHeight(Double.MAX_VALUE);
        mapPreviewPane.setMaxWidth(Double.MAX_VALUE);
        mapPreviewPane.getStyleClass().add("map-preview");

        ImageView mapPreviewImageView = new ImageView();
        this.controller.mapPreviewImageView = mapPreviewImageView;
        mapPreviewImageView.setId("mapPreviewImageView");
        // With preserveRatio false, the preview image is stretched to any fit size applied to it
        // instead of keeping its aspect ratio; smooth requests the higher-quality filter when
        // scaling.
        mapPreviewImageView.setPreserveRatio(false);
        mapPreviewImageView.setSmooth(true);
        mapPreviewPane.getChildren().add(mapPreviewImageView);
        stackPane.getChildren().add(mapPreviewPane);

        VBox vBox4 = new VBox();
        // BOTTOM_LEFT keeps the map name at the lower edge of the preview, over the image.
        vBox4.setAlignment(javafx.geometry.Pos.BOTTOM_LEFT);
        vBox4.getStyleClass().add("image-dimmer");

        Label mapNameLabel = new Label();
        this.controller.mapNameLabel = mapNameLabel;
        mapNameLabel.setId("mapNameLabel");
        mapNameLabel.setMaxWidth(Double.MAX_VALUE);
        // A zero minimum width with an unbounded maximum lets the label shrink to the stack's
        // width and wrap long names onto extra lines instead of widening the column.
        mapNameLabel.setMinWidth(0.0);
        mapNameLabel.getStyleClass().add("card-title");
        mapNameLabel.setText("<Very long map title to see if wrapping works>");
        mapNameLabel.setWrapText(true);
        vBox4.getChildren().add(mapNameLabel);
        stackPane.getChildren().add(vBox4);

        VBox vBox5 = new VBox();
        vBox5.getStyleClass().add("clickable");
        stackPane.getChildren().add(vBox5);
        // The handlers sit on the StackPane, so a click or context-menu request anywhere on the
        // preview, including on the top layer, bubbles up to it and reaches the controller with
        // the event.
        stackPane.setOnContextMenuRequested(event -> this.controller.onMapNameLabelContextMenuRequest(event));
        stackPane.setOnMouseClicked(event -> this.controller.onMapPreviewImageClicked(event));
        vBox3.getChildren().add(stackPane);

        HBox hBox5 = new HBox();

        Label mapSizeLabel = new Label();
        this.controller.mapSizeLabel = mapSizeLabel;
        mapSizeLabel.setId("mapSizeLabel");
        mapSizeLabel.setText("<Size>");

        Region region3 = new Region();
        region3.getStyleClass().add("icon");
        region3.getStyleClass().add("map-size-icon");
        mapSizeLabel.setGraphic(region3);
        GridPane.setColumnIndex(mapSizeLabel, 1);
        GridPane.setRowIndex(mapSizeLabel, 1);
        hBox5.getChildren().add(mapSizeLabel);

        Label mapPlayersLabel = new Label();
        this.controller.mapPlayersLabel = mapPlayersLabel;
        mapPlayersLabel.setId("mapPlayersLabel");
        mapPlayersLabel.setText("<MaxPlayers>");

        Region region4 = new Region();
        region4.getStyleClass().add("icon");
        region4.getStyleClass().add("players-icon");
        mapPlayersLabel.setGraphic(region4);
        GridPane.setRowIndex(mapPlayersLabel, 1);
        hBox5.getChildren().add(mapPlayersLabel);

        Label versionLabel = new Label();
        this.controller.versionLabel = versionLabel;
        versionLabel.setId("versionLabel");
        versionLabel.setText("<Version>");
        hBox5.getChildren().add(versionLabel);
        // Size, players and version sit centered in one line with 10-pixel spacing.
        hBox5.setAlignment(javafx.geometry.Pos.CENTER);
        hBox5.setSpacing(10.0);
        VBox.setVgrow(hBox5, javafx.scene.layout.Priority.ALWAYS);
        vBox3.getChildren().add(hBox5);

        Separator separator2 = new Separator();
        vBox3.getChildren().add(separator2);

        // fitToWidth makes the text flow match the viewport width, so long descriptions wrap
        // instead of scrolling sideways. Only vertical scrolling remains, for text taller than the
        // 200-pixel preferred viewport.
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setFitToWidth(true);
        scrollPane.setMaxHeight(Double.MAX_VALUE);
        scrollPane.setPrefViewportHeight(200.0);

        TextFlow mapDescriptionTextFlow = new TextFlow();
        this.controller.mapDescriptionFlow = mapDescriptionTextFlow;
        mapDescriptionTextFlow.setId("mapDescriptionFlow");

        Text text = new Text();
        text.setText("<Description>");
        mapDescriptionTextFlow.getChildren().add(text);
        scrollPane.setContent(mapDescriptionTextFlow);
        vBox3.getChildren().add(scrollPane);

        Button generateMapButton = new Button();
        this.controller.generateMapButton = generateMapButton;
        generateMapButton.setId("generateMapButton");
        // ContentDisplay.RIGHT puts the small label graphic to the right of the button text.
        generateMapButton.setContentDisplay(javafx.scene.control.ContentDisplay.RIGHT);
        generateMapButton.setMaxWidth(Double.MAX_VALUE);
        generateMapButton.setMnemonicParsing(false);
        generateMapButton.getStyleClass().add("game-generate-map");
        generateMapButton.setText(resources.getString("game.generateMap"));

        Label generatedMapLabel = new Label();
        generatedMapLabel.getStyleClass().add("button-mini-label");
        generatedMapLabel.setText(resources.getString("game.create.generatedMapNew"));
        generateMapButton.setGraphic(generatedMapLabel);
        generateMapButton.setOnAction(event -> this.controller.onGenerateMapButtonClicked());
        vBox3.getChildren().add(generateMapButton);
        vBox3.setMaxHeight(Double.MAX_VALUE);
        vBox3.setMaxWidth(Double.MAX_VALUE);
        // The preview block spans columns 3 and 4 and rows 4 through 6, so it gains both the width
        // those ALWAYS columns receive and the height row 6 receives.
        GridPane.setColumnIndex(vBox3, 3);
        GridPane.setColumnSpan(vBox3, 2);
        GridPane.setRowIndex(vBox3, 4);
        GridPane.setRowSpan(vBox3, 3);
        GridPane.setVgrow(vBox3, javafx.scene.layout.Priority.ALWAYS);
        createGameRoot.getChildren().add(vBox3);

        // Cancel is left-aligned in column 0 of the last row, and its zero margin keeps it flush
        // with the cell.
        Button button2 = new Button();
        button2.setMaxWidth(Double.MAX_VALUE);
        button2.setMnemonicParsing(false);
        button2.setText(resources.getString("cancel"));
        button2.setOnAction(event -> this.controller.onCloseButtonClicked());
        GridPane.setColumnIndex(button2, 0);
        GridPane.setHalignment(button2, javafx.geometry.HPos.LEFT);
        GridPane.setRowIndex(button2, 7);
        GridPane.setMargin(button2, new Insets(0.0));
        createGameRoot.getChildren().add(button2);

        Button createGameButton = new Button();
        this.controller.createGameButton = createGameButton;
        createGameButton.setId("createGameButton");
        // As the default button, it fires when Enter is pressed in the scene and the focused
        // control does not consume the key.
        createGameButton.setDefaultButton(true);
        // USE_PREF_SIZE stops the button from being narrowed below its text plus the 30-pixel side
        // padding.
        createGameButton.setMinWidth(Region.USE_PREF_SIZE);
        createGameButton.setMnemonicParsing(false);
        createGameButton.setText(resources.getString("game.create.create"));
        createGameButton.setPadding(new Insets(0.0, 30.0, 0.0, 30.0));
        createGameButton.setOnAction(event -> this.controller.onCreateButtonClicked());
        GridPane.setColumnIndex(createGameButton, 3);
        GridPane.setColumnSpan(createGameButton, 2);
        GridPane.setHalignment(createGameButton, javafx.geometry.HPos.RIGHT);
        GridPane.setRowIndex(createGameButton, 7);
        // The 15-pixel top margin lowers the create button within row 7 and makes that row 15
        // pixels taller than the button alone.
        GridPane.setMargin(createGameButton, new Insets(15.0, 0.0, 0.0, 0.0));
        createGameRoot.getChildren().add(createGameButton);
        // Padding applies only left and right, 20 pixels each, so the title and bottom buttons
        // reach the top and bottom edges.
        createGameRoot.setPadding(new Insets(0.0, 20.0, 0.0, 20.0));

        // The root and every controller field are set before initialize, which runs once, as the
        // final step of each build.
        setRoot(createGameRoot);
        this.controller.initialize();
    }
}
