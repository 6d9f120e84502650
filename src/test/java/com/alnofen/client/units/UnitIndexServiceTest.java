package com.alnofen.client.units;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.stub.GameServerStandIn;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The unit database site of the stand-in: index page, hashed index JSON, stylesheet and sprites. */
class UnitIndexServiceTest {

  private static GameServerStandIn.Handle standIn;

  /**
   * A new directory for each test, so nothing stored by one test is found by the other.
   */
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
    // The SpritesheetService is kept in a variable so the test can ask it for a viewport after
    // loading.
    UnitIndexService service = new UnitIndexService(new ObjectMapper(), properties, sprites, preferencesService);
    service.init();

    // loadUnits returns a future; the 60 second bound fails the test if loading never completes.
    UnitIndexService.LoadResult result = service.loadUnits().get(60, TimeUnit.SECONDS);

    assertThat(result.version()).isEqualTo("3800");
    assertThat(result.units()).extracting(UnitViewModel::getId, UnitViewModel::getFaction)
        .contains(org.assertj.core.groups.Tuple.tuple("GUL0001", "UEF"), org.assertj.core.groups.Tuple.tuple("GCL0002", "Cybran"))
        .hasSize(4);
    assertThat(sprites.getUnitViewport("GCL0002")).isNotNull();
  }

  @Test
  void anIndexDownloadThatFailedIsFetchedAgainOnTheNextLoad() throws Exception {
    // Set only once, by the first request whose path ends in .index.json; every later request,
    // that path included, is forwarded.
    AtomicBoolean failedOnce = new AtomicBoolean();
    HttpClient client = HttpClient.newHttpClient();
    HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    site.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // compareAndSet lets exactly one index request fail, even under concurrent requests; a
      // length of -1 sends the 503 with no body.
      if (path.endsWith(".index.json") && failedOnce.compareAndSet(false, true)) {
        exchange.sendResponseHeaders(503, -1);
      } else {
        try {
          HttpResponse<byte[]> page = client.send(HttpRequest.newBuilder(URI.create(standIn.baseUrl() + "/units" + path)).build(),
              HttpResponse.BodyHandlers.ofByteArray());
          exchange.sendResponseHeaders(page.statusCode(), page.body().length);
          exchange.getResponseBody().write(page.body());
        } catch (InterruptedException e) {
          // The handler may throw only IOException, so an interrupted forward is wrapped in one.
          throw new IOException(e);
        }
      }
      // Closing the exchange ends every response, the 503 included.
      exchange.close();
    });
    site.start();
    try {
      ClientProperties properties = new ClientProperties();
      // The service points at the local server, so every request passes through the handler above.
      properties.getUnitDatabase().setSpookiesUrl("http://127.0.0.1:" + site.getAddress().getPort());
      Preferences preferences = new Preferences();
      preferences.getData().setBaseDataDirectory(dataDirectory);
      PreferencesService preferencesService = mock(PreferencesService.class);
      when(preferencesService.getPreferences()).thenReturn(preferences);
      UnitIndexService service = new UnitIndexService(new ObjectMapper(), properties, new SpritesheetService(), preferencesService);
      service.init();

      // When the index is refused, the first load completes with an empty unit list rather than a
      // failed future.
      assertThat(service.loadUnits().get(60, TimeUnit.SECONDS).units()).isEmpty();

      // A second load on the same service must fetch the index again and find all 4 units, so the
      // earlier failure was not remembered.
      assertThat(service.loadUnits().get(60, TimeUnit.SECONDS).units()).hasSize(4);
    } finally {
      // stop(0) closes the server without waiting for open exchanges.
      site.stop(0);
    }
  }
}
