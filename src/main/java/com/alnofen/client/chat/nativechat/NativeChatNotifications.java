/*
 * Mirrors the chat unread count on the application badge and the sidebar attention marker, and
 * turns incoming notifications into a sidebar mark, a sound and an optional popup. State belongs
 * to one session. beginSession with a different session, clearSession for the current one, and
 * clear all reset both the count and the set of seen event IDs.
 */
package com.alnofen.client.chat.nativechat;

import com.alnofen.client.audio.AudioService;
import com.alnofen.client.chat.event.ChatSidebarAttentionEvent;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.notification.TransientNotification;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.player.SocialStatus;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.ui.tray.event.UpdateApplicationBadgeEvent;
import com.alnofen.client.user.UserService;
import com.google.common.eventbus.EventBus;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.LinkedHashSet;

import javafx.scene.image.Image;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/** Turns native chat notifications into badge updates, sounds and popups. */
@Component
public final class NativeChatNotifications {

    private final NotificationService notifications;
    private final PreferencesService preferences;
    private final AudioService audio;
    private final EventBus eventBus;
    private final PlayerService players;

    /**
     * Must equal the amount last added to the badge, since the badge only receives deltas.
     */
    private int unread;
    private UserService.AuthenticatedSession session;
    private final LinkedHashSet<String> seen = new LinkedHashSet<>();

    public NativeChatNotifications(NotificationService notifications, PreferencesService preferences,
                                   @Lazy AudioService audio, EventBus eventBus, PlayerService players) {
        this.notifications = notifications;
        this.preferences = preferences;
        this.audio = audio;
        this.eventBus = eventBus;
        this.players = players;
    }

    /** Starts tracking the given session, clearing the state of any other session. */
    public void beginSession(UserService.AuthenticatedSession current) {
        if (current == null) {
            throw new IllegalArgumentException();
        }
        if (!current.equals(session)) {
            clear();
        }
        session = current;
    }

    public void clearSession(UserService.AuthenticatedSession expected) {
        // Clears only when the ending session is still the current one, so a late call for an
        // older session leaves a newer session intact.
        if (expected != null && expected.equals(session)) {
            clear();
        }
    }

    public void clear() {
        session = null;
        seen.clear();
        boolean hadUnread = unread > 0;
        updateUnread(0);
        if (!hadUnread) {
            // updateUnread only resets the attention marker when the count actually changed.
            eventBus.post(new ChatSidebarAttentionEvent(false));
        }
    }

    public void updateUnread(int requested) {
        if (requested < 0 || requested > 99_999) {
            throw new IllegalArgumentException();
        }
        if (requested == unread) {
            return;
        }
        eventBus.post(UpdateApplicationBadgeEvent.ofDelta(requested - unread));
        // Example: going from 3 to 5 posts +2 and true; 5 to 2 posts only -3; 2 to 0 posts -2 and
        // false.
        if (requested > unread || requested == 0) {
            eventBus.post(new ChatSidebarAttentionEvent(requested > 0));
        }
        unread = requested;
    }

    public void handle(NativeChatAuthProtocol.ChatNotification request, Runnable openRoom) {
        // The ID is recorded even if the sender is filtered below, so repeats of a dropped
        // notification stay dropped.
        if (!seen.add(request.eventId())) {
            return;
        }
        // Insertion order evicts the oldest ID, keeping at most 512 entries; an evicted ID would
        // be accepted again.
        if (seen.size() > 512) {
            seen.remove(seen.iterator().next());
        }
        if (request.senderId() > 0) {
            var sender = players.getPlayerByIdIfKnown(request.senderId());
            // && binds tighter than ||, so a locally muted sender is always dropped, while a foe
            // is dropped only when hiding foe messages is on. Unknown senders pass.
            if (sender.filter(player -> players.isMutedLocally(player.getUsername())
                    || player.getSocialStatus() == SocialStatus.FOE
                    && preferences.getPreferences().getChat().getHideFoeMessages()).isPresent()) {
                return;
            }
        }
        // Every delivered notification marks the sidebar; sounds and popups are only for
        // direct messages and mentions.
        eventBus.post(new ChatSidebarAttentionEvent());
        if (request.kind().equals("message")) {
            return;
        }
        // Any kind other than message or direct gets the mention sound.
        if (request.kind().equals("direct")) {
            audio.playPrivateMessageSound();
        } else {
            audio.playChatMentionSound();
        }
        // The sounds have already played, so turning popups off silences only the popup.
        if (!preferences.getPreferences().getNotification().isPrivateMessageToastEnabled()) {
            return;
        }
        Image avatar = null;
        if (!request.avatar().isEmpty()) {
            try {
                var image = new Image(new ByteArrayInputStream(
                    Base64.getDecoder().decode(request.avatar())));
                if (!image.isError()) {
                    avatar = image;
                }
            }
            catch (IllegalArgumentException ignored) {
                // Invalid avatar data; the popup is shown without an avatar.
            }
        }
        notifications.addNotification(new TransientNotification(
            request.title(), request.body(), avatar, event -> openRoom.run()));
    }
}
