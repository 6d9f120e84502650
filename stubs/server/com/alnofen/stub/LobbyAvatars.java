/*
 * Stand-in for the lobby server's avatar list: a player may wear the avatars assigned to them in
 * the API's data (avatarAssignment), so an avatar a moderator assigns or unassigns shows in, or
 * leaves, that player's list at once; the one a player selects is marked selected on the assignments,
 * and worn from the next sign-in on.
 */
package com.alnofen.stub;

import com.alnofen.commons.lobby.AvatarListInfo;
import com.alnofen.commons.lobby.AvatarListRequest;
import com.alnofen.commons.lobby.NoticeInfo;
import com.alnofen.commons.lobby.Player;
import com.alnofen.commons.lobby.SelectAvatarRequest;
import com.alnofen.stub.lobby.LobbyServer;

import java.util.List;

/**
 * Registers three lobby hooks that all read avatarAssignment resources from the DataStore. At
 * login, a player with no avatar gets the first selected assigned one. A list request is answered
 * with every assigned avatar. A select request checks the URL against that list, rewrites the
 * selected flag on each of the player's assignments and updates the online player. A request with
 * a null avatar clears the choice.
 */
final class LobbyAvatars {

  private LobbyAvatars() {
  }

  static void register(LobbyServer lobby, DataStore store) {
    // A player comes online wearing the avatar selected on their assignments.
    lobby.addLoginListener(session -> {
      Player player = lobby.getPlayer(session.getPlayerId());
      assigned(store, session.getPlayerId(), true).stream().findFirst().filter(avatar -> player.getAvatar() == null)
          .ifPresent(avatar -> lobby.updatePlayer(new Player(player.getId(), player.getLogin(), avatar, player.getCountry(),
              player.getClan(), player.getRatings(), player.getSubscriptionExpiresAt())));
    });
    lobby.registerHandler(AvatarListRequest.class, (session, request) ->
        session.send(new AvatarListInfo(assigned(store, session.getPlayerId()))));
    lobby.registerHandler(SelectAvatarRequest.class, (session, request) -> {
      Player.Avatar avatar = assigned(store, session.getPlayerId()).stream()
          .filter(candidate -> candidate.getUrl().equals(request.getAvatar())).findFirst().orElse(null);
      if (request.getAvatar() != null && avatar == null) {
        session.send(new NoticeInfo("error", "This avatar is not available."));
        return;
      }
      // The choice is kept on the player's assignments, as the API's profile and rankings read it.
      DataStore.Ref owner = new DataStore.Ref("player", String.valueOf(session.getPlayerId()));
      store.all("avatarAssignment").stream().filter(assignment -> owner.equals(assignment.relationships.get("player")))
          .forEach(assignment -> {
            DataStore.Resource worn = store.get((DataStore.Ref) assignment.relationships.get("avatar"));
            assignment.attributes.put("selected", worn != null && avatar != null && avatar.getUrl().equals(worn.attributes.path("url").asText()));
          });
      Player player = lobby.getPlayer(session.getPlayerId());
      lobby.updatePlayer(new Player(player.getId(), player.getLogin(), avatar, player.getCountry(), player.getClan(),
          player.getRatings(), player.getSubscriptionExpiresAt()));
    });
  }

  private static List<Player.Avatar> assigned(DataStore store, int playerId) {
    return assigned(store, playerId, false);
  }

  /** The avatars assigned to the player; only the selected one when asked. */
  private static List<Player.Avatar> assigned(DataStore store, int playerId, boolean selectedOnly) {
    DataStore.Ref player = new DataStore.Ref("player", String.valueOf(playerId));
    return store.all("avatarAssignment").stream()
        .filter(assignment -> player.equals(assignment.relationships.get("player")))
        .filter(assignment -> !selectedOnly || assignment.attributes.path("selected").asBoolean())
        .map(assignment -> store.get((DataStore.Ref) assignment.relationships.get("avatar")))
        .filter(avatar -> avatar != null)
        .map(avatar -> new Player.Avatar(avatar.attributes.path("url").asText(), avatar.attributes.path("tooltip").asText(null)))
        .toList();
  }
}
