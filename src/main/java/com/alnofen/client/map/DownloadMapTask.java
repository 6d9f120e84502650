/*
 * Runs as a high-priority task. call checks that setMapVersion came first, titles the task with
 * the map's folder name and makes sure the maps directory exists. It then streams the download
 * through a progress counter straight into a zip unpacker. Nothing is buffered to a temporary
 * file, so the zip is unpacked as bytes arrive and progress counts bytes received. The maps
 * directory is read from preferences on each run.
 */
package com.alnofen.client.map;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.domain.MapVersionBean;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.task.CompletableTask;
import com.alnofen.client.util.ProgressInputStream;

import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.zip.ZipInputStream;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** Downloads a vault map's zip and unpacks it into the maps folder; the status bar shows its title and progress. */
@Component
@Scope("prototype")
public class DownloadMapTask extends CompletableTask<Void> {

  private final PreferencesService preferencesService;
  private final ClientProperties clientProperties;
  private final I18n i18n;

  private MapVersionBean mapVersion;

  public DownloadMapTask(PreferencesService preferencesService, ClientProperties clientProperties, I18n i18n) {
    super(Priority.HIGH);
    this.preferencesService = preferencesService;
    this.clientProperties = clientProperties;
    this.i18n = i18n;
  }

  public void setMapVersion(MapVersionBean mapVersion) {
    this.mapVersion = mapVersion;
  }

  @Override
  protected Void call() throws Exception {
    // Without a prior setMapVersion call the task fails here, before any network or disk work.
    Objects.requireNonNull(mapVersion, "mapVersion has not been set");
    updateTitle(i18n.get("mapDownloadTask.title", mapVersion.getFolderName()));
    Path mapsDirectory = preferencesService.getPreferences().getForgedAlliance().getMapsDirectory();
    Files.createDirectories(mapsDirectory);
    URLConnection connection = mapVersion.getDownloadUrl().openConnection();
    connection.setRequestProperty("User-Agent", String.valueOf(clientProperties.getUserAgent()));
    // The size comes from the response; getContentLengthLong returns -1 when the server sends
    // none, and that -1 becomes the progress total.
    long total = connection.getContentLengthLong();
    try (InputStream in = new ProgressInputStream(connection.getInputStream(), read -> updateProgress(read, total));
         ZipInputStream zip = new ZipInputStream(in)) {
      MapService.unzip(zip, mapsDirectory);
    }
    return null;
  }
}
