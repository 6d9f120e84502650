/*
 * Dialog content that stores the given query text under a user-typed name in the shared queries
 * map, then tells its owner to close. Pressing enter in the name field saves just like the save
 * button, and save and cancel both end in the same close listener.
 */
package com.alnofen.client.vault.search;

import com.alnofen.client.fx.Controller;

import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import lombok.Setter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** Names the current query and keeps it among the saved queries. */
@Component
@Scope("prototype")
public class SaveQueryController implements Controller<VBox> {

  @FXML
  public VBox root;
  @FXML
  public TextField queryName;

  @Setter
  private String query;
  @Setter
  private Map<String, String> queries;
  @Setter
  private Runnable onCloseButtonClickedListener;

  @Override
  public void initialize() {
    queryName.setOnAction(event -> onSaveButtonClicked());
  }

  public void onSaveButtonClicked() {
    // The name is stripped, so a name of only spaces counts as empty. In that case, or when no
    // query or map was set, nothing is saved and the dialog stays open.
    String name = queryName.getText() == null ? "" : queryName.getText().strip();
    if (name.isEmpty() || query == null || queries == null) {
      return;
    }
    // Saving under a name that is already present replaces that query.
    queries.put(name, query);
    close();
  }

  public void onCancelButtonClicked() {
    close();
  }

  private void close() {
    if (onCloseButtonClickedListener != null) {
      onCloseButtonClickedListener.run();
    }
  }

  @Override
  public VBox getRoot() {
    return root;
  }
}
