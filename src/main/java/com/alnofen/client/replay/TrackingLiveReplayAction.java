/*
 * Two named constants; the enum has no behaviour of its own.
 */
package com.alnofen.client.replay;

public enum TrackingLiveReplayAction {
    NOTIFY_ME,
    RUN_REPLAY
}
