/*
 * Builds the vault search panel in code: a VBox holding a hidden compact toolbar, a filter flow
 * pane, a hidden criteria pane seeded with one logical-node row, a row of search controls, and a
 * free-text query field. build first resolves the SearchController, then creates each node, stores
 * most of them in the matching controller fields, and wires button and field actions to controller
 * handlers. controller.initialize() runs last, so it sees every field already filled.
 * getController and getRoot return what build set, and return null before build has run.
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

public class SearchEtherealBuilder implements Fx2jBuilder<SearchController, VBox>
{
	/**
	 * Resolved by setController at the start of build. The event handlers read this field when
	 * they fire, not when they are registered.
	 */
	private SearchController controller;
	/**
	 * Holds searchRoot once build has finished; null before that.
	 */
	private VBox root;

	@Override
	public SearchController getController()
	{
		return controller;
	}

	/**
	 * The controller passed in wins; otherwise the factory is asked for a SearchController. With
	 * both null, nothing is assigned here.
	 */
	private void setController(final SearchController builderProvidedController,
			final Function<Class<?>, Object> controllerFactory)
	{
		if (builderProvidedController != null)
		{
			controller = builderProvidedController;
		} else  if (controllerFactory != null)
		{
			// The cast throws ClassCastException if the factory returns an object that is not a
			// SearchController.
			controller = (SearchController) controllerFactory.apply(SearchController.class);
		} 
	}

	@Override
	public VBox getRoot()
	{
		return root;
	}

	private void setRoot(VBox root)
	{
		this.root = root;
	}

	@Override
	public void build(final SearchController builderProvidedController, final VBox builderProvidedRoot,
			final ResourceBundle resources, final Function<Class<?>, Object> controllerFactory)
	{
		// Must come first, because every later step writes into the controller or registers a
		// handler against it.
		setController(builderProvidedController, controllerFactory);
		final VBox searchRoot = new VBox();
		controller.searchRoot = searchRoot;
		searchRoot.setId("searchRoot");
		final HBox compactToolbar = new HBox();
		controller.compactToolbar = compactToolbar;
		compactToolbar.setId("compactToolbar");
		final Button advancedFiltersButton = new Button();
		controller.advancedFiltersButton = advancedFiltersButton;
		advancedFiltersButton.setId("advancedFiltersButton");
		advancedFiltersButton.setMnemonicParsing(false);
		advancedFiltersButton.getStyleClass().add("vault-filter-button");
		// The Region has no content of its own; its whole appearance comes from the three style
		// classes added below.
		final Region filterIcon = new Region();
		filterIcon.getStyleClass().add("icon");
		filterIcon.getStyleClass().add("filter-icon");
		filterIcon.getStyleClass().add("icon16x16");
		advancedFiltersButton.setGraphic(filterIcon);
		advancedFiltersButton.setOnAction(event -> controller.onAdvancedFiltersButtonClicked());
		compactToolbar.getChildren().add(advancedFiltersButton);
		final HBox primaryFiltersPane = new HBox();
		controller.primaryFiltersPane = primaryFiltersPane;
		primaryFiltersPane.setId("primaryFiltersPane");
		primaryFiltersPane.setAlignment(Pos.CENTER_LEFT);
		primaryFiltersPane.setSpacing(10.0);
		compactToolbar.getChildren().add(primaryFiltersPane);
		compactToolbar.setAlignment(Pos.CENTER_LEFT);
		// Unmanaged and invisible together (see setVisible below), so searchRoot lays out as if
		// the toolbar were absent until both flags are switched back.
		compactToolbar.setManaged(false);
		compactToolbar.setSpacing(10.0);
		compactToolbar.setVisible(false);
		searchRoot.getChildren().add(compactToolbar);
		final FlowPane filterPane = new FlowPane();
		controller.filterPane = filterPane;
		filterPane.setId("filterPane");
		// Hgap and vgap of 10 space the filters both along a row and between wrapped rows.
		filterPane.setHgap(10.0);
		filterPane.setPrefWidth(800.0);
		filterPane.setVgap(10.0);
		searchRoot.getChildren().add(filterPane);
		final VBox criteriaPane = new VBox();
		controller.criteriaPane = criteriaPane;
		criteriaPane.setId("criteriaPane");
		final HBox initialLogicalNodeRow = new HBox();
		// The first logical node comes from its own builder, with its own controller
		final LogicalNodeEtherealBuilder initialLogicalNodeBuilder = new LogicalNodeEtherealBuilder();
		// Null controller and root are passed so the nested build creates its own objects; the
		// same resource bundle and controller factory are handed down.
		initialLogicalNodeBuilder.build(null, null, resources, controllerFactory);
		final HBox initialLogicalNode = initialLogicalNodeBuilder.getRoot();
		final LogicalNodeController initialLogicalNodeController = initialLogicalNodeBuilder.getController();
		// Stored before controller.initialize() at the end of build, so initialize can already
		// reach the first node's controller.
		controller.initialLogicalNodeController = initialLogicalNodeController;
		initialLogicalNode.setId("initialLogicalNode");
		initialLogicalNodeRow.getChildren().add(initialLogicalNode);
		initialLogicalNodeRow.setAlignment(Pos.CENTER_LEFT);
		initialLogicalNodeRow.setSpacing(10.0);
		criteriaPane.getChildren().add(initialLogicalNodeRow);
		// Only hidden, not unmanaged, so the criteria pane still takes its layout space in
		// searchRoot while invisible.
		criteriaPane.setVisible(false);
		searchRoot.getChildren().add(criteriaPane);
		final HBox searchControlsRow = new HBox();
		controller.searchControlsRow = searchControlsRow;
		searchControlsRow.setId("searchControlsRow");
		final Button resetButton = new Button();
		resetButton.setLayoutX(10.0);
		resetButton.setLayoutY(10.0);
		// A max height of MAX_VALUE lets the button stretch to the row's full height, since an
		// HBox fills child height by default.
		resetButton.setMaxHeight(Double.MAX_VALUE);
		resetButton.setMnemonicParsing(false);
		// ResourceBundle.getString throws MissingResourceException for an absent key, so each key
		// read in build must exist in the bundle.
		resetButton.setText(resources.getString("reset"));
		// This button gets no id and no controller field; this handler is its only link to the
		// controller.
		resetButton.setOnAction(event -> controller.onResetButtonClicked());
		searchControlsRow.getChildren().add(resetButton);
		final Button addCriteriaButton = new Button();
		controller.addCriteriaButton = addCriteriaButton;
		addCriteriaButton.setId("addCriteriaButton");
		addCriteriaButton.setMaxHeight(Double.MAX_VALUE);
		addCriteriaButton.setMnemonicParsing(false);
		addCriteriaButton.setText(resources.getString("query.addCriteria"));
		// Hidden at start but still managed, so it keeps its slot in the row and the buttons after
		// it do not shift when it is shown.
		addCriteriaButton.setVisible(false);
		addCriteriaButton.setOnAction(event -> controller.onAddCriteriaButtonClicked());
		searchControlsRow.getChildren().add(addCriteriaButton);
		final Button searchTypeButton = new Button();
		controller.searchTypeButton = searchTypeButton;
		searchTypeButton.setId("searchTypeButton");
		searchTypeButton.setLayoutX(10.0);
		searchTypeButton.setLayoutY(10.0);
		searchTypeButton.setMaxHeight(Double.MAX_VALUE);
		searchTypeButton.setMnemonicParsing(false);
		searchTypeButton.setText(resources.getString("logical"));
		searchTypeButton.setOnAction(event -> controller.onSearchTypeButtonClicked());
		searchControlsRow.getChildren().add(searchTypeButton);
		final HBox sortBox = new HBox();
		controller.sortBox = sortBox;
		sortBox.setId("sortBox");
		final Label sortLabel = new Label();
		sortLabel.setText(resources.getString("search.sort"));
		sortBox.getChildren().add(sortLabel);
		final ComboBox sortPropertyComboBox = new ComboBox();
		controller.sortPropertyComboBox = sortPropertyComboBox;
		sortPropertyComboBox.setId("sortPropertyComboBox");
		sortBox.getChildren().add(sortPropertyComboBox);
		final ComboBox sortOrderChoiceBox = new ComboBox();
		controller.sortOrderChoiceBox = sortOrderChoiceBox;
		sortOrderChoiceBox.setId("sortOrderChoiceBox");
		sortBox.getChildren().add(sortOrderChoiceBox);
		sortBox.setAlignment(Pos.CENTER_LEFT);
		sortBox.setSpacing(5.0);
		// Insets run top, right, bottom, left: 20 pixels on each side set the sort group apart
		// from its neighbours, with no vertical padding.
		final Insets sortBoxPadding = new Insets(0.0, 20.0, 0.0, 20.0);
		sortBox.setPadding(sortBoxPadding);
		searchControlsRow.getChildren().add(sortBox);
		final CheckBox onlyShowLastYearCheckBox = new CheckBox();
		controller.onlyShowLastYearCheckBox = onlyShowLastYearCheckBox;
		onlyShowLastYearCheckBox.setId("onlyShowLastYearCheckBox");
		onlyShowLastYearCheckBox.setMnemonicParsing(false);
		onlyShowLastYearCheckBox.setText(resources.getString("vault.replays.onlyShowLastYear"));
		onlyShowLastYearCheckBox.setVisible(false);
		searchControlsRow.getChildren().add(onlyShowLastYearCheckBox);
		final Button searchButton = new Button();
		controller.searchButton = searchButton;
		searchButton.setId("searchButton");
		// As the default button it fires on Enter in the scene, which runs onSearchButtonClicked.
		searchButton.setDefaultButton(true);
		searchButton.setMnemonicParsing(false);
		searchButton.setText(resources.getString("search"));
		searchButton.setOnAction(event -> controller.onSearchButtonClicked());
		searchControlsRow.getChildren().add(searchButton);
		final Button saveQueryButton = new Button();
		controller.saveQueryButton = saveQueryButton;
		saveQueryButton.setId("saveQueryButton");
		saveQueryButton.setMnemonicParsing(false);
		saveQueryButton.setText(resources.getString("saveQuery"));
		saveQueryButton.setOnAction(event -> controller.onSaveQueryButtonClicked());
		searchControlsRow.getChildren().add(saveQueryButton);
		final Button savedQueriesButton = new Button();
		controller.savedQueriesButton = savedQueriesButton;
		savedQueriesButton.setId("savedQueriesButton");
		savedQueriesButton.setLayoutX(10.0);
		savedQueriesButton.setLayoutY(10.0);
		savedQueriesButton.setMaxHeight(Double.MAX_VALUE);
		savedQueriesButton.setMnemonicParsing(false);
		savedQueriesButton.setText(resources.getString("vault.savedQueries"));
		savedQueriesButton.setOnAction(event -> controller.onSavedQueriesButtonClicked());
		searchControlsRow.getChildren().add(savedQueriesButton);
		final CheckBox displayQueryCheckBox = new CheckBox();
		controller.displayQueryCheckBox = displayQueryCheckBox;
		displayQueryCheckBox.setId("displayQueryCheckBox");
		displayQueryCheckBox.setMnemonicParsing(false);
		displayQueryCheckBox.setText(resources.getString("vault.replays.displayQuery"));
		searchControlsRow.getChildren().add(displayQueryCheckBox);
		searchControlsRow.setAlignment(Pos.CENTER_LEFT);
		searchControlsRow.setSpacing(10.0);
		searchRoot.getChildren().add(searchControlsRow);
		final TextField queryTextField = new TextField();
		controller.queryTextField = queryTextField;
		queryTextField.setId("queryTextField");
		queryTextField.setMaxWidth(Double.MAX_VALUE);
		queryTextField.setPromptText(resources.getString("vault.replays.queryPrompt"));
		// Enter in the query field calls the same handler as the search button.
		queryTextField.setOnAction(event -> controller.onSearchButtonClicked());
		searchRoot.getChildren().add(queryTextField);
		// Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE. With min and max set to it in both
		// directions, searchRoot stays at its preferred size and its parent can neither stretch
		// nor shrink it.
		searchRoot.setMaxHeight(Double.NEGATIVE_INFINITY);
		searchRoot.setMaxWidth(Double.NEGATIVE_INFINITY);
		searchRoot.setMinHeight(Double.NEGATIVE_INFINITY);
		searchRoot.setMinWidth(Double.NEGATIVE_INFINITY);
		searchRoot.setSpacing(10.0);
		setRoot(searchRoot);
		// Called last: by now every controller field assigned above is set and the node tree under
		// searchRoot is complete.
		controller.initialize();
	}
}
