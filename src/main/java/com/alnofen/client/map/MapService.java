/*
 * Keeps the client's index of installed maps and performs every map operation against the disk and
 * the vault API. At startup, afterPropertiesSet reads the maps folder in the background: readMap
 * parses each folder's scenario file into a MapVersionBean, and the results fill both
 * installedMaps and mapsByFolderName, which are kept in step and keyed case-insensitively.
 * Downloads, generated maps and uninstalls update both of these structures, so observers of
 * installedMaps see the change. Vault queries all go through getPage, which adds the includes and
 * paging and maps the DTOs to beans. Upload zips a folder into a temporary file and sends it with
 * a ranked flag.
 */
package com.alnofen.client.map;

import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.domain.MapBean;
import com.alnofen.client.domain.MapSize;
import com.alnofen.client.domain.MapVersionBean;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.map.generator.MapGeneratorService;
import com.alnofen.client.mapstruct.CycleAvoidingMappingContext;
import com.alnofen.client.mapstruct.MapMapper;
import com.alnofen.client.player.PlayerService;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.task.TaskService;
import com.alnofen.client.vault.search.SearchController.SearchConfig;
import com.alnofen.commons.api.dto.MapVersion;
import com.alnofen.commons.api.elide.ElideNavigator;
import com.alnofen.commons.io.ByteCountListener;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.image.Image;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;

import reactor.util.function.Tuple2;
import reactor.util.function.Tuples;

/**
 * The maps: vault search through the API, the installed maps of the maps folder, download and
 * install, uninstall, previews, upload, and generated maps.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MapService implements InitializingBean {

  /**
   * Folder names starting with this, in any letter case, are treated as generated maps and are
   * produced locally instead of downloaded.
   */
  public static final String GENERATED_MAP_PREFIX = "neroxis_map_generator_";
  /**
   * Matches a double-quoted or a single-quoted value; only one of the two groups is set, and find
   * returns whichever matched. Example: name = 'Isle' gives group 1 null and group 2 "Isle".
   */
  private static final Pattern NAME = Pattern.compile("\\bname\\s*=\\s*(?:\"(.*?)\"|'(.*?)')");
  /**
   * DOTALL lets a quoted description span several lines of the scenario file.
   */
  private static final Pattern DESCRIPTION = Pattern.compile("\\bdescription\\s*=\\s*(?:\"(.*?)\"|'(.*?)')", Pattern.DOTALL);
  /**
   * Example: size = {512, 512} yields the groups "512" and "512", which readMap parses into a
   * MapSize.
   */
  private static final Pattern SIZE = Pattern.compile("\\bsize\\s*=\\s*\\{\\s*(\\d+)\\s*,\\s*(\\d+)\\s*}");
  private static final Pattern MAP_VERSION = Pattern.compile("\\bmap_version\\s*=\\s*(\\d+)");
  /**
   * Each distinct quoted army name counts as one player slot. Example: 'ARMY_1' twice and 'ARMY_2'
   * once gives 2 players.
   */
  private static final Pattern ARMY = Pattern.compile("['\"]ARMY_\\d+['\"]");
  /**
   * Takes the digits after a trailing ".v" in the folder name. Example: "lake.v0003" gives "0003";
   * it is used only when the scenario has no map_version.
   */
  private static final Pattern FOLDER_VERSION = Pattern.compile(".*\\.v(\\d+)$");

  public enum PreviewSize {
    SMALL("small"), LARGE("large");

    /**
     * Path segment put into the vault preview URL format by loadPreview.
     */
    private final String folderName;

    PreviewSize(String folderName) {
      this.folderName = folderName;
    }
  }

  private final PreferencesService preferencesService;
  private final ClientProperties clientProperties;
  private final GapApiAccessor gapApiAccessor;
  private final MapMapper mapMapper;
  private final PlayerService playerService;
  private final MapGeneratorService mapGeneratorService;
  private final TaskService taskService;
  private final ObjectFactory<DownloadMapTask> downloadMapTaskFactory;

  /**
   * Synchronized because it is changed from background threads (startup load, installs,
   * uninstalls) while the UI observes it.
   */
  private final ObservableList<MapVersionBean> installedMaps = FXCollections.synchronizedObservableList(
      FXCollections.observableArrayList());
  /**
   * Lower-cased folder name to installed version; it must be changed together with installedMaps,
   * because isInstalled and getMapLocallyFromName read only this map.
   */
  private final Map<String, MapVersionBean> mapsByFolderName = new ConcurrentHashMap<>();

  @Override
  public void afterPropertiesSet() {
    // Reads the disk away from the startup thread; a failure is only logged and leaves both
    // indexes empty.
    CompletableFuture.runAsync(this::loadInstalledMaps)
        .exceptionally(throwable -> {
          log.warn("Could not read the installed maps", throwable);
          return null;
        });
  }

  private Path getMapsDirectory() {
    return preferencesService.getPreferences().getForgedAlliance().getMapsDirectory();
  }

  /** Reads every map folder of the maps folder again. */
  public void loadInstalledMaps() {
    Path mapsDirectory = getMapsDirectory();
    List<MapVersionBean> maps = new ArrayList<>();
    // A missing or unset maps folder produces an empty list, which then clears both indexes.
    if (mapsDirectory != null && Files.isDirectory(mapsDirectory)) {
      try (DirectoryStream<Path> folders = Files.newDirectoryStream(mapsDirectory, Files::isDirectory)) {
        for (Path folder : folders) {
          // Folders without a readable scenario are skipped silently, because readMap returns
          // empty for them.
          readMap(folder).ifPresent(maps::add);
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    // The full list is built before either index is touched, so a failed directory listing leaves
    // the old contents in place.
    mapsByFolderName.clear();
    maps.forEach(map -> mapsByFolderName.put(key(map.getFolderName()), map));
    installedMaps.setAll(maps);
  }

  private static String key(String folderName) {
    // Locale.ROOT keeps case folding independent of the user's locale, so the same folder name
    // always maps to the same key.
    return folderName.toLowerCase(Locale.ROOT);
  }

  /** Reads a map folder's scenario file; empty if the folder holds no map. */
  public Optional<MapVersionBean> readMap(Path folder) {
    Path scenario;
    try (Stream<Path> files = Files.list(folder)) {
      // The scenario file is matched case-insensitively by suffix; if several match, findFirst
      // takes whichever the listing yields first.
      scenario = files.filter(file -> file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith("_scenario.lua"))
          .findFirst().orElse(null);
    } catch (IOException e) {
      log.warn("Could not list map folder {}", folder, e);
      return Optional.empty();
    }
    if (scenario == null) {
      return Optional.empty();
    }
    String lua;
    try {
      // ISO-8859-1 maps every byte to a character, so a file in any encoding can be read without a
      // decoding error.
      lua = Files.readString(scenario, StandardCharsets.ISO_8859_1);
    } catch (IOException e) {
      log.warn("Could not read {}", scenario, e);
      return Optional.empty();
    }
    String folderName = folder.getFileName().toString();
    MapBean map = new MapBean();
    // The display name falls back to the folder name and the description to an empty string; size
    // and version stay null when not found.
    map.setDisplayName(find(NAME, lua).orElse(folderName));
    MapVersionBean mapVersion = new MapVersionBean();
    mapVersion.setMap(map);
    mapVersion.setFolderName(folderName);
    mapVersion.setDescription(find(DESCRIPTION, lua).orElse(""));
    Matcher size = SIZE.matcher(lua);
    if (size.find()) {
      mapVersion.setSize(new MapSize(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2))));
    }
    mapVersion.setMaxPlayers((int) ARMY.matcher(lua).results().map(java.util.regex.MatchResult::group).distinct().count());
    // The version in the scenario wins over the folder suffix; if neither exists the version stays
    // null.
    Optional<String> version = find(MAP_VERSION, lua).or(() -> find(FOLDER_VERSION, folderName));
    version.ifPresent(value -> mapVersion.setVersion(new ComparableVersion(value)));
    return Optional.of(mapVersion);
  }

  private static Optional<String> find(Pattern pattern, String text) {
    Matcher matcher = pattern.matcher(text);
    // Returns group 1 if it matched, otherwise group 2, which suits patterns with alternative
    // quote styles; a pattern with a single group simply yields group 1.
    return matcher.find() ? Optional.of(matcher.group(1) != null ? matcher.group(1) : matcher.group(2)) : Optional.empty();
  }

  public ObservableList<MapVersionBean> getInstalledMaps() {
    return installedMaps;
  }

  public Optional<MapVersionBean> getMapLocallyFromName(String folderName) {
    // Lookup is case-insensitive through key, so "Lake" and "lake" find the same entry.
    return folderName == null ? Optional.empty() : Optional.ofNullable(mapsByFolderName.get(key(folderName)));
  }

  public boolean isInstalled(String folderName) {
    return folderName != null && mapsByFolderName.containsKey(key(folderName));
  }

  public boolean isInstalled(MapVersionBean mapVersion) {
    return isInstalled(mapVersion.getFolderName());
  }

  /** A map of the game itself (its folders start with "SCMP_" or "X1MP_"); these can't be removed. */
  public boolean isOfficialMap(String folderName) {
    String name = folderName.toUpperCase(Locale.ROOT);
    return name.startsWith("SCMP_") || name.startsWith("X1MP_");
  }

  public boolean isGeneratedMap(String folderName) {
    return folderName != null && folderName.toLowerCase(Locale.ROOT).startsWith(GENERATED_MAP_PREFIX);
  }

  /** Generates a generated map unless it is installed; completes with the folder name. */
  public CompletableFuture<String> generateIfNotInstalled(String folderName) {
    if (isInstalled(folderName)) {
      return CompletableFuture.completedFuture(folderName);
    }
    // After generation the new folder is read and registered; if it can't be read, the name is
    // still returned but the map is not added to the index.
    return mapGeneratorService.generateMap(folderName).thenApply(generated -> {
      Path folder = getMapsDirectory().resolve(generated);
      readMap(folder).ifPresent(this::addInstalledMap);
      return generated;
    });
  }

  /** Installs the map unless it is there: a generated map is generated, any other is downloaded from the vault. */
  public CompletableFuture<Void> downloadIfMissing(String folderName) {
    if (isInstalled(folderName)) {
      return CompletableFuture.completedFuture(null);
    }
    if (isGeneratedMap(folderName)) {
      return generateIfNotInstalled(folderName).thenAccept(generated -> { });
    }
    // Looks the version up by exact folder name with a page size of 1. If the vault has none, the
    // future completes normally without installing anything.
    return getPage(ElideNavigator.of(MapVersion.class).collection()
        .setFilter(ElideNavigator.qBuilder().string("folderName").eq(folderName)), "", 1, 1)
        .thenCompose(result -> result.getT1().isEmpty() ? CompletableFuture.completedFuture(null)
            : downloadAndInstallMap(result.getT1().getFirst(), null, null));
  }

  private void addInstalledMap(MapVersionBean mapVersion) {
    mapsByFolderName.put(key(mapVersion.getFolderName()), mapVersion);
    // Drops any entry with the same folder name, ignoring case, before adding, so a reinstall
    // replaces the old version instead of duplicating it.
    installedMaps.removeIf(installed -> installed.getFolderName().equalsIgnoreCase(mapVersion.getFolderName()));
    installedMaps.add(mapVersion);
  }

  /**
   * The preview of a map: a preview image in the installed map folder if there is one, else the
   * vault's preview of that size (loaded in the background).
   */
  public Image loadPreview(String folderName, PreviewSize previewSize) {
    Path mapsDirectory = getMapsDirectory();
    if (mapsDirectory != null) {
      // Tries "<folder>.png" first, then "preview.png"; the boolean argument makes the Image load
      // in the background.
      for (String name : List.of(folderName + ".png", "preview.png")) {
        Path local = mapsDirectory.resolve(folderName).resolve(name);
        if (Files.isRegularFile(local)) {
          return new Image(local.toUri().toString(), true);
        }
      }
    }
    // The format receives the size segment first and the folder name second.
    String url = String.format(clientProperties.getVault().getMapPreviewUrlFormat(), previewSize.folderName,
        folderName);
    return new Image(url, true);
  }

  public Image loadPreview(MapVersionBean mapVersion, PreviewSize previewSize) {
    URL url = previewSize == PreviewSize.SMALL ? mapVersion.getThumbnailUrlSmall() : mapVersion.getThumbnailUrlLarge();
    // The bean's own thumbnail URL is used only for maps that are not installed; installed maps
    // prefer a local image and otherwise fall back to the formatted vault URL.
    if (url != null && !isInstalled(mapVersion)) {
      return new Image(url.toString(), true);
    }
    return loadPreview(mapVersion.getFolderName(), previewSize);
  }

  /**
   * Downloads the map's zip and unpacks it into the maps folder. Progress (0..1) and title are
   * set on the FX thread when given.
   */
  public CompletableFuture<Void> downloadAndInstallMap(MapVersionBean mapVersion, DoubleProperty progress,
                                                       StringProperty title) {
    if (mapVersion.getDownloadUrl() == null) {
      // Fails without starting a task when there is no URL, so callers see the error in the
      // returned future.
      return CompletableFuture.failedFuture(new IllegalArgumentException("Map has no download URL"));
    }
    if (title != null) {
      JavaFxUtil.runLater(() -> title.set(mapVersion.getFolderName()));
    }
    DownloadMapTask task = downloadMapTaskFactory.getObject();
    task.setMapVersion(mapVersion);
    if (progress != null) {
      // The listener forwards every progress update of the task to the caller's property.
      task.progressProperty().addListener((observable, oldValue, value) -> progress.set(value.doubleValue()));
    }
    return taskService.submitTask(task).getFuture().thenRun(() -> {
      Path folder = getMapsDirectory().resolve(mapVersion.getFolderName());
      // Registers just the new folder; if it can't be read, the whole maps folder is rescanned
      // instead.
      readMap(folder).ifPresentOrElse(this::addInstalledMap, this::loadInstalledMaps);
    });
  }

  /** Unpacks a zip into a directory, refusing entries that would land outside it. */
  static void unzip(ZipInputStream zip, Path targetDirectory) throws IOException {
    Path root = targetDirectory.toAbsolutePath().normalize();
    ZipEntry entry;
    while ((entry = zip.getNextEntry()) != null) {
      // Normalizing removes ".." segments, so the check below sees the real destination. Example:
      // an entry "../evil" resolves to the parent of root and is rejected, and an entry resolving
      // to root itself is rejected as well.
      Path target = root.resolve(entry.getName()).normalize();
      if (!target.startsWith(root) || target.equals(root)) {
        throw new IOException("Zip entry outside the target folder: " + entry.getName());
      }
      if (entry.isDirectory()) {
        Files.createDirectories(target);
      } else {
        // Parent folders are created because an archive need not contain separate entries for its
        // directories.
        Files.createDirectories(target.getParent());
        // Copying from the zip stream reads only the current entry; an existing file of the same
        // name is overwritten.
        Files.copy(zip, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  public CompletableFuture<Void> uninstallMap(MapVersionBean mapVersion) {
    if (isOfficialMap(mapVersion.getFolderName())) {
      return CompletableFuture.failedFuture(new IllegalArgumentException("Official maps can't be uninstalled"));
    }
    // Deletion runs on the common pool; an IOException fails the future, and the indexes are
    // updated only after the delete returned.
    return CompletableFuture.runAsync(() -> {
      Path folder = getMapsDirectory().resolve(mapVersion.getFolderName());
      try {
        FileSystemUtils.deleteRecursively(folder);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      mapsByFolderName.remove(key(mapVersion.getFolderName()));
      // The list removal notifies installedMaps observers, which refresh the install buttons of an
      // open detail view.
      installedMaps.removeIf(installed -> installed.getFolderName().equalsIgnoreCase(mapVersion.getFolderName()));
    });
  }

  /** Zips the map folder and uploads it; the server reads name and version from the zip. */
  public CompletableFuture<Void> uploadMap(Path mapFolder, boolean ranked, ByteCountListener listener) {
    return CompletableFuture.supplyAsync(() -> {
      try {
        Path cache = preferencesService.getPreferences().getData().getCacheDirectory();
        Files.createDirectories(cache);
        // The zip goes into a fresh temporary file in the cache folder, which is created first if
        // missing.
        Path zip = Files.createTempFile(cache, "map-upload", ".zip");
        zipFolder(mapFolder, zip);
        return zip;
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }).thenCompose(zip -> gapApiAccessor.uploadFile("/maps/upload", zip, listener,
            Map.of("metadata", Map.of("isRanked", ranked)))
        .toFuture()
        .whenComplete((result, error) -> {
          try {
            Files.deleteIfExists(zip);
          } catch (IOException e) {
            log.debug("Could not delete {}", zip, e);
          }
        }));
  }

  /** Zips a folder with the folder's own name as the top entry. */
  public static void zipFolder(Path folder, Path zipFile) throws IOException {
    // Entry names are made relative to the parent, so they start with the folder's own name.
    // Example: zipping /maps/lake gives entries "lake/" and "lake/lake_scenario.lua".
    Path base = folder.getParent();
    try (OutputStream out = Files.newOutputStream(zipFile);
         ZipOutputStream zip = new ZipOutputStream(out);
         Stream<Path> files = Files.walk(folder)) {
      // Sorted paths place each folder before the paths inside it, so directory entries precede
      // their contents.
      for (Path file : files.sorted(Comparator.naturalOrder()).toList()) {
        // Backslashes become forward slashes, the separator zip entry names use.
        String name = base.relativize(file).toString().replace('\\', '/');
        if (Files.isDirectory(file)) {
          zip.putNextEntry(new ZipEntry(name + "/"));
        } else {
          zip.putNextEntry(new ZipEntry(name));
          Files.copy(file, zip);
        }
        zip.closeEntry();
      }
    }
  }

  public CompletableFuture<Tuple2<List<MapVersionBean>, Integer>> findByQueryWithPageCount(SearchConfig searchConfig,
                                                                                         int count, int page) {
    // Hidden versions are excluded; the sort is ascending only for SortOrder.ASC and descending
    // otherwise.
    ElideNavigator<MapVersion> navigator = ElideNavigator.of(MapVersion.class).collection()
        .setFilter(ElideNavigator.qBuilder().bool("hidden").isFalse())
        .addSortingRule(searchConfig.sortConfig().sortProperty(),
            searchConfig.sortConfig().sortOrder() == com.alnofen.client.vault.search.SearchController.SortOrder.ASC);
    return getPage(navigator, searchConfig.searchQuery(), count, page);
  }

  public CompletableFuture<Tuple2<List<MapVersionBean>, Integer>> getRecommendedMapsWithPageCount(int count, int page) {
    return getPage(ElideNavigator.of(MapVersion.class).collection().setFilter(ElideNavigator.qBuilder()
        .bool("hidden").isFalse().and().bool("map.recommended").isTrue()), "", count, page);
  }

  public CompletableFuture<Tuple2<List<MapVersionBean>, Integer>> getHighestRatedMapsWithPageCount(int count, int page) {
    return getPage(versions().addSortingRule("map.reviewsSummary.lowerBound", false), "", count, page);
  }

  public CompletableFuture<Tuple2<List<MapVersionBean>, Integer>> getNewestMapsWithPageCount(int count, int page) {
    return getPage(versions().addSortingRule("createTime", false), "", count, page);
  }

  public CompletableFuture<Tuple2<List<MapVersionBean>, Integer>> getMostPlayedMapsWithPageCount(int count, int page) {
    return getPage(versions().addSortingRule("map.gamesPlayed", false), "", count, page);
  }

  public CompletableFuture<Tuple2<List<MapVersionBean>, Integer>> getOwnedMapsWithPageCount(int count, int page) {
    Integer playerId = playerService.getCurrentPlayer().getId();
    // Unlike the other queries, this one has no hidden filter, so the owner also sees their hidden
    // versions.
    return getPage(ElideNavigator.of(MapVersion.class).collection()
        .setFilter(ElideNavigator.qBuilder().intNum("map.author.id").eq(playerId)), "", count, page);
  }

  /**
   * Shared base for the sorted lists: all non-hidden versions.
   */
  private ElideNavigator<MapVersion> versions() {
    return ElideNavigator.of(MapVersion.class).collection()
        .setFilter(ElideNavigator.qBuilder().bool("hidden").isFalse());
  }

  private CompletableFuture<Tuple2<List<MapVersionBean>, Integer>> getPage(ElideNavigator<MapVersion> navigator,
                                                                          String customFilter, int count, int page) {
    // Asks for the map, its author, review summary and reviews with their players in the same
    // request, so the mapped beans are complete without further calls; paging comes from count and
    // page.
    navigator.addInclude("map").addInclude("map.author").addInclude("map.reviewsSummary").addInclude("reviews")
        .addInclude("reviews.player").pageSize(count).pageNumber(page);
    return gapApiAccessor.getManyWithPageCount(navigator, customFilter == null ? "" : customFilter)
        .map(result -> Tuples.of(result.getT1().stream()
            .map(dto -> mapMapper.map(dto, new CycleAvoidingMappingContext()))
            .toList(), result.getT2()))
        .toFuture();
  }

  /** Hides a map version from the vault (map owners and moderators). */
  public CompletableFuture<Void> hideMapVersion(MapVersionBean mapVersion) {
    // The patch carries only the id and the hidden flag; the bean is marked hidden only after the
    // server accepted it.
    MapVersion dto = new MapVersion();
    dto.setId(String.valueOf(mapVersion.getId()));
    dto.setHidden(true);
    return gapApiAccessor.patch(ElideNavigator.of(MapVersion.class).id(String.valueOf(mapVersion.getId())), dto)
        .toFuture()
        .thenRun(() -> mapVersion.setHidden(true));
  }

  /** Marks a map as recommended by the vault's moderators, or not. */
  public CompletableFuture<Void> setRecommended(MapBean map, boolean recommended) {
    // Like hideMapVersion, the bean's recommended flag is set only after a successful patch.
    com.alnofen.commons.api.dto.Map dto = new com.alnofen.commons.api.dto.Map();
    dto.setId(String.valueOf(map.getId()));
    dto.setRecommended(recommended);
    return gapApiAccessor.patch(ElideNavigator.of(com.alnofen.commons.api.dto.Map.class).id(String.valueOf(map.getId())), dto)
        .toFuture()
        .thenRun(() -> map.setRecommended(recommended));
  }
}
