/*
 * Stages a client update as a medium-priority background task and yields the launcher path of the
 * prepared release. Each injection gets a fresh instance because of the prototype scope, and
 * setUpdateInfo must be called before the task runs, since call passes the field as it is to the
 * stager. The stager reports back through a listener that turns downloaded bytes and phase counts
 * into the task's title and progress.
 */
package com.alnofen.client.update;

import com.alnofen.client.i18n.I18n;
import com.alnofen.client.task.CompletableTask;

import java.nio.file.Path;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Background task that stages a client update and yields the launcher of the prepared release.
 */
@Component
@Scope("prototype")
public class PrepareClientUpdateTask extends CompletableTask<Path> {

	private final ClientUpdateStager stager;
	private final I18n i18n;
	private UpdateInfo updateInfo;

	public PrepareClientUpdateTask(ClientUpdateStager stager, I18n i18n) {
		super(Priority.MEDIUM);
		this.stager = stager;
		this.i18n = i18n;
	}

	@Override
	protected Path call() throws Exception {
		final String preparingTitle = i18n.get("clientUpdatePrepareTask.title");
		final String downloadTitle = i18n.get("clientUpdateDownloadTask.title");
		final String finalizingTitle = i18n.get("clientUpdateFinalizeTask.title");
		updateTitle(preparingTitle);
		// Progress is -1 of 1 wherever no positive total is known, which also happens in both
		// callbacks below.
		updateProgress(-1, 1);

		final PreparedClientUpdate prepared = stager.stage(updateInfo, new ClientUpdateStager.ProgressListener() {
			@Override
			public void update(long received, long total) {
				updateTitle(downloadTitle);
				if (total > 0) {
					updateProgress(received, total);
				} else {
					updateProgress(-1, 1);
				}
			}

			@Override
			public void phase(ClientUpdateStager.Phase phase, long completed, long total) {
				// Any phase other than PREPARING gets the finalizing title.
				updateTitle(phase == ClientUpdateStager.Phase.PREPARING ? preparingTitle : finalizingTitle);
				if (total > 0) updateProgress(completed, total);
				else updateProgress(-1, 1);
			}
		});
		return prepared.launcher();
	}

	public void setUpdateInfo(UpdateInfo updateInfo) {
		this.updateInfo = updateInfo;
	}

}
