/*
 * Holds the nodes of one category heading in the tutorial overview: the HBox returned by getRoot
 * and its title label. It has no logic of its own, and its fields are public so that FXML loading
 * can inject them.
 */
package com.alnofen.client.tutorial;

import com.alnofen.client.fx.Controller;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * The heading of a category of tutorials.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class TutorialCategoryListItemController implements Controller<HBox> {

  public HBox root;
  public Label titleLabel;

  @Override
  public HBox getRoot() {
    return root;
  }
}
