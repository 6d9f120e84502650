/*
 * Starts the JavaFX toolkit and the full application context once for the class, then loads the
 * main view twice on the FX thread. With default preferences it expects exactly MainController,
 * with a root and a news button. After the layout preference is switched to ETHEREAL it expects a
 * MainEtherealController. Both loads share one context, which is closed after all tests.
 */
package com.alnofen.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alnofen.client.main.MainController;
import com.alnofen.client.main.MainEtherealController;
import com.alnofen.client.preferences.Preferences.LayoutDesign;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.theme.UiService;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import javafx.application.Platform;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The start: the Spring context comes up with the real beans, and the main window's view is built
 * through the builders with controllers from the context, in the layout the preferences choose.
 */
class GapClientApplicationTest {

  private static ConfigurableApplicationContext context;

  @BeforeAll
  static void start() throws Exception {
    // A new temporary directory is set as the preferences directory before the context is created,
    // so anything reading the property at startup sees it rather than an existing profile.
    Path profile = Files.createTempDirectory("gap-profile");
    System.setProperty("faf.preferencesDir", profile.toString());
    try {
      // Platform.startup may run only once per JVM; a second call throws IllegalStateException,
      // which is ignored so test classes can share the toolkit.
      Platform.startup(() -> {});
    } catch (IllegalStateException alreadyStarted) {
      // Another test started it.
    }
    context = GapClientApplication.createApplicationContext();
  }

  @AfterAll
  static void stop() {
    // The context is null when start failed before creating it.
    if (context != null) {
      context.close();
    }
  }

  @Test
  void mainViewIsBuiltInTheChosenLayout() throws Exception {
    PreferencesService preferencesService = context.getBean(PreferencesService.class);
    UiService uiService = context.getBean(UiService.class);

    MainController classic = onFxThread(() -> uiService.loadFxml(GapClientApplication.mainView(preferencesService)));
    // This compares exact classes, so a subclass such as MainEtherealController fails here.
    assertEquals(MainController.class, classic.getClass());
    assertNotNull(classic.getRoot());
    assertNotNull(classic.newsButton);

    // Changes the preference in place on the shared bean without saving; later tests in this class
    // would see ETHEREAL.
    preferencesService.getPreferences().setLayoutDesign(LayoutDesign.ETHEREAL);
    MainController ethereal = onFxThread(() -> uiService.loadFxml(GapClientApplication.mainView(preferencesService)));
    assertInstanceOf(MainEtherealController.class, ethereal);
    assertNotNull(ethereal.getRoot());
  }

  private static <T> T onFxThread(Supplier<T> action) throws Exception {
    CompletableFuture<T> result = new CompletableFuture<>();
    // Loading runs on the FX application thread. Any Throwable, errors included, is passed to the
    // future so the test fails with it.
    Platform.runLater(() -> {
      try {
        result.complete(action.get());
      } catch (Throwable t) {
        result.completeExceptionally(t);
      }
    });
    // A load that hangs throws TimeoutException after 60 seconds, and a failed load throws
    // ExecutionException.
    return result.get(60, TimeUnit.SECONDS);
  }
}
