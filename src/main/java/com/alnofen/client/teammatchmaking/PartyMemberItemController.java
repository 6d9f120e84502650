/*
 * Fills a member card from a PartyMember and works out from the party's owner and the current
 * player whether the crown and the kick button appear. Kicking and the context menu act on the
 * stored member; the card itself is rebuilt from fresh party data, never updated.
 */
package com.alnofen.client.teammatchmaking;

import com.alnofen.client.avatar.AvatarService;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.player.CountryFlagService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.commons.lobby.Faction;

import java.util.Objects;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** A member card of the party panel; the party owner may kick the other members. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class PartyMemberItemController implements Controller<AnchorPane> {

  private final TeamMatchmakingService teamMatchmakingService;
  private final PlayerService playerService;
  private final AvatarService avatarService;
  private final CountryFlagService countryFlagService;
  private final com.alnofen.client.fx.contextmenu.ContextMenuBuilder contextMenuBuilder;

  public AnchorPane playerItemRoot;
  public HBox playerCard;
  public ImageView leagueImageView;
  public Label clanLabel;
  public Label usernameLabel;
  public ImageView avatarImageView;
  public ImageView playerStatusImageView;
  public Label uefLabel;
  public Label cybranLabel;
  public Label aeonLabel;
  public Label seraphimLabel;
  public Label leagueLabel;
  public Label gameCountLabel;
  public ImageView countryImageView;
  public Button kickPlayerButton;
  public Label crownLabel;

  private PartyMember member;

  /**
   * Call once after the view is loaded; the kick and menu handlers do nothing before then.
   */
  public void setMember(PartyMember member) {
    this.member = member;
    PlayerBean player = member.player();
    usernameLabel.setText(player.getUsername());
    // A blank clan shows nothing, and "ABC" shows as "[ABC]".
    clanLabel.setText(player.getClan() == null || player.getClan().isBlank() ? "" : "[" + player.getClan() + "]");
    if (player.getCountry() != null) {
      countryFlagService.loadCountryFlag(player.getCountry()).ifPresent(countryImageView::setImage);
    }
    if (player.getAvatar() != null) {
      avatarImageView.setImage(avatarService.loadAvatar(player.getAvatar()));
    }
    // A faction missing from the member's list disables its label, so an empty list disables all
    // four.
    uefLabel.setDisable(!member.factions().contains(Faction.UEF));
    cybranLabel.setDisable(!member.factions().contains(Faction.CYBRAN));
    aeonLabel.setDisable(!member.factions().contains(Faction.AEON));
    seraphimLabel.setDisable(!member.factions().contains(Faction.SERAPHIM));

    PlayerBean owner = teamMatchmakingService.getParty().getOwner();
    PlayerBean currentPlayer = playerService.getCurrentPlayer();
    // Players are compared with Objects.equals, so a null owner matches no member.
    boolean isOwner = Objects.equals(owner, player);
    crownLabel.setVisible(isOwner);
    // Only the party owner sees a kick button, and never on the owner's own card.
    boolean canKick = currentPlayer != null && Objects.equals(owner, currentPlayer) && !isOwner;
    kickPlayerButton.setVisible(canKick);
    // Unmanaged as well as hidden, so the card keeps no empty space for it.
    kickPlayerButton.setManaged(canKick);
  }

  public void onKickPlayerButtonClicked() {
    if (member != null) {
      // Only sends the request; the card changes only with the next party update.
      teamMatchmakingService.kickPlayerFromParty(member.player());
    }
  }

  public void onContextMenuRequested(ContextMenuEvent event) {
    if (member == null) {
      return;
    }
    // The menu opens at the pointer's screen position over the card's window, so the card must be
    // in a scene.
    contextMenuBuilder.newBuilder()
        .addItem(com.alnofen.client.fx.contextmenu.ShowPlayerInfoMenuItem.class, member.player())
        .addItem(com.alnofen.client.fx.contextmenu.SendPrivateMessageMenuItem.class, member.player().getUsername())
        .addItem(com.alnofen.client.fx.contextmenu.CopyUsernameMenuItem.class, member.player().getUsername())
        .build()
        .show(playerItemRoot.getScene().getWindow(), event.getScreenX(), event.getScreenY());
  }

  @Override
  public AnchorPane getRoot() {
    return playerItemRoot;
  }
}
