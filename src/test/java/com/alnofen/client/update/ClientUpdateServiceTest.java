/*
 * Runs the update check with mocked preferences that announce release 9.0.0. It then captures the
 * notification the service offers and calls that notification's first action, to prove that the
 * downloaded shell installer really runs. The mocked download task completes at once with a script
 * written into the temporary directory. The script's only effect is a file in the install root, so
 * the test polls for that file.
 */
package com.alnofen.client.update;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alnofen.client.fx.ClientRestartService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.notification.PersistentNotification;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.task.TaskService;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

/** The downloaded full installer takes over the installation once the offer is accepted. */
class ClientUpdateServiceTest {

  @Test
  void acceptedOfferRunsTheDownloadedInstaller(@TempDir Path root) throws Exception {
    // The script writes into the directory named by GAF_UPDATE_INSTALL_ROOT, so the file shows up
    // under root only when the service passes the install root to the installer through that
    // variable.
    Path installer = Files.writeString(root.resolve("gap-client-9.0.0-linux.sh"),
        "#!/bin/sh\necho installed > \"$GAF_UPDATE_INSTALL_ROOT/installed-version.txt\"\n");
    // The property is set before the service is built and is never cleared, so it stays set for
    // later tests in the same JVM.
    System.setProperty("gaf.install.root", root.toString());
    ClientConfiguration.ReleaseInfo release = new ClientConfiguration.ReleaseInfo();
    release.setVersion("9.0.0");
    release.setLinuxUrl(URI.create("http://127.0.0.1/update/gap-client-9.0.0-linux.sh").toURL());
    ClientConfiguration configuration = new ClientConfiguration();
    configuration.setLatestRelease(release);
    PreferencesService preferencesService = mock(PreferencesService.class);
    when(preferencesService.getRemotePreferencesAsync()).thenReturn(CompletableFuture.completedFuture(configuration));
    DownloadUpdateTask download = mock(DownloadUpdateTask.class);
    when(download.getFuture()).thenReturn(CompletableFuture.completedFuture(installer));
    TaskService taskService = mock(TaskService.class);
    // Submitting the task returns the same mock that the supplier hands out, so getFuture yields
    // the installer path without any real download.
    when(taskService.submitTask(download)).thenReturn(download);
    NotificationService notificationService = mock(NotificationService.class);

    new ClientUpdateService(preferencesService, mock(I18n.class), notificationService, taskService, () -> download,
        () -> mock(PrepareClientUpdateTask.class), () -> mock(ClientUpdateStager.class), mock(ClientRestartService.class))
        .checkForUpdateInBackground().get(10, TimeUnit.SECONDS);
    ArgumentCaptor<PersistentNotification> offer = ArgumentCaptor.forClass(PersistentNotification.class);
    verify(notificationService).addNotification(offer.capture());
    // Calling the first action with null accepts the offer, and the installer then runs while the
    // test continues.
    offer.getValue().getActions().getFirst().call(null);

    Path installed = root.resolve("installed-version.txt");
    // Polls up to 100 times at 100 ms, about ten seconds in all, for the script's output file.
    for (int i = 0; i < 100 && !Files.exists(installed); i++) {
      Thread.sleep(100);
    }
    assertThat(installed).exists();
    verify(notificationService, never()).addImmediateErrorNotification(any(), any(), any());
  }
}
