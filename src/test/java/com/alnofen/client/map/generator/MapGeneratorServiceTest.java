/*
 * One test runs MapGeneratorService with generatorCommand set by reflection to the running JDK's
 * java launcher followed by the absolute path of MapGeneratorStandIn.java, which the launcher runs
 * directly from source. It first asks for the symmetries, then generates a map into a temporary
 * maps folder, and returns the new map's name. A MapService built with the same preferences and
 * this generator must recognise that name as generated and read the folder as a map. Generating
 * again by that name must return the same name.
 */
package com.alnofen.client.map.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.domain.MapVersionBean;
import com.alnofen.client.map.MapService;
import com.alnofen.client.mapstruct.MapMapper;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

/** Generates a map with the generator program (here its stand-in) and reads it as an installed map. */
class MapGeneratorServiceTest {

  @TempDir
  Path maps;

  @Test
  void aGeneratedMapIsInstalledWithTheChosenSpawnCount() throws Exception {
    Preferences preferences = new Preferences();
    preferences.getForgedAlliance().setMapsDirectory(maps);
    PreferencesService preferencesService = mock(PreferencesService.class);
    when(preferencesService.getPreferences()).thenReturn(preferences);
    MapGeneratorService generator = new MapGeneratorService(preferencesService);
    // generatorCommand is set by reflection, so the field name must match the service's own field
    // exactly.
    ReflectionTestUtils.setField(generator, "generatorCommand", Path.of(System.getProperty("java.home"), "bin", "java")
        + " " + Path.of("stubs/mapgen/MapGeneratorStandIn.java").toAbsolutePath());
    // Only the preferences and the generator are real here; the last two collaborators are null.
    MapService mapService = new MapService(preferencesService, new ClientProperties(), mock(GapApiAccessor.class),
        mock(MapMapper.class), mock(PlayerService.class), generator, null, null);

    // block() waits for the reactive result, which runs the generator program, and at least one
    // symmetry must come back.
    assertTrue(generator.getGeneratorSymmetries().block().size() > 0);
    // The first option, 4, is the value the test later expects as the generated map's maxPlayers;
    // the 60-second timeout bounds the external process.
    String name = generator.generateMap(new GeneratorOptions(4, 2, 10, 42L, List.of(), List.of(), List.of(), List.of(),
        List.of(), List.of(), null, null, null, null, null)).get(60, TimeUnit.SECONDS);

    assertTrue(mapService.isGeneratedMap(name));
    // The map is read from the folder named by the returned name, so the generator must have
    // written it into the configured maps folder.
    MapVersionBean map = mapService.readMap(maps.resolve(name)).orElseThrow();
    assertEquals(4, map.getMaxPlayers());
    // Calling generateMap with an existing generated name must resolve to that same name.
    assertEquals(name, generator.generateMap(name).get(60, TimeUnit.SECONDS));
  }
}
