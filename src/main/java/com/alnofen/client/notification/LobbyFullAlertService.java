/*
 * Handles each GameFullEvent from the shared EventBus by playing a sound and building a
 * notification whose click brings the main window forward. It tries the desktop alert first, and
 * hands the notification to NotificationService only when that alert reports it was not shown.
 */
package com.alnofen.client.notification;

import com.alnofen.client.fa.relay.event.GameFullEvent;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.ui.StageHolder;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * Alerts the user when the game or lobby they are in fills up: a sound, and a card on top of all
 * windows; where the desktop cannot show that card, a toast in the client.
 */
@Component
@RequiredArgsConstructor
public class LobbyFullAlertService implements InitializingBean {

  private final EventBus eventBus;
  private final I18n i18n;
  private final UiService uiService;
  private final NotificationService notificationService;
  private final LobbyFullSound lobbyFullSound;
  private final PreferencesService preferencesService;

  @Override
  public void afterPropertiesSet() {
    // Registration happens once Spring has set all dependencies; until then no GameFullEvent
    // reaches onGameFull.
    eventBus.register(this);
  }

  @Subscribe
  public void onGameFull(GameFullEvent event) {
    lobbyFullSound.play();
    LobbyFullNotification notification = new LobbyFullNotification(i18n.get("lobby.full.title"),
        i18n.get("lobby.full.text", event.title()), actionEvent -> JavaFxUtil.runLater(() -> {
          if (StageHolder.getStage() != null) {
            StageHolder.getStage().toFront();
          }
        }));
    LobbyFullDesktopAlert.show(notification, preferencesService.getPreferences().getNotification().getToastPosition(), uiService)
        .whenComplete((shown, error) -> {
          // Anything but TRUE counts as not shown, including null or a failed future, so the user
          // still gets the in-client notification.
          if (!Boolean.TRUE.equals(shown)) {
            notificationService.addNotification(notification);
          }
        });
  }
}
