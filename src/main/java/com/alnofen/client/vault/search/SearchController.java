/*
 * Builds an RSQL query from the vault's filter controls and, in logical search mode, from a chain
 * of criteria nodes, then hands it with a sort to the search listener. Every filter and criteria
 * node reports changes to updateQueryText, which rebuilds the query into the query text field.
 * When that field is shown, searches use its text as typed. The setters and add filter methods
 * configure the bar after initialize. The saved-query dialogs open over vaultRoot and persist
 * through the preferences service.
 */
package com.alnofen.client.vault.search;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.query.BinaryFilterController;
import com.alnofen.client.query.CategoryFilterController;
import com.alnofen.client.query.DateRangeFilterController;
import com.alnofen.client.query.FilterNodeController;
import com.alnofen.client.query.LogicalNodeController;
import com.alnofen.client.query.RangeFilterController;
import com.alnofen.client.query.TextFilterController;
import com.alnofen.client.query.ToggleFilterController;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.ui.dialog.Dialog;
import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;
import com.github.rutledgepaulv.qbuilders.visitors.RSQLVisitor;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.collections.ObservableMap;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The vault's search bar: quick filters, advanced criteria joined by AND/OR, sorting, and saved
 * queries. A search hands a {@link SearchConfig} (RSQL filter and sort) to the search listener.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class SearchController implements Controller<VBox> {

  private final UiService uiService;
  private final I18n i18n;
  private final PreferencesService preferencesService;

  @FXML
  public VBox searchRoot;
  @FXML
  public HBox compactToolbar;
  @FXML
  public Button advancedFiltersButton;
  @FXML
  public HBox primaryFiltersPane;
  @FXML
  public FlowPane filterPane;
  @FXML
  public VBox criteriaPane;
  @FXML
  public LogicalNodeController initialLogicalNodeController;
  @FXML
  public HBox searchControlsRow;
  @FXML
  public Button addCriteriaButton;
  @FXML
  public Button searchTypeButton;
  @FXML
  public HBox sortBox;
  @FXML
  public ComboBox<String> sortPropertyComboBox;
  @FXML
  public ComboBox<SortOrder> sortOrderChoiceBox;
  @FXML
  public CheckBox onlyShowLastYearCheckBox;
  @FXML
  public Button searchButton;
  @FXML
  public Button saveQueryButton;
  @FXML
  public Button savedQueriesButton;
  @FXML
  public CheckBox displayQueryCheckBox;
  @FXML
  public TextField queryTextField;

  /**
   * The initial criteria node is always first and is never removed. List order is the order in
   * which the criteria are combined.
   */
  private final List<LogicalNodeController> queryNodes = new ArrayList<>();
  /**
   * Holds every added filter, whichever pane shows it, and all of them contribute to each query.
   */
  private final List<FilterNodeController> filterNodes = new ArrayList<>();
  /** Shown sort name to API property. */
  private final Map<String, String> sortProperties = new LinkedHashMap<>();
  /** Shown criterion name to API property. */
  private final Map<String, String> searchableProperties = new LinkedHashMap<>();

  @Setter
  private Consumer<SearchConfig> searchListener;
  @Setter
  private StackPane vaultRoot;
  /**
   * Stays null until setSavedQueries is called, and both saved-query buttons do nothing before
   * then.
   */
  private ObservableMap<String, String> savedQueries;
  /**
   * Null means the last-year condition is never added, even if its box is checked.
   */
  private String onlyShowLastYearProperty;
  /**
   * Decides whether the criteria nodes take part in the query; filters always do.
   */
  private boolean logicalSearch;

  public enum SortOrder {
    DESC("-"), ASC("");

    private final String prefix;

    SortOrder(String prefix) {
      this.prefix = prefix;
    }
  }

  /** A sort by one property; its query form is "-property" for descending. */
  public record SortConfig(String sortProperty, SortOrder sortOrder) {
    public String toQuery() {
      return sortOrder.prefix + sortProperty;
    }
  }

  /** One search: the RSQL filter (blank for none) and the sort. */
  public record SearchConfig(SortConfig sortConfig, String searchQuery) {
    public boolean hasCustomQuery() {
      return searchQuery != null && !searchQuery.isBlank();
    }
  }

  @Override
  public void initialize() {
    // Binding managed to visible makes hidden parts give up their layout space instead of leaving
    // gaps.
    compactToolbar.managedProperty().bind(compactToolbar.visibleProperty());
    filterPane.managedProperty().bind(filterPane.visibleProperty());
    criteriaPane.managedProperty().bind(criteriaPane.visibleProperty());
    addCriteriaButton.managedProperty().bind(addCriteriaButton.visibleProperty());
    queryTextField.managedProperty().bind(queryTextField.visibleProperty());
    onlyShowLastYearCheckBox.managedProperty().bind(onlyShowLastYearCheckBox.visibleProperty());
    // The advanced filter pane and the criteria start hidden, and the toolbar's buttons toggle
    // them.
    filterPane.setVisible(false);
    setLogicalSearch(false);
    // The query field shows only while the display box is checked, and that same box decides which
    // text a search uses.
    queryTextField.visibleProperty().bind(displayQueryCheckBox.selectedProperty());
    onlyShowLastYearCheckBox.selectedProperty().addListener(observable -> updateQueryText());

    initialLogicalNodeController.setFirst();
    initialLogicalNodeController.addQueryListener(observable -> updateQueryText());
    queryNodes.add(initialLogicalNodeController);

    sortOrderChoiceBox.getItems().setAll(SortOrder.values());
    sortOrderChoiceBox.getSelectionModel().select(SortOrder.DESC);
    // Stays disabled until setSavedQueries supplies a map to list.
    savedQueriesButton.setDisable(true);
  }

  /** The search box's own query text; a user may edit it and press enter. */
  private String currentQuery() {
    List<Condition> conditions = new ArrayList<>();
    // Each filter may give several conditions or none.
    filterNodes.forEach(filter -> filter.getCondition().ifPresent(conditions::addAll));
    if (logicalSearch) {
      Optional<Condition> criteria = Optional.empty();
      // Folds the nodes in list order, passing each one the condition built so far and keeping
      // what it returns. The result is one combined criteria condition, or empty.
      for (LogicalNodeController node : queryNodes) {
        criteria = node.appendTo(criteria);
      }
      criteria.ifPresent(conditions::add);
    }
    // The cutoff is taken from the current time on every rebuild, so the same settings give a
    // later cutoff as time passes.
    if (onlyShowLastYearProperty != null && onlyShowLastYearCheckBox.isSelected()) {
      conditions.add(new QBuilder().instant(onlyShowLastYearProperty)
          .after(OffsetDateTime.now().minusYears(1).toInstant(), false));
    }
    return buildQuery(conditions);
  }

  /** RSQL of the conjunction of the conditions; blank when there are none. */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static String buildQuery(List<Condition> conditions) {
    if (conditions.isEmpty()) {
      return "";
    }
    // A single condition is used as is; several are joined with AND, which RSQL writes as ';'.
    Condition condition = conditions.size() == 1 ? conditions.getFirst() : new QBuilder().and(conditions);
    return (String) condition.query(new RSQLVisitor());
  }

  private void updateQueryText() {
    queryTextField.setText(currentQuery());
  }

  public void onSearchButtonClicked() {
    // With the query field shown, its text is searched, including any hand edits; otherwise the
    // query is rebuilt from the controls.
    String query = displayQueryCheckBox.isSelected() ? queryTextField.getText() : currentQuery();
    search(query);
  }

  private void search(String query) {
    // Writing the query back keeps the field showing what was searched, including a saved query
    // picked from the dialog.
    queryTextField.setText(query);
    if (searchListener != null) {
      searchListener.accept(new SearchConfig(getSortConfig(), query));
    }
  }

  public SortConfig getSortConfig() {
    // An unknown or empty selection falls back to the first configured property, and to "id" when
    // none are configured.
    String property = sortProperties.getOrDefault(sortPropertyComboBox.getValue(),
        sortProperties.values().stream().findFirst().orElse("id"));
    // When no order is selected, descending is used.
    SortOrder order = sortOrderChoiceBox.getValue() == null ? SortOrder.DESC : sortOrderChoiceBox.getValue();
    return new SortConfig(property, order);
  }

  public void onResetButtonClicked() {
    filterNodes.forEach(FilterNodeController::clear);
    // The nodes after the first are copied before being removed, because removeCriteria changes
    // queryNodes during the loop. The first node is kept but cleared, and the search mode and pane
    // visibility are left as they are.
    new ArrayList<>(queryNodes.subList(1, queryNodes.size())).forEach(this::removeCriteria);
    initialLogicalNodeController.specificationController.clear();
    onlyShowLastYearCheckBox.setSelected(false);
    updateQueryText();
  }

  public void onAdvancedFiltersButtonClicked() {
    filterPane.setVisible(!filterPane.isVisible());
  }

  public void onSearchTypeButtonClicked() {
    // Switching the mode rebuilds the text, because the criteria join or leave the query.
    setLogicalSearch(!logicalSearch);
    updateQueryText();
  }

  private void setLogicalSearch(boolean logicalSearch) {
    this.logicalSearch = logicalSearch;
    criteriaPane.setVisible(logicalSearch);
    addCriteriaButton.setVisible(logicalSearch);
  }

  public void onAddCriteriaButtonClicked() {
    // Each new node gets the current searchable properties, a remove callback bound to itself and
    // a change listener. It then joins the end of the chain and of the pane.
    LogicalNodeController node = uiService.loadFxml("theme/vault/search/logical_node.fxml");
    node.specificationController.setProperties(searchableProperties);
    node.setRemoveCriteriaButtonListener(() -> removeCriteria(node));
    node.addQueryListener(observable -> updateQueryText());
    queryNodes.add(node);
    criteriaPane.getChildren().add(node.getRoot());
    updateQueryText();
  }

  private void removeCriteria(LogicalNodeController node) {
    queryNodes.remove(node);
    criteriaPane.getChildren().remove(node.getRoot());
    updateQueryText();
  }

  public void onSaveQueryButtonClicked() {
    if (savedQueries == null) {
      return;
    }
    SaveQueryController saveQueryController = uiService.loadFxml("theme/vault/search/save_query.fxml");
    // The text saved is whatever a search would run at this moment.
    saveQueryController.setQuery(onSearchQueryText());
    saveQueryController.setQueries(savedQueries);
    Dialog dialog = uiService.showInDialog(vaultRoot, saveQueryController.getRoot(), i18n.get("saveQuery"));
    // The close listener runs on save and on cancel alike, so the preferences are stored either
    // way.
    saveQueryController.setOnCloseButtonClickedListener(() -> {
      dialog.close();
      preferencesService.storeInBackground();
    });
  }

  private String onSearchQueryText() {
    return displayQueryCheckBox.isSelected() ? queryTextField.getText() : currentQuery();
  }

  public void onSavedQueriesButtonClicked() {
    if (savedQueries == null) {
      return;
    }
    SavedQueriesController savedQueriesController = uiService.loadFxml("theme/vault/search/saved_queries.fxml");
    savedQueriesController.setQueries(savedQueries);
    Dialog dialog = uiService.showInDialog(vaultRoot, savedQueriesController.getRoot(), i18n.get("vault.savedQueries"));
    // Picking a query turns on the query field first, so the text stays as it was searched and
    // later searches reuse it unless it is edited.
    savedQueriesController.setOnSearchListener(query -> {
      dialog.close();
      displayQueryCheckBox.setSelected(true);
      search(query);
    });
    // Removals are written to the preferences at once.
    savedQueriesController.setOnRemoveListener(preferencesService::storeInBackground);
  }

  /** The map the saved queries of this vault are kept in (part of the preferences). */
  public void setSavedQueries(ObservableMap<String, String> savedQueries) {
    this.savedQueries = savedQueries;
    savedQueriesButton.setDisable(false);
  }

  public void setSortProperties(Map<String, String> sortProperties) {
    this.sortProperties.clear();
    this.sortProperties.putAll(sortProperties);
    // Insertion order sets the combo order and the default, since the copy is a LinkedHashMap.
    // With an empty map nothing is selected and sorting falls back to "id".
    sortPropertyComboBox.getItems().setAll(sortProperties.keySet());
    sortPropertyComboBox.getSelectionModel().selectFirst();
  }

  public void setSearchableProperties(Map<String, String> searchableProperties) {
    this.searchableProperties.clear();
    this.searchableProperties.putAll(searchableProperties);
    // The properties are kept for criteria nodes added later and pushed to the initial node now.
    initialLogicalNodeController.specificationController.setProperties(searchableProperties);
  }

  /** Shows the "only last year" box, which limits the given date property to the last twelve months. */
  public void setOnlyShowLastYearProperty(String property) {
    this.onlyShowLastYearProperty = property;
    onlyShowLastYearCheckBox.setVisible(true);
    // Pre-checking the box turns the last-year limit on by default, and its listener rebuilds the
    // query text.
    onlyShowLastYearCheckBox.setSelected(true);
  }

  private <T extends FilterNodeController> T addFilter(String fxml, String propertyName, String title,
                                                       boolean primary) {
    T filter = uiService.loadFxml(fxml);
    // Only filters of that base type take a property name; others are used without one.
    if (filter instanceof com.alnofen.client.query.AbstractFilterNodeController node) {
      node.setPropertyName(propertyName);
    }
    filter.setTitle(title);
    filter.addQueryListener(observable -> updateQueryText());
    filterNodes.add(filter);
    // The compact toolbar appears once any filter exists. Primary filters go to the primary row
    // and the rest to the pane that the advanced filters button toggles.
    compactToolbar.setVisible(true);
    (primary ? primaryFiltersPane.getChildren() : filterPane.getChildren()).add(filter.getRoot());
    return filter;
  }

  public TextFilterController addTextFilter(String propertyName, String title, boolean exact) {
    // Only the first text filter is primary, so a second one goes to the advanced pane.
    TextFilterController filter = addFilter("theme/vault/search/textFilter.fxml", propertyName, title,
        filterNodes.stream().noneMatch(TextFilterController.class::isInstance));
    filter.setExact(exact);
    return filter;
  }

  public CategoryFilterController addCategoryFilter(String propertyName, String title, Map<String, String> items) {
    CategoryFilterController filter = addFilter("theme/vault/search/categoryFilter.fxml", propertyName, title, false);
    filter.setItems(items);
    return filter;
  }

  public RangeFilterController addRangeFilter(String propertyName, String title, double min, double max) {
    RangeFilterController filter = addFilter("theme/vault/search/rangeFilter.fxml", propertyName, title, false);
    filter.setRange(min, max);
    return filter;
  }

  public ToggleFilterController addToggleFilter(String propertyName, String title, String value) {
    ToggleFilterController filter = addFilter("theme/vault/search/toggleFilter.fxml", propertyName, title, false);
    filter.setValue(value);
    return filter;
  }

  public BinaryFilterController addBinaryFilter(String propertyName, String title, String firstLabel,
                                                String firstValue, String secondLabel, String secondValue) {
    BinaryFilterController filter = addFilter("theme/vault/search/binaryFilter.fxml", propertyName, title, false);
    filter.setOptions(firstLabel, firstValue, secondLabel, secondValue);
    return filter;
  }

  public DateRangeFilterController addDateRangeFilter(String propertyName, String title) {
    return addFilter("theme/vault/search/dateRangeFilter.fxml", propertyName, title, false);
  }

  @Override
  public VBox getRoot() {
    return searchRoot;
  }
}
