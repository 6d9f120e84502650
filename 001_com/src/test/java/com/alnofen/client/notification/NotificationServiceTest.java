package com.alnofen.client.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import com.alnofen.client.i18n.I18n;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Notifications that come before the main window has registered its views wait for them. */
class NotificationServiceTest {

  private final NotificationService notificationService = new NotificationService(mock(I18n.class));

  @Test
  void notificationsBeforeTheListenerAreDeliveredInOrderOnRegistration() {
    ImmediateNotification first = new ImmediateNotification("a", "first", Severity.INFO);
    ImmediateNotification second = new ImmediateNotification("b", "second", Severity.WARN);
    ImmediateNotification third = new ImmediateNotification("c", "third", Severity.ERROR);
    TransientNotification toast = new TransientNotification("friend", "online");
    notificationService.addNotification(first);
    notificationService.addNotification(second);
    notificationService.addNotification(toast);

    List<ImmediateNotification> shown = new ArrayList<>();
    notificationService.addImmediateNotificationListener(shown::add);
    assertEquals(List.of(first, second), shown);

    notificationService.addNotification(third);
    assertEquals(List.of(first, second, third), shown);

    // The queue was emptied: a second view gets only what comes after it registered.
    List<ImmediateNotification> shownLater = new ArrayList<>();
    notificationService.addImmediateNotificationListener(shownLater::add);
    assertEquals(List.of(), shownLater);

    List<TransientNotification> toasts = new ArrayList<>();
    notificationService.addTransientNotificationListener(toasts::add);
    assertEquals(List.of(toast), toasts);
  }
}
