/*
 * Builds the units browser screen in code: a StackPane root layering a loading label under a main
 * layout. That layout is a scrollable row of faction columns beside a fixed-width sidebar holding
 * a compare header, search field, three filter rows and a footer. Every container is stored in a
 * UnitsController field and left without children here. initialize is called only after the whole
 * tree is wired, and getRoot returns it once build finishes.
 */
package com.alnofen.client.fx2j.theme;

import com.alnofen.client.units.UnitsController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class UnitsBuilder implements Fx2jBuilder<UnitsController, StackPane> {
    private UnitsController controller;
    private StackPane root;

    @Override
    public UnitsController getController() {
        return controller;
    }

    /**
     * A non-null controller from the caller is kept; otherwise one is taken from the factory. With
     * both null, build throws a NullPointerException at the first field write.
     */
    private void setController(UnitsController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (UnitsController) controllerFactory.apply(UnitsController.class);
        }
    }

    @Override
    public StackPane getRoot() {
        return root;
    }

    private void setRoot(StackPane root) {
        this.root = root;
    }

    @Override
    public void build(UnitsController builderProvidedController, StackPane builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        StackPane unitsRoot = new StackPane();
        controller.unitsRoot = unitsRoot;
        unitsRoot.setId("unitsRoot");
        Label loadingLabel = new Label();
        controller.loadingLabel = loadingLabel;
        loadingLabel.setId("loadingLabel");
        loadingLabel.getStyleClass().add("units-loading-label");
        // getString throws MissingResourceException when "units.loading" is absent from the
        // bundle, which stops the build here.
        loadingLabel.setText(resources.getString("units.loading"));
        unitsRoot.getChildren().add(loadingLabel);
        VBox mainLayout = new VBox();
        controller.mainLayout = mainLayout;
        mainLayout.setId("mainLayout");
        HBox contentRow = new HBox();
        controller.contentRow = contentRow;
        contentRow.setId("contentRow");
        ScrollPane contentScroll = new ScrollPane();
        controller.contentScroll = contentScroll;
        contentScroll.setId("contentScroll");
        HBox factionColumns = new HBox();
        controller.factionColumns = factionColumns;
        factionColumns.setId("factionColumns");
        factionColumns.setSpacing(1.0);
        factionColumns.getStyleClass().add("faction-columns");
        contentScroll.setContent(factionColumns);
        // With both fit flags off, the scroll pane leaves factionColumns at its own preferred
        // size. Content larger than the viewport therefore brings up the AS_NEEDED bars instead of
        // being squeezed.
        contentScroll.setFitToHeight(false);
        contentScroll.setFitToWidth(false);
        contentScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        contentScroll.setMaxHeight(Double.POSITIVE_INFINITY);
        contentScroll.getStyleClass().add("units-content-scroll");
        contentScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        // The scroll area takes all spare row width. With the sidebar fixed at 200 and row spacing
        // 0, a 1000-pixel-wide row gives the scroll pane 800.
        HBox.setHgrow(contentScroll, Priority.ALWAYS);
        contentRow.getChildren().add(contentScroll);
        VBox sidebar = new VBox();
        controller.sidebar = sidebar;
        sidebar.setId("sidebar");
        VBox compareHeader = new VBox();
        controller.compareHeader = compareHeader;
        compareHeader.setId("compareHeader");
        compareHeader.setSpacing(4.0);
        compareHeader.getStyleClass().add("sidebar-header");
        sidebar.getChildren().add(compareHeader);
        TextField searchField = new TextField();
        controller.searchField = searchField;
        searchField.setId("searchField");
        // The prompt is a literal rather than a bundle lookup, so it does not change with the
        // resources passed in.
        searchField.setPromptText("filter");
        searchField.getStyleClass().add("units-search");
        sidebar.getChildren().add(searchField);
        HBox factionFilterRow = new HBox();
        controller.factionFilterRow = factionFilterRow;
        factionFilterRow.setId("factionFilterRow");
        factionFilterRow.setSpacing(2.0);
        factionFilterRow.getStyleClass().add("filter-row");
        sidebar.getChildren().add(factionFilterRow);
        HBox kindFilterRow = new HBox();
        controller.kindFilterRow = kindFilterRow;
        kindFilterRow.setId("kindFilterRow");
        kindFilterRow.setSpacing(2.0);
        kindFilterRow.getStyleClass().add("filter-row");
        sidebar.getChildren().add(kindFilterRow);
        HBox techFilterRow = new HBox();
        controller.techFilterRow = techFilterRow;
        techFilterRow.setId("techFilterRow");
        techFilterRow.setSpacing(2.0);
        techFilterRow.getStyleClass().add("filter-row");
        sidebar.getChildren().add(techFilterRow);
        // The spacer absorbs all leftover sidebar height, which pushes footerBar down to the
        // sidebar's bottom edge.
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        sidebar.getChildren().add(spacer);
        VBox footerBar = new VBox();
        controller.footerBar = footerBar;
        footerBar.setId("footerBar");
        footerBar.setSpacing(3.0);
        footerBar.getStyleClass().add("units-sidebar-footer");
        sidebar.getChildren().add(footerBar);
        // Setting equal min, pref and max widths pins the sidebar at exactly 200 whatever width
        // the row has.
        sidebar.setMaxWidth(200.0);
        sidebar.setMinWidth(200.0);
        sidebar.setPrefWidth(200.0);
        sidebar.setSpacing(4.0);
        sidebar.getStyleClass().add("units-sidebar");
        contentRow.getChildren().add(sidebar);
        contentRow.setSpacing(0.0);
        // contentRow is the only child of mainLayout and grows to fill its full height.
        VBox.setVgrow(contentRow, Priority.ALWAYS);
        mainLayout.getChildren().add(contentRow);
        mainLayout.setMaxHeight(Double.POSITIVE_INFINITY);
        mainLayout.setMaxWidth(Double.POSITIVE_INFINITY);
        mainLayout.setSpacing(0.0);
        mainLayout.getStyleClass().add("units-main-layout");
        // mainLayout is added after loadingLabel, so it is drawn above it. Nothing here hides
        // either one.
        unitsRoot.getChildren().add(mainLayout);
        unitsRoot.setMaxHeight(Double.POSITIVE_INFINITY);
        unitsRoot.setMaxWidth(Double.POSITIVE_INFINITY);
        // Zero minimums let the root shrink below its children's minimum sizes, and the infinite
        // maximums let it fill whatever space its parent offers.
        unitsRoot.setMinHeight(0.0);
        unitsRoot.setMinWidth(0.0);
        unitsRoot.getStyleClass().add("units-root");
        setRoot(unitsRoot);
        // Called last, so initialize sees every controller field already set.
        controller.initialize();
    }
}
