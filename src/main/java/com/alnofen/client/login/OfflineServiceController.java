/*
 * Holds the single label of one row in the offline-services list; OfflineServicesController loads
 * one per offline service and sets its text to that service's name.
 */
package com.alnofen.client.login;

import com.alnofen.client.fx.Controller;

import javafx.scene.control.Label;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * One offline service in the login view's list.
 */
@Component
@Scope("prototype")
public class OfflineServiceController implements Controller<Label> {

  public Label offlineServiceRoot;

  @Override
  public Label getRoot() {
    return offlineServiceRoot;
  }

  public void setName(String name) {
    offlineServiceRoot.setText(name);
  }
}
