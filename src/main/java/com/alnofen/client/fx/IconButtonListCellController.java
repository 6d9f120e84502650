/*
 * Holds the nodes of the icon-button cell view; Lombok's getters on the public fields let the
 * configurer of IconButtonListCell reach the label and button.
 */
package com.alnofen.client.fx;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import lombok.Getter;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** A list cell with a label and an icon button beside it. */
@Getter
@Component
@Scope("prototype")
public class IconButtonListCellController implements Controller<HBox> {

  public HBox root;
  public Label label;
  public Button iconButton;
  public Region iconRegion;

  @Override
  public HBox getRoot() {
    return root;
  }
}
