/*
 * Backs one row of the help page. LinksAndHelpController calls setLink with a display title and an
 * address, and open passes the stored address to PlatformService.showDocument. setLink must run
 * before open, because url stays null until then.
 */
package com.alnofen.client.main;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.PlatformService;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import lombok.RequiredArgsConstructor;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** One row of the help page: the link's name and a button that opens it in the browser. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class LinkDetailController implements Controller<HBox> {

  private final PlatformService platformService;

  public HBox root;
  public Label name;
  private String url;

  void setLink(String title, String url) {
    name.setText(title);
    this.url = url;
  }

  public void open() {
    platformService.showDocument(url);
  }

  @Override
  public HBox getRoot() {
    return root;
  }
}
