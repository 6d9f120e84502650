/*
 * Exercises SettingsController, built by SettingsEtherealBuilder, against a real
 * PreferencesService on a temp profile. Controls are driven on the JavaFX thread, and the test
 * checks what is stored or reported. openSettings wires the controller with mostly mocked services
 * and an I18n that echoes keys, so warnings can be verified by their message key. onFxThread runs
 * a step on the FX thread and hands back its result or exception. Writes go through
 * storeInBackground, and the tests wait on its future before a second service reads the same
 * folder back.
 */
package com.alnofen.client.preferences.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alnofen.client.chat.ChatFormat;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.fx.ClientRestartService;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.fx2j.theme.settings.SettingsEtherealBuilder;
import com.alnofen.client.game.GamePathHandler;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.main.event.NavigationItem;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.preferences.ChatPrefs.ChatColorMode;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.task.TaskService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.voice.GameVoiceControls;
import com.google.common.eventbus.EventBus;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import javafx.application.Platform;
import javafx.scene.layout.VBox;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;

/** The settings window built by its Ethereal builder, bound to preferences that are saved and read back. */
class SettingsControllerTest {

  @TempDir
  Path profile;

  private final NotificationService notificationService = mock(NotificationService.class);
  /**
   * Assigned by each test; the after-each hook waits on it only when it is set.
   */
  private PreferencesService preferencesService;

  @BeforeAll
  static void startToolkit() {
    try {
      // The toolkit starts once per JVM; a second startup throws IllegalStateException.
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // another test started the toolkit
    }
  }

  @AfterEach
  void clearProfile() throws Exception {
    // The preferences writer ends its queued writes before JUnit deletes the profile folder.
    if (preferencesService != null) {
      preferencesService.storeInBackground().get(10, TimeUnit.SECONDS);
    }
    System.clearProperty("faf.preferencesDir");
  }

  @Test
  void changedSettingsAreSavedAndReadBackAtTheNextStart() throws Exception {
    preferencesService = startPreferences();
    onFxThread(() -> {
      SettingsController settings = openSettings();
      settings.enableNotificationsToggle.setSelected(false);
      settings.randomColorsToggle.setSelected(true);
      settings.chatComboBox.setValue(ChatFormat.EXTENDED);
      // The format handler is called directly after setValue, so the test does not count on the
      // combo box firing it.
      settings.onChatFormatSelected();
      // CHAT is among the start items that the mocked ModeratorService allows in openSettings.
      settings.startTabChoiceBox.setValue(NavigationItem.CHAT);
      return null;
    });
    // Waits for the queued write before a second service reads the same folder.
    preferencesService.storeInBackground().get(10, TimeUnit.SECONDS);

    Preferences reloaded = startPreferences().getPreferences();
    // Unchecking the notification toggle is expected to clear transient notifications, and the
    // random colours toggle to give ChatColorMode.RANDOM.
    assertFalse(reloaded.getNotification().isTransientNotificationsEnabled());
    assertEquals(ChatColorMode.RANDOM, reloaded.getChat().getChatColorMode());
    assertEquals(ChatFormat.EXTENDED, reloaded.getChat().getChatFormat());
    assertEquals(NavigationItem.CHAT, reloaded.getMainWindow().getNavigationItem());
  }

  @Test
  void appliedPresetSetsTheColoursAndCopiesBackToTheSameCode() throws Exception {
    preferencesService = startPreferences();
    String code = "EF2112233FF445566FF778899FFAABBCCFFDDEEFF80";
    String copied = onFxThread(() -> {
      SettingsController settings = openSettings();
      settings.etherealPresetCodeField.setText(code);
      settings.onApplyEtherealThemePreset();
      // The field is cleared first, so the copied text can only come from the stored colours, not
      // from what was typed.
      settings.etherealPresetCodeField.clear();
      settings.onCopyEtherealThemePreset();
      return settings.etherealPresetCodeField.getText();
    });

    // Applying and then copying must give back the exact code.
    assertEquals(code, copied);
    assertEquals("#112233FF", preferencesService.getPreferences().getMainWindow().getEtherealPanelColor());
    assertEquals("#DDEEFF80", preferencesService.getPreferences().getMainWindow().getEtherealAccentColor());
  }

  @Test
  void invalidPresetIsRefusedWithItsMessage() throws Exception {
    preferencesService = startPreferences();
    onFxThread(() -> {
      SettingsController settings = openSettings();
      settings.etherealPresetCodeField.setText("EF2-not-a-preset");
      settings.onApplyEtherealThemePreset();
      return null;
    });

    // The mocked I18n returns its key, so the warning text is the key itself.
    verify(notificationService).addImmediateWarnNotification("settings.appearance.ethereal.presetInvalid");
    // A refused preset leaves the panel colour unset (null).
    assertNull(preferencesService.getPreferences().getMainWindow().getEtherealPanelColor());
  }

  @Test
  void gamePathThatIsNoFolderShowsItsMessageAndIsNotStored() throws Exception {
    preferencesService = startPreferences();
    // A regular file is created so that the path exists but is not a directory.
    Path file = Files.writeString(profile.resolve("not-a-folder.txt"), "x");
    onFxThread(() -> {
      SettingsController settings = openSettings();
      settings.gameLocationTextField.setText(file.toString());
      // Firing an ActionEvent runs the field's action handler, as pressing Enter would.
      settings.gameLocationTextField.fireEvent(new javafx.event.ActionEvent());
      return null;
    });

    // The warning comes from the real GamePathHandler, which shares the notificationService mock
    // with the controller.
    verify(notificationService).addImmediateWarnNotification("gamePath.select.notAFolder");
    // Nothing is stored when the path is refused.
    assertNull(preferencesService.getPreferences().getForgedAlliance().getInstallationPath());
  }

  @Test
  void chosenLogLevelHoldsAgainAtTheNextStart() throws Exception {
    preferencesService = startPreferences();
    onFxThread(() -> {
      // Choosing WARN changes the level, and the store below saves the choice.
      openSettings().logLevelComboBox.setValue("WARN");
      return null;
    });
    preferencesService.storeInBackground().get(10, TimeUnit.SECONDS);
    LoggingSystem logging = LoggingSystem.get(getClass().getClassLoader());
    // A new start begins at the configured level (logging.level.root: info).
    logging.setLogLevel(LoggingSystem.ROOT_LOGGER_NAME, LogLevel.INFO);

    startPreferences();

    // The new start is expected to reapply the saved WARN over the INFO set above.
    assertEquals(LogLevel.WARN, logging.getLoggerConfiguration(LoggingSystem.ROOT_LOGGER_NAME).getConfiguredLevel());
  }

  @Test
  void textColourDialogShowsTheTextsOfItsFontSection() throws Exception {
    preferencesService = startPreferences();
    I18n i18n = new I18n(preferencesService);
    i18n.afterPropertiesSet();
    // The dialog is this JVM's only window: closing it must not end JavaFX for the other tests.
    Platform.setImplicitExit(false);
    // The dialog is opened without waiting; the loop below finds it by its style class.
    Platform.runLater(() -> SimpleRgbaColorDialog.showEtherealTextColorWithTypography(null, "Text color",
        javafx.scene.paint.Color.WHITE, null, i18n, preferencesService));
    List<String> texts = List.of();
    // Polls every 100 ms for up to 100 tries (about 10 s) until the dialog's window shows up with
    // labels.
    for (int attempt = 0; attempt < 100 && texts.isEmpty(); attempt++) {
      Thread.sleep(100);
      texts = onFxThread(() -> javafx.stage.Window.getWindows().stream()
          .filter(window -> window.getScene() != null && window.getScene().getRoot().getStyleClass().contains("simple-rgba-color-dialog"))
          .findFirst().map(window -> {
            // The labels are read and the cancel button is fired in the same FX step, so the
            // dialog closes before the test ends.
            List<String> labels = window.getScene().getRoot().lookupAll(".label").stream()
                .map(node -> ((javafx.scene.control.Labeled) node).getText()).toList();
            window.getScene().getRoot().lookupAll(".button").stream().map(javafx.scene.control.Button.class::cast)
                .filter(javafx.scene.control.Button::isCancelButton).forEach(javafx.scene.control.Button::fire);
            return labels;
          }).orElse(List.of()));
    }

    assertTrue(texts.contains("Text look"), texts.toString());
    // A text starting with "settings." would be a key that the real I18n did not resolve.
    assertFalse(texts.stream().anyMatch(text -> text != null && text.startsWith("settings.")), texts.toString());
  }

  private PreferencesService startPreferences() throws Exception {
    // Points the new service at the test's temp folder before it is built and initialised.
    System.setProperty("faf.preferencesDir", profile.toString());
    PreferencesService service = new PreferencesService(new ClientProperties());
    service.afterPropertiesSet();
    return service;
  }

  @SuppressWarnings("unchecked")
  private SettingsController openSettings() {
    I18n i18n = mock(I18n.class);
    // Echoes each key, so the tests can compare shown texts and messages with their keys.
    when(i18n.get(any())).thenAnswer(invocation -> invocation.getArgument(0));
    when(i18n.getUserSpecificLocale()).thenReturn(Locale.ENGLISH);
    UiService uiService = mock(UiService.class);
    LinuxRuntimeSettingsController linuxRuntime = mock(LinuxRuntimeSettingsController.class);
    when(linuxRuntime.getRoot()).thenReturn(new VBox());
    // The Linux runtime section is loaded through UiService; the mock returns a controller whose
    // root is an empty VBox.
    when(uiService.loadFxml("theme/settings/linux_runtime.fxml")).thenReturn(linuxRuntime);
    ModeratorService moderatorService = mock(ModeratorService.class);
    when(moderatorService.allowedStartNavigationItems()).thenReturn(List.of(NavigationItem.NEWS, NavigationItem.CHAT));
    ObjectProvider<GameVoiceControls> noVoice = mock(ObjectProvider.class);
    // Any request for voice controls throws IllegalStateException.
    when(noVoice.getObject()).thenThrow(new IllegalStateException("no audio in tests"));
    // A real GamePathHandler, so path checks and their warnings run; it shares notificationService
    // with the controller.
    GamePathHandler gamePathHandler = new GamePathHandler(new EventBus(), i18n, notificationService,
        preferencesService, mock(TaskService.class), mock(ObjectProvider.class));
    SettingsController controller = new SettingsController(preferencesService, uiService, i18n, new EventBus(),
        notificationService, mock(PlatformService.class), new ClientProperties(), gamePathHandler, moderatorService,
        mock(ClientRestartService.class), noVoice);
    GapEngineSettingsController gapEngine = mock(GapEngineSettingsController.class);
    when(gapEngine.getRoot()).thenReturn(new VBox());
    // The builder asks this factory for nested controllers: GapEngineSettingsController gets the
    // mock, and every other type gets null.
    Function<Class<?>, Object> controllerFactory = type -> type == GapEngineSettingsController.class ? gapEngine : null;
    // This must run on the FX thread; every caller invokes openSettings inside onFxThread.
    new SettingsEtherealBuilder().build(controller, null, ResourceBundle.getBundle("i18n/messages"), controllerFactory);
    return controller;
  }

  private static <T> T onFxThread(java.util.concurrent.Callable<T> action) throws Exception {
    CompletableFuture<T> result = new CompletableFuture<>();
    // Any Throwable from the action completes the future exceptionally, so get rethrows it wrapped
    // in an ExecutionException instead of waiting out the 30 s.
    Platform.runLater(() -> {
      try {
        result.complete(action.call());
      } catch (Throwable e) {
        result.completeExceptionally(e);
      }
    });
    return result.get(30, TimeUnit.SECONDS);
  }
}
