package com.alnofen.client.units;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.stub.GameServerStandIn;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The unit database site of the stand-in: index page, hashed index JSON, stylesheet and sprites. */
class UnitIndexServiceTest {

  private static GameServerStandIn.Handle standIn;

  @TempDir
  Path dataDirectory;

  @BeforeAll
  static void start() throws Exception {
    standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0);
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // another test started the toolkit
    }
  }

  @AfterAll
  static void stop() {
    standIn.stop();
  }

  @Test
  void parsesTheIndexAndTheSpriteRectangles() throws Exception {
    ClientProperties properties = new ClientProperties();
    properties.getUnitDatabase().setSpookiesUrl(standIn.baseUrl() + "/units");
    Preferences preferences = new Preferences();
    preferences.getData().setBaseDataDirectory(dataDirectory);
    PreferencesService preferencesService = mock(PreferencesService.class);
    when(preferencesService.getPreferences()).thenReturn(preferences);
    SpritesheetService sprites = new SpritesheetService();
    UnitIndexService service = new UnitIndexService(new ObjectMapper(), properties, sprites, preferencesService);
    service.init();

    UnitIndexService.LoadResult result = service.loadUnits().get(60, TimeUnit.SECONDS);

    assertThat(result.version()).isEqualTo("3800");
    assertThat(result.units()).extracting(UnitViewModel::getId, UnitViewModel::getFaction)
        .contains(org.assertj.core.groups.Tuple.tuple("GUL0001", "UEF"), org.assertj.core.groups.Tuple.tuple("GCL0002", "Cybran"))
        .hasSize(4);
    assertThat(sprites.getUnitViewport("GCL0002")).isNotNull();
  }
}
