/*
 * Builds one row of the advanced search: a SpecificationController criterion, an AND/OR choice and
 * a remove button. Rows are chained by calling appendTo on each in turn, feeding the condition
 * built so far into the next row, so the operators combine strictly left to right. The first row
 * is marked with setFirst, which hides its operator and remove button. Clicks on remove are handed
 * to a Runnable set from outside.
 */
package com.alnofen.client.query;

import com.github.rutledgepaulv.qbuilders.builders.QBuilder;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.Optional;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;

import lombok.Setter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** One criterion of the advanced search joined to the ones before it by AND or OR. */
@Component
@Scope("prototype")
public class LogicalNodeController implements com.alnofen.client.fx.Controller<Node> {

  public enum LogicalOperator {
    AND, OR
  }

  @FXML
  public HBox logicalNodeRoot;
  @FXML
  public ComboBox<LogicalOperator> logicalOperatorField;
  @FXML
  public SpecificationController specificationController;
  @FXML
  public Button removeCriteriaButton;

  @Setter
  private Runnable removeCriteriaButtonListener;

  @Override
  public void initialize() {
    // AND is preselected, so a new row narrows the result until the user picks OR.
    logicalOperatorField.getItems().setAll(LogicalOperator.values());
    logicalOperatorField.getSelectionModel().select(LogicalOperator.AND);
    // Binding managed to visible makes a hidden control leave the layout instead of keeping an
    // empty gap.
    logicalOperatorField.managedProperty().bind(logicalOperatorField.visibleProperty());
    removeCriteriaButton.managedProperty().bind(removeCriteriaButton.visibleProperty());
  }

  /** The first criterion has no operator before it and can't be removed. */
  public void setFirst() {
    logicalOperatorField.setVisible(false);
    removeCriteriaButton.setVisible(false);
  }

  /** Tells the listener of every change of this criterion or its AND/OR. */
  public void addQueryListener(InvalidationListener queryListener) {
    // A change listener is used, so the query listener fires only when the chosen operator
    // actually changes.
    logicalOperatorField.valueProperty().addListener((observable, old, value) -> queryListener.invalidated(observable));
    specificationController.addQueryListener(queryListener);
  }

  public void onRemoveCriteriaButtonClicked() {
    // With no listener set, a click does nothing.
    if (removeCriteriaButtonListener != null) {
      removeCriteriaButtonListener.run();
    }
  }

  /** Joins this node's criterion to the conditions before it; an empty criterion changes nothing. */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public Optional<Condition> appendTo(Optional<Condition> before) {
    Optional<Condition> own = specificationController.getCondition();
    if (own.isEmpty()) {
      return before;
    }
    // The first non-empty criterion starts the chain, and its own operator is ignored.
    if (before.isEmpty()) {
      return own;
    }
    QBuilder builder = new QBuilder();
    // Each call wraps the previous result, so rows A, B (OR), C (AND) give (A OR B) AND C.
    return Optional.of(logicalOperatorField.getValue() == LogicalOperator.OR
        ? builder.or(before.get(), own.get())
        : builder.and(before.get(), own.get()));
  }

  @Override
  public Node getRoot() {
    return logicalNodeRoot;
  }
}
