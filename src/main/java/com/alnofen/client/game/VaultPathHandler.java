/*
 * Once Spring has injected the preferences, creates the game's maps and mods directories,
 * including any missing parent folders. A null path is skipped and a failure is only logged, so
 * startup goes on without that folder.
 */
package com.alnofen.client.game;

import com.alnofen.client.preferences.PreferencesService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/** Makes sure the vault's maps and mods folders exist, so installs and the map generator can write into them. */
@Slf4j
@Component
@RequiredArgsConstructor
public class VaultPathHandler implements InitializingBean {

  private final PreferencesService preferencesService;

  @Override
  public void afterPropertiesSet() {
    var forgedAlliance = preferencesService.getPreferences().getForgedAlliance();
    Stream.of(forgedAlliance.getMapsDirectory(), forgedAlliance.getModsDirectory()).forEach(this::create);
  }

  private void create(Path directory) {
    if (directory == null) {
      return;
    }
    try {
      // Does nothing when the directory already exists; a plain file at that path fails with an
      // IOException, which is logged.
      Files.createDirectories(directory);
    } catch (IOException e) {
      log.warn("Could not create the vault folder {}", directory, e);
    }
  }
}
