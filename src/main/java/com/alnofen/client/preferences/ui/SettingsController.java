/*
 * Wires every control of the settings window to the one live Preferences object from
 * PreferencesService. initialize hands that object to each tab's init method, and those methods
 * mostly use bind, bindPath or bindToggleGroup. These link a control and a preference both ways
 * and add the shared storeOnChange listener, so any change queues a background save of the whole
 * file. Values that need converting (chat limit, toast screen, opacity, cache days) use their own
 * one-way listeners plus storeOnChange. The voice tab instead sends changes to GameVoiceControls.
 * Ethereal colour edits are applied to open scenes, announced on the EventBus and saved.
 */
package com.alnofen.client.preferences.ui;

import com.alnofen.client.chat.ChatFormat;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.fx.ClientRestartService;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.game.GamePathHandler;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.main.event.EtherealPreferenceColorsChangedEvent;
import com.alnofen.client.main.event.NavigationItem;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.notification.Action;
import com.alnofen.client.notification.PersistentNotification;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.notification.Severity;
import com.alnofen.client.notification.TransientNotification;
import com.alnofen.client.preferences.ChatPrefs.ChatColorMode;
import com.alnofen.client.preferences.EtherealThemePresetCodec;
import com.alnofen.client.preferences.ForgedAlliancePrefs.GameLanguage;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.Preferences.LayoutDesign;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.preferences.ToastPosition;
import com.alnofen.client.preferences.WindowPrefs;
import com.alnofen.client.settings.LanguageItemController;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.util.ClipboardUtil;
import com.alnofen.client.voice.GameVoiceControls;
import com.alnofen.client.voice.VoicePrefs;
import com.alnofen.client.voice.VoiceQuality;
import com.google.common.eventbus.EventBus;
import com.sun.jna.Platform;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Stream;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.util.StringConverter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * The settings window (settings.fxml and settings_ethereal.fxml): every control is bound to its
 * {@link Preferences} value, and each change is saved through {@link PreferencesService}.
 */
@Slf4j
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class SettingsController implements Controller<VBox> {

  /** The colours used while a preference holds none; the same as the theme's. */
  static final Color DEFAULT_PANEL_COLOR = Color.web("#121212");
  static final Color DEFAULT_TEXT_COLOR = Color.web("#DCDCDC");
  static final Color DEFAULT_PLAY_SURFACE_COLOR = Color.web("#2B2A2A");
  static final Color DEFAULT_WINDOW_BACKDROP_COLOR = Color.web("#161616");
  static final Color DEFAULT_ACCENT_COLOR = Color.web("#FF0000");
  /**
   * Ordered from least to most detail. applyLogLevel also checks against this list, so a value
   * read from the file that LogLevel does not know is ignored instead of making valueOf throw.
   */
  private static final List<String> LOG_LEVELS = List.of("ERROR", "WARN", "INFO", "DEBUG", "TRACE");

  private final PreferencesService preferencesService;
  private final UiService uiService;
  private final I18n i18n;
  private final EventBus eventBus;
  private final NotificationService notificationService;
  private final PlatformService platformService;
  private final ClientProperties clientProperties;
  private final GamePathHandler gamePathHandler;
  private final ModeratorService moderatorService;
  private final ClientRestartService clientRestartService;
  /**
   * Asked for only in initVoiceTab; if creating the controls fails, the voice tab stays without
   * live controls.
   */
  private final ObjectProvider<GameVoiceControls> gameVoiceControlsProvider;

  /**
   * The FXML loader fills these fields by fx:id before initialize runs. A control missing from the
   * loaded layout leaves its field null, which initAppearanceTab checks for the Ethereal swatches.
   */
  public VBox settingsRoot;
  public HBox settingsHeader;
  public TabPane settingsTabPane;
  public TextField gameLocationTextField;
  public Label vaultLocationWarningLabel;
  public TextField vaultLocationTextField;
  public Button allowReplayWhileInGameButton;
  public CheckBox allowReplayWhileInGameCheckBox;
  public CheckBox autoDownloadMapsToggle;
  public TextField executableDecoratorField;
  public TextField executionDirectoryField;
  public Tab linuxSettingsTab;
  public Tab voiceSettingsTab;
  public CheckBox voiceEnabledToggle;
  public CheckBox voicePushToTalkToggle;
  public ComboBox<String> voiceInputDeviceComboBox;
  public Pane micLevelContainer;
  public Pane micLevelIndicator;
  public ComboBox<String> voiceOutputDeviceComboBox;
  public Pane outputLevelContainer;
  public Pane outputLevelIndicator;
  public Slider voiceInputVolumeSlider;
  public Label voiceInputVolumePctLabel;
  public Slider voiceOutputVolumeSlider;
  public Label voiceOutputVolumePctLabel;
  public Slider voiceVadThresholdSlider;
  public Label voiceVadSensitivityPctLabel;
  public ComboBox<VoiceQuality> voiceQualityComboBox;
  public TextField voicePushToTalkKeyField;
  public TextField voiceMuteKeyField;
  public TextField voiceDeafenKeyField;
  public CheckBox censorshipToggle;
  public CheckBox useVirtualChatToggle;
  public CheckBox hideFoeToggle;
  public TextField maxMessagesTextField;
  public ComboBox<ChatFormat> chatComboBox;
  public RadioButton defaultColorsToggle;
  public ToggleGroup colorModeToggleGroup;
  public RadioButton randomColorsToggle;
  public CheckBox enableNotificationsToggle;
  public RadioButton topLeftToastButton;
  public ToggleGroup toastPositionToggleGroup;
  public RadioButton topRightToastButton;
  public RadioButton bottomLeftToastButton;
  public RadioButton bottomRightToastButton;
  public ComboBox<Integer> toastScreenComboBox;
  public CheckBox enableSoundsToggle;
  public CheckBox displayFriendOnlineToastCheckBox;
  public CheckBox playFriendOnlineSoundCheckBox;
  public CheckBox playFriendOfflineSoundCheckBox;
  public CheckBox displayFriendOfflineToastCheckBox;
  public CheckBox playFriendJoinsGameSoundCheckBox;
  public CheckBox displayFriendJoinsGameToastCheckBox;
  public CheckBox displayFriendPlaysGameToastCheckBox;
  public CheckBox playFriendPlaysGameSoundCheckBox;
  public CheckBox displayStreamToastCheckBox;
  public CheckBox displayPmReceivedToastCheckBox;
  public CheckBox playPmReceivedSoundCheckBox;
  public CheckBox afterGameReviewCheckBox;
  public ComboBox<GameLanguage> gameLanguageComboBox;
  public ComboBox<Locale> clientLanguageComboBox;
  public CheckBox backgroundImageEnabledCheckBox;
  public Slider backgroundImageOpacitySlider;
  public Label backgroundImageOpacityPctLabel;
  public TextField backgroundImageLocation;
  public ComboBox<LayoutDesign> layoutDesignComboBox;
  public TextField dataLocationTextField;
  public Button clearCacheButton;
  public CheckBox gameDataCacheCheckBox;
  public Spinner<Integer> gameDataCacheTimeSpinner;
  public CheckBox mapAndModAutoUpdateCheckBox;
  public ComboBox<NavigationItem> startTabChoiceBox;
  public CheckBox disallowJoinsCheckBox;
  public CheckBox disableSteamStartCheckBox;
  public CheckBox showWhatsNewCheckBox;
  public ComboBox<String> logLevelComboBox;
  public Rectangle etherealPanelColorSwatch;
  public Button etherealPanelColorButton;
  public Rectangle etherealTextColorSwatch;
  public Button etherealTextColorButton;
  public Rectangle etherealPlaySurfaceColorSwatch;
  public Button etherealPlaySurfaceColorButton;
  public Rectangle etherealWindowBackdropColorSwatch;
  public Button etherealWindowBackdropColorButton;
  public Rectangle etherealAccentColorSwatch;
  public Button etherealAccentColorButton;
  public TextField etherealPresetCodeField;

  /**
   * One listener instance is added to many preferences; each invalidation queues
   * storeInBackground, which rewrites the whole file.
   */
  private final InvalidationListener storeOnChange = this::storePreferences;
  /**
   * Null when the voice controls could not be created, because initVoiceTab returns before
   * building it.
   */
  private Timeline levelMeterTimeline;
  /**
   * Null when the provider threw; applyVoice checks for this and then does nothing.
   */
  private GameVoiceControls gameVoiceControls;

  @Override
  public void initialize() {
    // Every tab edits this same instance, which is the object PreferencesService saves, so no
    // copy-back step is needed.
    Preferences preferences = preferencesService.getPreferences();
    initGameTab(preferences);
    initLinuxTab();
    initVoiceTab(preferences.getVoice());
    initChatTab(preferences);
    initNotificationsTab(preferences);
    initLanguageTab(preferences);
    initAppearanceTab(preferences);
    initDataTab(preferences);
    initGeneralTab(preferences);
  }

  @Override
  public VBox getRoot() {
    return settingsRoot;
  }

  /** Shows the voice tab (the voice window's settings button opens the window on it). */
  public void selectVoiceTab() {
    settingsTabPane.getSelectionModel().select(voiceSettingsTab);
  }

  // === Game ===

  private void initGameTab(Preferences preferences) {
    var forgedAlliance = preferences.getForgedAlliance();
    // One-way: the field only mirrors the preference. A typed path reaches the preference only on
    // Enter, through GamePathHandler, so text that is half typed or invalid is never written
    // straight into it.
    JavaFxUtil.addAndTriggerListener(forgedAlliance.installationPathProperty(),
        (observable, oldValue, path) -> gameLocationTextField.setText(path == null ? "" : path.toString()));
    // A typed path goes through the same check as a chosen one; an invalid one shows its message.
    gameLocationTextField.setOnAction(event -> gamePathHandler.setGamePath(toPath(gameLocationTextField.getText())));

    // Also one-way; the vault folder changes only through onSelectVaultLocation.
    JavaFxUtil.addAndTriggerListener(forgedAlliance.vaultBaseDirectoryProperty(),
        (observable, oldValue, path) -> vaultLocationTextField.setText(path == null ? "" : path.toString()));
    // Hidden and unmanaged so it takes no layout space until a new vault folder is chosen.
    vaultLocationWarningLabel.setVisible(false);
    vaultLocationWarningLabel.setManaged(false);

    bind(allowReplayWhileInGameCheckBox.selectedProperty(), forgedAlliance.allowReplaysWhileInGameProperty());
    bind(autoDownloadMapsToggle.selectedProperty(), forgedAlliance.autoDownloadMapsProperty());
    bind(executableDecoratorField.textProperty(), forgedAlliance.executableDecoratorProperty());
    bindPath(executionDirectoryField.textProperty(), forgedAlliance.executionDirectoryProperty());
  }

  public void onSelectGameLocation() {
    // A cancelled dialog gives an empty Optional, so nothing happens.
    chooseDirectory("settings.fa.gameLocation").ifPresent(gamePathHandler::setGamePath);
  }

  public void onDownloadGame() {
    chooseDirectory("settings.fa.gameLocation").ifPresent(gamePathHandler::downloadGame);
  }

  /** The maps and mods folders go below the chosen folder; they are created at the next start. */
  public void onSelectVaultLocation() {
    // The maps and mods folders are reset under the new vault even if they had been set on their
    // own. afterPropertiesSet keeps any non-null value, so without this they would stay at the old
    // place; choosing /v gives /v/maps and /v/mods. The save is explicit because these properties
    // carry no storeOnChange listener.
    chooseDirectory("settings.fa.vaultLocation").ifPresent(directory -> {
      var forgedAlliance = preferencesService.getPreferences().getForgedAlliance();
      forgedAlliance.setVaultBaseDirectory(directory);
      forgedAlliance.setMapsDirectory(directory.resolve("maps"));
      forgedAlliance.setModsDirectory(directory.resolve("mods"));
      vaultLocationWarningLabel.setVisible(true);
      vaultLocationWarningLabel.setManaged(true);
      preferencesService.storeInBackground();
    });
  }

  public void onPatchGamePrefsForMultipleInstances() {
    // Selecting the box changes the bound preference, so the bind listener saves it.
    allowReplayWhileInGameCheckBox.setSelected(true);
  }

  public void onSelectExecutionDirectory() {
    chooseDirectory("settings.fa.executionDirectory").ifPresent(directory -> {
      // The bidirectional path binding updates the field, and its storeOnChange listener saves the
      // change.
      preferencesService.getPreferences().getForgedAlliance().setExecutionDirectory(directory);
    });
  }

  // === Linux ===

  /** The Linux tab holds linux_runtime.fxml; elsewhere the tab is removed. */
  private void initLinuxTab() {
    // Platform here is the JNA class, so the check is the running OS; on any other OS the tab is
    // dropped and nothing is loaded.
    if (!Platform.isLinux()) {
      settingsTabPane.getTabs().remove(linuxSettingsTab);
      return;
    }
    LinuxRuntimeSettingsController linuxRuntime = uiService.loadFxml("theme/settings/linux_runtime.fxml");
    // The loaded controller keeps its own wiring; this tab only hosts its root node.
    linuxSettingsTab.setContent(linuxRuntime.getRoot());
  }

  // === Voice ===

  private void initVoiceTab(VoicePrefs voice) {
    bind(voiceEnabledToggle.selectedProperty(), voice.voiceEnabledProperty());
    bind(voicePushToTalkToggle.selectedProperty(), voice.pushToTalkEnabledProperty());
    // The key fields show the stored keys; a click captures a new one (below), typing does nothing.
    for (TextField keyField : List.of(voicePushToTalkKeyField, voiceMuteKeyField, voiceDeafenKeyField)) {
      keyField.setEditable(false);
    }
    // One-way bindings: a bound text property cannot be set by other code, and the keys change
    // only through the captures started below.
    voicePushToTalkKeyField.textProperty().bind(voice.pushToTalkKeyProperty());
    voiceMuteKeyField.textProperty().bind(voice.muteKeyProperty());
    voiceDeafenKeyField.textProperty().bind(voice.deafenKeyProperty());

    // Quality and volumes are shown from the preferences before the controls are fetched. Volumes
    // are stored as shares, so 0.75 shows as 75 on the slider.
    voiceQualityComboBox.getItems().setAll(VoiceQuality.values());
    voiceQualityComboBox.getSelectionModel().select(voice.getQuality());
    voiceInputVolumeSlider.setValue(voice.getInputVolume() * 100);
    voiceOutputVolumeSlider.setValue(voice.getOutputVolume() * 100);
    showPercent(voiceInputVolumeSlider, voiceInputVolumePctLabel);
    showPercent(voiceOutputVolumeSlider, voiceOutputVolumePctLabel);
    showPercent(voiceVadThresholdSlider, voiceVadSensitivityPctLabel);

    // All listeners that apply changes are added after this point. When the controls are
    // unavailable the tab still shows values, but changing them has no effect.
    try {
      gameVoiceControls = gameVoiceControlsProvider.getObject();
    } catch (RuntimeException e) {
      log.warn("Voice controls are not available", e);
      return;
    }
    // One snapshot supplies the sensitivity and both device lists; the sensitivity is set after
    // showPercent, so its label follows it.
    GameVoiceControls.Settings settings = gameVoiceControls.snapshot(System.currentTimeMillis());
    voiceVadThresholdSlider.setValue(settings.sensitivity());
    fillDevices(voiceInputDeviceComboBox, settings.inputDevices(), settings.inputDevice(), "inputDevice");
    fillDevices(voiceOutputDeviceComboBox, settings.outputDevices(), settings.outputDevice(), "outputDevice");

    // Added after the initial select, so filling the combo box does not apply the quality again.
    voiceQualityComboBox.valueProperty().addListener((observable, oldValue, quality) -> {
      if (quality != null) {
        applyVoice("quality", quality.name());
      }
    });
    // Volumes go back as shares, so a slider at 75 sends "0.75"; the sensitivity is sent as the
    // raw slider value.
    onSliderReleased(voiceInputVolumeSlider, value -> applyVoice("inputVolume", String.valueOf(value / 100)));
    onSliderReleased(voiceOutputVolumeSlider, value -> applyVoice("outputVolume", String.valueOf(value / 100)));
    onSliderReleased(voiceVadThresholdSlider, value -> applyVoice("sensitivity", String.valueOf(value)));
    // A click on a key field waits for the next key press and stores it.
    voicePushToTalkKeyField.setOnMouseClicked(event -> applyVoice("captureKey", "pushToTalkKey"));
    voiceMuteKeyField.setOnMouseClicked(event -> applyVoice("captureKey", "muteKey"));
    voiceDeafenKeyField.setOnMouseClicked(event -> applyVoice("captureKey", "deafenKey"));

    // Ten meter updates a second while the timeline runs.
    levelMeterTimeline = new Timeline(new KeyFrame(Duration.millis(100), event -> updateLevelMeters()));
    levelMeterTimeline.setCycleCount(Animation.INDEFINITE);
    // The meters run while the window shows; closing it also ends a pending key capture.
    settingsRoot.sceneProperty().addListener((observable, oldScene, scene) -> {
      if (scene != null) {
        scene.windowProperty().addListener((windowObservable, oldWindow, window) -> {
          if (window != null) {
            window.showingProperty().addListener((showingObservable, wasShowing, showing) -> {
              if (showing) {
                levelMeterTimeline.play();
              } else {
                levelMeterTimeline.stop();
                gameVoiceControls.stop();
              }
            });
          }
        });
      }
    });
  }

  /**
   * Index 0 is the default-device entry, so every device index is shifted by one. A stored -1
   * selects index 0, and a stored 2 selects index 3; picking index 3 sends "2", and picking index
   * 0 sends "-1". The listener is added after the first select, so filling the box applies
   * nothing, and a cleared selection (index -1) is ignored.
   */
  private void fillDevices(ComboBox<String> comboBox, List<String> devices, int selected, String action) {
    comboBox.getItems().add(i18n.get("settings.voice.defaultDevice"));
    comboBox.getItems().addAll(devices);
    comboBox.getSelectionModel().select(selected + 1);
    comboBox.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, index) -> {
      if (index.intValue() >= 0) {
        applyVoice(action, String.valueOf(index.intValue() - 1));
      }
    });
  }

  /**
   * A failed apply is only logged; the control keeps showing the value it was set to.
   */
  private void applyVoice(String action, String value) {
    if (gameVoiceControls == null) {
      return;
    }
    try {
      gameVoiceControls.apply(action, value, 0);
    } catch (RuntimeException e) {
      log.warn("Voice setting '{}' could not be applied", action, e);
    }
  }

  private void updateLevelMeters() {
    GameVoiceControls.Settings settings = gameVoiceControls.snapshot(System.currentTimeMillis());
    // Each bar's preferred width is its container's current width times the level share.
    micLevelIndicator.setPrefWidth(micLevelContainer.getWidth() * level(settings.micLevel()));
    outputLevelIndicator.setPrefWidth(outputLevelContainer.getWidth() * level(settings.outputLevel()));
  }

  /** The share of the meter for an RMS level: -60 dB and below is empty, 0 dB is full. */
  private static double level(double rms) {
    // The guard also covers negative input: log10 of a negative number is NaN, which the clamps
    // below would pass on unchanged.
    if (rms <= 0) {
      return 0;
    }
    // For example, rms 0.1 is -20 dB, so (-20 + 60) / 60 gives about 0.67; rms 0.001 is -60 dB and
    // gives 0, and rms above 1 clamps to 1.
    return Math.max(0, Math.min(1, (20 * Math.log10(rms) + 60) / 60));
  }

  private static void showPercent(Slider slider, Label label) {
    // Rounds to whole percent, so 66.6 shows as "67%".
    JavaFxUtil.addAndTriggerListener(slider.valueProperty(),
        (observable, oldValue, value) -> label.setText(Math.round(value.doubleValue()) + "%"));
  }

  private static void onSliderReleased(Slider slider, Consumer<Double> onChanged) {
    // Reports only when a drag ends, not on every step; with the mouse-release handler below, a
    // single drag can report twice.
    slider.valueChangingProperty().addListener((observable, wasChanging, changing) -> {
      if (!changing) {
        onChanged.accept(slider.getValue());
      }
    });
    slider.setOnMouseReleased(event -> onChanged.accept(slider.getValue()));
  }

  // === Chat ===

  private void initChatTab(Preferences preferences) {
    var chat = preferences.getChat();
    bind(censorshipToggle.selectedProperty(), chat.censorshipProperty());
    bind(useVirtualChatToggle.selectedProperty(), chat.useVirtualChatProperty());
    bind(hideFoeToggle.selectedProperty(), chat.hideFoeMessagesProperty());

    maxMessagesTextField.setText(String.valueOf(chat.getMaxMessages()));
    maxMessagesTextField.textProperty().addListener((observable, oldValue, text) -> {
      // Only one to six digits pass, so "0" and "250" are stored, while "abc", "-5" and "1234567"
      // leave the preference unchanged.
      if (text.matches("\\d{1,6}")) {
        chat.setMaxMessages(Integer.parseInt(text));
      }
    });
    // Saved through its own listener because the text field is not bound to the preference.
    chat.maxMessagesProperty().addListener(storeOnChange);

    chatComboBox.getItems().setAll(ChatFormat.values());
    // No listener here; the FXML action onChatFormatSelected stores the choice.
    chatComboBox.getSelectionModel().select(chat.getChatFormat());

    // bindToggleGroup matches toggles to the preference by identity of this user data, which holds
    // for enum constants.
    defaultColorsToggle.setUserData(ChatColorMode.DEFAULT);
    randomColorsToggle.setUserData(ChatColorMode.RANDOM);
    bindToggleGroup(colorModeToggleGroup, chat.chatColorModeProperty());
  }

  /**
   * A null value (nothing selected) is skipped, so it is never stored.
   */
  public void onChatFormatSelected() {
    ChatFormat format = chatComboBox.getValue();
    if (format != null) {
      preferencesService.getPreferences().getChat().setChatFormat(format);
      preferencesService.storeInBackground();
    }
  }

  // === Notifications ===

  private void initNotificationsTab(Preferences preferences) {
    var notification = preferences.getNotification();
    bind(enableNotificationsToggle.selectedProperty(), notification.transientNotificationsEnabledProperty());
    bind(enableSoundsToggle.selectedProperty(), notification.soundsEnabledProperty());
    bind(displayFriendOnlineToastCheckBox.selectedProperty(), notification.friendOnlineToastEnabledProperty());
    bind(playFriendOnlineSoundCheckBox.selectedProperty(), notification.friendOnlineSoundEnabledProperty());
    bind(displayFriendOfflineToastCheckBox.selectedProperty(), notification.friendOfflineToastEnabledProperty());
    bind(playFriendOfflineSoundCheckBox.selectedProperty(), notification.friendOfflineSoundEnabledProperty());
    bind(displayFriendJoinsGameToastCheckBox.selectedProperty(), notification.friendJoinsGameToastEnabledProperty());
    bind(playFriendJoinsGameSoundCheckBox.selectedProperty(), notification.friendJoinsGameSoundEnabledProperty());
    bind(displayFriendPlaysGameToastCheckBox.selectedProperty(), notification.friendPlaysGameToastEnabledProperty());
    bind(playFriendPlaysGameSoundCheckBox.selectedProperty(), notification.friendPlaysGameSoundEnabledProperty());
    bind(displayStreamToastCheckBox.selectedProperty(), notification.streamToastEnabledProperty());
    bind(displayPmReceivedToastCheckBox.selectedProperty(), notification.privateMessageToastEnabledProperty());
    bind(playPmReceivedSoundCheckBox.selectedProperty(), notification.privateMessageSoundEnabledProperty());
    bind(afterGameReviewCheckBox.selectedProperty(), notification.afterGameReviewEnabledProperty());

    topLeftToastButton.setUserData(ToastPosition.TOP_LEFT);
    topRightToastButton.setUserData(ToastPosition.TOP_RIGHT);
    bottomLeftToastButton.setUserData(ToastPosition.BOTTOM_LEFT);
    bottomRightToastButton.setUserData(ToastPosition.BOTTOM_RIGHT);
    bindToggleGroup(toastPositionToggleGroup, notification.toastPositionProperty());

    // At least one entry is listed even if no screen is reported. Entries are 0-based and shown
    // 1-based by the converter below.
    int screens = Math.max(1, Screen.getScreens().size());
    for (int screen = 0; screen < screens; screen++) {
      toastScreenComboBox.getItems().add(screen);
    }
    toastScreenComboBox.setConverter(converter(screen -> String.valueOf(screen + 1)));
    // A stored screen beyond the current count selects the last one; for example, 3 with two
    // screens selects 1, shown as "2". The listener is added afterwards, so this clamp is not
    // written back.
    toastScreenComboBox.getSelectionModel().select(Math.min(notification.getToastScreen(), screens - 1));
    toastScreenComboBox.valueProperty().addListener((observable, oldValue, screen) -> {
      if (screen != null) {
        notification.setToastScreen(screen);
      }
    });
    notification.toastScreenProperty().addListener(storeOnChange);
  }

  public void onPreviewInboxNotification() {
    notificationService.addNotification(new PersistentNotification(
        i18n.get("settings.notifications.inboxPreview"), Severity.INFO));
  }

  public void onPreviewToastButtonClicked() {
    notificationService.addNotification(new TransientNotification(i18n.get("settings.notifications.toastPreview"),
        i18n.get("settings.notifications.displayNotification"), null, null, null,
        preferencesService.getPreferences().getNotification().getToastPosition()));
  }

  // === Account ===

  public void openWebsite() {
    platformService.showDocument(clientProperties.getWebsite().getBaseUrl());
  }

  // === Language ===

  private void initLanguageTab(Preferences preferences) {
    var forgedAlliance = preferences.getForgedAlliance();
    gameLanguageComboBox.getItems().setAll(GameLanguage.values());
    // Each game language is named in its own language, via a Locale built from its code.
    gameLanguageComboBox.setConverter(converter(language -> Locale.of(language.getCode()).getDisplayLanguage(Locale.of(language.getCode()))));
    bind(gameLanguageComboBox.valueProperty(), forgedAlliance.gameLanguageProperty());

    var localization = preferences.getLocalization();
    clientLanguageComboBox.getItems().setAll(availableLanguages());
    clientLanguageComboBox.setConverter(converter(locale -> locale.getDisplayName(locale)));
    clientLanguageComboBox.setCellFactory(listView -> new LanguageCell());
    // The match is by language only, so a stored pt-BR picks the first listed locale whose
    // language is pt. If nothing matches, the first item of the sorted list is used.
    Locale current = localization.getLanguage() != null ? localization.getLanguage() : i18n.getUserSpecificLocale();
    clientLanguageComboBox.setValue(clientLanguageComboBox.getItems().stream()
        .filter(locale -> locale.getLanguage().equals(current.getLanguage()))
        .findFirst().orElse(clientLanguageComboBox.getItems().getFirst()));
    // Added after the initial setValue, so opening the window neither saves nor notifies; choosing
    // the current language again returns early.
    clientLanguageComboBox.valueProperty().addListener((observable, oldValue, locale) -> {
      if (locale == null || locale.equals(localization.getLanguage())) {
        return;
      }
      localization.setLanguage(locale);
      preferencesService.storeInBackground();
      // The texts are read once at start, so the new language shows after a restart.
      notificationService.addNotification(new PersistentNotification(i18n.get("settings.language.restartRequired"),
          Severity.INFO, List.of(new Action(i18n.get("settings.languages.restart"),
          event -> clientRestartService.restartAndExit()))));
    });
  }

  /** The client's languages: one for each bundle that ships, the base bundle being English. */
  static List<Locale> availableLanguages() {
    // "en" is seeded so the base bundle is always offered, even when listing fails; the TreeSet
    // sorts the tags and drops duplicates.
    TreeSet<String> tags = new TreeSet<>(List.of("en"));
    try {
      // classpath*: searches every class path root, so bundles spread over several jars are all
      // found.
      for (Resource resource : new PathMatchingResourcePatternResolver().getResources("classpath*:i18n/messages_*.properties")) {
        String name = resource.getFilename();
        if (name != null) {
          // For example, messages_pt_BR.properties gives "pt_BR" and then the tag "pt-BR".
          tags.add(name.substring("messages_".length(), name.length() - ".properties".length()).replace('_', '-'));
        }
      }
    } catch (IOException e) {
      log.warn("Could not list the language bundles", e);
    }
    return tags.stream().map(Locale::forLanguageTag).toList();
  }

  /** Shows each language of the drop-down as a language card. */
  private final class LanguageCell extends ListCell<Locale> {
    @Override
    protected void updateItem(Locale locale, boolean empty) {
      super.updateItem(locale, empty);
      // Only the graphic shows; the text is cleared for empty and filled cells alike.
      setText(null);
      if (empty || locale == null) {
        setGraphic(null);
        return;
      }
      // A fresh card is loaded on every update; picking a card sets the combo box value, which
      // runs the language listener.
      LanguageItemController item = uiService.loadFxml("theme/settings/language_item.fxml");
      item.setLocale(locale);
      item.setOnSelectedListener(clientLanguageComboBox::setValue);
      setGraphic(item.getRoot());
    }
  }

  public void onHelpUsButtonClicked() {
    // Falls back to the website when no translation link is configured.
    platformService.showDocument(clientProperties.getLinks().getOrDefault("linksTranslation",
        clientProperties.getWebsite().getBaseUrl()));
  }

  // === Appearance ===

  private void initAppearanceTab(Preferences preferences) {
    WindowPrefs window = preferences.getMainWindow();
    bind(backgroundImageEnabledCheckBox.selectedProperty(), window.backgroundImageEnabledProperty());
    // The slider shows the stored share times 100, and the listener divides by 100 again, so 40 is
    // stored as 0.4.
    backgroundImageOpacitySlider.setValue(window.getBackgroundImageOpacity() * 100);
    showPercent(backgroundImageOpacitySlider, backgroundImageOpacityPctLabel);
    backgroundImageOpacitySlider.valueProperty().addListener((observable, oldValue, value) ->
        window.setBackgroundImageOpacity(value.doubleValue() / 100));
    window.backgroundImageOpacityProperty().addListener(storeOnChange);
    bind(backgroundImageLocation.textProperty(), window.backgroundImagePathProperty());

    layoutDesignComboBox.getItems().setAll(LayoutDesign.values());
    bind(layoutDesignComboBox.valueProperty(), preferences.layoutDesignProperty());

    // The swatches exist only in layouts that declare them; without them the colour wiring is
    // skipped.
    if (etherealPanelColorSwatch != null) {
      initEtherealColors(window);
    }
  }

  public void onSelectBackgroundImage() {
    FileChooser chooser = new FileChooser();
    chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp"));
    File file = chooser.showOpenDialog(window());
    // A cancelled dialog returns null and changes nothing; a chosen file is saved through the bind
    // listener on the path.
    if (file != null) {
      preferencesService.getPreferences().getMainWindow().setBackgroundImagePath(file.getAbsolutePath());
    }
  }

  public void onUseNoBackgroundImage(ActionEvent event) {
    preferencesService.getPreferences().getMainWindow().setBackgroundImagePath(null);
  }

  private void initEtherealColors(WindowPrefs window) {
    List<ColorRole> roles = colorRoles(window);
    for (ColorRole role : roles) {
      // The swatch is repainted from role.color() on every change, so a null or unreadable value
      // shows the default colour.
      JavaFxUtil.addAndTriggerListener(role.preference(), (observable, oldValue, value) -> role.swatch().setFill(role.color()));
      role.button().setOnAction(event -> chooseColor(role));
    }
  }

  private void chooseColor(ColorRole role) {
    WindowPrefs window = preferencesService.getPreferences().getMainWindow();
    String title = i18n.get(role.titleKey());
    // Properties are compared by identity to find the text colour role, which alone opens the
    // dialog with a font choice.
    if (role.preference() == window.etherealTextColorProperty()) {
      SimpleRgbaColorDialog.showEtherealTextColorWithTypography(SimpleRgbaColorDialog.resolveDialogOwner(role.button()),
              title, role.color(), window.getEtherealTextFontFamily(), i18n, preferencesService)
          .ifPresent(result -> {
            // The font is set before setEtherealColors, whose save then also writes it, because
            // that property has no save listener of its own.
            window.setEtherealTextFontFamily(result.textFontFamily());
            setEtherealColors(Map.of(role.preference(), result.color()));
          });
      return;
    }
    SimpleRgbaColorDialog.showAnchored(role.button(), title, role.color(), i18n, preferencesService)
        .ifPresent(color -> setEtherealColors(Map.of(role.preference(), color)));
  }

  public void onResetEtherealColors() {
    WindowPrefs window = preferencesService.getPreferences().getMainWindow();
    // Null sends every role back to its default colour, and the swatch listeners repaint right
    // away.
    Stream.of(window.etherealPanelColorProperty(), window.etherealTextColorProperty(),
        window.etherealPlaySurfaceColorProperty(), window.etherealWindowBackdropColorProperty(),
        window.etherealAccentColorProperty()).forEach(property -> property.set(null));
    etherealColorsChanged();
  }

  /** Puts the preset code of the current colours into the field and on the clipboard. */
  public void onCopyEtherealThemePreset() {
    List<ColorRole> roles = colorRoles(preferencesService.getPreferences().getMainWindow());
    // The argument order follows colorRoles: panel, text, play surface, backdrop, accent. The
    // colours are the resolved ones, so unset roles are encoded with their defaults.
    String code = EtherealThemePresetCodec.encode(roles.get(0).color(), roles.get(1).color(), roles.get(2).color(),
        roles.get(3).color(), roles.get(4).color());
    etherealPresetCodeField.setText(code);
    ClipboardUtil.copyToClipboard(code);
  }

  /** Takes the five colours from the preset code in the field. */
  public void onApplyEtherealThemePreset() {
    Optional<EtherealThemePresetCodec.EtherealThemePreset> preset = EtherealThemePresetCodec.decode(etherealPresetCodeField.getText());
    if (preset.isEmpty()) {
      // An unreadable code only raises a warning; no colour changes.
      notificationService.addImmediateWarnNotification("settings.appearance.ethereal.presetInvalid");
      return;
    }
    WindowPrefs window = preferencesService.getPreferences().getMainWindow();
    EtherealThemePresetCodec.EtherealThemePreset colors = preset.get();
    setEtherealColors(Map.of(
        window.etherealPanelColorProperty(), colors.panel(),
        window.etherealTextColorProperty(), colors.text(),
        window.etherealPlaySurfaceColorProperty(), colors.playSurface(),
        window.etherealWindowBackdropColorProperty(), colors.windowBackdrop(),
        window.etherealAccentColorProperty(), colors.accent()));
  }

  private void setEtherealColors(Map<StringProperty, Color> colors) {
    // Map.of has no fixed order, which does no harm here: every property is set before the single
    // apply and save that follows.
    colors.forEach((property, color) -> property.set(JavaFxUtil.toPreferenceHex(color)));
    etherealColorsChanged();
  }

  private void etherealColorsChanged() {
    // Scenes are recoloured first, then listeners are told, then the file is saved.
    uiService.applyEtherealPreferenceColorsToRegisteredScenesAnd(settingsRoot);
    eventBus.post(new EtherealPreferenceColorsChangedEvent());
    preferencesService.storeInBackground();
  }

  private List<ColorRole> colorRoles(WindowPrefs window) {
    // The order of this list is what onCopyEtherealThemePreset reads by index; reordering it
    // changes the codes it produces.
    return List.of(
        new ColorRole(window.etherealPanelColorProperty(), DEFAULT_PANEL_COLOR, etherealPanelColorSwatch, etherealPanelColorButton, "settings.appearance.ethereal.panelColor"),
        new ColorRole(window.etherealTextColorProperty(), DEFAULT_TEXT_COLOR, etherealTextColorSwatch, etherealTextColorButton, "settings.appearance.ethereal.textColor"),
        new ColorRole(window.etherealPlaySurfaceColorProperty(), DEFAULT_PLAY_SURFACE_COLOR, etherealPlaySurfaceColorSwatch, etherealPlaySurfaceColorButton, "settings.appearance.ethereal.playSurfaceColor"),
        new ColorRole(window.etherealWindowBackdropColorProperty(), DEFAULT_WINDOW_BACKDROP_COLOR, etherealWindowBackdropColorSwatch, etherealWindowBackdropColorButton, "settings.appearance.ethereal.windowBackdropColor"),
        new ColorRole(window.etherealAccentColorProperty(), DEFAULT_ACCENT_COLOR, etherealAccentColorSwatch, etherealAccentColorButton, "settings.appearance.ethereal.accentColor"));
  }

  /** One editable Ethereal colour: its preference, the colour used while it holds none, and its controls. */
  private record ColorRole(StringProperty preference, Color defaultColor, Rectangle swatch, Button button, String titleKey) {
    Color color() {
      String value = preference.get();
      if (value == null || value.isBlank()) {
        return defaultColor;
      }
      try {
        // Surrounding spaces are trimmed before parsing; text that Color.web rejects falls back
        // like an empty value.
        return Color.web(value.trim());
      } catch (IllegalArgumentException e) {
        return defaultColor;
      }
    }
  }

  // === Data ===

  private void initDataTab(Preferences preferences) {
    bindPath(dataLocationTextField.textProperty(), preferences.getData().baseDataDirectoryProperty());
    bind(gameDataCacheCheckBox.selectedProperty(), preferences.gameDataCacheActivatedProperty());
    // The spinner shows the stored days. Changes are written back one way and saved by the
    // listener below, and a null value is skipped.
    gameDataCacheTimeSpinner.getValueFactory().setValue(preferences.getCacheLifeTimeInDays());
    gameDataCacheTimeSpinner.valueProperty().addListener((observable, oldValue, days) -> {
      if (days != null) {
        preferences.setCacheLifeTimeInDays(days);
      }
    });
    preferences.cacheLifeTimeInDaysProperty().addListener(storeOnChange);
    bind(mapAndModAutoUpdateCheckBox.selectedProperty(), preferences.mapAndModAutoUpdateProperty());
  }

  public void onSelectDataLocation() {
    // The bidirectional path binding updates the field and saves the change. The vault and game
    // folders derived from the old data folder are not moved.
    chooseDirectory("settings.data.dataLocation")
        .ifPresent(directory -> preferencesService.getPreferences().getData().setBaseDataDirectory(directory));
  }

  /** Deletes the files in the cache folder. */
  public void onClearCacheClicked() {
    Path cacheDirectory = preferencesService.getPreferences().getData().getCacheDirectory();
    // The button stays disabled until the deletion ends either way. The work runs on the common
    // pool, and the button and any error notification are handled back on the FX thread.
    clearCacheButton.setDisable(true);
    CompletableFuture.runAsync(() -> deleteContents(cacheDirectory))
        .whenComplete((ignored, error) -> JavaFxUtil.runLater(() -> {
          clearCacheButton.setDisable(false);
          if (error != null) {
            notificationService.addImmediateErrorNotification(error, "settings.data.clearCache.failed");
          }
        }));
  }

  private static void deleteContents(Path directory) {
    if (!Files.isDirectory(directory)) {
      return;
    }
    // All paths are collected and the walk stream is closed before anything is deleted, so
    // deleting does not happen while the tree is being walked.
    List<Path> paths = new ArrayList<>();
    try (Stream<Path> walk = Files.walk(directory)) {
      walk.filter(path -> !path.equals(directory)).forEach(paths::add);
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
    // Deepest paths come first, so files and sub-folders are removed before their parent folders
    // and each folder is empty by the time it is deleted. The cache folder itself is kept.
    paths.sort(Comparator.comparingInt(Path::getNameCount).reversed());
    for (Path path : paths) {
      try {
        // The first failure stops the loop and leaves the remaining paths in place.
        Files.deleteIfExists(path);
      } catch (IOException e) {
        throw new java.io.UncheckedIOException(e);
      }
    }
  }

  // === General ===

  private void initGeneralTab(Preferences preferences) {
    var general = preferences.getGeneral();
    // Only the navigation items ModeratorService allows are offered.
    startTabChoiceBox.getItems().setAll(moderatorService.allowedStartNavigationItems());
    startTabChoiceBox.setConverter(converter(item -> i18n.get(item.getI18nKey())));
    bind(startTabChoiceBox.valueProperty(), preferences.getMainWindow().navigationItemProperty());
    bind(disallowJoinsCheckBox.selectedProperty(), general.disallowJoinsViaDiscordProperty());
    bind(disableSteamStartCheckBox.selectedProperty(), general.disableSteamStartProperty());
    bind(showWhatsNewCheckBox.selectedProperty(), general.showWhatsNewProperty());

    logLevelComboBox.getItems().setAll(LOG_LEVELS);
    bind(logLevelComboBox.valueProperty(), general.logLevelProperty());
    // A change takes effect at once; PreferencesService applies the saved level at start.
    general.logLevelProperty().addListener((observable, oldValue, level) -> applyLogLevel(level));
  }

  public static void applyLogLevel(String level) {
    // Null or unknown text, for example "VERBOSE", leaves the current level untouched; a known
    // value sets the root logger.
    if (level != null && LOG_LEVELS.contains(level)) {
      LoggingSystem.get(SettingsController.class.getClassLoader()).setLogLevel(LoggingSystem.ROOT_LOGGER_NAME, LogLevel.valueOf(level));
    }
  }

  public void openDiscordFeedbackChannel() {
    platformService.showDocument(clientProperties.getDiscord().getJoinUrl());
  }

  // === Helpers ===

  private void storePreferences(javafx.beans.Observable changed) {
    // The argument is not used: any change saves the whole preferences file.
    preferencesService.storeInBackground();
  }

  /** Binds the control to the preference both ways and saves the preferences on each change. */
  private <T> void bind(javafx.beans.property.Property<T> control, javafx.beans.property.Property<T> preference) {
    // bindBidirectional first copies the preference into the control, so the control opens showing
    // the saved value.
    control.bindBidirectional(preference);
    preference.addListener(storeOnChange);
  }

  private void bindPath(StringProperty text, ObjectProperty<Path> preference) {
    // A null path shows as empty text through the converter. Text is trimmed, and blank text
    // becomes null, so "  /games " is stored as /games and "" as no path.
    text.bindBidirectional(preference, converter(Path::toString, SettingsController::toPath));
    preference.addListener(storeOnChange);
  }

  private <T> void bindToggleGroup(ToggleGroup group, ObjectProperty<T> preference) {
    JavaFxUtil.addAndTriggerListener(preference, (observable, oldValue, value) -> {
      for (Toggle toggle : group.getToggles()) {
        // Toggles are matched by identity with the preference value, so a null preference, or one
        // no toggle carries, selects nothing.
        if (toggle.getUserData() == value) {
          group.selectToggle(toggle);
        }
      }
    });
    group.selectedToggleProperty().addListener((observable, oldToggle, toggle) -> {
      // A cleared selection leaves the preference unchanged.
      if (toggle != null) {
        @SuppressWarnings("unchecked")
        T value = (T) toggle.getUserData();
        preference.set(value);
      }
    });
    preference.addListener(storeOnChange);
  }

  private static Path toPath(String text) {
    return text == null || text.isBlank() ? null : Path.of(text.trim());
  }

  private static <T> StringConverter<T> converter(java.util.function.Function<T, String> toText) {
    return converter(toText, text -> {
      // For display-only combo boxes, which never turn typed text back into a value.
      throw new UnsupportedOperationException("Not editable");
    });
  }

  private static <T> StringConverter<T> converter(java.util.function.Function<T, String> toText,
                                                  java.util.function.Function<String, T> fromText) {
    return new StringConverter<>() {
      @Override
      public String toString(T value) {
        // Null values show as empty text, so toText never gets null.
        return value == null ? "" : toText.apply(value);
      }

      @Override
      public T fromString(String text) {
        return fromText.apply(text);
      }
    };
  }

  private Optional<Path> chooseDirectory(String titleKey) {
    DirectoryChooser chooser = new DirectoryChooser();
    chooser.setTitle(i18n.get(titleKey));
    // The owner window is null while the root is not in a scene; the dialog then opens without an
    // owner.
    File directory = chooser.showDialog(window());
    return Optional.ofNullable(directory).map(File::toPath);
  }

  private Window window() {
    return settingsRoot.getScene() == null ? null : settingsRoot.getScene().getWindow();
  }
}
