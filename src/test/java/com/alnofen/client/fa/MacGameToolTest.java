package com.alnofen.client.fa;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alnofen.client.engine.GapEngineInstaller;
import com.alnofen.stub.GameServerStandIn;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

/**
 * The macOS game tool imports a payload (game-content.json with a managed engine) into the profile and verifies the engine;
 * the Wine part needs macOS, so here setup stops after the import and the engine's hash.
 */
@EnabledOnOs(OS.LINUX)
class MacGameToolTest {

  @TempDir
  Path temp;

  @Test
  void setupImportsThePayloadAndVerifyRefusesAChangedEngine() throws Exception {
    Path payload = payloadWithEngine();
    // MacGameTool resolves the profile from user.home, so the test points that property at a
    // temporary home and restores the original afterwards.
    String home = System.getProperty("user.home");
    System.setProperty("user.home", temp.resolve("home").toString());
    try {
      // The import is expected to finish before setup reaches the part that needs macOS, so the
      // init.lua check below still holds.
      assertThatThrownBy(() -> MacGameTool.main(new String[] {"setup", payload.toString()}))
          .isInstanceOf(IllegalStateException.class).hasMessageContaining("macOS");
      MacGameBootstrap.Installation installation = MacGameBootstrap.current(temp.resolve("home"));
      assertThat(installation.data().resolve("bin/init.lua")).hasContent("-- init");
      // verify on the unchanged import is expected to pass without throwing.
      MacGameTool.main(new String[] {"verify", payload.toString()});

      try (var versions = Files.list(installation.data().resolve("gap-engine/versions"))) {
        // Replacing GapEngine.exe in the first version folder with two bytes changes its hash,
        // while the payload's manifest is left as it was.
        Files.write(versions.findFirst().orElseThrow().resolve("GapEngine.exe"), new byte[] {'M', 'Z'});
      }
      assertThatThrownBy(() -> MacGameTool.main(new String[] {"verify", payload.toString()})).isInstanceOf(IOException.class);
    } finally {
      System.setProperty("user.home", home);
    }
  }

  /** A payload whose data/gap-engine is the engine the installer takes from the stand-in. */
  private Path payloadWithEngine() throws Exception {
    Path payload = temp.resolve("payload");
    Path engine = payload.resolve("data/gap-engine");
    try (GameServerStandIn.Handle standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0)) {
      new GapEngineInstaller().update(engine, List.of(URI.create(standIn.baseUrl() + "/files/gap-engine/manifest.json")), (done, total) -> { });
    }
    Files.createDirectories(payload.resolve("data/bin"));
    Files.writeString(payload.resolve("data/bin/init.lua"), "-- init");
    ObjectMapper json = new ObjectMapper();
    ObjectNode manifest = json.createObjectNode().put("schema", 1).put("gameVersion", "3640");
    ArrayNode files = manifest.putArray("files");
    try (var paths = Files.walk(payload.resolve("data"))) {
      for (Path file : paths.filter(Files::isRegularFile).toList()) {
        // Paths are stored relative to the payload, with forward slashes even on Windows, next to
        // each file's size and lowercase hex SHA-256.
        files.addObject().put("path", payload.relativize(file).toString().replace('\\', '/')).put("size", Files.size(file))
            .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file))));
      }
    }
    json.writeValue(payload.resolve("game-content.json").toFile(), manifest);
    return payload;
  }
}
