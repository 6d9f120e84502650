/*
 * An avatar's image address and description as properties, plus an observable list of its
 * assignments that views can watch.
 */
package com.alnofen.client.domain;

import java.net.URL;
import java.util.List;
import javafx.beans.property.*;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** An avatar picture that players can wear. */
public class AvatarBean extends AbstractEntityBean {

  private final ObjectProperty<URL> url = new SimpleObjectProperty<>(this, "url");
  private final StringProperty description = new SimpleStringProperty(this, "description");
  /**
   * The list object itself is never replaced, so listeners added through getAssignments stay
   * attached across setAssignments.
   */
  private final ObservableList<AvatarAssignmentBean> assignments = FXCollections.observableArrayList();

  public URL getUrl() {
    return url.get();
  }

  public void setUrl(URL url) {
    this.url.set(url);
  }

  public ObjectProperty<URL> urlProperty() {
    return url;
  }

  public String getDescription() {
    return description.get();
  }

  public void setDescription(String description) {
    this.description.set(description);
  }

  public StringProperty descriptionProperty() {
    return description;
  }

  public ObservableList<AvatarAssignmentBean> getAssignments() {
    return assignments;
  }

  public void setAssignments(List<AvatarAssignmentBean> assignments) {
    // null empties the list instead of storing null; otherwise setAll swaps the whole content in a
    // single change.
    if (assignments == null) {
      this.assignments.clear();
    } else {
      this.assignments.setAll(assignments);
    }
  }
}
