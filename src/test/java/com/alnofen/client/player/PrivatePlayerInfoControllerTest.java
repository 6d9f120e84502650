/*
 * Renders the private-chat player card on the JavaFX thread. It checks that the game area becomes
 * visible when the chat user gets a player, and that player a game, only after the card was bound
 * to the user. The result crosses threads through a CompletableFuture that is read with a 10 s
 * limit.
 */
package com.alnofen.client.player;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.alnofen.client.chat.ChatChannelUser;
import com.alnofen.client.domain.GameBean;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx2j.theme.chat.PrivateUserInfoBuilder;
import com.alnofen.client.i18n.I18n;

import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

/** The card beside a private chat, for a user whose player becomes known after the chat opened. */
class PrivatePlayerInfoControllerTest {

  @Test
  void cardShowsTheGameOfAPlayerKnownOnlyAfterTheChatOpened() throws Exception {
    try {
      // Platform.startup may run only once per JVM; a second call throws IllegalStateException,
      // which is ignored here.
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test
    }
    PrivatePlayerInfoController card = new PrivatePlayerInfoController(mock(I18n.class));
    ChatChannelUser bob = new ChatChannelUser("bob", "bob");
    PlayerBean player = new PlayerBean();

    CompletableFuture<Boolean> shown = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        new PrivateUserInfoBuilder().build(card, null, ResourceBundle.getBundle("i18n/messages"), type -> mock(type));
        // The order matters: the card is bound first, so the later player and game changes must
        // reach it through listeners.
        card.setChatUser(bob);
        bob.setPlayer(player);
        player.setGame(new GameBean());
        shown.complete(card.gameDetailWrapper.isVisible());
      } catch (Throwable e) {
        // Failures are passed back, so the test fails with the cause instead of a 10 s timeout.
        shown.completeExceptionally(e);
      }
    });
    assertThat(shown.get(10, TimeUnit.SECONDS)).isTrue();
  }
}
