/*
 * Registers itself on the event bus once Spring has set its fields, then handles
 * PlayerOnlineEvent. For a friend, it checks the toast setting and the sound setting separately.
 */
package com.alnofen.client.player;

import com.alnofen.client.audio.AudioService;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.notification.TransientNotification;
import com.alnofen.client.preferences.NotificationPrefs;
import com.alnofen.client.preferences.PreferencesService;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * Tells of a friend coming online with a toast and a sound, as the notification settings' friend
 * switches ask.
 */
@Component
@RequiredArgsConstructor
public class FriendOnlineNotifier implements InitializingBean {

  private final EventBus eventBus;
  private final PreferencesService preferencesService;
  private final NotificationService notificationService;
  private final AudioService audioService;
  private final I18n i18n;

  @Override
  public void afterPropertiesSet() {
    // Without this registration, onPlayerOnline never receives events.
    eventBus.register(this);
  }

  @Subscribe
  public void onPlayerOnline(PlayerOnlineEvent event) {
    PlayerBean player = event.getPlayer();
    // The status is read when the event arrives; PlayerService sets it before it posts the event,
    // so a friend is already marked FRIEND here.
    if (player.getSocialStatus() != SocialStatus.FRIEND) {
      return;
    }
    NotificationPrefs prefs = preferencesService.getPreferences().getNotification();
    // The toast and the sound each follow their own switch, so a friend can get both, one or
    // neither.
    if (prefs.isFriendOnlineToastEnabled()) {
      // The username is passed as the argument to both the title message and the text message.
      notificationService.addNotification(new TransientNotification(
          i18n.get("friend.nowOnline.title", player.getUsername()), i18n.get("friend.nowOnline.text", player.getUsername())));
    }
    if (prefs.isFriendOnlineSoundEnabled()) {
      audioService.playFriendOnlineSound();
    }
  }
}
