/*
 * Decides whether games and replays launch through the engine, keeps installations current in
 * background tasks, and builds launch targets from verified installations. One root under the base
 * data directory serves games and replays, and another serves server simulation. Each root has its
 * own manifest URL pair and its own in-flight future, so concurrent callers share one update.
 * Preparation runs the installer's update in a high-priority task, then also updates the game Lua
 * package when the descriptor sits next to the executable. The target methods start no download
 * and turn IO failures into GameLaunchException.
 */
package com.alnofen.client.engine;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.fa.GameLaunchTarget;
import com.alnofen.client.game.error.GameLaunchException;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.task.CompletableTask;
import com.alnofen.client.task.TaskService;
import com.sun.jna.Platform;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class GapEngineService {

	private final PreferencesService preferencesService;
	private final ModeratorService moderatorService;
	private final ClientProperties properties;
	private final TaskService tasks;
	private final GapEngineInstaller installer;
	private final I18n i18n;
	private final GapGameLuaInstaller gameLua;
	/**
	 * Each holds the last submitted update, which is handed back while unfinished; both are
	 * guarded by the synchronized prepare methods.
	 */
	private CompletableFuture<Void> pending;
	private CompletableFuture<Void> pendingServer;

	public Path serverInstallationRoot() {
		return preferencesService.getPreferences().getData().getBaseDataDirectory().resolve("gap-engine-server");
	}

	/**
	 * Server simulation is offered only on Windows.
	 */
	public boolean serverSimulationSupported() { return Platform.isWindows(); }

	public synchronized CompletableFuture<Void> prepareForServerSimulation() {
		if (!serverSimulationSupported()) {
			return CompletableFuture.failedFuture(new GameLaunchException(
					"Server simulation is not supported on this platform", null, "settings.gapEngine.serverSimulation.required"));
		}
		if (pendingServer != null && !pendingServer.isDone()) return pendingServer;
		var config = properties.getGapEngine();
		// thenRun checks the installed target afterwards, so a package lacking the server-mode
		// marker fails the returned future.
		pendingServer = prepareInstallation(serverInstallationRoot(), config.getServerManifestUrl(),
				config.getServerManifestFallbackUrl()).thenRun(this::targetForServerSimulation);
		return pendingServer;
	}

	public GameLaunchTarget targetForServerSimulation() {
		if (!serverSimulationSupported()) {
			throw new GameLaunchException("Server simulation is not supported on this platform", null,
					"settings.gapEngine.serverSimulation.required");
		}
		var target = installedTarget(serverInstallationRoot());
		// The marker file must sit beside the executable; without it the install is refused for
		// server use.
		if (!Files.isRegularFile(target.executable().getParent().resolve("gap-engine-server-mode-v1"))) {
			throw new GameLaunchException("The installed package has no server simulation support", null,
					"gapEngine.update.failed");
		}
		return target;
	}

	public Path installationRoot() {
		return preferencesService.getPreferences().getData().getBaseDataDirectory().resolve("gap-engine");
	}

	public CompletableFuture<Void> prepareForReplay() { return prepare(false); }
	public CompletableFuture<Void> prepareForGame() { return prepare(true); }

	/**
	 * Returns false off Windows and macOS, or when the preference is off. Only an enabled game
	 * additionally needs moderator permission; a denial throws, and replays never check it.
	 */
	private boolean enabled(boolean game) {
		var preferences = preferencesService.getPreferences().getForgedAlliance();
		boolean selected = game ? preferences.isGapEngineForGames() : preferences.isGapEngineForReplays();
		if (!Platform.isWindows() && !Platform.isMac() || !selected) return false;
		if (game && !moderatorService.canUseGapEngineInGames()) {
			throw new GameLaunchException("Gap Engine match access denied", null, "settings.gapEngine.accessDenied");
		}
		return true;
	}

	private synchronized CompletableFuture<Void> prepare(boolean game) {
		// A disabled engine completes immediately without touching the installer, and a denial
		// becomes a failed future.
		try { if (!enabled(game)) return CompletableFuture.completedFuture(null); }
		catch (GameLaunchException denied) { return CompletableFuture.failedFuture(denied); }
		if (pending != null && !pending.isDone()) return pending;
		var config = properties.getGapEngine();
		pending = prepareInstallation(installationRoot(), config.getManifestUrl(), config.getManifestFallbackUrl());
		return pending;
	}

	private CompletableFuture<Void> prepareInstallation(Path root, String primary, String fallback) {
		// Null and blank URLs are dropped and duplicates removed, with primary kept first. An
		// empty list makes update fall back to the installed engine or fail.
		var sources = Stream.of(primary, fallback).filter(Objects::nonNull).filter(url -> !url.isBlank())
				.map(URI::create).distinct().toList();
		var task = new CompletableTask<Void>(CompletableTask.Priority.HIGH) {
			@Override protected Void call() {
				updateTitle(i18n.get("gapEngine.update.title"));
				updateMessage(i18n.get("gapEngine.update.checking"));
				// A negative progress value shows as indeterminate until the first download bytes
				// arrive.
				updateProgress(-1, 1);
				try {
					// The callback runs on the download thread for each chunk, switching the
					// message to downloading.
					var executable = installer.update(root, sources, (done, total) -> {
						updateMessage(i18n.get("gapEngine.update.downloading"));
						updateProgress(done, total);
					});
					if (Files.isRegularFile(executable.getParent().resolve(GapEngineInstaller.GAME_LUA_DESCRIPTOR)))
						gameLua.update();
					updateMessage(i18n.get("gapEngine.update.ready"));
					updateProgress(1, 1);
					return null;
				} catch (IOException error) {
					// Only IO failures are wrapped; other exceptions leave the task unchanged.
					throw new GameLaunchException("Gap Engine update failed", error, "gapEngine.update.failed");
				}
			}
		};
		return tasks.submitTask(task).getFuture();
	}

	public GameLaunchTarget targetForReplay() { return target(false); }
	public GameLaunchTarget targetForGame() { return target(true); }

	/**
	 * Disabled means the standard launch target; enabled means the already installed engine, with
	 * no update.
	 */
	private GameLaunchTarget target(boolean game) {
		var preferences = preferencesService.getPreferences();
		if (!enabled(game)) return GameLaunchTarget.standard(preferences);
		return installedTarget(installationRoot());
	}

	private GameLaunchTarget installedTarget(Path root) {
		var preferences = preferencesService.getPreferences();
		try {
			var executable = installer.installedExecutable(root);
			// The UI archive is only looked up when the descriptor marks a game Lua release;
			// otherwise it stays null.
			var uiArchive = Files.isRegularFile(executable.getParent().resolve(GapEngineInstaller.GAME_LUA_DESCRIPTOR))
					? gameLua.installedArchive() : null;
			return GameLaunchTarget.gapEngine(preferences, executable, uiArchive);
		} catch (IOException error) {
			throw new GameLaunchException("Gap Engine installation is unavailable", error, "gapEngine.update.failed");
		}
	}
}
