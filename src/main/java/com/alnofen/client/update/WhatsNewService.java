/*
 * Schedules a release-notes dialog after login and shows it only once the window is focused and no
 * game, queue, launch, dialog or alert is active. afterLogin asks ReleaseNotesCatalog.startup
 * whether to show the notes, only record the version, or do nothing. When showing, a repeating
 * two-second Timeline checks those conditions until it can call show. The fields pending, showing
 * and activeDialog are shared by afterLogin, show and stop; stop cancels the polling and closes an
 * open dialog without recording it, while a user-closed dialog records its version through
 * remember.
 */
package com.alnofen.client.update;

import com.alnofen.client.game.GameService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.main.event.NavigateEvent;
import com.alnofen.client.main.event.NavigationItem;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.teammatchmaking.TeamMatchmakingService;
import com.alnofen.client.theme.UiService;
import com.alnofen.client.ui.dialog.Dialog;
import com.google.common.eventbus.EventBus;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import javax.annotation.PreDestroy;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/** Shows the release notes of the running client version once after login, when nothing else needs attention. */
@Lazy
@Slf4j
@Service
@RequiredArgsConstructor
public class WhatsNewService {

    private final PreferencesService preferences;
    private final I18n i18n;
    private final UiService ui;
    private final GameService games;
    private final TeamMatchmakingService matchmaking;
    private final EventBus events;
    /**
     * Polling timeline, null when nothing is scheduled; afterLogin replaces it only after stop has
     * cancelled the previous one.
     */
    private Timeline pending;
    /**
     * True from show until the dialog closes or stop runs; afterLogin returns early while it is
     * set, so a repeated login never stacks a second dialog.
     */
    private boolean showing;
    private Dialog activeDialog;

    public void afterLogin(final StackPane host) {
        if (showing) {
            return;
        }
        // Cancels any earlier polling so that repeated logins leave at most one timeline running.
        stop();
        final var current = Version.getCurrentVersion();
        final var prefs = preferences.getPreferences().getGeneral();
        // The last argument is true only outside development mode and when the package manifest
        // carries an implementation version.
        final var startup = ReleaseNotesCatalog.startup(
                prefs.getLastSeenClientVersion(), current, prefs.isShowWhatsNew(),
                !Version.isDevelopmentMode() && Version.class.getPackage().getImplementationVersion() != null);
        // REMEMBER stores the running version as seen without showing anything; any outcome other
        // than SHOW or REMEMBER does nothing.
        if (startup == ReleaseNotesCatalog.Startup.REMEMBER) {
            remember(current);
            return;
        }
        if (startup != ReleaseNotesCatalog.Startup.SHOW) {
            return;
        }
        try {
            final var release = ReleaseNotesCatalog.load().current();
            // On a mismatch nothing is recorded, so the same check runs again on the next login.
            if (!release.version().equals(current)) {
                log.warn("Release notes do not match the running version; deferring What's new");
                return;
            }
            // Every tick that returns without calling stop leaves the timeline running, so the
            // conditions are checked again two seconds later.
            pending = new Timeline(new KeyFrame(Duration.seconds(2), event -> {
                // The preference is read on each tick, so turning it off while the notes are
                // pending cancels them and records the version as seen.
                if (!prefs.isShowWhatsNew()) {
                    stop();
                    remember(current);
                    return;
                }
                // A host detached from its scene ends the polling without recording the version.
                if (host.getScene() == null) {
                    stop();
                    return;
                }
                if (host.getScene().getWindow() == null
                        || !host.getScene().getWindow().isShowing()
                        || !host.getScene().getWindow().isFocused()) {
                    return;
                }
                if (games.isGameRunning()
                        || games.getCurrentGame() != null
                        || matchmaking.isCurrentlyInQueue()
                        || matchmaking.isWaitingForGameLaunch()) {
                    return;
                }
                // While another dialog or alert is open, the release notes remain scheduled.
                if (host.lookup(".dialog") != null || host.lookup(".alert-overlay") != null) {
                    return;
                }
                // Polling is stopped before show; calling stop afterwards would close the newly
                // opened dialog at once.
                stop();
                show(host, release);
            }));
            pending.setCycleCount(Animation.INDEFINITE);
            pending.play();
        } catch (final Exception error) {
            // Covers both catalog loading and timeline setup; no version is recorded, so the next
            // login retries.
            log.warn("Unable to load What's new; will retry on next login", error);
        }
    }

    private void show(final StackPane host, final ReleaseNotesCatalog.Release release) {
        final var ethereal = preferences.getPreferences().getLayoutDesign() == Preferences.LayoutDesign.ETHEREAL;
        final var scroll =
                ReleaseNotesView.create(release, i18n.getUserSpecificLocale(), ethereal);
        scroll.setPrefViewportWidth(650);
        // Viewport height is the host height minus 220, clamped to 180..500: a 600 px host gives
        // 380, a 300 px host gives 180, a 900 px host gives 500.
        scroll.setPrefViewportHeight(Math.max(180, Math.min(500, host.getHeight() - 220)));
        ui.applyEtherealPreferenceColorsTo(scroll);
        final var journal = new Button(i18n.get("main.changelog"));
        final var close = new Button(i18n.get("close"));
        final var spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        final var body = new VBox(14, scroll, new HBox(12, journal, spacer, close));
        final var dialog = ui.showInDialog(host, body, i18n.get("changelog.whatsNew", release.version()));
        showing = true;
        activeDialog = dialog;
        // Every way of closing, whether either button or the dialog itself, records the shown
        // version as seen.
        dialog.setOnDialogClosed(event -> {
            showing = false;
            activeDialog = null;
            remember(release.version());
        });
        close.setOnAction(event -> dialog.close());
        journal.setOnAction(event -> {
            dialog.close();
            // The dialog is closed first, so the version is recorded before navigating to the
            // changelog.
            events.post(new NavigateEvent(NavigationItem.CHANGELOG));
        });
        close.requestFocus();
    }

    private void remember(final String version) {
        preferences.getPreferences().getGeneral().setLastSeenClientVersion(version);
        preferences.storeInBackground();
    }

    @PreDestroy
    public void stop() {
        if (pending != null) {
            pending.stop();
            pending = null;
        }
        if (activeDialog != null) {
            // The close handler is removed first so that closing from here does not record the
            // version as seen.
            activeDialog.setOnDialogClosed(null);
            activeDialog.close();
            activeDialog = null;
            showing = false;
        }
    }
}
