package com.alnofen.client.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnofen.stub.GameServerStandIn;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The engine release from the stand-in's file host, checked against its manifest before it is used. */
class GapEngineInstallerTest {

  private static GameServerStandIn.Handle standIn;

  @TempDir
  Path root;

  @BeforeAll
  static void start() throws Exception {
    standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0);
  }

  @AfterAll
  static void stop() {
    standIn.stop();
  }

  @Test
  void installsAndVerifiesTheReleaseOfTheManifest() throws Exception {
    GapEngineInstaller installer = new GapEngineInstaller();
    // The progress callback takes done and total and is ignored here.
    Path executable = installer.update(root, List.of(URI.create(standIn.baseUrl() + "/files/gap-engine/manifest.json")), (done, total) -> { });

    assertTrue(Files.isRegularFile(executable));
    // installedExecutable and installedVersion must report the same install that update just
    // finished.
    assertEquals(executable, installer.installedExecutable(root));
    assertEquals("1.0.0", installer.installedVersion(root));
  }

  @Test
  void archiveWithAnotherHashThanTheManifestIsRefused() throws Exception {
    ObjectMapper json = new ObjectMapper();
    ObjectNode manifest = (ObjectNode) json.readTree(URI.create(standIn.baseUrl() + "/files/gap-engine/manifest.json").toURL());
    byte[] archive;
    try (InputStream in = URI.create(standIn.baseUrl() + "/files/gap-engine/" + manifest.path("archive").asText()).toURL().openStream()) {
      archive = in.readAllBytes();
    }
    // Any 64-character hex value that differs from the archive's digest makes the check fail. The
    // archive bytes themselves are served unchanged.
    manifest.put("sha256", "0".repeat(64));
    // A loopback address on a free port is used, so the plain-HTTP URL passes the host rule that
    // the third test checks.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    byte[] manifestBytes = json.writeValueAsBytes(manifest);
    server.createContext("/manifest.json", exchange -> respond(exchange, manifestBytes));
    server.createContext("/" + manifest.path("archive").asText(), exchange -> respond(exchange, archive));
    server.start();
    try {
      URI source = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/manifest.json");
      IOException refused = assertThrows(IOException.class,
          () -> new GapEngineInstaller().update(root, List.of(source), (done, total) -> { }));

      // The message is on the cause, and it names the archive file, "engine.zip".
      assertEquals("Gap Engine SHA-256 mismatch: engine.zip", refused.getCause().getMessage());
      // A missing active.json shows the refused release was never made the active one.
      assertFalse(Files.exists(root.resolve("active.json")));
    } finally {
      server.stop(0);
    }
  }

  @Test
  void manifestFromAHostThatIsNotLoopbackNeedsHttps() {
    IOException refused = assertThrows(IOException.class, () -> new GapEngineInstaller()
        .update(root, List.of(URI.create("http://engine.example/manifest.json")), (done, total) -> { }));

    // The refusal message is also carried on the cause of the IOException.
    assertEquals("Gap Engine downloads require HTTPS", refused.getCause().getMessage());
  }

  /**
   * The length is sent before the body, so the response is not chunked.
   */
  private static void respond(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws IOException {
    exchange.sendResponseHeaders(200, body.length);
    try (var out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
