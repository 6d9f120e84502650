/*
 * Runs the Linux runtime preparation once at a time as a background task and mirrors its state
 * into read-only JavaFX properties for the UI. prepare validates the preferred runtime, returns at
 * once when nothing needs doing, and otherwise submits a high-priority task whose progress
 * callbacks update the status text and progress. Property changes are posted to the JavaFX thread.
 */
package com.alnofen.client.fa;

import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.task.CompletableTask;
import com.alnofen.client.task.TaskService;
import com.sun.jna.Platform;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/** Runs the Linux game-runtime preparation and exposes its progress. */
@Service
@RequiredArgsConstructor
@Lazy
public class LinuxRuntimePreparation {
	private final PreferencesService preferences;
	private final TaskService tasks;
	private final I18n i18n;
	private final ReadOnlyBooleanWrapper busy = new ReadOnlyBooleanWrapper();
	private final ReadOnlyStringWrapper status = new ReadOnlyStringWrapper();
	private final ReadOnlyDoubleWrapper progress = new ReadOnlyDoubleWrapper(-1);
	/**
	 * Guarded by the synchronized prepare, so concurrent callers share one running preparation.
	 */
	private CompletableFuture<Void> pending;

	public ReadOnlyBooleanProperty busyProperty() {
		return busy.getReadOnlyProperty();
	}

	public ReadOnlyStringProperty statusProperty() {
		return status.getReadOnlyProperty();
	}

	public ReadOnlyDoubleProperty progressProperty() {
		return progress.getReadOnlyProperty();
	}

	public synchronized CompletableFuture<Void> prepare() {
		// Off Linux there is nothing to prepare, so callers get an already completed future.
		if (!Platform.isLinux()) return CompletableFuture.completedFuture(null);
		// A preparation still running is returned again rather than starting a second one.
		if (pending != null && !pending.isDone()) return pending;
		var runtime = preferences.getLinuxGameRuntime();
		try {
			runtime.validate();
			// An already prepared runtime only updates the status to ready and full progress.
			if (runtime.isPrepared()) {
				JavaFxUtil.runLater(() -> {
					status.set(i18n.get("settings.linux.phase.ready"));
					progress.set(1);
				});
				return CompletableFuture.completedFuture(null);
			}
		} catch (RuntimeException error) {
			// Validation failures are shown in the status and returned as a failed future; no task
			// is started.
			JavaFxUtil.runLater(() -> status.set(i18n.get("settings.linux.failed") + " " + error.getMessage()));
			return CompletableFuture.failedFuture(error);
		}
		JavaFxUtil.runLater(() -> {
			busy.set(true);
			// -1 marks the progress as indeterminate until the first update with a known total.
			progress.set(-1);
			status.set(i18n.get("settings.linux.phase.tools"));
		});
		var task = new CompletableTask<Void>(CompletableTask.Priority.HIGH) {
			@Override
			protected Void call() throws Exception {
				updateTitle(i18n.get("settings.linux.prepare"));
				runtime.prepareDetailed(update -> {
					var base = i18n.get("settings.linux.phase." + update.phase());
					// With a known total the message adds sizes, e.g. 5,242,880 of 10,485,760
					// bytes gives " 5.0 / 10.0 MiB (50%)" and progress 0.5.
					var message = update.total() > 0
							? base + String.format(Locale.ROOT, " %.1f / %.1f MiB (%.0f%%)",
									update.bytes() / 1_048_576.0, update.total() / 1_048_576.0,
									100.0 * update.bytes() / update.total())
							: base;
					// Progress is capped at 1 in case bytes exceed the reported total; without a
					// total it stays indeterminate.
					var determinate = update.total() > 0
							? Math.min(1, (double) update.bytes() / update.total()) : -1;
					updateProgress(determinate, 1);
					updateMessage(message);
					JavaFxUtil.runLater(() -> {
						status.set(message);
						progress.set(determinate);
					});
				});
				return null;
			}
		};
		pending = tasks.submitTask(task).getFuture();
		// On completion busy is cleared; success shows ready at full progress, failure shows the
		// deepest cause's message with indeterminate progress.
		pending.whenComplete((ignored, error) -> JavaFxUtil.runLater(() -> {
			busy.set(false);
			progress.set(error == null ? 1 : -1);
			status.set(error == null
					? i18n.get("settings.linux.phase.ready")
					: i18n.get("settings.linux.failed") + " " + rootError(error).getMessage());
		}));
		return pending;
	}

	/**
	 * Follows getCause to the end of the chain, so wrapper exceptions such as those from the
	 * future do not hide the original message.
	 */
	private static Throwable rootError(Throwable error) {
		while (error.getCause() != null) error = error.getCause();
		return error;
	}
}
