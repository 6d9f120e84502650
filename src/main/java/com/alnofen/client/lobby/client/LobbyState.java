/*
 * Holds the client's view of a multiplayer lobby as observable lists, a map and properties that UI
 * code can bind to. The slots list feeds the derived queries: the player count, the capacity left
 * after closed spots, fullness and lookups by owner or seat number. VoteKick is an immutable
 * snapshot of a running kick vote. Its deadline is measured on the System.nanoTime clock, so it is
 * only meaningful within the same JVM.
 */
package com.alnofen.client.lobby.client;

import java.util.Objects;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

/**
 * Observable multiplayer lobby state.
 */
public class LobbyState {

  private final ObservableList<LobbySlot> slots = FXCollections.observableArrayList();
  private final ObservableList<LobbyMod> mods = FXCollections.observableArrayList();
  private final ObservableList<ChatMessage> chatMessages = FXCollections.observableArrayList();
  private final ObservableList<BannedPlayer> bannedPlayers = FXCollections.observableArrayList();
  private final ObservableMap<String, Object> gameOptions = FXCollections.observableHashMap();
  /**
   * Closed spot numbers as received; getPlayerCapacity tolerates nulls, duplicates and
   * out-of-range entries here.
   */
  private final ObservableList<Integer> closedSpots = FXCollections.observableArrayList();

  private final StringProperty lobbyTitle = new SimpleStringProperty();
  private final StringProperty mapName = new SimpleStringProperty();
  private final StringProperty featuredMod = new SimpleStringProperty();
  private final BooleanProperty mapgen = new SimpleBooleanProperty();
  private final BooleanProperty serverSimulation = new SimpleBooleanProperty();
  public boolean isServerSimulation() { return serverSimulation.get(); }
  public void setServerSimulation(boolean value) { serverSimulation.set(value); }
  public BooleanProperty serverSimulationProperty() { return serverSimulation; }
  private final StringProperty gameState = new SimpleStringProperty();
  private final ObjectProperty<LobbyRole> localRole = new SimpleObjectProperty<>(LobbyRole.PLAYER);
  private final ObjectProperty<LobbyColorPalette> colorPalette = new SimpleObjectProperty<>(LobbyColorPalette.LEGACY);
  public LobbyColorPalette getColorPalette() { return colorPalette.get(); }
  public javafx.beans.property.ObjectProperty<LobbyColorPalette> colorPaletteProperty() { return colorPalette; }
  /**
   * Equality-checked before setting, so passing a value equal to the current palette never
   * notifies listeners.
   */
  public void setColorPalette(LobbyColorPalette value) {
    if (!java.util.Objects.equals(value, colorPalette.get())) colorPalette.set(value);
  }
  /**
   * Null until set.
   */
  private final ObjectProperty<Integer> countdown = new SimpleObjectProperty<>(null);

  public record VoteKick(
      int targetId,
      String targetLogin,
      String initiatorLogin,
      int yesCount,
      int noCount,
      int required,
      Set<Integer> votedIds,
      String voteId,
      long deadlineNanos
  ) {
    /**
     * Set.copyOf gives the record its own unmodifiable set; it throws NullPointerException for a
     * null set or a null element.
     */
    public VoteKick {
      votedIds = Set.copyOf(votedIds);
    }

    /**
     * Rounds up to whole seconds: a deadline 1.5 s ahead gives (1.5e9 + 999,999,999) / 1e9 = 2. A
     * passed deadline clamps to 0, and deadlineNanos 0 means no deadline and also returns 0.
     */
    public long remainingSeconds() {
      if (deadlineNanos == 0L) {
        return 0L;
      }
      return Math.max(0L, (deadlineNanos - System.nanoTime() + 999_999_999L) / 1_000_000_000L);
    }
  }

  private final ObjectProperty<VoteKick> voteKick = new SimpleObjectProperty<>(null);
  public ObjectProperty<VoteKick> voteKickProperty() { return voteKick; }
  public VoteKick getVoteKick() { return voteKick.get(); }
  public void setVoteKick(VoteKick value) { voteKick.set(value); }
  /**
   * Defaults to 12; also bounds which closedSpots entries count in getPlayerCapacity.
   */
  private final IntegerProperty maxSlots = new SimpleIntegerProperty(12);

  public int getMaxSlots() { return maxSlots.get(); }
  public void setMaxSlots(int value) { maxSlots.set(value); }
  public IntegerProperty maxSlotsProperty() { return maxSlots; }

  public ObjectProperty<Integer> countdownProperty() { return countdown; }
  public Integer getCountdown() { return countdown.get(); }
  public void setCountdown(Integer value) { countdown.set(value); }

  public ObservableList<LobbySlot> getSlots() { return slots; }
  public ObservableList<LobbyMod> getMods() { return mods; }
  public ObservableList<ChatMessage> getChatMessages() { return chatMessages; }
  public ObservableList<BannedPlayer> getBannedPlayers() { return bannedPlayers; }
  public ObservableMap<String, Object> getGameOptions() { return gameOptions; }
  public ObservableList<Integer> getClosedSpots() { return closedSpots; }

  /**
   * Every non-observer slot counts, AI seats included.
   */
  public int getPlayerCount() {
    return (int) slots.stream().filter(slot -> !slot.isObserver()).count();
  }

  /**
   * Counts only distinct, non-null spots within 1..maxSlots. With maxSlots 12 and closedSpots [3,
   * 3, 0, 15, null, 5], only {3, 5} count, giving 10. The result never drops below 0.
   */
  public int getPlayerCapacity() {
    long validClosedSpots = closedSpots.stream()
        .filter(java.util.Objects::nonNull)
        .filter(spot -> spot >= 1 && spot <= getMaxSlots())
        .distinct()
        .count();
    return Math.max(0, getMaxSlots() - (int) validClosedSpots);
  }

  /**
   * A lobby with zero capacity is never reported full, even with players present.
   */
  public boolean isFull() {
    int playerCapacity = getPlayerCapacity();
    return playerCapacity > 0 && getPlayerCount() >= playerCapacity;
  }

  public String getLobbyTitle() { return lobbyTitle.get(); }
  public void setLobbyTitle(String value) { lobbyTitle.set(value); }
  public StringProperty lobbyTitleProperty() { return lobbyTitle; }

  public String getMapName() { return mapName.get(); }
  public void setMapName(String value) { mapName.set(value); }
  public StringProperty mapNameProperty() { return mapName; }

  public String getFeaturedMod() { return featuredMod.get(); }
  public void setFeaturedMod(String value) { featuredMod.set(value); }
  public StringProperty featuredModProperty() { return featuredMod; }

  public boolean isMapgen() { return mapgen.get(); }
  public void setMapgen(boolean value) { mapgen.set(value); }

  public String getGameState() { return gameState.get(); }
  public void setGameState(String value) { gameState.set(value); }
  public StringProperty gameStateProperty() { return gameState; }

  public LobbyRole getLocalRole() { return localRole.get(); }
  public void setLocalRole(LobbyRole value) { localRole.set(value); }
  public ObjectProperty<LobbyRole> localRoleProperty() { return localRole; }

  /**
   * Returns the first match in list order, or null if none matches.
   */
  public LobbySlot findSlotByOwner(int ownerId) {
    return slots.stream().filter(s -> s.getOwnerId() == ownerId).findFirst().orElse(null);
  }

  public LobbySlot findSlotByIndex(int slotIndex) {
    return slots.stream().filter(s -> s.getSlot() == slotIndex).findFirst().orElse(null);
  }
}
