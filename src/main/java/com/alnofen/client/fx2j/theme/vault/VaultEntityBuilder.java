/*
 * Builds the vault browsing screen in code and injects each named node into a
 * VaultEntityController field. The root BorderPane centres a StackPane that layers a surface under
 * a loading overlay. The surface has a scrollable content column in its centre and a pagination
 * bar at its bottom. The content column holds, in order, a search box, a separator, an action bar,
 * a search-result group and a showroom group. The search box embeds a view made by a nested
 * SearchBuilder that receives the same resources and controllerFactory. initialize is called only
 * after every field is set.
 */
package com.alnofen.client.fx2j.theme.vault;

import com.alnofen.client.fx2j.theme.vault.search.SearchBuilder;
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

public class VaultEntityBuilder implements Fx2jBuilder<VaultEntityController, BorderPane> {

    private VaultEntityController controller;
    private BorderPane root;

    @Override
    public VaultEntityController getController() {
        return controller;
    }

    /**
     * A caller-supplied controller wins; otherwise the factory yields a VaultEntityController.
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
        return root;
    }

    private void setRoot(BorderPane root) {
        this.root = root;
    }

    @Override
    public void build(VaultEntityController builderProvidedController, BorderPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        BorderPane root = new BorderPane();
        controller.root = root;

        root.setId("root");

        // StackPane layers its children in insertion order, so the surface added first is drawn
        // under the loading pane added later.
        StackPane vaultRoot = new StackPane();
        controller.vaultRoot = vaultRoot;

        vaultRoot.setId("vaultRoot");

        BorderPane surface = new BorderPane();

        // Unbounded max size lets the surface fill the whole StackPane instead of staying at its
        // preferred size.
        surface.setMaxHeight(Double.MAX_VALUE);
        surface.setMaxWidth(Double.MAX_VALUE);

        surface.getStyleClass().add("play-surface");

        ScrollPane scrollPane = new ScrollPane();
        controller.scrollPane = scrollPane;

        scrollPane.setId("scrollPane");

        VBox contentPane = new VBox();

        contentPane.setId("contentPane");

        HBox searchBox = new HBox();
        controller.searchBox = searchBox;

        searchBox.setId("searchBox");

        SearchBuilder searchBuilder = new SearchBuilder();
        // No controller or root is passed, only the shared resources and controllerFactory. The
        // resulting root and controller are read back from the nested builder.
        searchBuilder.build(null, null, resources, controllerFactory);

        VBox search = searchBuilder.getRoot();
        SearchController searchController = searchBuilder.getController();

        // The nested search controller is exposed to this controller so the two can be wired
        // together in initialize.
        controller.searchController = searchController;
        search.setId("search");

        // The search view takes all spare width in searchBox.
        HBox.setHgrow(search, Priority.ALWAYS);

        searchBox.getChildren().add(search);
        searchBox.getStyleClass().add("vault-chrome");
        // NEVER keeps the search box at its preferred height when contentPane has extra vertical
        // room.
        VBox.setVgrow(searchBox, Priority.NEVER);

        contentPane.getChildren().add(searchBox);

        Separator searchSeparator = new Separator();
        controller.searchSeparator = searchSeparator;

        searchSeparator.setId("searchSeparator");

        // Without the raised max width the separator would stay at its preferred width instead of
        // spanning the column.
        searchSeparator.setMaxWidth(Double.MAX_VALUE);
        searchSeparator.getStyleClass().add("vault-chrome-separator");

        contentPane.getChildren().add(searchSeparator);

        HBox actionBar = new HBox();

        Button backButton = new Button();
        controller.backButton = backButton;

        backButton.setId("backButton");
        // Mnemonic parsing is off, so an underscore in the localized text is shown literally
        // rather than marking an accelerator key.
        backButton.setMnemonicParsing(false);
        backButton.setText(resources.getString("back"));

        Region backIcon = new Region();

        backIcon.getStyleClass().add("icon");
        backIcon.getStyleClass().add("back-icon");

        // The Region has no content of its own; its look comes from the two style classes.
        backButton.setGraphic(backIcon);

        actionBar.getChildren().add(backButton);

        Button refreshButton = new Button();
        controller.refreshButton = refreshButton;

        refreshButton.setId("refreshButton");
        refreshButton.setMnemonicParsing(false);
        refreshButton.setText(resources.getString("refresh"));

        Region refreshIcon = new Region();

        refreshIcon.getStyleClass().add("icon");
        refreshIcon.getStyleClass().add("refresh-icon");

        refreshButton.setGraphic(refreshIcon);

        actionBar.getChildren().add(refreshButton);

        Button uploadButton = new Button();
        controller.uploadButton = uploadButton;

        uploadButton.setId("uploadButton");
        uploadButton.setMnemonicParsing(false);
        uploadButton.setText(resources.getString("vault.upload"));

        Region uploadIcon = new Region();

        uploadIcon.getStyleClass().add("icon");
        uploadIcon.getStyleClass().add("upload-icon");

        uploadButton.setGraphic(uploadIcon);

        actionBar.getChildren().add(uploadButton);

        Button manageVaultButton = new Button();
        controller.manageVaultButton = manageVaultButton;

        manageVaultButton.setId("manageVaultButton");
        manageVaultButton.setMnemonicParsing(false);
        // An invisible node still takes layout space in the HBox, because it remains managed.
        manageVaultButton.setVisible(false);

        actionBar.getChildren().add(manageVaultButton);

        actionBar.setSpacing(10.0);
        actionBar.getStyleClass().add("vault-chrome");

        contentPane.getChildren().add(actionBar);

        VBox searchResultGroup = new VBox();
        controller.searchResultGroup = searchResultGroup;

        searchResultGroup.setId("searchResultGroup");

        Label searchResultLabel = new Label();

        searchResultLabel.getStyleClass().add("h2");
        searchResultLabel.setText(resources.getString("searchResult"));

        searchResultGroup.getChildren().add(searchResultLabel);

        FlowPane searchResultPane = new FlowPane();
        controller.searchResultPane = searchResultPane;

        searchResultPane.setId("searchResultPane");

        // A 10 px gap sits between result tiles both across and between wrapped rows.
        searchResultPane.setHgap(10.0);
        searchResultPane.setVgap(10.0);

        searchResultGroup.getChildren().add(searchResultPane);

        searchResultGroup.setSpacing(10.0);

        contentPane.getChildren().add(searchResultGroup);

        VBox showRoomGroup = new VBox();
        controller.showRoomGroup = showRoomGroup;

        showRoomGroup.setId("showRoomGroup");

        showRoomGroup.setSpacing(10.0);

        contentPane.getChildren().add(showRoomGroup);

        contentPane.setSpacing(10.0);

        // Insets order is top, right, bottom, left, so the column gets 30 px above it and 20 px on
        // the other sides.
        Insets contentPadding = new Insets(30, 20, 20, 20);
        contentPane.setPadding(contentPadding);

        scrollPane.setContent(contentPane);

        // FitToWidth ties the content width to the viewport, so the FlowPane wraps tiles rather
        // than scrolling sideways.
        scrollPane.setFitToWidth(true);
        scrollPane.setMaxWidth(Double.MAX_VALUE);
        // Zero minimums let the scroll pane shrink below its content inside the BorderPane centre,
        // leaving room for the pagination bar.
        scrollPane.setMinHeight(0.0);
        scrollPane.setMinWidth(0.0);

        surface.setCenter(scrollPane);

        VBox paginationGroup = new VBox();
        controller.paginationGroup = paginationGroup;

        paginationGroup.setId("paginationGroup");

        HBox paginationRow = new HBox();

        VBox perPageBox = new VBox();

        Label perPageLabel = new Label();

        perPageLabel.setText(resources.getString("search.perPage"));

        perPageBox.getChildren().add(perPageLabel);

        ComboBox perPageComboBox = new ComboBox();
        controller.perPageComboBox = perPageComboBox;

        perPageComboBox.setId("perPageComboBox");

        perPageBox.getChildren().add(perPageComboBox);

        // perPageBox and paginationSpacer are both set to ALWAYS, so the HBox splits leftover
        // width between them. This keeps the page buttons and pagination between two flexible
        // regions.
        HBox.setHgrow(perPageBox, Priority.ALWAYS);

        paginationRow.getChildren().add(perPageBox);

        Button firstPageButton = new Button();
        controller.firstPageButton = firstPageButton;

        firstPageButton.setId("firstPageButton");
        firstPageButton.setAlignment(Pos.CENTER);
        // Both page buttons use a 36×36 preferred size.
        firstPageButton.setPrefHeight(36.0);
        firstPageButton.setPrefWidth(36.0);

        firstPageButton.getStyleClass().add("page-button");

        Region fastRewindIcon = new Region();

        fastRewindIcon.getStyleClass().add("icon");
        fastRewindIcon.getStyleClass().add("fast-rewind-icon");

        firstPageButton.setGraphic(fastRewindIcon);

        paginationRow.getChildren().add(firstPageButton);

        Pagination pagination = new Pagination();
        controller.pagination = pagination;

        pagination.setId("pagination");

        // With pickOnBounds false, only painted parts of the pagination take mouse events. Clicks
        // on its empty bounds fall through to nodes beneath.
        pagination.setPickOnBounds(false);

        paginationRow.getChildren().add(pagination);

        Button lastPageButton = new Button();
        controller.lastPageButton = lastPageButton;

        lastPageButton.setId("lastPageButton");
        lastPageButton.setAlignment(Pos.CENTER);
        lastPageButton.setPrefHeight(36.0);
        lastPageButton.setPrefWidth(36.0);

        lastPageButton.getStyleClass().add("page-button");

        Region fastForwardIcon = new Region();

        fastForwardIcon.getStyleClass().add("icon");
        fastForwardIcon.getStyleClass().add("fast-forward-icon");

        lastPageButton.setGraphic(fastForwardIcon);

        paginationRow.getChildren().add(lastPageButton);

        Region paginationSpacer = new Region();

        HBox.setHgrow(paginationSpacer, Priority.ALWAYS);

        // The trailing spacer balances perPageBox on the left.
        paginationRow.getChildren().add(paginationSpacer);

        paginationRow.setAlignment(Pos.CENTER);
        paginationRow.setSpacing(6.0);

        paginationGroup.getChildren().add(paginationRow);

        paginationGroup.setAlignment(Pos.CENTER);

        paginationGroup.getStyleClass().add("vault-chrome");

        // Pagination bar padding: 12 px top and bottom, 20 px left and right.
        Insets paginationPadding = new Insets(12, 20, 12, 20);
        paginationGroup.setPadding(paginationPadding);

        surface.setBottom(paginationGroup);

        vaultRoot.getChildren().add(surface);

        VBox loadingPane = new VBox();
        controller.loadingPane = loadingPane;

        loadingPane.setId("loadingPane");

        Label loadingLabel = new Label();

        // ContentDisplay.TOP puts the LoadingDots graphic above the loading text.
        loadingLabel.setContentDisplay(ContentDisplay.TOP);
        loadingLabel.setText(resources.getString("vault.loading"));

        LoadingDots loadingDots = new LoadingDots();

        loadingDots.getStyleClass().add("loading-dots");

        loadingLabel.setGraphic(loadingDots);

        loadingPane.getChildren().add(loadingLabel);

        VBox loadingFiller = new VBox();

        loadingPane.getChildren().add(loadingFiller);

        loadingPane.setAlignment(Pos.CENTER);

        // Unbounded size lets the overlay cover the full StackPane area above the surface.
        loadingPane.setMaxHeight(Double.MAX_VALUE);
        loadingPane.setMaxWidth(Double.MAX_VALUE);

        // Mouse-transparent, so while the overlay is shown clicks still reach the surface
        // underneath.
        loadingPane.setMouseTransparent(true);
        loadingPane.setSpacing(10.0);

        vaultRoot.getChildren().add(loadingPane);

        root.setCenter(vaultRoot);

        setRoot(root);
        // Runs after every injected field, including the nested search controller, has been
        // assigned.
        controller.initialize();
    }
}
