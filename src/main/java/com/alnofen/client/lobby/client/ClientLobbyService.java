/*
 * Keeps a client-side copy of one lobby's state in step with server messages and sends the local
 * player's lobby commands through a transport. State arrives in two forms: loosely typed maps,
 * which replace slots, mods and options wholesale, and typed ClientLobbyInfo snapshots, which
 * merge into existing slot objects, keep a pending start spot and trigger the full-lobby listener.
 * Outgoing commands call LobbyTransport.send with a command name and a map payload; setOption and
 * occupySpot also apply their value to the local slot straight away. currentPlayerId must be set
 * for the local role, local-slot updates and pending-spot handling to take effect, and clearState
 * empties the lobby state between lobbies.
 */
package com.alnofen.client.lobby.client;

import com.alnofen.client.fa.relay.event.GameFullEvent;
import com.alnofen.commons.lobby.ClientLobbyChat;
import com.alnofen.commons.lobby.ClientLobbyInfo;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ClientLobbyService {

    public static final int AUTOHOST_GAME_ID_OFFSET = 900_000_000;

    /**
     * One LobbyState instance is mutated in place for the service's lifetime; getState hands out
     * this same object, and clearState empties its collections instead of replacing it.
     */
    private final LobbyState state = new LobbyState();

    private final LobbyTransport transport;
    /**
     * Tested with every incoming chat sender; a true result drops the message. The one-argument
     * constructor passes a predicate that blocks nobody.
     */
    private final Predicate<String> chatSenderBlocked;

    /** Notified when the lobby becomes full while the local player occupies a slot. */
    private Consumer<GameFullEvent> fullListener = e -> {};

    /**
     * These two fields hold the outcome of the previous typed snapshot, so the full listener fires
     * on the change to full rather than on every full snapshot.
     */
    private int observedLobbyId;
    private boolean observedFull;

    /**
     * Null is rejected so observeFullSnapshot can call the listener without checking; pass a no-op
     * consumer to stop notifications.
     */
    public void setFullListener(Consumer<GameFullEvent> listener) {
        this.fullListener = Objects.requireNonNull(listener);
    }

    /**
     * Fires only if the local player owns a slot, the lobby is full, and either the lobby id
     * changed or the previous snapshot was not full. Example for lobby 7: snapshots not full,
     * full, full fire once, on the second; a first snapshot of lobby 8 that is already full fires
     * again. A lobby id of 0 never fires.
     */
    private void observeFullSnapshot() {
        boolean present = state.findSlotByOwner(currentPlayerId) != null;
        boolean full = present && state.isFull();
        boolean reached = full && (observedLobbyId != currentLobbyId || !observedFull);
        // Recorded even when nothing fires, so a full snapshot after a non-full one counts as a
        // new transition.
        observedLobbyId = currentLobbyId;
        observedFull = full;
        if (reached && currentLobbyId > 0) {
            fullListener.accept(new GameFullEvent(currentLobbyId, state.getLobbyTitle()));
        }
    }

    /** This client's own server player-id (-1 until assigned). applyLobbyInfo()
     *  uses it to keep a pending start spot while the server snapshot has not
     *  caught up with the just-sent spot option yet. */
    private int currentPlayerId = -1;

    /**
     * Zero means no lobby; only the typed applyLobbyInfo sets a real id.
     */
    private int currentLobbyId = 0;
    private String generatedMapName;

    public ClientLobbyService(LobbyTransport transport) {
        this(transport, sender -> false);
    }

    public ClientLobbyService(LobbyTransport transport, Predicate<String> chatSenderBlocked) {
        this.transport = transport;
        this.chatSenderBlocked = chatSenderBlocked;
    }

    public int getCurrentLobbyId() {
        return currentLobbyId;
    }

    public LobbyState getState() {
        return state;
    }

    public void setCurrentPlayerId(int currentPlayerId) {
        this.currentPlayerId = currentPlayerId;
    }

    public int getCurrentPlayerId() {
        return currentPlayerId;
    }

    /**
     * currentPlayerId is not reset, so it carries over into the next lobby. Palette and local role
     * go back to LEGACY and PLAYER.
     */
    public void clearState() {
        observedLobbyId = 0;
        observedFull = false;
        currentLobbyId = 0;
        generatedMapName = null;
        state.setColorPalette(LobbyColorPalette.LEGACY);
        state.getSlots().clear();
        state.getMods().clear();
        state.getChatMessages().clear();
        state.getGameOptions().clear();
        state.getBannedPlayers().clear();
        state.getClosedSpots().clear();
        state.setLobbyTitle(null);
        state.setMapName(null);
        state.setFeaturedMod(null);
        state.setMapgen(false);
        state.setServerSimulation(false);
        state.setCountdown(null);
        state.setVoteKick(null);
        state.setLocalRole(LobbyRole.PLAYER);
    }

    // == Map parsing ==

    public void applyLobbyInfo(Map<String, Object> message) {
        // The map form carries no lobby id, closed spots, countdown or bans and never calls the
        // full listener. A RuntimeException partway through is logged and swallowed, and fields
        // written before it stay applied.
        if (message == null) return;
        try {
            // Falls back to the host name when no title is given.
            String title = asString(message.get("title"));
            if ((title == null || title.isBlank())) {
                title = asString(message.get("host_name"));
            }
            // When both title and host name are empty, the previous title is kept rather than
            // cleared.
            if (title != null && !title.isBlank()) {
                state.setLobbyTitle(title);
            }
            state.setMapName(asString(message.get("map")));
            state.setFeaturedMod(asString(message.get("featured_mod")));
            // An invalid palette keeps the last valid one.
            applyColorPalette(message.get("color_palette"));

            state.getMods().setAll(parseMods(message.get("mods")));
            replaceGameOptions(message.get("game_options"));
            // Slots are rebuilt from scratch, so any pending start spot on the old local slot is
            // lost.
            replaceSlots(message.get("members"));
        } catch (RuntimeException e) {
            log.warn("Malformed client_lobby_info message {} — ignoring", message, e);
        }
    }

    /**
     * Missing fields become null, and a null sender is still passed to the block predicate.
     */
    public void applyChat(Map<String, Object> message) {
        if (message == null) return;
        try {
            String sender = asString(message.get("sender"));
            String text = asString(message.get("text"));
            addChatMessage(sender, text);
        } catch (RuntimeException e) {
            log.warn("Malformed client_lobby_chat message {} — ignoring", message, e);
        }
    }

    /**
     * Unlike the map form, this merges into the existing slot objects, sets the current lobby id,
     * and overwrites generatedMapName with the snapshot's map.
     */
    public void applyLobbyInfo(ClientLobbyInfo info) {
        if (info == null) return;
        currentLobbyId = info.getId();
        generatedMapName = info.getMap();
        state.setMapName(info.getMap());
        state.setFeaturedMod(info.getFeaturedMod());
        applyColorPalette(info.getColorPalette());
        state.setMapgen(info.getMapgen());
        state.setServerSimulation(info.getServerSimulation());
        state.setMaxSlots(info.getSlots());
        state.setCountdown(info.getCountdown());
        state.getClosedSpots().setAll(
                info.getClosedSpots() == null ? List.of() : info.getClosedSpots());
        // getMods() and getMembers() are used without a null check, so the snapshot must carry
        // both lists.
        state.getMods().setAll(
                info.getMods().stream().map(uid -> new LobbyMod(uid, null)).toList());

        Map<String, Object> newOptions = info.getGameOptions() == null ? Map.of() : info.getGameOptions();
        // Stale keys are removed, and only entries whose value differs are put, so unchanged
        // options are not rewritten.
        state.getGameOptions().keySet().removeIf(k -> !newOptions.containsKey(k));
        newOptions.forEach((k, v) -> {
            Object cur = state.getGameOptions().get(k);
            if (!Objects.equals(cur, v)) state.getGameOptions().put(k, v);
        });

        // Merge into the existing slots rather than replacing them.
        Map<Integer, LobbySlot> existing = new HashMap<>();
        // Reusing slot objects by owner id keeps each slot's pending start spot between snapshots;
        // if two slots share an owner id, the later one wins.
        for (LobbySlot s : state.getSlots()) existing.put(s.getOwnerId(), s);
        Set<Integer> seen = new HashSet<>();
        for (ClientLobbyInfo.Member member : info.getMembers()) {
            LobbySlot slot = existing.get(member.getPlayerId());
            boolean isNew = slot == null;
            // A new slot is added to the state only after all its fields are set.
            if (isNew) { slot = new LobbySlot(); slot.setOwnerId(member.getPlayerId()); }
            LobbyRole role = LobbyRole.fromString(member.getRole());
            slot.setPlayerName(member.getLogin());
            slot.setPerformanceRating(member.getPerformanceRating());
            slot.setRole(role);
            slot.setGroupRole(member.getGroupRole());
            slot.setTeam(member.getTeam());
            // A missing faction, color or start spot becomes 0.
            slot.setFaction(member.getFaction() != null ? member.getFaction() : 0);
            slot.setColor(member.getColor() != null ? member.getColor() : 0);
            int serverStartSpot = member.getStartSpot() != null ? member.getStartSpot() : 0;
            // Other players, or a local slot with no pending spot (negative), take the server
            // spot. For the local player with a pending spot, keepPendingStartSpotFor decides:
            // after occupySpot(3), a snapshot still reporting 0 keeps spot 3 when it returns true,
            // and sets 0 when it returns false.
            if (member.getPlayerId() != currentPlayerId || slot.getPendingStartSpot() < 0) {
                slot.setStartSpot(serverStartSpot);
            } else if (!slot.keepPendingStartSpotFor(serverStartSpot)) {
                slot.setStartSpot(serverStartSpot);
            }
            slot.setReady(member.getReady());
            slot.setObserver(member.getObserver());
            slot.setCpu(member.getCpu());
            slot.setDisconnected(member.getDisconnected());
            slot.setGloballyMuted(member.getGloballyMuted());
            if (isNew) state.getSlots().add(slot);
            seen.add(member.getPlayerId());
            // The local role follows the local member's entry in each snapshot.
            if (member.getPlayerId() == currentPlayerId) state.setLocalRole(role);
        }
        // Slots whose owner was not in this snapshot are dropped after the loop, so a player who
        // left disappears.
        state.getSlots().removeIf(slot -> !seen.contains(slot.getOwnerId()));

        // Bans are rebuilt from the snapshot; a null list leaves none.
        state.getBannedPlayers().clear();
        if (info.getBanned() != null) {
            for (ClientLobbyInfo.Banned banned : info.getBanned()) {
                state.getBannedPlayers().add(new BannedPlayer(
                        banned.getPlayerId(), banned.getLogin(), banned.getReason()));
            }
        }

        // The host login serves as the title only while no title is set; a title set earlier by
        // the map path or setOption survives.
        if (state.getLobbyTitle() == null || state.getLobbyTitle().isBlank()) {
            Integer hostId = info.getHost();
            if (hostId != null) {
                info.getMembers().stream()
                        .filter(member -> member.getPlayerId() == hostId)
                        .map(ClientLobbyInfo.Member::getLogin)
                        .filter(login -> login != null && !login.isBlank())
                        .findFirst()
                        .ifPresent(state::setLobbyTitle);
            }
        }
        // Runs last because it reads the merged slots and the fullness of the updated state.
        observeFullSnapshot();
    }

    public void applyChat(ClientLobbyChat chat) {
        if (chat == null) return;
        addChatMessage(chat.getSender(), chat.getText());
    }

    /**
     * The timestamp is the local receive time, not anything from the server.
     */
    private void addChatMessage(String sender, String text) {
        if (chatSenderBlocked.test(sender)) {
            log.debug("Suppressing client-lobby chat message from locally muted player '{}'",
                    sender);
            return;
        }
        this.state.getChatMessages().add(new ChatMessage(sender, text, Instant.now()));
    }

    // == Transport commands ==

    public void createLobby() {
        // Transport commands are fire-and-forget; any resulting state change arrives later as a
        // snapshot.
        transport.send("create_client_lobby", Map.of());
    }

    public void joinLobby(int lobbyId) {
        transport.send("join_client_lobby", Map.of("lobby_id", lobbyId));
    }

    public void leaveLobby() {
        transport.send("leave_client_lobby", Map.of());
    }

    /** Path for local slot settings and lobby title: reject locked
     *  faction/color locally, send the option, and apply only that
     *  submitted field to the local slot. */
    public void setOption(String key, Object value) {
        // Faction is refused while the local slot is ready, observing or disconnected, but is sent
        // when there is no local slot. Color is refused in those cases and also when there is no
        // slot, the value is not an Integer, or the palette disallows it for the slot's group
        // role. For example, setColor(5) while ready sends nothing.
        LobbySlot current = state.findSlotByOwner(currentPlayerId);
        if ("faction".equals(key)
                && current != null
                && (current.isReady() || current.isObserver() || current.isDisconnected())) {
            return;
        }
        if ("color".equals(key)
                && (current == null
                        || current.isReady()
                        || current.isObserver()
                        || current.isDisconnected()
                        || !(value instanceof Integer color)
                        || !state.getColorPalette().allowed(
                                color, current.getGroupRole()))) {
            return;
        }
        // The send happens before any local change, and every key other than faction and color,
        // including the game-prefixed ones, is always sent.
        transport.send("set_client_lobby_option", Map.of("key", key, "value", value));
        if ("title".equals(key))
            state.setLobbyTitle(value == null ? null : String.valueOf(value));
        // Title is applied locally even without a slot; slot fields need the local slot. Observer
        // is not applied locally and waits for a snapshot, and keys with no matching case, such as
        // game options, change nothing locally.
        LobbySlot self = state.findSlotByOwner(currentPlayerId);
        if (self == null) return;
        switch (key) {
            case "color" -> { if (value instanceof Integer v) self.setColor(v); }
            case "faction" -> { if (value instanceof Integer v) self.setFaction(v); }
            case "ready" -> { if (value instanceof Boolean v) self.setReady(v); }
            case "cpu" -> { if (value instanceof Integer v) self.setCpu(v); }
            case "observer" -> {}
        }
    }

    public void setColor(int color) {
        setOption("color", color);
    }

    /**
     * Only IllegalArgumentException is caught here; other exceptions reach the caller, and the map
     * path's outer catch swallows them.
     */
    private void applyColorPalette(Object palette) {
        try {
            state.setColorPalette(LobbyColorPalette.parse(palette));
        } catch (IllegalArgumentException error) {
            log.warn("Invalid server color palette; retaining the last valid palette", error);
        }
    }

    public void setFaction(int faction) {
        setOption("faction", faction);
    }

    public void setReady(boolean ready) {
        setOption("ready", ready);
    }

    public void setObserver(boolean observer) {
        setOption("observer", observer);
    }

    /** Sends the start spot and updates the local slot right away as a
     *  pending spot; later server snapshots replace this guess. */
    public void occupySpot(int startSpot) {
        // Sent even when the local player has no slot or is observing; only the local optimistic
        // update is skipped in those cases.
        transport.send("set_client_lobby_option",
                Map.of("key", "start_spot", "value", startSpot));
        LobbySlot self = state.findSlotByOwner(currentPlayerId);
        if (self == null) {
            return;
        }
        if (self.isObserver()) return;
        // The pending spot lets the typed snapshot merge keep this choice until the server reports
        // it.
        self.setPendingStartSpot(startSpot);
        self.setStartSpot(startSpot);
        // Defaults to color 1 and faction 5 when not yet assigned.
        if (self.getColor() == 0) self.setColor(1);
        if (self.getFaction() == 0) self.setFaction(5);
    }

    public void setCpu(int cpu) {
        setOption("cpu", cpu);
    }

    /**
     * Game options are sent as keys prefixed with game.
     */
    public void setGameOption(String name, Object value) {
        setOption("game." + name, value);
    }

    public void setMapgenSlots(int slots) {
        setGameOption("max_players", slots);
    }

    public void setMapgenVersion(String version) {
        setGameOption("mapgen_version", version);
    }

    public void rerollMap() {
        setGameOption("mapgen_reroll", true);
    }

    public void setMapgenMap(String name) {
        setGameOption("mapgen_map", name);
    }

    public void setServerSimulation(boolean enabled) {
        setGameOption("server_simulation", enabled);
    }

    public void setFeaturedMod(String featuredMod) {
        setOption("game.featured_mod", featuredMod);
    }

    /**
     * Local only: nothing is sent, and the next typed snapshot overwrites both values with its
     * map.
     */
    public void setGeneratedMapName(String mapName) {
        generatedMapName = mapName;
        state.setMapName(mapName);
    }

    public void setTitle(String title) {
        setOption("title", title);
    }

    public void sendChat(String text) {
        transport.send("client_lobby_chat", Map.of("text", text));
    }

    /**
     * Needs a human target other than yourself below MODERATOR level, a local slot that is neither
     * observing nor disconnected, no vote in progress, and at least three active slots counting
     * both voter and target. With two active players the result is false.
     */
    public boolean canStartKickVote(LobbySlot target) {
        LobbySlot self = state.findSlotByOwner(currentPlayerId);
        return target != null
                && target.isHuman()
                && target.getOwnerId() != currentPlayerId
                && target.getRole().getLevel() < LobbyRole.MODERATOR.getLevel()
                // Observers and disconnected players cannot start a vote.
                && self != null && !self.isObserver() && !self.isDisconnected()
                && state.getVoteKick() == null
                && state.getSlots().stream()
                        .filter(slot -> !slot.isObserver() && !slot.isDisconnected())
                        .count() >= 3;
    }

    /** Starts a kick vote through a chat command. */
    public void startKickVote(LobbySlot target) {
        if (canStartKickVote(target)) {
            // The vote is started by a chat command naming the target's owner id, so it also
            // passes through the server's chat handling.
            sendChat("!votekick " + target.getOwnerId());
        }
    }

    public void kickPlayer(int targetId) {
        transport.send("client_lobby_kick", Map.of("target_id", targetId));
    }

    public void banPlayer(int targetId, String reason) {
        transport.send("client_lobby_ban",
                Map.of("target_id", targetId, "reason", reason));
    }

    public void unbanPlayer(int targetId) {
        transport.send("client_lobby_unban", Map.of("target_id", targetId));
    }

    public void movePlayer(int targetId, int team) {
        transport.send("client_lobby_move",
                Map.of("target_id", targetId, "team", team));
    }

    public void startGame() {
        transport.send("client_lobby_start", Map.of());
    }

    /** Authorizes a moderation action using only the locally derived role.
     *  The transport commands above do not check this themselves. */
    public boolean canModerate(LobbyRole targetRole) {
        return state.getLocalRole().canModerate(targetRole);
    }

    /**
     * Null or your own slot is never moderatable; otherwise the decision rests on the target's
     * role.
     */
    public boolean canModerate(LobbySlot target) {
        return target != null && target.getOwnerId() != currentPlayerId
                && canModerate(target.getRole());
    }

    // == Private helpers ==

    private void replaceSlots(Object membersObj) {
        // Clearing first means a non-list value leaves the lobby with no slots. Entries that are
        // not maps are skipped.
        state.getSlots().clear();
        if (!(membersObj instanceof List<?> members)) {
            return;
        }
        for (Object memberObj : members) {
            if (!(memberObj instanceof Map<?, ?> member)) continue;
            LobbySlot slot = new LobbySlot();
            // A missing player id becomes -1, and a missing team becomes 1, whereas the typed path
            // copies the member's team as given.
            int ownerId = asInt(member.get("player_id"), -1);
            slot.setOwnerId(ownerId);
            slot.setPlayerName(asString(member.get("login")));
            slot.setPerformanceRating(member.get("performance_rating") instanceof Map<?,?> report ? report : null);
            LobbyRole role = LobbyRole.fromString(asString(member.get("role")));
            slot.setRole(role);
            slot.setTeam(asInt(member.get("team"), 1));
            slot.setFaction(asInt(member.get("faction"), 0));
            slot.setColor(asInt(member.get("color"), 0));
            slot.setStartSpot(asInt(member.get("start_spot"), 0));
            slot.setReady(asBool(member.get("ready")));
            slot.setObserver(asBool(member.get("observer")));
            slot.setDisconnected(asBool(member.get("disconnected")));
            slot.setGloballyMuted(asBool(member.get("globally_muted")));
            state.getSlots().add(slot);
            // If no member matches the local player, the local role keeps its previous value.
            if (ownerId == currentPlayerId) {
                state.setLocalRole(role);
            }
        }
    }

    private void replaceGameOptions(Object optionsObj) {
        // Keys are converted with String.valueOf, and a non-map value leaves no options.
        state.getGameOptions().clear();
        if (optionsObj instanceof Map<?, ?> options) {
            for (Map.Entry<?, ?> entry : options.entrySet()) {
                state.getGameOptions().put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
    }

    private static List<LobbyMod> parseMods(Object modsObj) {
        if (modsObj instanceof List<?> mods) {
            // Each entry is converted with String.valueOf, so a null entry becomes the text
            // "null".
            return mods.stream().map(m -> new LobbyMod(String.valueOf(m), null)).toList();
        }
        return List.of();
    }

    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Numbers are truncated by intValue (2.9 gives 2), other values are trimmed and parsed (" 4 "
     * gives 4), and unparseable text such as "x" gives the fallback.
     */
    private static int asInt(Object value, int fallback) {
        if (value instanceof Number n) {
            return n.intValue();
        }
        if (value == null) return fallback;
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Non-Boolean values go through Boolean.parseBoolean: "TRUE" gives true, while null, "yes" or
     * 1 give false.
     */
    private static boolean asBool(Object value) {
        if (value instanceof Boolean b) {
            return b;
        }
        return Boolean.parseBoolean(String.valueOf(value));
    }
}
