/*
 * Tests NotificationService's queuing and message building: immediate notifications and toasts
 * raised before any listener is registered are held and handed to the first listener of their
 * kind, and afterwards are delivered directly. The service is built on mocked I18n and
 * ReportingService and a real Preferences object, so each test can change settings or stub
 * translations before calling it. JUnit creates a new instance per test method, so every test gets
 * a fresh service with empty queues.
 */
package com.alnofen.client.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.reporting.ReportingService;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Notifications that come before the main window has registered its views wait for them. */
class NotificationServiceTest {

  /**
   * Field initializers run in order, so the service below is built before getPreferences is
   * stubbed; that works only because the stub is read when a notification is added, not in the
   * constructor.
   */
  private final I18n i18n = mock(I18n.class);
  private final PreferencesService preferencesService = mock(PreferencesService.class);
  private final Preferences preferences = new Preferences();
  private final ReportingService reportingService = mock(ReportingService.class);
  private final NotificationService notificationService =
      new NotificationService(i18n, preferencesService, reportingService);

  {
    // Runs in every new test instance, so each test's service sees its own Preferences object.
    when(preferencesService.getPreferences()).thenReturn(preferences);
  }

  @Test
  void notificationsBeforeTheListenerAreDeliveredInOrderOnRegistration() {
    ImmediateNotification first = new ImmediateNotification("a", "first", Severity.INFO);
    ImmediateNotification second = new ImmediateNotification("b", "second", Severity.WARN);
    ImmediateNotification third = new ImmediateNotification("c", "third", Severity.ERROR);
    TransientNotification toast = new TransientNotification("friend", "online");
    notificationService.addNotification(first);
    notificationService.addNotification(second);
    // The toast goes to a separate queue; the immediate listener below must not receive it.
    notificationService.addNotification(toast);

    List<ImmediateNotification> shown = new ArrayList<>();
    notificationService.addImmediateNotificationListener(shown::add);
    // Queued items are delivered on registration in the order they were added.
    assertEquals(List.of(first, second), shown);

    // With a listener present this one is passed straight through rather than queued.
    notificationService.addNotification(third);
    assertEquals(List.of(first, second, third), shown);

    // The queue was emptied: a second view gets only what comes after it registered.
    List<ImmediateNotification> shownLater = new ArrayList<>();
    notificationService.addImmediateNotificationListener(shownLater::add);
    assertEquals(List.of(), shownLater);

    List<TransientNotification> toasts = new ArrayList<>();
    notificationService.addTransientNotificationListener(toasts::add);
    // The toast was held even after the immediate queue was drained, and reaches the first toast
    // listener.
    assertEquals(List.of(toast), toasts);
  }

  @Test
  void toastsAreDroppedWhileTurnedOffInTheSettings() {
    List<TransientNotification> toasts = new ArrayList<>();
    // The listener is registered before the setting is turned off, so the empty list proves the
    // toast was dropped rather than left waiting in the queue.
    notificationService.addTransientNotificationListener(toasts::add);
    preferences.getNotification().setTransientNotificationsEnabled(false);
    notificationService.addNotification(new TransientNotification("friend", "online"));
    assertEquals(List.of(), toasts);
  }

  @Test
  void aWarningGivenAsTitleAndMessageKeepsBoth() {
    // The stub translates only report.noSuchPlayer, formatting it with the first extra argument,
    // and answers null for anything else. A null result is what makes the service keep both
    // strings as title and text.
    when(i18n.getOrDefault(isNull(), anyString(), any(Object[].class))).thenAnswer(invocation ->
        "report.noSuchPlayer".equals(invocation.getArgument(1)) ? "No player " + invocation.getArgument(2) : null);
    when(i18n.get("warningTitle")).thenReturn("Warning");
    List<ImmediateNotification> shown = new ArrayList<>();
    notificationService.addImmediateNotificationListener(shown::add);

    notificationService.addImmediateWarnNotification("No Permissions", "You may not see the reports");
    // Here the first argument is a key: the text becomes "No player bob" and the title falls back
    // to the translated warningTitle.
    notificationService.addImmediateWarnNotification("report.noSuchPlayer", "bob");

    assertEquals("No Permissions", shown.get(0).getTitle());
    assertEquals("You may not see the reports", shown.get(0).getText());
    assertEquals("Warning", shown.get(1).getTitle());
    assertEquals("No player bob", shown.get(1).getText());
  }

  @Test
  void anErrorDialogOffersGetHelpBesideDismiss() {
    when(i18n.get("getHelp")).thenReturn("Get help");
    when(i18n.get("dismiss")).thenReturn("Dismiss");
    List<ImmediateNotification> shown = new ArrayList<>();
    notificationService.addImmediateNotificationListener(shown::add);

    notificationService.addImmediateErrorNotification(new IllegalStateException("no game"), "game.start.couldNotStart");

    // The order matters: the help action comes first and dismiss second.
    List<Action> actions = shown.get(0).getActions();
    assertEquals(List.of("Get help", "Dismiss"), actions.stream().map(Action::getTitle).toList());
    // The action's call receives null here; the only effect checked is the call to
    // ReportingService.getHelp.
    actions.get(0).call(null);
    verify(reportingService).getHelp();
  }
}
