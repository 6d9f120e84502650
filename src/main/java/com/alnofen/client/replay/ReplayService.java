/*
 * Gathers replays from two sources and starts them. Vault searches build Elide navigators, add the
 * shared related-data includes and a page, and map the DTOs to beans. Local replays are listed
 * from the replays folder, newest first, and turned into LocalReplayBean instances from each
 * file's metadata line. Watching a vault replay downloads it through a task and moves it into the
 * replays folder. It then runs the file like a local one, passing the file's metadata to
 * GameService.
 */
package com.alnofen.client.replay;

import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.domain.FeaturedModBean;
import com.alnofen.client.domain.MapBean;
import com.alnofen.client.domain.MapVersionBean;
import com.alnofen.client.domain.ReplayBean;
import com.alnofen.client.game.GameService;
import com.alnofen.client.map.MapService;
import com.alnofen.client.mapstruct.CycleAvoidingMappingContext;
import com.alnofen.client.mapstruct.ReplayMapper;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.task.TaskService;
import com.alnofen.client.vault.search.SearchController.SearchConfig;
import com.alnofen.client.vault.search.SearchController.SortOrder;
import com.alnofen.commons.api.dto.Game;
import com.alnofen.commons.api.elide.ElideNavigator;
import com.alnofen.commons.replay.ReplayDataParser;
import com.alnofen.commons.replay.ReplayMetadata;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.stereotype.Service;

import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

/**
 * The replays: online search through the API, the local replay files of the replays folder,
 * download, and watching a replay through the game service.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ReplayService {

  private final PreferencesService preferencesService;
  private final GapApiAccessor gapApiAccessor;
  private final ReplayMapper replayMapper;
  private final TaskService taskService;
  private final ObjectFactory<ReplayDownloadTask> replayDownloadTaskFactory;
  private final ReplayFileReader replayFileReader;
  private final GameService gameService;
  private final MapService mapService;
  private final PlayerService playerService;
  private final ObjectMapper objectMapper;

  private Path getReplaysDirectory() {
    return preferencesService.getPreferences().getData().getReplaysDirectory();
  }

  /** The local replay files, newest first, one page of them with the number of pages. */
  public CompletableFuture<Tuple2<List<ReplayBean>, Integer>> loadLocalReplayPage(int pageSize, int page) {
    // No executor is given, so this runs on the common fork-join pool. Listing the folder and
    // reading the page's files both happen there.
    return CompletableFuture.supplyAsync(() -> {
      List<Path> files = listLocalReplayFiles();
      // Rounded up and at least one: 25 files with a pageSize of 10 give 3 pages, and an empty
      // folder gives 1.
      int pages = Math.max(1, (files.size() + pageSize - 1) / pageSize);
      // Pages start at 1, so page 2 with a pageSize of 10 skips the first 10 files. Files that
      // can't be read drop out, so a page may hold fewer replays than pageSize.
      List<ReplayBean> replays = files.stream()
          .skip((long) (page - 1) * pageSize)
          .limit(pageSize)
          .map(this::readLocalReplay)
          .flatMap(Optional::stream)
          .toList();
      return Tuples.of(replays, pages);
    });
  }

  private List<Path> listLocalReplayFiles() {
    Path directory = getReplaysDirectory();
    List<Path> files = new ArrayList<>();
    // A missing or unset folder gives no replays instead of an error.
    if (directory == null || !Files.isDirectory(directory)) {
      return files;
    }
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, ReplayFiles.LOCAL_GLOB)) {
      stream.forEach(files::add);
    } catch (IOException e) {
      // Wrapped so the exception can leave the supplier; the page future then fails with it.
      throw new UncheckedIOException(e);
    }
    // Newest first by modification time. Files whose time can't be read count as the epoch and so
    // sort last.
    files.sort(Comparator.comparing(ReplayService::lastModified).reversed());
    return files;
  }

  private static Instant lastModified(Path file) {
    try {
      return Files.getLastModifiedTime(file).toInstant();
    } catch (IOException e) {
      return Instant.EPOCH;
    }
  }

  /** A local replay file as a bean, from its metadata line; empty if the file can't be read. */
  public Optional<ReplayBean> readLocalReplay(Path file) {
    try {
      ReplayMetadata metadata = ReplayDataParser.readMetadata(file, objectMapper);
      return Optional.of(toReplayBean(metadata, file));
    } catch (IOException | RuntimeException e) {
      log.warn("Could not read replay file {}", file, e);
      return Optional.empty();
    }
  }

  private ReplayBean toReplayBean(ReplayMetadata metadata, Path file) {
    ReplayBean replay = new LocalReplayBean(file);
    replay.setId(metadata.getUid());
    replay.setTitle(metadata.getTitle());
    // A local file always holds the replay data itself, so it is always marked watchable.
    replay.setReplayAvailable(true);
    replay.setTeams(metadata.getTeams());
    if (metadata.getLaunchedAt() != null) {
      replay.setStartTime(toDateTime(metadata.getLaunchedAt()));
    }
    if (metadata.getGameEnd() != null) {
      replay.setEndTime(toDateTime(metadata.getGameEnd()));
    }
    if (metadata.getMapname() != null) {
      // When the map isn't found locally, a bean is built whose folder and display names are both
      // the metadata map name, so the card can still name the map.
      replay.setMapVersion(mapService.getMapLocallyFromName(metadata.getMapname()).orElseGet(() -> {
        MapVersionBean mapVersion = new MapVersionBean();
        mapVersion.setFolderName(metadata.getMapname());
        MapBean map = new MapBean();
        map.setDisplayName(metadata.getMapname());
        mapVersion.setMap(map);
        return mapVersion;
      }));
    }
    if (metadata.getFeaturedMod() != null) {
      // The mod name from the metadata serves as both the technical and the display name.
      FeaturedModBean featuredMod = new FeaturedModBean();
      featuredMod.setTechnicalName(metadata.getFeaturedMod());
      featuredMod.setDisplayName(metadata.getFeaturedMod());
      replay.setFeaturedMod(featuredMod);
    }
    return replay;
  }

  private static OffsetDateTime toDateTime(double epochSeconds) {
    // Seconds become milliseconds, and anything below a millisecond is dropped: 1700000000.5 gives
    // 1700000000500 ms. The result is in UTC.
    return OffsetDateTime.ofInstant(Instant.ofEpochMilli((long) (epochSeconds * 1000)), ZoneOffset.UTC);
  }

  /** Chat and game options of a replay file. */
  public ReplayDataParser parseReplay(Path file) throws IOException {
    try {
      // CompressorException is rethrown as IOException, so callers handle one checked type.
      return replayFileReader.parseReplay(file);
    } catch (org.apache.commons.compress.compressors.CompressorException e) {
      throw new IOException(e);
    }
  }

  public CompletableFuture<Void> deleteReplayFile(Path replayFile) {
    return CompletableFuture.runAsync(() -> {
      try {
        // A file that is already gone completes normally; other failures fail the future.
        Files.deleteIfExists(replayFile);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
  }

  public CompletableFuture<Optional<ReplayBean>> findById(int id) {
    ElideNavigator<Game> navigator = includes(ElideNavigator.of(Game.class).id(String.valueOf(id)));
    // An empty response becomes an empty Optional. Each DTO is mapped with a fresh mapping
    // context.
    return gapApiAccessor.getOne(navigator)
        .map(dto -> replayMapper.map(dto, new CycleAvoidingMappingContext()))
        .map(Optional::of)
        .defaultIfEmpty(Optional.empty())
        .toFuture();
  }

  private static ElideNavigator<Game> includes(ElideNavigator<Game> navigator) {
    return navigator.addInclude("featuredMod")
        .addInclude("host")
        .addInclude("mapVersion")
        .addInclude("mapVersion.map")
        .addInclude("playerStats")
        .addInclude("playerStats.player")
        .addInclude("playerStats.ratingChanges")
        .addInclude("reviewsSummary")
        .addInclude("reviews")
        .addInclude("reviews.player");
  }

  public CompletableFuture<Tuple2<List<ReplayBean>, Integer>> findByQueryWithPageCount(SearchConfig searchConfig,
                                                                                     int count, int page) {
    // Only games with a replay are searched. The sorting flag is true for ascending order.
    ElideNavigator<Game> navigator = ElideNavigator.of(Game.class).collection()
        .setFilter(ElideNavigator.qBuilder().bool("replayAvailable").isTrue())
        .addSortingRule(searchConfig.sortConfig().sortProperty(), searchConfig.sortConfig().sortOrder() == SortOrder.ASC);
    return getPage(navigator, searchConfig.searchQuery(), count, page);
  }

  public CompletableFuture<Tuple2<List<ReplayBean>, Integer>> getNewestReplaysWithPageCount(int count, int page) {
    return getPage(available().addSortingRule("endTime", false), "", count, page);
  }

  public CompletableFuture<Tuple2<List<ReplayBean>, Integer>> getHighestRatedReplaysWithPageCount(int count, int page) {
    return getPage(available().addSortingRule("reviewsSummary.lowerBound", false), "", count, page);
  }

  public CompletableFuture<Tuple2<List<ReplayBean>, Integer>> getOwnReplaysWithPageCount(int count, int page) {
    Integer playerId = playerService.getCurrentPlayer().getId();
    // Unlike the other searches, this one doesn't require replayAvailable, so the player's games
    // without a replay are listed too.
    return getPage(ElideNavigator.of(Game.class).collection()
        .setFilter(ElideNavigator.qBuilder().intNum("playerStats.player.id").eq(playerId))
        .addSortingRule("endTime", false), "", count, page);
  }

  private ElideNavigator<Game> available() {
    return ElideNavigator.of(Game.class).collection()
        .setFilter(ElideNavigator.qBuilder().bool("replayAvailable").isTrue());
  }

  private CompletableFuture<Tuple2<List<ReplayBean>, Integer>> getPage(ElideNavigator<Game> navigator,
                                                                      String customFilter, int count, int page) {
    // Adds the shared includes, the page size and the page number to the navigator before the
    // request.
    includes(navigator).pageSize(count).pageNumber(page);
    // A null filter is sent as an empty one. The page count from the API is passed on unchanged
    // next to the mapped beans.
    return gapApiAccessor.getManyWithPageCount(navigator, customFilter == null ? "" : customFilter)
        .map(result -> Tuples.of(result.getT1().stream()
            .map(dto -> replayMapper.map(dto, new CycleAvoidingMappingContext()))
            .toList(), result.getT2()))
        .toFuture();
  }

  /** Downloads an online replay into the cache; completes with the file. */
  public CompletableFuture<Path> downloadReplay(int id) {
    ReplayDownloadTask task = replayDownloadTaskFactory.getObject();
    task.setReplayId(id);
    // The task service runs the download, and its future completes with the downloaded file.
    return taskService.submitTask(task).getFuture();
  }

  /** Watches a replay: a local one from its file, an online one after downloading it. */
  public CompletableFuture<Void> runReplay(ReplayBean replay) {
    // A bean with a file plays from that file; any other replay is downloaded by its id.
    if (LocalReplayBean.fileOf(replay) != null) {
      return runReplayFile(LocalReplayBean.fileOf(replay));
    }
    return runReplay(replay.getId());
  }

  /**
   * Watches the replay with this id, downloading it first; the file is kept in the replays folder,
   * so it shows among the local replays.
   */
  public CompletableFuture<Void> runReplay(int replayId) {
    return downloadReplay(replayId)
        .thenApply(file -> keepInReplaysFolder(file, replayId))
        .thenCompose(this::runReplayFile);
  }

  private Path keepInReplaysFolder(Path downloaded, int replayId) {
    try {
      Path directory = getReplaysDirectory();
      Files.createDirectories(directory);
      // REPLACE_EXISTING lets a repeated download of id 42 overwrite the earlier file named 42
      // plus the extension.
      return Files.move(downloaded, directory.resolve(replayId + ReplayFiles.EXTENSION),
          java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public CompletableFuture<Void> runReplayFile(Path file) {
    ReplayMetadata metadata;
    try {
      // The metadata is read on the calling thread. A read failure returns a failed future instead
      // of throwing.
      metadata = ReplayDataParser.readMetadata(file, objectMapper);
    } catch (IOException e) {
      return CompletableFuture.failedFuture(e);
    }
    // The game starts with the uid, mod and map name taken from the file's own metadata.
    return gameService.runWithReplay(file, metadata.getUid(), metadata.getFeaturedMod(), metadata.getMapname());
  }
}
