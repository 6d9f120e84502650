/*
 * Holds one queue's server-reported figures and the own search state as observable properties, so
 * the queue cards can listen for changes. TeamMatchmakingService writes them and finds a queue by
 * its name.
 */
package com.alnofen.client.teammatchmaking;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

import java.time.OffsetDateTime;

/** A matchmaker queue as the lobby server reports it, and the own search in it. */
public class MatchmakingQueue {

  /** What happened last to the own search in this queue. */
  public enum MatchingStatus { MATCH_FOUND, GAME_LAUNCHING, MATCH_CANCELLED }

  /**
   * Fixed at creation; the service matches server updates to queues by this exact name.
   */
  private final String name;
  private final IntegerProperty teamSize = new SimpleIntegerProperty();
  private final IntegerProperty playersInQueue = new SimpleIntegerProperty();
  /**
   * An absolute time that the service computes from the server's delta in seconds; null when no
   * delta is sent.
   */
  private final ObjectProperty<OffsetDateTime> queuePopTime = new SimpleObjectProperty<>();
  /**
   * True while the last search info reports the state "start"; a found match sets it to false.
   */
  private final BooleanProperty joined = new SimpleBooleanProperty();
  /**
   * Null means there is no match state to show.
   */
  private final ObjectProperty<MatchingStatus> matchingStatus = new SimpleObjectProperty<>();

  public MatchmakingQueue(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public int getTeamSize() {
    return teamSize.get();
  }

  public IntegerProperty teamSizeProperty() {
    return teamSize;
  }

  public int getPlayersInQueue() {
    return playersInQueue.get();
  }

  public IntegerProperty playersInQueueProperty() {
    return playersInQueue;
  }

  public OffsetDateTime getQueuePopTime() {
    return queuePopTime.get();
  }

  public ObjectProperty<OffsetDateTime> queuePopTimeProperty() {
    return queuePopTime;
  }

  public boolean isJoined() {
    return joined.get();
  }

  public BooleanProperty joinedProperty() {
    return joined;
  }

  public MatchingStatus getMatchingStatus() {
    return matchingStatus.get();
  }

  public ObjectProperty<MatchingStatus> matchingStatusProperty() {
    return matchingStatus;
  }
}
