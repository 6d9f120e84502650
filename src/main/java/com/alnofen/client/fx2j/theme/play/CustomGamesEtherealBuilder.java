/*
 * Builds in code the node tree for the custom games screen and ties it to a CustomGamesController,
 * following the Fx2jBuilder contract where build runs first and getRoot and getController are read
 * afterwards. build first resolves the controller, then creates each node, stores the named nodes
 * in controller fields, and binds button and menu actions to controller methods. The tree is a
 * StackPane with two layers. The lower layer is a row holding a growing play column (toolbar above
 * the game view container) and a fixed-width detail pane filled by a nested
 * GameDetailEtherealBuilder. The upper layer is a hidden loading overlay. The root is stored and
 * controller.initialize() is called only after every node is in place.
 */
package com.alnofen.client.fx2j.theme.play;

import com.alnofen.client.game.CustomGamesController;
import com.alnofen.client.game.GameDetailController;
import com.alnofen.client.ui.controls.LoadingSkeleton;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class CustomGamesEtherealBuilder implements Fx2jBuilder<CustomGamesController, StackPane> {

    /**
     * Null until build resolves it. If build gets neither a controller nor a factory, a controller
     * left by an earlier build is kept; on a fresh instance the first field write in build then
     * throws NullPointerException.
     */
    private CustomGamesController controller;
    /**
     * Assigned only at the end of build, so getRoot returns null before or during build rather
     * than a partly assembled tree.
     */
    private StackPane root;

    @Override
    public CustomGamesController getController() {
        return controller;
    }

    /**
     * A controller handed in by the caller takes precedence; otherwise the factory is asked for a
     * CustomGamesController instance, and the cast throws ClassCastException if the factory
     * returns some other type.
     */
    private void setController(CustomGamesController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null)
            controller = builderProvidedController;
        else if (controllerFactory != null)
            controller = (CustomGamesController) controllerFactory.apply(CustomGamesController.class);
    }

    @Override
    public StackPane getRoot() {
        return root;
    }

    private void setRoot(StackPane root) {
        this.root = root;
    }

    /**
     * Precondition: resources must be non-null and hold the keys games.create,
     * games.listUiScale.short, view.table and view.tiles, or ResourceBundle.getString throws
     * MissingResourceException partway through the build. The same bundle and factory are passed
     * on to the nested detail builder.
     */
    @Override
    public void build(CustomGamesController builderProvidedController, StackPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        StackPane gamesRoot = new StackPane();
        // Each named node is written into its controller field right after creation. All of these
        // writes finish before controller.initialize() at the end of build, so initialize sees
        // every field filled.
        controller.gamesRoot = gamesRoot;
        gamesRoot.setId("gamesRoot");
        gamesRoot.setMaxHeight(Double.MAX_VALUE);
        gamesRoot.setMaxWidth(Double.MAX_VALUE);
        HBox mainRow = new HBox();
        mainRow.setMaxHeight(Double.MAX_VALUE);
        mainRow.setMaxWidth(Double.MAX_VALUE);
        VBox playColumn = new VBox();
        playColumn.setMaxHeight(Double.MAX_VALUE);
        playColumn.setMaxWidth(Double.MAX_VALUE);
        playColumn.getStyleClass().add("play-surface");
        HBox toolbar = new HBox();
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setFillHeight(true);
        toolbar.setSpacing(10.0);
        toolbar.getStyleClass().add("custom-games-toolbar");
        Button createGameButton = new Button();
        controller.createGameButton = createGameButton;
        createGameButton.setId("createGameButton");
        // As the default button it fires on Enter when no focused node consumes the key.
        createGameButton.setDefaultButton(true);
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the button never shrinks below its
        // preferred width and its label is not clipped when the toolbar gets narrow.
        createGameButton.setMinWidth(Double.NEGATIVE_INFINITY);
        createGameButton.setMnemonicParsing(false);
        createGameButton.getStyleClass().add("create-game-button");
        createGameButton.setText(resources.getString("games.create"));
        // The lambda reads the controller field when the event fires, not when the handler is
        // attached.
        createGameButton.setOnAction(event -> controller.onCreateGameButtonClicked());
        toolbar.getChildren().add(createGameButton);
        HBox filterBox = new HBox();
        ToggleButton filterButton = new ToggleButton();
        controller.filterButton = filterButton;
        filterButton.setId("filterButton");
        filterButton.setMnemonicParsing(false);
        Region filterIcon = new Region();
        filterIcon.getStyleClass().add("icon");
        filterIcon.getStyleClass().add("filter-icon");
        filterIcon.getStyleClass().add("icon16x16");
        filterButton.setGraphic(filterIcon);
        filterButton.setOnAction(event -> controller.onFilterButtonClicked());
        filterBox.getChildren().add(filterButton);
        Label filteredGamesCountLabel = new Label();
        controller.filteredGamesCountLabel = filteredGamesCountLabel;
        filteredGamesCountLabel.setId("filteredGamesCountLabel");
        // An unmanaged node takes no space in the HBox layout, so showing or resizing the count
        // label does not move the filter button or the controls after it.
        filteredGamesCountLabel.setManaged(false);
        filteredGamesCountLabel.getStyleClass().add("filtered-items-count");
        filterBox.getChildren().add(filteredGamesCountLabel);
        filterBox.setAlignment(Pos.CENTER_LEFT);
        filterBox.setSpacing(10.0);
        filterBox.getStyleClass().add("vault-chrome");
        toolbar.getChildren().add(filterBox);
        HBox matchmakingToolbar = new HBox();
        controller.matchmakingToolbar = matchmakingToolbar;
        matchmakingToolbar.setId("matchmakingToolbar");
        HBox matchmakingQueuePane = new HBox();
        controller.matchmakingQueuePane = matchmakingQueuePane;
        matchmakingQueuePane.setId("matchmakingQueuePane");
        matchmakingQueuePane.setAlignment(Pos.CENTER_LEFT);
        matchmakingQueuePane.setSpacing(4.0);
        matchmakingQueuePane.getStyleClass().add("matchmaking-queue-pane");
        matchmakingToolbar.getChildren().add(matchmakingQueuePane);
        MenuButton matchmakingFactionsButton = new MenuButton();
        controller.matchmakingFactionsButton = matchmakingFactionsButton;
        matchmakingFactionsButton.setId("matchmakingFactionsButton");
        matchmakingFactionsButton.setMnemonicParsing(false);
        matchmakingFactionsButton.getStyleClass().add("matchmaking-factions-button");
        // Empty text leaves only the graphic visible: a row of four faction icons 2 pixels apart,
        // each styled through its own icon class plus the shared faction-menu-icon class.
        matchmakingFactionsButton.setText("");
        HBox factionIcons = new HBox();
        Region matchmakingUefFactionIcon = new Region();
        controller.matchmakingUefFactionIcon = matchmakingUefFactionIcon;
        matchmakingUefFactionIcon.setId("matchmakingUefFactionIcon");
        matchmakingUefFactionIcon.getStyleClass().add("uef-icon");
        matchmakingUefFactionIcon.getStyleClass().add("faction-menu-icon");
        factionIcons.getChildren().add(matchmakingUefFactionIcon);
        Region matchmakingCybranFactionIcon = new Region();
        controller.matchmakingCybranFactionIcon = matchmakingCybranFactionIcon;
        matchmakingCybranFactionIcon.setId("matchmakingCybranFactionIcon");
        matchmakingCybranFactionIcon.getStyleClass().add("cybran-icon");
        matchmakingCybranFactionIcon.getStyleClass().add("faction-menu-icon");
        factionIcons.getChildren().add(matchmakingCybranFactionIcon);
        Region matchmakingAeonFactionIcon = new Region();
        controller.matchmakingAeonFactionIcon = matchmakingAeonFactionIcon;
        matchmakingAeonFactionIcon.setId("matchmakingAeonFactionIcon");
        matchmakingAeonFactionIcon.getStyleClass().add("aeon-icon");
        matchmakingAeonFactionIcon.getStyleClass().add("faction-menu-icon");
        factionIcons.getChildren().add(matchmakingAeonFactionIcon);
        Region matchmakingSeraphimFactionIcon = new Region();
        controller.matchmakingSeraphimFactionIcon = matchmakingSeraphimFactionIcon;
        matchmakingSeraphimFactionIcon.setId("matchmakingSeraphimFactionIcon");
        matchmakingSeraphimFactionIcon.getStyleClass().add("seraphim-icon");
        matchmakingSeraphimFactionIcon.getStyleClass().add("faction-menu-icon");
        factionIcons.getChildren().add(matchmakingSeraphimFactionIcon);
        factionIcons.setSpacing(2.0);
        matchmakingFactionsButton.setGraphic(factionIcons);
        CheckMenuItem matchmakingUefFactionMenuItem = new CheckMenuItem();
        controller.matchmakingUefFactionMenuItem = matchmakingUefFactionMenuItem;
        matchmakingUefFactionMenuItem.setId("matchmakingUefFactionMenuItem");
        matchmakingUefFactionMenuItem.setMnemonicParsing(false);
        // All four faction items start selected. Every item calls the same argument-less
        // controller method, so that handler cannot tell which item changed from its call alone;
        // it has to read the selection state from the four item fields.
        matchmakingUefFactionMenuItem.setSelected(true);
        matchmakingUefFactionMenuItem.setText("UEF");
        Region uefMenuIcon = new Region();
        uefMenuIcon.getStyleClass().add("uef-icon");
        uefMenuIcon.getStyleClass().add("faction-menu-item-icon");
        matchmakingUefFactionMenuItem.setGraphic(uefMenuIcon);
        matchmakingUefFactionMenuItem.setOnAction(event -> controller.onMatchmakingFactionMenuItemClicked());
        matchmakingFactionsButton.getItems().add(matchmakingUefFactionMenuItem);
        CheckMenuItem matchmakingCybranFactionMenuItem = new CheckMenuItem();
        controller.matchmakingCybranFactionMenuItem = matchmakingCybranFactionMenuItem;
        matchmakingCybranFactionMenuItem.setId("matchmakingCybranFactionMenuItem");
        matchmakingCybranFactionMenuItem.setMnemonicParsing(false);
        matchmakingCybranFactionMenuItem.setSelected(true);
        matchmakingCybranFactionMenuItem.setText("Cybran");
        Region cybranMenuIcon = new Region();
        cybranMenuIcon.getStyleClass().add("cybran-icon");
        cybranMenuIcon.getStyleClass().add("faction-menu-item-icon");
        matchmakingCybranFactionMenuItem.setGraphic(cybranMenuIcon);
        matchmakingCybranFactionMenuItem.setOnAction(event -> controller.onMatchmakingFactionMenuItemClicked());
        matchmakingFactionsButton.getItems().add(matchmakingCybranFactionMenuItem);
        CheckMenuItem matchmakingAeonFactionMenuItem = new CheckMenuItem();
        controller.matchmakingAeonFactionMenuItem = matchmakingAeonFactionMenuItem;
        matchmakingAeonFactionMenuItem.setId("matchmakingAeonFactionMenuItem");
        matchmakingAeonFactionMenuItem.setMnemonicParsing(false);
        matchmakingAeonFactionMenuItem.setSelected(true);
        matchmakingAeonFactionMenuItem.setText("Aeon");
        Region aeonMenuIcon = new Region();
        aeonMenuIcon.getStyleClass().add("aeon-icon");
        aeonMenuIcon.getStyleClass().add("faction-menu-item-icon");
        matchmakingAeonFactionMenuItem.setGraphic(aeonMenuIcon);
        matchmakingAeonFactionMenuItem.setOnAction(event -> controller.onMatchmakingFactionMenuItemClicked());
        matchmakingFactionsButton.getItems().add(matchmakingAeonFactionMenuItem);
        CheckMenuItem matchmakingSeraphimFactionMenuItem = new CheckMenuItem();
        controller.matchmakingSeraphimFactionMenuItem = matchmakingSeraphimFactionMenuItem;
        matchmakingSeraphimFactionMenuItem.setId("matchmakingSeraphimFactionMenuItem");
        matchmakingSeraphimFactionMenuItem.setMnemonicParsing(false);
        matchmakingSeraphimFactionMenuItem.setSelected(true);
        matchmakingSeraphimFactionMenuItem.setText("Seraphim");
        Region seraphimMenuIcon = new Region();
        seraphimMenuIcon.getStyleClass().add("seraphim-icon");
        seraphimMenuIcon.getStyleClass().add("faction-menu-item-icon");
        matchmakingSeraphimFactionMenuItem.setGraphic(seraphimMenuIcon);
        matchmakingSeraphimFactionMenuItem.setOnAction(event -> controller.onMatchmakingFactionMenuItemClicked());
        matchmakingFactionsButton.getItems().add(matchmakingSeraphimFactionMenuItem);
        matchmakingToolbar.getChildren().add(matchmakingFactionsButton);
        Button matchmakingPartyButton = new Button();
        controller.matchmakingPartyButton = matchmakingPartyButton;
        matchmakingPartyButton.setId("matchmakingPartyButton");
        matchmakingPartyButton.setMnemonicParsing(false);
        matchmakingPartyButton.getStyleClass().add("matchmaking-party-button");
        matchmakingPartyButton.setText("");
        // The button shows only this styled icon region, since its text is empty.
        Region partyIcon = new Region();
        partyIcon.getStyleClass().add("matchmaking-party-icon");
        matchmakingPartyButton.setGraphic(partyIcon);
        matchmakingPartyButton.setOnAction(event -> controller.onMatchmakingPartyButtonClicked());
        matchmakingToolbar.getChildren().add(matchmakingPartyButton);
        matchmakingToolbar.setAlignment(Pos.CENTER_LEFT);
        matchmakingToolbar.setSpacing(6.0);
        matchmakingToolbar.getStyleClass().add("matchmaking-toolbar");
        toolbar.getChildren().add(matchmakingToolbar);
        // Growing with Priority.ALWAYS, the spacer absorbs all spare toolbar width and pushes the
        // controls after it to the right edge. A minimum width of 0 lets it collapse completely
        // when the toolbar is narrow.
        Region toolbarSpacer = new Region();
        toolbarSpacer.setMinWidth(0.0);
        HBox.setHgrow(toolbarSpacer, Priority.ALWAYS);
        toolbar.getChildren().add(toolbarSpacer);
        HBox uiScaleControl = new HBox();
        uiScaleControl.setAlignment(Pos.CENTER);
        uiScaleControl.setFillHeight(false);
        uiScaleControl.setSpacing(5.0);
        uiScaleControl.getStyleClass().add("custom-games-ui-scale-control");
        Label uiScaleLabel = new Label();
        uiScaleLabel.getStyleClass().add("custom-games-ui-scale-label");
        uiScaleLabel.setText(resources.getString("games.listUiScale.short"));
        uiScaleControl.getChildren().add(uiScaleLabel);
        Slider customGamesListUiScaleSlider = new Slider();
        controller.customGamesListUiScaleSlider = customGamesListUiScaleSlider;
        customGamesListUiScaleSlider.setId("customGamesListUiScaleSlider");
        // The range is 1.0 to 1.6 with major ticks every 0.1. snapToTicks makes dragged values
        // settle on tick marks, and the block increment of 0.05 is the step used for keyboard
        // changes. setMin follows setMax here, so the range is never inverted while it is being
        // set.
        customGamesListUiScaleSlider.setBlockIncrement(0.05);
        customGamesListUiScaleSlider.setMajorTickUnit(0.1);
        customGamesListUiScaleSlider.setMax(1.6);
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, which caps the slider's height at its
        // preferred height so the HBox does not stretch it vertically.
        customGamesListUiScaleSlider.setMaxHeight(Double.NEGATIVE_INFINITY);
        customGamesListUiScaleSlider.setMin(1.0);
        customGamesListUiScaleSlider.setPrefWidth(118.0);
        customGamesListUiScaleSlider.setSnapToTicks(true);
        customGamesListUiScaleSlider.getStyleClass().add("voice-slider");
        customGamesListUiScaleSlider.getStyleClass().add("custom-games-list-ui-scale-slider");
        uiScaleControl.getChildren().add(customGamesListUiScaleSlider);
        Label customGamesListUiScaleValueLabel = new Label();
        controller.customGamesListUiScaleValueLabel = customGamesListUiScaleValueLabel;
        customGamesListUiScaleValueLabel.setId("customGamesListUiScaleValueLabel");
        // The minimum width of 34 keeps the label from shrinking, so a change of text does not
        // shift the slider. The initial text is fixed here and is not read from the slider value.
        customGamesListUiScaleValueLabel.setMinWidth(34.0);
        customGamesListUiScaleValueLabel.getStyleClass().add("custom-games-ui-scale-value");
        customGamesListUiScaleValueLabel.setText("100 %");
        uiScaleControl.getChildren().add(customGamesListUiScaleValueLabel);
        toolbar.getChildren().add(uiScaleControl);
        ToggleButton tableButton = new ToggleButton();
        controller.tableButton = tableButton;
        tableButton.setId("tableButton");
        tableButton.setMinWidth(Double.NEGATIVE_INFINITY);
        tableButton.setMnemonicParsing(false);
        tableButton.getStyleClass().add("game-list-type");
        tableButton.setText(resources.getString("view.table"));
        // Table and tiles share this group, so selecting one deselects the other, and at most one
        // view button is selected at a time.
        ToggleGroup viewToggleGroup = new ToggleGroup();
        controller.viewToggleGroup = viewToggleGroup;
        tableButton.setToggleGroup(viewToggleGroup);
        Region tableIcon = new Region();
        tableIcon.getStyleClass().add("icon");
        tableIcon.getStyleClass().add("table-icon");
        tableButton.setGraphic(tableIcon);
        tableButton.setOnAction(event -> controller.onTableButtonClicked());
        toolbar.getChildren().add(tableButton);
        ToggleButton tilesButton = new ToggleButton();
        controller.tilesButton = tilesButton;
        tilesButton.setId("tilesButton");
        tilesButton.setMinWidth(Double.NEGATIVE_INFINITY);
        tilesButton.setMnemonicParsing(false);
        // Tiles is the view selected at start; the table button is left unselected.
        tilesButton.setSelected(true);
        tilesButton.getStyleClass().add("game-list-type");
        tilesButton.setText(resources.getString("view.tiles"));
        tilesButton.setToggleGroup(viewToggleGroup);
        Region tilesIcon = new Region();
        tilesIcon.getStyleClass().add("icon");
        tilesIcon.getStyleClass().add("tiles-icon");
        tilesButton.setGraphic(tilesIcon);
        tilesButton.setOnAction(event -> controller.onTilesButtonClicked());
        toolbar.getChildren().add(tilesButton);
        ToggleButton toggleGameDetailPaneButton = new ToggleButton();
        controller.toggleGameDetailPaneButton = toggleGameDetailPaneButton;
        toggleGameDetailPaneButton.setId("toggleGameDetailPaneButton");
        toggleGameDetailPaneButton.setMnemonicParsing(false);
        toggleGameDetailPaneButton.getStyleClass().add("pane-toggler");
        toggleGameDetailPaneButton.getStyleClass().add("right");
        Region toggleIcon = new Region();
        toggleIcon.getStyleClass().add("icon");
        toggleIcon.getStyleClass().add("toggle-icon");
        toggleGameDetailPaneButton.setGraphic(toggleIcon);
        toolbar.getChildren().add(toggleGameDetailPaneButton);
        // Insets order is top, right, bottom, left: 10 pixels above, below and on the left, and
        // none on the right.
        Insets toolbarPadding = new Insets(10.0, 0.0, 10.0, 10.0);
        toolbar.setPadding(toolbarPadding);
        playColumn.getChildren().add(toolbar);
        AnchorPane gameViewContainer = new AnchorPane();
        controller.gameViewContainer = gameViewContainer;
        gameViewContainer.setId("gameViewContainer");
        // The unbounded maximum size together with Vgrow ALWAYS lets the container take all the
        // column height left below the toolbar.
        gameViewContainer.setMaxHeight(Double.MAX_VALUE);
        gameViewContainer.setMaxWidth(Double.MAX_VALUE);
        Insets containerPadding = new Insets(0.0, 10.0, 0.0, 10.0);
        gameViewContainer.setPadding(containerPadding);
        VBox.setVgrow(gameViewContainer, Priority.ALWAYS);
        playColumn.getChildren().add(gameViewContainer);
        // Only the play column grows horizontally; the detail pane is fixed. In a 1200 pixel wide
        // row, with the HBox's spacing left at its default of zero, the column gets 1200 − 300 =
        // 900 pixels.
        HBox.setHgrow(playColumn, Priority.ALWAYS);
        mainRow.getChildren().add(playColumn);
        ScrollPane gameDetailPane = new ScrollPane();
        controller.gameDetailPane = gameDetailPane;
        gameDetailPane.setId("gameDetailPane");
        gameDetailPane.setFitToWidth(true);
        // Equal minimum, preferred and maximum widths pin the pane at 300 pixels. fitToWidth makes
        // the detail grid follow the viewport width instead of scrolling sideways.
        gameDetailPane.setMaxWidth(300.0);
        gameDetailPane.setMinWidth(300.0);
        gameDetailPane.setPrefWidth(300.0);
        gameDetailPane.getStyleClass().add("game-detail-pane");
        gameDetailPane.getStyleClass().add("play-surface");
        // The nested builder gets no controller and no root, so it resolves its own controller
        // through the same factory and builds its own grid. Its build finishes here, before this
        // controller's initialize, so gameDetailController is already set when initialize runs.
        GameDetailEtherealBuilder gameDetailBuilder = new GameDetailEtherealBuilder();
        gameDetailBuilder.build(null, null, resources, controllerFactory);
        GridPane gameDetail = gameDetailBuilder.getRoot();
        GameDetailController gameDetailController = gameDetailBuilder.getController();
        controller.gameDetailController = gameDetailController;
        gameDetail.setId("gameDetail");
        // The detail grid starts hidden; the pane around it stays in the layout and keeps its 300
        // pixels.
        gameDetail.setVisible(false);
        gameDetailPane.setContent(gameDetail);
        HBox.setHgrow(gameDetailPane, Priority.NEVER);
        mainRow.getChildren().add(gameDetailPane);
        gamesRoot.getChildren().add(mainRow);
        // The overlay is added to gamesRoot after mainRow, and a StackPane paints later children
        // on top, so when shown the skeleton covers the whole games view.
        StackPane gamesLoadingOverlay = new StackPane();
        controller.gamesLoadingOverlay = gamesLoadingOverlay;
        gamesLoadingOverlay.setId("gamesLoadingOverlay");
        LoadingSkeleton loadingSkeleton = new LoadingSkeleton();
        gamesLoadingOverlay.getChildren().add(loadingSkeleton);
        gamesLoadingOverlay.setAlignment(Pos.CENTER);
        // As an unmanaged child, the overlay is not sized or positioned by the StackPane layout,
        // despite its unbounded maximum size.
        gamesLoadingOverlay.setManaged(false);
        gamesLoadingOverlay.setMaxHeight(Double.MAX_VALUE);
        gamesLoadingOverlay.setMaxWidth(Double.MAX_VALUE);
        // Mouse transparency lets clicks pass through to the controls underneath even while the
        // overlay is visible.
        gamesLoadingOverlay.setMouseTransparent(true);
        gamesLoadingOverlay.setVisible(false);
        gamesRoot.getChildren().add(gamesLoadingOverlay);
        // The root is stored only once the full tree is assembled.
        setRoot(gamesRoot);
        // initialize is called last because it needs every controller field filled and the detail
        // controller built. Moving this call earlier would expose fields that are still null.
        controller.initialize();
    }
}
