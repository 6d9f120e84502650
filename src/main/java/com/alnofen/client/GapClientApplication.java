/*
 * Boots the desktop client through the JavaFX lifecycle. applicationMain keeps the arguments so
 * that init, which JavaFX calls before start, can build the Spring context from them. start takes
 * the UI and preferences services from that context, loads the main view for the chosen layout and
 * wraps it in an FxStage window. stop closes the context before ending the process. The context
 * field is the state the three methods share, so start relies on init having run. A nested
 * configuration adds the event bus and the operating system bean.
 */
package com.alnofen.client;

import ch.micheljung.fxwindow.FxStage;
import com.alnofen.client.event.IgnorableIfUnhandledEvent;
import com.alnofen.client.main.MainController;
import com.alnofen.client.os.OperatingSystem;
import com.alnofen.client.preferences.Preferences.LayoutDesign;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.ui.LinuxWindowFrame;
import com.alnofen.client.ui.StageHolder;
import com.alnofen.client.update.UpdateRuntimeHealth;
import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.sun.jna.Platform;
import javafx.application.Application;
import javafx.stage.Stage;
import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The JavaFX application: starts the Spring context (no web server) in {@link #init()}, then shows
 * the main window, whose views are built by the fx2j builders with controllers from the context.
 */
@Slf4j
public class GapClientApplication extends Application {

  public static final String MAIN_FXML = "theme/main.fxml";
  public static final String MAIN_ETHEREAL_FXML = "theme/main_ethereal.fxml";
  private static final String TITLE = "GAP Forever";

  /**
   * Written by applicationMain before launch so that init can pass them on; stays empty when the
   * class is launched without it.
   */
  private static String[] arguments = new String[0];

  /**
   * Null until init has built the context, which is why stop checks it.
   */
  private ConfigurableApplicationContext applicationContext;

  public static void applicationMain(String[] args) {
    arguments = args;
    launch(GapClientApplication.class, args);
  }

  /** The Spring context of the client, from the application class {@link Main}. */
  public static ConfigurableApplicationContext createApplicationContext(String... args) {
    // NONE starts no embedded web server. headless(false) keeps AWT usable, since Spring Boot
    // otherwise turns on headless mode.
    return new SpringApplicationBuilder(Main.class)
        .web(WebApplicationType.NONE)
        .headless(false)
        .run(args);
  }

  @Override
  public void init() {
    applicationContext = createApplicationContext(arguments);
  }

  @Override
  public void start(Stage stage) {
    // Stored before the view is loaded, so StageHolder already holds the stage while the main
    // controller and its scene are built.
    StageHolder.setStage(stage);
    UiService uiService = applicationContext.getBean(UiService.class);
    PreferencesService preferencesService = applicationContext.getBean(PreferencesService.class);

    MainController mainController = uiService.loadFxml(mainView(preferencesService));
    FxStage fxStage = FxStage.configure(stage, mainController.getRoot())
        .withSceneFactory(uiService::createScene)
        .apply();
    // Only a layout that provides a header pane has it installed as the title bar.
    if (mainController.mainHeaderPane != null) {
      fxStage.setTitleBar(mainController.mainHeaderPane);
    }
    if (Platform.isLinux()) {
      LinuxWindowFrame.configure(fxStage);
    }
    stage.setTitle(TITLE);
    stage.show();
    // Reached only when everything above succeeded, so a start that throws leaves the run
    // unmarked.
    UpdateRuntimeHealth.markHealthy();
  }

  /** The main window's view for the layout chosen in the preferences. */
  public static String mainView(PreferencesService preferencesService) {
    // Anything but ETHEREAL, a null layout included, falls back to the default main view.
    return preferencesService.getPreferences().getLayoutDesign() == LayoutDesign.ETHEREAL ? MAIN_ETHEREAL_FXML : MAIN_FXML;
  }

  @Override
  public void stop() {
    if (applicationContext != null) {
      applicationContext.close();
    }
    // Non-daemon threads of libraries (chat, voice) must not keep the process alive.
    System.exit(0);
  }

  /** Beans of the application itself. */
  @Configuration
  @EnableScheduling
  static class ApplicationBeans {

    @Bean
    EventBus eventBus() {
      // Subscriber exceptions go to this handler, which logs the method and the event, so the
      // poster and the other subscribers carry on.
      EventBus eventBus = new EventBus((exception, context) ->
          log.error("Event subscriber {} failed on {}", context.getSubscriberMethod(), context.getEvent(), exception));
      // Guava hands every event that nobody subscribes to over as a DeadEvent; this anonymous
      // subscriber warns about those unless the event is an IgnorableIfUnhandledEvent.
      eventBus.register(new Object() {
        @Subscribe
        public void onDeadEvent(DeadEvent deadEvent) {
          if (!(deadEvent.getEvent() instanceof IgnorableIfUnhandledEvent)) {
            log.warn("No subscriber for event {}", deadEvent.getEvent());
          }
        }
      });
      return eventBus;
    }

    @Bean
    OperatingSystem operatingSystem() {
      return OperatingSystem.current();
    }
  }
}
