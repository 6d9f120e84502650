/*
 * Backs one advanced-search row made of three inputs: a property picked by its shown name, a
 * comparison, and a value. The value is typed or chosen in a combo box, or picked in a date picker
 * when the property holds dates. setProperties fills the property list from a map of shown names
 * to API property names and selects the first; selecting a property swaps the value field and the
 * date picker. getCondition reads these controls on demand and turns them into one query condition
 * through the chosen Operation. addQueryListener lets a caller rebuild the query whenever any of
 * them changes.
 */
package com.alnofen.client.query;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.HBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** One advanced-search criterion: property, comparison and value. */
@Component
@Scope("prototype")
public class SpecificationController implements com.alnofen.client.fx.Controller<Node> {

  /** The comparisons offered; each builds its condition from property and value. */
  public enum Operation {
    EQUALS("==", (property, value) -> builder().string(property).eq(value)),
    NOT_EQUALS("!=", (property, value) -> builder().string(property).ne(value)),
    /**
     * CONTAINS is an equality against the value wrapped in asterisks, so abc is sent as ==*abc*.
     */
    CONTAINS("contains", (property, value) -> builder().string(property).eq("*" + value + "*")),
    /**
     * The ordering comparisons compare the value as a string, not as a number.
     */
    GREATER_THAN(">", (property, value) -> builder().string(property).lexicallyAfter(value)),
    LESS_THAN("<", (property, value) -> builder().string(property).lexicallyBefore(value)),
    AT_LEAST(">=", (property, value) -> builder().string(property).lexicallyNotBefore(value)),
    AT_MOST("<=", (property, value) -> builder().string(property).lexicallyNotAfter(value));

    private final String symbol;
    @SuppressWarnings("rawtypes")
    private final BiFunction<String, String, Condition> condition;

    @SuppressWarnings("rawtypes")
    Operation(String symbol, BiFunction<String, String, Condition> condition) {
      this.symbol = symbol;
      this.condition = condition;
    }

    @SuppressWarnings("rawtypes")
    private static com.github.rutledgepaulv.qbuilders.builders.QBuilder builder() {
      return new com.github.rutledgepaulv.qbuilders.builders.QBuilder();
    }

    @Override
    public String toString() {
      // The symbol is what the combo box shows for each comparison.
      return symbol;
    }
  }

  @FXML
  public HBox specificationRoot;
  @FXML
  public ComboBox<String> propertyField;
  @FXML
  public ComboBox<Operation> operationField;
  @FXML
  public ComboBox<String> valueField;
  @FXML
  public DatePicker datePicker;

  /** Shown name to API property. */
  private final Map<String, String> properties = new LinkedHashMap<>();

  @Override
  public void initialize() {
    operationField.getItems().setAll(Operation.values());
    operationField.getSelectionModel().select(Operation.CONTAINS);
    datePicker.managedProperty().bind(datePicker.visibleProperty());
    valueField.managedProperty().bind(valueField.visibleProperty());
    // Swapping on each property change keeps exactly one of the two value inputs visible, and
    // getCondition reads whichever one is visible.
    propertyField.valueProperty().addListener((obs, old, value) -> {
      boolean date = isDateProperty(value);
      datePicker.setVisible(date);
      valueField.setVisible(!date);
    });
    // Hidden at start, since the listener runs only once a property is selected.
    datePicker.setVisible(false);
  }

  public void setProperties(Map<String, String> properties) {
    this.properties.clear();
    this.properties.putAll(properties);
    // The list follows the iteration order of the given map.
    propertyField.getItems().setAll(properties.keySet());
    propertyField.getSelectionModel().selectFirst();
  }

  /** Tells the listener of every change of property, comparison or value. */
  public void addQueryListener(InvalidationListener queryListener) {
    ChangeListener<Object> listener = (observable, old, value) -> queryListener.invalidated(observable);
    propertyField.valueProperty().addListener(listener);
    operationField.valueProperty().addListener(listener);
    valueField.valueProperty().addListener(listener);
    // The editor's text is watched as well, because typing into an editable combo box changes the
    // text before the value is committed.
    valueField.getEditor().textProperty().addListener(listener);
    datePicker.valueProperty().addListener(listener);
  }

  private boolean isDateProperty(String shownProperty) {
    // An unknown shown name never counts as a date. Matching is case-insensitive, so startTime and
    // createDate both count.
    String property = properties.getOrDefault(shownProperty, "").toLowerCase(Locale.ROOT);
    return property.endsWith("time") || property.endsWith("date");
  }

  /** The criterion, or empty while property or value is missing. */
  @SuppressWarnings("rawtypes")
  public Optional<Condition> getCondition() {
    String property = properties.get(propertyField.getValue());
    Operation operation = operationField.getValue();
    // A shown name with no mapped property, or no comparison, yields no condition.
    if (property == null || operation == null) {
      return Optional.empty();
    }
    String value;
    if (datePicker.isVisible()) {
      // A date is sent as the start of that day in the system time zone, written as an ISO-8601
      // instant string.
      value = datePicker.getValue() == null ? null
          : datePicker.getValue().atStartOfDay(ZoneId.systemDefault()).toInstant().toString();
    } else {
      // Typed text wins; a blank editor falls back to the value chosen from the list.
      value = valueField.getEditor().getText() == null || valueField.getEditor().getText().isBlank()
          ? valueField.getValue() : valueField.getEditor().getText();
    }
    if (value == null || value.isBlank()) {
      return Optional.empty();
    }
    // Surrounding whitespace is stripped, so " abc " is sent as abc.
    return Optional.of(operation.condition.apply(property, value.strip()));
  }

  public void clear() {
    // Clears both the editor and the committed value, since getCondition falls back from one to
    // the other.
    valueField.getEditor().clear();
    valueField.setValue(null);
    datePicker.setValue(null);
  }

  @Override
  public Node getRoot() {
    return specificationRoot;
  }
}
