/*
 * Feeds a SupportDiagnosticInfo request for player 2 to the listener that
 * SupportDiagnosticsService registers on the lobby accessor when it is constructed. The current
 * player is also 2, so the service must answer "READY" with a Base64 zip. That zip must hold the
 * client log under "client/" and a manifest.json, and the log must keep ordinary lines while
 * losing the bearer token.
 */
package com.alnofen.client.diagnostics;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.commons.lobby.SupportDiagnosticInfo;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

/** The requested player's client answers a moderator's diagnostics request with its scrubbed logs. */
class SupportDiagnosticsServiceTest {

  @TempDir
  Path logs;

  @Test
  @SuppressWarnings("unchecked")
  void answersARequestForThisPlayerWithItsScrubbedLogArchive() throws Exception {
    // The word "abc" appears only in the bearer token, so its absence later shows the
    // authorization line was scrubbed.
    Files.writeString(logs.resolve("client.log"), "started\nauthorization: Bearer abc\n");
    GapServerAccessor lobby = mock(GapServerAccessor.class);
    PlayerService playerService = mock(PlayerService.class);
    PlayerBean me = new PlayerBean();
    me.setId(2);
    when(playerService.getCurrentPlayer()).thenReturn(me);
    // The instance is not kept, because its constructor's listener registration is all the test
    // needs.
    new SupportDiagnosticsService(lobby, playerService, new SupportLogArchive(), mock(NotificationService.class), logs);
    ArgumentCaptor<Consumer<SupportDiagnosticInfo>> listener = ArgumentCaptor.forClass(Consumer.class);
    verify(lobby).addEventListener(eq(SupportDiagnosticInfo.class), listener.capture());

    // The request's player id, 2, matches the current player's id, which is the case the service
    // answers.
    listener.getValue().accept(new SupportDiagnosticInfo("r1", 2, 1, "bob", List.of("CLIENT"), 0, "REQUESTED", null));

    ArgumentCaptor<String> archive = ArgumentCaptor.forClass(String.class);
    // timeout(5000) waits for the answer, which the service may send from another thread.
    verify(lobby, timeout(5000)).sendSupportDiagnosticResult(eq("r1"), eq("READY"), archive.capture());
    List<String> entries = new ArrayList<>();
    String clientLog = null;
    // The captured string is decoded from Base64 and read entry by entry. Only client/client.log
    // is kept as text.
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(archive.getValue())))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        entries.add(entry.getName());
        if (entry.getName().equals("client/client.log")) {
          clientLog = new String(zip.readAllBytes());
        }
      }
    }
    // Exactly these two entries, in any order, are allowed in the archive.
    assertThat(entries).containsExactlyInAnyOrder("client/client.log", "manifest.json");
    assertThat(clientLog).contains("started").doesNotContain("abc");

  }
}
