/*
 * Holds the nodes of a list cell view; the builder sets the public fields and getRoot returns the
 * HBox, with no logic of its own.
 */
package com.alnofen.client.fx;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebView;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** A list cell with a text on the left, one on the right and a web tooltip on the left one. */
@Component
@Scope("prototype")
public class DualStringListCellController implements Controller<HBox> {

  public HBox root;
  public Label left;
  public Label right;
  public WebView webViewToolTip;

  @Override
  public HBox getRoot() {
    return root;
  }
}
