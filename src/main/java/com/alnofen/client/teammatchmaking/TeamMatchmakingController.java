/*
 * Builds the matchmaking view. initialize restores the faction buttons from preferences, fills the
 * own player card and renders the party and queue cards, then renders again whenever the service's
 * party or queue list changes. Child cards are loaded as new controllers through UiService on
 * every render. Faction choices go back into preferences, where TeamMatchmakingService reads them
 * when a search starts.
 */
package com.alnofen.client.teammatchmaking;

import com.alnofen.client.avatar.AvatarService;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.player.CountryFlagService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.theme.UiService;
import com.alnofen.commons.lobby.Faction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** The matchmaking view: the own card with the chosen factions, the party and the queues. */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class TeamMatchmakingController extends AbstractViewController<StackPane> {

  private final TeamMatchmakingService teamMatchmakingService;
  private final PlayerService playerService;
  private final PreferencesService preferencesService;
  private final UiService uiService;
  private final I18n i18n;
  private final AvatarService avatarService;
  private final CountryFlagService countryFlagService;

  public StackPane teamMatchmakingRoot;
  public GridPane contentPane;
  public ScrollPane scrollPane;
  public VBox preparationArea;
  public Label matchmakerHeadingLabel;
  public HBox playerCard;
  public ImageView leagueImageView;
  public Label clanLabel;
  public Label usernameLabel;
  public ImageView avatarImageView;
  public Label leagueLabel;
  public Label gameCountLabel;
  public ImageView countryImageView;
  public ToggleButton uefButton;
  public ToggleButton cybranButton;
  public ToggleButton aeonButton;
  public ToggleButton seraphimButton;
  public Label crownLabel;
  public Label partyHeadingLabel;
  public Button invitePlayerButton;
  public Button leavePartyButton;
  public Label refreshingLabel;
  public GridPane partyMemberPane;
  public Label queueHeadingLabel;
  public FlowPane queuePane;
  public TabPane chatTabPane;
  public ColumnConstraints column2;
  public RowConstraints row2;

  private Map<ToggleButton, Faction> factionButtons;

  @Override
  public void initialize() {
    // Links each toggle to its faction; the same map drives both restoring and saving.
    factionButtons = Map.of(uefButton, Faction.UEF, cybranButton, Faction.CYBRAN, aeonButton, Faction.AEON,
        seraphimButton, Faction.SERAPHIM);
    List<Faction> factions = preferencesService.getPreferences().getMatchmaker().getFactions();
    // A faction in the stored list selects its button, and the other buttons are cleared.
    factionButtons.forEach((button, faction) -> button.setSelected(factions.contains(faction)));
    refreshingLabel.setVisible(false);

    PlayerBean player = playerService.getCurrentPlayer();
    if (player != null) {
      usernameLabel.setText(player.getUsername());
      clanLabel.setText(player.getClan() == null ? "" : "[" + player.getClan() + "]");
      if (player.getAvatar() != null) {
        avatarImageView.setImage(avatarService.loadAvatar(player.getAvatar()));
      }
      if (player.getCountry() != null) {
        countryFlagService.loadCountryFlag(player.getCountry()).ifPresent(countryImageView::setImage);
      }
    }
    // Renders now and on each change, through runLater. The member list and the owner trigger the
    // same full render.
    JavaFxUtil.addAndTriggerListener(teamMatchmakingService.getParty().getMembers(), observable -> JavaFxUtil.runLater(this::renderParty));
    JavaFxUtil.addAndTriggerListener(teamMatchmakingService.getParty().ownerProperty(), observable -> JavaFxUtil.runLater(this::renderParty));
    JavaFxUtil.addAndTriggerListener(teamMatchmakingService.getQueues(), observable -> JavaFxUtil.runLater(this::renderQueues));
  }

  private void renderParty() {
    PlayerBean owner = teamMatchmakingService.getParty().getOwner();
    // Worked cases: with no owner, both buttons are disabled. A solo owner can invite but cannot
    // leave and has no crown. An owner with others gets the crown and can leave. A plain member
    // can leave but cannot invite.
    boolean isOwner = owner != null && Objects.equals(owner, playerService.getCurrentPlayer());
    crownLabel.setVisible(isOwner && teamMatchmakingService.getParty().getMembers().size() > 1);
    invitePlayerButton.setDisable(!isOwner);
    leavePartyButton.setDisable(owner == null || (isOwner && teamMatchmakingService.getParty().getMembers().size() <= 1));
    // Every change rebuilds all member cards from scratch.
    partyMemberPane.getChildren().clear();
    int index = 0;
    for (PartyMember member : teamMatchmakingService.getParty().getMembers()) {
      // The own player is skipped, because the top player card already shows them.
      if (Objects.equals(member.player(), playerService.getCurrentPlayer())) {
        continue;
      }
      PartyMemberItemController controller = uiService.loadFxml("theme/play/teammatchmaking/matchmaking_member_card.fxml");
      controller.setMember(member);
      // Two columns: cards 0, 1 and 2 go to (0,0), (1,0) and (0,1). The index counts only placed
      // cards, so skipping the own player leaves no gap.
      partyMemberPane.add(controller.getRoot(), index % 2, index / 2);
      index++;
    }
  }

  private void renderQueues() {
    // Every change to the list replaces all queue cards with new ones; between changes, counts and
    // status come from each card's own listeners.
    queuePane.getChildren().setAll(teamMatchmakingService.getQueues().stream().map(queue -> {
      MatchmakingQueueItemController controller = uiService.loadFxml("theme/play/teammatchmaking/matchmaking_queue_card.fxml");
      controller.setQueue(queue);
      return (Node) controller.getRoot();
    }).toList());
  }

  public void onFactionButtonClicked() {
    // One handler serves all four buttons: the list is rebuilt from every button's current state,
    // not just from the clicked one.
    List<Faction> selected = new ArrayList<>();
    factionButtons.forEach((button, faction) -> {
      if (button.isSelected()) {
        selected.add(faction);
      }
    });
    // The stored list is replaced in place and saved in the background; a search already running
    // keeps the factions it started with.
    preferencesService.getPreferences().getMatchmaker().getFactions().setAll(selected);
    preferencesService.storeInBackground();
  }

  public void onInvitePlayerButtonClicked() {
    // Each click loads a fresh invite dialog and controller, so its name list is read anew.
    InvitePlayerController controller = uiService.loadFxml("theme/play/teammatchmaking/matchmaking_invite_player.fxml");
    uiService.showInDialog(teamMatchmakingRoot, controller.getRoot(), i18n.get("teammatchmaking.invitePlayer"));
  }

  public void onLeavePartyButtonClicked() {
    teamMatchmakingService.leaveParty();
  }

  @Override
  public StackPane getRoot() {
    return teamMatchmakingRoot;
  }
}
