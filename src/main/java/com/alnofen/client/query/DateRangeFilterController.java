/*
 * Builds up to two instant bounds on the property from two date pickers; each bound is optional
 * and both are sent as one list. Each change to a picker notifies the query listeners. The pickers
 * are injected from FXML and the menu is set separately.
 */
package com.alnofen.client.query;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.control.MenuButton;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** "property=ge=afterDate;property=le=beforeDate" (start of the day, local time zone). */
@Component
@Scope("prototype")
public class DateRangeFilterController extends AbstractFilterNodeController {

  @FXML
  public DatePicker afterDate;
  @FXML
  public DatePicker beforeDate;
  private MenuButton menu;

  public void setMenu(MenuButton menu) {
    this.menu = menu;
  }

  @Override
  public void initialize() {
    afterDate.valueProperty().addListener(this::queryChanged);
    beforeDate.valueProperty().addListener(this::queryChanged);
  }

  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  public Optional<List<Condition>> getCondition() {
    List<Condition> conditions = new ArrayList<>();
    if (afterDate.getValue() != null) {
      // Only a filled picker adds a bound, so a single date gives an open-ended range.
      conditions.add(qBuilder().instant(getPropertyName()).after(startOf(afterDate.getValue()), false));
    }
    if (beforeDate.getValue() != null) {
      // The before bound is also the start of its day, so the chosen day lies outside the range
      // apart from its first instant.
      conditions.add(qBuilder().instant(getPropertyName()).before(startOf(beforeDate.getValue()), false));
    }
    return conditions.isEmpty() ? Optional.empty() : Optional.of(conditions);
  }

  private static java.time.Instant startOf(LocalDate date) {
    // The machine's zone is used, so the same date gives different instants on machines in
    // different zones.
    return date.atStartOfDay(ZoneId.systemDefault()).toInstant();
  }

  @Override
  public void setTitle(String title) {
    menu.setText(title);
  }

  @Override
  public void clear() {
    afterDate.setValue(null);
    beforeDate.setValue(null);
  }

  @Override
  public Node getRoot() {
    return menu;
  }
}
