/*
 * Builds the help page once, in initialize, by walking the links map of the client configuration.
 * It adds one LinkDetailController row for each entry whose value starts with "http". Each row is
 * loaded fresh through UiService and appended in the map's iteration order. Its title comes from
 * I18n, with the entry's key passed as its own default.
 */
package com.alnofen.client.main;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.theme.UiService;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import lombok.RequiredArgsConstructor;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** Help page of the options menu: one row per web link of the client configuration. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class LinksAndHelpController implements Controller<ScrollPane> {

  private final ClientProperties clientProperties;
  private final UiService uiService;
  private final I18n i18n;

  public ScrollPane root;
  public VBox linkContainer;

  @Override
  public void initialize() {
    clientProperties.getLinks().forEach((name, url) -> {
      // The links map also carries credentials and ids; only web addresses are shown.
      if (url == null || !url.startsWith("http")) {
        return;
      }
      LinkDetailController linkDetailController = uiService.loadFxml("theme/link_detail.fxml");
      linkDetailController.setLink(i18n.getOrDefault(name, name), url);
      linkContainer.getChildren().add(linkDetailController.getRoot());
    });
  }

  @Override
  public ScrollPane getRoot() {
    return root;
  }
}
