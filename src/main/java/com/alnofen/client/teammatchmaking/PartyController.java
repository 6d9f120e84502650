/*
 * Builds the party panel: heading and button texts, one card per party member, and a chat tab for
 * the party owner's channel. initialize wires two listeners on the party from
 * TeamMatchmakingService and fires each once through addAndTriggerListener. The member-list
 * listener re-renders the cards. The owner listener toggles the invite button and opens or closes
 * the chat. A scene listener closes the chat and leaves the event bus when the view is detached,
 * and undoes that when it is attached again. Chat messages arrive through the event bus and are
 * forwarded only to the open chat controller.
 */
package com.alnofen.client.teammatchmaking;

import com.alnofen.client.chat.MatchmakingChatController;
import com.alnofen.client.chat.event.ChatMessageEvent;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.theme.UiService;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@RequiredArgsConstructor
public class PartyController extends AbstractViewController<StackPane> {

  private final EventBus eventBus;
  private final I18n i18n;
  private final PlayerService playerService;
  private final PreferencesService preferencesService;
  private final TeamMatchmakingService teamMatchmakingService;
  private final UiService uiService;

  public StackPane partyRoot;
  public Label partyHeadingLabel;
  public Label partyMemberCountLabel;
  public Label partyEmptyLabel;
  public FlowPane partyMemberPane;
  public Button invitePlayerButton;
  public Button leavePartyButton;
  public TabPane chatTabPane;

  /**
   * Controller of the open party chat, or null when none is open; createPartyChat and
   * closePartyChat keep at most one alive.
   */
  private MatchmakingChatController matchmakingChatController;
  /**
   * The two listener fields hold strong references to lambdas that are registered only through
   * weak wrappers; without these fields the wrappers could lose their targets to garbage
   * collection and the view would stop updating.
   */
  private InvalidationListener partyMembersInvalidationListener;
  private ChangeListener<PlayerBean> partyOwnerChangeListener;
  /**
   * Tracks whether this controller is on the event bus, so register and unregister each run only
   * from the matching state.
   */
  private boolean eventBusRegistered;

  @Override
  public void initialize() {
    partyHeadingLabel.setText(i18n.get("teammatchmaking.partyTitle").toUpperCase());
    invitePlayerButton.setText(i18n.get("teammatchmaking.invitePlayer").toUpperCase());
    leavePartyButton.setText(i18n.get("teammatchmaking.leaveParty").toUpperCase());
    eventBus.register(this);
    eventBusRegistered = true;
    // Detaching the view closes the chat and unregisters it. Reattaching registers it again and
    // reopens the chat for the current owner. The
    // flag stops a second register and stops an unregister of something not registered, which
    // Guava rejects.
    partyRoot.sceneProperty().addListener((observable, oldScene, newScene) -> {
      if (oldScene != null && newScene == null) {
        closePartyChat();
        unregisterFromEventBus();
      } else if (oldScene == null && newScene != null) {
        if (!eventBusRegistered) {
          eventBus.register(this);
          eventBusRegistered = true;
        }
        // Reads the owner directly, so the chat is rebuilt on reattach even though the owner
        // property has not changed.
        updatePartyOwner(teamMatchmakingService.getParty().ownerProperty().get());
      }
    });

    // Rendering is queued with runLater rather than run inside the listener.
    partyMembersInvalidationListener = observable -> JavaFxUtil.runLater(this::renderPartyMembers);
    JavaFxUtil.addAndTriggerListener(teamMatchmakingService.getParty().getMembers(), new WeakInvalidationListener(partyMembersInvalidationListener));

    partyOwnerChangeListener = (observable, oldOwner, newOwner) -> JavaFxUtil.runLater(() -> updatePartyOwner(newOwner));
    JavaFxUtil.addAndTriggerListener(teamMatchmakingService.getParty().ownerProperty(), new WeakChangeListener<>(partyOwnerChangeListener));
  }

  private void renderPartyMembers() {
    // Copied so the rendering works on a snapshot of the member list.
    var members = new ArrayList<>(teamMatchmakingService.getParty().getMembers());
    partyEmptyLabel.setVisible(members.isEmpty());
    partyEmptyLabel.setManaged(members.isEmpty());
    partyMemberCountLabel.setText(i18n.get("teammatchmaking.party.members", members.size()));
    // With no owner there is no party to leave; the owner can leave a party that has others in it.
    var owner = teamMatchmakingService.getParty().getOwner();
    // Because && binds tighter than ||, an owner alone in a one-member party gets a disabled
    // button. The same owner with 3 members, or a member who is not the owner, gets an enabled
    // one.
    leavePartyButton.setDisable(owner == null || Objects.equals(owner, playerService.getCurrentPlayer()) && members.size() <= 1);
    var memberCards = members.stream()
        .map(member -> {
          // A fresh card is loaded for every member on each render, and setAll below replaces all
          // previous cards.
          var controller = (PartyMemberItemController) uiService.loadFxml("theme/play/teammatchmaking/matchmaking_member_card.fxml");
          controller.setMember(member);
          return (Node) controller.getRoot();
        })
        .toList();
    partyMemberPane.getChildren().setAll(memberCards);
  }

  private void updatePartyOwner(PlayerBean owner) {
    var currentPlayer = playerService.getCurrentPlayer();
    // The null check on the current player stops a null owner from counting as a match when no
    // player is set, so invite stays disabled.
    var isOwner = currentPlayer != null && Objects.equals(owner, currentPlayer);
    invitePlayerButton.setDisable(!isOwner);
    if (owner == null) {
      closePartyChat();
    } else {
      createPartyChat(owner);
    }
  }

  private void createPartyChat(PlayerBean owner) {
    // Example: an owner named Zed gives the channel #Zed'sParty.
    var channelName = "#" + owner.getUsername() + "'sParty";
    // If the same channel is already open, the existing chat is kept instead of being reloaded on
    // every owner update or reattach.
    if (matchmakingChatController != null && Objects.equals(matchmakingChatController.getReceiver(), channelName)) {
      return;
    }
    // Any chat for an earlier owner is closed before the new one is loaded.
    closePartyChat();
    // The virtual or plain chat layout is picked from the chat preferences at the moment the chat
    // is opened.
    var fxml = preferencesService.getPreferences().getChat().isUseVirtualChat()
        ? "theme/play/teammatchmaking/matchmaking_chat_virtual.fxml"
        : "theme/play/teammatchmaking/matchmaking_chat.fxml";
    matchmakingChatController = (MatchmakingChatController) uiService.loadFxml(fxml);
    matchmakingChatController.setChannel(channelName);
    chatTabPane.getTabs().setAll(matchmakingChatController.getRoot());
  }

  private void closePartyChat() {
    if (matchmakingChatController != null) {
      matchmakingChatController.closeChannel();
      matchmakingChatController = null;
    }
    // The null check keeps this usable when the tab pane field has not been set.
    if (chatTabPane != null) {
      chatTabPane.getTabs().clear();
    }
  }

  private void unregisterFromEventBus() {
    if (eventBusRegistered) {
      eventBus.unregister(this);
      eventBusRegistered = false;
    }
  }

  public void onInvitePlayerButtonClicked() {
    var controller = (InvitePlayerController) uiService.loadFxml("theme/play/teammatchmaking/matchmaking_invite_player.fxml");
    var root = controller.getRoot();
    uiService.showInDialog(partyRoot, root, i18n.get("teammatchmaking.invitePlayer"));
  }

  public void onLeavePartyButtonClicked() {
    teamMatchmakingService.leaveParty();
  }

  @Subscribe
  public void onChatMessage(ChatMessageEvent event) {
    var message = event.getMessage();
    // Only messages whose source equals the open chat's receiver are passed on. Other messages are
    // ignored, and so is every message while no chat is open.
    if (matchmakingChatController != null && Objects.equals(message.getSource(), matchmakingChatController.getReceiver())) {
      JavaFxUtil.runLater(() -> matchmakingChatController.onChatMessage(message));
    }
  }

  @Override
  public StackPane getRoot() {
    return partyRoot;
  }
}
