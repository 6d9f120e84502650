/*
 * Links chat users to online lobby players and derives each user's display state from its player.
 * The event bus drives the class. A newly created chat user is indexed by its lower-cased name and
 * paired with the online player of that name, if there is one. Player online and offline events
 * re-pair every chat user of that name across all channels, and staff-list changes refresh badges.
 * Pairing moves one invalidation listener onto the player's relevant properties. When any of them
 * changes, the flag, country name, avatar, clan tag, map image, badges and category are recomputed
 * on the JavaFX thread, and an event is posted when the category changes.
 */
package com.alnofen.client.chat;

import com.alnofen.client.avatar.AvatarService;
import com.alnofen.client.chat.event.ChatUserCategoryChangeEvent;
import com.alnofen.client.chat.event.PublicChatStaffListChangedEvent;
import com.alnofen.client.domain.GameBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.map.MapService;
import com.alnofen.client.player.CountryFlagService;
import com.alnofen.client.player.PlayerOfflineEvent;
import com.alnofen.client.player.PlayerOnlineEvent;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.player.SocialStatus;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.InvalidationListener;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

/**
 * Attaches the lobby's players to chat users and keeps their display properties (category, flag,
 * avatar, clan, badges, game images) in step with the player.
 */
@Service
@RequiredArgsConstructor
public class ChatUserService implements InitializingBean {

    private final PlayerService playerService;
    private final ChatPublicStaffService chatPublicStaffService;
    private final AvatarService avatarService;
    private final CountryFlagService countryFlagService;
    private final MapService mapService;
    private final I18n i18n;
    private final EventBus eventBus;

    /** Lower-case user name -> every chat user of that name (one a channel). */
    private final Map<String, List<ChatChannelUser>> usersByName = new ConcurrentHashMap<>();
    /**
     * The listener each user currently has on its player, so that re-pairing can take it off the
     * old player before adding a new one to the new player.
     */
    private final Map<ChatChannelUser, InvalidationListener> playerListeners = new ConcurrentHashMap<>();

    @Override
    public void afterPropertiesSet() {
        // Registering with the bus is what makes the @Subscribe handlers receive events.
        eventBus.register(this);
    }

    @Subscribe
    public void onChatUserCreated(ChatUserCreatedEvent event) {
        ChatChannelUser user = event.getChatChannelUser();
        // The user is indexed before the player lookup, so later online and offline events for
        // this name reach it. The list is copy-on-write because handlers iterate it while other
        // handlers add to it.
        usersByName.computeIfAbsent(key(user.getUsername()), k -> new CopyOnWriteArrayList<>()).add(user);
        PlayerBean player = playerService.getPlayerByNameIfOnline(user.getUsername()).orElse(null);
        // Pairing runs on the JavaFX thread because it writes properties the UI observes. player
        // is null when no player of that name is online.
        JavaFxUtil.runLater(() -> associatePlayerToChatUser(user, player));
    }

    @Subscribe
    public void onPlayerOnline(PlayerOnlineEvent event) {
        PlayerBean player = event.getPlayer();
        // Names match ignoring case: 'Alice' coming online reaches users created as 'alice' in
        // every channel.
        usersByName.getOrDefault(key(player.getUsername()), List.of())
                .forEach(user -> JavaFxUtil.runLater(() -> associatePlayerToChatUser(user, player)));
    }

    @Subscribe
    public void onPlayerOffline(PlayerOfflineEvent event) {
        // Going offline detaches the player, which turns the category into MODERATOR for channel
        // operators and CHAT_ONLY for everyone else.
        usersByName.getOrDefault(key(event.getPlayer().getUsername()), List.of())
                .forEach(user -> JavaFxUtil.runLater(() -> associatePlayerToChatUser(user, null)));
    }

    @Subscribe
    public void onPublicChatStaffListChanged(PublicChatStaffListChangedEvent event) {
        // Staff membership is checked by name, so every known user is rechecked, each in its own
        // queued task.
        usersByName.values().forEach(users -> users.forEach(user -> JavaFxUtil.runLater(() -> updateBadges(user))));
    }

    /**
     * Binds the user to the player (or detaches it with null) and fills the user's properties from it.
     */
    public void associatePlayerToChatUser(ChatChannelUser user, PlayerBean player) {
        // The stored listener is the one attached to the player the user holds now, so it is
        // removed from that old player before the user is pointed elsewhere.
        InvalidationListener previous = playerListeners.remove(user);
        user.getPlayer().ifPresent(old -> {
            if (previous != null) {
                old.socialStatusProperty().removeListener(previous);
                old.gameProperty().removeListener(previous);
                old.avatarProperty().removeListener(previous);
                old.countryProperty().removeListener(previous);
                old.clanProperty().removeListener(previous);
                old.activeBoostySubscriptionProperty().removeListener(previous);
            }
        });
        // Set before listening and recomputing, so updateFromPlayer reads the new player.
        user.setPlayer(player);
        if (player != null) {
            // A fresh listener for each pairing. When it runs it reads the user's current player,
            // not the player captured here.
            InvalidationListener listener = observable -> JavaFxUtil.runLater(() -> updateFromPlayer(user));
            player.socialStatusProperty().addListener(listener);
            player.gameProperty().addListener(listener);
            player.avatarProperty().addListener(listener);
            player.countryProperty().addListener(listener);
            player.clanProperty().addListener(listener);
            player.activeBoostySubscriptionProperty().addListener(listener);
            playerListeners.put(user, listener);
        }
        // Runs in both branches, so detaching also clears the player-derived fields.
        updateFromPlayer(user);
    }

    /**
     * The preview of the map of the game the user's player is in, or none.
     */
    public void populateGameImages(ChatChannelUser user) {
        // No player, no game, or a game without a map folder all clear the image.
        GameBean game = user.getPlayer().map(PlayerBean::getGame).orElse(null);
        if (game == null || game.getMapFolderName() == null) {
            user.setMapImage(null);
            return;
        }
        // The small preview is for the row; the item controller loads the large one on hover.
        user.setMapImage(mapService.loadPreview(game.getMapFolderName(), MapService.PreviewSize.SMALL));
    }

    private void updateFromPlayer(ChatChannelUser user) {
        PlayerBean player = user.getPlayer().orElse(null);
        if (player == null) {
            // Without a player every player-derived field is cleared, so a user who goes offline
            // shows no old flag or avatar.
            user.setCountryFlag(null);
            user.setCountryName(null);
            user.setAvatar(null);
            user.setClanTag(null);
            user.setMapImage(null);
        } else {
            String country = player.getCountry();
            user.setCountryFlag(countryFlagService.loadCountryFlag(country).orElse(null));
            // A null country leaves the country name null instead of requesting a translation.
            user.setCountryName(country == null ? null : i18n.getCountryNameLocalized(country));
            user.setAvatar(player.getAvatar() == null ? null : avatarService.loadAvatar(player.getAvatar()));
            // A blank clan counts as none, so both '' and '  ' clear the tag.
            user.setClanTag(player.getClan() == null || player.getClan().isBlank() ? null : player.getClan());
            populateGameImages(user);
        }
        // Badges and category are computed for users without a player too, since staff badges
        // depend only on the name.
        updateBadges(user);
        updateCategory(user);
    }

    private void updateBadges(ChatChannelUser user) {
        String name = user.getUsername();
        // Administrator takes precedence over moderator-group membership when both apply.
        user.setStaffBadge(chatPublicStaffService.isChatAdministrator(name) ? ChatStaffBadge.ADMINISTRATOR
                : chatPublicStaffService.isChatModeratorGroupMember(name) ? ChatStaffBadge.MODERATOR
                : ChatStaffBadge.NONE);
        user.setYoutubePromotionMember(chatPublicStaffService.isYoutubePromotionMember(name));
        user.setBalanceCouncilMember(chatPublicStaffService.isBalanceCouncilMember(name));
        // True if the staff list names the user or the player has an active subscription; without
        // a player only the list counts.
        user.setBoostyMember(chatPublicStaffService.isBoostyMember(name)
                || user.getPlayer().map(PlayerBean::hasActiveBoostySubscription).orElse(false));
    }

    private void updateCategory(ChatChannelUser user) {
        ChatUserCategory category = categoryOf(user);
        // The event is posted only on an actual change, so repeated updates with the same outcome
        // post nothing.
        if (category != user.getCategory()) {
            user.setCategory(category);
            eventBus.post(new ChatUserCategoryChangeEvent(user));
        }
    }

    /**
     * Priority order: SELF and FOE come from the social status and beat the channel moderator
     * flag, and moderator beats FRIEND. Example: a friend who is a channel operator lands in
     * MODERATOR, while a foe who is an operator stays FOE. A user with a player but no special
     * status is OTHER.
     */
    static ChatUserCategory categoryOf(ChatChannelUser user) {
        SocialStatus status = user.getPlayer().map(PlayerBean::getSocialStatus).orElse(null);
        if (status == SocialStatus.SELF) {
            return ChatUserCategory.SELF;
        }
        if (status == SocialStatus.FOE) {
            return ChatUserCategory.FOE;
        }
        if (user.isModerator()) {
            return ChatUserCategory.MODERATOR;
        }
        if (status == SocialStatus.FRIEND) {
            return ChatUserCategory.FRIEND;
        }
        return user.getPlayer().isPresent() ? ChatUserCategory.OTHER : ChatUserCategory.CHAT_ONLY;
    }

    private static String key(String username) {
        // Uses the root locale, so the key does not change with the system language.
        return username.toLowerCase(Locale.ROOT);
    }
}
