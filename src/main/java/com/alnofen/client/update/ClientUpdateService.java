/*
 * Checks the remote configuration once at bean start-up and, when it finds a newer release, posts
 * a persistent notification whose action starts the install. The install either submits a staging
 * task and then offers a restart, or downloads the full installer, starts the hand-off process
 * with this process's id and exits JavaFX. Task instances come from ObjectFactory fields, so each
 * install gets new task objects.
 */
package com.alnofen.client.update;

import com.alnofen.client.fx.ClientRestartService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.Action;
import com.alnofen.client.notification.ImmediateNotification;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.notification.PersistentNotification;
import com.alnofen.client.notification.Severity;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.task.TaskService;
import com.sun.jna.Platform;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.stereotype.Service;

/**
 * Reads the remote configuration's latest release after start and offers a newer one: the
 * incremental update (signed manifest staged into the inactive slot, then a restart) where the
 * installation supports it, else the full installer, which takes over once the client has exited.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ClientUpdateService implements InitializingBean {

  /**
   * Compared ignoring case with the release's update mode. A match sets the UpdateInfo flag that
   * requests the full installer even where an incremental update could be used.
   */
  private static final String FULL_INSTALLER_MODE = "FULL";

  private final PreferencesService preferencesService;
  private final I18n i18n;
  private final NotificationService notificationService;
  private final TaskService taskService;
  private final ObjectFactory<DownloadUpdateTask> downloadUpdateTaskFactory;
  private final ObjectFactory<PrepareClientUpdateTask> prepareClientUpdateTaskFactory;
  private final ObjectFactory<ClientUpdateStager> clientUpdateStagerFactory;
  private final ClientRestartService clientRestartService;

  @Override
  public void afterPropertiesSet() {
    checkForUpdateInBackground();
  }

  /** Completes with the offered update, or empty when the running version is current. */
  public CompletableFuture<Optional<UpdateInfo>> checkForUpdateInBackground() {
    // Any failure, whether fetching the configuration or posting the offer, is logged and turned
    // into an empty result, so start-up never sees an exceptional future from here.
    return preferencesService.getRemotePreferencesAsync()
        .thenApply(configuration -> Optional.ofNullable(configuration.getLatestRelease())
            .filter(release -> isNewer(release.getVersion()))
            .flatMap(ClientUpdateService::toUpdateInfo))
        .thenApply(update -> {
          update.ifPresent(this::offer);
          return update;
        })
        .exceptionally(throwable -> {
          log.warn("Could not check for a client update", throwable);
          return Optional.empty();
        });
  }

  private static boolean isNewer(String version) {
    // Both sides lose a leading "v" and compare as Maven versions, which compare numerically by
    // part: "v1.10.0" against a running "1.9.2" is newer, although it would sort lower as plain
    // text. A release with a null version is never offered.
    return version != null && new ComparableVersion(Version.removePrefix(version))
        .compareTo(new ComparableVersion(Version.removePrefix(Version.getCurrentVersion()))) > 0;
  }

  /** The release's files for this operating system; empty when it has none for it. */
  static Optional<UpdateInfo> toUpdateInfo(ClientConfiguration.ReleaseInfo release) {
    String version = release.getVersion();
    // On Windows the channel is chosen from the release by whether the OS version counts as
    // modern. Without an installer URL nothing is offered, even when a manifest is present.
    if (Platform.isWindows()) {
      WindowsUpdateChannel channel = WindowsUpdateChannel.select(release,
          WindowsUpdateChannel.isModernWindows(System.getProperty("os.version")));
      if (channel.installer() == null) {
        return Optional.empty();
      }
      return Optional.of(new UpdateInfo(version, fileName(channel.installer()), channel.installer(),
          channel.installerFallback(), 0, release.getReleaseNotesUrl(), false, channel.manifest(),
          channel.manifestFallback(), channel.signature(), channel.signatureFallback(),
          release.getMinimumLauncherProtocol(), FULL_INSTALLER_MODE.equalsIgnoreCase(release.getUpdateMode()),
          channel.systemWebView2Only()));
    }
    if (Platform.isLinux()) {
      // Linux offers the release when either the installer or the manifest is present, so the
      // installer URL and the derived file name may be null here.
      if (release.getLinuxUrl() == null && release.getLinuxManifestUrl() == null) {
        return Optional.empty();
      }
      return Optional.of(new UpdateInfo(version, fileName(release.getLinuxUrl()), release.getLinuxUrl(),
          release.getLinuxFallbackUrl(), 0, release.getReleaseNotesUrl(), false, release.getLinuxManifestUrl(),
          release.getLinuxManifestFallbackUrl(), release.getLinuxManifestSignatureUrl(),
          release.getLinuxManifestSignatureFallbackUrl(), release.getLinuxMinimumLauncherProtocol(),
          FULL_INSTALLER_MODE.equalsIgnoreCase(release.getLinuxUpdateMode())));
    }
    if (release.getMacUrl() == null) {
      return Optional.empty();
    }
    // On macOS only the installer URL is used, through the shorter UpdateInfo constructor with no
    // manifest or signature fields.
    return Optional.of(new UpdateInfo(version, fileName(release.getMacUrl()), release.getMacUrl(), 0,
        release.getReleaseNotesUrl(), false));
  }

  private static String fileName(URL url) {
    if (url == null) {
      return null;
    }
    String path = url.getPath();
    // Takes everything after the last slash: "/downloads/client-2.1.exe" gives "client-2.1.exe",
    // and a path with no slash is returned whole.
    return path.substring(path.lastIndexOf('/') + 1);
  }

  private void offer(UpdateInfo update) {
    notificationService.addNotification(new PersistentNotification(
        i18n.get("clientUpdateAvailable.notification", update.getName()), Severity.INFO,
        List.of(new Action(i18n.get("clientUpdateAvailable.downloadAndInstall"), event -> install(update)))));
  }

  private void install(UpdateInfo update) {
    // A new stager is asked for each install, and its answer alone picks the incremental path over
    // the full installer.
    if (clientUpdateStagerFactory.getObject().canUseIncrementalUpdate(update)) {
      PrepareClientUpdateTask task = prepareClientUpdateTaskFactory.getObject();
      task.setUpdateInfo(update);
      // The staging task's result is not used; success only leads to a notification whose restart
      // action calls restartAndExit.
      taskService.submitTask(task).getFuture().whenComplete((launcher, throwable) -> {
        if (throwable != null) {
          notificationService.addImmediateErrorNotification(throwable, "clientUpdate.failed");
          return;
        }
        notificationService.addNotification(new ImmediateNotification(i18n.get("clientUpdate.ready.title"),
            i18n.get("clientUpdate.ready.text", update.getName()), Severity.INFO,
            List.of(new Action(i18n.get("clientUpdate.restart"), event -> clientRestartService.restartAndExit()))));
      });
      return;
    }
    DownloadUpdateTask task = downloadUpdateTaskFactory.getObject();
    task.setUpdateInfo(update);
    taskService.submitTask(task).getFuture().whenComplete((installer, throwable) -> {
      if (throwable != null) {
        notificationService.addImmediateErrorNotification(throwable, "clientUpdate.failed");
        return;
      }
      try {
        // A download carries no execute permission; the hand-off runs the installer itself.
        installer.toFile().setExecutable(true);
        // The hand-off gets the installation root and this process's id and is started before the
        // exit below, so the installer can run once this process has gone.
        FullInstallerHandoff.prepare(installer, ClientInstallationLayout.detect().root(), ProcessHandle.current().pid())
            .start();
        javafx.application.Platform.exit();
      } catch (IOException e) {
        // If the hand-off cannot be prepared or started, the client does not exit and shows an
        // error notification instead.
        notificationService.addImmediateErrorNotification(e, "clientUpdate.failed");
      }
    });
  }
}
