/*
 * Handles a missing game path by offering the player two choices in a persistent notification.
 * When a `MissingGamePathEvent` arrives on the event bus, the notification is posted with a locate
 * action and a download action. Both actions open a directory chooser and pass the chosen folder
 * on. Locating validates the folder and stores it as the installation path. Downloading validates
 * the folder, runs a download task into it, and then stores the folder that task returns,
 * validating it again on the way.
 */
package com.alnofen.client.game;

import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.Action;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.notification.PersistentNotification;
import com.alnofen.client.notification.Severity;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.preferences.event.MissingGamePathEvent;
import com.alnofen.client.task.TaskService;
import com.alnofen.client.ui.StageHolder;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import javafx.stage.DirectoryChooser;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Asks for the game's folder when the game path is missing: the player picks the folder of an
 * installed game, or a folder to download the base game into.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class GamePathHandler implements InitializingBean {

  private final EventBus eventBus;
  private final I18n i18n;
  private final NotificationService notificationService;
  private final PreferencesService preferencesService;
  private final TaskService taskService;
  private final ObjectProvider<DownloadGameTask> downloadGameTaskFactory;

  @Override
  public void afterPropertiesSet() {
    // Registering with the bus only after injection completes ensures `onMissingGamePath` is never
    // called with unset dependencies.
    eventBus.register(this);
  }

  @Subscribe
  public void onMissingGamePath(MissingGamePathEvent event) {
    // The notification is built on the FX thread. It is a warning when the event demands immediate
    // action and informational otherwise.
    JavaFxUtil.runLater(() -> notificationService.addNotification(new PersistentNotification(
        i18n.get("missingGamePath.notification"), event.isImmediateUserActionRequired() ? Severity.WARN : Severity.INFO,
        List.of(
            new Action(i18n.get("missingGamePath.locate"), actionEvent -> chooseDirectory(this::setGamePath)),
            new Action(i18n.get("missingGamePath.download"), actionEvent -> chooseDirectory(this::downloadGame))))));
  }

  private void chooseDirectory(Consumer<Path> onChosen) {
    DirectoryChooser chooser = new DirectoryChooser();
    chooser.setTitle(i18n.get("missingGamePath.chooserTitle"));
    // The chooser is modal to the main stage. Cancelling returns null, and in that case neither
    // action runs.
    File directory = chooser.showDialog(StageHolder.getStage());
    if (directory != null) {
      onChosen.accept(directory.toPath());
    }
  }

  private boolean isValid(Path path) {
    // A null result means the folder is acceptable. Otherwise the returned text is shown as a
    // warning and the caller does nothing further.
    String problem = preferencesService.isGamePathLocationValidWithErrorMessage(path);
    if (problem != null) {
      notificationService.addImmediateWarnNotification(problem);
      return false;
    }
    return true;
  }

  /** Stores the folder of an installed game as the game path. */
  public void setGamePath(Path path) {
    if (isValid(path)) {
      // Writes the installation path into preferences, then persists it without blocking the
      // caller.
      preferencesService.getPreferences().getForgedAlliance().setInstallationPath(path);
      preferencesService.storeInBackground();
    }
  }

  /** Downloads the base game into the (empty) folder and stores it as the game path. */
  public void downloadGame(Path path) {
    if (!isValid(path)) {
      return;
    }
    // A task object is fetched from the provider for each download and aimed at the chosen folder.
    DownloadGameTask task = downloadGameTaskFactory.getObject();
    task.setTargetDirectory(path);
    // The result is handled on the FX thread. On failure, the error is logged and shown, and no
    // path is stored. On success, the task's returned path goes through `setGamePath`, so it is
    // validated again before being stored.
    taskService.submitTask(task).getFuture().whenComplete((installed, error) -> JavaFxUtil.runLater(() -> {
      if (error != null) {
        log.warn("Downloading the game failed", error);
        notificationService.addImmediateErrorNotification(error, "missingGamePath.download.failed");
        return;
      }
      setGamePath(installed);
    }));
  }
}
