/*
 * Builds the custom games screen in code as a StackPane tree: a row holding a main column (toolbar
 * over a game view container) beside a fixed-width detail pane, with a hidden loading overlay
 * stacked on top. build first picks a controller, then creates each node, stores the named ones in
 * the controller's fields and hooks button and menu actions to controller methods. It embeds the
 * root and controller made by a nested GameDetailBuilder, records its own root, and calls
 * controller.initialize() last. getController and getRoot return null on a fresh builder until
 * build has run.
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

/**
 * Builder for {@link CustomGamesController}.
 */
public class CustomGamesBuilder implements Fx2jBuilder<CustomGamesController, StackPane> {
  /**
   * Chosen by setController at the start of build; every node field and every event lambda below
   * goes through this reference.
   */
  private CustomGamesController controller;
  /**
   * Assigned only near the end of build, so it stays null if build fails before then.
   */
  private StackPane root;

  /** Gets the controller for this builder. */
  @Override
  public CustomGamesController getController() {
    return controller;
  }

  /**
   * A controller passed in wins, and the factory is asked only when none is given. The cast throws
   * ClassCastException if the factory's object for this class key is not a CustomGamesController.
   * If both arguments are null the field keeps its old value, which is null on a fresh builder, so
   * build then fails at its first controller field assignment.
   */
  private void setController(CustomGamesController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
    if (builderProvidedController != null) {
      controller = builderProvidedController;
    } else if (controllerFactory != null) {
      controller = (CustomGamesController) controllerFactory.apply(CustomGamesController.class);
    }
  }

  /** Gets the root for this builder. */
  @Override
  public StackPane getRoot() {
    return root;
  }

  private void setRoot(StackPane root) {
    this.root = root;
  }

  /** Initializes and builds this class including the controller and root. */
  @Override
  public void build(CustomGamesController builderProvidedController, StackPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
    // Has to run first, because the next steps write straight into controller fields.
    setController(builderProvidedController, controllerFactory);
    StackPane gamesRoot = new StackPane();
    
    // Each named node goes into its controller field as soon as it is created, so all fields are
    // filled before initialize() at the end of build.
    controller.gamesRoot = gamesRoot;
    gamesRoot.setId("gamesRoot");
    gamesRoot.setAlignment(Pos.TOP_CENTER);
    // MAX_VALUE maximum sizes let the pane stretch to whatever its parent offers, rather than
    // stopping at its preferred size.
    gamesRoot.setMaxHeight(java.lang.Double.MAX_VALUE);
    gamesRoot.setMaxWidth(java.lang.Double.MAX_VALUE);
    HBox gamesRow = new HBox();
    
    gamesRow.setMaxHeight(java.lang.Double.MAX_VALUE);
    gamesRow.setMaxWidth(java.lang.Double.MAX_VALUE);
    VBox mainColumn = new VBox();
    
    mainColumn.setMaxHeight(java.lang.Double.MAX_VALUE);
    mainColumn.setMaxWidth(java.lang.Double.MAX_VALUE);
    mainColumn.getStyleClass().add("play-surface");
    HBox toolbar = new HBox();
    
    toolbar.setAlignment(Pos.CENTER_LEFT);
    toolbar.setFillHeight(true);
    toolbar.setSpacing(10);
    toolbar.getStyleClass().add("custom-games-toolbar");
    Button createGameButton = new Button();
    
    controller.createGameButton = createGameButton;
    createGameButton.setId("createGameButton");
    // As the default button it fires when Enter is pressed in its scene and no other node consumes
    // the key.
    createGameButton.setDefaultButton(true);
    // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the button keeps its preferred width and the
    // toolbar cannot squeeze its text.
    createGameButton.setMinWidth(java.lang.Double.NEGATIVE_INFINITY);
    // With mnemonic parsing off, an underscore in the localized text is shown as is rather than
    // marking a shortcut key.
    createGameButton.setMnemonicParsing(false);
    createGameButton.getStyleClass().add("create-game-button");
    // getString throws MissingResourceException for an absent key, so the bundle must hold every
    // key used here.
    createGameButton.setText(resources.getString("games.create"));
    // The lambda reads the controller field when clicked, not when built, so it calls whichever
    // controller the field holds at that moment.
    createGameButton.setOnAction(event -> controller.onCreateGameButtonClicked());
    toolbar.getChildren().add(createGameButton);
    HBox filterGroup = new HBox();
    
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
    filterGroup.getChildren().add(filterButton);
    Label filteredGamesCountLabel = new Label();
    
    controller.filteredGamesCountLabel = filteredGamesCountLabel;
    filteredGamesCountLabel.setId("filteredGamesCountLabel");
    // An unmanaged child is neither sized nor positioned by the HBox and adds nothing to
    // filterGroup's width, though it is still drawn.
    filteredGamesCountLabel.setManaged(false);
    filteredGamesCountLabel.getStyleClass().add("filtered-items-count");
    filterGroup.getChildren().add(filteredGamesCountLabel);
    filterGroup.setAlignment(Pos.CENTER_LEFT);
    filterGroup.setSpacing(10);
    filterGroup.getStyleClass().add("vault-chrome");
    toolbar.getChildren().add(filterGroup);
    HBox matchmakingToolbar = new HBox();
    
    controller.matchmakingToolbar = matchmakingToolbar;
    matchmakingToolbar.setId("matchmakingToolbar");
    HBox matchmakingQueuePane = new HBox();
    
    controller.matchmakingQueuePane = matchmakingQueuePane;
    matchmakingQueuePane.setId("matchmakingQueuePane");
    matchmakingQueuePane.setAlignment(Pos.CENTER_LEFT);
    matchmakingQueuePane.setSpacing(4);
    matchmakingQueuePane.getStyleClass().add("matchmaking-queue-pane");
    matchmakingToolbar.getChildren().add(matchmakingQueuePane);
    MenuButton matchmakingFactionsButton = new MenuButton();
    
    controller.matchmakingFactionsButton = matchmakingFactionsButton;
    matchmakingFactionsButton.setId("matchmakingFactionsButton");
    matchmakingFactionsButton.setMnemonicParsing(false);
    matchmakingFactionsButton.getStyleClass().add("matchmaking-factions-button");
    // Empty text leaves only the graphic of four faction icons showing on the button.
    matchmakingFactionsButton.setText("");
    HBox factionsIcons = new HBox();
    
    Region matchmakingUefFactionIcon = new Region();
    
    controller.matchmakingUefFactionIcon = matchmakingUefFactionIcon;
    matchmakingUefFactionIcon.setId("matchmakingUefFactionIcon");
    matchmakingUefFactionIcon.getStyleClass().add("uef-icon");
    matchmakingUefFactionIcon.getStyleClass().add("faction-menu-icon");
    factionsIcons.getChildren().add(matchmakingUefFactionIcon);
    Region matchmakingCybranFactionIcon = new Region();
    
    controller.matchmakingCybranFactionIcon = matchmakingCybranFactionIcon;
    matchmakingCybranFactionIcon.setId("matchmakingCybranFactionIcon");
    matchmakingCybranFactionIcon.getStyleClass().add("cybran-icon");
    matchmakingCybranFactionIcon.getStyleClass().add("faction-menu-icon");
    factionsIcons.getChildren().add(matchmakingCybranFactionIcon);
    Region matchmakingAeonFactionIcon = new Region();
    
    controller.matchmakingAeonFactionIcon = matchmakingAeonFactionIcon;
    matchmakingAeonFactionIcon.setId("matchmakingAeonFactionIcon");
    matchmakingAeonFactionIcon.getStyleClass().add("aeon-icon");
    matchmakingAeonFactionIcon.getStyleClass().add("faction-menu-icon");
    factionsIcons.getChildren().add(matchmakingAeonFactionIcon);
    Region matchmakingSeraphimFactionIcon = new Region();
    
    controller.matchmakingSeraphimFactionIcon = matchmakingSeraphimFactionIcon;
    matchmakingSeraphimFactionIcon.setId("matchmakingSeraphimFactionIcon");
    matchmakingSeraphimFactionIcon.getStyleClass().add("seraphim-icon");
    matchmakingSeraphimFactionIcon.getStyleClass().add("faction-menu-icon");
    factionsIcons.getChildren().add(matchmakingSeraphimFactionIcon);
    factionsIcons.setSpacing(2);
    matchmakingFactionsButton.setGraphic(factionsIcons);
    CheckMenuItem matchmakingUefFactionMenuItem = new CheckMenuItem();
    
    controller.matchmakingUefFactionMenuItem = matchmakingUefFactionMenuItem;
    matchmakingUefFactionMenuItem.setId("matchmakingUefFactionMenuItem");
    matchmakingUefFactionMenuItem.setMnemonicParsing(false);
    // All four faction items start checked. Each item calls the same no-argument handler, so the
    // handler is not told which item changed.
    matchmakingUefFactionMenuItem.setSelected(true);
    matchmakingUefFactionMenuItem.setText("UEF");
    Region uefMenuItemIcon = new Region();
    
    uefMenuItemIcon.getStyleClass().add("uef-icon");
    uefMenuItemIcon.getStyleClass().add("faction-menu-item-icon");
    matchmakingUefFactionMenuItem.setGraphic(uefMenuItemIcon);
    matchmakingUefFactionMenuItem.setOnAction(event -> controller.onMatchmakingFactionMenuItemClicked());
    matchmakingFactionsButton.getItems().add(matchmakingUefFactionMenuItem);
    CheckMenuItem matchmakingCybranFactionMenuItem = new CheckMenuItem();
    
    controller.matchmakingCybranFactionMenuItem = matchmakingCybranFactionMenuItem;
    matchmakingCybranFactionMenuItem.setId("matchmakingCybranFactionMenuItem");
    matchmakingCybranFactionMenuItem.setMnemonicParsing(false);
    matchmakingCybranFactionMenuItem.setSelected(true);
    matchmakingCybranFactionMenuItem.setText("Cybran");
    Region cybranMenuItemIcon = new Region();
    
    cybranMenuItemIcon.getStyleClass().add("cybran-icon");
    cybranMenuItemIcon.getStyleClass().add("faction-menu-item-icon");
    matchmakingCybranFactionMenuItem.setGraphic(cybranMenuItemIcon);
    matchmakingCybranFactionMenuItem.setOnAction(event -> controller.onMatchmakingFactionMenuItemClicked());
    matchmakingFactionsButton.getItems().add(matchmakingCybranFactionMenuItem);
    CheckMenuItem matchmakingAeonFactionMenuItem = new CheckMenuItem();
    
    controller.matchmakingAeonFactionMenuItem = matchmakingAeonFactionMenuItem;
    matchmakingAeonFactionMenuItem.setId("matchmakingAeonFactionMenuItem");
    matchmakingAeonFactionMenuItem.setMnemonicParsing(false);
    matchmakingAeonFactionMenuItem.setSelected(true);
    matchmakingAeonFactionMenuItem.setText("Aeon");
    Region aeonMenuItemIcon = new Region();
    
    aeonMenuItemIcon.getStyleClass().add("aeon-icon");
    aeonMenuItemIcon.getStyleClass().add("faction-menu-item-icon");
    matchmakingAeonFactionMenuItem.setGraphic(aeonMenuItemIcon);
    matchmakingAeonFactionMenuItem.setOnAction(event -> controller.onMatchmakingFactionMenuItemClicked());
    matchmakingFactionsButton.getItems().add(matchmakingAeonFactionMenuItem);
    CheckMenuItem matchmakingSeraphimFactionMenuItem = new CheckMenuItem();
    
    controller.matchmakingSeraphimFactionMenuItem = matchmakingSeraphimFactionMenuItem;
    matchmakingSeraphimFactionMenuItem.setId("matchmakingSeraphimFactionMenuItem");
    matchmakingSeraphimFactionMenuItem.setMnemonicParsing(false);
    matchmakingSeraphimFactionMenuItem.setSelected(true);
    matchmakingSeraphimFactionMenuItem.setText("Seraphim");
    Region seraphimMenuItemIcon = new Region();
    
    seraphimMenuItemIcon.getStyleClass().add("seraphim-icon");
    seraphimMenuItemIcon.getStyleClass().add("faction-menu-item-icon");
    matchmakingSeraphimFactionMenuItem.setGraphic(seraphimMenuItemIcon);
    matchmakingSeraphimFactionMenuItem.setOnAction(event -> controller.onMatchmakingFactionMenuItemClicked());
    matchmakingFactionsButton.getItems().add(matchmakingSeraphimFactionMenuItem);
    matchmakingToolbar.getChildren().add(matchmakingFactionsButton);
    Button matchmakingPartyButton = new Button();
    
    controller.matchmakingPartyButton = matchmakingPartyButton;
    matchmakingPartyButton.setId("matchmakingPartyButton");
    matchmakingPartyButton.setMnemonicParsing(false);
    matchmakingPartyButton.getStyleClass().add("matchmaking-party-button");
    matchmakingPartyButton.setText("");
    Region matchmakingPartyIcon = new Region();
    
    matchmakingPartyIcon.getStyleClass().add("matchmaking-party-icon");
    matchmakingPartyButton.setGraphic(matchmakingPartyIcon);
    matchmakingPartyButton.setOnAction(event -> controller.onMatchmakingPartyButtonClicked());
    matchmakingToolbar.getChildren().add(matchmakingPartyButton);
    matchmakingToolbar.setAlignment(Pos.CENTER_LEFT);
    matchmakingToolbar.setSpacing(6);
    matchmakingToolbar.getStyleClass().add("matchmaking-toolbar");
    toolbar.getChildren().add(matchmakingToolbar);
    Region toolbarSpacer = new Region();
    
    // A minimum width of 0 lets the spacer shrink away entirely when the toolbar is narrow.
    toolbarSpacer.setMinWidth(0);
    // Hgrow ALWAYS gives this spacer all spare toolbar width, which pushes the scale control, the
    // view toggles and the detail toggle to the right end.
    HBox.setHgrow(toolbarSpacer, Priority.ALWAYS);
    toolbar.getChildren().add(toolbarSpacer);
    HBox uiScaleControl = new HBox();
    
    uiScaleControl.setAlignment(Pos.CENTER);
    uiScaleControl.setFillHeight(false);
    uiScaleControl.setSpacing(5);
    uiScaleControl.getStyleClass().add("custom-games-ui-scale-control");
    Label uiScaleLabel = new Label();
    
    uiScaleLabel.getStyleClass().add("custom-games-ui-scale-label");
    uiScaleLabel.setText(resources.getString("games.listUiScale.short"));
    uiScaleControl.getChildren().add(uiScaleLabel);
    Slider customGamesListUiScaleSlider = new Slider();
    
    controller.customGamesListUiScaleSlider = customGamesListUiScaleSlider;
    customGamesListUiScaleSlider.setId("customGamesListUiScaleSlider");
    // The slider runs from 1.0 to 1.6 and snaps to ticks based on the 0.1 major unit, so it takes
    // a few set scale steps rather than any value in between.
    customGamesListUiScaleSlider.setBlockIncrement(0.05);
    customGamesListUiScaleSlider.setMajorTickUnit(0.1);
    customGamesListUiScaleSlider.setMax(1.6);
    // USE_PREF_SIZE as the maximum height keeps the slider at its preferred height inside the row.
    customGamesListUiScaleSlider.setMaxHeight(java.lang.Double.NEGATIVE_INFINITY);
    // Setting min after max clamps the slider's default value of 0 up to 1.0, so it starts at its
    // minimum.
    customGamesListUiScaleSlider.setMin(1.0);
    customGamesListUiScaleSlider.setPrefWidth(118);
    customGamesListUiScaleSlider.setSnapToTicks(true);
    customGamesListUiScaleSlider.getStyleClass().add("voice-slider");
    customGamesListUiScaleSlider.getStyleClass().add("custom-games-list-ui-scale-slider");
    uiScaleControl.getChildren().add(customGamesListUiScaleSlider);
    Label customGamesListUiScaleValueLabel = new Label();
    
    controller.customGamesListUiScaleValueLabel = customGamesListUiScaleValueLabel;
    customGamesListUiScaleValueLabel.setId("customGamesListUiScaleValueLabel");
    customGamesListUiScaleValueLabel.setMinWidth(34);
    customGamesListUiScaleValueLabel.getStyleClass().add("custom-games-ui-scale-value");
    // The starting text matches the clamped slider value of 1.0 written as a percentage, until
    // other code changes the label.
    customGamesListUiScaleValueLabel.setText("100 %");
    uiScaleControl.getChildren().add(customGamesListUiScaleValueLabel);
    toolbar.getChildren().add(uiScaleControl);
    ToggleButton tableButton = new ToggleButton();
    
    controller.tableButton = tableButton;
    tableButton.setId("tableButton");
    tableButton.setMinWidth(java.lang.Double.NEGATIVE_INFINITY);
    tableButton.setMnemonicParsing(false);
    tableButton.getStyleClass().add("game-list-type");
    tableButton.setText(resources.getString("view.table"));
    // Putting both view toggles in one group lets at most one be selected at a time.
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
    tilesButton.setMinWidth(java.lang.Double.NEGATIVE_INFINITY);
    tilesButton.setMnemonicParsing(false);
    // Tiles is selected before it joins the group, so joining makes it the group's initial
    // selection and table starts unselected.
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
    // Insets take top, right, bottom, left: 10 on top, bottom and left, and none on the right,
    // where the detail toggle sits.
    Insets insets0 = new Insets(10.0, 0.0, 10.0, 10.0);
    toolbar.setPadding(insets0);
    mainColumn.getChildren().add(toolbar);
    AnchorPane gameViewContainer = new AnchorPane();
    
    controller.gameViewContainer = gameViewContainer;
    gameViewContainer.setId("gameViewContainer");
    gameViewContainer.setMaxHeight(java.lang.Double.MAX_VALUE);
    gameViewContainer.setMaxWidth(java.lang.Double.MAX_VALUE);
    // Only left and right padding of 10, so the game view reaches the toolbar above and the bottom
    // edge below.
    Insets insets1 = new Insets(0.0, 10.0, 0.0, 10.0);
    gameViewContainer.setPadding(insets1);
    // Vgrow ALWAYS gives the container all the column height the toolbar leaves over.
    VBox.setVgrow(gameViewContainer, Priority.ALWAYS);
    mainColumn.getChildren().add(gameViewContainer);
    // The main column takes all the row width left after the 300-wide detail pane.
    HBox.setHgrow(mainColumn, Priority.ALWAYS);
    gamesRow.getChildren().add(mainColumn);
    ScrollPane gameDetailPane = new ScrollPane();
    
    controller.gameDetailPane = gameDetailPane;
    gameDetailPane.setId("gameDetailPane");
    // fitToWidth stretches the detail content to the viewport width, so only vertical scrolling is
    // needed.
    gameDetailPane.setFitToWidth(true);
    // Equal min, preferred and max widths fix the pane at exactly 300, so the row cannot grow or
    // shrink it.
    gameDetailPane.setMaxWidth(300);
    gameDetailPane.setMinWidth(300);
    gameDetailPane.setPrefWidth(300);
    gameDetailPane.getStyleClass().add("game-detail-pane");
    gameDetailPane.getStyleClass().add("play-surface");
    GameDetailBuilder gameDetailBuilder = new GameDetailBuilder();
    // Passing null controller and root makes the nested builder obtain its controller from the
    // same factory, so both screens share one way of creating controllers.
    gameDetailBuilder.build(null, null, resources, controllerFactory);
    GridPane gameDetail = gameDetailBuilder.getRoot();
    GameDetailController gameDetailController = gameDetailBuilder.getController();
    // The nested controller is handed over here, before initialize() is called at the end.
    controller.gameDetailController = gameDetailController;
    
    gameDetail.setId("gameDetail");
    // The detail content starts hidden but stays managed, so it still takes up layout space in the
    // scroll pane.
    gameDetail.setVisible(false);
    gameDetailPane.setContent(gameDetail);
    gamesRow.getChildren().add(gameDetailPane);
    gamesRoot.getChildren().add(gamesRow);
    // Added after gamesRow, the overlay is the last StackPane child and so is drawn above the game
    // list.
    StackPane gamesLoadingOverlay = new StackPane();
    
    controller.gamesLoadingOverlay = gamesLoadingOverlay;
    gamesLoadingOverlay.setId("gamesLoadingOverlay");
    LoadingSkeleton loadingSkeleton = new LoadingSkeleton();
    
    gamesLoadingOverlay.getChildren().add(loadingSkeleton);
    gamesLoadingOverlay.setAlignment(Pos.CENTER);
    // Unmanaged, the overlay does not count toward gamesRoot's size, and the StackPane does not
    // resize or align it.
    gamesLoadingOverlay.setManaged(false);
    gamesLoadingOverlay.setMaxHeight(java.lang.Double.MAX_VALUE);
    gamesLoadingOverlay.setMaxWidth(java.lang.Double.MAX_VALUE);
    // Mouse transparency lets clicks pass through to the games underneath even while the overlay
    // is shown.
    gamesLoadingOverlay.setMouseTransparent(true);
    gamesLoadingOverlay.setVisible(false);
    gamesRoot.getChildren().add(gamesLoadingOverlay);
    // The root is stored before initialize() runs, so getRoot already returns it during
    // initialization.
    setRoot(gamesRoot);
    
    // initialize() comes last so every controller field, the nested detail controller included, is
    // set when it runs.
    controller.initialize();
  }
}
