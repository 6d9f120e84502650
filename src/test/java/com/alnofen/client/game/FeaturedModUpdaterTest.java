/*
 * Checks that FeaturedModUpdater takes a featured mod's file list from the API, stores each file
 * under its group in the data directory, and on a later update restores an installed copy that was
 * changed. The mocked API returns one FeaturedModFile whose URL is a file URI to a temp file and
 * whose MD5 is computed from that file's content, so the download and the hash check run without a
 * network.
 */
package com.alnofen.client.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.io.FeaturedModFileCacheService;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.commons.api.dto.FeaturedModFile;
import com.alnofen.commons.api.elide.ElideNavigator;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import reactor.core.publisher.Flux;

class FeaturedModUpdaterTest {

  @TempDir
  Path temp;

  @Test
  @SuppressWarnings("unchecked")
  void theFilesOfTheFeaturedModAreDownloadedIntoTheCacheAndAChangedInstalledCopyIsReplaced() throws Exception {
    byte[] content = "-- init\n".getBytes(StandardCharsets.UTF_8);
    Path source = Files.write(temp.resolve("init.lua"), content);
    FeaturedModFile file = new FeaturedModFile();
    file.setGroup("bin");
    file.setName("init.lua");
    file.setMd5(Hashing.md5().hashBytes(content).toString());
    file.setUrl(source.toUri().toString());
    GapApiAccessor api = mock(GapApiAccessor.class);
    when(api.getMany(any(ElideNavigator.class))).thenReturn(Flux.just(file));
    Preferences preferences = new Preferences();
    // The data directory sits inside the temp folder, so the installed file lands at
    // data/bin/init.lua, that is, the base directory, the file's group and its name.
    preferences.getData().setBaseDataDirectory(temp.resolve("data"));
    PreferencesService preferencesService = mock(PreferencesService.class);
    when(preferencesService.getPreferences()).thenReturn(preferences);
    FeaturedModUpdater updater = new FeaturedModUpdater(api, new FeaturedModFileCacheService(preferencesService),
        preferencesService);

    Path installed = temp.resolve("data/bin/init.lua");
    // update returns a future, and it is awaited so the files are in place before they are read.
    updater.update("faf").get(10, TimeUnit.SECONDS);
    assertEquals("-- init\n", Files.readString(installed));

    // The source is deleted before the second update, so the restored content can only come from
    // what the first update stored, and the edited installed copy must be overwritten with it.
    Files.delete(source);
    Files.writeString(installed, "changed");
    updater.update("faf").get(10, TimeUnit.SECONDS);
    assertEquals("-- init\n", Files.readString(installed));
  }
}
