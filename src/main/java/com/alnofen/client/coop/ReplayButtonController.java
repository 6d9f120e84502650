/*
 * Backs one replay button of the coop leaderboard: the replay id it holds decides whether the
 * button is enabled, and a click posts a ShowReplayEvent with that id on the shared event bus.
 */
package com.alnofen.client.coop;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.main.event.ShowReplayEvent;
import com.google.common.eventbus.EventBus;

import javafx.scene.control.Button;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** A button of the coop leaderboard that opens the replay of a result. */
@Component
@Scope("prototype")
public class ReplayButtonController implements Controller<Button> {

  /** Field-injected: the replay button's view may also build this controller without the factory. */
  @Autowired
  private EventBus eventBus;

  public Button replayButtonRoot;

  private Integer replayId;

  /**
   * Needs replayButtonRoot to be set already, because it disables the button at once when the id
   * is null.
   */
  public void setReplayId(Integer replayId) {
    this.replayId = replayId;
    replayButtonRoot.setDisable(replayId == null);
  }

  /**
   * Posts nothing while there is no id or no injected bus.
   */
  public void onClicked() {
    if (replayId != null && eventBus != null) {
      eventBus.post(new ShowReplayEvent(replayId));
    }
  }

  @Override
  public Button getRoot() {
    return replayButtonRoot;
  }
}
