/*
 * Runs both sides of a log request that passes through the lobby server. request stores a sink for
 * the target player, sends the request and completes when the server sends it back as REQUESTED.
 * Every SupportDiagnosticInfo event goes through onInfo. If this player is the target of a new
 * request, the logs are collected and answered on Reactor's boundedElastic scheduler. If this
 * player made the request, the waiting sink is settled, any archive is decoded and kept by id, and
 * the outgoing list is updated, which save later reads.
 */
package com.alnofen.client.diagnostics;

import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.logging.LoggingService;
import com.alnofen.client.notification.NotificationService;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.remote.GapServerAccessor;
import com.alnofen.commons.lobby.SupportDiagnosticInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoSink;
import reactor.core.scheduler.Schedulers;

/**
 * Diagnostics requests over the lobby server. A moderator's request reaches the requested
 * player's client, which collects its scrubbed logs ({@link SupportLogArchive}) and sends them
 * back; the moderator's table of outgoing requests follows their status, and a READY archive can
 * be saved as a zip.
 */
@Slf4j
@Service
public class SupportDiagnosticsService {

  /**
   * Status texts compared with the server's events; answer also sends NO_LOGS and FAILED, written
   * in place.
   */
  static final String REQUESTED = "REQUESTED";
  static final String READY = "READY";

  /**
   * How long request waits for the server to send the request back before it fails with a timeout.
   */
  private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);

  private final GapServerAccessor gapServerAccessor;
  private final PlayerService playerService;
  private final SupportLogArchive supportLogArchive;
  private final NotificationService notificationService;
  private final Path logDirectory;

  private final ObservableList<SupportDiagnostic> outgoing = FXCollections.observableArrayList();
  /**
   * Decoded zip bytes per request id, filled from server events and read by save; nothing here
   * removes entries.
   */
  private final Map<String, byte[]> archiveById = new ConcurrentHashMap<>();
  /**
   * Holds at most one waiting sink per target player: a second request for the same player
   * replaces the first sink, which then ends only by its timeout.
   */
  private final Map<Integer, MonoSink<SupportDiagnostic>> pendingByTarget = new ConcurrentHashMap<>();

  @Autowired
  public SupportDiagnosticsService(GapServerAccessor gapServerAccessor, PlayerService playerService,
                                   SupportLogArchive supportLogArchive, NotificationService notificationService) {
    this(gapServerAccessor, playerService, supportLogArchive, notificationService, LoggingService.FAF_LOG_DIRECTORY);
  }

  SupportDiagnosticsService(GapServerAccessor gapServerAccessor, PlayerService playerService,
                            SupportLogArchive supportLogArchive, NotificationService notificationService, Path logDirectory) {
    this.gapServerAccessor = gapServerAccessor;
    this.playerService = playerService;
    this.supportLogArchive = supportLogArchive;
    this.notificationService = notificationService;
    this.logDirectory = logDirectory;
    // Registers onInfo during construction, so events are handled from the moment the bean exists.
    gapServerAccessor.addEventListener(SupportDiagnosticInfo.class, this::onInfo);
  }

  /** The requests this user made, newest last; the list the request dialog shows. */
  public ObservableList<SupportDiagnostic> outgoing() {
    return outgoing;
  }

  public String categories(SupportDiagnostic diagnostic) {
    return String.join(", ", diagnostic.categories());
  }

  public String status(SupportDiagnostic diagnostic) {
    return diagnostic.status();
  }

  /**
   * Asks for the logs of an online player; completes with the request once the server took it,
   * fails when the player is offline or the server does not answer.
   */
  public Mono<SupportDiagnostic> request(int playerId, List<String> categories) {
    return Mono.<SupportDiagnostic>create(sink -> {
          // The sink is stored before the request is sent, so a quick answer finds it. onDispose
          // runs after success, error, timeout or cancel and removes the entry only while it is
          // still this sink.
          pendingByTarget.put(playerId, sink);
          sink.onDispose(() -> pendingByTarget.remove(playerId, sink));
          // List.copyOf keeps later changes to the caller's list out of what is sent.
          gapServerAccessor.requestSupportDiagnostic(playerId, List.copyOf(categories));
        })
        .timeout(REQUEST_TIMEOUT);
  }

  /** Lets the user pick a file and writes the READY archive of the request there. */
  public void save(SupportDiagnostic diagnostic, Window owner) {
    byte[] archive = archiveById.get(diagnostic.id());
    // Only requests whose archive has arrived can be saved; for any other the method returns
    // without a dialog.
    if (archive == null) {
      return;
    }
    FileChooser chooser = new FileChooser();
    // For target "p" and id "x1" the dialog proposes diagnostics-p-x1.zip.
    chooser.setInitialFileName("diagnostics-" + diagnostic.targetName() + "-" + diagnostic.id() + ".zip");
    chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("ZIP", "*.zip"));
    File file = chooser.showSaveDialog(owner);
    // A null file means the dialog was closed without a choice.
    if (file == null) {
      return;
    }
    try {
      Files.write(file.toPath(), archive);
    } catch (IOException e) {
      log.warn("Saving diagnostics {} failed", diagnostic.id(), e);
      notificationService.addImmediateErrorNotification(e, "support.saveFailed", file);
    }
  }

  private void onInfo(SupportDiagnosticInfo info) {
    PlayerBean me = playerService.getCurrentPlayer();
    // Events are dropped until a current player is known, because both branches compare against
    // that player's id.
    if (me == null) {
      return;
    }
    SupportDiagnostic diagnostic = new SupportDiagnostic(info.getId(), info.getTargetId(), info.getRequesterId(),
        info.getTargetName(), info.getCategories(), info.getCreatedAt(), info.getStatus());
    // Both conditions can hold for one event when a player asks for their own logs; collecting
    // runs on boundedElastic because it reads log files.
    if (info.getTargetId() == me.getId() && REQUESTED.equals(info.getStatus())) {
      Schedulers.boundedElastic().schedule(() -> answer(diagnostic, me.getId()));
    }
    if (info.getRequesterId() == me.getId()) {
      onOwnRequestChanged(diagnostic, info);
    }
  }

  private void onOwnRequestChanged(SupportDiagnostic diagnostic, SupportDiagnosticInfo info) {
    // Removing before settling means each sink is settled at most once; a REQUESTED status
    // completes request, and any other status, such as OFFLINE, makes it fail.
    MonoSink<SupportDiagnostic> pending = pendingByTarget.remove(info.getTargetId());
    if (pending != null) {
      if (REQUESTED.equals(info.getStatus())) {
        pending.success(diagnostic);
      } else {
        pending.error(new IllegalStateException("Diagnostics of player " + info.getTargetId() + ": " + info.getStatus()));
      }
    }
    // Events with an empty id only settle the waiting request; they are neither kept nor listed.
    if (info.getId().isEmpty()) {
      return;
    }
    if (info.getArchive() != null) {
      archiveById.put(info.getId(), Base64.getDecoder().decode(info.getArchive()));
    }
    // An entry with the same id is replaced in place, so each request shows once with its newest
    // status; a new one is appended, which keeps the newest last.
    JavaFxUtil.runLater(() -> {
      for (int i = 0; i < outgoing.size(); i++) {
        if (outgoing.get(i).id().equals(diagnostic.id())) {
          outgoing.set(i, diagnostic);
          return;
        }
      }
      outgoing.add(diagnostic);
    });
  }

  private void answer(SupportDiagnostic diagnostic, int playerId) {
    String status;
    String archive = null;
    try {
      // validate throws IllegalArgumentException, a RuntimeException, so a bad request is answered
      // FAILED rather than left unanswered.
      diagnostic.validate(playerId);
      archive = Base64.getEncoder().encodeToString(supportLogArchive.collect(logDirectory, diagnostic));
      status = READY;
    } catch (SupportLogArchive.NoLogsException e) {
      status = "NO_LOGS";
    } catch (IOException | RuntimeException e) {
      log.warn("Collecting diagnostics {} failed", diagnostic.id(), e);
      status = "FAILED";
    }
    // A result is sent in every case; archive stays null unless the status is READY.
    gapServerAccessor.sendSupportDiagnosticResult(diagnostic.id(), status, archive);
  }
}
