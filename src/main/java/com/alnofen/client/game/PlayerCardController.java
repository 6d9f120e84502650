/*
 * Shows one player inside a team card. setPlayer stores the player and writes the name, with the
 * rating in brackets when one is given. It loads the flag and avatar when the player has them, and
 * shows or hides the friend, foe, mute and note marks. openContextMenu builds the player's menu
 * from the stored player, so it does nothing until setPlayer has been called.
 */
package com.alnofen.client.game;

import com.alnofen.client.avatar.AvatarService;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.contextmenu.AddFriendMenuItem;
import com.alnofen.client.fx.contextmenu.ContextMenuBuilder;
import com.alnofen.client.fx.contextmenu.CopyUsernameMenuItem;
import com.alnofen.client.fx.contextmenu.SendPrivateMessageMenuItem;
import com.alnofen.client.fx.contextmenu.ShowPlayerInfoMenuItem;
import com.alnofen.client.fx.contextmenu.ViewReplaysMenuItem;
import com.alnofen.client.player.CountryFlagService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.player.SocialStatus;

import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** A player of a team card: avatar, flag, name with rating, and the social marks. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class PlayerCardController implements Controller<HBox> {

  private final AvatarService avatarService;
  private final CountryFlagService countryFlagService;
  private final PlayerService playerService;
  private final ContextMenuBuilder contextMenuBuilder;

  public HBox root;
  public StackPane avatarStackPane;
  public ImageView avatarImageView;
  public StackPane factionSlot;
  public Region factionIcon;
  public ImageView factionImage;
  public ImageView countryImageView;
  public Label playerInfo;
  public Label noteIcon;
  public ImageView youtubePromotionBadgeImageView;
  public ImageView balanceCouncilBadgeImageView;
  public ImageView boostyBadgeImageView;
  public ImageView staffBadgeImageView;
  public Label foeIconText;
  public Label friendIconText;
  public Label muteIconText;
  public HBox nameWithBadgesBox;

  private PlayerBean player;

  public void setPlayer(PlayerBean player, Integer rating) {
    this.player = player;
    // A null rating shows the bare name. Otherwise username "x" with rating 1500 reads "x (1500)".
    playerInfo.setText(rating == null ? player.getUsername() : player.getUsername() + " (" + rating + ")");
    // Images are set only when available. Otherwise the views keep whatever they had.
    if (player.getCountry() != null) {
      // An empty result from the flag service leaves the flag unset.
      countryFlagService.loadCountryFlag(player.getCountry()).ifPresent(countryImageView::setImage);
    }
    if (player.getAvatar() != null) {
      avatarImageView.setImage(avatarService.loadAvatar(player.getAvatar()));
    }
    SocialStatus socialStatus = player.getSocialStatus();
    show(friendIconText, socialStatus == SocialStatus.FRIEND);
    show(foeIconText, socialStatus == SocialStatus.FOE);
    // Mute is a local setting looked up by username, not part of the social status.
    show(muteIconText, playerService.isMutedLocally(player.getUsername()));
    // A note made only of whitespace hides the mark.
    show(noteIcon, player.getNote() != null && !player.getNote().isBlank());
  }

  /**
   * Skips labels that were not injected. Hidden labels are also unmanaged, so they leave no gap in
   * the row.
   */
  private static void show(Label label, boolean visible) {
    if (label != null) {
      label.setVisible(visible);
      label.setManaged(visible);
    }
  }

  public void openContextMenu(MouseEvent event) {
    // Right clicks before setPlayer are ignored.
    if (player == null) {
      return;
    }
    // Each item is given either the player or just the username. The menu opens at the pointer
    // over the card's window.
    contextMenuBuilder.newBuilder()
        .addItem(ShowPlayerInfoMenuItem.class, player)
        .addItem(SendPrivateMessageMenuItem.class, player.getUsername())
        .addItem(CopyUsernameMenuItem.class, player.getUsername())
        .addSeparator()
        .addItem(AddFriendMenuItem.class, player)
        .addItem(ViewReplaysMenuItem.class, player)
        .build()
        .show(root.getScene().getWindow(), event.getScreenX(), event.getScreenY());
  }

  @Override
  public HBox getRoot() {
    return root;
  }
}
