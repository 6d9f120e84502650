/*
 * Reproduces a selection race in the moderator's avatar view with a mocked service. Avatar 1 is
 * selected and then avatar 2 while the assignments of avatar 1 are still pending, and those
 * assignments arrive only after the answer for avatar 2. The controller is built and driven on the
 * JavaFX thread through a helper that waits for each step. The check is that the late answer for
 * the earlier selection does not replace the table contents.
 */
package com.alnofen.client.avatar;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.domain.AvatarAssignmentBean;
import com.alnofen.client.domain.AvatarBean;
import com.alnofen.client.fx2j.theme.avatar.AvatarManagementBuilder;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.theme.UiService;

import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

/** The moderator's avatar table beside the assignment table of the selected avatar. */
class AvatarManagementControllerTest {

  @Test
  void assignmentsOfTheEarlierSelectedAvatarArrivingLastAreNotShown() throws Exception {
    // Platform.startup throws IllegalStateException when the toolkit already runs in this JVM,
    // which is the case after another JavaFX test.
    try {
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
    AvatarBean first = new AvatarBean();
    first.setId(1);
    AvatarBean second = new AvatarBean();
    second.setId(2);
    AvatarAssignmentBean ofFirst = new AvatarAssignmentBean();
    ofFirst.setId(10);
    AvatarAssignmentBean ofSecond = new AvatarAssignmentBean();
    ofSecond.setId(20);
    AvatarManagementService service = mock(AvatarManagementService.class);
    when(service.getAllAvatars()).thenReturn(CompletableFuture.completedFuture(List.of(first, second)));
    // Left incomplete, so the test decides when the assignments of the first avatar arrive.
    CompletableFuture<List<AvatarAssignmentBean>> firstAssignments = new CompletableFuture<>();
    when(service.getAvatarAssignments("1", true)).thenReturn(firstAssignments);
    // The second avatar's assignments are ready at once, so its answer is the one that comes in
    // first.
    when(service.getAvatarAssignments("2", true)).thenReturn(CompletableFuture.completedFuture(List.of(ofSecond)));
    ModeratorService moderatorService = mock(ModeratorService.class);
    when(moderatorService.getPermissions()).thenReturn(Set.of("ROLE_ADMIN_AVATAR"));
    AvatarManagementController controller = new AvatarManagementController(service, mock(AvatarService.class),
        mock(UiService.class), moderatorService, mock(NotificationService.class), mock(PlayerService.class), mock(I18n.class));

    onFxThread(() -> new AvatarManagementBuilder().build(controller, null, ResourceBundle.getBundle("i18n/messages"), null));
    onFxThread(() -> {
      // Both selections happen in one FX task, so the request for avatar 2 goes out before avatar
      // 1 has been answered.
      controller.avatarTableView.getSelectionModel().select(first);
      controller.avatarTableView.getSelectionModel().select(second);
    });
    // Completed from the test thread after both selections, making the stale answer the last to
    // arrive.
    firstAssignments.complete(List.of(ofFirst));
    // Queued on the FX thread, so the check runs after FX tasks that were already queued.
    onFxThread(() -> assertThat(controller.avatarAssignmentTableView.getItems()).containsExactly(ofSecond));
  }

  /**
   * Runs a step on the FX thread and waits up to ten seconds; a failure inside the step comes back
   * through get as an ExecutionException and fails the test.
   */
  private static void onFxThread(Runnable step) throws Exception {
    CompletableFuture<Void> done = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        step.run();
        done.complete(null);
      } catch (Throwable e) {
        done.completeExceptionally(e);
      }
    });
    done.get(10, TimeUnit.SECONDS);
  }
}
