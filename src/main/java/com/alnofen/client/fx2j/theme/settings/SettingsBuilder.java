/*
 * Builds the whole settings view in plain Java: a header label above a tab pane with tabs on its
 * left side. Most tabs hold a scrolling column of setting blocks, each laid out in a small grid.
 * build first obtains a controller. It then creates every node from the top down, stores the nodes
 * the controller needs straight into its fields, wires buttons and one combo box to controller
 * methods, and reads every translated string from the given resource bundle. The general tab
 * embeds the root made by a separate GapEngineBuilder. The finished VBox becomes the root, and the
 * controller's initialize runs last.
 */
package com.alnofen.client.fx2j.theme.settings;

import com.alnofen.client.preferences.ui.SettingsController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

/**
 * Implements the fx2j builder contract for a SettingsController paired with a VBox root. The two
 * fields carry the result of build to the getters, so getController and getRoot only return useful
 * values after build has run. A second call to build overwrites the root with a fresh tree, and
 * overwrites the controller too whenever a controller or factory is supplied.
 */
public class SettingsBuilder implements Fx2jBuilder<SettingsController, VBox> {
    /**
     * Set by setController at the start of build. Node blocks then write into it directly. The
     * button lambdas below read this field each time they fire, rather than capturing the instance
     * when they are created, so they act on whatever the field holds at that moment.
     */
    private SettingsController controller;
    /**
     * Stays null until build reaches setRoot, which happens only after every node under
     * settingsRoot has been created and attached. Before build runs, or if build throws earlier,
     * getRoot returns null.
     */
    private VBox root;

    /**
     * Returns the controller chosen by the last build. It is null before any build. build needs
     * one of its two controller arguments to produce an instance, because its first node block
     * writes into this field.
     */
    @Override
    public SettingsController getController() {
        return controller;
    }

    /**
     * Chooses the controller with a fixed priority: an instance supplied by the caller wins, and
     * otherwise the factory is asked for SettingsController.class. When both arguments are null
     * the field keeps its previous value, which is null on a fresh builder. Any later
     * this.controller access in build then throws NullPointerException.
     */
    private void setController(SettingsController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        // Checked first, so a caller-supplied controller is used even when a factory is also
        // passed, and the factory is then not called at all.
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            // The factory is keyed by class and returns Object. The cast is the only type check,
            // so a factory that returns some other type for this key makes build throw
            // ClassCastException here, before any node exists.
            this.controller = (SettingsController) controllerFactory.apply(SettingsController.class);
        }
    }

    /**
     * Returns the VBox stored by setRoot during the last build that got that far. It is null
     * before build, and also null if an exception such as a missing bundle key stopped the first
     * build midway.
     */
    @Override
    public VBox getRoot() {
        return root;
    }

    /**
     * Called from build once the header and the complete tab pane are attached to the root, and
     * before controller.initialize runs, so the stored root is already a finished tree.
     */
    private void setRoot(VBox root) {
        this.root = root;
    }

    /**
     * Runs in one fixed pass: choose the controller, build the node tree top-down, store the root,
     * then call initialize. Every getString call throws MissingResourceException if the bundle
     * lacks that key, which aborts the build with the root still unset. The controllerFactory is
     * also passed on to the nested GapEngineBuilder in the general tab.
     */
    @Override
    public void build(SettingsController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // Must come before any node is made, because nearly every block below stores its node into
        // a controller field as soon as the node exists. A missing controller would fail at the
        // very first such store.
        setController(builderProvidedController, controllerFactory);

        // Outermost container. It holds the header row first and the tab pane second, and their
        // order in the child list is their order on screen.
        VBox settingsRoot = new VBox();

            // Fields are injected by plain assignment instead of a loader's reflection. The
            // controller lives in another package (preferences.ui), so each field written this way
            // must be public. Each method called from the handlers must likewise be accessible
            // from this package.
            this.controller.settingsRoot = settingsRoot;
            // The id repeats the controller field name, a convention kept for every injected node
            // below. A stylesheet rule or a lookup using "#settingsRoot" matches it.
            settingsRoot.setId("settingsRoot");
            settingsRoot.setMaxHeight(Double.MAX_VALUE);
            // 800 by 600 is only a preference a parent may override. The MAX_VALUE maximum height
            // set just above lets a taller parent stretch the root vertically.
            settingsRoot.setPrefHeight(600.0);
            settingsRoot.setPrefWidth(800.0);
            // Appearance comes almost entirely from style classes such as "settings", "header",
            // "setting-container", "setting-title" and "setting-description". The "settings" class
            // is also put on the tab pane, so one stylesheet rule can target both nodes.
            settingsRoot.getStyleClass().add("settings");

            // Header row holding one translated title label. It is injected so the controller can
            // reach the row, while the label inside is not injected.
            HBox settingsHeader = new HBox();

                this.controller.settingsHeader = settingsHeader;
                settingsHeader.setId("settingsHeader");
                settingsHeader.getStyleClass().add("header");

                Label windowTitleLabel = new Label();

                    // Every visible text in this builder is read through getString, apart from a
                    // few fixed strings: the percentage labels and the prompt of the executable
                    // field.
                    windowTitleLabel.setText(resources.getString("settings.windowTitle"));

                settingsHeader.getChildren().add(windowTitleLabel);

            settingsRoot.getChildren().add(settingsHeader);

            // The tab pane is injected, so the controller can reach every tab through it,
            // including the eight tabs that are never stored in their own fields.
            TabPane settingsTabPane = new TabPane();

                this.controller.settingsTabPane = settingsTabPane;
                settingsTabPane.setId("settingsTabPane");
                // With the tabs on the LEFT side their headers are drawn turned. rotateGraphic
                // true makes each header's graphic turn along with the header instead of staying
                // upright. Each graphic built below also carries its own 90-degree rotation, which
                // is applied on top of that.
                settingsTabPane.setRotateGraphic(true);
                settingsTabPane.setSide(Side.LEFT);
                settingsTabPane.getStyleClass().add("settings");
                // UNAVAILABLE removes the close control from every tab, so the user can't close
                // any of the ten tabs added below.
                settingsTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
                // Equal minimum and maximum values pin every tab header to exactly 200 in the
                // tab-height dimension. This matches the preferred width of 200 given to each
                // rotated graphic box.
                settingsTabPane.setTabMaxHeight(200.0);
                settingsTabPane.setTabMinHeight(200.0);

                // First tab, holding the game-related settings. It is not injected. Its index in
                // the pane is 0, because tabs keep the order in which they are added below.
                Tab gameTab = new Tab();

                    // Each content tab wraps its column of settings in a ScrollPane. fitToWidth
                    // stretches the column to the viewport width, so grid columns that grow with
                    // ALWAYS can push their controls to the right edge. Long content then scrolls
                    // only vertically.
                    ScrollPane gameScrollPane = new ScrollPane();

                        gameScrollPane.setFitToWidth(true);
                        // MAX_VALUE on both axes lets the tab's content area stretch the
                        // ScrollPane to fill the whole body of the tab.
                        gameScrollPane.setMaxHeight(Double.MAX_VALUE);
                        gameScrollPane.setMaxWidth(Double.MAX_VALUE);

                        // Column of setting blocks, shown top to bottom in the order they are
                        // added to its children below.
                        VBox gameContent = new VBox();

                            gameContent.getStyleClass().add("view-content");

                            // Two columns and two rows: the title at row 0 column 0, the path
                            // field at row 1 column 0, and a box with two buttons at row 1 column
                            // 1. Cell (0,1) stays empty. An hgap of 10 keeps the field apart from
                            // the buttons.
                            GridPane gameLocationGrid = new GridPane();

                                gameLocationGrid.setHgap(10.0);
                                gameLocationGrid.getStyleClass().add("setting-container");

                                // Column 0 takes all spare width because of its ALWAYS growth.
                                // Column 1 therefore stays at its content's preferred width and
                                // ends up against the right edge. Most blocks below repeat this
                                // two-column pattern.
                                ColumnConstraints gameLocationFirstColumn = new ColumnConstraints();

                                    gameLocationFirstColumn.setHgrow(Priority.ALWAYS);
                                    gameLocationFirstColumn.setMinWidth(10.0);

                                gameLocationGrid.getColumnConstraints().add(gameLocationFirstColumn);

                                ColumnConstraints gameLocationSecondColumn = new ColumnConstraints();

                                    // Right alignment only matters when column 1 is wider than a
                                    // given cell's content, for example when a wider node sits in
                                    // that column in another row.
                                    gameLocationSecondColumn.setHalignment(HPos.RIGHT);
                                    gameLocationSecondColumn.setMinWidth(10.0);

                                gameLocationGrid.getColumnConstraints().add(gameLocationSecondColumn);

                                // A minimum height of 10 and SOMETIMES growth appear on almost
                                // every row constraint in this builder. TOP alignment on row 0
                                // keeps a title at the top of its row when something else in that
                                // row is taller.
                                RowConstraints gameLocationFirstRow = new RowConstraints();

                                    gameLocationFirstRow.setMinHeight(10.0);
                                    gameLocationFirstRow.setValignment(VPos.TOP);
                                    gameLocationFirstRow.setVgrow(Priority.SOMETIMES);

                                gameLocationGrid.getRowConstraints().add(gameLocationFirstRow);

                                RowConstraints gameLocationSecondRow = new RowConstraints();

                                    gameLocationSecondRow.setMinHeight(10.0);
                                    gameLocationSecondRow.setVgrow(Priority.SOMETIMES);

                                gameLocationGrid.getRowConstraints().add(gameLocationSecondRow);

                                Label gameLocationTitle = new Label();

                                    // ContentDisplay.RIGHT places a graphic, when one is set, to
                                    // the right of the text, as the allow-replay title below does
                                    // with its tag. maxWidth MAX_VALUE lets the title fill its
                                    // cell.
                                    gameLocationTitle.setContentDisplay(ContentDisplay.RIGHT);
                                    gameLocationTitle.setMaxWidth(Double.MAX_VALUE);
                                    gameLocationTitle.getStyleClass().add("setting-title");

                                    gameLocationTitle.setText(resources.getString("settings.fa.gameLocation"));

                                gameLocationGrid.getChildren().add(gameLocationTitle);

                                // While empty, the field shows the shared "use default directory"
                                // prompt. Only its row is set, so its column defaults to 0. Grid
                                // cells come from these index constraints, not from the order of
                                // the children.
                                TextField gameLocationTextField = new TextField();

                                    this.controller.gameLocationTextField = gameLocationTextField;
                                    gameLocationTextField.setId("gameLocationTextField");
                                    gameLocationTextField.setPromptText(resources.getString("settings.useDefaultDirectory"));
                                    GridPane.setRowIndex(gameLocationTextField, 1);

                                gameLocationGrid.getChildren().add(gameLocationTextField);

                                // The two buttons share a single cell, (1,1), so they are grouped
                                // in an HBox with 10 between them.
                                HBox gameLocationButtonBox = new HBox();

                                    gameLocationButtonBox.setSpacing(10.0);

                                    Button chooseGameLocationButton = new Button();

                                        // With mnemonic parsing off, an underscore in the
                                        // translated text is shown as an ordinary character
                                        // instead of marking a keyboard shortcut.
                                        chooseGameLocationButton.setMnemonicParsing(false);

                                        chooseGameLocationButton.setText(resources.getString("settings.fa.chooseDirectory"));
                                        // The lambda reads this.controller when the button is
                                        // pressed. Here that is still the controller chosen at the
                                        // start of build, because nothing else in this class
                                        // writes the field.
                                        chooseGameLocationButton.setOnAction(event -> this.controller.onSelectGameLocation());

                                    gameLocationButtonBox.getChildren().add(chooseGameLocationButton);

                                    Button downloadGameButton = new Button();

                                        downloadGameButton.setMnemonicParsing(false);

                                        downloadGameButton.setText(resources.getString("missingGamePath.download"));
                                        // Calls the controller's download handler. This builder
                                        // does nothing with any result, and the button is not
                                        // injected.
                                        downloadGameButton.setOnAction(event -> this.controller.onDownloadGame());

                                    gameLocationButtonBox.getChildren().add(downloadGameButton);
                                      // Column 1, row 1 puts the button box beside the path field,
                                      // in the column whose content is right-aligned.
                                      GridPane.setColumnIndex(gameLocationButtonBox, 1);
                                    GridPane.setRowIndex(gameLocationButtonBox, 1);

                                gameLocationGrid.getChildren().add(gameLocationButtonBox);

                            gameContent.getChildren().add(gameLocationGrid);

                            // Three rows: the title at (0,0), the path field at (1,0) with its
                            // choose button at (1,1), and a warning that spans the whole of row 2.
                            GridPane vaultLocationGrid = new GridPane();

                                vaultLocationGrid.setHgap(10.0);
                                vaultLocationGrid.getStyleClass().add("setting-container");

                                ColumnConstraints vaultLocationFirstColumn = new ColumnConstraints();

                                    vaultLocationFirstColumn.setHgrow(Priority.ALWAYS);
                                    vaultLocationFirstColumn.setMinWidth(10.0);

                                vaultLocationGrid.getColumnConstraints().add(vaultLocationFirstColumn);

                                ColumnConstraints vaultLocationSecondColumn = new ColumnConstraints();

                                    vaultLocationSecondColumn.setHalignment(HPos.RIGHT);
                                    vaultLocationSecondColumn.setMinWidth(10.0);

                                vaultLocationGrid.getColumnConstraints().add(vaultLocationSecondColumn);

                                RowConstraints vaultLocationFirstRow = new RowConstraints();

                                    vaultLocationFirstRow.setMinHeight(10.0);
                                    vaultLocationFirstRow.setValignment(VPos.TOP);
                                    vaultLocationFirstRow.setVgrow(Priority.SOMETIMES);

                                vaultLocationGrid.getRowConstraints().add(vaultLocationFirstRow);

                                RowConstraints vaultLocationSecondRow = new RowConstraints();

                                    vaultLocationSecondRow.setMinHeight(10.0);
                                    vaultLocationSecondRow.setVgrow(Priority.SOMETIMES);

                                vaultLocationGrid.getRowConstraints().add(vaultLocationSecondRow);

                                RowConstraints vaultLocationThirdRow = new RowConstraints();

                                    vaultLocationThirdRow.setMinHeight(10.0);
                                    vaultLocationThirdRow.setVgrow(Priority.SOMETIMES);

                                vaultLocationGrid.getRowConstraints().add(vaultLocationThirdRow);

                                Label vaultLocationTitle = new Label();

                                    vaultLocationTitle.setContentDisplay(ContentDisplay.RIGHT);
                                    vaultLocationTitle.setMaxWidth(Double.MAX_VALUE);
                                    vaultLocationTitle.getStyleClass().add("setting-title");

                                    vaultLocationTitle.setText(resources.getString("settings.fa.vaultLocation"));

                                vaultLocationGrid.getChildren().add(vaultLocationTitle);

                                // Injected so the controller can reach the warning. It starts out
                                // holding its translated text and a warning icon as its graphic.
                                Label vaultLocationWarningLabel = new Label();

                                    this.controller.vaultLocationWarningLabel = vaultLocationWarningLabel;
                                    vaultLocationWarningLabel.setId("vaultLocationWarningLabel");
                                    vaultLocationWarningLabel.getStyleClass().add("setting-description");

                                    vaultLocationWarningLabel.setText(resources.getString("settings.fa.vaultLocation.warning"));

                                    // A bare Region draws nothing by itself. Its size and picture
                                    // come only from these three style classes, so without
                                    // matching stylesheet rules it takes up no visible space.
                                    Region warningIcon = new Region();

                                        warningIcon.getStyleClass().add("icon");
                                        warningIcon.getStyleClass().add("icon16x16");
                                        warningIcon.getStyleClass().add("warn-icon");

                                    vaultLocationWarningLabel.setGraphic(warningIcon);
                                     // REMAINING spans from the node's column to the last column,
                                     // so the warning runs under both the field and the button.
                                     // Its hgrow of ALWAYS lets it take the row's full width.
                                     GridPane.setColumnSpan(vaultLocationWarningLabel, GridPane.REMAINING);
                                    GridPane.setHgrow(vaultLocationWarningLabel, Priority.ALWAYS);
                                    GridPane.setRowIndex(vaultLocationWarningLabel, 2);

                                vaultLocationGrid.getChildren().add(vaultLocationWarningLabel);

                                TextField vaultLocationTextField = new TextField();

                                    this.controller.vaultLocationTextField = vaultLocationTextField;
                                    vaultLocationTextField.setId("vaultLocationTextField");
                                    vaultLocationTextField.setPromptText(resources.getString("settings.useDefaultDirectory"));
                                    GridPane.setRowIndex(vaultLocationTextField, 1);

                                vaultLocationGrid.getChildren().add(vaultLocationTextField);

                                // This button goes straight into the grid, not into an HBox like
                                // the game-location buttons, because it is the only button in its
                                // row.
                                Button chooseVaultLocationButton = new Button();

                                    chooseVaultLocationButton.setMnemonicParsing(false);

                                    chooseVaultLocationButton.setText(resources.getString("settings.fa.chooseDirectory"));
                                    chooseVaultLocationButton.setOnAction(event -> this.controller.onSelectVaultLocation());
                                      // Column 1, row 1 places it right of the vault path field.
                                      // Column 1 is right-aligned here, as in the game-location
                                      // block.
                                      GridPane.setColumnIndex(chooseVaultLocationButton, 1);
                                    GridPane.setRowIndex(chooseVaultLocationButton, 1);

                                vaultLocationGrid.getChildren().add(chooseVaultLocationButton);

                            gameContent.getChildren().add(vaultLocationGrid);

                            // Three rows: the title with an inline tag plus the checkbox in row 0,
                            // a full-width description in row 1, and the patch button in row 2
                            // column 0.
                            GridPane allowReplayGrid = new GridPane();

                                allowReplayGrid.setHgap(10.0);
                                allowReplayGrid.getStyleClass().add("setting-container");

                                ColumnConstraints allowReplayFirstColumn = new ColumnConstraints();

                                    allowReplayFirstColumn.setHgrow(Priority.ALWAYS);
                                    allowReplayFirstColumn.setMinWidth(10.0);

                                allowReplayGrid.getColumnConstraints().add(allowReplayFirstColumn);

                                ColumnConstraints allowReplaySecondColumn = new ColumnConstraints();

                                    // Unlike the game and vault blocks, column 1 here has no right
                                    // alignment. So when that column is wider than the checkbox,
                                    // the checkbox sits at the column's left edge.
                                    allowReplaySecondColumn.setMinWidth(10.0);

                                allowReplayGrid.getColumnConstraints().add(allowReplaySecondColumn);

                                RowConstraints allowReplayFirstRow = new RowConstraints();

                                    allowReplayFirstRow.setMinHeight(10.0);
                                    allowReplayFirstRow.setValignment(VPos.TOP);
                                    allowReplayFirstRow.setVgrow(Priority.SOMETIMES);

                                allowReplayGrid.getRowConstraints().add(allowReplayFirstRow);

                                RowConstraints allowReplaySecondRow = new RowConstraints();

                                    allowReplaySecondRow.setMinHeight(10.0);
                                    allowReplaySecondRow.setVgrow(Priority.SOMETIMES);

                                allowReplayGrid.getRowConstraints().add(allowReplaySecondRow);

                                RowConstraints allowReplayThirdRow = new RowConstraints();

                                    allowReplayThirdRow.setMinHeight(10.0);
                                    allowReplayThirdRow.setVgrow(Priority.SOMETIMES);

                                allowReplayGrid.getRowConstraints().add(allowReplayThirdRow);

                                Label allowReplayTitle = new Label();

                                    allowReplayTitle.setContentDisplay(ContentDisplay.RIGHT);
                                    allowReplayTitle.setMaxWidth(Double.MAX_VALUE);
                                    allowReplayTitle.getStyleClass().add("setting-title");

                                    allowReplayTitle.setText(resources.getString("settings.fa.allowReplayWhileInGame"));

                                    // This label becomes the title's graphic rather than a child
                                    // of the grid. The title's ContentDisplay.RIGHT therefore
                                    // places it after the title text, inside the title's own cell.
                                    Label experimentalLabel = new Label();

                                        experimentalLabel.getStyleClass().add("button-mini-label");

                                        experimentalLabel.setText(resources.getString("settings.experimental"));
                                      GridPane.setColumnIndex(experimentalLabel, 1);

                                    allowReplayTitle.setGraphic(experimentalLabel);

                                allowReplayGrid.getChildren().add(allowReplayTitle);

                                Button allowReplayWhileInGameButton = new Button();

                                    this.controller.allowReplayWhileInGameButton = allowReplayWhileInGameButton;
                                    allowReplayWhileInGameButton.setId("allowReplayWhileInGameButton");
                                    // NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE. The
                                    // button's minimum width equals its preferred width, so the
                                    // grid can't squeeze it narrower than its text needs.
                                    allowReplayWhileInGameButton.setMinWidth(Double.NEGATIVE_INFINITY);
                                    allowReplayWhileInGameButton.setMnemonicParsing(false);

                                    allowReplayWhileInGameButton.setText(resources.getString("settings.fa.patchGamePrefs"));
                                    // Calls the controller's patch handler. The checkbox in row 0
                                    // is a separate, injected control and is not linked to this
                                    // button here.
                                    allowReplayWhileInGameButton.setOnAction(event -> this.controller.onPatchGamePrefsForMultipleInstances());
                                      GridPane.setRowIndex(allowReplayWhileInGameButton, 2);

                                allowReplayGrid.getChildren().add(allowReplayWhileInGameButton);

                                // Placed at (0,1) by its column index alone, since its row
                                // defaults to 0. It has no text, so the title to its left serves
                                // as its caption.
                                CheckBox allowReplayWhileInGameCheckBox = new CheckBox();

                                    this.controller.allowReplayWhileInGameCheckBox = allowReplayWhileInGameCheckBox;
                                    allowReplayWhileInGameCheckBox.setId("allowReplayWhileInGameCheckBox");
                                    GridPane.setColumnIndex(allowReplayWhileInGameCheckBox, 1);

                                allowReplayGrid.getChildren().add(allowReplayWhileInGameCheckBox);

                                Label allowReplayDescription = new Label();

                                    allowReplayDescription.getStyleClass().add("setting-description");

                                    allowReplayDescription.setText(resources.getString("settings.fa.allowReplayWhileInGame.description"));
                                      // Spans all the grid's columns in row 1, so the description
                                      // sits under both the title and the checkbox.
                                      GridPane.setColumnSpan(allowReplayDescription, GridPane.REMAINING);
                                    GridPane.setRowIndex(allowReplayDescription, 1);

                                allowReplayGrid.getChildren().add(allowReplayDescription);

                            gameContent.getChildren().add(allowReplayGrid);

                            // Unlike the blocks above, this grid sets no hgap, so its columns
                            // touch. Column 1 grows with SOMETIMES, but GridPane gives extra width
                            // to ALWAYS columns first, so column 0 still takes it.
                            GridPane autoDownloadMapsGrid = new GridPane();

                                autoDownloadMapsGrid.getStyleClass().add("setting-container");

                                ColumnConstraints autoDownloadMapsFirstColumn = new ColumnConstraints();

                                    autoDownloadMapsFirstColumn.setHgrow(Priority.ALWAYS);
                                    autoDownloadMapsFirstColumn.setMinWidth(10.0);

                                autoDownloadMapsGrid.getColumnConstraints().add(autoDownloadMapsFirstColumn);

                                ColumnConstraints autoDownloadMapsSecondColumn = new ColumnConstraints();

                                    autoDownloadMapsSecondColumn.setHalignment(HPos.RIGHT);
                                    autoDownloadMapsSecondColumn.setHgrow(Priority.SOMETIMES);
                                    autoDownloadMapsSecondColumn.setMinWidth(10.0);

                                autoDownloadMapsGrid.getColumnConstraints().add(autoDownloadMapsSecondColumn);

                                RowConstraints autoDownloadMapsFirstRow = new RowConstraints();

                                    autoDownloadMapsFirstRow.setMinHeight(10.0);
                                    autoDownloadMapsFirstRow.setValignment(VPos.TOP);
                                    autoDownloadMapsFirstRow.setVgrow(Priority.SOMETIMES);

                                autoDownloadMapsGrid.getRowConstraints().add(autoDownloadMapsFirstRow);

                                RowConstraints autoDownloadMapsSecondRow = new RowConstraints();

                                    autoDownloadMapsSecondRow.setMinHeight(10.0);
                                    autoDownloadMapsSecondRow.setVgrow(Priority.SOMETIMES);

                                autoDownloadMapsGrid.getRowConstraints().add(autoDownloadMapsSecondRow);

                                Label autoDownloadMapsTitle = new Label();

                                    autoDownloadMapsTitle.setContentDisplay(ContentDisplay.RIGHT);
                                    autoDownloadMapsTitle.setMaxWidth(Double.MAX_VALUE);
                                    autoDownloadMapsTitle.getStyleClass().add("setting-title");

                                    autoDownloadMapsTitle.setText(resources.getString("settings.fa.autoDownloadMaps"));

                                autoDownloadMapsGrid.getChildren().add(autoDownloadMapsTitle);

                                Label autoDownloadMapsDescription = new Label();

                                    autoDownloadMapsDescription.getStyleClass().add("setting-description");

                                    autoDownloadMapsDescription.setText(resources.getString("settings.fa.autoDownloadMaps.description"));
                                      GridPane.setColumnSpan(autoDownloadMapsDescription, GridPane.REMAINING);
                                    GridPane.setHgrow(autoDownloadMapsDescription, Priority.ALWAYS);
                                    GridPane.setRowIndex(autoDownloadMapsDescription, 1);

                                autoDownloadMapsGrid.getChildren().add(autoDownloadMapsDescription);

                                CheckBox autoDownloadMapsToggle = new CheckBox();

                                    this.controller.autoDownloadMapsToggle = autoDownloadMapsToggle;
                                    autoDownloadMapsToggle.setId("autoDownloadMapsToggle");
                                    // GRAPHIC_ONLY, with no text set, leaves only the box itself
                                    // visible. The title in column 0 is its visible caption.
                                    autoDownloadMapsToggle.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                                    autoDownloadMapsToggle.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(autoDownloadMapsToggle, 1);

                                autoDownloadMapsGrid.getChildren().add(autoDownloadMapsToggle);

                            gameContent.getChildren().add(autoDownloadMapsGrid);

                            // A single column with three rows: the title, the description and, in
                            // row 2, a text field that gets the full width. With only one column,
                            // the description's REMAINING span covers that one column.
                            GridPane executableDecoratorGrid = new GridPane();

                                executableDecoratorGrid.getStyleClass().add("setting-container");

                                ColumnConstraints executableDecoratorFirstColumn = new ColumnConstraints();

                                    executableDecoratorFirstColumn.setHgrow(Priority.ALWAYS);
                                    executableDecoratorFirstColumn.setMinWidth(10.0);

                                executableDecoratorGrid.getColumnConstraints().add(executableDecoratorFirstColumn);

                                RowConstraints executableDecoratorFirstRow = new RowConstraints();

                                    executableDecoratorFirstRow.setMinHeight(10.0);
                                    executableDecoratorFirstRow.setValignment(VPos.TOP);
                                    executableDecoratorFirstRow.setVgrow(Priority.SOMETIMES);

                                executableDecoratorGrid.getRowConstraints().add(executableDecoratorFirstRow);

                                RowConstraints executableDecoratorSecondRow = new RowConstraints();

                                    executableDecoratorSecondRow.setMinHeight(10.0);
                                    executableDecoratorSecondRow.setVgrow(Priority.SOMETIMES);

                                executableDecoratorGrid.getRowConstraints().add(executableDecoratorSecondRow);

                                RowConstraints executableDecoratorThirdRow = new RowConstraints();

                                    executableDecoratorThirdRow.setMinHeight(10.0);
                                    executableDecoratorThirdRow.setVgrow(Priority.SOMETIMES);

                                executableDecoratorGrid.getRowConstraints().add(executableDecoratorThirdRow);

                                Label executableDecoratorTitle = new Label();

                                    executableDecoratorTitle.setContentDisplay(ContentDisplay.RIGHT);
                                    executableDecoratorTitle.setMaxWidth(Double.MAX_VALUE);
                                    executableDecoratorTitle.getStyleClass().add("setting-title");

                                    executableDecoratorTitle.setText(resources.getString("settings.fa.executableDecorator"));

                                executableDecoratorGrid.getChildren().add(executableDecoratorTitle);

                                Label executableDecoratorDescription = new Label();

                                    executableDecoratorDescription.getStyleClass().add("setting-description");

                                    executableDecoratorDescription.setText(resources.getString("settings.fa.executableDecorator.description"));
                                      GridPane.setColumnSpan(executableDecoratorDescription, GridPane.REMAINING);
                                    GridPane.setHgrow(executableDecoratorDescription, Priority.ALWAYS);
                                    GridPane.setRowIndex(executableDecoratorDescription, 1);

                                executableDecoratorGrid.getChildren().add(executableDecoratorDescription);

                                TextField executableDecoratorField = new TextField();

                                    this.controller.executableDecoratorField = executableDecoratorField;
                                    executableDecoratorField.setId("executableDecoratorField");
                                    // The prompt is a fixed string that is not translated: the
                                    // characters %s inside double quotes, shown only while the
                                    // field is empty.
                                    executableDecoratorField.setPromptText("\"%s\"");
                                    GridPane.setRowIndex(executableDecoratorField, 2);

                                executableDecoratorGrid.getChildren().add(executableDecoratorField);

                            gameContent.getChildren().add(executableDecoratorGrid);

                            // Title at (0,0), description across row 1, path field at (2,0) and
                            // choose button at (2,1). The button is added before the description,
                            // but that changes only the child order, which focus traversal
                            // follows, not the placement on screen.
                            GridPane executionDirectoryGrid = new GridPane();

                                executionDirectoryGrid.setHgap(10.0);
                                executionDirectoryGrid.getStyleClass().add("setting-container");

                                ColumnConstraints executionDirectoryFirstColumn = new ColumnConstraints();

                                    executionDirectoryFirstColumn.setHgrow(Priority.ALWAYS);
                                    executionDirectoryFirstColumn.setMinWidth(10.0);

                                executionDirectoryGrid.getColumnConstraints().add(executionDirectoryFirstColumn);

                                ColumnConstraints executionDirectorySecondColumn = new ColumnConstraints();

                                    executionDirectorySecondColumn.setMinWidth(10.0);

                                executionDirectoryGrid.getColumnConstraints().add(executionDirectorySecondColumn);

                                RowConstraints executionDirectoryFirstRow = new RowConstraints();

                                    executionDirectoryFirstRow.setMinHeight(10.0);
                                    executionDirectoryFirstRow.setValignment(VPos.TOP);
                                    executionDirectoryFirstRow.setVgrow(Priority.SOMETIMES);

                                executionDirectoryGrid.getRowConstraints().add(executionDirectoryFirstRow);

                                RowConstraints executionDirectorySecondRow = new RowConstraints();

                                    executionDirectorySecondRow.setMinHeight(10.0);
                                    executionDirectorySecondRow.setVgrow(Priority.SOMETIMES);

                                executionDirectoryGrid.getRowConstraints().add(executionDirectorySecondRow);

                                RowConstraints executionDirectoryThirdRow = new RowConstraints();

                                    executionDirectoryThirdRow.setMinHeight(10.0);
                                    executionDirectoryThirdRow.setVgrow(Priority.SOMETIMES);

                                executionDirectoryGrid.getRowConstraints().add(executionDirectoryThirdRow);

                                Label executionDirectoryTitle = new Label();

                                    executionDirectoryTitle.setContentDisplay(ContentDisplay.RIGHT);
                                    executionDirectoryTitle.setMaxWidth(Double.MAX_VALUE);
                                    executionDirectoryTitle.getStyleClass().add("setting-title");

                                    executionDirectoryTitle.setText(resources.getString("settings.fa.executionDirectory"));

                                executionDirectoryGrid.getChildren().add(executionDirectoryTitle);

                                TextField executionDirectoryField = new TextField();

                                    this.controller.executionDirectoryField = executionDirectoryField;
                                    executionDirectoryField.setId("executionDirectoryField");
                                    executionDirectoryField.setPromptText(resources.getString("settings.useDefaultDirectory"));
                                    GridPane.setRowIndex(executionDirectoryField, 2);

                                executionDirectoryGrid.getChildren().add(executionDirectoryField);

                                Button chooseExecutionDirectoryButton = new Button();

                                    // Created disabled. A disabled button receives no action
                                    // events, so onSelectExecutionDirectory can't be reached
                                    // through it while it stays disabled.
                                    chooseExecutionDirectoryButton.setDisable(true);
                                    // Setting the minimum to the preferred size stops the grid
                                    // from shrinking the button when column 0 claims the spare
                                    // width.
                                    chooseExecutionDirectoryButton.setMinWidth(Double.NEGATIVE_INFINITY);
                                    chooseExecutionDirectoryButton.setMnemonicParsing(false);

                                    chooseExecutionDirectoryButton.setText(resources.getString("settings.fa.chooseDirectory"));
                                    chooseExecutionDirectoryButton.setOnAction(event -> this.controller.onSelectExecutionDirectory());
                                      GridPane.setColumnIndex(chooseExecutionDirectoryButton, 1);
                                    GridPane.setRowIndex(chooseExecutionDirectoryButton, 2);

                                executionDirectoryGrid.getChildren().add(chooseExecutionDirectoryButton);

                                Label executionDirectoryDescription = new Label();

                                    executionDirectoryDescription.getStyleClass().add("setting-description");

                                    executionDirectoryDescription.setText(resources.getString("settings.fa.executionDirectory.description"));
                                      GridPane.setColumnSpan(executionDirectoryDescription, GridPane.REMAINING);
                                    GridPane.setRowIndex(executionDirectoryDescription, 1);

                                executionDirectoryGrid.getChildren().add(executionDirectoryDescription);

                            gameContent.getChildren().add(executionDirectoryGrid);

                        // The column goes into the ScrollPane and the ScrollPane becomes the tab's
                        // content. Scrolling one tab therefore never moves the tab headers or
                        // another tab.
                        gameScrollPane.setContent(gameContent);

                    gameTab.setContent(gameScrollPane);

                    // A Group's layout bounds include the transforms of its children. The rotated
                    // box therefore reports its turned size to the tab header, which a layout pane
                    // would not do, because it sizes by untransformed bounds.
                    Group gameTabGraphic = new Group();

                        VBox gameTabGraphicBox = new VBox();

                            // A preferred width of 200 matches the tab headers' fixed 200. The
                            // 90-degree rotation swaps the box's horizontal and vertical extent
                            // within the Group's bounds.
                            gameTabGraphicBox.setPrefWidth(200.0);
                            gameTabGraphicBox.setRotate(90.0);

                            Label gameTabLabel = new Label();

                                // The "tab-label" class lets a stylesheet style all ten header
                                // labels together. Every tab builds its graphic in this same
                                // Group, VBox, Label shape.
                                gameTabLabel.getStyleClass().add("tab-label");

                                gameTabLabel.setText(resources.getString("settings.fa.title"));

                            gameTabGraphicBox.getChildren().add(gameTabLabel);

                        gameTabGraphic.getChildren().add(gameTabGraphicBox);

                    gameTab.setGraphic(gameTabGraphic);

                settingsTabPane.getTabs().add(gameTab);

                // Injected, unlike the game tab. It is the only tab given a graphic but no content
                // here, so its body stays empty unless code elsewhere fills it through the
                // injected field.
                Tab linuxSettingsTab = new Tab();

                    this.controller.linuxSettingsTab = linuxSettingsTab;
                    linuxSettingsTab.setId("linuxSettingsTab");

                    Group linuxTabGraphic = new Group();

                        VBox linuxTabGraphicBox = new VBox();

                            linuxTabGraphicBox.setPrefWidth(200.0);
                            linuxTabGraphicBox.setRotate(90.0);

                            Label linuxTabLabel = new Label();

                                linuxTabLabel.getStyleClass().add("tab-label");

                                linuxTabLabel.setText(resources.getString("settings.linux.title"));

                            linuxTabGraphicBox.getChildren().add(linuxTabLabel);

                        linuxTabGraphic.getChildren().add(linuxTabGraphicBox);

                    linuxSettingsTab.setGraphic(linuxTabGraphic);

                settingsTabPane.getTabs().add(linuxSettingsTab);

                // Injected like the tab above. Its content is the voice settings column: toggles,
                // device pickers with level bars, volume sliders, a threshold slider, a quality
                // picker and three hotkey fields.
                Tab voiceSettingsTab = new Tab();

                    this.controller.voiceSettingsTab = voiceSettingsTab;
                    voiceSettingsTab.setId("voiceSettingsTab");

                    ScrollPane voiceScrollPane = new ScrollPane();

                        voiceScrollPane.setFitToWidth(true);
                        voiceScrollPane.setMaxHeight(Double.MAX_VALUE);
                        voiceScrollPane.setMaxWidth(Double.MAX_VALUE);

                        VBox voiceContent = new VBox();

                            voiceContent.getStyleClass().add("view-content");

                            // Title at (0,0), description across row 1 and toggle at (0,1). Column
                            // 1 has no growth, so the toggle stays at its preferred width.
                            GridPane voiceEnabledGrid = new GridPane();

                                voiceEnabledGrid.setHgap(10.0);
                                voiceEnabledGrid.getStyleClass().add("setting-container");

                                ColumnConstraints voiceEnabledFirstColumn = new ColumnConstraints();

                                    voiceEnabledFirstColumn.setHgrow(Priority.ALWAYS);
                                    voiceEnabledFirstColumn.setMinWidth(10.0);

                                voiceEnabledGrid.getColumnConstraints().add(voiceEnabledFirstColumn);

                                ColumnConstraints voiceEnabledSecondColumn = new ColumnConstraints();

                                    voiceEnabledSecondColumn.setMinWidth(10.0);

                                voiceEnabledGrid.getColumnConstraints().add(voiceEnabledSecondColumn);

                                RowConstraints voiceEnabledFirstRow = new RowConstraints();

                                    voiceEnabledFirstRow.setMinHeight(10.0);
                                    voiceEnabledFirstRow.setValignment(VPos.TOP);
                                    voiceEnabledFirstRow.setVgrow(Priority.SOMETIMES);

                                voiceEnabledGrid.getRowConstraints().add(voiceEnabledFirstRow);

                                RowConstraints voiceEnabledSecondRow = new RowConstraints();

                                    voiceEnabledSecondRow.setMinHeight(10.0);
                                    voiceEnabledSecondRow.setVgrow(Priority.SOMETIMES);

                                voiceEnabledGrid.getRowConstraints().add(voiceEnabledSecondRow);

                                Label voiceEnabledTitle = new Label();

                                    // Unlike the title labels on the game tab, the voice titles
                                    // set no max width or content display, so each stays at its
                                    // preferred width in column 0.
                                    voiceEnabledTitle.getStyleClass().add("setting-title");

                                    voiceEnabledTitle.setText(resources.getString("settings.voice.enabled"));

                                voiceEnabledGrid.getChildren().add(voiceEnabledTitle);

                                Label voiceEnabledDescription = new Label();

                                    voiceEnabledDescription.getStyleClass().add("setting-description");

                                    voiceEnabledDescription.setText(resources.getString("settings.voice.enabled.description"));
                                      GridPane.setColumnSpan(voiceEnabledDescription, GridPane.REMAINING);
                                    GridPane.setRowIndex(voiceEnabledDescription, 1);

                                voiceEnabledGrid.getChildren().add(voiceEnabledDescription);

                                CheckBox voiceEnabledToggle = new CheckBox();

                                    this.controller.voiceEnabledToggle = voiceEnabledToggle;
                                    voiceEnabledToggle.setId("voiceEnabledToggle");
                                    // GRAPHIC_ONLY with no text leaves just the checkbox. The
                                    // title in column 0 is its caption, as in the other toggle
                                    // rows.
                                    voiceEnabledToggle.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                                    voiceEnabledToggle.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(voiceEnabledToggle, 1);

                                voiceEnabledGrid.getChildren().add(voiceEnabledToggle);

                            voiceContent.getChildren().add(voiceEnabledGrid);

                            // Same layout as the enable block above, for the push-to-talk toggle:
                            // title, description, and a checkbox at (0,1).
                            GridPane pushToTalkGrid = new GridPane();

                                pushToTalkGrid.setHgap(10.0);
                                pushToTalkGrid.getStyleClass().add("setting-container");

                                ColumnConstraints pushToTalkFirstColumn = new ColumnConstraints();

                                    pushToTalkFirstColumn.setHgrow(Priority.ALWAYS);
                                    pushToTalkFirstColumn.setMinWidth(10.0);

                                pushToTalkGrid.getColumnConstraints().add(pushToTalkFirstColumn);

                                ColumnConstraints pushToTalkSecondColumn = new ColumnConstraints();

                                    pushToTalkSecondColumn.setMinWidth(10.0);

                                pushToTalkGrid.getColumnConstraints().add(pushToTalkSecondColumn);

                                RowConstraints pushToTalkFirstRow = new RowConstraints();

                                    pushToTalkFirstRow.setMinHeight(10.0);
                                    pushToTalkFirstRow.setValignment(VPos.TOP);
                                    pushToTalkFirstRow.setVgrow(Priority.SOMETIMES);

                                pushToTalkGrid.getRowConstraints().add(pushToTalkFirstRow);

                                RowConstraints pushToTalkSecondRow = new RowConstraints();

                                    pushToTalkSecondRow.setMinHeight(10.0);
                                    pushToTalkSecondRow.setVgrow(Priority.SOMETIMES);

                                pushToTalkGrid.getRowConstraints().add(pushToTalkSecondRow);

                                Label pushToTalkTitle = new Label();

                                    pushToTalkTitle.getStyleClass().add("setting-title");

                                    pushToTalkTitle.setText(resources.getString("settings.voice.pushToTalk"));

                                pushToTalkGrid.getChildren().add(pushToTalkTitle);

                                Label pushToTalkDescription = new Label();

                                    pushToTalkDescription.getStyleClass().add("setting-description");

                                    pushToTalkDescription.setText(resources.getString("settings.voice.pushToTalk.description"));
                                      GridPane.setColumnSpan(pushToTalkDescription, GridPane.REMAINING);
                                    GridPane.setRowIndex(pushToTalkDescription, 1);

                                pushToTalkGrid.getChildren().add(pushToTalkDescription);

                                CheckBox voicePushToTalkToggle = new CheckBox();

                                    this.controller.voicePushToTalkToggle = voicePushToTalkToggle;
                                    voicePushToTalkToggle.setId("voicePushToTalkToggle");
                                    voicePushToTalkToggle.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                                    voicePushToTalkToggle.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(voicePushToTalkToggle, 1);

                                pushToTalkGrid.getChildren().add(voicePushToTalkToggle);

                            voiceContent.getChildren().add(pushToTalkGrid);

                            // Two boxes side by side, 16 apart. Both have hgrow ALWAYS, so the
                            // HBox splits spare width evenly between them. For example, 300 spare
                            // pixels gives each box 150 more.
                            HBox deviceRow = new HBox();

                                deviceRow.setSpacing(16.0);
                                deviceRow.getStyleClass().add("setting-container");

                                VBox inputDeviceBox = new VBox();

                                    // Six pixels between the title, the picker and the level bar,
                                    // which stack in that order.
                                    inputDeviceBox.setSpacing(6.0);

                                    Label inputDeviceTitle = new Label();

                                        inputDeviceTitle.getStyleClass().add("setting-title");

                                        inputDeviceTitle.setText(resources.getString("settings.voice.inputDevice"));

                                    inputDeviceBox.getChildren().add(inputDeviceTitle);

                                    // A ComboBox normally stays at its preferred width. maxWidth
                                    // MAX_VALUE lets the VBox, which fills width by default,
                                    // stretch it across the whole box.
                                    ComboBox voiceInputDeviceComboBox = new ComboBox();

                                        this.controller.voiceInputDeviceComboBox = voiceInputDeviceComboBox;
                                        voiceInputDeviceComboBox.setId("voiceInputDeviceComboBox");
                                        voiceInputDeviceComboBox.setMaxWidth(Double.MAX_VALUE);

                                    inputDeviceBox.getChildren().add(voiceInputDeviceComboBox);

                                    // A track 4 pixels high that stretches to the box width.
                                    // derive(-fx-base, 20%) makes its fill a lighter shade of the
                                    // theme's base color, and the 2px radius rounds its ends.
                                    Pane micLevelContainer = new Pane();

                                        this.controller.micLevelContainer = micLevelContainer;
                                        micLevelContainer.setId("micLevelContainer");
                                        micLevelContainer.setMaxWidth(Double.MAX_VALUE);
                                        micLevelContainer.setPrefHeight(4.0);
                                        micLevelContainer.setStyle("-fx-background-color: derive(-fx-base, 20%); -fx-background-radius: 2px;");

                                        // A Pane sizes each child to its preferred size and leaves
                                        // it at its position, here 0,0. This bar therefore grows
                                        // from the left edge as its preferred width rises, and a
                                        // width of 0 makes it invisible at first. The container
                                        // neither clips the bar nor limits it to its own width.
                                        Pane micLevelIndicator = new Pane();

                                            this.controller.micLevelIndicator = micLevelIndicator;
                                            micLevelIndicator.setId("micLevelIndicator");
                                            micLevelIndicator.setPrefHeight(4.0);
                                            micLevelIndicator.setPrefWidth(0.0);
                                            micLevelIndicator.setStyle("-fx-background-color: #4caf50; -fx-background-radius: 2px;");

                                        micLevelContainer.getChildren().add(micLevelIndicator);

                                    inputDeviceBox.getChildren().add(micLevelContainer);

                                     // HBox.setHgrow only stores a constraint on the child.
                                     // deviceRow reads it at layout time, once the box has been
                                     // added just below.
                                     HBox.setHgrow(inputDeviceBox, Priority.ALWAYS);

                                deviceRow.getChildren().add(inputDeviceBox);

                                VBox outputDeviceBox = new VBox();

                                    outputDeviceBox.setSpacing(6.0);

                                    Label outputDeviceTitle = new Label();

                                        outputDeviceTitle.getStyleClass().add("setting-title");

                                        outputDeviceTitle.setText(resources.getString("settings.voice.outputDevice"));

                                    outputDeviceBox.getChildren().add(outputDeviceTitle);

                                    ComboBox voiceOutputDeviceComboBox = new ComboBox();

                                        this.controller.voiceOutputDeviceComboBox = voiceOutputDeviceComboBox;
                                        voiceOutputDeviceComboBox.setId("voiceOutputDeviceComboBox");
                                        voiceOutputDeviceComboBox.setMaxWidth(Double.MAX_VALUE);

                                    outputDeviceBox.getChildren().add(voiceOutputDeviceComboBox);

                                    // A 4-pixel track built exactly like the one under the input
                                    // picker. Only its indicator's fill color differs.
                                    Pane outputLevelContainer = new Pane();

                                        this.controller.outputLevelContainer = outputLevelContainer;
                                        outputLevelContainer.setId("outputLevelContainer");
                                        outputLevelContainer.setMaxWidth(Double.MAX_VALUE);
                                        outputLevelContainer.setPrefHeight(4.0);
                                        outputLevelContainer.setStyle("-fx-background-color: derive(-fx-base, 20%); -fx-background-radius: 2px;");

                                        // Starts at preferred width 0, like the input bar, and is
                                        // positioned the same way inside its track. Only its
                                        // inline fill color sets it apart.
                                        Pane outputLevelIndicator = new Pane();

                                            this.controller.outputLevelIndicator = outputLevelIndicator;
                                            outputLevelIndicator.setId("outputLevelIndicator");
                                            outputLevelIndicator.setPrefHeight(4.0);
                                            outputLevelIndicator.setPrefWidth(0.0);
                                            outputLevelIndicator.setStyle("-fx-background-color: #2196f3; -fx-background-radius: 2px;");

                                        outputLevelContainer.getChildren().add(outputLevelIndicator);

                                    outputDeviceBox.getChildren().add(outputLevelContainer);

                                     HBox.setHgrow(outputDeviceBox, Priority.ALWAYS);

                                deviceRow.getChildren().add(outputDeviceBox);

                            voiceContent.getChildren().add(deviceRow);

                            // The second pair of side-by-side boxes. It uses the same 16 spacing
                            // and the same equal growth as the device row above it.
                            HBox volumeRow = new HBox();

                                volumeRow.setSpacing(16.0);
                                volumeRow.getStyleClass().add("setting-container");

                                VBox inputVolumeBox = new VBox();

                                    inputVolumeBox.setSpacing(6.0);

                                    Label inputVolumeTitle = new Label();

                                        inputVolumeTitle.getStyleClass().add("setting-title");

                                        inputVolumeTitle.setText(resources.getString("settings.voice.inputVolume"));

                                    inputVolumeBox.getChildren().add(inputVolumeTitle);

                                    HBox inputVolumeSliderRow = new HBox();

                                        // CENTER_LEFT lines the slider and its label up on a
                                        // shared vertical center, so the label sits level with the
                                        // slider track.
                                        inputVolumeSliderRow.setAlignment(Pos.CENTER_LEFT);
                                        inputVolumeSliderRow.setSpacing(8.0);

                                        // Range 0 to 200, starting at 100. A major tick unit of 50
                                        // gives tick labels at 0, 50, 100, 150 and 200. A block
                                        // increment of 5 moves the thumb by 5 per keyboard step,
                                        // for example 100 to 105. With snapToTicks false, every
                                        // value in between stays selectable.
                                        Slider voiceInputVolumeSlider = new Slider();

                                            this.controller.voiceInputVolumeSlider = voiceInputVolumeSlider;
                                            voiceInputVolumeSlider.setId("voiceInputVolumeSlider");
                                            voiceInputVolumeSlider.setBlockIncrement(5.0);
                                            voiceInputVolumeSlider.setMajorTickUnit(50.0);
                                            voiceInputVolumeSlider.setMax(200.0);
                                            voiceInputVolumeSlider.setMin(0.0);
                                            voiceInputVolumeSlider.setShowTickLabels(true);
                                            voiceInputVolumeSlider.setShowTickMarks(true);
                                            voiceInputVolumeSlider.setSnapToTicks(false);
                                            voiceInputVolumeSlider.getStyleClass().add("slider");
                                            voiceInputVolumeSlider.getStyleClass().add("voice-slider");
                                            // The value is set after the range. Any value outside
                                            // the range is clamped when the range changes, but 100
                                            // lies inside 0 to 200.
                                            voiceInputVolumeSlider.setValue(100.0);
                                             // Gives the slider all the spare width in its row, so
                                             // the label to its right keeps its own width.
                                             HBox.setHgrow(voiceInputVolumeSlider, Priority.ALWAYS);

                                        inputVolumeSliderRow.getChildren().add(voiceInputVolumeSlider);

                                        // Starts as the fixed text "100%", matching the slider's
                                        // starting value. Nothing in this builder binds the two,
                                        // so the code that later moves the slider must also keep
                                        // this text in step.
                                        Label voiceInputVolumePctLabel = new Label();

                                            this.controller.voiceInputVolumePctLabel = voiceInputVolumePctLabel;
                                            voiceInputVolumePctLabel.setId("voiceInputVolumePctLabel");
                                            // An inline minimum width of 42px reserves space for
                                            // wider values such as 200%. The slider therefore
                                            // doesn't shift as the text changes length, and
                                            // center-right alignment keeps the digits flush right.
                                            voiceInputVolumePctLabel.setStyle("-fx-min-width: 42px; -fx-alignment: center-right;");
                                            voiceInputVolumePctLabel.setText("100%");

                                        inputVolumeSliderRow.getChildren().add(voiceInputVolumePctLabel);

                                    inputVolumeBox.getChildren().add(inputVolumeSliderRow);

                                     HBox.setHgrow(inputVolumeBox, Priority.ALWAYS);

                                volumeRow.getChildren().add(inputVolumeBox);

                                VBox outputVolumeBox = new VBox();

                                    outputVolumeBox.setSpacing(6.0);

                                    Label outputVolumeTitle = new Label();

                                        outputVolumeTitle.getStyleClass().add("setting-title");

                                        outputVolumeTitle.setText(resources.getString("settings.voice.outputVolume"));

                                    outputVolumeBox.getChildren().add(outputVolumeTitle);

                                    HBox outputVolumeSliderRow = new HBox();

                                        outputVolumeSliderRow.setAlignment(Pos.CENTER_LEFT);
                                        outputVolumeSliderRow.setSpacing(8.0);

                                        // Same range, ticks, increment and starting value as the
                                        // input slider. The two are independent controls with
                                        // their own controller fields.
                                        Slider voiceOutputVolumeSlider = new Slider();

                                            this.controller.voiceOutputVolumeSlider = voiceOutputVolumeSlider;
                                            voiceOutputVolumeSlider.setId("voiceOutputVolumeSlider");
                                            voiceOutputVolumeSlider.setBlockIncrement(5.0);
                                            voiceOutputVolumeSlider.setMajorTickUnit(50.0);
                                            voiceOutputVolumeSlider.setMax(200.0);
                                            voiceOutputVolumeSlider.setMin(0.0);
                                            voiceOutputVolumeSlider.setShowTickLabels(true);
                                            voiceOutputVolumeSlider.setShowTickMarks(true);
                                            voiceOutputVolumeSlider.setSnapToTicks(false);
                                            voiceOutputVolumeSlider.getStyleClass().add("slider");
                                            voiceOutputVolumeSlider.getStyleClass().add("voice-slider");
                                            voiceOutputVolumeSlider.setValue(100.0);
                                             HBox.setHgrow(voiceOutputVolumeSlider, Priority.ALWAYS);

                                        outputVolumeSliderRow.getChildren().add(voiceOutputVolumeSlider);

                                        Label voiceOutputVolumePctLabel = new Label();

                                            this.controller.voiceOutputVolumePctLabel = voiceOutputVolumePctLabel;
                                            voiceOutputVolumePctLabel.setId("voiceOutputVolumePctLabel");
                                            voiceOutputVolumePctLabel.setStyle("-fx-min-width: 42px; -fx-alignment: center-right;");
                                            voiceOutputVolumePctLabel.setText("100%");

                                        outputVolumeSliderRow.getChildren().add(voiceOutputVolumePctLabel);

                                    outputVolumeBox.getChildren().add(outputVolumeSliderRow);

                                     HBox.setHgrow(outputVolumeBox, Priority.ALWAYS);

                                volumeRow.getChildren().add(outputVolumeBox);

                            voiceContent.getChildren().add(volumeRow);

                            // A single row with three columns: the title, the slider and the
                            // percentage label. Columns 0 and 1 both grow with ALWAYS and share
                            // spare width between them, while column 2 keeps the label's width.
                            GridPane vadSensitivityGrid = new GridPane();

                                vadSensitivityGrid.setHgap(10.0);
                                vadSensitivityGrid.getStyleClass().add("setting-container");

                                ColumnConstraints vadSensitivityFirstColumn = new ColumnConstraints();

                                    vadSensitivityFirstColumn.setHgrow(Priority.ALWAYS);
                                    vadSensitivityFirstColumn.setMinWidth(10.0);

                                vadSensitivityGrid.getColumnConstraints().add(vadSensitivityFirstColumn);

                                ColumnConstraints vadSensitivitySecondColumn = new ColumnConstraints();

                                    vadSensitivitySecondColumn.setHgrow(Priority.ALWAYS);
                                    vadSensitivitySecondColumn.setMinWidth(10.0);

                                vadSensitivityGrid.getColumnConstraints().add(vadSensitivitySecondColumn);

                                ColumnConstraints vadSensitivityThirdColumn = new ColumnConstraints();

                                    vadSensitivityThirdColumn.setMinWidth(10.0);

                                vadSensitivityGrid.getColumnConstraints().add(vadSensitivityThirdColumn);

                                RowConstraints vadSensitivityFirstRow = new RowConstraints();

                                    vadSensitivityFirstRow.setMinHeight(10.0);
                                    vadSensitivityFirstRow.setValignment(VPos.TOP);
                                    vadSensitivityFirstRow.setVgrow(Priority.SOMETIMES);

                                vadSensitivityGrid.getRowConstraints().add(vadSensitivityFirstRow);

                                Label vadSensitivityTitle = new Label();

                                    vadSensitivityTitle.getStyleClass().add("setting-title");

                                    vadSensitivityTitle.setText(resources.getString("settings.voice.vadSensitivity"));

                                vadSensitivityGrid.getChildren().add(vadSensitivityTitle);

                                // Range 0 to 100, with ticks every 25 at 0, 25, 50, 75 and 100. It
                                // starts at 84, which the label beside it repeats as the fixed
                                // text 84%.
                                Slider voiceVadThresholdSlider = new Slider();

                                    this.controller.voiceVadThresholdSlider = voiceVadThresholdSlider;
                                    voiceVadThresholdSlider.setId("voiceVadThresholdSlider");
                                    voiceVadThresholdSlider.setBlockIncrement(5.0);
                                    voiceVadThresholdSlider.setMajorTickUnit(25.0);
                                    voiceVadThresholdSlider.setMax(100.0);
                                    voiceVadThresholdSlider.setMin(0.0);
                                    voiceVadThresholdSlider.setShowTickLabels(true);
                                    voiceVadThresholdSlider.setShowTickMarks(true);
                                    voiceVadThresholdSlider.setSnapToTicks(false);
                                    voiceVadThresholdSlider.getStyleClass().add("slider");
                                    voiceVadThresholdSlider.getStyleClass().add("voice-slider");
                                    voiceVadThresholdSlider.setValue(84.0);
                                      GridPane.setColumnIndex(voiceVadThresholdSlider, 1);

                                vadSensitivityGrid.getChildren().add(voiceVadThresholdSlider);

                                Label voiceVadSensitivityPctLabel = new Label();

                                    this.controller.voiceVadSensitivityPctLabel = voiceVadSensitivityPctLabel;
                                    voiceVadSensitivityPctLabel.setId("voiceVadSensitivityPctLabel");
                                    // Uses the same inline 42px minimum and right alignment as the
                                    // volume labels, so values from 0% to 100% take the same
                                    // space.
                                    voiceVadSensitivityPctLabel.setStyle("-fx-min-width: 42px; -fx-alignment: center-right;");
                                    voiceVadSensitivityPctLabel.setText("84%");
                                      GridPane.setColumnIndex(voiceVadSensitivityPctLabel, 2);

                                vadSensitivityGrid.getChildren().add(voiceVadSensitivityPctLabel);

                            voiceContent.getChildren().add(vadSensitivityGrid);

                            // A Separator is horizontal by default, so it draws a rule across the
                            // column between the threshold block and the quality block.
                            Separator firstSeparator = new Separator();

                            voiceContent.getChildren().add(firstSeparator);

                            GridPane voiceQualityGrid = new GridPane();

                                voiceQualityGrid.setHgap(10.0);
                                voiceQualityGrid.getStyleClass().add("setting-container");

                                ColumnConstraints voiceQualityFirstColumn = new ColumnConstraints();

                                    voiceQualityFirstColumn.setHgrow(Priority.ALWAYS);
                                    voiceQualityFirstColumn.setMinWidth(10.0);

                                voiceQualityGrid.getColumnConstraints().add(voiceQualityFirstColumn);

                                ColumnConstraints voiceQualitySecondColumn = new ColumnConstraints();

                                    voiceQualitySecondColumn.setMinWidth(10.0);

                                voiceQualityGrid.getColumnConstraints().add(voiceQualitySecondColumn);

                                RowConstraints voiceQualityFirstRow = new RowConstraints();

                                    voiceQualityFirstRow.setMinHeight(10.0);
                                    voiceQualityFirstRow.setValignment(VPos.TOP);
                                    voiceQualityFirstRow.setVgrow(Priority.SOMETIMES);

                                voiceQualityGrid.getRowConstraints().add(voiceQualityFirstRow);

                                RowConstraints voiceQualitySecondRow = new RowConstraints();

                                    voiceQualitySecondRow.setMinHeight(10.0);
                                    voiceQualitySecondRow.setVgrow(Priority.SOMETIMES);

                                voiceQualityGrid.getRowConstraints().add(voiceQualitySecondRow);

                                Label voiceQualityTitle = new Label();

                                    voiceQualityTitle.getStyleClass().add("setting-title");

                                    voiceQualityTitle.setText(resources.getString("settings.voice.quality"));

                                voiceQualityGrid.getChildren().add(voiceQualityTitle);

                                Label voiceQualityDescription = new Label();

                                    voiceQualityDescription.getStyleClass().add("setting-description");

                                    voiceQualityDescription.setText(resources.getString("settings.voice.quality.description"));
                                      GridPane.setColumnSpan(voiceQualityDescription, GridPane.REMAINING);
                                    GridPane.setRowIndex(voiceQualityDescription, 1);

                                voiceQualityGrid.getChildren().add(voiceQualityDescription);

                                // A fixed preferred width of 160 keeps the picker the same size
                                // whatever items it later gets. Column 1 has no growth, so it
                                // stays at that width.
                                ComboBox voiceQualityComboBox = new ComboBox();

                                    this.controller.voiceQualityComboBox = voiceQualityComboBox;
                                    voiceQualityComboBox.setId("voiceQualityComboBox");
                                    voiceQualityComboBox.setPrefWidth(160.0);
                                      GridPane.setColumnIndex(voiceQualityComboBox, 1);

                                voiceQualityGrid.getChildren().add(voiceQualityComboBox);

                            voiceContent.getChildren().add(voiceQualityGrid);

                            // A second horizontal rule, which sets the three hotkey blocks apart
                            // from the quality setting above.
                            Separator secondSeparator = new Separator();

                            voiceContent.getChildren().add(secondSeparator);

                            GridPane pushToTalkKeyGrid = new GridPane();

                                pushToTalkKeyGrid.setHgap(10.0);
                                pushToTalkKeyGrid.getStyleClass().add("setting-container");

                                ColumnConstraints pushToTalkKeyFirstColumn = new ColumnConstraints();

                                    pushToTalkKeyFirstColumn.setHgrow(Priority.ALWAYS);
                                    pushToTalkKeyFirstColumn.setMinWidth(10.0);

                                pushToTalkKeyGrid.getColumnConstraints().add(pushToTalkKeyFirstColumn);

                                ColumnConstraints pushToTalkKeySecondColumn = new ColumnConstraints();

                                    pushToTalkKeySecondColumn.setMinWidth(10.0);

                                pushToTalkKeyGrid.getColumnConstraints().add(pushToTalkKeySecondColumn);

                                RowConstraints pushToTalkKeyFirstRow = new RowConstraints();

                                    pushToTalkKeyFirstRow.setMinHeight(10.0);
                                    pushToTalkKeyFirstRow.setValignment(VPos.TOP);
                                    pushToTalkKeyFirstRow.setVgrow(Priority.SOMETIMES);

                                pushToTalkKeyGrid.getRowConstraints().add(pushToTalkKeyFirstRow);

                                RowConstraints pushToTalkKeySecondRow = new RowConstraints();

                                    pushToTalkKeySecondRow.setMinHeight(10.0);
                                    pushToTalkKeySecondRow.setVgrow(Priority.SOMETIMES);

                                pushToTalkKeyGrid.getRowConstraints().add(pushToTalkKeySecondRow);

                                Label pushToTalkKeyTitle = new Label();

                                    pushToTalkKeyTitle.getStyleClass().add("setting-title");

                                    pushToTalkKeyTitle.setText(resources.getString("settings.voice.pushToTalkKey"));

                                pushToTalkKeyGrid.getChildren().add(pushToTalkKeyTitle);

                                Label pushToTalkKeyDescription = new Label();

                                    pushToTalkKeyDescription.getStyleClass().add("setting-description");

                                    pushToTalkKeyDescription.setText(resources.getString("settings.voice.pushToTalkKey.description"));
                                      GridPane.setColumnSpan(pushToTalkKeyDescription, GridPane.REMAINING);
                                    GridPane.setRowIndex(pushToTalkKeyDescription, 1);

                                pushToTalkKeyGrid.getChildren().add(pushToTalkKeyDescription);

                                // The three hotkey fields share one prompt key and a preferred
                                // width of 80. No formatter or key filter is attached in this
                                // builder.
                                TextField voicePushToTalkKeyField = new TextField();

                                    this.controller.voicePushToTalkKeyField = voicePushToTalkKeyField;
                                    voicePushToTalkKeyField.setId("voicePushToTalkKeyField");
                                    voicePushToTalkKeyField.setPrefWidth(80.0);
                                    voicePushToTalkKeyField.setPromptText(resources.getString("settings.voice.hotkey.prompt"));
                                      GridPane.setColumnIndex(voicePushToTalkKeyField, 1);

                                pushToTalkKeyGrid.getChildren().add(voicePushToTalkKeyField);

                            voiceContent.getChildren().add(pushToTalkKeyGrid);

                            // Same title, description and field layout as the push-to-talk key
                            // block, for the mute hotkey.
                            GridPane muteKeyGrid = new GridPane();

                                muteKeyGrid.setHgap(10.0);
                                muteKeyGrid.getStyleClass().add("setting-container");

                                ColumnConstraints muteKeyFirstColumn = new ColumnConstraints();

                                    muteKeyFirstColumn.setHgrow(Priority.ALWAYS);
                                    muteKeyFirstColumn.setMinWidth(10.0);

                                muteKeyGrid.getColumnConstraints().add(muteKeyFirstColumn);

                                ColumnConstraints muteKeySecondColumn = new ColumnConstraints();

                                    muteKeySecondColumn.setMinWidth(10.0);

                                muteKeyGrid.getColumnConstraints().add(muteKeySecondColumn);

                                RowConstraints muteKeyFirstRow = new RowConstraints();

                                    muteKeyFirstRow.setMinHeight(10.0);
                                    muteKeyFirstRow.setValignment(VPos.TOP);
                                    muteKeyFirstRow.setVgrow(Priority.SOMETIMES);

                                muteKeyGrid.getRowConstraints().add(muteKeyFirstRow);

                                RowConstraints muteKeySecondRow = new RowConstraints();

                                    muteKeySecondRow.setMinHeight(10.0);
                                    muteKeySecondRow.setVgrow(Priority.SOMETIMES);

                                muteKeyGrid.getRowConstraints().add(muteKeySecondRow);

                                Label muteKeyTitle = new Label();

                                    muteKeyTitle.getStyleClass().add("setting-title");

                                    muteKeyTitle.setText(resources.getString("settings.voice.muteKey"));

                                muteKeyGrid.getChildren().add(muteKeyTitle);

                                Label muteKeyDescription = new Label();

                                    muteKeyDescription.getStyleClass().add("setting-description");

                                    muteKeyDescription.setText(resources.getString("settings.voice.muteKey.description"));
                                      GridPane.setColumnSpan(muteKeyDescription, GridPane.REMAINING);
                                    GridPane.setRowIndex(muteKeyDescription, 1);

                                muteKeyGrid.getChildren().add(muteKeyDescription);

                                TextField voiceMuteKeyField = new TextField();

                                    this.controller.voiceMuteKeyField = voiceMuteKeyField;
                                    voiceMuteKeyField.setId("voiceMuteKeyField");
                                    voiceMuteKeyField.setPrefWidth(80.0);
                                    voiceMuteKeyField.setPromptText(resources.getString("settings.voice.hotkey.prompt"));
                                      GridPane.setColumnIndex(voiceMuteKeyField, 1);

                                muteKeyGrid.getChildren().add(voiceMuteKeyField);

                            voiceContent.getChildren().add(muteKeyGrid);

                            // Third and last hotkey block of the voice tab, built like the two
                            // above it.
                            GridPane deafenKeyGrid = new GridPane();

                                deafenKeyGrid.setHgap(10.0);
                                deafenKeyGrid.getStyleClass().add("setting-container");

                                ColumnConstraints deafenKeyFirstColumn = new ColumnConstraints();

                                    deafenKeyFirstColumn.setHgrow(Priority.ALWAYS);
                                    deafenKeyFirstColumn.setMinWidth(10.0);

                                deafenKeyGrid.getColumnConstraints().add(deafenKeyFirstColumn);

                                ColumnConstraints deafenKeySecondColumn = new ColumnConstraints();

                                    deafenKeySecondColumn.setMinWidth(10.0);

                                deafenKeyGrid.getColumnConstraints().add(deafenKeySecondColumn);

                                RowConstraints deafenKeyFirstRow = new RowConstraints();

                                    deafenKeyFirstRow.setMinHeight(10.0);
                                    deafenKeyFirstRow.setValignment(VPos.TOP);
                                    deafenKeyFirstRow.setVgrow(Priority.SOMETIMES);

                                deafenKeyGrid.getRowConstraints().add(deafenKeyFirstRow);

                                RowConstraints deafenKeySecondRow = new RowConstraints();

                                    deafenKeySecondRow.setMinHeight(10.0);
                                    deafenKeySecondRow.setVgrow(Priority.SOMETIMES);

                                deafenKeyGrid.getRowConstraints().add(deafenKeySecondRow);

                                Label deafenKeyTitle = new Label();

                                    deafenKeyTitle.getStyleClass().add("setting-title");

                                    deafenKeyTitle.setText(resources.getString("settings.voice.deafenKey"));

                                deafenKeyGrid.getChildren().add(deafenKeyTitle);

                                Label deafenKeyDescription = new Label();

                                    deafenKeyDescription.getStyleClass().add("setting-description");

                                    deafenKeyDescription.setText(resources.getString("settings.voice.deafenKey.description"));
                                      GridPane.setColumnSpan(deafenKeyDescription, GridPane.REMAINING);
                                    GridPane.setRowIndex(deafenKeyDescription, 1);

                                deafenKeyGrid.getChildren().add(deafenKeyDescription);

                                TextField voiceDeafenKeyField = new TextField();

                                    this.controller.voiceDeafenKeyField = voiceDeafenKeyField;
                                    voiceDeafenKeyField.setId("voiceDeafenKeyField");
                                    voiceDeafenKeyField.setPrefWidth(80.0);
                                    voiceDeafenKeyField.setPromptText(resources.getString("settings.voice.hotkey.prompt"));
                                      GridPane.setColumnIndex(voiceDeafenKeyField, 1);

                                deafenKeyGrid.getChildren().add(voiceDeafenKeyField);

                            voiceContent.getChildren().add(deafenKeyGrid);

                        voiceScrollPane.setContent(voiceContent);

                    voiceSettingsTab.setContent(voiceScrollPane);

                    // Same rotated header graphic as every other tab. Its label text comes from
                    // settings.voice.title.
                    Group voiceTabGraphic = new Group();

                        VBox voiceTabGraphicBox = new VBox();

                            voiceTabGraphicBox.setPrefWidth(200.0);
                            voiceTabGraphicBox.setRotate(90.0);

                            Label voiceTabLabel = new Label();

                                voiceTabLabel.getStyleClass().add("tab-label");

                                voiceTabLabel.setText(resources.getString("settings.voice.title"));

                            voiceTabGraphicBox.getChildren().add(voiceTabLabel);

                        voiceTabGraphic.getChildren().add(voiceTabGraphicBox);

                    voiceSettingsTab.setGraphic(voiceTabGraphic);

                settingsTabPane.getTabs().add(voiceSettingsTab);

                // Chat tab: a censorship checkbox, then blocks for the renderer toggle, foe
                // hiding, history size, format picker and color mode.
                Tab chatTab = new Tab();

                    ScrollPane chatScrollPane = new ScrollPane();

                        chatScrollPane.setFitToWidth(true);
                        chatScrollPane.setMaxHeight(Double.MAX_VALUE);
                        chatScrollPane.setMaxWidth(Double.MAX_VALUE);

                        VBox chatContent = new VBox();

                            chatContent.getStyleClass().add("view-content");

                            // Unlike most toggles here, this checkbox carries its own translated
                            // text and sits directly in the column, not inside a titled grid.
                            CheckBox censorshipToggle = new CheckBox();

                                this.controller.censorshipToggle = censorshipToggle;
                                censorshipToggle.setId("censorshipToggle");

                                censorshipToggle.setText(resources.getString("settings.chat.censorship"));

                            chatContent.getChildren().add(censorshipToggle);

                            GridPane partyRendererGrid = new GridPane();

                                // No hgap, and column 1 grows with SOMETIMES. Because column 0
                                // grows with ALWAYS, spare width goes to column 0 and the toggle
                                // stays at its preferred width.
                                partyRendererGrid.getStyleClass().add("setting-container");

                                ColumnConstraints partyRendererFirstColumn = new ColumnConstraints();

                                    partyRendererFirstColumn.setHgrow(Priority.ALWAYS);
                                    partyRendererFirstColumn.setMinWidth(10.0);

                                partyRendererGrid.getColumnConstraints().add(partyRendererFirstColumn);

                                ColumnConstraints partyRendererSecondColumn = new ColumnConstraints();

                                    partyRendererSecondColumn.setHgrow(Priority.SOMETIMES);
                                    partyRendererSecondColumn.setMinWidth(10.0);

                                partyRendererGrid.getColumnConstraints().add(partyRendererSecondColumn);

                                RowConstraints partyRendererFirstRow = new RowConstraints();

                                    partyRendererFirstRow.setMinHeight(10.0);
                                    partyRendererFirstRow.setValignment(VPos.TOP);
                                    partyRendererFirstRow.setVgrow(Priority.SOMETIMES);

                                partyRendererGrid.getRowConstraints().add(partyRendererFirstRow);

                                RowConstraints partyRendererSecondRow = new RowConstraints();

                                    partyRendererSecondRow.setMinHeight(10.0);
                                    partyRendererSecondRow.setVgrow(Priority.SOMETIMES);

                                partyRendererGrid.getRowConstraints().add(partyRendererSecondRow);

                                Label partyRendererTitle = new Label();

                                    partyRendererTitle.getStyleClass().add("setting-title");

                                    partyRendererTitle.setText(resources.getString("settings.chat.partyRenderer"));

                                partyRendererGrid.getChildren().add(partyRendererTitle);

                                Label partyRendererDescription = new Label();

                                    partyRendererDescription.getStyleClass().add("setting-description");

                                    partyRendererDescription.setText(resources.getString("settings.chat.partyRenderer.description"));
                                      GridPane.setColumnSpan(partyRendererDescription, GridPane.REMAINING);
                                    GridPane.setHgrow(partyRendererDescription, Priority.ALWAYS);
                                    GridPane.setRowIndex(partyRendererDescription, 1);

                                partyRendererGrid.getChildren().add(partyRendererDescription);

                                // Shows only the box (GRAPHIC_ONLY, no text), with the title in
                                // column 0 as its caption.
                                CheckBox useVirtualChatToggle = new CheckBox();

                                    this.controller.useVirtualChatToggle = useVirtualChatToggle;
                                    useVirtualChatToggle.setId("useVirtualChatToggle");
                                    useVirtualChatToggle.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                                    useVirtualChatToggle.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(useVirtualChatToggle, 1);

                                partyRendererGrid.getChildren().add(useVirtualChatToggle);

                            chatContent.getChildren().add(partyRendererGrid);

                            // Title, description across row 1, and a checkbox at (0,1), the same
                            // shape as the renderer block.
                            GridPane hideFoeGrid = new GridPane();

                                hideFoeGrid.getStyleClass().add("setting-container");

                                ColumnConstraints hideFoeFirstColumn = new ColumnConstraints();

                                    hideFoeFirstColumn.setHgrow(Priority.ALWAYS);
                                    hideFoeFirstColumn.setMinWidth(10.0);

                                hideFoeGrid.getColumnConstraints().add(hideFoeFirstColumn);

                                ColumnConstraints hideFoeSecondColumn = new ColumnConstraints();

                                    hideFoeSecondColumn.setHgrow(Priority.SOMETIMES);
                                    hideFoeSecondColumn.setMinWidth(10.0);

                                hideFoeGrid.getColumnConstraints().add(hideFoeSecondColumn);

                                RowConstraints hideFoeFirstRow = new RowConstraints();

                                    hideFoeFirstRow.setMinHeight(10.0);
                                    hideFoeFirstRow.setValignment(VPos.TOP);
                                    hideFoeFirstRow.setVgrow(Priority.SOMETIMES);

                                hideFoeGrid.getRowConstraints().add(hideFoeFirstRow);

                                RowConstraints hideFoeSecondRow = new RowConstraints();

                                    hideFoeSecondRow.setMinHeight(10.0);
                                    hideFoeSecondRow.setVgrow(Priority.SOMETIMES);

                                hideFoeGrid.getRowConstraints().add(hideFoeSecondRow);

                                Label hideFoeTitle = new Label();

                                    hideFoeTitle.getStyleClass().add("setting-title");

                                    hideFoeTitle.setText(resources.getString("settings.chat.hideFoe"));

                                hideFoeGrid.getChildren().add(hideFoeTitle);

                                Label hideFoeDescription = new Label();

                                    hideFoeDescription.getStyleClass().add("setting-description");

                                    hideFoeDescription.setText(resources.getString("settings.chat.hideFoe.description"));
                                      GridPane.setColumnSpan(hideFoeDescription, GridPane.REMAINING);
                                    GridPane.setRowIndex(hideFoeDescription, 1);

                                hideFoeGrid.getChildren().add(hideFoeDescription);

                                CheckBox hideFoeToggle = new CheckBox();

                                    this.controller.hideFoeToggle = hideFoeToggle;
                                    hideFoeToggle.setId("hideFoeToggle");
                                    hideFoeToggle.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                                    hideFoeToggle.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(hideFoeToggle, 1);

                                hideFoeGrid.getChildren().add(hideFoeToggle);

                            chatContent.getChildren().add(hideFoeGrid);

                            GridPane partyHistoryGrid = new GridPane();

                                partyHistoryGrid.getStyleClass().add("setting-container");

                                ColumnConstraints partyHistoryFirstColumn = new ColumnConstraints();

                                    partyHistoryFirstColumn.setHgrow(Priority.ALWAYS);
                                    partyHistoryFirstColumn.setMinWidth(10.0);

                                partyHistoryGrid.getColumnConstraints().add(partyHistoryFirstColumn);

                                ColumnConstraints partyHistorySecondColumn = new ColumnConstraints();

                                    partyHistorySecondColumn.setHgrow(Priority.SOMETIMES);
                                    partyHistorySecondColumn.setMinWidth(10.0);

                                partyHistoryGrid.getColumnConstraints().add(partyHistorySecondColumn);

                                RowConstraints partyHistoryFirstRow = new RowConstraints();

                                    partyHistoryFirstRow.setMinHeight(10.0);
                                    partyHistoryFirstRow.setValignment(VPos.TOP);
                                    partyHistoryFirstRow.setVgrow(Priority.SOMETIMES);

                                partyHistoryGrid.getRowConstraints().add(partyHistoryFirstRow);

                                RowConstraints partyHistorySecondRow = new RowConstraints();

                                    partyHistorySecondRow.setMinHeight(10.0);
                                    partyHistorySecondRow.setVgrow(Priority.SOMETIMES);

                                partyHistoryGrid.getRowConstraints().add(partyHistorySecondRow);

                                Label partyHistoryTitle = new Label();

                                    partyHistoryTitle.getStyleClass().add("setting-title");

                                    partyHistoryTitle.setText(resources.getString("settings.chat.partyHistory"));

                                partyHistoryGrid.getChildren().add(partyHistoryTitle);

                                Label partyHistoryDescription = new Label();

                                    partyHistoryDescription.getStyleClass().add("setting-description");

                                    partyHistoryDescription.setText(resources.getString("settings.chat.partyHistory.description"));
                                      GridPane.setColumnSpan(partyHistoryDescription, GridPane.REMAINING);
                                    GridPane.setRowIndex(partyHistoryDescription, 1);

                                partyHistoryGrid.getChildren().add(partyHistoryDescription);

                                // A preferred width of 50 sizes the field for a short number.
                                // maxWidth MAX_VALUE would let it stretch, but its column grows
                                // with SOMETIMES while column 0 grows with ALWAYS. So spare width
                                // goes to column 0 and the field stays close to 50.
                                TextField maxMessagesTextField = new TextField();

                                    this.controller.maxMessagesTextField = maxMessagesTextField;
                                    maxMessagesTextField.setId("maxMessagesTextField");
                                    maxMessagesTextField.setMaxWidth(Double.MAX_VALUE);
                                    maxMessagesTextField.setPrefWidth(50.0);
                                      GridPane.setColumnIndex(maxMessagesTextField, 1);

                                partyHistoryGrid.getChildren().add(maxMessagesTextField);

                            chatContent.getChildren().add(partyHistoryGrid);

                            // Only a title and a picker at (0,1). Its second row constraint has no
                            // node in row 1.
                            GridPane partyFormatGrid = new GridPane();

                                partyFormatGrid.getStyleClass().add("setting-container");

                                ColumnConstraints partyFormatFirstColumn = new ColumnConstraints();

                                    partyFormatFirstColumn.setHgrow(Priority.ALWAYS);
                                    partyFormatFirstColumn.setMinWidth(10.0);

                                partyFormatGrid.getColumnConstraints().add(partyFormatFirstColumn);

                                ColumnConstraints partyFormatSecondColumn = new ColumnConstraints();

                                    partyFormatSecondColumn.setHgrow(Priority.SOMETIMES);
                                    partyFormatSecondColumn.setMinWidth(10.0);

                                partyFormatGrid.getColumnConstraints().add(partyFormatSecondColumn);

                                RowConstraints partyFormatFirstRow = new RowConstraints();

                                    partyFormatFirstRow.setMinHeight(10.0);
                                    partyFormatFirstRow.setValignment(VPos.TOP);
                                    partyFormatFirstRow.setVgrow(Priority.SOMETIMES);

                                partyFormatGrid.getRowConstraints().add(partyFormatFirstRow);

                                RowConstraints partyFormatSecondRow = new RowConstraints();

                                    partyFormatSecondRow.setMinHeight(10.0);
                                    partyFormatSecondRow.setVgrow(Priority.SOMETIMES);

                                partyFormatGrid.getRowConstraints().add(partyFormatSecondRow);

                                Label partyFormatTitle = new Label();

                                    partyFormatTitle.getStyleClass().add("setting-title");

                                    partyFormatTitle.setText(resources.getString("settings.chat.partyFormat"));

                                partyFormatGrid.getChildren().add(partyFormatTitle);

                                ComboBox chatComboBox = new ComboBox();

                                    this.controller.chatComboBox = chatComboBox;
                                    chatComboBox.setId("chatComboBox");
                                    chatComboBox.setMaxWidth(Double.MAX_VALUE);
                                    // A ComboBox fires its action whenever its value changes,
                                    // including changes made from code. Setting the value
                                    // programmatically also calls onChatFormatSelected.
                                    chatComboBox.setOnAction(event -> this.controller.onChatFormatSelected());
                                      GridPane.setColumnIndex(chatComboBox, 1);

                                partyFormatGrid.getChildren().add(chatComboBox);

                            chatContent.getChildren().add(partyFormatGrid);

                            GridPane colorsGrid = new GridPane();

                                colorsGrid.getStyleClass().add("setting-container");

                                ColumnConstraints colorsFirstColumn = new ColumnConstraints();

                                    colorsFirstColumn.setHgrow(Priority.ALWAYS);
                                    colorsFirstColumn.setMinWidth(10.0);

                                colorsGrid.getColumnConstraints().add(colorsFirstColumn);

                                RowConstraints colorsFirstRow = new RowConstraints();

                                    colorsFirstRow.setMinHeight(10.0);
                                    colorsFirstRow.setValignment(VPos.TOP);
                                    colorsFirstRow.setVgrow(Priority.SOMETIMES);

                                colorsGrid.getRowConstraints().add(colorsFirstRow);

                                RowConstraints colorsSecondRow = new RowConstraints();

                                    colorsSecondRow.setMinHeight(10.0);
                                    colorsSecondRow.setVgrow(Priority.SOMETIMES);

                                colorsGrid.getRowConstraints().add(colorsSecondRow);

                                Label colorsTitle = new Label();

                                    colorsTitle.getStyleClass().add("setting-title");

                                    colorsTitle.setText(resources.getString("settings.chat.colors"));

                                colorsGrid.getChildren().add(colorsTitle);

                                // Holds the two color-mode radio buttons one above the other, 5
                                // apart. It spans the whole block in row 1.
                                VBox colorModeBox = new VBox();

                                    colorModeBox.setSpacing(5.0);

                                    RadioButton defaultColorsToggle = new RadioButton();

                                        this.controller.defaultColorsToggle = defaultColorsToggle;
                                        defaultColorsToggle.setId("defaultColorsToggle");
                                        defaultColorsToggle.setMnemonicParsing(false);
                                        // Marked selected before it joins the group. When a
                                        // selected toggle is added, the ToggleGroup takes it as
                                        // the group's selected toggle, so the group starts with
                                        // the default mode chosen.
                                        defaultColorsToggle.setSelected(true);

                                        defaultColorsToggle.setText(resources.getString("settings.chat.colorMode.default"));

                                        // Created inside the first radio's block but used by both
                                        // radios. Injecting it gives the controller one place to
                                        // read or change the chosen mode.
                                        ToggleGroup colorModeToggleGroup = new ToggleGroup();

                                            this.controller.colorModeToggleGroup = colorModeToggleGroup;
                                         defaultColorsToggle.setToggleGroup(colorModeToggleGroup);
                                            // Insets take top, right, bottom, left, so this
                                            // indents the radio by 20 on the left only. The second
                                            // radio gets an identical inset.
                                            Insets defaultColorsMargin = new Insets(0.0, 0.0, 0.0, 20.0);

                                        VBox.setMargin(defaultColorsToggle, defaultColorsMargin);

                                    colorModeBox.getChildren().add(defaultColorsToggle);

                                    RadioButton randomColorsToggle = new RadioButton();

                                        this.controller.randomColorsToggle = randomColorsToggle;
                                        randomColorsToggle.setId("randomColorsToggle");
                                        randomColorsToggle.setMnemonicParsing(false);

                                        randomColorsToggle.setText(resources.getString("settings.chat.colorMode.random"));

                                     // Joining the same group makes the two radios exclusive:
                                     // selecting one deselects the other.
                                     randomColorsToggle.setToggleGroup(colorModeToggleGroup);
                                        Insets randomColorsMargin = new Insets(0.0, 0.0, 0.0, 20.0);

                                    VBox.setMargin(randomColorsToggle, randomColorsMargin);

                                    colorModeBox.getChildren().add(randomColorsToggle);

                                    GridPane.setColumnSpan(colorModeBox, GridPane.REMAINING);
                                    GridPane.setRowIndex(colorModeBox, 1);

                                colorsGrid.getChildren().add(colorModeBox);

                            chatContent.getChildren().add(colorsGrid);

                        chatScrollPane.setContent(chatContent);

                    chatTab.setContent(chatScrollPane);

                    Group chatTabGraphic = new Group();

                        VBox chatTabGraphicBox = new VBox();

                            chatTabGraphicBox.setPrefWidth(200.0);
                            chatTabGraphicBox.setRotate(90.0);

                            Label chatTabLabel = new Label();

                                chatTabLabel.getStyleClass().add("tab-label");

                                chatTabLabel.setText(resources.getString("settings.chat"));

                            chatTabGraphicBox.getChildren().add(chatTabLabel);

                        chatTabGraphic.getChildren().add(chatTabGraphicBox);

                    chatTab.setGraphic(chatTabGraphic);

                settingsTabPane.getTabs().add(chatTab);

                // Notifications tab: an enable toggle with a preview button, a toast-position
                // picker, a sound toggle, and a matrix of checkboxes for each event.
                Tab notificationsTab = new Tab();

                    ScrollPane notificationsScrollPane = new ScrollPane();

                        notificationsScrollPane.setFitToWidth(true);
                        notificationsScrollPane.setMaxHeight(Double.MAX_VALUE);
                        notificationsScrollPane.setMaxWidth(Double.MAX_VALUE);

                        VBox notificationsContent = new VBox();

                            notificationsContent.getStyleClass().add("view-content");

                            GridPane enableNotificationsGrid = new GridPane();

                                enableNotificationsGrid.getStyleClass().add("setting-container");

                                ColumnConstraints enableNotificationsFirstColumn = new ColumnConstraints();

                                    enableNotificationsFirstColumn.setHgrow(Priority.ALWAYS);
                                    enableNotificationsFirstColumn.setMinWidth(10.0);

                                enableNotificationsGrid.getColumnConstraints().add(enableNotificationsFirstColumn);

                                ColumnConstraints enableNotificationsSecondColumn = new ColumnConstraints();

                                    // Right alignment pushes the toggle in column 1 against the
                                    // block's right edge when that column is wider than the
                                    // toggle.
                                    enableNotificationsSecondColumn.setHalignment(HPos.RIGHT);
                                    enableNotificationsSecondColumn.setHgrow(Priority.SOMETIMES);
                                    enableNotificationsSecondColumn.setMinWidth(10.0);

                                enableNotificationsGrid.getColumnConstraints().add(enableNotificationsSecondColumn);

                                RowConstraints enableNotificationsFirstRow = new RowConstraints();

                                    enableNotificationsFirstRow.setMinHeight(10.0);
                                    enableNotificationsFirstRow.setValignment(VPos.TOP);
                                    enableNotificationsFirstRow.setVgrow(Priority.SOMETIMES);

                                enableNotificationsGrid.getRowConstraints().add(enableNotificationsFirstRow);

                                RowConstraints enableNotificationsSecondRow = new RowConstraints();

                                    enableNotificationsSecondRow.setMinHeight(10.0);
                                    enableNotificationsSecondRow.setVgrow(Priority.SOMETIMES);

                                enableNotificationsGrid.getRowConstraints().add(enableNotificationsSecondRow);

                                Label enableNotificationsTitle = new Label();

                                    enableNotificationsTitle.setContentDisplay(ContentDisplay.RIGHT);
                                    enableNotificationsTitle.setMaxWidth(Double.MAX_VALUE);
                                    enableNotificationsTitle.getStyleClass().add("setting-title");

                                    enableNotificationsTitle.setText(resources.getString("settings.notifications.enableNotifications"));

                                enableNotificationsGrid.getChildren().add(enableNotificationsTitle);

                                Label enableNotificationsDescription = new Label();

                                    enableNotificationsDescription.getStyleClass().add("setting-description");

                                    enableNotificationsDescription.setText(resources.getString("settings.notifications.enableNotifications.description"));
                                      GridPane.setColumnSpan(enableNotificationsDescription, GridPane.REMAINING);
                                    GridPane.setHgrow(enableNotificationsDescription, Priority.ALWAYS);
                                    GridPane.setRowIndex(enableNotificationsDescription, 1);

                                enableNotificationsGrid.getChildren().add(enableNotificationsDescription);

                                CheckBox enableNotificationsToggle = new CheckBox();

                                    this.controller.enableNotificationsToggle = enableNotificationsToggle;
                                    enableNotificationsToggle.setId("enableNotificationsToggle");
                                    enableNotificationsToggle.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                                    enableNotificationsToggle.setMnemonicParsing(false);
                                    // The only checkbox in this builder created already checked.
                                    enableNotificationsToggle.setSelected(true);
                                      GridPane.setColumnIndex(enableNotificationsToggle, 1);

                                enableNotificationsGrid.getChildren().add(enableNotificationsToggle);

                                // Buttons parse mnemonics by default and this one doesn't turn
                                // that off, so an underscore in its text marks a shortcut letter.
                                // A column span of 2 lets it use both columns of row 2, which has
                                // no row constraint of its own.
                                Button previewInboxNotificationButton = new Button();

                                    previewInboxNotificationButton.setId("previewInboxNotificationButton");

                                    previewInboxNotificationButton.setText(resources.getString("settings.notifications.inboxPreview"));
                                    // Calls the controller's inbox preview handler. The button is
                                    // found by its id only, since it is not injected.
                                    previewInboxNotificationButton.setOnAction(event -> this.controller.onPreviewInboxNotification());
                                      GridPane.setColumnSpan(previewInboxNotificationButton, 2);
                                    GridPane.setRowIndex(previewInboxNotificationButton, 2);

                                enableNotificationsGrid.getChildren().add(previewInboxNotificationButton);

                            notificationsContent.getChildren().add(enableNotificationsGrid);

                            // Both columns grow with SOMETIMES and neither uses ALWAYS, so they
                            // share any spare width. Row 1 holds a 400 by 200 preview of the
                            // screen, with a radio button in each corner.
                            GridPane toastPositionGrid = new GridPane();

                                toastPositionGrid.getStyleClass().add("setting-container");

                                ColumnConstraints toastPositionFirstColumn = new ColumnConstraints();

                                    toastPositionFirstColumn.setHgrow(Priority.SOMETIMES);
                                    toastPositionFirstColumn.setMinWidth(10.0);

                                toastPositionGrid.getColumnConstraints().add(toastPositionFirstColumn);

                                ColumnConstraints toastPositionSecondColumn = new ColumnConstraints();

                                    toastPositionSecondColumn.setHalignment(HPos.RIGHT);
                                    toastPositionSecondColumn.setHgrow(Priority.SOMETIMES);
                                    toastPositionSecondColumn.setMinWidth(10.0);

                                toastPositionGrid.getColumnConstraints().add(toastPositionSecondColumn);

                                RowConstraints toastPositionFirstRow = new RowConstraints();

                                    toastPositionFirstRow.setMinHeight(10.0);
                                    toastPositionFirstRow.setValignment(VPos.TOP);
                                    toastPositionFirstRow.setVgrow(Priority.SOMETIMES);

                                toastPositionGrid.getRowConstraints().add(toastPositionFirstRow);

                                RowConstraints toastPositionSecondRow = new RowConstraints();

                                    toastPositionSecondRow.setMinHeight(10.0);
                                    toastPositionSecondRow.setValignment(VPos.TOP);
                                    toastPositionSecondRow.setVgrow(Priority.SOMETIMES);

                                toastPositionGrid.getRowConstraints().add(toastPositionSecondRow);

                                RowConstraints toastPositionThirdRow = new RowConstraints();

                                    toastPositionThirdRow.setMinHeight(10.0);
                                    toastPositionThirdRow.setValignment(VPos.TOP);
                                    toastPositionThirdRow.setVgrow(Priority.SOMETIMES);

                                toastPositionGrid.getRowConstraints().add(toastPositionThirdRow);

                                Label toastPositionTitle = new Label();

                                    toastPositionTitle.setContentDisplay(ContentDisplay.RIGHT);
                                    toastPositionTitle.setMaxWidth(Double.MAX_VALUE);
                                    toastPositionTitle.getStyleClass().add("setting-title");

                                    toastPositionTitle.setText(resources.getString("settings.notifications.position"));

                                toastPositionGrid.getChildren().add(toastPositionTitle);

                                // NEGATIVE_INFINITY is USE_PREF_SIZE, so the maximum equals the
                                // preferred 400 by 200 and the outer grid can't stretch the
                                // preview. The inline white border with radius 5 draws its
                                // outline.
                                GridPane toastPositionPreviewGrid = new GridPane();

                                    toastPositionPreviewGrid.setHgap(10.0);
                                    toastPositionPreviewGrid.setMaxHeight(Double.NEGATIVE_INFINITY);
                                    toastPositionPreviewGrid.setMaxWidth(Double.NEGATIVE_INFINITY);
                                    toastPositionPreviewGrid.setPrefHeight(200.0);
                                    toastPositionPreviewGrid.setPrefWidth(400.0);
                                    toastPositionPreviewGrid.setStyle("-fx-border-color: white; -fx-border-radius: 5;");
                                    toastPositionPreviewGrid.setVgap(10.0);

                                    // Two SOMETIMES columns and two SOMETIMES rows split the
                                    // preview into four quadrants of equal priority, one for each
                                    // corner radio.
                                    ColumnConstraints toastPreviewFirstColumn = new ColumnConstraints();

                                        toastPreviewFirstColumn.setHgrow(Priority.SOMETIMES);
                                        toastPreviewFirstColumn.setMinWidth(10.0);

                                    toastPositionPreviewGrid.getColumnConstraints().add(toastPreviewFirstColumn);

                                    ColumnConstraints toastPreviewSecondColumn = new ColumnConstraints();

                                        toastPreviewSecondColumn.setHgrow(Priority.SOMETIMES);
                                        toastPreviewSecondColumn.setMinWidth(10.0);

                                    toastPositionPreviewGrid.getColumnConstraints().add(toastPreviewSecondColumn);

                                    RowConstraints toastPreviewFirstRow = new RowConstraints();

                                        toastPreviewFirstRow.setMinHeight(10.0);
                                        toastPreviewFirstRow.setVgrow(Priority.SOMETIMES);

                                    toastPositionPreviewGrid.getRowConstraints().add(toastPreviewFirstRow);

                                    RowConstraints toastPreviewSecondRow = new RowConstraints();

                                        toastPreviewSecondRow.setMinHeight(10.0);
                                        toastPreviewSecondRow.setVgrow(Priority.SOMETIMES);

                                    toastPositionPreviewGrid.getRowConstraints().add(toastPreviewSecondRow);

                                    // The corner radios have no text and a graphic-text gap of 0,
                                    // so only the round button shows. LEFT and TOP alignment push
                                    // this one into its cell's corner.
                                    RadioButton topLeftToastButton = new RadioButton();

                                        this.controller.topLeftToastButton = topLeftToastButton;
                                        topLeftToastButton.setId("topLeftToastButton");
                                        topLeftToastButton.setGraphicTextGap(0.0);

                                        // Declared here but joined by all four corner radios. None
                                        // of them is preselected, so the builder leaves the group
                                        // with nothing selected.
                                        ToggleGroup toastPositionToggleGroup = new ToggleGroup();

                                            this.controller.toastPositionToggleGroup = toastPositionToggleGroup;
                                         topLeftToastButton.setToggleGroup(toastPositionToggleGroup);

                                        GridPane.setHalignment(topLeftToastButton, HPos.LEFT);
                                        GridPane.setValignment(topLeftToastButton, VPos.TOP);
                                            // A top inset of 7 and a left inset of 7 keep this
                                            // radio 7 away from the preview border. Each corner
                                            // uses 7 on its two outer sides; bottom-right, for
                                            // example, uses right 7 and bottom 7.
                                            Insets topLeftToastMargin = new Insets(7.0, 0.0, 0.0, 7.0);

                                        GridPane.setMargin(topLeftToastButton, topLeftToastMargin);

                                    toastPositionPreviewGrid.getChildren().add(topLeftToastButton);

                                    RadioButton topRightToastButton = new RadioButton();

                                        this.controller.topRightToastButton = topRightToastButton;
                                        topRightToastButton.setId("topRightToastButton");
                                        topRightToastButton.setGraphicTextGap(0.0);
                                     topRightToastButton.setToggleGroup(toastPositionToggleGroup);
                                      // Column 1 of row 0 with RIGHT and TOP alignment puts this
                                      // radio in the top-right corner of the preview.
                                      GridPane.setColumnIndex(topRightToastButton, 1);

                                        GridPane.setHalignment(topRightToastButton, HPos.RIGHT);
                                        GridPane.setValignment(topRightToastButton, VPos.TOP);
                                            Insets topRightToastMargin = new Insets(7.0, 7.0, 0.0, 0.0);

                                        GridPane.setMargin(topRightToastButton, topRightToastMargin);

                                    toastPositionPreviewGrid.getChildren().add(topRightToastButton);

                                    RadioButton bottomLeftToastButton = new RadioButton();

                                        this.controller.bottomLeftToastButton = bottomLeftToastButton;
                                        bottomLeftToastButton.setId("bottomLeftToastButton");
                                        bottomLeftToastButton.setGraphicTextGap(0.0);
                                     bottomLeftToastButton.setToggleGroup(toastPositionToggleGroup);

                                        GridPane.setHalignment(bottomLeftToastButton, HPos.LEFT);
                                        // Row 1 with BOTTOM alignment drops this radio to the
                                        // lower-left corner, mirroring the top-left one.
                                        GridPane.setRowIndex(bottomLeftToastButton, 1);
                                        GridPane.setValignment(bottomLeftToastButton, VPos.BOTTOM);
                                            Insets bottomLeftToastMargin = new Insets(0.0, 0.0, 7.0, 7.0);

                                        GridPane.setMargin(bottomLeftToastButton, bottomLeftToastMargin);

                                    toastPositionPreviewGrid.getChildren().add(bottomLeftToastButton);

                                    RadioButton bottomRightToastButton = new RadioButton();

                                        this.controller.bottomRightToastButton = bottomRightToastButton;
                                        bottomRightToastButton.setId("bottomRightToastButton");
                                        bottomRightToastButton.setGraphicTextGap(0.0);
                                     bottomRightToastButton.setToggleGroup(toastPositionToggleGroup);
                                      GridPane.setColumnIndex(bottomRightToastButton, 1);

                                        GridPane.setHalignment(bottomRightToastButton, HPos.RIGHT);
                                        // Row 1, column 1 with RIGHT and BOTTOM alignment places
                                        // the last radio in the lower-right corner.
                                        GridPane.setRowIndex(bottomRightToastButton, 1);
                                        GridPane.setValignment(bottomRightToastButton, VPos.BOTTOM);
                                            Insets bottomRightToastMargin = new Insets(0.0, 7.0, 7.0, 0.0);

                                        GridPane.setMargin(bottomRightToastButton, bottomRightToastMargin);

                                    toastPositionPreviewGrid.getChildren().add(bottomRightToastButton);

                                    // With its maximum sizes at USE_PREF_SIZE the box doesn't
                                    // stretch over its full span, so the centering below leaves it
                                    // in the middle of the preview.
                                    VBox toastScreenBox = new VBox();

                                        toastScreenBox.setMaxHeight(Double.NEGATIVE_INFINITY);
                                        toastScreenBox.setMaxWidth(Double.NEGATIVE_INFINITY);
                                        toastScreenBox.setSpacing(10.0);

                                        // Fills the box width. The box is held at its preferred
                                        // width, which a VBox takes from its widest child, here
                                        // either the combo box or the button.
                                        ComboBox toastScreenComboBox = new ComboBox();

                                            this.controller.toastScreenComboBox = toastScreenComboBox;
                                            toastScreenComboBox.setId("toastScreenComboBox");
                                            toastScreenComboBox.setMaxWidth(Double.MAX_VALUE);

                                        toastScreenBox.getChildren().add(toastScreenComboBox);

                                        Button toastPreviewButton = new Button();

                                            toastPreviewButton.setMaxWidth(Double.MAX_VALUE);
                                            toastPreviewButton.setMnemonicParsing(false);

                                            toastPreviewButton.setText(resources.getString("settings.notifications.toastPreview"));
                                            // Calls the controller's preview handler. The button
                                            // is not injected and has a max width of MAX_VALUE, so
                                            // it matches the combo box's width.
                                            toastPreviewButton.setOnAction(event -> this.controller.onPreviewToastButtonClicked());

                                        toastScreenBox.getChildren().add(toastPreviewButton);
                                         GridPane.setColumnSpan(toastScreenBox, GridPane.REMAINING);
                                        GridPane.setHalignment(toastScreenBox, HPos.CENTER);
                                        GridPane.setRowSpan(toastScreenBox, GridPane.REMAINING);
                                        GridPane.setValignment(toastScreenBox, VPos.CENTER);

                                    toastPositionPreviewGrid.getChildren().add(toastScreenBox);
                                     // The preview spans both outer columns and is centered
                                     // horizontally. A top margin of 10 separates it from the
                                     // title above.
                                     GridPane.setColumnSpan(toastPositionPreviewGrid, GridPane.REMAINING);
                                    GridPane.setHalignment(toastPositionPreviewGrid, HPos.CENTER);
                                    GridPane.setRowIndex(toastPositionPreviewGrid, 1);
                                        Insets toastPositionPreviewMargin = new Insets(10.0, 0.0, 0.0, 0.0);

                                GridPane.setMargin(toastPositionPreviewGrid, toastPositionPreviewMargin);

                                toastPositionGrid.getChildren().add(toastPositionPreviewGrid);

                            notificationsContent.getChildren().add(toastPositionGrid);

                            // Title, description across row 1, and a sound toggle at (0,1). Column
                            // 0 takes all spare width.
                            GridPane soundsGrid = new GridPane();

                                soundsGrid.getStyleClass().add("setting-container");

                                ColumnConstraints soundsFirstColumn = new ColumnConstraints();

                                    soundsFirstColumn.setHgrow(Priority.ALWAYS);
                                    soundsFirstColumn.setMinWidth(10.0);

                                soundsGrid.getColumnConstraints().add(soundsFirstColumn);

                                ColumnConstraints soundsSecondColumn = new ColumnConstraints();

                                    soundsSecondColumn.setHgrow(Priority.SOMETIMES);
                                    soundsSecondColumn.setMinWidth(10.0);

                                soundsGrid.getColumnConstraints().add(soundsSecondColumn);

                                RowConstraints soundsFirstRow = new RowConstraints();

                                    soundsFirstRow.setMinHeight(10.0);
                                    soundsFirstRow.setValignment(VPos.TOP);
                                    soundsFirstRow.setVgrow(Priority.SOMETIMES);

                                soundsGrid.getRowConstraints().add(soundsFirstRow);

                                RowConstraints soundsSecondRow = new RowConstraints();

                                    soundsSecondRow.setMinHeight(10.0);
                                    soundsSecondRow.setVgrow(Priority.SOMETIMES);

                                soundsGrid.getRowConstraints().add(soundsSecondRow);

                                Label enableSoundsTitle = new Label();

                                    enableSoundsTitle.setContentDisplay(ContentDisplay.RIGHT);
                                    enableSoundsTitle.setMaxWidth(Double.MAX_VALUE);
                                    enableSoundsTitle.getStyleClass().add("setting-title");

                                    enableSoundsTitle.setText(resources.getString("settings.sounds.enable"));

                                soundsGrid.getChildren().add(enableSoundsTitle);

                                Label enableSoundsDescription = new Label();

                                    enableSoundsDescription.getStyleClass().add("setting-description");

                                    enableSoundsDescription.setText(resources.getString("settings.sounds.enable.description"));
                                      GridPane.setColumnSpan(enableSoundsDescription, GridPane.REMAINING);
                                    GridPane.setHgrow(enableSoundsDescription, Priority.ALWAYS);
                                    GridPane.setRowIndex(enableSoundsDescription, 1);

                                soundsGrid.getChildren().add(enableSoundsDescription);

                                CheckBox enableSoundsToggle = new CheckBox();

                                    this.controller.enableSoundsToggle = enableSoundsToggle;
                                    enableSoundsToggle.setId("enableSoundsToggle");
                                    enableSoundsToggle.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                                    enableSoundsToggle.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(enableSoundsToggle, 1);

                                soundsGrid.getChildren().add(enableSoundsToggle);

                            notificationsContent.getChildren().add(soundsGrid);

                            // A matrix. Row 0 holds two column headers. Rows 1 to 7 hold an event
                            // title in column 0, its show-toast checkbox in column 1 and its
                            // play-sound checkbox in column 2. Rows 5 and 7 have only a column 1
                            // box. The eight row constraints cover rows 0 to 7.
                            GridPane friendNotificationsGrid = new GridPane();

                                friendNotificationsGrid.setHgap(10.0);
                                friendNotificationsGrid.getStyleClass().add("setting-container");

                                ColumnConstraints friendNotificationsFirstColumn = new ColumnConstraints();

                                    friendNotificationsFirstColumn.setHgrow(Priority.SOMETIMES);
                                    friendNotificationsFirstColumn.setMinWidth(10.0);

                                friendNotificationsGrid.getColumnConstraints().add(friendNotificationsFirstColumn);

                                ColumnConstraints friendNotificationsSecondColumn = new ColumnConstraints();

                                    friendNotificationsSecondColumn.setHgrow(Priority.SOMETIMES);
                                    friendNotificationsSecondColumn.setMinWidth(10.0);

                                friendNotificationsGrid.getColumnConstraints().add(friendNotificationsSecondColumn);

                                ColumnConstraints friendNotificationsThirdColumn = new ColumnConstraints();

                                    friendNotificationsThirdColumn.setHgrow(Priority.SOMETIMES);
                                    friendNotificationsThirdColumn.setMinWidth(10.0);

                                friendNotificationsGrid.getColumnConstraints().add(friendNotificationsThirdColumn);

                                RowConstraints friendNotificationsFirstRow = new RowConstraints();

                                    friendNotificationsFirstRow.setMinHeight(10.0);
                                    friendNotificationsFirstRow.setVgrow(Priority.SOMETIMES);

                                friendNotificationsGrid.getRowConstraints().add(friendNotificationsFirstRow);

                                RowConstraints friendNotificationsSecondRow = new RowConstraints();

                                    friendNotificationsSecondRow.setMinHeight(10.0);
                                    friendNotificationsSecondRow.setVgrow(Priority.SOMETIMES);

                                friendNotificationsGrid.getRowConstraints().add(friendNotificationsSecondRow);

                                RowConstraints friendNotificationsThirdRow = new RowConstraints();

                                    friendNotificationsThirdRow.setMinHeight(10.0);
                                    friendNotificationsThirdRow.setVgrow(Priority.SOMETIMES);

                                friendNotificationsGrid.getRowConstraints().add(friendNotificationsThirdRow);

                                RowConstraints friendNotificationsFourthRow = new RowConstraints();

                                    friendNotificationsFourthRow.setMinHeight(10.0);
                                    friendNotificationsFourthRow.setVgrow(Priority.SOMETIMES);

                                friendNotificationsGrid.getRowConstraints().add(friendNotificationsFourthRow);

                                RowConstraints friendNotificationsFifthRow = new RowConstraints();

                                    friendNotificationsFifthRow.setMinHeight(10.0);
                                    friendNotificationsFifthRow.setVgrow(Priority.SOMETIMES);

                                friendNotificationsGrid.getRowConstraints().add(friendNotificationsFifthRow);

                                RowConstraints friendNotificationsSixthRow = new RowConstraints();

                                    friendNotificationsSixthRow.setMinHeight(10.0);
                                    friendNotificationsSixthRow.setVgrow(Priority.SOMETIMES);

                                friendNotificationsGrid.getRowConstraints().add(friendNotificationsSixthRow);

                                RowConstraints friendNotificationsSeventhRow = new RowConstraints();

                                    friendNotificationsSeventhRow.setMinHeight(10.0);
                                    friendNotificationsSeventhRow.setVgrow(Priority.SOMETIMES);

                                friendNotificationsGrid.getRowConstraints().add(friendNotificationsSeventhRow);

                                RowConstraints friendNotificationsEighthRow = new RowConstraints();

                                    friendNotificationsEighthRow.setMinHeight(10.0);
                                    friendNotificationsEighthRow.setVgrow(Priority.SOMETIMES);

                                friendNotificationsGrid.getRowConstraints().add(friendNotificationsEighthRow);

                                // Both headers use the description style and are centered in their
                                // columns, so they sit above the checkboxes, which are centered
                                // the same way.
                                Label displayNotificationHeader = new Label();

                                    displayNotificationHeader.getStyleClass().add("setting-description");

                                    displayNotificationHeader.setText(resources.getString("settings.notifications.displayNotification"));
                                      GridPane.setColumnIndex(displayNotificationHeader, 1);
                                    GridPane.setHalignment(displayNotificationHeader, HPos.CENTER);

                                friendNotificationsGrid.getChildren().add(displayNotificationHeader);

                                Label playSoundHeader = new Label();

                                    playSoundHeader.getStyleClass().add("setting-description");

                                    playSoundHeader.setText(resources.getString("settings.notifications.playSound"));
                                      GridPane.setColumnIndex(playSoundHeader, 2);
                                    GridPane.setHalignment(playSoundHeader, HPos.CENTER);

                                friendNotificationsGrid.getChildren().add(playSoundHeader);

                                // Checkboxes are not always added in column order: in rows 2 and 3
                                // the sound box is added first. Placement comes from the indices,
                                // but focus traversal follows this child order.
                                CheckBox displayFriendOnlineToastCheckBox = new CheckBox();

                                    this.controller.displayFriendOnlineToastCheckBox = displayFriendOnlineToastCheckBox;
                                    displayFriendOnlineToastCheckBox.setId("displayFriendOnlineToastCheckBox");
                                    displayFriendOnlineToastCheckBox.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(displayFriendOnlineToastCheckBox, 1);
                                    GridPane.setHalignment(displayFriendOnlineToastCheckBox, HPos.CENTER);
                                    GridPane.setRowIndex(displayFriendOnlineToastCheckBox, 1);
                                    GridPane.setValignment(displayFriendOnlineToastCheckBox, VPos.CENTER);

                                friendNotificationsGrid.getChildren().add(displayFriendOnlineToastCheckBox);

                                CheckBox playFriendOnlineSoundCheckBox = new CheckBox();

                                    this.controller.playFriendOnlineSoundCheckBox = playFriendOnlineSoundCheckBox;
                                    playFriendOnlineSoundCheckBox.setId("playFriendOnlineSoundCheckBox");

                                    // Created disabled. The user can't change it, though code can
                                    // still set whether it is selected.
                                    playFriendOnlineSoundCheckBox.setDisable(true);
                                    playFriendOnlineSoundCheckBox.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(playFriendOnlineSoundCheckBox, 2);
                                    GridPane.setHalignment(playFriendOnlineSoundCheckBox, HPos.CENTER);
                                    GridPane.setRowIndex(playFriendOnlineSoundCheckBox, 1);
                                    GridPane.setValignment(playFriendOnlineSoundCheckBox, VPos.CENTER);

                                friendNotificationsGrid.getChildren().add(playFriendOnlineSoundCheckBox);

                                Label friendOnlineTitle = new Label();

                                    friendOnlineTitle.getStyleClass().add("setting-title");

                                    friendOnlineTitle.setText(resources.getString("settings.notifications.friendOnline"));
                                      GridPane.setRowIndex(friendOnlineTitle, 1);

                                friendNotificationsGrid.getChildren().add(friendOnlineTitle);

                                Label friendOfflineTitle = new Label();

                                    friendOfflineTitle.getStyleClass().add("setting-title");

                                    friendOfflineTitle.setText(resources.getString("settings.notifications.friendOffline"));
                                      GridPane.setRowIndex(friendOfflineTitle, 2);

                                friendNotificationsGrid.getChildren().add(friendOfflineTitle);

                                CheckBox playFriendOfflineSoundCheckBox = new CheckBox();

                                    this.controller.playFriendOfflineSoundCheckBox = playFriendOfflineSoundCheckBox;
                                    playFriendOfflineSoundCheckBox.setId("playFriendOfflineSoundCheckBox");

                                    // Also created disabled, so both sound options for the online
                                    // and offline events start out unchangeable by the user.
                                    playFriendOfflineSoundCheckBox.setDisable(true);
                                    playFriendOfflineSoundCheckBox.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(playFriendOfflineSoundCheckBox, 2);
                                    GridPane.setHalignment(playFriendOfflineSoundCheckBox, HPos.CENTER);
                                    GridPane.setRowIndex(playFriendOfflineSoundCheckBox, 2);
                                    GridPane.setValignment(playFriendOfflineSoundCheckBox, VPos.CENTER);

                                friendNotificationsGrid.getChildren().add(playFriendOfflineSoundCheckBox);

                                CheckBox displayFriendOfflineToastCheckBox = new CheckBox();

                                    this.controller.displayFriendOfflineToastCheckBox = displayFriendOfflineToastCheckBox;
                                    displayFriendOfflineToastCheckBox.setId("displayFriendOfflineToastCheckBox");
                                    displayFriendOfflineToastCheckBox.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(displayFriendOfflineToastCheckBox, 1);
                                    GridPane.setHalignment(displayFriendOfflineToastCheckBox, HPos.CENTER);
                                    GridPane.setRowIndex(displayFriendOfflineToastCheckBox, 2);
                                    GridPane.setValignment(displayFriendOfflineToastCheckBox, VPos.CENTER);

                                friendNotificationsGrid.getChildren().add(displayFriendOfflineToastCheckBox);

                                Label friendJoinsGameTitle = new Label();

                                    friendJoinsGameTitle.getStyleClass().add("setting-title");

                                    friendJoinsGameTitle.setText(resources.getString("settings.notifications.friendJoinsGame"));
                                      GridPane.setRowIndex(friendJoinsGameTitle, 3);

                                friendNotificationsGrid.getChildren().add(friendJoinsGameTitle);

                                CheckBox playFriendJoinsGameSoundCheckBox = new CheckBox();

                                    this.controller.playFriendJoinsGameSoundCheckBox = playFriendJoinsGameSoundCheckBox;
                                    playFriendJoinsGameSoundCheckBox.setId("playFriendJoinsGameSoundCheckBox");
                                    playFriendJoinsGameSoundCheckBox.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(playFriendJoinsGameSoundCheckBox, 2);
                                    GridPane.setHalignment(playFriendJoinsGameSoundCheckBox, HPos.CENTER);
                                    GridPane.setRowIndex(playFriendJoinsGameSoundCheckBox, 3);
                                    GridPane.setValignment(playFriendJoinsGameSoundCheckBox, VPos.CENTER);

                                friendNotificationsGrid.getChildren().add(playFriendJoinsGameSoundCheckBox);

                                CheckBox displayFriendJoinsGameToastCheckBox = new CheckBox();

                                    this.controller.displayFriendJoinsGameToastCheckBox = displayFriendJoinsGameToastCheckBox;
                                    displayFriendJoinsGameToastCheckBox.setId("displayFriendJoinsGameToastCheckBox");
                                    displayFriendJoinsGameToastCheckBox.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(displayFriendJoinsGameToastCheckBox, 1);
                                    GridPane.setHalignment(displayFriendJoinsGameToastCheckBox, HPos.CENTER);
                                    GridPane.setRowIndex(displayFriendJoinsGameToastCheckBox, 3);
                                    GridPane.setValignment(displayFriendJoinsGameToastCheckBox, VPos.CENTER);

                                friendNotificationsGrid.getChildren().add(displayFriendJoinsGameToastCheckBox);

                                Label friendPlaysGameTitle = new Label();

                                    friendPlaysGameTitle.getStyleClass().add("setting-title");

                                    friendPlaysGameTitle.setText(resources.getString("settings.notifications.friendPlaysGame"));
                                      GridPane.setRowIndex(friendPlaysGameTitle, 4);

                                friendNotificationsGrid.getChildren().add(friendPlaysGameTitle);

                                CheckBox displayFriendPlaysGameToastCheckBox = new CheckBox();

                                    this.controller.displayFriendPlaysGameToastCheckBox = displayFriendPlaysGameToastCheckBox;

                                    // Disabled at creation, the only box in the toast column that
                                    // is. Calling setDisable before setId makes no difference to
                                    // the result.
                                    displayFriendPlaysGameToastCheckBox.setDisable(true);
                                    displayFriendPlaysGameToastCheckBox.setId("displayFriendPlaysGameToastCheckBox");
                                    displayFriendPlaysGameToastCheckBox.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(displayFriendPlaysGameToastCheckBox, 1);
                                    GridPane.setHalignment(displayFriendPlaysGameToastCheckBox, HPos.CENTER);
                                    GridPane.setRowIndex(displayFriendPlaysGameToastCheckBox, 4);
                                    GridPane.setValignment(displayFriendPlaysGameToastCheckBox, VPos.CENTER);

                                friendNotificationsGrid.getChildren().add(displayFriendPlaysGameToastCheckBox);

                                CheckBox playFriendPlaysGameSoundCheckBox = new CheckBox();

                                    this.controller.playFriendPlaysGameSoundCheckBox = playFriendPlaysGameSoundCheckBox;
                                    playFriendPlaysGameSoundCheckBox.setId("playFriendPlaysGameSoundCheckBox");
                                    playFriendPlaysGameSoundCheckBox.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(playFriendPlaysGameSoundCheckBox, 2);
                                    GridPane.setHalignment(playFriendPlaysGameSoundCheckBox, HPos.CENTER);
                                    GridPane.setRowIndex(playFriendPlaysGameSoundCheckBox, 4);
                                    GridPane.setValignment(playFriendPlaysGameSoundCheckBox, VPos.CENTER);

                                friendNotificationsGrid.getChildren().add(playFriendPlaysGameSoundCheckBox);

                                Label streamTitle = new Label();

                                    streamTitle.getStyleClass().add("setting-title");

                                    streamTitle.setText(resources.getString("settings.notifications.stream"));
                                      GridPane.setRowIndex(streamTitle, 5);

                                friendNotificationsGrid.getChildren().add(streamTitle);

                                // The stream event has only a toast box, in column 1. Cell (5,2)
                                // stays empty.
                                CheckBox displayStreamToastCheckBox = new CheckBox();

                                    this.controller.displayStreamToastCheckBox = displayStreamToastCheckBox;
                                    displayStreamToastCheckBox.setId("displayStreamToastCheckBox");
                                    displayStreamToastCheckBox.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(displayStreamToastCheckBox, 1);
                                    GridPane.setHalignment(displayStreamToastCheckBox, HPos.CENTER);
                                    GridPane.setRowIndex(displayStreamToastCheckBox, 5);
                                    GridPane.setValignment(displayStreamToastCheckBox, VPos.CENTER);

                                friendNotificationsGrid.getChildren().add(displayStreamToastCheckBox);

                                Label pmReceivedTitle = new Label();

                                    pmReceivedTitle.getStyleClass().add("setting-title");

                                    pmReceivedTitle.setText(resources.getString("settings.notifications.pmReceived"));
                                      GridPane.setRowIndex(pmReceivedTitle, 6);

                                friendNotificationsGrid.getChildren().add(pmReceivedTitle);

                                CheckBox displayPmReceivedToastCheckBox = new CheckBox();

                                    this.controller.displayPmReceivedToastCheckBox = displayPmReceivedToastCheckBox;
                                    displayPmReceivedToastCheckBox.setId("displayPmReceivedToastCheckBox");
                                    displayPmReceivedToastCheckBox.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(displayPmReceivedToastCheckBox, 1);
                                    GridPane.setHalignment(displayPmReceivedToastCheckBox, HPos.CENTER);
                                    GridPane.setRowIndex(displayPmReceivedToastCheckBox, 6);
                                    GridPane.setValignment(displayPmReceivedToastCheckBox, VPos.CENTER);

                                friendNotificationsGrid.getChildren().add(displayPmReceivedToastCheckBox);

                                // Row 6 has boxes in both columns, so received messages can show a
                                // toast and play a sound independently.
                                CheckBox playPmReceivedSoundCheckBox = new CheckBox();

                                    this.controller.playPmReceivedSoundCheckBox = playPmReceivedSoundCheckBox;
                                    playPmReceivedSoundCheckBox.setId("playPmReceivedSoundCheckBox");
                                    playPmReceivedSoundCheckBox.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(playPmReceivedSoundCheckBox, 2);
                                    GridPane.setHalignment(playPmReceivedSoundCheckBox, HPos.CENTER);
                                    GridPane.setRowIndex(playPmReceivedSoundCheckBox, 6);
                                    GridPane.setValignment(playPmReceivedSoundCheckBox, VPos.CENTER);

                                friendNotificationsGrid.getChildren().add(playPmReceivedSoundCheckBox);

                                Label afterGameReviewTitle = new Label();

                                    afterGameReviewTitle.getStyleClass().add("setting-title");

                                    afterGameReviewTitle.setText(resources.getString("settings.notifications.afterGameReview"));
                                      GridPane.setRowIndex(afterGameReviewTitle, 7);

                                friendNotificationsGrid.getChildren().add(afterGameReviewTitle);

                                // Last row of the matrix, with a box in the toast column only.
                                CheckBox afterGameReviewCheckBox = new CheckBox();

                                    this.controller.afterGameReviewCheckBox = afterGameReviewCheckBox;
                                    afterGameReviewCheckBox.setId("afterGameReviewCheckBox");
                                    afterGameReviewCheckBox.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(afterGameReviewCheckBox, 1);
                                    GridPane.setHalignment(afterGameReviewCheckBox, HPos.CENTER);
                                    GridPane.setRowIndex(afterGameReviewCheckBox, 7);
                                    GridPane.setValignment(afterGameReviewCheckBox, VPos.CENTER);

                                friendNotificationsGrid.getChildren().add(afterGameReviewCheckBox);

                            notificationsContent.getChildren().add(friendNotificationsGrid);

                        notificationsScrollPane.setContent(notificationsContent);

                    notificationsTab.setContent(notificationsScrollPane);

                    Group notificationsTabGraphic = new Group();

                        VBox notificationsTabGraphicBox = new VBox();

                            notificationsTabGraphicBox.setPrefWidth(200.0);
                            notificationsTabGraphicBox.setRotate(90.0);

                            Label notificationsTabLabel = new Label();

                                notificationsTabLabel.getStyleClass().add("tab-label");

                                notificationsTabLabel.setText(resources.getString("settings.notifications"));

                            notificationsTabGraphicBox.getChildren().add(notificationsTabLabel);

                        notificationsTabGraphic.getChildren().add(notificationsTabGraphicBox);

                    notificationsTab.setGraphic(notificationsTabGraphic);

                settingsTabPane.getTabs().add(notificationsTab);

                // Account tab. Its column holds a single block with a button that calls the
                // controller's openWebsite.
                Tab accountTab = new Tab();

                    ScrollPane accountScrollPane = new ScrollPane();

                        accountScrollPane.setFitToWidth(true);
                        accountScrollPane.setMaxHeight(Double.MAX_VALUE);
                        accountScrollPane.setMaxWidth(Double.MAX_VALUE);

                        VBox accountContent = new VBox();

                            accountContent.getStyleClass().add("view-content");

                            // One column and two rows: the title, and below it a button that fills
                            // the column.
                            GridPane goWebsiteGrid = new GridPane();

                                goWebsiteGrid.getStyleClass().add("setting-container");

                                ColumnConstraints goWebsiteFirstColumn = new ColumnConstraints();

                                    goWebsiteFirstColumn.setHgrow(Priority.ALWAYS);
                                    goWebsiteFirstColumn.setMinWidth(10.0);

                                goWebsiteGrid.getColumnConstraints().add(goWebsiteFirstColumn);

                                RowConstraints goWebsiteFirstRow = new RowConstraints();

                                    goWebsiteFirstRow.setMinHeight(10.0);
                                    goWebsiteFirstRow.setValignment(VPos.TOP);
                                    goWebsiteFirstRow.setVgrow(Priority.SOMETIMES);

                                goWebsiteGrid.getRowConstraints().add(goWebsiteFirstRow);

                                RowConstraints goWebsiteSecondRow = new RowConstraints();

                                    goWebsiteSecondRow.setMinHeight(10.0);
                                    goWebsiteSecondRow.setVgrow(Priority.SOMETIMES);

                                goWebsiteGrid.getRowConstraints().add(goWebsiteSecondRow);

                                Label goWebsiteTitle = new Label();

                                    goWebsiteTitle.setContentDisplay(ContentDisplay.RIGHT);
                                    goWebsiteTitle.setMaxWidth(Double.MAX_VALUE);
                                    goWebsiteTitle.getStyleClass().add("setting-title");

                                    goWebsiteTitle.setText(resources.getString("settings.account.goWebsite"));

                                goWebsiteGrid.getChildren().add(goWebsiteTitle);

                                Button goWebsiteButton = new Button();

                                    // maxWidth MAX_VALUE lets the grid stretch the button across
                                    // the column. A minWidth of 0 lets it shrink below its text
                                    // width, in which case the label is cut short with an
                                    // ellipsis.
                                    goWebsiteButton.setMaxWidth(Double.MAX_VALUE);
                                    goWebsiteButton.setMinWidth(0.0);

                                    goWebsiteButton.setText(resources.getString("settings.account.goWebsiteButton"));
                                    goWebsiteButton.setOnAction(event -> this.controller.openWebsite());
                                      GridPane.setRowIndex(goWebsiteButton, 1);

                                goWebsiteGrid.getChildren().add(goWebsiteButton);

                            accountContent.getChildren().add(goWebsiteGrid);

                        accountScrollPane.setContent(accountContent);

                    accountTab.setContent(accountScrollPane);

                    Group accountTabGraphic = new Group();

                        VBox accountTabGraphicBox = new VBox();

                            accountTabGraphicBox.setPrefWidth(200.0);
                            accountTabGraphicBox.setRotate(90.0);

                            Label accountTabLabel = new Label();

                                accountTabLabel.getStyleClass().add("tab-label");

                                accountTabLabel.setText(resources.getString("settings.account"));

                            accountTabGraphicBox.getChildren().add(accountTabLabel);

                        accountTabGraphic.getChildren().add(accountTabGraphicBox);

                    accountTab.setGraphic(accountTabGraphic);

                settingsTabPane.getTabs().add(accountTab);

                // Language tab: a help hint, then pickers for the game language and the client
                // language.
                Tab languageTab = new Tab();

                    ScrollPane languageScrollPane = new ScrollPane();

                        languageScrollPane.setFitToWidth(true);
                        // NEVER hides the horizontal scrollbar completely, even if content is
                        // wider than the viewport. The other tabs keep the default policy.
                        languageScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
                        languageScrollPane.setMaxHeight(Double.MAX_VALUE);
                        languageScrollPane.setMaxWidth(Double.MAX_VALUE);

                        VBox languageContent = new VBox();

                            // A spacing of 5 separates the hint from the setting blocks. The other
                            // content columns set no spacing.
                            languageContent.setSpacing(5.0);
                            languageContent.getStyleClass().add("view-content");

                            // Styled as a "hint" instead of a setting container. The text in row 0
                            // wraps at the column width, and the button in row 1 is right-aligned.
                            // Row 1 prefers a height of 30, and a vgap of 10 separates the rows.
                            GridPane helpUsGrid = new GridPane();

                                helpUsGrid.getStyleClass().add("hint");
                                helpUsGrid.setVgap(10.0);

                                ColumnConstraints helpUsFirstColumn = new ColumnConstraints();

                                    helpUsFirstColumn.setHgrow(Priority.SOMETIMES);
                                    helpUsFirstColumn.setMinWidth(10.0);

                                helpUsGrid.getColumnConstraints().add(helpUsFirstColumn);

                                RowConstraints helpUsFirstRow = new RowConstraints();

                                    helpUsFirstRow.setMinHeight(10.0);
                                    helpUsFirstRow.setVgrow(Priority.SOMETIMES);

                                helpUsGrid.getRowConstraints().add(helpUsFirstRow);

                                RowConstraints helpUsSecondRow = new RowConstraints();

                                    helpUsSecondRow.setMinHeight(10.0);
                                    helpUsSecondRow.setPrefHeight(30.0);
                                    helpUsSecondRow.setVgrow(Priority.SOMETIMES);

                                helpUsGrid.getRowConstraints().add(helpUsSecondRow);

                                Label helpUsText = new Label();

                                    helpUsText.setMaxHeight(Double.MAX_VALUE);
                                    helpUsText.setMaxWidth(Double.MAX_VALUE);

                                    helpUsText.setText(resources.getString("settings.language.helpUs.text"));
                                    // Wrapping lets the long hint break across lines. Its
                                    // MAX_VALUE max sizes let the grid give it the whole cell.
                                    helpUsText.setWrapText(true);

                                helpUsGrid.getChildren().add(helpUsText);

                                Button helpUsButton = new Button();

                                    helpUsButton.setText(resources.getString("settings.language.helpUs.button"));
                                    // Calls the controller's help handler. The button is neither
                                    // injected nor given an id.
                                    helpUsButton.setOnAction(event -> this.controller.onHelpUsButtonClicked());
                                     GridPane.setHalignment(helpUsButton, HPos.RIGHT);
                                    GridPane.setRowIndex(helpUsButton, 1);

                                helpUsGrid.getChildren().add(helpUsButton);
                                 HBox.setHgrow(helpUsGrid, Priority.ALWAYS);

                            languageContent.getChildren().add(helpUsGrid);

                            GridPane gameLanguageGrid = new GridPane();

                                gameLanguageGrid.getStyleClass().add("setting-container");

                                ColumnConstraints gameLanguageFirstColumn = new ColumnConstraints();

                                    gameLanguageFirstColumn.setHgrow(Priority.ALWAYS);
                                    gameLanguageFirstColumn.setMinWidth(10.0);

                                gameLanguageGrid.getColumnConstraints().add(gameLanguageFirstColumn);

                                ColumnConstraints gameLanguageSecondColumn = new ColumnConstraints();

                                    gameLanguageSecondColumn.setHalignment(HPos.RIGHT);
                                    gameLanguageSecondColumn.setHgrow(Priority.SOMETIMES);
                                    gameLanguageSecondColumn.setMinWidth(10.0);

                                gameLanguageGrid.getColumnConstraints().add(gameLanguageSecondColumn);

                                RowConstraints gameLanguageFirstRow = new RowConstraints();

                                    gameLanguageFirstRow.setMinHeight(10.0);
                                    gameLanguageFirstRow.setValignment(VPos.TOP);
                                    gameLanguageFirstRow.setVgrow(Priority.SOMETIMES);

                                gameLanguageGrid.getRowConstraints().add(gameLanguageFirstRow);

                                RowConstraints gameLanguageSecondRow = new RowConstraints();

                                    gameLanguageSecondRow.setMinHeight(10.0);
                                    gameLanguageSecondRow.setVgrow(Priority.SOMETIMES);

                                gameLanguageGrid.getRowConstraints().add(gameLanguageSecondRow);

                                Label gameLanguageTitle = new Label();

                                    gameLanguageTitle.setContentDisplay(ContentDisplay.RIGHT);
                                    gameLanguageTitle.setMaxWidth(Double.MAX_VALUE);
                                    gameLanguageTitle.getStyleClass().add("setting-title");

                                    gameLanguageTitle.setText(resources.getString("settings.fa.gameLanguage"));

                                gameLanguageGrid.getChildren().add(gameLanguageTitle);

                                Label gameLanguageDescription = new Label();

                                    gameLanguageDescription.getStyleClass().add("setting-description");

                                    gameLanguageDescription.setText(resources.getString("settings.fa.gameLanguage.description"));
                                      GridPane.setColumnSpan(gameLanguageDescription, GridPane.REMAINING);
                                    GridPane.setHgrow(gameLanguageDescription, Priority.ALWAYS);
                                    GridPane.setRowIndex(gameLanguageDescription, 1);

                                gameLanguageGrid.getChildren().add(gameLanguageDescription);

                                // Created without a type argument and given no items here. It sits
                                // at (0,1) in a right-aligned column.
                                ComboBox gameLanguageComboBox = new ComboBox();

                                    this.controller.gameLanguageComboBox = gameLanguageComboBox;
                                    gameLanguageComboBox.setId("gameLanguageComboBox");
                                      GridPane.setColumnIndex(gameLanguageComboBox, 1);

                                gameLanguageGrid.getChildren().add(gameLanguageComboBox);

                            languageContent.getChildren().add(gameLanguageGrid);

                            GridPane clientLanguageGrid = new GridPane();

                                clientLanguageGrid.getStyleClass().add("setting-container");

                                ColumnConstraints clientLanguageFirstColumn = new ColumnConstraints();

                                    clientLanguageFirstColumn.setHgrow(Priority.ALWAYS);
                                    clientLanguageFirstColumn.setMinWidth(10.0);

                                clientLanguageGrid.getColumnConstraints().add(clientLanguageFirstColumn);

                                ColumnConstraints clientLanguageSecondColumn = new ColumnConstraints();

                                    clientLanguageSecondColumn.setHalignment(HPos.RIGHT);
                                    clientLanguageSecondColumn.setHgrow(Priority.SOMETIMES);
                                    clientLanguageSecondColumn.setMinWidth(10.0);

                                clientLanguageGrid.getColumnConstraints().add(clientLanguageSecondColumn);

                                RowConstraints clientLanguageFirstRow = new RowConstraints();

                                    clientLanguageFirstRow.setMinHeight(10.0);
                                    clientLanguageFirstRow.setValignment(VPos.TOP);
                                    clientLanguageFirstRow.setVgrow(Priority.SOMETIMES);

                                clientLanguageGrid.getRowConstraints().add(clientLanguageFirstRow);

                                RowConstraints clientLanguageSecondRow = new RowConstraints();

                                    clientLanguageSecondRow.setMinHeight(10.0);
                                    clientLanguageSecondRow.setVgrow(Priority.SOMETIMES);

                                clientLanguageGrid.getRowConstraints().add(clientLanguageSecondRow);

                                Label clientLanguageTitle = new Label();

                                    clientLanguageTitle.setContentDisplay(ContentDisplay.RIGHT);
                                    clientLanguageTitle.setMaxWidth(Double.MAX_VALUE);
                                    clientLanguageTitle.getStyleClass().add("setting-title");

                                    clientLanguageTitle.setText(resources.getString("settings.language.clientLanguage"));

                                clientLanguageGrid.getChildren().add(clientLanguageTitle);

                                Label clientLanguageDescription = new Label();

                                    clientLanguageDescription.getStyleClass().add("setting-description");

                                    clientLanguageDescription.setText(resources.getString("settings.language.clientLanguage.description"));
                                      GridPane.setColumnSpan(clientLanguageDescription, GridPane.REMAINING);
                                    GridPane.setHgrow(clientLanguageDescription, Priority.ALWAYS);
                                    GridPane.setRowIndex(clientLanguageDescription, 1);

                                clientLanguageGrid.getChildren().add(clientLanguageDescription);

                                // Built like the game-language picker above, in its own block with
                                // its own keys and controller field.
                                ComboBox clientLanguageComboBox = new ComboBox();

                                    this.controller.clientLanguageComboBox = clientLanguageComboBox;
                                    clientLanguageComboBox.setId("clientLanguageComboBox");
                                      GridPane.setColumnIndex(clientLanguageComboBox, 1);

                                clientLanguageGrid.getChildren().add(clientLanguageComboBox);

                            languageContent.getChildren().add(clientLanguageGrid);

                        languageScrollPane.setContent(languageContent);

                    languageTab.setContent(languageScrollPane);

                    Group languageTabGraphic = new Group();

                        VBox languageTabGraphicBox = new VBox();

                            languageTabGraphicBox.setPrefWidth(200.0);
                            languageTabGraphicBox.setRotate(90.0);

                            Label languageTabLabel = new Label();

                                languageTabLabel.getStyleClass().add("tab-label");

                                languageTabLabel.setText(resources.getString("settings.language"));

                            languageTabGraphicBox.getChildren().add(languageTabLabel);

                        languageTabGraphic.getChildren().add(languageTabGraphicBox);

                    languageTab.setGraphic(languageTabGraphic);

                settingsTabPane.getTabs().add(languageTab);

                // Appearance tab: the background image settings block and a layout design picker.
                Tab appearanceTab = new Tab();

                    ScrollPane appearanceScrollPane = new ScrollPane();

                        appearanceScrollPane.setFitToWidth(true);
                        appearanceScrollPane.setMaxHeight(Double.MAX_VALUE);
                        appearanceScrollPane.setMaxWidth(Double.MAX_VALUE);

                        VBox appearanceContent = new VBox();

                            appearanceContent.getStyleClass().add("view-content");

                            // Seven rows but only four row constraints, so rows 4 to 6 use default
                            // sizing. Row 0 holds the enable checkbox, rows 1 to 3 the opacity
                            // title, description and slider row, rows 4 to 5 the image title and
                            // description. Row 6 holds the path field, with the choose button in
                            // column 1 and the no-image button in column 2.
                            GridPane backgroundImageGrid = new GridPane();

                                backgroundImageGrid.setHgap(10.0);
                                backgroundImageGrid.getStyleClass().add("setting-container");

                                ColumnConstraints backgroundImageFirstColumn = new ColumnConstraints();

                                    backgroundImageFirstColumn.setHgrow(Priority.ALWAYS);
                                    backgroundImageFirstColumn.setMinWidth(10.0);

                                backgroundImageGrid.getColumnConstraints().add(backgroundImageFirstColumn);

                                ColumnConstraints backgroundImageSecondColumn = new ColumnConstraints();

                                    backgroundImageSecondColumn.setHgrow(Priority.SOMETIMES);
                                    backgroundImageSecondColumn.setMinWidth(10.0);

                                backgroundImageGrid.getColumnConstraints().add(backgroundImageSecondColumn);

                                ColumnConstraints backgroundImageThirdColumn = new ColumnConstraints();

                                    backgroundImageThirdColumn.setHgrow(Priority.SOMETIMES);
                                    backgroundImageThirdColumn.setMinWidth(10.0);

                                backgroundImageGrid.getColumnConstraints().add(backgroundImageThirdColumn);

                                // The first, second and fourth row constraints set nothing, so
                                // those rows size to their content just like rows with no
                                // constraint.
                                RowConstraints backgroundImageFirstRow = new RowConstraints();

                                backgroundImageGrid.getRowConstraints().add(backgroundImageFirstRow);

                                RowConstraints backgroundImageSecondRow = new RowConstraints();

                                backgroundImageGrid.getRowConstraints().add(backgroundImageSecondRow);

                                RowConstraints backgroundImageThirdRow = new RowConstraints();

                                    backgroundImageThirdRow.setMinHeight(10.0);

                                backgroundImageGrid.getRowConstraints().add(backgroundImageThirdRow);

                                RowConstraints backgroundImageFourthRow = new RowConstraints();

                                backgroundImageGrid.getRowConstraints().add(backgroundImageFourthRow);

                                CheckBox backgroundImageEnabledCheckBox = new CheckBox();

                                    this.controller.backgroundImageEnabledCheckBox = backgroundImageEnabledCheckBox;
                                    backgroundImageEnabledCheckBox.setId("backgroundImageEnabledCheckBox");

                                    // A checkbox with its own text, spanning all three columns of
                                    // row 0.
                                    backgroundImageEnabledCheckBox.setText(resources.getString("settings.appearance.backgroundImageEnabled"));
                                      GridPane.setColumnSpan(backgroundImageEnabledCheckBox, GridPane.REMAINING);

                                backgroundImageGrid.getChildren().add(backgroundImageEnabledCheckBox);

                                Label backgroundImageOpacityTitle = new Label();

                                    backgroundImageOpacityTitle.getStyleClass().add("setting-title");

                                    backgroundImageOpacityTitle.setText(resources.getString("settings.appearance.backgroundImageOpacity"));
                                      GridPane.setColumnSpan(backgroundImageOpacityTitle, GridPane.REMAINING);
                                    GridPane.setRowIndex(backgroundImageOpacityTitle, 1);

                                backgroundImageGrid.getChildren().add(backgroundImageOpacityTitle);

                                Label backgroundImageOpacityDescription = new Label();

                                    backgroundImageOpacityDescription.setMaxWidth(Double.MAX_VALUE);
                                    backgroundImageOpacityDescription.getStyleClass().add("setting-description");

                                    backgroundImageOpacityDescription.setText(resources.getString("settings.appearance.backgroundImageOpacity.description"));
                                      GridPane.setColumnSpan(backgroundImageOpacityDescription, GridPane.REMAINING);
                                    GridPane.setRowIndex(backgroundImageOpacityDescription, 2);

                                backgroundImageGrid.getChildren().add(backgroundImageOpacityDescription);

                                HBox backgroundImageOpacityRow = new HBox();

                                    // Only the maximum is set. The minimum keeps Slider's default
                                    // of 0, giving a 0 to 100 range, and hgrow ALWAYS gives it the
                                    // spare width of the row beside its label.
                                    Slider backgroundImageOpacitySlider = new Slider();

                                        this.controller.backgroundImageOpacitySlider = backgroundImageOpacitySlider;
                                        backgroundImageOpacitySlider.setId("backgroundImageOpacitySlider");

                                        backgroundImageOpacitySlider.setMax(100.0);
                                         HBox.setHgrow(backgroundImageOpacitySlider, Priority.ALWAYS);

                                    backgroundImageOpacityRow.getChildren().add(backgroundImageOpacitySlider);

                                    Label backgroundImageOpacityPctLabel = new Label();

                                        this.controller.backgroundImageOpacityPctLabel = backgroundImageOpacityPctLabel;
                                        backgroundImageOpacityPctLabel.setId("backgroundImageOpacityPctLabel");
                                        // A minimum width of 40 keeps the label from narrowing as
                                        // its text changes. It starts out showing the fixed text
                                        // "70%".
                                        backgroundImageOpacityPctLabel.setMinWidth(40.0);

                                        backgroundImageOpacityPctLabel.setText("70%");

                                    backgroundImageOpacityRow.getChildren().add(backgroundImageOpacityPctLabel);

                                    // Alignment and spacing are set after the children are added.
                                    // Order doesn't matter here because the HBox reads both at
                                    // layout time.
                                    backgroundImageOpacityRow.setAlignment(Pos.CENTER_LEFT);
                                    backgroundImageOpacityRow.setSpacing(10.0);
                                      GridPane.setColumnSpan(backgroundImageOpacityRow, GridPane.REMAINING);
                                    GridPane.setRowIndex(backgroundImageOpacityRow, 3);

                                backgroundImageGrid.getChildren().add(backgroundImageOpacityRow);

                                Label backgroundImageTitle = new Label();

                                    backgroundImageTitle.getStyleClass().add("setting-title");

                                    backgroundImageTitle.setText(resources.getString("settings.appearance.backgroundImage"));
                                      GridPane.setColumnSpan(backgroundImageTitle, GridPane.REMAINING);
                                    GridPane.setRowIndex(backgroundImageTitle, 4);

                                backgroundImageGrid.getChildren().add(backgroundImageTitle);

                                Label backgroundImageDescription = new Label();

                                    backgroundImageDescription.setMaxWidth(Double.MAX_VALUE);
                                    backgroundImageDescription.getStyleClass().add("setting-description");

                                    backgroundImageDescription.setText(resources.getString("settings.appearance.backgroundImage.description"));
                                      GridPane.setColumnSpan(backgroundImageDescription, GridPane.REMAINING);
                                    GridPane.setRowIndex(backgroundImageDescription, 5);

                                backgroundImageGrid.getChildren().add(backgroundImageDescription);

                                TextField backgroundImageLocation = new TextField();

                                    this.controller.backgroundImageLocation = backgroundImageLocation;
                                    backgroundImageLocation.setId("backgroundImageLocation");
                                    // Its prompt comes from the "use none" key, so an empty field
                                    // shows that text.
                                    backgroundImageLocation.setPromptText(resources.getString("settings.appearance.useNone"));
                                      GridPane.setRowIndex(backgroundImageLocation, 6);

                                backgroundImageGrid.getChildren().add(backgroundImageLocation);

                                Button useNoBackgroundImageButton = new Button();

                                    useNoBackgroundImageButton.setMnemonicParsing(false);

                                    useNoBackgroundImageButton.setText(resources.getString("settings.general.theme.useNoImage"));
                                    // The method reference below captures this controller instance
                                    // now, instead of reading the field on each click as the
                                    // lambdas do, and a method reference needs a non-null receiver
                                    // when it is created. requireNonNull makes that check
                                    // explicit. The local shadows the field for the rest of build,
                                    // but later lines name this.controller explicitly.
                                    SettingsController controller = this.controller;
                                    Objects.requireNonNull(controller);
                                    // Because it is passed as the action handler,
                                    // onUseNoBackgroundImage must accept the ActionEvent as its
                                    // parameter, unlike the other handlers, which take no
                                    // arguments.
                                    useNoBackgroundImageButton.setOnAction(controller::onUseNoBackgroundImage);
                                      GridPane.setColumnIndex(useNoBackgroundImageButton, 2);
                                    GridPane.setRowIndex(useNoBackgroundImageButton, 6);

                                backgroundImageGrid.getChildren().add(useNoBackgroundImageButton);

                                Button chooseBackgroundImageButton = new Button();

                                    chooseBackgroundImageButton.setMnemonicParsing(false);

                                    chooseBackgroundImageButton.setText(resources.getString("settings.fa.chooseDirectory"));
                                    chooseBackgroundImageButton.setOnAction(event -> this.controller.onSelectBackgroundImage());
                                      // Placed in column 1 although it is added after the column 2
                                      // button, so on screen it sits left of the no-image button.
                                      GridPane.setColumnIndex(chooseBackgroundImageButton, 1);
                                    GridPane.setRowIndex(chooseBackgroundImageButton, 6);

                                backgroundImageGrid.getChildren().add(chooseBackgroundImageButton);

                            appearanceContent.getChildren().add(backgroundImageGrid);

                            // Title, description across row 1, and a picker at (0,1). The title
                            // sets no max width, unlike those on the game tab.
                            GridPane layoutDesignGrid = new GridPane();

                                layoutDesignGrid.getStyleClass().add("setting-container");

                                ColumnConstraints layoutDesignFirstColumn = new ColumnConstraints();

                                    layoutDesignFirstColumn.setHgrow(Priority.ALWAYS);
                                    layoutDesignFirstColumn.setMinWidth(10.0);

                                layoutDesignGrid.getColumnConstraints().add(layoutDesignFirstColumn);

                                ColumnConstraints layoutDesignSecondColumn = new ColumnConstraints();

                                    layoutDesignSecondColumn.setHgrow(Priority.SOMETIMES);
                                    layoutDesignSecondColumn.setMinWidth(10.0);

                                layoutDesignGrid.getColumnConstraints().add(layoutDesignSecondColumn);

                                RowConstraints layoutDesignFirstRow = new RowConstraints();

                                    layoutDesignFirstRow.setMinHeight(10.0);
                                    layoutDesignFirstRow.setValignment(VPos.TOP);
                                    layoutDesignFirstRow.setVgrow(Priority.SOMETIMES);

                                layoutDesignGrid.getRowConstraints().add(layoutDesignFirstRow);

                                RowConstraints layoutDesignSecondRow = new RowConstraints();

                                    layoutDesignSecondRow.setMinHeight(10.0);
                                    layoutDesignSecondRow.setVgrow(Priority.SOMETIMES);

                                layoutDesignGrid.getRowConstraints().add(layoutDesignSecondRow);

                                Label layoutDesignTitle = new Label();

                                    layoutDesignTitle.setContentDisplay(ContentDisplay.RIGHT);
                                    layoutDesignTitle.getStyleClass().add("setting-title");

                                    layoutDesignTitle.setText(resources.getString("settings.appearance.layoutDesign"));

                                layoutDesignGrid.getChildren().add(layoutDesignTitle);

                                Label layoutDesignDescription = new Label();

                                    layoutDesignDescription.getStyleClass().add("setting-description");

                                    layoutDesignDescription.setText(resources.getString("settings.appearance.layoutDesign.description"));
                                      GridPane.setColumnSpan(layoutDesignDescription, GridPane.REMAINING);
                                    GridPane.setHgrow(layoutDesignDescription, Priority.ALWAYS);
                                    GridPane.setRowIndex(layoutDesignDescription, 1);

                                layoutDesignGrid.getChildren().add(layoutDesignDescription);

                                ComboBox layoutDesignComboBox = new ComboBox();

                                    this.controller.layoutDesignComboBox = layoutDesignComboBox;
                                    layoutDesignComboBox.setId("layoutDesignComboBox");
                                      GridPane.setColumnIndex(layoutDesignComboBox, 1);

                                layoutDesignGrid.getChildren().add(layoutDesignComboBox);

                            appearanceContent.getChildren().add(layoutDesignGrid);

                        appearanceScrollPane.setContent(appearanceContent);

                    appearanceTab.setContent(appearanceScrollPane);

                    Group appearanceTabGraphic = new Group();

                        VBox appearanceTabGraphicBox = new VBox();

                            appearanceTabGraphicBox.setPrefWidth(200.0);
                            appearanceTabGraphicBox.setRotate(90.0);

                            Label appearanceTabLabel = new Label();

                                appearanceTabLabel.getStyleClass().add("tab-label");

                                appearanceTabLabel.setText(resources.getString("settings.appearance"));

                            appearanceTabGraphicBox.getChildren().add(appearanceTabLabel);

                        appearanceTabGraphic.getChildren().add(appearanceTabGraphicBox);

                    appearanceTab.setGraphic(appearanceTabGraphic);

                settingsTabPane.getTabs().add(appearanceTab);

                // Data tab: the data folder, cache clearing, a game data cache toggle, its time
                // spinner, and the map and mod update toggle. Its ScrollPane sets only fitToWidth,
                // without the max sizes used in the earlier tabs.
                Tab dataTab = new Tab();

                    ScrollPane dataScrollPane = new ScrollPane();

                        dataScrollPane.setFitToWidth(true);

                        VBox dataContent = new VBox();

                            dataContent.getStyleClass().add("view-content");

                            GridPane dataLocationGrid = new GridPane();

                                dataLocationGrid.setHgap(10.0);
                                dataLocationGrid.getStyleClass().add("setting-container");

                                ColumnConstraints dataLocationFirstColumn = new ColumnConstraints();

                                    dataLocationFirstColumn.setHgrow(Priority.ALWAYS);
                                    dataLocationFirstColumn.setMinWidth(10.0);

                                dataLocationGrid.getColumnConstraints().add(dataLocationFirstColumn);

                                ColumnConstraints dataLocationSecondColumn = new ColumnConstraints();

                                    dataLocationSecondColumn.setHgrow(Priority.SOMETIMES);
                                    dataLocationSecondColumn.setMinWidth(10.0);

                                dataLocationGrid.getColumnConstraints().add(dataLocationSecondColumn);

                                RowConstraints dataLocationFirstRow = new RowConstraints();

                                    dataLocationFirstRow.setMinHeight(10.0);
                                    dataLocationFirstRow.setValignment(VPos.TOP);
                                    dataLocationFirstRow.setVgrow(Priority.SOMETIMES);

                                dataLocationGrid.getRowConstraints().add(dataLocationFirstRow);

                                RowConstraints dataLocationSecondRow = new RowConstraints();

                                    dataLocationSecondRow.setMinHeight(10.0);
                                    dataLocationSecondRow.setVgrow(Priority.SOMETIMES);

                                dataLocationGrid.getRowConstraints().add(dataLocationSecondRow);

                                RowConstraints dataLocationThirdRow = new RowConstraints();

                                    dataLocationThirdRow.setMinHeight(10.0);
                                    dataLocationThirdRow.setVgrow(Priority.SOMETIMES);

                                dataLocationGrid.getRowConstraints().add(dataLocationThirdRow);

                                Label dataLocationTitle = new Label();

                                    dataLocationTitle.setContentDisplay(ContentDisplay.RIGHT);
                                    dataLocationTitle.setMaxWidth(Double.MAX_VALUE);
                                    dataLocationTitle.getStyleClass().add("setting-title");

                                    dataLocationTitle.setText(resources.getString("settings.data.dataLocation"));

                                dataLocationGrid.getChildren().add(dataLocationTitle);

                                Label dataLocationDescription = new Label();

                                    dataLocationDescription.setMaxWidth(Double.MAX_VALUE);
                                    dataLocationDescription.getStyleClass().add("setting-description");

                                    dataLocationDescription.setText(resources.getString("settings.data.dataLocation.description"));
                                    // Wrapping lets a long description break into lines within the
                                    // full-width span, instead of being cut short with an
                                    // ellipsis.
                                    dataLocationDescription.setWrapText(true);
                                      GridPane.setColumnSpan(dataLocationDescription, GridPane.REMAINING);
                                    GridPane.setHgrow(dataLocationDescription, Priority.ALWAYS);
                                    GridPane.setRowIndex(dataLocationDescription, 1);

                                dataLocationGrid.getChildren().add(dataLocationDescription);

                                // Row 2, column 0, beside the choose button at (2,1), with the
                                // usual "use default directory" prompt while empty.
                                TextField dataLocationTextField = new TextField();

                                    this.controller.dataLocationTextField = dataLocationTextField;
                                    dataLocationTextField.setId("dataLocationTextField");
                                    dataLocationTextField.setPromptText(resources.getString("settings.useDefaultDirectory"));
                                      GridPane.setRowIndex(dataLocationTextField, 2);

                                dataLocationGrid.getChildren().add(dataLocationTextField);

                                Button chooseDataLocationButton = new Button();

                                    chooseDataLocationButton.setMnemonicParsing(false);

                                    chooseDataLocationButton.setText(resources.getString("settings.fa.chooseDirectory"));
                                    chooseDataLocationButton.setOnAction(event -> this.controller.onSelectDataLocation());
                                      GridPane.setColumnIndex(chooseDataLocationButton, 1);
                                    GridPane.setRowIndex(chooseDataLocationButton, 2);

                                dataLocationGrid.getChildren().add(chooseDataLocationButton);

                            dataContent.getChildren().add(dataLocationGrid);

                            GridPane clearCacheGrid = new GridPane();

                                clearCacheGrid.getStyleClass().add("setting-container");

                                ColumnConstraints clearCacheFirstColumn = new ColumnConstraints();

                                    clearCacheFirstColumn.setHgrow(Priority.ALWAYS);
                                    clearCacheFirstColumn.setMinWidth(10.0);

                                clearCacheGrid.getColumnConstraints().add(clearCacheFirstColumn);

                                ColumnConstraints clearCacheSecondColumn = new ColumnConstraints();

                                    clearCacheSecondColumn.setHgrow(Priority.SOMETIMES);
                                    clearCacheSecondColumn.setMinWidth(10.0);

                                clearCacheGrid.getColumnConstraints().add(clearCacheSecondColumn);

                                RowConstraints clearCacheFirstRow = new RowConstraints();

                                    clearCacheFirstRow.setMinHeight(10.0);
                                    clearCacheFirstRow.setValignment(VPos.TOP);
                                    clearCacheFirstRow.setVgrow(Priority.SOMETIMES);

                                clearCacheGrid.getRowConstraints().add(clearCacheFirstRow);

                                RowConstraints clearCacheSecondRow = new RowConstraints();

                                    clearCacheSecondRow.setMinHeight(10.0);
                                    clearCacheSecondRow.setVgrow(Priority.SOMETIMES);

                                clearCacheGrid.getRowConstraints().add(clearCacheSecondRow);

                                Label clearCacheTitle = new Label();

                                    clearCacheTitle.setContentDisplay(ContentDisplay.RIGHT);
                                    clearCacheTitle.setMaxWidth(Double.MAX_VALUE);
                                    clearCacheTitle.getStyleClass().add("setting-title");

                                    clearCacheTitle.setText(resources.getString("settings.data.clearCache"));

                                clearCacheGrid.getChildren().add(clearCacheTitle);

                                Label clearCacheDescription = new Label();

                                    clearCacheDescription.getStyleClass().add("setting-description");

                                    clearCacheDescription.setText(resources.getString("settings.data.clearCache.description"));
                                      GridPane.setColumnSpan(clearCacheDescription, GridPane.REMAINING);
                                    GridPane.setHgrow(clearCacheDescription, Priority.ALWAYS);
                                    GridPane.setRowIndex(clearCacheDescription, 1);

                                clearCacheGrid.getChildren().add(clearCacheDescription);

                                // Unlike most buttons here, it is injected, so the controller
                                // holds a direct reference to it. It sits at (0,1).
                                Button clearCacheButton = new Button();

                                    this.controller.clearCacheButton = clearCacheButton;
                                    clearCacheButton.setId("clearCacheButton");

                                    clearCacheButton.setText(resources.getString("settings.data.clearCache.button"));
                                    clearCacheButton.setOnAction(event -> this.controller.onClearCacheClicked());
                                      GridPane.setColumnIndex(clearCacheButton, 1);

                                clearCacheGrid.getChildren().add(clearCacheButton);

                            dataContent.getChildren().add(clearCacheGrid);

                            GridPane gameDataCacheGrid = new GridPane();

                                gameDataCacheGrid.setHgap(10.0);
                                gameDataCacheGrid.getStyleClass().add("setting-container");

                                ColumnConstraints gameDataCacheFirstColumn = new ColumnConstraints();

                                    gameDataCacheFirstColumn.setHgrow(Priority.ALWAYS);
                                    gameDataCacheFirstColumn.setMinWidth(10.0);

                                gameDataCacheGrid.getColumnConstraints().add(gameDataCacheFirstColumn);

                                ColumnConstraints gameDataCacheSecondColumn = new ColumnConstraints();

                                    gameDataCacheSecondColumn.setHgrow(Priority.SOMETIMES);
                                    gameDataCacheSecondColumn.setMinWidth(10.0);

                                gameDataCacheGrid.getColumnConstraints().add(gameDataCacheSecondColumn);

                                RowConstraints gameDataCacheFirstRow = new RowConstraints();

                                    gameDataCacheFirstRow.setMinHeight(10.0);
                                    gameDataCacheFirstRow.setValignment(VPos.TOP);
                                    gameDataCacheFirstRow.setVgrow(Priority.SOMETIMES);

                                gameDataCacheGrid.getRowConstraints().add(gameDataCacheFirstRow);

                                RowConstraints gameDataCacheSecondRow = new RowConstraints();

                                    gameDataCacheSecondRow.setMinHeight(10.0);
                                    gameDataCacheSecondRow.setVgrow(Priority.SOMETIMES);

                                gameDataCacheGrid.getRowConstraints().add(gameDataCacheSecondRow);

                                Label gameDataCacheTitle = new Label();

                                    gameDataCacheTitle.setContentDisplay(ContentDisplay.RIGHT);
                                    gameDataCacheTitle.getStyleClass().add("setting-title");

                                    gameDataCacheTitle.setText(resources.getString("settings.data.gameDataCache"));

                                gameDataCacheGrid.getChildren().add(gameDataCacheTitle);

                                Label gameDataCacheDescription = new Label();

                                    gameDataCacheDescription.setMaxWidth(Double.MAX_VALUE);
                                    gameDataCacheDescription.getStyleClass().add("setting-description");

                                    gameDataCacheDescription.setText(resources.getString("settings.data.gameDataCache.description"));
                                    // Wraps within its full-width span, like the data folder
                                    // description.
                                    gameDataCacheDescription.setWrapText(true);
                                      GridPane.setColumnSpan(gameDataCacheDescription, GridPane.REMAINING);
                                    GridPane.setHgrow(gameDataCacheDescription, Priority.ALWAYS);
                                    GridPane.setRowIndex(gameDataCacheDescription, 1);

                                gameDataCacheGrid.getChildren().add(gameDataCacheDescription);

                                CheckBox gameDataCacheCheckBox = new CheckBox();

                                    this.controller.gameDataCacheCheckBox = gameDataCacheCheckBox;
                                    gameDataCacheCheckBox.setId("gameDataCacheCheckBox");
                                    gameDataCacheCheckBox.setContentDisplay(ContentDisplay.RIGHT);
                                    gameDataCacheCheckBox.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(gameDataCacheCheckBox, 1);

                                gameDataCacheGrid.getChildren().add(gameDataCacheCheckBox);

                            dataContent.getChildren().add(gameDataCacheGrid);

                            GridPane gameDataCacheTimeGrid = new GridPane();

                                gameDataCacheTimeGrid.getStyleClass().add("setting-container");

                                ColumnConstraints gameDataCacheTimeFirstColumn = new ColumnConstraints();

                                    gameDataCacheTimeFirstColumn.setHgrow(Priority.ALWAYS);
                                    gameDataCacheTimeFirstColumn.setMinWidth(10.0);

                                gameDataCacheTimeGrid.getColumnConstraints().add(gameDataCacheTimeFirstColumn);

                                ColumnConstraints gameDataCacheTimeSecondColumn = new ColumnConstraints();

                                    gameDataCacheTimeSecondColumn.setHgrow(Priority.SOMETIMES);
                                    gameDataCacheTimeSecondColumn.setMinWidth(10.0);

                                gameDataCacheTimeGrid.getColumnConstraints().add(gameDataCacheTimeSecondColumn);

                                RowConstraints gameDataCacheTimeFirstRow = new RowConstraints();

                                    gameDataCacheTimeFirstRow.setMinHeight(10.0);
                                    gameDataCacheTimeFirstRow.setValignment(VPos.TOP);
                                    gameDataCacheTimeFirstRow.setVgrow(Priority.SOMETIMES);

                                gameDataCacheTimeGrid.getRowConstraints().add(gameDataCacheTimeFirstRow);

                                RowConstraints gameDataCacheTimeSecondRow = new RowConstraints();

                                    // The second row sets no minimum height, unlike most rows in
                                    // this builder, so it can be shorter than 10 when the
                                    // description is short.
                                    gameDataCacheTimeSecondRow.setVgrow(Priority.SOMETIMES);

                                gameDataCacheTimeGrid.getRowConstraints().add(gameDataCacheTimeSecondRow);

                                Label gameDataCacheTimeTitle = new Label();

                                    gameDataCacheTimeTitle.getStyleClass().add("setting-title");

                                    gameDataCacheTimeTitle.setText(resources.getString("settings.data.gameDataCache.time"));

                                gameDataCacheTimeGrid.getChildren().add(gameDataCacheTimeTitle);

                                Label gameDataCacheTimeDescription = new Label();

                                    gameDataCacheTimeDescription.getStyleClass().add("setting-description");

                                    gameDataCacheTimeDescription.setText(resources.getString("settings.data.gameDataCache.time.description"));
                                      GridPane.setColumnSpan(gameDataCacheTimeDescription, GridPane.REMAINING);
                                    GridPane.setHgrow(gameDataCacheTimeDescription, Priority.ALWAYS);
                                    GridPane.setRowIndex(gameDataCacheTimeDescription, 1);

                                gameDataCacheTimeGrid.getChildren().add(gameDataCacheTimeDescription);

                                // Integer range 0 to 60, starting at 30, stepping by 5. One
                                // increment takes 30 to 35. At 60 a further increment stays at 60,
                                // because wrap-around is off by default. A typed 3, decremented,
                                // becomes 0, since results below the minimum are clamped.
                                SpinnerValueFactory.IntegerSpinnerValueFactory gameDataCacheTimeValueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 60, 30, 5);

                                // Created without a type argument around the integer factory,
                                // which supplies the range, the step and the converter.
                                Spinner gameDataCacheTimeSpinner = new Spinner(gameDataCacheTimeValueFactory);

                                    this.controller.gameDataCacheTimeSpinner = gameDataCacheTimeSpinner;
                                    gameDataCacheTimeSpinner.setId("gameDataCacheTimeSpinner");
                                    // Editable lets the user type a value. The factory's converter
                                    // turns the text into an integer when the editor's action
                                    // commits it, for example on Enter.
                                    gameDataCacheTimeSpinner.setEditable(true);
                                    // Both minimums at USE_PREF_SIZE keep the grid from shrinking
                                    // the spinner below its preferred size.
                                    gameDataCacheTimeSpinner.setMinHeight(Double.NEGATIVE_INFINITY);
                                    gameDataCacheTimeSpinner.setMinWidth(Double.NEGATIVE_INFINITY);
                                      GridPane.setColumnIndex(gameDataCacheTimeSpinner, 1);

                                gameDataCacheTimeGrid.getChildren().add(gameDataCacheTimeSpinner);

                            dataContent.getChildren().add(gameDataCacheTimeGrid);

                            // Title, description and checkbox at (0,1). Its second row has only
                            // growth set and no minimum height.
                            GridPane mapAndModAutoUpdateGrid = new GridPane();

                                mapAndModAutoUpdateGrid.getStyleClass().add("setting-container");

                                ColumnConstraints mapAndModAutoUpdateFirstColumn = new ColumnConstraints();

                                    mapAndModAutoUpdateFirstColumn.setHgrow(Priority.ALWAYS);
                                    mapAndModAutoUpdateFirstColumn.setMinWidth(10.0);

                                mapAndModAutoUpdateGrid.getColumnConstraints().add(mapAndModAutoUpdateFirstColumn);

                                ColumnConstraints mapAndModAutoUpdateSecondColumn = new ColumnConstraints();

                                    mapAndModAutoUpdateSecondColumn.setHgrow(Priority.SOMETIMES);
                                    mapAndModAutoUpdateSecondColumn.setMinWidth(10.0);

                                mapAndModAutoUpdateGrid.getColumnConstraints().add(mapAndModAutoUpdateSecondColumn);

                                RowConstraints mapAndModAutoUpdateFirstRow = new RowConstraints();

                                    mapAndModAutoUpdateFirstRow.setMinHeight(10.0);
                                    mapAndModAutoUpdateFirstRow.setValignment(VPos.TOP);
                                    mapAndModAutoUpdateFirstRow.setVgrow(Priority.SOMETIMES);

                                mapAndModAutoUpdateGrid.getRowConstraints().add(mapAndModAutoUpdateFirstRow);

                                RowConstraints mapAndModAutoUpdateSecondRow = new RowConstraints();

                                    mapAndModAutoUpdateSecondRow.setVgrow(Priority.SOMETIMES);

                                mapAndModAutoUpdateGrid.getRowConstraints().add(mapAndModAutoUpdateSecondRow);

                                Label mapAndModAutoUpdateTitle = new Label();

                                    mapAndModAutoUpdateTitle.getStyleClass().add("setting-title");

                                    mapAndModAutoUpdateTitle.setText(resources.getString("settings.data.mapAndModAutoUpdate"));

                                mapAndModAutoUpdateGrid.getChildren().add(mapAndModAutoUpdateTitle);

                                Label mapAndModAutoUpdateDescription = new Label();

                                    mapAndModAutoUpdateDescription.getStyleClass().add("setting-description");

                                    mapAndModAutoUpdateDescription.setText(resources.getString("settings.data.mapAndModAutoUpdate.description"));
                                      GridPane.setColumnSpan(mapAndModAutoUpdateDescription, GridPane.REMAINING);
                                    GridPane.setHgrow(mapAndModAutoUpdateDescription, Priority.ALWAYS);
                                    GridPane.setRowIndex(mapAndModAutoUpdateDescription, 1);

                                mapAndModAutoUpdateGrid.getChildren().add(mapAndModAutoUpdateDescription);

                                CheckBox mapAndModAutoUpdateCheckBox = new CheckBox();

                                    this.controller.mapAndModAutoUpdateCheckBox = mapAndModAutoUpdateCheckBox;
                                    mapAndModAutoUpdateCheckBox.setId("mapAndModAutoUpdateCheckBox");
                                    mapAndModAutoUpdateCheckBox.setContentDisplay(ContentDisplay.RIGHT);
                                    mapAndModAutoUpdateCheckBox.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(mapAndModAutoUpdateCheckBox, 1);

                                mapAndModAutoUpdateGrid.getChildren().add(mapAndModAutoUpdateCheckBox);

                            dataContent.getChildren().add(mapAndModAutoUpdateGrid);

                        dataScrollPane.setContent(dataContent);

                    dataTab.setContent(dataScrollPane);

                    Group dataTabGraphic = new Group();

                        VBox dataTabGraphicBox = new VBox();

                            dataTabGraphicBox.setPrefWidth(200.0);
                            dataTabGraphicBox.setRotate(90.0);

                            Label dataTabLabel = new Label();

                                dataTabLabel.getStyleClass().add("tab-label");

                                dataTabLabel.setText(resources.getString("settings.data"));

                            dataTabGraphicBox.getChildren().add(dataTabLabel);

                        dataTabGraphic.getChildren().add(dataTabGraphicBox);

                    dataTab.setGraphic(dataTabGraphic);

                settingsTabPane.getTabs().add(dataTab);

                // General tab, added last, so it is the tenth tab. Its column begins with the
                // nested gap engine block and continues with six setting blocks.
                Tab generalTab = new Tab();

                    ScrollPane generalScrollPane = new ScrollPane();

                        generalScrollPane.setFitToWidth(true);

                        VBox generalContent = new VBox();

                            generalContent.getStyleClass().add("view-content");

                            ////////////////////////////////////////////////////////////////////////////////////////////////////////
                            // GAP ENGINE SETTINGS /////////////////////////////////////////////////////////////////////////////
                            //////////////////////////////////////////////////////////////////////////////////////////////////////
                            GapEngineBuilder gapEngineBuilder = new GapEngineBuilder();
                            // Forwards the same bundle and controllerFactory but passes null for
                            // the supplied controller and root, so this builder's controller is
                            // not handed to the nested one.
                            gapEngineBuilder.build(null, null, resources, controllerFactory);

                            // Read right after the nested build. It is added as the first child of
                            // the general column, above the start-tab block.
                            VBox gapEngineRoot = gapEngineBuilder.getRoot();

                            generalContent.getChildren().add(gapEngineRoot);
                            ////////////////////////////////////////////////////////////////////////////////////////////////////////
                            // END: GAP ENGINE SETTINGS ////////////////////////////////////////////////////////////////////////
                            //////////////////////////////////////////////////////////////////////////////////////////////////////

                            GridPane startTabGrid = new GridPane();

                                // Title, description and a picker at (0,1). Column 0 grows with
                                // ALWAYS, so the picker stays at its preferred width on the right.
                                startTabGrid.getStyleClass().add("setting-container");

                                ColumnConstraints startTabFirstColumn = new ColumnConstraints();

                                    startTabFirstColumn.setHgrow(Priority.ALWAYS);
                                    startTabFirstColumn.setMinWidth(10.0);

                                startTabGrid.getColumnConstraints().add(startTabFirstColumn);

                                ColumnConstraints startTabSecondColumn = new ColumnConstraints();

                                    startTabSecondColumn.setHgrow(Priority.SOMETIMES);
                                    startTabSecondColumn.setMinWidth(10.0);

                                startTabGrid.getColumnConstraints().add(startTabSecondColumn);

                                RowConstraints startTabFirstRow = new RowConstraints();

                                    startTabFirstRow.setMinHeight(10.0);
                                    startTabFirstRow.setValignment(VPos.TOP);
                                    startTabFirstRow.setVgrow(Priority.SOMETIMES);

                                startTabGrid.getRowConstraints().add(startTabFirstRow);

                                RowConstraints startTabSecondRow = new RowConstraints();

                                    startTabSecondRow.setMinHeight(10.0);
                                    startTabSecondRow.setVgrow(Priority.SOMETIMES);

                                startTabGrid.getRowConstraints().add(startTabSecondRow);

                                Label startTabTitle = new Label();

                                    startTabTitle.setContentDisplay(ContentDisplay.RIGHT);
                                    startTabTitle.setMaxWidth(Double.MAX_VALUE);
                                    startTabTitle.getStyleClass().add("setting-title");

                                    startTabTitle.setText(resources.getString("settings.general.startTab"));

                                startTabGrid.getChildren().add(startTabTitle);

                                Label startTabDescription = new Label();

                                    startTabDescription.getStyleClass().add("setting-description");

                                    startTabDescription.setText(resources.getString("settings.general.startTab.description"));
                                      GridPane.setColumnSpan(startTabDescription, GridPane.REMAINING);
                                    GridPane.setHgrow(startTabDescription, Priority.ALWAYS);
                                    GridPane.setRowIndex(startTabDescription, 1);

                                startTabGrid.getChildren().add(startTabDescription);

                                // Despite its field name it is a ComboBox. It is created without a
                                // type argument and given no items here.
                                ComboBox startTabChoiceBox = new ComboBox();

                                    this.controller.startTabChoiceBox = startTabChoiceBox;
                                    startTabChoiceBox.setId("startTabChoiceBox");
                                      GridPane.setColumnIndex(startTabChoiceBox, 1);

                                startTabGrid.getChildren().add(startTabChoiceBox);

                            generalContent.getChildren().add(startTabGrid);

                            // Same block shape: title, description across row 1, and a checkbox at
                            // (0,1) stored in its own controller field.
                            GridPane disallowJoinsGrid = new GridPane();

                                disallowJoinsGrid.getStyleClass().add("setting-container");

                                ColumnConstraints disallowJoinsFirstColumn = new ColumnConstraints();

                                    disallowJoinsFirstColumn.setHgrow(Priority.ALWAYS);
                                    disallowJoinsFirstColumn.setMinWidth(10.0);

                                disallowJoinsGrid.getColumnConstraints().add(disallowJoinsFirstColumn);

                                ColumnConstraints disallowJoinsSecondColumn = new ColumnConstraints();

                                    disallowJoinsSecondColumn.setHgrow(Priority.SOMETIMES);
                                    disallowJoinsSecondColumn.setMinWidth(10.0);

                                disallowJoinsGrid.getColumnConstraints().add(disallowJoinsSecondColumn);

                                RowConstraints disallowJoinsFirstRow = new RowConstraints();

                                    disallowJoinsFirstRow.setMinHeight(10.0);
                                    disallowJoinsFirstRow.setValignment(VPos.TOP);
                                    disallowJoinsFirstRow.setVgrow(Priority.SOMETIMES);

                                disallowJoinsGrid.getRowConstraints().add(disallowJoinsFirstRow);

                                RowConstraints disallowJoinsSecondRow = new RowConstraints();

                                    disallowJoinsSecondRow.setMinHeight(10.0);
                                    disallowJoinsSecondRow.setVgrow(Priority.SOMETIMES);

                                disallowJoinsGrid.getRowConstraints().add(disallowJoinsSecondRow);

                                Label disallowJoinsTitle = new Label();

                                    disallowJoinsTitle.setContentDisplay(ContentDisplay.RIGHT);
                                    disallowJoinsTitle.getStyleClass().add("setting-title");

                                    disallowJoinsTitle.setText(resources.getString("settings.general.disallowDiscordJoins"));

                                disallowJoinsGrid.getChildren().add(disallowJoinsTitle);

                                Label disallowJoinsDescription = new Label();

                                    disallowJoinsDescription.getStyleClass().add("setting-description");

                                    disallowJoinsDescription.setText(resources.getString("settings.general.disallowDiscordJoins.description"));
                                      GridPane.setColumnSpan(disallowJoinsDescription, GridPane.REMAINING);
                                    GridPane.setHgrow(disallowJoinsDescription, Priority.ALWAYS);
                                    GridPane.setRowIndex(disallowJoinsDescription, 1);

                                disallowJoinsGrid.getChildren().add(disallowJoinsDescription);

                                CheckBox disallowJoinsCheckBox = new CheckBox();

                                    this.controller.disallowJoinsCheckBox = disallowJoinsCheckBox;
                                    disallowJoinsCheckBox.setId("disallowJoinsCheckBox");
                                    disallowJoinsCheckBox.setContentDisplay(ContentDisplay.RIGHT);
                                    disallowJoinsCheckBox.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(disallowJoinsCheckBox, 1);

                                disallowJoinsGrid.getChildren().add(disallowJoinsCheckBox);

                            generalContent.getChildren().add(disallowJoinsGrid);

                            // Built like the block above, with its own keys and controller field.
                            // Every checkbox in this tab uses ContentDisplay.RIGHT and no text.
                            GridPane disableSteamStartGrid = new GridPane();

                                disableSteamStartGrid.getStyleClass().add("setting-container");

                                ColumnConstraints disableSteamStartFirstColumn = new ColumnConstraints();

                                    disableSteamStartFirstColumn.setHgrow(Priority.ALWAYS);
                                    disableSteamStartFirstColumn.setMinWidth(10.0);

                                disableSteamStartGrid.getColumnConstraints().add(disableSteamStartFirstColumn);

                                ColumnConstraints disableSteamStartSecondColumn = new ColumnConstraints();

                                    disableSteamStartSecondColumn.setHgrow(Priority.SOMETIMES);
                                    disableSteamStartSecondColumn.setMinWidth(10.0);

                                disableSteamStartGrid.getColumnConstraints().add(disableSteamStartSecondColumn);

                                RowConstraints disableSteamStartFirstRow = new RowConstraints();

                                    disableSteamStartFirstRow.setMinHeight(10.0);
                                    disableSteamStartFirstRow.setValignment(VPos.TOP);
                                    disableSteamStartFirstRow.setVgrow(Priority.SOMETIMES);

                                disableSteamStartGrid.getRowConstraints().add(disableSteamStartFirstRow);

                                RowConstraints disableSteamStartSecondRow = new RowConstraints();

                                    disableSteamStartSecondRow.setMinHeight(10.0);
                                    disableSteamStartSecondRow.setVgrow(Priority.SOMETIMES);

                                disableSteamStartGrid.getRowConstraints().add(disableSteamStartSecondRow);

                                Label disableSteamStartTitle = new Label();

                                    disableSteamStartTitle.setContentDisplay(ContentDisplay.RIGHT);
                                    disableSteamStartTitle.getStyleClass().add("setting-title");

                                    disableSteamStartTitle.setText(resources.getString("settings.general.disableSteamStart"));

                                disableSteamStartGrid.getChildren().add(disableSteamStartTitle);

                                Label disableSteamStartDescription = new Label();

                                    disableSteamStartDescription.getStyleClass().add("setting-description");

                                    disableSteamStartDescription.setText(resources.getString("settings.general.disableSteamStart.description"));
                                      GridPane.setColumnSpan(disableSteamStartDescription, GridPane.REMAINING);
                                    GridPane.setHgrow(disableSteamStartDescription, Priority.ALWAYS);
                                    GridPane.setRowIndex(disableSteamStartDescription, 1);

                                disableSteamStartGrid.getChildren().add(disableSteamStartDescription);

                                CheckBox disableSteamStartCheckBox = new CheckBox();

                                    this.controller.disableSteamStartCheckBox = disableSteamStartCheckBox;
                                    disableSteamStartCheckBox.setId("disableSteamStartCheckBox");
                                    disableSteamStartCheckBox.setContentDisplay(ContentDisplay.RIGHT);
                                    disableSteamStartCheckBox.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(disableSteamStartCheckBox, 1);

                                disableSteamStartGrid.getChildren().add(disableSteamStartCheckBox);

                            generalContent.getChildren().add(disableSteamStartGrid);

                            // Another title, description and checkbox block. It is the last
                            // checkbox block of this tab.
                            GridPane showWhatsNewGrid = new GridPane();

                                showWhatsNewGrid.getStyleClass().add("setting-container");

                                ColumnConstraints showWhatsNewFirstColumn = new ColumnConstraints();

                                    showWhatsNewFirstColumn.setHgrow(Priority.ALWAYS);
                                    showWhatsNewFirstColumn.setMinWidth(10.0);

                                showWhatsNewGrid.getColumnConstraints().add(showWhatsNewFirstColumn);

                                ColumnConstraints showWhatsNewSecondColumn = new ColumnConstraints();

                                    showWhatsNewSecondColumn.setHgrow(Priority.SOMETIMES);
                                    showWhatsNewSecondColumn.setMinWidth(10.0);

                                showWhatsNewGrid.getColumnConstraints().add(showWhatsNewSecondColumn);

                                RowConstraints showWhatsNewFirstRow = new RowConstraints();

                                    showWhatsNewFirstRow.setMinHeight(10.0);
                                    showWhatsNewFirstRow.setValignment(VPos.TOP);
                                    showWhatsNewFirstRow.setVgrow(Priority.SOMETIMES);

                                showWhatsNewGrid.getRowConstraints().add(showWhatsNewFirstRow);

                                RowConstraints showWhatsNewSecondRow = new RowConstraints();

                                    showWhatsNewSecondRow.setMinHeight(10.0);
                                    showWhatsNewSecondRow.setVgrow(Priority.SOMETIMES);

                                showWhatsNewGrid.getRowConstraints().add(showWhatsNewSecondRow);

                                Label showWhatsNewTitle = new Label();

                                    showWhatsNewTitle.setContentDisplay(ContentDisplay.RIGHT);
                                    showWhatsNewTitle.getStyleClass().add("setting-title");

                                    showWhatsNewTitle.setText(resources.getString("settings.general.showWhatsNew"));

                                showWhatsNewGrid.getChildren().add(showWhatsNewTitle);

                                Label showWhatsNewDescription = new Label();

                                    showWhatsNewDescription.getStyleClass().add("setting-description");

                                    showWhatsNewDescription.setText(resources.getString("settings.general.showWhatsNew.description"));
                                      GridPane.setColumnSpan(showWhatsNewDescription, GridPane.REMAINING);
                                    GridPane.setHgrow(showWhatsNewDescription, Priority.ALWAYS);
                                    GridPane.setRowIndex(showWhatsNewDescription, 1);

                                showWhatsNewGrid.getChildren().add(showWhatsNewDescription);

                                CheckBox showWhatsNewCheckBox = new CheckBox();

                                    this.controller.showWhatsNewCheckBox = showWhatsNewCheckBox;
                                    showWhatsNewCheckBox.setId("showWhatsNewCheckBox");
                                    showWhatsNewCheckBox.setContentDisplay(ContentDisplay.RIGHT);
                                    showWhatsNewCheckBox.setMnemonicParsing(false);
                                      GridPane.setColumnIndex(showWhatsNewCheckBox, 1);

                                showWhatsNewGrid.getChildren().add(showWhatsNewCheckBox);

                            generalContent.getChildren().add(showWhatsNewGrid);

                            GridPane prereleaseFeedbackGrid = new GridPane();

                                prereleaseFeedbackGrid.getStyleClass().add("setting-container");

                                ColumnConstraints prereleaseFeedbackFirstColumn = new ColumnConstraints();

                                    prereleaseFeedbackFirstColumn.setHgrow(Priority.ALWAYS);
                                    prereleaseFeedbackFirstColumn.setMinWidth(10.0);

                                prereleaseFeedbackGrid.getColumnConstraints().add(prereleaseFeedbackFirstColumn);

                                ColumnConstraints prereleaseFeedbackSecondColumn = new ColumnConstraints();

                                    prereleaseFeedbackSecondColumn.setHgrow(Priority.SOMETIMES);
                                    prereleaseFeedbackSecondColumn.setMinWidth(10.0);

                                prereleaseFeedbackGrid.getColumnConstraints().add(prereleaseFeedbackSecondColumn);

                                RowConstraints prereleaseFeedbackFirstRow = new RowConstraints();

                                    prereleaseFeedbackFirstRow.setMinHeight(10.0);
                                    prereleaseFeedbackFirstRow.setValignment(VPos.TOP);
                                    prereleaseFeedbackFirstRow.setVgrow(Priority.SOMETIMES);

                                prereleaseFeedbackGrid.getRowConstraints().add(prereleaseFeedbackFirstRow);

                                RowConstraints prereleaseFeedbackSecondRow = new RowConstraints();

                                    prereleaseFeedbackSecondRow.setMinHeight(10.0);
                                    prereleaseFeedbackSecondRow.setVgrow(Priority.SOMETIMES);

                                prereleaseFeedbackGrid.getRowConstraints().add(prereleaseFeedbackSecondRow);

                                Label prereleaseFeedbackTitle = new Label();

                                    prereleaseFeedbackTitle.getStyleClass().add("setting-title");

                                    // Only this title and the log level title turn on wrapping, so
                                    // a long translated title breaks into lines instead of being
                                    // cut short.
                                    prereleaseFeedbackTitle.setText(resources.getString("settings.prereleaseFeedback"));
                                    prereleaseFeedbackTitle.setWrapText(true);

                                prereleaseFeedbackGrid.getChildren().add(prereleaseFeedbackTitle);

                                Label prereleaseFeedbackDescription = new Label();

                                    prereleaseFeedbackDescription.getStyleClass().add("setting-description");

                                    prereleaseFeedbackDescription.setText(resources.getString("settings.prereleaseFeedback.description"));
                                      GridPane.setColumnSpan(prereleaseFeedbackDescription, GridPane.REMAINING);
                                    GridPane.setHgrow(prereleaseFeedbackDescription, Priority.ALWAYS);
                                    GridPane.setRowIndex(prereleaseFeedbackDescription, 1);

                                prereleaseFeedbackGrid.getChildren().add(prereleaseFeedbackDescription);

                                Button giveFeedbackButton = new Button();

                                    giveFeedbackButton.setText(resources.getString("settings.giveFeedback"));
                                    // Uses a mouse-click handler rather than an action handler, so
                                    // the call happens only when the button is clicked with the
                                    // mouse.
                                    giveFeedbackButton.setOnMouseClicked(event -> this.controller.openDiscordFeedbackChannel());
                                      GridPane.setColumnIndex(giveFeedbackButton, 1);

                                prereleaseFeedbackGrid.getChildren().add(giveFeedbackButton);

                            generalContent.getChildren().add(prereleaseFeedbackGrid);

                            // Column 1 has no growth priority and no alignment, so the combo box
                            // stays at its preferred width on the right.
                            GridPane logLevelGrid = new GridPane();

                                logLevelGrid.getStyleClass().add("setting-container");

                                ColumnConstraints logLevelFirstColumn = new ColumnConstraints();

                                    logLevelFirstColumn.setHgrow(Priority.ALWAYS);
                                    logLevelFirstColumn.setMinWidth(10.0);

                                logLevelGrid.getColumnConstraints().add(logLevelFirstColumn);

                                ColumnConstraints logLevelSecondColumn = new ColumnConstraints();

                                    logLevelSecondColumn.setMinWidth(10.0);

                                logLevelGrid.getColumnConstraints().add(logLevelSecondColumn);

                                RowConstraints logLevelFirstRow = new RowConstraints();

                                    logLevelFirstRow.setMinHeight(10.0);
                                    logLevelFirstRow.setValignment(VPos.TOP);
                                    logLevelFirstRow.setVgrow(Priority.SOMETIMES);

                                logLevelGrid.getRowConstraints().add(logLevelFirstRow);

                                RowConstraints logLevelSecondRow = new RowConstraints();

                                    logLevelSecondRow.setMinHeight(10.0);
                                    logLevelSecondRow.setVgrow(Priority.SOMETIMES);

                                logLevelGrid.getRowConstraints().add(logLevelSecondRow);

                                Label logLevelTitle = new Label();

                                    logLevelTitle.getStyleClass().add("setting-title");

                                    logLevelTitle.setText(resources.getString("settings.general.logLevel"));
                                    logLevelTitle.setWrapText(true);

                                logLevelGrid.getChildren().add(logLevelTitle);

                                Label logLevelDescription = new Label();

                                    logLevelDescription.getStyleClass().add("setting-description");

                                    logLevelDescription.setText(resources.getString("settings.general.logLevel.description"));
                                      GridPane.setColumnSpan(logLevelDescription, GridPane.REMAINING);
                                    GridPane.setHgrow(logLevelDescription, Priority.ALWAYS);
                                    GridPane.setRowIndex(logLevelDescription, 1);

                                logLevelGrid.getChildren().add(logLevelDescription);

                                ComboBox logLevelComboBox = new ComboBox();

                                    this.controller.logLevelComboBox = logLevelComboBox;
                                    logLevelComboBox.setId("logLevelComboBox");
                                      GridPane.setColumnIndex(logLevelComboBox, 1);

                                logLevelGrid.getChildren().add(logLevelComboBox);

                            generalContent.getChildren().add(logLevelGrid);

                        generalScrollPane.setContent(generalContent);

                    generalTab.setContent(generalScrollPane);

                    // Same rotated header graphic as the other nine tabs, with its text from the
                    // settings.general key.
                    Group generalTabGraphic = new Group();

                        VBox generalTabGraphicBox = new VBox();

                            generalTabGraphicBox.setPrefWidth(200.0);
                            generalTabGraphicBox.setRotate(90.0);

                            Label generalTabLabel = new Label();

                                generalTabLabel.getStyleClass().add("tab-label");

                                generalTabLabel.setText(resources.getString("settings.general"));

                            generalTabGraphicBox.getChildren().add(generalTabLabel);

                        generalTabGraphic.getChildren().add(generalTabGraphicBox);

                    generalTab.setGraphic(generalTabGraphic);

                settingsTabPane.getTabs().add(generalTab);

             // VBox stores the constraint on the child, and it is set before the add. The tab pane
             // takes all the height left below the header: at the root's preferred 600, a header
             // 40 high leaves 560.
             VBox.setVgrow(settingsTabPane, Priority.ALWAYS);
            settingsRoot.getChildren().add(settingsTabPane);

         // Stored only after the whole tree is in place, so getRoot never exposes a root without
         // its tab pane.
         setRoot(settingsRoot);

        // Runs last, once every injected field has been assigned and the root stored, so
        // initialize can use all of them. An exception thrown from it still leaves the root set.
        this.controller.initialize();
    }
}
