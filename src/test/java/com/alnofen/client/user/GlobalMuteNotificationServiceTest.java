/*
 * Starts GameServerStandIn from the seed data, gives GlobalMuteNotificationService an API client
 * signed in as user 6, and posts a LoginSuccessEvent on a plain EventBus. The service must then
 * show a notification and report the player as globally muted. I18n is mocked so that any call
 * returning a String yields its arguments as text, which makes the message key and the mute reason
 * visible in the notification.
 */
package com.alnofen.client.user;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alnofen.client.StandInClients;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.ImmediateNotification;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.user.event.LoginSuccessEvent;
import com.alnofen.client.util.TimeService;
import com.alnofen.commons.api.dto.MeResult;
import com.alnofen.stub.GameServerStandIn;
import com.google.common.eventbus.EventBus;

import java.nio.file.Path;
import java.util.Arrays;

import javafx.beans.property.SimpleObjectProperty;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

/** After login a globally muted player (the stand-in's frank) is told why and until when. */
class GlobalMuteNotificationServiceTest {

  @Test
  void mutedPlayerGetsTheReasonAfterLogin() throws Exception {
    try (GameServerStandIn.Handle standIn = GameServerStandIn.start(Path.of("stubs/data/seed.json"), 0, 0)) {
      MeResult frank = new MeResult();
      frank.setUserId("6");
      UserService userService = mock(UserService.class);
      when(userService.getOwnUser()).thenReturn(frank);
      when(userService.ownUserProperty()).thenReturn(new SimpleObjectProperty<>(frank));
      // String methods return Arrays.toString of their arguments, so a call with the key
      // "globalMute.notification.temporary" and the reason "Insults in the chat." gives a text
      // that contains both. Every other return type falls back to Mockito's defaults.
      I18n i18n = mock(I18n.class, invocation -> invocation.getMethod().getReturnType() == String.class
          ? Arrays.toString(invocation.getArguments()) : Mockito.RETURNS_DEFAULTS.answer(invocation));
      NotificationService notifications = mock(NotificationService.class);
      EventBus eventBus = new EventBus();
      GlobalMuteNotificationService service = new GlobalMuteNotificationService(StandInClients.api(standIn, 6, "frank"),
          userService, notifications, mock(TimeService.class), i18n, eventBus);
      // Called by hand because no Spring context runs it. It comes before the post, so whatever it
      // sets up is in place when the event arrives.
      service.afterPropertiesSet();

      eventBus.post(new LoginSuccessEvent());

      ArgumentCaptor<ImmediateNotification> shown = ArgumentCaptor.forClass(ImmediateNotification.class);
      // The notification arrives after the event has been handled, so verify waits up to ten
      // seconds instead of checking at once.
      verify(notifications, timeout(10_000)).addNotification(shown.capture());
      assertThat(shown.getValue().getText()).contains("globalMute.notification.temporary", "Insults in the chat.");
      assertThat(service.isGloballyMuted()).isTrue();
    }
  }
}
