/*
 * Holds the observable state of one lobby seat as JavaFX properties, so views can bind to or
 * listen on each field. setPerformanceRating turns a loosely typed report map into two
 * ready-to-show strings. A start spot the local user has asked for is kept in plain fields beside
 * the properties. keepPendingStartSpotFor, called with each start spot the server reports, decides
 * whether that request should still win over the server value. One differing server value is
 * tolerated, and the request is dropped on the second.
 */
package com.alnofen.client.lobby.client;

import java.util.Locale;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class LobbySlot {
  /**
   * Seat number that LobbyState.findSlotByIndex matches on; the no-argument constructor leaves it
   * at 0.
   */
  private final IntegerProperty slot = new SimpleIntegerProperty();
  /**
   * Starts at -1 until an owner is set, so LobbyState.findSlotByOwner(-1) returns the first slot
   * that still holds this default.
   */
  private final IntegerProperty ownerId = new SimpleIntegerProperty(-1);
  private final StringProperty playerName = new SimpleStringProperty("");
  private final IntegerProperty team = new SimpleIntegerProperty(1);
  private final IntegerProperty color = new SimpleIntegerProperty(1);
  private final IntegerProperty faction = new SimpleIntegerProperty();
  private final IntegerProperty startSpot = new SimpleIntegerProperty();
  private final BooleanProperty ready = new SimpleBooleanProperty(false);
  private final BooleanProperty ai = new SimpleBooleanProperty(false);
  private final BooleanProperty observer = new SimpleBooleanProperty(false);
  private final ObjectProperty<LobbyRole> role = new SimpleObjectProperty<>(LobbyRole.PLAYER);
  private final StringProperty groupRole = new SimpleStringProperty();
  /**
   * Boxed so it can be null when no rating has been set; cpu below works the same way.
   */
  private final ObjectProperty<Integer> rating = new SimpleObjectProperty<>();
  /**
   * Display texts written by setPerformanceRating; these defaults equal what it writes when the
   * report is null or lacks usable values.
   */
  private final StringProperty performanceText = new SimpleStringProperty("—");
  private final StringProperty performanceGamesText = new SimpleStringProperty("0");

  public StringProperty performanceTextProperty() {
    return performanceText;
  }

  public StringProperty performanceGamesTextProperty() {
    return performanceGamesText;
  }

  /**
   * Any Number works for both keys, and anything else falls back to the defaults. games 3.7
   * becomes "3" through intValue(). Rating 1.5 gives "+1.50" and -0.234 gives "-0.23", while NaN
   * or infinity gives the dash. Locale.ROOT keeps the decimal separator a dot whatever the user's
   * locale, and %+ always prints the sign.
   */
  public void setPerformanceRating(Map<?, ?> report) {
    Object value = report == null ? null : report.get("rating");
    Object games = report == null ? null : report.get("games");
    performanceGamesText.set(games instanceof Number gamesNumber ? String.valueOf(gamesNumber.intValue()) : "0");
    performanceText.set(value instanceof Number ratingNumber && Double.isFinite(ratingNumber.doubleValue())
        ? String.format(Locale.ROOT, "%+.2f", ratingNumber.doubleValue()) : "—");
  }

  private final ObjectProperty<Integer> cpu = new SimpleObjectProperty<>();
  private final BooleanProperty disconnected = new SimpleBooleanProperty(false);
  private final BooleanProperty globallyMuted = new SimpleBooleanProperty(false);
  /**
   * Start spot requested locally but not yet matched by the server, or -1 for none.
   * pendingStartSpotSnapshots counts the differing server values seen since it was set.
   */
  private int pendingStartSpot = -1;
  private int pendingStartSpotSnapshots;

  public LobbySlot(){}
  public LobbySlot(int slot) {
    this.slot.set(slot);
  }

  public int getSlot() { return slot.get(); }
  public void setSlot(int value) { slot.set(value); }
  public IntegerProperty slotProperty() { return slot; }
  public int getOwnerId() { return ownerId.get(); }
  public void setOwnerId(int value) { ownerId.set(value); }
  public IntegerProperty ownerIdProperty() { return ownerId; }

  public String getPlayerName() { return playerName.get(); }
  public void setPlayerName(String value) { playerName.set(value); }
  public StringProperty playerNameProperty() { return playerName; }

  public int getTeam() { return team.get(); }
  public void setTeam(int value) { team.set(value); }
  public IntegerProperty teamProperty() { return team; }

  public int getColor() { return color.get(); }
  public void setColor(int value) { color.set(value); }
  public IntegerProperty colorProperty() { return color; }

  public int getFaction() { return faction.get(); }
  public void setFaction(int value) { faction.set(value); }
  public IntegerProperty factionProperty() { return faction; }

  public int getStartSpot() { return startSpot.get(); }
  public void setStartSpot(int value) { startSpot.set(value); }
  public IntegerProperty startSpotProperty() { return startSpot; }

  public boolean isReady() { return ready.get(); }
  public void setReady(boolean value) { ready.set(value); }
  public BooleanProperty readyProperty() { return ready; }
  public boolean isAi() { return ai.get(); }
  public void setAi(boolean value) { ai.set(value); }
  public BooleanProperty aiProperty() { return ai; }
  public boolean isObserver() { return observer.get(); }
  public void setObserver(boolean value) { observer.set(value); }
  public BooleanProperty observerProperty() { return observer; }

  public LobbyRole getRole() { return role.get(); }
  public void setRole(LobbyRole value) { role.set(value); }
  public ObjectProperty<LobbyRole> roleProperty() { return role; }
  public String getGroupRole() { return groupRole.get(); }
  public void setGroupRole(String value) { groupRole.set(value); }
  public StringProperty groupRoleProperty() { return groupRole; }

  public Integer getRating() { return rating.get(); }
  public void setRating(Integer value) { rating.set(value); }
  public ObjectProperty<Integer> ratingProperty() { return rating; }
  public Integer getCpu() { return cpu.get(); }
  public void setCpu(Integer value) { cpu.set(value); }
  public ObjectProperty<Integer> cpuProperty() { return cpu; }

  public boolean isDisconnected() { return disconnected.get(); }
  public void setDisconnected(boolean value) { disconnected.set(value); }
  public BooleanProperty disconnectedProperty() { return disconnected; }
  public boolean isGloballyMuted() { return globallyMuted.get(); }
  public void setGloballyMuted(boolean value) { globallyMuted.set(value); }
  public BooleanProperty globallyMutedProperty() { return globallyMuted; }

  /**
   * A seat counts as human only if it is neither AI nor observer.
   */
  public boolean isHuman() { return !ai.get() && !observer.get(); }

  public int getPendingStartSpot() { return pendingStartSpot; }

  /**
   * Resetting the counter gives each new request its own one-snapshot grace period.
   */
  public void setPendingStartSpot(int value) {
    pendingStartSpot = value;
    pendingStartSpotSnapshots = 0;
  }

  public void clearPendingStartSpot() {
    pendingStartSpot = -1;
    pendingStartSpotSnapshots = 0;
  }

  /**
   * Returns true while the pending value should be shown instead of serverStartSpot. Example with
   * pending 3: server 5 raises the count to 1 and returns true; a second server 5 raises it to 2,
   * clears, and returns false. A server 3 at any point clears and returns false. With nothing
   * pending it always returns false.
   */
  public boolean keepPendingStartSpotFor(int serverStartSpot) {
    if (pendingStartSpot < 0) {
      return false;
    }
    if (pendingStartSpot == serverStartSpot) {
      clearPendingStartSpot();
      return false;
    }
    pendingStartSpotSnapshots++;
    if (pendingStartSpotSnapshots <= 1) {
      return true;
    }
    clearPendingStartSpot();
    return false;
  }
}
