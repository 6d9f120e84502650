/*
 * Builds the vault search panel in code as a VBox. From top to bottom it holds a hidden compact
 * toolbar, a filter FlowPane, a hidden criteria pane seeded with a nested logical-node view, a row
 * of search controls, and a free-text query field. Each node the SearchController needs is written
 * straight into its fields, and the buttons and the text field call back into it. The controller
 * must be resolved before the first node is made, because the assignments start at once.
 * controller.initialize runs only after the whole tree is built and stored.
 */
package com.alnofen.client.fx2j.theme.vault.search;

import com.alnofen.client.query.LogicalNodeController;
import com.alnofen.client.vault.search.SearchController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class SearchBuilder implements Fx2jBuilder<SearchController, VBox> {
    private SearchController controller;
    private VBox root;

    @Override
    public SearchController getController() {
        return controller;
    }

    /**
     * A caller-supplied controller takes precedence over one from the factory, whose result is
     * cast to SearchController. There is no constructor fallback here, so one of the two arguments
     * must be non-null for build to get past its first assignment.
     */
    private void setController(SearchController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            this.controller = builderProvidedController;
        } else if (controllerFactory != null) {
            this.controller = (SearchController) controllerFactory.apply(SearchController.class);
        }
    }

    @Override
    public VBox getRoot() {
        return root;
    }

    private void setRoot(VBox root) {
        this.root = root;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void build(SearchController builderProvidedController, VBox builderProvidedRoot, ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);
        VBox root;
        javafx.scene.layout.HBox compactToolbar;
        javafx.scene.control.Button advancedFiltersButton;
        javafx.scene.layout.Region filterIcon;
        javafx.scene.layout.HBox primaryFiltersPane;
        javafx.scene.layout.FlowPane filterPane;
        javafx.scene.layout.VBox criteriaPane;
        javafx.scene.layout.HBox criteriaRow;
        javafx.scene.layout.HBox searchControlsRow;
        javafx.scene.control.Button addCriteriaButton;
        javafx.scene.layout.HBox sortBox;
        javafx.scene.control.Label sortLabel;
        javafx.scene.control.ComboBox sortPropertyComboBox;
        javafx.scene.control.ComboBox sortOrderChoiceBox;
        javafx.scene.control.CheckBox onlyShowLastYearCheckBox;
        javafx.scene.control.Button saveQueryButton;
        javafx.scene.control.Button savedQueriesButton;
        javafx.scene.control.CheckBox displayQueryCheckBox;
        javafx.scene.control.TextField queryTextField;

        root = new VBox();
        // The controller's fields are assigned directly from another package, so they must be
        // public.
        controller.searchRoot = root;
        root.setId("searchRoot");
        compactToolbar = new HBox();
        controller.compactToolbar = compactToolbar;
        compactToolbar.setId("compactToolbar");
        advancedFiltersButton = new Button();
        controller.advancedFiltersButton = advancedFiltersButton;
        advancedFiltersButton.setId("advancedFiltersButton");
        advancedFiltersButton.setMnemonicParsing(false);
        advancedFiltersButton.getStyleClass().add("vault-filter-button");
        // The icon is an empty Region, and its whole appearance comes from the three style classes
        // in the stylesheets.
        filterIcon = new Region();
        filterIcon.getStyleClass().add("icon");
        filterIcon.getStyleClass().add("filter-icon");
        filterIcon.getStyleClass().add("icon16x16");
        advancedFiltersButton.setGraphic(filterIcon);
        advancedFiltersButton.setOnAction(event -> controller.onAdvancedFiltersButtonClicked());
        compactToolbar.getChildren().add(advancedFiltersButton);
        primaryFiltersPane = new HBox();
        controller.primaryFiltersPane = primaryFiltersPane;
        primaryFiltersPane.setId("primaryFiltersPane");
        primaryFiltersPane.setAlignment(Pos.CENTER_LEFT);
        primaryFiltersPane.setSpacing(10.0);
        compactToolbar.getChildren().add(primaryFiltersPane);
        compactToolbar.setAlignment(Pos.CENTER_LEFT);
        // Making the toolbar both unmanaged and invisible hides it and keeps it out of the VBox
        // layout. As a result, the root reserves neither its height nor the 10 px spacing next to
        // it.
        compactToolbar.setManaged(false);
        compactToolbar.setSpacing(10.0);
        compactToolbar.setVisible(false);
        root.getChildren().add(compactToolbar);
        filterPane = new FlowPane();
        controller.filterPane = filterPane;
        filterPane.setId("filterPane");
        filterPane.setHgap(10.0);
        // A preferred width of 800 px is where the FlowPane wraps its children when it is given
        // its preferred size, with 10 px gaps both ways.
        filterPane.setPrefWidth(800.0);
        filterPane.setVgap(10.0);
        root.getChildren().add(filterPane);
        criteriaPane = new VBox();
        controller.criteriaPane = criteriaPane;
        criteriaPane.setId("criteriaPane");
        criteriaRow = new HBox();
            // The first criteria node comes from a nested builder, which is given no controller or
            // root of its own but gets this builder's resources and controllerFactory. Its root
            // and controller are read back only after its build returns.
            LogicalNodeBuilder initialLogicalNodeBuilder = new LogicalNodeBuilder();
            initialLogicalNodeBuilder.build(null, null, resources, controllerFactory);
            HBox initialLogicalNode = initialLogicalNodeBuilder.getRoot();
            LogicalNodeController initialLogicalNode_controller = initialLogicalNodeBuilder.getController();
            // This hands the nested node's controller to the search controller, so the search
            // controller can reach the first criteria node's logic.
            controller.initialLogicalNodeController = initialLogicalNode_controller;
            initialLogicalNode.setId("initialLogicalNode");
            criteriaRow.getChildren().add(initialLogicalNode);
            criteriaRow.setAlignment(Pos.CENTER_LEFT);
            criteriaRow.setSpacing(10.0);
            criteriaPane.getChildren().add(criteriaRow);
            // The pane is invisible but still managed, so the VBox keeps its layout slot and
            // spacing while it is hidden.
            criteriaPane.setVisible(false);
            root.getChildren().add(criteriaPane);

            searchControlsRow = new HBox();
            controller.searchControlsRow = searchControlsRow;
            searchControlsRow.setId("searchControlsRow");
            javafx.scene.control.Button resetButton = new Button();
            resetButton.setLayoutX(10.0);
            resetButton.setLayoutY(10.0);
            resetButton.setMaxHeight(Double.MAX_VALUE);
            resetButton.setMnemonicParsing(false);
            // Every getString call throws MissingResourceException for an absent key, so the
            // bundle must define each label key used in this method.
            resetButton.setText(resources.getString("reset"));
            resetButton.setOnAction(event -> controller.onResetButtonClicked());
            searchControlsRow.getChildren().add(resetButton);
            addCriteriaButton = new Button();
            controller.addCriteriaButton = addCriteriaButton;
            addCriteriaButton.setId("addCriteriaButton");
            addCriteriaButton.setMaxHeight(Double.MAX_VALUE);
            addCriteriaButton.setMnemonicParsing(false);
            addCriteriaButton.setText(resources.getString("query.addCriteria"));
            // The add-criteria button starts hidden but stays managed, so its slot in the row is
            // kept.
            addCriteriaButton.setVisible(false);
            addCriteriaButton.setOnAction(event -> controller.onAddCriteriaButtonClicked());
            searchControlsRow.getChildren().add(addCriteriaButton);
            javafx.scene.control.Button searchTypeButton = new Button();
            controller.searchTypeButton = searchTypeButton;
            searchTypeButton.setId("searchTypeButton");
            searchTypeButton.setLayoutX(10.0);
            searchTypeButton.setLayoutY(10.0);
            searchTypeButton.setMaxHeight(Double.MAX_VALUE);
            searchTypeButton.setMnemonicParsing(false);
            searchTypeButton.setText(resources.getString("logical"));
            searchTypeButton.setOnAction(event -> controller.onSearchTypeButtonClicked());
            searchControlsRow.getChildren().add(searchTypeButton);
            sortBox = new HBox();
            controller.sortBox = sortBox;
            sortBox.setId("sortBox");
            sortLabel = new Label();
            sortLabel.setText(resources.getString("search.sort"));
            sortBox.getChildren().add(sortLabel);
            sortPropertyComboBox = new ComboBox();
            controller.sortPropertyComboBox = sortPropertyComboBox;
            sortPropertyComboBox.setId("sortPropertyComboBox");
            sortBox.getChildren().add(sortPropertyComboBox);
            sortOrderChoiceBox = new ComboBox();
            controller.sortOrderChoiceBox = sortOrderChoiceBox;
            sortOrderChoiceBox.setId("sortOrderChoiceBox");
            sortBox.getChildren().add(sortOrderChoiceBox);
            sortBox.setAlignment(Pos.CENTER_LEFT);
            sortBox.setSpacing(5.0);
            // A padding of 20 px on the left and right sets the sort label and its two combo boxes
            // apart from the neighbouring buttons. Inside the box, the spacing is a tighter 5 px.
            Insets insets1 = new Insets(0.0, 20.0, 0.0, 20.0);
            sortBox.setPadding(insets1);
            searchControlsRow.getChildren().add(sortBox);
            onlyShowLastYearCheckBox = new CheckBox();
            controller.onlyShowLastYearCheckBox = onlyShowLastYearCheckBox;
            onlyShowLastYearCheckBox.setId("onlyShowLastYearCheckBox");
            onlyShowLastYearCheckBox.setMnemonicParsing(false);
            onlyShowLastYearCheckBox.setText(resources.getString("vault.replays.onlyShowLastYear"));
            // Like the add-criteria button, the checkbox starts invisible but keeps its place in
            // the row.
            onlyShowLastYearCheckBox.setVisible(false);
            searchControlsRow.getChildren().add(onlyShowLastYearCheckBox);
            javafx.scene.control.Button searchButton = new Button();
            controller.searchButton = searchButton;
            searchButton.setId("searchButton");
            // As the default button, the search button fires when Enter is pressed in its scene,
            // unless a focused control consumes the key.
            searchButton.setDefaultButton(true);
            searchButton.setMnemonicParsing(false);
            searchButton.setText(resources.getString("search"));
            searchButton.setOnAction(event -> controller.onSearchButtonClicked());
            searchControlsRow.getChildren().add(searchButton);
            saveQueryButton = new Button();
            controller.saveQueryButton = saveQueryButton;
            saveQueryButton.setId("saveQueryButton");
            saveQueryButton.setMnemonicParsing(false);
            saveQueryButton.setText(resources.getString("saveQuery"));
            saveQueryButton.setOnAction(event -> controller.onSaveQueryButtonClicked());
            searchControlsRow.getChildren().add(saveQueryButton);
            savedQueriesButton = new Button();
            controller.savedQueriesButton = savedQueriesButton;
            savedQueriesButton.setId("savedQueriesButton");
            savedQueriesButton.setLayoutX(10.0);
            savedQueriesButton.setLayoutY(10.0);
            savedQueriesButton.setMaxHeight(Double.MAX_VALUE);
            savedQueriesButton.setMnemonicParsing(false);
            savedQueriesButton.setText(resources.getString("vault.savedQueries"));
            savedQueriesButton.setOnAction(event -> controller.onSavedQueriesButtonClicked());
            searchControlsRow.getChildren().add(savedQueriesButton);
            displayQueryCheckBox = new CheckBox();
            controller.displayQueryCheckBox = displayQueryCheckBox;
            displayQueryCheckBox.setId("displayQueryCheckBox");
            displayQueryCheckBox.setMnemonicParsing(false);
            displayQueryCheckBox.setText(resources.getString("vault.replays.displayQuery"));
            searchControlsRow.getChildren().add(displayQueryCheckBox);
            // The row's children are vertically centred and placed 10 px apart. The buttons with
            // an unbounded max height stretch to the row's height.
            searchControlsRow.setAlignment(Pos.CENTER_LEFT);
            searchControlsRow.setSpacing(10.0);
            root.getChildren().add(searchControlsRow);

            queryTextField = new TextField();
            controller.queryTextField = queryTextField;
            queryTextField.setId("queryTextField");
            // An unbounded max width lets the query field stretch across the full width of the
            // VBox.
            queryTextField.setMaxWidth(Double.MAX_VALUE);
            queryTextField.setPromptText(resources.getString("vault.replays.queryPrompt"));
            // Pressing Enter in the field runs the same handler as the search button, so typing a
            // query and pressing Enter starts a search.
            queryTextField.setOnAction(event -> controller.onSearchButtonClicked());
            root.getChildren().add(queryTextField);
        // Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE. Setting it for the min
        // and max sizes clamps the root to its preferred size, so a parent can neither stretch it
        // nor shrink it.
        root.setMaxHeight(Double.NEGATIVE_INFINITY);
        root.setMaxWidth(Double.NEGATIVE_INFINITY);
        root.setMinHeight(Double.NEGATIVE_INFINITY);
        root.setMinWidth(Double.NEGATIVE_INFINITY);
        // The 10 px spacing is applied only between managed children, which leaves the unmanaged
        // compact toolbar out.
        root.setSpacing(10.0);

        setRoot(root);
        // This runs last, so initialize sees every injected field, including the nested
        // logical-node controller, already populated.
        controller.initialize();
    }
}
