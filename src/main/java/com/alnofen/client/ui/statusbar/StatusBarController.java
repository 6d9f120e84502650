/*
 * Wires the status bar to its sources: the client version, the connection states of
 * GapServerAccessor and ChatService shown as pseudo-classes on two icons, and the active tasks of
 * TaskService. showActiveTask follows the first active task, binding its title to the progress
 * label and listening to its workDone. Each workDone change runs onWorkDone, which turns bytes
 * into a speed with DownloadSpeedMeter and pushes speed and progress to the small graph and, once
 * it exists, to the dashboard. The dashboard and its popup are built on the first click on the
 * graph and then kept, so shownTask and dashboardController are read with null checks.
 */
package com.alnofen.client.ui.statusbar;

import com.alnofen.client.chat.ChatService;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.fx.PlatformService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.main.DonateDialogController;
import com.alnofen.client.net.ConnectionState;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.client.task.TaskService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.ui.controls.LoadingDots;
import com.alnofen.client.ui.dialog.Dialog;
import com.alnofen.client.update.Version;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Worker;
import javafx.css.PseudoClass;
import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Popup;
import lombok.RequiredArgsConstructor;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The main window's status bar: client version, the running task with its progress and download
 * speed (the graph opens the download dashboard), community links, the donate dialog, and the
 * state of the lobby server and chat connections with their reconnect items.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class StatusBarController {

  /**
   * showConnectionState switches these per icon, turning on the one that matches the current
   * state.
   */
  private static final PseudoClass CONNECTED = PseudoClass.getPseudoClass("connected");
  private static final PseudoClass CONNECTING = PseudoClass.getPseudoClass("connecting");
  private static final PseudoClass DISCONNECTED = PseudoClass.getPseudoClass("disconnected");

  private final TaskService taskService;
  private final I18n i18n;
  private final PlatformService platformService;
  private final ClientProperties clientProperties;
  private final UiService uiService;
  private final GapServerAccessor gapServerAccessor;
  private final ChatService chatService;

  public Label versionLabel;
  public HBox taskPane;
  public LoadingDots taskLoadingDots;
  public Label taskProgressLabel;
  public Pane downloadGraphPane;
  public Button discordButton;
  public ImageView discordImageView;
  public Button telegramButton;
  public ImageView telegramImageView;
  public Button donateButton;
  public MenuButton fafConnectionButton;
  public Label fafConnectionStatusIcon;
  public MenuButton chatConnectionButton;
  public Label chatConnectionStatusIcon;

  private final DownloadGraphCanvas downloadGraphCanvas = new DownloadGraphCanvas();
  private final DownloadSpeedMeter speedMeter = new DownloadSpeedMeter();
  private Worker<?> shownTask;
  private DownloadDashboardController dashboardController;
  private Popup dashboardPopup;

  /**
   * The listener is held in a field so that the same instance can be removed from the old task
   * when the shown task changes.
   */
  private final ChangeListener<Number> workDoneListener = (observable, oldValue, newValue) -> onWorkDone();

  public void initialize() {
    versionLabel.setText(Version.getCurrentVersion());
    // Binding managed to visible means the hidden task pane takes no space in the bar.
    taskPane.managedProperty().bind(taskPane.visibleProperty());
    taskPane.setVisible(false);

    downloadGraphPane.getChildren().setAll(downloadGraphCanvas);
    // A Canvas does not resize itself, so its size is bound to the pane that holds it.
    downloadGraphCanvas.widthProperty().bind(downloadGraphPane.widthProperty());
    downloadGraphCanvas.heightProperty().bind(downloadGraphPane.heightProperty());

    // A missing or blank link hides its button, so the click handlers below run only when a link
    // is present.
    discordButton.setVisible(getLink("linksTecHelpDiscord") != null);
    telegramButton.setVisible(getLink("telegram") != null);

    JavaFxUtil.addAndTriggerListener(gapServerAccessor.connectionStateProperty(), (observable, oldValue, newValue) ->
        JavaFxUtil.runLater(() -> showConnectionState(fafConnectionStatusIcon, newValue)));
    JavaFxUtil.addAndTriggerListener(chatService.connectionStateProperty(), (observable, oldValue, newValue) ->
        JavaFxUtil.runLater(() -> showConnectionState(chatConnectionStatusIcon, newValue)));

    // Only list changes reach this listener, and the task display is refreshed through
    // JavaFxUtil.runLater.
    JavaFxUtil.addListener(taskService.getActiveTasks(),
        (ListChangeListener<Worker<?>>) change -> JavaFxUtil.runLater(this::showActiveTask));
    // Called directly because the list listener fires only on later changes, so a task that was
    // already active before initialize would not show otherwise.
    showActiveTask();
  }

  private String getLink(String key) {
    String link = clientProperties.getLinks().get(key);
    // A link made only of spaces counts as absent, the same as a key that is not in the map.
    return link == null || link.isBlank() ? null : link;
  }

  private void showConnectionState(Label icon, ConnectionState state) {
    icon.pseudoClassStateChanged(CONNECTED, state == ConnectionState.CONNECTED);
    icon.pseudoClassStateChanged(CONNECTING, state == ConnectionState.CONNECTING);
    // A null state is shown as disconnected.
    icon.pseudoClassStateChanged(DISCONNECTED, state == null || state == ConnectionState.DISCONNECTED);
  }

  /** Shows the oldest running task; the bar hides when none is left. */
  private void showActiveTask() {
    // An empty list gives null, which hides the task pane below.
    Worker<?> task = taskService.getActiveTasks().isEmpty() ? null : taskService.getActiveTasks().getFirst();
    // Changes elsewhere in the list leave the shown task, its listener and the meter untouched.
    if (task == shownTask) {
      return;
    }
    // The old task is detached first; otherwise its progress would keep feeding the meter and the
    // label would stay bound to its title.
    if (shownTask != null) {
      shownTask.workDoneProperty().removeListener(workDoneListener);
      taskProgressLabel.textProperty().unbind();
    }
    shownTask = task;
    // The meter and the graph start fresh for each task, so one speed never mixes the byte counts
    // of two tasks.
    speedMeter.reset();
    downloadGraphCanvas.reset();
    taskPane.setVisible(task != null);
    if (task == null) {
      // When the last task ends, a dashboard that was ever built switches to its completed state;
      // nothing else is updated.
      if (dashboardController != null) {
        dashboardController.showCompleted(i18n.get("statusBar.downloadCompleted"));
      }
      return;
    }
    taskProgressLabel.textProperty().bind(task.titleProperty());
    // Nothing is sampled until the task's workDone changes, so the graph keeps its reset state
    // until then.
    task.workDoneProperty().addListener(workDoneListener);
    if (dashboardController != null) {
      dashboardController.showActive();
      dashboardController.setTitle(task.getTitle());
    }
  }

  private void onWorkDone() {
    // shownTask is read once into a local so that all the values below come from the same task.
    Worker<?> task = shownTask;
    if (task == null) {
      return;
    }
    // System.nanoTime is monotonic, which the meter's interval subtraction relies on.
    double speed = speedMeter.sample(task.getWorkDone(), System.nanoTime());
    downloadGraphCanvas.currentSpeedProperty().set(speed);
    downloadGraphCanvas.setProgress(task.getProgress());
    if (dashboardController != null) {
      dashboardController.setDownloadSpeed(speed);
      dashboardController.setProgress(task.getWorkDone(), task.getTotalWork());
      dashboardController.setDetails(task.getMessage());
    }
  }

  public void onTaskProgressBarClicked() {
    // Built lazily on the first click and then kept, so later clicks reuse the same controller and
    // popup. The dashboard gets its own DownloadGraphCanvas, separate from the one in the bar.
    if (dashboardPopup == null) {
      dashboardController = uiService.loadFxml("theme/statusbar/download_dashboard.fxml");
      dashboardController.setGraphCanvas(new DownloadGraphCanvas());
      dashboardPopup = new Popup();
      // Auto-hide closes the popup when the user clicks elsewhere.
      dashboardPopup.setAutoHide(true);
      dashboardPopup.getContent().add(dashboardController.getRoot());
    }
    // A second click while the popup is open hides it, so the graph acts as a toggle.
    if (dashboardPopup.isShowing()) {
      dashboardPopup.hide();
      return;
    }
    // The dashboard is filled with the current task's state at once instead of waiting for the
    // next workDone change.
    if (shownTask != null) {
      dashboardController.showActive();
      dashboardController.setTitle(shownTask.getTitle());
      dashboardController.setProgress(shownTask.getWorkDone(), shownTask.getTotalWork());
    }
    // localToScreen gives null when the pane is not in a showing window, and then no popup is
    // shown.
    Bounds bounds = downloadGraphPane.localToScreen(downloadGraphPane.getBoundsInLocal());
    if (bounds != null) {
      // The popup's top-left corner is placed 220 pixels above the graph's top edge, so the popup
      // opens above the bar.
      dashboardPopup.show(downloadGraphPane, bounds.getMinX(), bounds.getMinY() - 220);
    }
  }

  public void onDiscordClicked() {
    platformService.showDocument(getLink("linksTecHelpDiscord"));
  }

  public void onTelegramClicked() {
    platformService.showDocument(getLink("telegram"));
  }

  public void onDonateClicked() {
    // The dialog needs a StackPane to cover, so with any other kind of scene root the click does
    // nothing.
    if (!(donateButton.getScene().getRoot() instanceof StackPane root)) {
      return;
    }
    DonateDialogController donateDialogController = uiService.loadFxml("theme/donate_dialog.fxml");
    Dialog donateDialog = uiService.showInDialog(root, donateDialogController.getRoot(), i18n.get("donate.title"));
    // The dialog's close button closes the same Dialog that showInDialog returned.
    donateDialogController.setOnCloseButtonClickedListener(donateDialog::close);
  }

  public void onFafReconnectClicked() {
    gapServerAccessor.reconnect();
  }

  public void onChatReconnectClicked() {
    chatService.connect();
  }
}
