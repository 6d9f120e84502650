/*
 * Builds the create-game form as a five-column GridPane in code. It stores each named control in a
 * public field of a CreateGameController and wires button and mouse events to that controller's
 * handler methods. The mod manager section comes from a separate ModManagerEtherealBuilder, and
 * its root and controller are placed into this form. Callers run build once and then read getRoot
 * and getController. The controller must be settled first, because every step of build writes to
 * it, and initialize runs only after the whole tree exists and the root is stored.
 */
package com.alnofen.client.fx2j.theme.play;

import com.alnofen.client.fx2j.theme.ModManagerEtherealBuilder;
import com.alnofen.client.game.CreateGameController;
import com.alnofen.client.mod.ModManagerController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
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
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

/**
 * Fx2jBuilder implementation typed to the controller it fills and the GridPane it returns as the
 * root; it keeps the last built controller and root in its own fields.
 */
public class CreateGameEtherealBuilder implements Fx2jBuilder<CreateGameController, GridPane> {
    /**
     * Set by setController at the start of build; every later step of build reads it, so it must
     * be non-null by then.
     */
    private CreateGameController controller;

    public CreateGameController getController() {
        return controller;
    }

    /**
     * A controller passed in takes priority over the factory, and the factory is asked for a
     * CreateGameController instance and cast to it. If both are null the field keeps its earlier
     * value, which is null before the first build, and the first write in build then throws
     * NullPointerException.
     */
    private void setController(CreateGameController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (CreateGameController) controllerFactory.apply(CreateGameController.class);
        }
    }

    /**
     * Holds the GridPane created in build, stored only after the tree is finished, so getRoot
     * returns null before build completes.
     */
    private GridPane root;

    public GridPane getRoot() {
        return root;
    }

    /**
     * Stores whatever grid it is given; build passes the grid it created itself, not
     * builderProvidedRoot.
     */
    private void setRoot(GridPane builderProvidedRoot) {
        root = builderProvidedRoot;
    }

    /**
     * Runs top to bottom: pick the controller, build the grid and its children while assigning
     * controller fields, store the root, then call initialize. Every label and prompt comes from
     * resources.getString, so a null bundle fails with NullPointerException and a missing key
     * throws MissingResourceException partway through the build.
     */
    @Override
    public void build(CreateGameController builderProvidedController, GridPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        // The grid is created here on every call, so each build produces a fresh tree and replaces
        // the controller's createGameRoot.
        GridPane createGameRoot = new GridPane();
        controller.createGameRoot = createGameRoot;
        createGameRoot.setId("createGameRoot");
        createGameRoot.setHgap(10.0);
        createGameRoot.getStyleClass().add("ethereal-create-game");
        createGameRoot.setVgap(10.0);
        // Five column constraints give column indexes 0 to 4: three columns with a preferred width
        // of 256 that grow SOMETIMES, then two of 128 that grow ALWAYS. Extra width therefore goes
        // to columns 3 and 4 first, which hold the map preview.
        ColumnConstraints columnConstraints = new ColumnConstraints();
        columnConstraints.setHgrow(Priority.SOMETIMES);
        columnConstraints.setMinWidth(10.0);
        columnConstraints.setPrefWidth(256.0);
        createGameRoot.getColumnConstraints().add(columnConstraints);
        ColumnConstraints columnConstraints1 = new ColumnConstraints();
        columnConstraints1.setHgrow(Priority.SOMETIMES);
        columnConstraints1.setMinWidth(10.0);
        columnConstraints1.setPrefWidth(256.0);
        createGameRoot.getColumnConstraints().add(columnConstraints1);
        ColumnConstraints columnConstraints2 = new ColumnConstraints();
        columnConstraints2.setHgrow(Priority.SOMETIMES);
        columnConstraints2.setMinWidth(10.0);
        columnConstraints2.setPrefWidth(256.0);
        createGameRoot.getColumnConstraints().add(columnConstraints2);
        ColumnConstraints columnConstraints3 = new ColumnConstraints();
        columnConstraints3.setHgrow(Priority.ALWAYS);
        columnConstraints3.setMinWidth(10.0);
        columnConstraints3.setPrefWidth(128.0);
        createGameRoot.getColumnConstraints().add(columnConstraints3);
        ColumnConstraints columnConstraints4 = new ColumnConstraints();
        columnConstraints4.setHgrow(Priority.ALWAYS);
        columnConstraints4.setMinWidth(10.0);
        columnConstraints4.setPrefWidth(128.0);
        createGameRoot.getColumnConstraints().add(columnConstraints4);
        // Eight row constraints cover rows 0 to 7, the rows used by the children below. Only row 4
        // (SOMETIMES, top aligned) and row 6 (ALWAYS) can take extra height.
        RowConstraints rowConstraints = new RowConstraints();
        rowConstraints.setVgrow(Priority.NEVER);
        createGameRoot.getRowConstraints().add(rowConstraints);
        RowConstraints rowConstraints1 = new RowConstraints();
        rowConstraints1.setMinHeight(10.0);
        rowConstraints1.setVgrow(Priority.NEVER);
        createGameRoot.getRowConstraints().add(rowConstraints1);
        RowConstraints rowConstraints2 = new RowConstraints();
        rowConstraints2.setVgrow(Priority.NEVER);
        createGameRoot.getRowConstraints().add(rowConstraints2);
        RowConstraints rowConstraints3 = new RowConstraints();
        rowConstraints3.setVgrow(Priority.NEVER);
        createGameRoot.getRowConstraints().add(rowConstraints3);
        // Row 4 holds the section headings and the top of the preview column; TOP alignment keeps
        // its cells pinned upward when the row grows.
        RowConstraints rowConstraints4 = new RowConstraints();
        rowConstraints4.setValignment(VPos.TOP);
        rowConstraints4.setVgrow(Priority.SOMETIMES);
        createGameRoot.getRowConstraints().add(rowConstraints4);
        RowConstraints rowConstraints5 = new RowConstraints();
        rowConstraints5.setVgrow(Priority.NEVER);
        createGameRoot.getRowConstraints().add(rowConstraints5);
        // Row 6 holds the map list and the lower half of the spanning lists, so spare vertical
        // space lands here.
        RowConstraints rowConstraints6 = new RowConstraints();
        rowConstraints6.setVgrow(Priority.ALWAYS);
        createGameRoot.getRowConstraints().add(rowConstraints6);
        RowConstraints rowConstraints7 = new RowConstraints();
        rowConstraints7.setVgrow(Priority.NEVER);
        createGameRoot.getRowConstraints().add(rowConstraints7);
        // With no row or column index set, the title field sits at cell (0, 0).
        TextField titleTextField = new TextField();
        controller.titleTextField = titleTextField;
        titleTextField.setId("titleTextField");
        titleTextField.setPromptText(resources.getString("game.create.title"));
        titleTextField.getStyleClass().add("game-title-input");
        // Integer.MAX_VALUE is GridPane.REMAINING, so the span reaches the last column whatever
        // the column count is.
        GridPane.setColumnSpan(titleTextField, Integer.MAX_VALUE);
                createGameRoot.getChildren().add(titleTextField);
        PasswordField passwordTextField = new PasswordField();
        controller.passwordTextField = passwordTextField;
        passwordTextField.setId("passwordTextField");
        passwordTextField.setPromptText(resources.getString("game.create.password"));
        // The password field stays in column 0 (default) on row 1, next to the friends-only box in
        // column 1 and the filter strip from column 2 onward.
        GridPane.setRowIndex(passwordTextField, 1);
                createGameRoot.getChildren().add(passwordTextField);
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_LEFT);
        hBox.setSpacing(12.0);
        CheckBox onlyForFriendsCheckBox = new CheckBox();
        controller.onlyForFriendsCheckBox = onlyForFriendsCheckBox;
        onlyForFriendsCheckBox.setId("onlyForFriendsCheckBox");
        onlyForFriendsCheckBox.setMnemonicParsing(false);
        onlyForFriendsCheckBox.setText(resources.getString("game.create.onlyFriends"));
        hBox.getChildren().add(onlyForFriendsCheckBox);
        // Columns 1 and 2 on row 1 each get their own HBox, so the friends box and the rating
        // strip align separately.
        GridPane.setColumnIndex(hBox, 1);
        GridPane.setRowIndex(hBox, 1);
                createGameRoot.getChildren().add(hBox);
        // Right-aligned strip with the server-maps box, a spacer, the rating label, the min and
        // max fields and the enforce box, in that order.
        HBox hBox1 = new HBox();
        hBox1.setAlignment(Pos.CENTER_RIGHT);
        hBox1.setMaxWidth(Double.MAX_VALUE);
        hBox1.setSpacing(10.0);
        CheckBox serverMapsOnlyCheckBox = new CheckBox();
        controller.serverMapsOnlyCheckBox = serverMapsOnlyCheckBox;
        serverMapsOnlyCheckBox.setId("serverMapsOnlyCheckBox");
        serverMapsOnlyCheckBox.setMaxWidth(Double.MAX_VALUE);
        serverMapsOnlyCheckBox.setMnemonicParsing(false);
        serverMapsOnlyCheckBox.setText(resources.getString("game.filter.serverMapsOnly"));
        serverMapsOnlyCheckBox.setWrapText(true);
        // Both the check box and the spacer Region below grow ALWAYS, so extra width is split
        // between them, and the rating controls stay pushed to the right edge.
        HBox.setHgrow(serverMapsOnlyCheckBox, Priority.ALWAYS);
                hBox1.getChildren().add(serverMapsOnlyCheckBox);
        // An empty Region used only as flexible space.
        Region region = new Region();
        HBox.setHgrow(region, Priority.ALWAYS);
                hBox1.getChildren().add(region);
        Label label = new Label();
        label.setAlignment(Pos.CENTER_RIGHT);
        label.setText(resources.getString("game.create.rating"));
        // JUSTIFY only changes the layout of text that spans more than one line.
        label.setTextAlignment(TextAlignment.JUSTIFY);
                hBox1.getChildren().add(label);
        // Both rating fields prefer 60 pixels but may shrink to 30, and NEVER grow, so they give
        // up width before the check box does.
        TextField minRankingTextField = new TextField();
        controller.minRankingTextField = minRankingTextField;
        minRankingTextField.setId("minRankingTextField");
        minRankingTextField.setMinWidth(30.0);
        minRankingTextField.setPrefWidth(60.0);
        minRankingTextField.setPromptText(resources.getString("games.create.minRating"));
        HBox.setHgrow(minRankingTextField, Priority.NEVER);
                hBox1.getChildren().add(minRankingTextField);
        TextField maxRankingTextField = new TextField();
        controller.maxRankingTextField = maxRankingTextField;
        maxRankingTextField.setId("maxRankingTextField");
        maxRankingTextField.setMinWidth(30.0);
        maxRankingTextField.setPrefWidth(60.0);
        maxRankingTextField.setPromptText(resources.getString("games.create.maxRating"));
        HBox.setHgrow(maxRankingTextField, Priority.NEVER);
                hBox1.getChildren().add(maxRankingTextField);
        CheckBox enforceRankingCheckBox = new CheckBox();
        controller.enforceRankingCheckBox = enforceRankingCheckBox;
        enforceRankingCheckBox.setId("enforceRankingCheckBox");
        enforceRankingCheckBox.setText(resources.getString("games.create.enforceRating"));
        HBox.setHgrow(enforceRankingCheckBox, Priority.NEVER);
                hBox1.getChildren().add(enforceRankingCheckBox);
        // Insets are top, right, bottom, left: 2 on three sides and none at the bottom.
        Insets insets = new Insets(2.0, 2.0, 0.0, 2.0);
        hBox1.setPadding(insets);
        // Starts at column 2 and spans REMAINING, so it covers columns 2 to 4 of row 1.
        GridPane.setColumnIndex(hBox1, 2);
        GridPane.setColumnSpan(hBox1, Integer.MAX_VALUE);
        GridPane.setRowIndex(hBox1, 1);
                createGameRoot.getChildren().add(hBox1);
        // The whole auto-rehost row is handed to the controller as autoRehostHBox as well as its
        // box and seconds field.
        HBox hBox2 = new HBox();
        controller.autoRehostHBox = hBox2;
        hBox2.setId("autoRehostHBox");
        hBox2.setSpacing(6.0);
        CheckBox autoRehostCheckBox = new CheckBox();
        controller.autoRehostCheckBox = autoRehostCheckBox;
        autoRehostCheckBox.setId("autoRehostCheckBox");
        autoRehostCheckBox.setMnemonicParsing(false);
        autoRehostCheckBox.setText(resources.getString("game.create.autoRehost"));
                hBox2.getChildren().add(autoRehostCheckBox);
        Label label1 = new Label();
        label1.setText(resources.getString("game.create.autoRehostSeconds"));
                hBox2.getChildren().add(label1);
        TextField autoRehostSecondsField = new TextField();
        controller.autoRehostSecondsField = autoRehostSecondsField;
        autoRehostSecondsField.setId("autoRehostSecondsField");
        autoRehostSecondsField.setPrefWidth(40.0);
                hBox2.getChildren().add(autoRehostSecondsField);
        // Spans all columns of row 2, below the password and filter row.
        GridPane.setColumnSpan(hBox2, Integer.MAX_VALUE);
        GridPane.setRowIndex(hBox2, 2);
                createGameRoot.getChildren().add(hBox2);
        Separator separator = new Separator();
        separator.setMaxWidth(Double.MAX_VALUE);
        Insets insets1 = new Insets(2.0, 2.0, 0.0, 2.0);
        separator.setPadding(insets1);
        GridPane.setColumnSpan(separator, Integer.MAX_VALUE);
        // Full-width divider on row 3 between the settings rows and the game type, mods and map
        // sections.
        GridPane.setRowIndex(separator, 3);
                createGameRoot.getChildren().add(separator);
        Label label2 = new Label();
        label2.getStyleClass().add("h2");
        label2.setText(resources.getString("game.create.gameType"));
        GridPane.setRowIndex(label2, 4);
                createGameRoot.getChildren().add(label2);
        // Starts on row 5 and spans 2 rows, so it fills rows 5 and 6 under the game type heading
        // in column 0.
        ListView featuredModListView = new ListView();
        controller.featuredModListView = featuredModListView;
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
        // The mod manager is built by its own builder and wired into this controller
        ModManagerEtherealBuilder modManagerBuilder = new ModManagerEtherealBuilder();
        // Both provided controller and root are null, so the nested builder has to obtain its
        // controller from the same controllerFactory; a null factory leaves it without a
        // controller.
        modManagerBuilder.build(null, null, resources, controllerFactory);
        VBox vBox = modManagerBuilder.getRoot();
        ModManagerController modManagerController = modManagerBuilder.getController();
        controller.modManagerController = modManagerController;
        vBox.setId("modManager");
        // Same cell and row span as the featured mod list, one column to the right: column 1, rows
        // 5 and 6.
        GridPane.setColumnIndex(vBox, 1);
        GridPane.setRowIndex(vBox, 5);
        GridPane.setRowSpan(vBox, 2);
                createGameRoot.getChildren().add(vBox);
        Label label4 = new Label();
        label4.getStyleClass().add("h2");
        label4.setText(resources.getString("game.create.map"));
        GridPane.setColumnIndex(label4, 2);
        GridPane.setRowIndex(label4, 4);
                createGameRoot.getChildren().add(label4);
        // The map search bar occupies only row 5 of column 2; the list and random button are on
        // row 6.
        VBox vBox1 = new VBox();
        HBox hBox3 = new HBox();
        hBox3.setAlignment(Pos.CENTER_RIGHT);
        hBox3.setSpacing(10.0);
        hBox3.getStyleClass().add("vault-chrome");
        ToggleButton mapFilterButton = new ToggleButton();
        controller.mapFilterButton = mapFilterButton;
        mapFilterButton.setId("mapFilterButton");
        mapFilterButton.setMnemonicParsing(false);
        Region region1 = new Region();
        region1.getStyleClass().add("icon");
        region1.getStyleClass().add("filter-icon");
        region1.getStyleClass().add("icon16x16");
        mapFilterButton.setGraphic(region1);
        // The lambda reads the builder's controller field when it fires, not when it is
        // registered.
        mapFilterButton.setOnAction(event -> controller.onMapFilterButtonClicked());
                hBox3.getChildren().add(mapFilterButton);
        TextField mapSearchTextField = new TextField();
        controller.mapSearchTextField = mapSearchTextField;
        mapSearchTextField.setId("mapSearchTextField");
        mapSearchTextField.setPromptText(resources.getString("game.create.searchMap"));
        HBox.setHgrow(mapSearchTextField, Priority.ALWAYS);
        // Margin of 5 on the right only, leaving a gap between the search field and the edge of
        // the bar.
        Insets insets2 = new Insets(0.0, 5.0, 0.0, 0.0);
        HBox.setMargin(mapSearchTextField, insets2);
                hBox3.getChildren().add(mapSearchTextField);
                vBox1.getChildren().add(hBox3);
        GridPane.setColumnIndex(vBox1, 2);
        GridPane.setRowIndex(vBox1, 5);
                createGameRoot.getChildren().add(vBox1);
        // Column 2, row 6 grows ALWAYS, and the map list inside grows ALWAYS too, so vertical
        // space reaches the list and the random button stays at the bottom.
        VBox vBox2 = new VBox();
        vBox2.setSpacing(10.0);
        ListView mapListView = new ListView();
        controller.mapListView = mapListView;
        mapListView.setId("mapListView");
        mapListView.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(mapListView, Priority.ALWAYS);
                vBox2.getChildren().add(mapListView);
        Button randomMapButton = new Button();
        randomMapButton.setMaxWidth(Double.MAX_VALUE);
        randomMapButton.setMnemonicParsing(false);
        randomMapButton.getStyleClass().add("game-random-map");
        randomMapButton.setText(resources.getString("game.create.randomMap"));
        // Same late-read lambda pattern: the handler calls whatever controller the field holds
        // when it is clicked.
        randomMapButton.setOnAction(event -> controller.onRandomMapButtonClicked());
                vBox2.getChildren().add(randomMapButton);
        GridPane.setColumnIndex(vBox2, 2);
        GridPane.setRowIndex(vBox2, 6);
        GridPane.setVgrow(vBox2, Priority.ALWAYS);
                createGameRoot.getChildren().add(vBox2);
        // The preview column stacks the preview image, the size, player and version row, a
        // divider, the description and the generate button from top to bottom.
        VBox vBox3 = new VBox();
        // The StackPane layers three children in insertion order: the image pane at the bottom,
        // then the dimmer holding the map name, then an empty VBox on top.
        StackPane stackPane = new StackPane();
        Pane mapPreviewPane = new Pane();
        controller.mapPreviewPane = mapPreviewPane;
        mapPreviewPane.setId("mapPreviewPane");
        mapPreviewPane.setMaxHeight(Double.MAX_VALUE);
        mapPreviewPane.setMaxWidth(Double.MAX_VALUE);
        mapPreviewPane.getStyleClass().add("map-preview");
        ImageView mapPreviewImageView = new ImageView();
        controller.mapPreviewImageView = mapPreviewImageView;
        mapPreviewImageView.setId("mapPreviewImageView");
        // With ratio preservation off, any fit width and height set later stretch the image to
        // both; none is set here.
        mapPreviewImageView.setPreserveRatio(false);
        mapPreviewImageView.setSmooth(true);
                mapPreviewPane.getChildren().add(mapPreviewImageView);
                stackPane.getChildren().add(mapPreviewPane);
        // BOTTOM_LEFT puts the map name at the lower left corner above the image.
        VBox vBox4 = new VBox();
        vBox4.setAlignment(Pos.BOTTOM_LEFT);
        vBox4.getStyleClass().add("image-dimmer");
        Label mapNameLabel = new Label();
        controller.mapNameLabel = mapNameLabel;
        mapNameLabel.setId("mapNameLabel");
        mapNameLabel.setMaxWidth(Double.MAX_VALUE);
        // A minimum width of 0 lets the label shrink below its text width, so with wrapText on,
        // long names wrap instead of widening the column.
        mapNameLabel.setMinWidth(0.0);
        mapNameLabel.getStyleClass().add("card-title");
        // This and the other bracketed texts below are literal strings, not resource keys.
        mapNameLabel.setText("<Very long map title to see if wrapping works>");
        mapNameLabel.setWrapText(true);
                vBox4.getChildren().add(mapNameLabel);
                stackPane.getChildren().add(vBox4);
        // Topmost empty layer, carrying only the clickable style class.
        VBox vBox5 = new VBox();
        vBox5.getStyleClass().add("clickable");
                stackPane.getChildren().add(vBox5);
        // The handlers sit on the StackPane, so mouse and context-menu events from any layer
        // bubble up to them. These method references bind the controller held when build runs,
        // unlike the lambdas, which read the field when they fire.
        stackPane.setOnContextMenuRequested(controller::onMapNameLabelContextMenuRequest);
        stackPane.setOnMouseClicked(controller::onMapPreviewImageClicked);
                vBox3.getChildren().add(stackPane);
        // The size, player count and version labels sit in a centered row under the preview.
        HBox hBox4 = new HBox();
        Label mapSizeLabel = new Label();
        controller.mapSizeLabel = mapSizeLabel;
        mapSizeLabel.setId("mapSizeLabel");
        mapSizeLabel.setText("<Size>");
        Region region2 = new Region();
        region2.getStyleClass().add("icon");
        region2.getStyleClass().add("map-size-icon");
        mapSizeLabel.setGraphic(region2);
        // These GridPane constraints are stored on the label, but its parent is an HBox, which
        // does not read them.
        GridPane.setColumnIndex(mapSizeLabel, 1);
        GridPane.setRowIndex(mapSizeLabel, 1);
                hBox4.getChildren().add(mapSizeLabel);
        Label mapPlayersLabel = new Label();
        controller.mapPlayersLabel = mapPlayersLabel;
        mapPlayersLabel.setId("mapPlayersLabel");
        mapPlayersLabel.setText("<MaxPlayers>");
        Region region3 = new Region();
        region3.getStyleClass().add("icon");
        region3.getStyleClass().add("players-icon");
        mapPlayersLabel.setGraphic(region3);
        GridPane.setRowIndex(mapPlayersLabel, 1);
                hBox4.getChildren().add(mapPlayersLabel);
        Label versionLabel = new Label();
        controller.versionLabel = versionLabel;
        versionLabel.setId("versionLabel");
        versionLabel.setText("<Version>");
                hBox4.getChildren().add(versionLabel);
        hBox4.setAlignment(Pos.CENTER);
        hBox4.setSpacing(10.0);
        VBox.setVgrow(hBox4, Priority.ALWAYS);
                vBox3.getChildren().add(hBox4);
        Separator separator1 = new Separator();
                vBox3.getChildren().add(separator1);
        // fitToWidth matches the TextFlow width to the viewport so the description wraps, and
        // scrolling is only vertical unless a single word is too long; the preferred viewport
        // height is 200.
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setFitToWidth(true);
        scrollPane.setMaxHeight(Double.MAX_VALUE);
        scrollPane.setPrefViewportHeight(200.0);
        TextFlow mapDescriptionFlow = new TextFlow();
        controller.mapDescriptionFlow = mapDescriptionFlow;
        mapDescriptionFlow.setId("mapDescriptionFlow");
        Text text = new Text();
        text.setText("<Description>");
                mapDescriptionFlow.getChildren().add(text);
                scrollPane.setContent(mapDescriptionFlow);
                vBox3.getChildren().add(scrollPane);
        Button generateMapButton = new Button();
        controller.generateMapButton = generateMapButton;
        generateMapButton.setId("generateMapButton");
        // RIGHT places the small label graphic after the button text.
        generateMapButton.setContentDisplay(ContentDisplay.RIGHT);
        generateMapButton.setMaxWidth(Double.MAX_VALUE);
        generateMapButton.setMnemonicParsing(false);
        generateMapButton.getStyleClass().add("game-generate-map");
        generateMapButton.setText(resources.getString("game.generateMap"));
        Label label5 = new Label();
        label5.getStyleClass().add("button-mini-label");
        label5.setText(resources.getString("game.create.generatedMapNew"));
        generateMapButton.setGraphic(label5);
        generateMapButton.setOnAction(event -> controller.onGenerateMapButtonClicked());
                vBox3.getChildren().add(generateMapButton);
        vBox3.setMaxHeight(Double.MAX_VALUE);
        vBox3.setMaxWidth(Double.MAX_VALUE);
        // Columns 3 and 4 and rows 4 to 6, so the preview column takes the width of the two ALWAYS
        // columns and sits beside all three sections.
        GridPane.setColumnIndex(vBox3, 3);
        GridPane.setColumnSpan(vBox3, 2);
        GridPane.setRowIndex(vBox3, 4);
        GridPane.setRowSpan(vBox3, 3);
        GridPane.setVgrow(vBox3, Priority.ALWAYS);
                createGameRoot.getChildren().add(vBox3);
        // The cancel button is not stored on the controller; it only forwards clicks to
        // onCloseButtonClicked.
        Button button = new Button();
        button.setMaxWidth(Double.MAX_VALUE);
        button.setMnemonicParsing(false);
        button.setText(resources.getString("cancel"));
        button.setOnAction(event -> controller.onCloseButtonClicked());
        GridPane.setColumnIndex(button, 0);
        GridPane.setHalignment(button, HPos.LEFT);
        GridPane.setRowIndex(button, 7);
        Insets insets3 = new Insets(0.0);
        GridPane.setMargin(button, insets3);
                createGameRoot.getChildren().add(button);
        Button createGameButton = new Button();
        controller.createGameButton = createGameButton;
        createGameButton.setId("createGameButton");
        // As the default button, it fires when Enter is pressed in the scene and the focused
        // control does not consume the key.
        createGameButton.setDefaultButton(true);
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the button never shrinks below its
        // preferred width.
        createGameButton.setMinWidth(Double.NEGATIVE_INFINITY);
        createGameButton.setMnemonicParsing(false);
        createGameButton.setText(resources.getString("game.create.create"));
        // Horizontal padding of 30 on each side widens the button around its text.
        Insets insets4 = new Insets(0.0, 30.0, 0.0, 30.0);
        createGameButton.setPadding(insets4);
        createGameButton.setOnAction(event -> controller.onCreateButtonClicked());
        // Spans columns 3 and 4 and is right aligned, so it sits at the right edge under the
        // preview; the 15 top margin puts extra space above it on row 7.
        GridPane.setColumnIndex(createGameButton, 3);
        GridPane.setColumnSpan(createGameButton, 2);
        GridPane.setHalignment(createGameButton, HPos.RIGHT);
        GridPane.setRowIndex(createGameButton, 7);
        Insets insets5 = new Insets(15.0, 0.0, 0.0, 0.0);
        GridPane.setMargin(createGameButton, insets5);
                createGameRoot.getChildren().add(createGameButton);
        // Padding of 20 on the left and right only; there is none at the top or bottom.
        Insets insets6 = new Insets(0.0, 20.0, 0.0, 20.0);
        createGameRoot.setPadding(insets6);

        // The root is stored before initialize, so getRoot already returns the finished grid while
        // initialize runs.
        setRoot(createGameRoot);
        // Called last, after every field including modManagerController is assigned, so initialize
        // can read any of the nodes.
        controller.initialize();
    }
}
