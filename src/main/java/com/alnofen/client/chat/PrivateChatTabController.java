/*
 * Drives a private conversation tab on top of the shared chat tab behaviour. Whenever the channel
 * is set, it looks up the player named by the channel among online players. If found, it shows the
 * detail pane with that player's info and, when there is one, their avatar image as the tab
 * graphic. Otherwise the default icon stays and the pane is hidden.
 */
package com.alnofen.client.chat;

import com.alnofen.client.avatar.AvatarService;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.player.PrivatePlayerInfoController;
import com.alnofen.client.theme.UiService;

import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * A private conversation; the side pane shows the other player's info while the lobby knows them.
 */
@Component
@Scope(SCOPE_PROTOTYPE)
public class PrivateChatTabController extends AbstractChatTabController {

    private final PlayerService playerService;
    private final AvatarService avatarService;

    public Tab privateChatTabRoot;
    public ScrollPane gameDetailScrollPane;
    public PrivatePlayerInfoController privatePlayerInfoController;
    public Pane tabGraphicPane;
    public Region defaultIconImageView;
    public ImageView avatarImageView;

    public PrivateChatTabController(ChatService chatService, UiService uiService,
                                    NotificationService notificationService, PlayerService playerService,
                                    AvatarService avatarService) {
        super(chatService, uiService, notificationService);
        this.playerService = playerService;
        this.avatarService = avatarService;
    }

    @Override
    public void initialize() {
        // Binding managed to visible makes the hidden detail pane take no layout space instead of
        // leaving a blank gap.
        gameDetailScrollPane.managedProperty().bind(gameDetailScrollPane.visibleProperty());
        // Hidden until setChatChannel finds an online player for the channel.
        gameDetailScrollPane.setVisible(false);
    }

    @Override
    public void setChatChannel(ChatChannel chatChannel) {
        super.setChatChannel(chatChannel);
        // The channel name is used as the other player's name. An offline or unknown name gives
        // null.
        PlayerBean player = playerService.getPlayerByNameIfOnline(chatChannel.getName()).orElse(null);
        gameDetailScrollPane.setVisible(player != null);
        // The avatar image and the default icon are toggled as a pair, so exactly one of them is
        // visible.
        boolean hasAvatar = player != null && player.getAvatar() != null;
        avatarImageView.setVisible(hasAvatar);
        defaultIconImageView.setVisible(!hasAvatar);
        if (player != null) {
            // The chat user is fetched or created under the player's username and this channel's
            // name before being handed to the info pane.
            ChatChannelUser chatUser = chatService.getOrCreateChatUser(player.getUsername(), chatChannel.getName(), false);
            privatePlayerInfoController.setChatUser(chatUser);
            if (hasAvatar) {
                avatarImageView.setImage(avatarService.loadAvatar(player.getAvatar()));
            }
        }
    }

    @Override
    public Tab getRoot() {
        return privateChatTabRoot;
    }
}
