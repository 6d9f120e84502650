/*
 * Dialog content listing the keys of a saved-queries map in sorted order. Search, by button or by
 * double click, passes the selected name's query text to the search listener. Remove deletes the
 * entry from both the map and the list, then notifies the remove listener. setQueries must come
 * after setQueryListView, because it fills that view.
 */
package com.alnofen.client.vault.search;

import com.alnofen.client.fx.Controller;

import java.util.function.Consumer;

import javafx.collections.ObservableMap;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

import lombok.Setter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** Lists the saved queries by name; search runs the selected one, remove forgets it. */
@Component
@Scope("prototype")
public class SavedQueriesController implements Controller<VBox> {

  private VBox root;
  private ListView<String> queryListView;
  private ObservableMap<String, String> queries;
  @Setter
  private Consumer<String> onSearchListener;
  @Setter
  private Runnable onRemoveListener;

  public void setRoot(VBox root) {
    this.root = root;
  }

  @SuppressWarnings("unchecked")
  public void setQueryListView(ListView queryListView) {
    this.queryListView = queryListView;
  }

  @Override
  public void initialize() {
    queryListView.setOnMouseClicked(event -> {
      if (event.getClickCount() == 2) {
        onSearchButtonClicked();
      }
    });
  }

  public void setQueries(ObservableMap<String, String> queries) {
    this.queries = queries;
    // The list holds a sorted copy of the names, taken once. Later changes to the map show up in
    // it only through remove below.
    queryListView.getItems().setAll(queries.keySet().stream().sorted().toList());
  }

  public void onSearchButtonClicked() {
    String name = queryListView.getSelectionModel().getSelectedItem();
    if (name != null && onSearchListener != null) {
      onSearchListener.accept(queries.get(name));
    }
  }

  public void onRemoveQueryButtonClicked() {
    String name = queryListView.getSelectionModel().getSelectedItem();
    if (name != null) {
      queries.remove(name);
      // Because the list is a copy, the name must be removed from it as well as from the map.
      queryListView.getItems().remove(name);
      if (onRemoveListener != null) {
        onRemoveListener.run();
      }
    }
  }

  @Override
  public VBox getRoot() {
    return root;
  }
}
