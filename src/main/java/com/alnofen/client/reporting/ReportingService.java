/*
 * Opens the technical help link from the client's configured links through the platform service
 * when the user asks for help.
 */
package com.alnofen.client.reporting;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.fx.PlatformService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Sends the user where technical help is given: the tech help link of the client's settings
 * (links.linksTecHelpDiscord).
 */
@Service
@RequiredArgsConstructor
public class ReportingService {

  private final ClientProperties clientProperties;
  private final PlatformService platformService;

  public void getHelp() {
    // The link is looked up by its key at each call and handed to the platform service to open.
    platformService.showDocument(clientProperties.getLinks().get("linksTecHelpDiscord"));
  }
}
