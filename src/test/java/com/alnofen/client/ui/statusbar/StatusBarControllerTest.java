/*
 * Builds a StatusBarController and a DownloadDashboardController with their builders on the JavaFX
 * thread, using a real TaskService and mocked i18n, UI loading and connection sources. A download
 * task is submitted and held on a latch, and the dashboard is opened from the status bar while the
 * task runs. The latch is then released. Once the task has ended, the dashboard must show the
 * completed title and hide its progress bar. onFxThread runs each step on the FX thread and waits
 * for it, which keeps the steps in order.
 */
package com.alnofen.client.ui.statusbar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.chat.ChatService;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.fx2j.theme.statusbar.DownloadDashboardBuilder;
import com.alnofen.client.fx2j.theme.statusbar.StatusBarBuilder;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.client.task.CompletableTask;
import com.alnofen.client.task.TaskService;
import com.alnofen.client.theme.UiService;

import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;

import org.junit.jupiter.api.Test;

/** The download dashboard, opened from the status bar while a download runs, tells when the download has ended. */
class StatusBarControllerTest {

  @Test
  void openDashboardShowsTheEndOfTheDownload() throws Exception {
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
    I18n i18n = mock(I18n.class);
    // Only the completed text is stubbed; every other i18n lookup returns Mockito's default of
    // null.
    when(i18n.get("statusBar.downloadCompleted")).thenReturn("Download completed");
    UiService uiService = mock(UiService.class);
    GapServerAccessor gapServerAccessor = mock(GapServerAccessor.class);
    // Both connection sources return empty properties rather than Mockito's null, so the status
    // bar gets a real property from each.
    when(gapServerAccessor.connectionStateProperty()).thenReturn(new SimpleObjectProperty<>());
    ChatService chatService = mock(ChatService.class);
    when(chatService.connectionStateProperty()).thenReturn(new SimpleObjectProperty<>());
    TaskService taskService = new TaskService();
    StatusBarController statusBar = new StatusBarController(taskService, i18n, mock(PlatformService.class),
        new ClientProperties(), uiService, gapServerAccessor, chatService);
    DownloadDashboardController dashboard = new DownloadDashboardController(i18n);
    // The status bar loads the dashboard through this path, so the prepared dashboard instance is
    // the one it shows.
    when(uiService.loadFxml("theme/statusbar/download_dashboard.fxml")).thenReturn(dashboard);
    ResourceBundle resources = ResourceBundle.getBundle("i18n/messages");
    onFxThread(() -> {
      new StatusBarBuilder().build(statusBar, null, resources, null);
      new DownloadDashboardBuilder().build(dashboard, null, resources, null);
    });
    CountDownLatch release = new CountDownLatch(1);
    // call blocks until release is counted down, so the dashboard is opened while the download is
    // still running; the 10 second await bounds the block if release never comes.
    CompletableTask<Void> download = new CompletableTask<>(CompletableTask.Priority.HIGH) {
      @Override
      protected Void call() throws Exception {
        updateTitle("Installing the map Twin Rivers");
        release.await(10, TimeUnit.SECONDS);
        return null;
      }
    };
    taskService.submitTask(download);
    // An empty FX step lets updates queued by the submitted task run before the click.
    onFxThread(() -> { });
    // Clicking the progress bar is what opens the dashboard here.
    onFxThread(statusBar::onTaskProgressBarClicked);

    release.countDown();
    download.getFuture().get(10, TimeUnit.SECONDS);
    // Two empty FX steps let completion updates that are posted one after another reach the
    // dashboard before the assertions.
    onFxThread(() -> { });
    onFxThread(() -> { });

    assertEquals("Download completed", dashboard.titleLabel.getText());
    assertFalse(dashboard.dashboardProgressBar.isVisible());
    taskService.destroy();
  }

  /**
   * Runs the action on the FX thread and blocks until it is done. An exception from the action
   * comes back through get, and 10 seconds without completion end in a TimeoutException.
   */
  private static void onFxThread(Runnable action) throws Exception {
    FutureTask<Void> task = new FutureTask<>(action, null);
    Platform.runLater(task);
    task.get(10, TimeUnit.SECONDS);
  }
}
