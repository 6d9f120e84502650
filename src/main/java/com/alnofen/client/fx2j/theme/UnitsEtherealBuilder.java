/*
 * Builds the units screen's node tree in code, hands each named node to a UnitsController, and
 * then calls the controller's initialize method. The controller comes from the caller when one is
 * supplied and from the factory otherwise. The tree is a StackPane that layers a loading label
 * beneath a main layout. That layout holds a scrolling area of faction columns beside a
 * fixed-width sidebar. getController and getRoot return values only after build has run, and every
 * node field is set before initialize, so initialize can use any of them.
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

public class UnitsEtherealBuilder implements Fx2jBuilder<UnitsController, StackPane> {

    private UnitsController controller;
    private StackPane root;

    @Override
    public UnitsController getController() {
        return controller;
    }

    /**
     * A caller-supplied controller wins over the factory. If both are null, the field keeps its
     * prior value, which is null on a new builder, and build fails with a NullPointerException at
     * its first controller field assignment.
     */
    private void setController(UnitsController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        }
        else if (controllerFactory != null) {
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

        StackPane unitsRootSp = new StackPane();
        controller.unitsRoot = unitsRootSp;
        unitsRootSp.setId("unitsRoot");

        Label loadingLabel1 = new Label();
        controller.loadingLabel = loadingLabel1;
        loadingLabel1.setId("loadingLabel");
        loadingLabel1.getStyleClass().add("units-loading-label");
        // resources.getString throws MissingResourceException when the bundle lacks this key,
        // which ends the build before initialize runs.
        loadingLabel1.setText(resources.getString("units.loading"));

        // The label is the StackPane's first child and mainLayout is added later, so mainLayout is
        // painted over it in the same centered area.
        unitsRootSp.getChildren().add(loadingLabel1);

        VBox mainLayout1 = new VBox();
        controller.mainLayout = mainLayout1;
        mainLayout1.setId("mainLayout");

        HBox contentRow1 = new HBox();
        controller.contentRow = contentRow1;
        contentRow1.setId("contentRow");

        ScrollPane contentScroll = new ScrollPane();
        controller.contentScroll = contentScroll;
        contentScroll.setId("contentScroll");

        HBox factionColumns = new HBox();
        controller.factionColumns = factionColumns;
        factionColumns.setId("factionColumns");
        factionColumns.setSpacing(1.0);
        factionColumns.getStyleClass().add("faction-columns");

        contentScroll.setContent(factionColumns);
        // With both fit flags false, the columns keep their own preferred size instead of being
        // stretched or squeezed to the viewport. The AS_NEEDED bars appear once the columns
        // outgrow it.
        contentScroll.setFitToHeight(false);
        contentScroll.setFitToWidth(false);
        contentScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        contentScroll.setMaxHeight(Double.POSITIVE_INFINITY);
        contentScroll.getStyleClass().add("units-content-scroll");
        contentScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        // ALWAYS gives all spare row width to the scroll pane, while the sidebar stays at 200. In
        // a 1000-pixel row with spacing 0, the viewport gets 800.
        javafx.scene.layout.HBox.setHgrow(contentScroll, Priority.ALWAYS);
        contentRow1.getChildren().add(contentScroll);

        VBox sidebar1 = new VBox();
        controller.sidebar = sidebar1;
        sidebar1.setId("sidebar");

        VBox compareHeader = new VBox();
        controller.compareHeader = compareHeader;
        compareHeader.setId("compareHeader");
        compareHeader.setSpacing(4.0);
        compareHeader.getStyleClass().add("sidebar-header");

        sidebar1.getChildren().add(compareHeader);

        TextField searchField = new TextField();
        controller.searchField = searchField;
        searchField.setId("searchField");
        searchField.setPromptText("filter");
        searchField.getStyleClass().add("units-search");

        sidebar1.getChildren().add(searchField);

        HBox factionFilterRow = new HBox();
        controller.factionFilterRow = factionFilterRow;
        factionFilterRow.setId("factionFilterRow");
        factionFilterRow.setSpacing(2.0);
        factionFilterRow.getStyleClass().add("filter-row");

        sidebar1.getChildren().add(factionFilterRow);

        HBox kindFilterRow = new HBox();
        controller.kindFilterRow = kindFilterRow;
        kindFilterRow.setId("kindFilterRow");
        kindFilterRow.setSpacing(2.0);
        kindFilterRow.getStyleClass().add("filter-row");

        sidebar1.getChildren().add(kindFilterRow);

        HBox techFilterRow = new HBox();
        controller.techFilterRow = techFilterRow;
        techFilterRow.setId("techFilterRow");
        techFilterRow.setSpacing(2.0);
        techFilterRow.getStyleClass().add("filter-row");

        sidebar1.getChildren().add(techFilterRow);

        // The spacer absorbs all leftover sidebar height, so the header, search field and filter
        // rows stay at the top and footerBar sits at the bottom.
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);

        sidebar1.getChildren().add(spacer);

        VBox footerBar = new VBox();
        controller.footerBar = footerBar;
        footerBar.setId("footerBar");
        footerBar.setSpacing(3.0);
        footerBar.getStyleClass().add("units-sidebar-footer");

        sidebar1.getChildren().add(footerBar);
        // Equal min, pref and max widths fix the sidebar at 200 whatever the window size, so only
        // the scroll pane takes up resizing.
        sidebar1.setMaxWidth(200.0);
        sidebar1.setMinWidth(200.0);
        sidebar1.setPrefWidth(200.0);
        sidebar1.setSpacing(4.0);
        sidebar1.getStyleClass().add("units-sidebar");

        contentRow1.getChildren().add(sidebar1);
        contentRow1.setSpacing(0.0);
        // Lets contentRow, mainLayout's only child, take mainLayout's full height, so the scroll
        // pane and sidebar reach its bottom.
        VBox.setVgrow(contentRow1, Priority.ALWAYS);

        mainLayout1.getChildren().add(contentRow1);
        mainLayout1.setMaxHeight(Double.POSITIVE_INFINITY);
        mainLayout1.setMaxWidth(Double.POSITIVE_INFINITY);
        mainLayout1.setSpacing(0.0);
        mainLayout1.getStyleClass().add("units-main-layout");

        unitsRootSp.getChildren().add(mainLayout1);
        unitsRootSp.setMaxHeight(Double.POSITIVE_INFINITY);
        unitsRootSp.setMaxWidth(Double.POSITIVE_INFINITY);
        // Zero minimums let a parent size the root below its children's combined minimum instead
        // of being forced to grow.
        unitsRootSp.setMinHeight(0.0);
        unitsRootSp.setMinWidth(0.0);
        unitsRootSp.getStyleClass().add("units-root");

        setRoot(unitsRootSp);
        // initialize is the last step, after every node is wired and attached. An exception thrown
        // there leaves build even though the root is already stored.
        controller.initialize();
    }
}
