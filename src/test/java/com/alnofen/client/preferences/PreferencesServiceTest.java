/*
 * Stores a set of changed preferences through one PreferencesService and reads them through a
 * second one on the same temp folder. The checks cover an enum, a list order, an int and an enum
 * list. start() sets faf.preferencesDir before building and initialising each service.
 */
package com.alnofen.client.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.preferences.Preferences.LayoutDesign;
import com.alnofen.commons.lobby.Faction;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings survive a restart: stored as JSON in the profile folder and read back at start. */
class PreferencesServiceTest {

  @TempDir
  Path profile;

  @AfterEach
  void clearProfile() {
    // Cleared so that later tests are not pointed at this deleted folder.
    System.clearProperty("faf.preferencesDir");
  }

  @Test
  void storedPreferencesAreReadBackAtTheNextStart() throws Exception {
    PreferencesService first = start();
    first.getPreferences().setLayoutDesign(LayoutDesign.ETHEREAL);
    first.getPreferences().getMainWindow().getEtherealSidebarNavBlockOrder().setAll("CHAT", "PLAY");
    first.getPreferences().getLogin().setLastServer(2);
    first.getPreferences().getMatchmaker().getFactions().setAll(Faction.UEF);
    // store() is called directly and a fresh service reads the folder right after, so this test
    // expects the write to be finished when store() returns.
    first.store();

    Preferences reloaded = start().getPreferences();
    assertEquals(LayoutDesign.ETHEREAL, reloaded.getLayoutDesign());
    // Comparing with List.of checks that the order is kept, not just the members.
    assertEquals(List.of("CHAT", "PLAY"), reloaded.getMainWindow().getEtherealSidebarNavBlockOrder());
    assertEquals(2, reloaded.getLogin().getLastServer());
    assertEquals(List.of(Faction.UEF), reloaded.getMatchmaker().getFactions());
  }

  private PreferencesService start() throws Exception {
    System.setProperty("faf.preferencesDir", profile.toString());
    PreferencesService service = new PreferencesService(new ClientProperties());
    service.afterPropertiesSet();
    return service;
  }
}
