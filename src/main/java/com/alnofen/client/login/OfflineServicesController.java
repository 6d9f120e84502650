/*
 * Fills the login view's list with one label for each service reported offline. setServices
 * empties the container first, so each call replaces the previous list. For every service whose
 * online flag is false, it loads a fresh offline-service row through UiService and appends the
 * row's label. The result comes from the container's children, so an empty input list also gives
 * false.
 */
package com.alnofen.client.login;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.theme.UiService;

import java.util.List;

import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The services of the status page that are offline, listed on the login view.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class OfflineServicesController implements Controller<VBox> {

  private final UiService uiService;

  public VBox offlineServicesRoot;
  public VBox offlineServicesContainer;

  /** A service as the status page lists it. */
  public record ServiceStatus(String name, boolean online) {}

  @Override
  public VBox getRoot() {
    return offlineServicesRoot;
  }

  /** Lists the offline ones of the services; false when all are online. */
  public boolean setServices(List<ServiceStatus> services) {
    offlineServicesContainer.getChildren().clear();
    services.stream().filter(service -> !service.online()).forEach(service -> {
      OfflineServiceController controller = uiService.loadFxml("theme/login/offline_service.fxml");
      controller.setName(service.name());
      offlineServicesContainer.getChildren().add(controller.getRoot());
    });
    return !offlineServicesContainer.getChildren().isEmpty();
  }
}
