/*
 * Builds the right-click menu for a chat user. Each call creates a fresh menu through the context
 * menu builder, adding items in a fixed order with separators between groups. Most items receive
 * the user's player, a few receive only the username, and the broadcast item receives nothing. The
 * private-message item is configured with whether it opens a native conversation. The last entry
 * is an avatar-picker item loaded from FXML on every call.
 */
package com.alnofen.client.chat;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.contextmenu.AbstractCustomMenuItemController;
import com.alnofen.client.fx.contextmenu.AddFoeMenuItem;
import com.alnofen.client.fx.contextmenu.AddFriendMenuItem;
import com.alnofen.client.fx.contextmenu.AddMuteMenuItem;
import com.alnofen.client.fx.contextmenu.BroadcastMessageMenuItem;
import com.alnofen.client.fx.contextmenu.ContextMenuBuilder;
import com.alnofen.client.fx.contextmenu.CopyUsernameMenuItem;
import com.alnofen.client.fx.contextmenu.EditPlayerNoteMenuItem;
import com.alnofen.client.fx.contextmenu.GrantBoostyMenuItem;
import com.alnofen.client.fx.contextmenu.InvitePlayerMenuItem;
import com.alnofen.client.fx.contextmenu.JoinGameMenuItem;
import com.alnofen.client.fx.contextmenu.KickGameMenuItem;
import com.alnofen.client.fx.contextmenu.KickLobbyMenuItem;
import com.alnofen.client.fx.contextmenu.RemoveFoeMenuItem;
import com.alnofen.client.fx.contextmenu.RemoveFriendMenuItem;
import com.alnofen.client.fx.contextmenu.RemoveMuteMenuItem;
import com.alnofen.client.fx.contextmenu.RemovePlayerNoteMenuItem;
import com.alnofen.client.fx.contextmenu.ReportPlayerMenuItem;
import com.alnofen.client.fx.contextmenu.RequestDiagnosticsMenuItem;
import com.alnofen.client.fx.contextmenu.SendPrivateMessageMenuItem;
import com.alnofen.client.fx.contextmenu.ShowPlayerInfoMenuItem;
import com.alnofen.client.fx.contextmenu.ViewReplaysMenuItem;
import com.alnofen.client.fx.contextmenu.WatchGameMenuItem;
import com.alnofen.client.theme.UiService;

import javafx.scene.control.ContextMenu;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The player menu of a chat user (user list, message rows, native chat).
 */
@Component
@RequiredArgsConstructor
public class PlayerContextMenuFactory {

    private final ContextMenuBuilder contextMenuBuilder;
    /**
     * Used only to load the avatar-picker FXML, which happens anew for each menu created.
     */
    private final UiService uiService;

    /**
     * @param nativeConversation whether "private message" opens a native-chat conversation, which
     *                           any player can receive, rather than an IRC one
     */
    public ContextMenu create(ChatChannelUser chatUser, boolean nativeConversation) {
        // A chat user without a linked player yields null here, and every player-based item below
        // receives that null.
        PlayerBean player = chatUser.getPlayer().orElse(null);
        // The username is available even when there is no player, so the message and copy items
        // always get a value.
        String username = chatUser.getUsername();
        // The call order here is the order of entries in the menu. Separators split it into
        // groups: info and messaging, social actions, foes, reporting, game actions, then
        // moderation and avatar.
        return contextMenuBuilder.newBuilder()
                .addItem(ShowPlayerInfoMenuItem.class, player)
                .addItem(GrantBoostyMenuItem.class, player)
                .addItem(RequestDiagnosticsMenuItem.class, player)
                .addConfiguredItem(SendPrivateMessageMenuItem.class, username,
                        item -> item.setNativeConversation(nativeConversation))
                .addItem(CopyUsernameMenuItem.class, username)
                .addSeparator()
                .addItem(InvitePlayerMenuItem.class, player)
                .addItem(AddFriendMenuItem.class, player)
                .addItem(RemoveFriendMenuItem.class, player)
                .addItem(EditPlayerNoteMenuItem.class, player)
                .addItem(RemovePlayerNoteMenuItem.class, player)
                .addItem(AddMuteMenuItem.class, player)
                .addItem(RemoveMuteMenuItem.class, player)
                .addSeparator()
                .addItem(AddFoeMenuItem.class, player)
                .addItem(RemoveFoeMenuItem.class, player)
                .addSeparator()
                .addItem(ReportPlayerMenuItem.class, player)
                .addSeparator()
                .addItem(JoinGameMenuItem.class, player)
                .addItem(WatchGameMenuItem.class, player)
                .addItem(ViewReplaysMenuItem.class, player)
                .addSeparator()
                .addItem(KickGameMenuItem.class, player)
                .addItem(KickLobbyMenuItem.class, player)
                .addItem(BroadcastMessageMenuItem.class)
                .addCustomItem((AbstractCustomMenuItemController<PlayerBean>)
                        uiService.loadFxml("theme/chat/avatar_picker_menu_item.fxml"), player)
                .build();
    }
}
