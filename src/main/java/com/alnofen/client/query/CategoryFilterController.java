/*
 * Shows a list of labels in a menu, maps the checked labels to API values and builds one in
 * condition from them. A change to the checked items first refreshes the menu text with a count
 * and then notifies the listeners. setMenu and setCheckListView must run before initialize.
 */
package com.alnofen.client.query;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.MenuButton;

import org.controlsfx.control.CheckListView;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** Filters on one of several checked values: "property=in=(a,b)". */
@Component
@Scope("prototype")
public class CategoryFilterController extends AbstractFilterNodeController {

  /** Shown item to the value sent to the API. */
  private final Map<String, String> values = new LinkedHashMap<>();
  private MenuButton menu;
  private CheckListView<String> checkListView;
  private String title;

  public void setMenu(MenuButton menu) {
    this.menu = menu;
  }

  @SuppressWarnings("unchecked")
  public void setCheckListView(CheckListView checkListView) {
    this.checkListView = checkListView;
  }

  @Override
  public void initialize() {
    checkListView.getCheckModel().getCheckedItems().addListener((ListChangeListener<String>) change -> {
      updateMenuText();
      queryChanged(checkListView.getCheckModel().getCheckedItems());
    });
  }

  /** Items shown as they are sent. */
  public void setItems(List<String> items) {
    Map<String, String> map = new LinkedHashMap<>();
    // Each label maps to itself, so a repeated label keeps one entry and is listed once.
    items.forEach(item -> map.put(item, item));
    setItems(map);
  }

  /** Items with the value sent for each shown item. */
  public void setItems(Map<String, String> items) {
    // The previous mapping is replaced, so labels from an earlier call are no longer looked up.
    values.clear();
    values.putAll(items);
    checkListView.getItems().setAll(items.keySet());
  }

  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  public Optional<List<Condition>> getCondition() {
    // A checked label that is missing from the map is sent unchanged.
    List<String> checked = checkListView.getCheckModel().getCheckedItems().stream()
        .map(item -> values.getOrDefault(item, item)).toList();
    if (checked.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(List.of(qBuilder().string(getPropertyName()).in(checked)));
  }

  @Override
  public void setTitle(String title) {
    this.title = title;
    updateMenuText();
  }

  private void updateMenuText() {
    int checked = checkListView.getCheckModel().getCheckedItems().size();
    // With title "Status" and two items checked, the menu reads "Status (2)"; with none checked it
    // shows the bare title.
    menu.setText(checked == 0 ? title : title + " (" + checked + ")");
  }

  @Override
  public void clear() {
    // If anything was checked, clearing fires the checked-items listener, which resets the menu
    // text and notifies the query listeners.
    checkListView.getCheckModel().clearChecks();
  }

  @Override
  public Node getRoot() {
    return menu;
  }
}
