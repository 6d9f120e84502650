/*
 * Checks how the vault search controls turn into an RSQL string through
 * SearchController.buildQuery. The first two tests wire filter and criterion controllers by hand,
 * setting the fields FXML would inject before calling initialize. They then collect each filter's
 * optional conditions and a criteria chain built with appendTo. The last two build the search pane
 * with SearchBuilder and a controller factory, with UiService.loadFxml answering each new
 * criterion row from LogicalNodeBuilder. They read the shown query field or the query handed to
 * the search listener.
 */
package com.alnofen.client.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.fx2j.theme.vault.search.LogicalNodeBuilder;
import com.alnofen.client.fx2j.theme.vault.search.SearchBuilder;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.vault.search.SearchController;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.control.CheckListView;
import org.controlsfx.control.RangeSlider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The vault search's RSQL: the filters' conditions joined by AND, the criteria by their operators; the
 * shown query text follows every change of a criterion row.
 */
class FilterTreeQueryTest {

  @BeforeAll
  static void startToolkit() {
    try {
      // Startup is allowed once per JVM; a repeat throws IllegalStateException.
      Platform.startup(() -> {});
    } catch (IllegalStateException alreadyStarted) {
      // Another test started it.
    }
  }

  @Test
  @SuppressWarnings("rawtypes")
  void filtersAndCriteriaMakeOneQuery() {
    TextFilterController name = new TextFilterController();
    name.setTextBox(new VBox());
    // initialize runs after the box is set and before the property and the text are given.
    name.initialize();
    name.setPropertyName("map.displayName");
    // The padding is trimmed: " lake " becomes map.displayName=="*lake*" in the expected query.
    name.setText(" lake ");

    CategoryFilterController size = new CategoryFilterController();
    CheckListView<String> sizes = new CheckListView<>();
    size.setMenu(new MenuButton());
    size.setCheckListView(sizes);
    size.initialize();
    size.setPropertyName("width");
    size.setTitle("Size");
    // A LinkedHashMap keeps the label order; the labels are what gets checked, and their values go
    // into the query.
    Map<String, String> items = new LinkedHashMap<>();
    items.put("5 km", "256");
    items.put("10 km", "512");
    items.put("20 km", "1024");
    size.setItems(items);
    // Checking 10 km and 20 km gives width=in=("512","1024"), and the unchecked 5 km is left out.
    sizes.getCheckModel().check("10 km");
    sizes.getCheckModel().check("20 km");

    RangeFilterController players = new RangeFilterController();
    RangeSlider slider = new RangeSlider();
    players.setMenu(new MenuButton());
    players.setRangeSlider(slider);
    players.setLowValue(new TextField());
    players.setHighValue(new TextField());
    players.initialize();
    players.setPropertyName("maxPlayers");
    // With the range 1 to 16 and only the low end moved to 4, the expected query holds just
    // maxPlayers=ge="4" and no upper bound.
    players.setRange(1, 16);
    slider.setLowValue(4);

    ToggleFilterController ranked = new ToggleFilterController();
    ranked.setToggleFilter(new GridPane());
    ranked.setCheckBox(new CheckBox());
    ranked.title = new javafx.scene.control.Label();
    ranked.initialize();
    // The box stays unchecked, and the expected query has no ranked term.
    ranked.setPropertyName("ranked");

    List<Condition> conditions = new ArrayList<>();
    for (FilterNodeController filter : List.of(name, size, players, ranked)) {
      // A filter with nothing set returns an empty Optional and adds nothing.
      filter.getCondition().ifPresent(conditions::addAll);
    }

    Map<String, String> properties = new LinkedHashMap<>();
    properties.put("Author", "map.author.login");
    properties.put("Description", "description");
    LogicalNodeController first = logicalNode(properties, "Author", SpecificationController.Operation.EQUALS, "bob");
    // The first row starts the chain, so its own operator is not used.
    first.setFirst();
    LogicalNodeController second = logicalNode(properties, "Description", SpecificationController.Operation.CONTAINS,
        "islands");
    // OR joins this row to the one before it with a comma in RSQL.
    second.logicalOperatorField.setValue(LogicalNodeController.LogicalOperator.OR);
    // appendTo takes the condition built so far and returns it joined with this row's condition;
    // starting from empty, the first row alone becomes the chain.
    Optional<Condition> criteria = second.appendTo(first.appendTo(Optional.empty()));
    conditions.add(criteria.orElseThrow());

    // The filters and the criteria group are joined with semicolons (RSQL's AND) inside one pair
    // of brackets. EQUALS keeps the value as it is, and CONTAINS wraps it in asterisks.
    assertEquals("(map.displayName==\"*lake*\";width=in=(\"512\",\"1024\");maxPlayers=ge=\"4\";"
            + "(map.author.login==\"bob\",description==\"*islands*\"))",
        SearchController.buildQuery(conditions));
  }

  @Test
  void emptyFiltersMakeNoQuery() {
    TextFilterController name = new TextFilterController();
    name.setTextBox(new VBox());
    name.initialize();
    name.setPropertyName("map.displayName");
    // Whitespace alone counts as empty.
    name.setText("  ");

    assertEquals(Optional.empty(), name.getCondition());
    // An empty list of conditions gives an empty query string, not brackets.
    assertEquals("", SearchController.buildQuery(List.of()));
  }

  @Test
  void shownQueryFollowsEveryCriterionChange() {
    UiService uiService = mock(UiService.class);
    Function<Class<?>, Object> controllers = type -> type == SearchController.class
        ? new SearchController(uiService, mock(I18n.class), mock(PreferencesService.class))
        : type == LogicalNodeController.class ? new LogicalNodeController() : new SpecificationController();
    ResourceBundle resources = ResourceBundle.getBundle("i18n/messages");
    List<LogicalNodeController> rows = new ArrayList<>();
    // Each click on add criteria loads a row; this answer builds the row with LogicalNodeBuilder
    // and keeps its controller in rows.
    when(uiService.loadFxml("theme/vault/search/logical_node.fxml")).thenAnswer(invocation -> {
      LogicalNodeBuilder row = new LogicalNodeBuilder();
      row.build(null, null, resources, controllers);
      rows.add(row.getController());
      return row.getController();
    });
    SearchBuilder builder = new SearchBuilder();
    builder.build(null, null, resources, controllers);
    SearchController search = builder.getController();
    Map<String, String> properties = new LinkedHashMap<>();
    properties.put("Name", "map.displayName");
    properties.put("Author", "map.author.login");
    search.setSearchableProperties(properties);
    List<String> searched = new ArrayList<>();
    search.setSearchListener(config -> searched.add(config.searchQuery()));
    // Turns on the shown query, which the assertions below read.
    search.displayQueryCheckBox.setSelected(true);
    search.onSearchTypeButtonClicked();
    LogicalNodeController first = search.initialLogicalNodeController;
    // Only the editor is typed into and no value is committed, so the query must follow the editor
    // text.
    first.specificationController.valueField.getEditor().setText("stone");

    search.onAddCriteriaButtonClicked();
    LogicalNodeController row = rows.getFirst();
    // The new row is still empty, so only the first row appears: Name, the first entry in
    // properties, maps to map.displayName, and the value is wrapped in asterisks.
    assertEquals("map.displayName==\"*stone*\"", search.queryTextField.getText());
    row.specificationController.valueField.getEditor().setText("arena");
    // A new row's default operator joins with a semicolon, which is AND.
    assertEquals("(map.displayName==\"*stone*\";map.displayName==\"*arena*\")", search.queryTextField.getText());
    row.logicalOperatorField.setValue(LogicalNodeController.LogicalOperator.OR);
    row.specificationController.operationField.setValue(SpecificationController.Operation.EQUALS);
    // The first row's property is changed after the others, which shows that every row is read
    // again.
    first.specificationController.propertyField.setValue("Author");

    search.onSearchButtonClicked();
    // The listener gets one query per search click: OR gave the comma, and EQUALS dropped the
    // asterisks around arena.
    assertEquals(List.of("(map.author.login==\"*stone*\",map.displayName==\"arena\")"), searched);
  }

  @Test
  void shownQueryFollowsTheLastYearBox() {
    Function<Class<?>, Object> controllers = type -> type == SearchController.class
        ? new SearchController(mock(UiService.class), mock(I18n.class), mock(PreferencesService.class))
        : type == LogicalNodeController.class ? new LogicalNodeController() : new SpecificationController();
    SearchBuilder builder = new SearchBuilder();
    builder.build(null, null, ResourceBundle.getBundle("i18n/messages"), controllers);
    SearchController search = builder.getController();
    // Names the date property that the last-year box limits.
    search.setOnlyShowLastYearProperty("endTime");
    List<String> searched = new ArrayList<>();
    search.setSearchListener(config -> searched.add(config.searchQuery()));
    search.displayQueryCheckBox.setSelected(true);
    search.onSearchTypeButtonClicked();

    // With the box unchecked and no criteria typed, nothing limits the search.
    search.onlyShowLastYearCheckBox.setSelected(false);
    search.onSearchButtonClicked();

    // The listener gets an empty string, not null.
    assertEquals(List.of(""), searched);
  }

  private static LogicalNodeController logicalNode(Map<String, String> properties, String property,
                                                   SpecificationController.Operation operation, String value) {
    SpecificationController specification = new SpecificationController();
    // Sets the fields FXML would inject; initialize must come after them.
    specification.specificationRoot = new HBox();
    specification.propertyField = new ComboBox<>();
    specification.operationField = new ComboBox<>();
    specification.valueField = new ComboBox<>();
    specification.datePicker = new DatePicker();
    specification.initialize();
    // The properties are set before a property is chosen by its label, which is a key of this map.
    specification.setProperties(properties);
    specification.propertyField.setValue(property);
    specification.operationField.setValue(operation);
    specification.valueField.setValue(value);

    LogicalNodeController node = new LogicalNodeController();
    node.logicalNodeRoot = new HBox();
    node.logicalOperatorField = new ComboBox<>();
    node.specificationController = specification;
    node.removeCriteriaButton = new Button();
    node.initialize();
    return node;
  }
}
