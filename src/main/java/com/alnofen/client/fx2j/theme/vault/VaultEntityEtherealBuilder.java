/*
 * Builds the vault browsing screen in code. A StackPane layers a loading overlay over a surface
 * that holds a scrolling content column at its center and a pagination bar at its bottom. The
 * content column stacks the search row, the action buttons, the result group and the show-room
 * group. Each node the controller works with is assigned to a field of VaultEntityController
 * before initialize runs, so the controller finds its whole tree already wired. The search row's
 * content comes from a nested SearchEtherealBuilder, whose root and controller are both taken
 * over. getRoot and getController return null until build has run.
 */
package com.alnofen.client.fx2j.theme.vault;

import com.alnofen.client.fx2j.theme.vault.search.SearchEtherealBuilder;
import com.alnofen.client.ui.controls.LoadingDots;
import com.alnofen.client.vault.VaultEntityController;
import com.alnofen.client.vault.search.SearchController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class VaultEntityEtherealBuilder implements Fx2jBuilder<VaultEntityController, BorderPane> {

    /**
     * Resolved by setController at the start of build; it then receives every node reference the
     * screen exposes.
     */
    private VaultEntityController controller;

    /**
     * Assigned only as the last step of build, so it stays null until the whole tree exists.
     */
    private BorderPane root;

    public VaultEntityEtherealBuilder() {
    }

    @Override
    public VaultEntityController getController() {
        return this.controller;
    }

    /**
     * The caller's instance wins, and otherwise the factory is asked for a VaultEntityController.
     * There is no default construction here, so one of the two arguments must supply the
     * controller, because build writes into this.controller right after.
     */
    private void setController(VaultEntityController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (VaultEntityController) controllerFactory.apply(VaultEntityController.class);
        }
    }

    @Override
    public BorderPane getRoot() {
        return this.root;
    }

    private void setRoot(BorderPane root) {
        this.root = root;
    }

    @Override
    public void build(VaultEntityController builderProvidedController, BorderPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        // Must run before anything else, since every following step stores nodes in
        // this.controller.
        setController(builderProvidedController, controllerFactory);

    BorderPane root = new BorderPane();
    this.controller.root = root;
    root.setId("root");
    StackPane vaultRoot = new StackPane();
    this.controller.vaultRoot = vaultRoot;
    vaultRoot.setId("vaultRoot");
    BorderPane surfacePane = new BorderPane();
    // Maximum sizes of Double.MAX_VALUE let the StackPane stretch the surface over its full area
    // instead of holding it at its preferred size.
    surfacePane.setMaxHeight(java.lang.Double.MAX_VALUE);
    surfacePane.setMaxWidth(java.lang.Double.MAX_VALUE);
    surfacePane.getStyleClass().add("play-surface");
    ScrollPane scrollPane = new ScrollPane();
    this.controller.scrollPane = scrollPane;
    scrollPane.setId("scrollPane");
    VBox contentPane = new VBox();
    contentPane.setId("contentPane");
    HBox searchBox = new HBox();
    this.controller.searchBox = searchBox;
    searchBox.setId("searchBox");
    SearchEtherealBuilder searchBuilder = new SearchEtherealBuilder();
    // Passing no controller and no root leaves the nested builder to resolve its own, using this
    // screen's resources and factory. Its root and controller are then read back and kept here.
    searchBuilder.build(null, null, resources, controllerFactory);
    VBox search = searchBuilder.getRoot();
    SearchController searchController = searchBuilder.getController();
    this.controller.searchController = searchController;
    search.setId("search");
    // ALWAYS growth gives the search view all the width the row has left.
    HBox.setHgrow(search, Priority.ALWAYS);
    searchBox.getChildren().add(search);
    searchBox.getStyleClass().add("vault-chrome");
    // NEVER keeps the search row at its preferred height when the column has extra space.
    VBox.setVgrow(searchBox, Priority.NEVER);
    contentPane.getChildren().add(searchBox);
    Separator searchSeparator = new Separator();
    this.controller.searchSeparator = searchSeparator;
    searchSeparator.setId("searchSeparator");
    searchSeparator.setMaxWidth(java.lang.Double.MAX_VALUE);
    searchSeparator.getStyleClass().add("vault-chrome-separator");
    contentPane.getChildren().add(searchSeparator);
    HBox actionBox = new HBox();
    Button backButton = new Button();
    this.controller.backButton = backButton;
    backButton.setId("backButton");
    // With mnemonic parsing off, underscores in the translated text are shown as typed.
    backButton.setMnemonicParsing(false);
    backButton.setText(resources.getString("back"));
    Region backIcon = new Region();
    backIcon.getStyleClass().add("icon");
    backIcon.getStyleClass().add("back-icon");
    backButton.setGraphic(backIcon);
    actionBox.getChildren().add(backButton);

    Button refreshButton = new Button();
    this.controller.refreshButton = refreshButton;
    refreshButton.setId("refreshButton");
    refreshButton.setMnemonicParsing(false);
    refreshButton.setText(resources.getString("refresh"));
    Region refreshIcon = new Region();
    refreshIcon.getStyleClass().add("icon");
    refreshIcon.getStyleClass().add("refresh-icon");
    refreshButton.setGraphic(refreshIcon);
    actionBox.getChildren().add(refreshButton);

    Button uploadButton = new Button();
    this.controller.uploadButton = uploadButton;
    uploadButton.setId("uploadButton");
    uploadButton.setMnemonicParsing(false);
    uploadButton.setText(resources.getString("vault.upload"));
    Region uploadIcon = new Region();
    uploadIcon.getStyleClass().add("icon");
    uploadIcon.getStyleClass().add("upload-icon");
    uploadButton.setGraphic(uploadIcon);
    actionBox.getChildren().add(uploadButton);

    Button manageVaultButton = new Button();
    this.controller.manageVaultButton = manageVaultButton;
    manageVaultButton.setId("manageVaultButton");
    manageVaultButton.setMnemonicParsing(false);
    // setVisible alone leaves the button managed, so the HBox still lays it out and spaces around
    // it. It gets no text or graphic here.
    manageVaultButton.setVisible(false);
    actionBox.getChildren().add(manageVaultButton);
    actionBox.setSpacing(10.0);
    actionBox.getStyleClass().add("vault-chrome");
    contentPane.getChildren().add(actionBox);
    VBox searchResultGroup = new VBox();
    this.controller.searchResultGroup = searchResultGroup;
    searchResultGroup.setId("searchResultGroup");
    Label heading = new Label();
    heading.getStyleClass().add("h2");
    heading.setText(resources.getString("searchResult"));
    searchResultGroup.getChildren().add(heading);

    FlowPane searchResultPane = new FlowPane();
    this.controller.searchResultPane = searchResultPane;
    searchResultPane.setId("searchResultPane");
    searchResultPane.setHgap(10.0);
    searchResultPane.setVgap(10.0);
    searchResultGroup.getChildren().add(searchResultPane);
    searchResultGroup.setSpacing(10.0);
    contentPane.getChildren().add(searchResultGroup);
    VBox showRoomGroup = new VBox();
    this.controller.showRoomGroup = showRoomGroup;
    showRoomGroup.setId("showRoomGroup");
    showRoomGroup.setSpacing(10.0);
    contentPane.getChildren().add(showRoomGroup);
    contentPane.setSpacing(10.0);
    // Insets take top, right, bottom, left: 30 above the column and 20 on the other three sides.
    Insets contentPadding = new Insets(30, 20, 20, 20);
    contentPane.setPadding(contentPadding);
    scrollPane.setContent(contentPane);
    // The content's width follows the viewport, so the result FlowPane wraps at the visible width
    // instead of widening into horizontal scrolling.
    scrollPane.setFitToWidth(true);
    scrollPane.setMaxWidth(java.lang.Double.MAX_VALUE);
    // Zero minimum sizes let the BorderPane shrink the scroll pane below its content. Overflow
    // then scrolls instead of pushing the pagination bar out of view.
    scrollPane.setMinHeight(0);
    scrollPane.setMinWidth(0);
    surfacePane.setCenter(scrollPane);

    VBox paginationGroup = new VBox();
    this.controller.paginationGroup = paginationGroup;
    paginationGroup.setId("paginationGroup");
    HBox paginationRow = new HBox();
    VBox perPageBox = new VBox();
    Label perPageLabel = new Label();
    perPageLabel.setText(resources.getString("search.perPage"));
    perPageBox.getChildren().add(perPageLabel);

    ComboBox perPageComboBox = new ComboBox();
    this.controller.perPageComboBox = perPageComboBox;
    perPageComboBox.setId("perPageComboBox");
    perPageBox.getChildren().add(perPageComboBox);
    // perPageBox and the trailing spacer both grow ALWAYS and share the spare width, which keeps
    // the first, pagination and last controls grouped between them.
    HBox.setHgrow(perPageBox, Priority.ALWAYS);
    paginationRow.getChildren().add(perPageBox);

    Button firstPageButton = new Button();
    this.controller.firstPageButton = firstPageButton;
    firstPageButton.setId("firstPageButton");
    // A centered graphic with a 36 by 36 preferred size makes an icon-only square button. The
    // last-page button below repeats the same settings.
    firstPageButton.setAlignment(javafx.geometry.Pos.CENTER);
    firstPageButton.setPrefHeight(36.0);
    firstPageButton.setPrefWidth(36.0);
    firstPageButton.getStyleClass().add("page-button");
    Region fastRewindIcon = new Region();
    fastRewindIcon.getStyleClass().add("icon");
    fastRewindIcon.getStyleClass().add("fast-rewind-icon");
    firstPageButton.setGraphic(fastRewindIcon);
    paginationRow.getChildren().add(firstPageButton);

    Pagination pagination = new Pagination();
    this.controller.pagination = pagination;
    pagination.setId("pagination");
    // Only the visible parts of the control take mouse hits, not the empty areas of its bounds.
    pagination.setPickOnBounds(false);
    paginationRow.getChildren().add(pagination);

    Button lastPageButton = new Button();
    this.controller.lastPageButton = lastPageButton;
    lastPageButton.setId("lastPageButton");
    lastPageButton.setAlignment(javafx.geometry.Pos.CENTER);
    lastPageButton.setPrefHeight(36.0);
    lastPageButton.setPrefWidth(36.0);
    lastPageButton.getStyleClass().add("page-button");
    Region fastForwardIcon = new Region();
    fastForwardIcon.getStyleClass().add("icon");
    fastForwardIcon.getStyleClass().add("fast-forward-icon");
    lastPageButton.setGraphic(fastForwardIcon);
    paginationRow.getChildren().add(lastPageButton);

    Region spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);
    paginationRow.getChildren().add(spacer);
    paginationRow.setAlignment(Pos.CENTER);
    paginationRow.setSpacing(6.0);
    paginationGroup.getChildren().add(paginationRow);
    paginationGroup.setAlignment(Pos.CENTER);
    paginationGroup.getStyleClass().add("vault-chrome");
    // 12 above and below, 20 on the left and right.
    Insets paginationPadding = new Insets(12, 20, 12, 20);
    paginationGroup.setPadding(paginationPadding);
    surfacePane.setBottom(paginationGroup);
    vaultRoot.getChildren().add(surfacePane);

    // Added to the StackPane after surfacePane, so it is painted on top of it.
    VBox loadingPane = new VBox();
    this.controller.loadingPane = loadingPane;
    loadingPane.setId("loadingPane");
    Label loadingLabel = new Label();
    // TOP places the LoadingDots graphic above the loading text.
    loadingLabel.setContentDisplay(ContentDisplay.TOP);
    loadingLabel.setText(resources.getString("vault.loading"));
    LoadingDots loadingDots = new LoadingDots();
    loadingDots.getStyleClass().add("loading-dots");
    loadingLabel.setGraphic(loadingDots);
    loadingPane.getChildren().add(loadingLabel);
    // empty box below the loading label
    VBox loadingFiller = new VBox();
    loadingPane.getChildren().add(loadingFiller);
    loadingPane.setAlignment(javafx.geometry.Pos.CENTER);
    loadingPane.setMaxHeight(java.lang.Double.MAX_VALUE);
    loadingPane.setMaxWidth(java.lang.Double.MAX_VALUE);
    // Being mouse transparent, the overlay lets clicks reach the surface beneath it even while it
    // is shown.
    loadingPane.setMouseTransparent(true);
    loadingPane.setSpacing(10.0);
    vaultRoot.getChildren().add(loadingPane);
    root.setCenter(vaultRoot);
    setRoot(root);


        // Runs last, after every field is assigned and the root is set, so initialize sees the
        // finished tree.
        this.controller.initialize();
    }
}
