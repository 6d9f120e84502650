/*
 * Holds the installed mods in one synchronized observable list that the controllers watch.
 * loadInstalledMods fills it at startup on a background thread and again after each install, and
 * uninstall shrinks it. Installed metadata comes from regex matching of each mod_info.lua, not
 * from running Lua. Activation is read from and written to the active_mods block of the game's
 * preferences file. Vault queries build ElideNavigator requests for GapApiAccessor and map the
 * DTOs with ModMapper. Uploading hashes every file, posts a manifest, then zips either the whole
 * folder or only the files the server asks for.
 */
package com.alnofen.client.mod;

import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.domain.FeaturedModBean;
import com.alnofen.client.domain.ModBean;
import com.alnofen.client.domain.ModVersionBean;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.io.FastModZipper;
import com.alnofen.client.mapstruct.CycleAvoidingMappingContext;
import com.alnofen.client.mapstruct.ModMapper;
import com.alnofen.client.preferences.PreferencesService;
import com.alnofen.client.task.TaskService;
import com.alnofen.client.vault.search.SearchController.SearchConfig;
import com.alnofen.client.vault.search.SearchController.SortOrder;
import com.alnofen.commons.api.dto.FeaturedMod;
import com.alnofen.commons.api.dto.ModVersion;
import com.alnofen.commons.api.elide.ElideNavigator;
import com.alnofen.commons.io.ByteCountListener;
import com.alnofen.commons.mod.Mod;
import com.alnofen.commons.mod.MountInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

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
 * The mods: vault search, the installed mods of the mods folder (read from their mod_info.lua),
 * install (a delta from an installed older version when the vault has one, else the whole zip),
 * uninstall, the UI and sim mods activated in the game's preferences, featured mods, and upload.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ModService implements InitializingBean {

  /**
   * Lazily captures the text between "active_mods = {" and the first closing brace. The block is
   * therefore read as a flat table of entries.
   */
  private static final Pattern ACTIVE_MODS = Pattern.compile("active_mods\\s*=\\s*\\{(.*?)}", Pattern.DOTALL);
  /**
   * Matches entries like ['uid'] = true, with single or double quotes. Entries set to false or to
   * any other value are skipped.
   */
  private static final Pattern ACTIVE_MOD = Pattern.compile("\\[\\s*['\"]([^'\"]+)['\"]\\s*]\\s*=\\s*true");
  /**
   * Matches ['key'] = 'value' pairs; group 1 is the key and group 2 the value.
   */
  private static final Pattern MOUNTPOINT = Pattern.compile("\\[\\s*['\"]([^'\"]+)['\"]\\s*]\\s*=\\s*['\"]([^'\"]+)['\"]");
  /**
   * Any quoted string, the empty one included; group 1 is the content.
   */
  private static final Pattern QUOTED = Pattern.compile("['\"]([^'\"]*)['\"]");

  private final PreferencesService preferencesService;
  private final ClientProperties clientProperties;
  private final GapApiAccessor gapApiAccessor;
  private final ModMapper modMapper;
  private final TaskService taskService;
  private final ObjectFactory<InstallModDeltaTask> installModDeltaTaskFactory;

  /**
   * Synchronized because background loads and uninstalls write it while the FX thread reads it.
   * Change listeners run on the writing thread.
   */
  private final ObservableList<ModVersionBean> installedMods = FXCollections.synchronizedObservableList(
      FXCollections.observableArrayList());

  @Override
  public void afterPropertiesSet() {
    // The first load runs off the Spring init thread. A failure is only logged and the list stays
    // empty.
    CompletableFuture.runAsync(this::loadInstalledMods).exceptionally(throwable -> {
      log.warn("Could not read the installed mods", throwable);
      return null;
    });
  }

  private Path getModsDirectory() {
    return preferencesService.getPreferences().getForgedAlliance().getModsDirectory();
  }

  /** Reads every mod folder of the mods folder again. */
  public void loadInstalledMods() {
    List<ModVersionBean> mods = new ArrayList<>();
    Path modsDirectory = getModsDirectory();
    // A null or missing mods folder gives an empty list, which clears installedMods below.
    if (modsDirectory != null && Files.isDirectory(modsDirectory)) {
      try (DirectoryStream<Path> folders = Files.newDirectoryStream(modsDirectory,
          folder -> Files.isDirectory(folder) && !folder.getFileName().toString().startsWith("."))) {
        for (Path folder : folders) {
          readMod(folder).ifPresent(mods::add);
        }
      } catch (IOException e) {
        // Rethrown unchecked so async callers see the failure. installedMods is then left
        // unchanged, since setAll comes later.
        throw new UncheckedIOException(e);
      }
    }
    // One setAll, so listeners see a single replacement instead of one change per mod.
    installedMods.setAll(mods);
  }

  /** Reads a mod folder's mod_info.lua; empty if there is none. */
  public Optional<ModVersionBean> readMod(Path folder) {
    Path modInfo = folder.resolve("mod_info.lua");
    if (!Files.isRegularFile(modInfo)) {
      return Optional.empty();
    }
    try {
      // ISO-8859-1 maps every byte to a character, so a file in any encoding reads without a
      // decoding error.
      Mod mod = parseModInfo(Files.readString(modInfo, StandardCharsets.ISO_8859_1));
      ModVersionBean modVersion = modMapper.map(mod, folder);
      // The folder name, not the uid, is what getPathForMod and the delta install use to find the
      // mod on disk.
      modVersion.setFilename(folder.getFileName().toString());
      return Optional.of(modVersion);
    } catch (IOException e) {
      log.warn("Could not read {}", modInfo, e);
      return Optional.empty();
    }
  }

  /** Reads the keys of a mod_info.lua that the client uses. */
  static Mod parseModInfo(String lua) {
    Mod mod = new Mod();
    mod.setName(string(lua, "name"));
    mod.setUid(string(lua, "uid"));
    mod.setDescription(string(lua, "description"));
    mod.setAuthor(string(lua, "author"));
    mod.setIcon(string(lua, "icon"));
    // Takes the first line starting with version =, with optional quotes, up to the first
    // character that is not a word character or a dot. For example, version = 3 gives "3" and
    // version = "1.2" gives "1.2".
    Matcher version = Pattern.compile("(?m)^\\s*version\\s*=\\s*['\"]?([\\w.]+)").matcher(lua);
    if (version.find()) {
      mod.setVersion(new ComparableVersion(version.group(1)));
    }
    // ui_only counts only when it is literally true. selectable defaults to true and is false only
    // when literally false.
    mod.setUiOnly("true".equals(value(lua, "ui_only")));
    mod.setSelectable(!"false".equals(value(lua, "selectable")));
    // Mountpoint pairs are read only up to the table's first closing brace.
    String mountpoints = table(lua, "mountpoints");
    if (mountpoints != null) {
      Matcher mount = MOUNTPOINT.matcher(mountpoints);
      while (mount.find()) {
        mod.getMountInfos().add(new MountInfo(mount.group(1), mount.group(2)));
      }
    }
    String hooks = table(lua, "hooks");
    if (hooks != null) {
      // Every quoted string in the hooks table becomes a hook directory.
      Matcher hook = QUOTED.matcher(hooks);
      while (hook.find()) {
        mod.getHookDirectories().add(hook.group(1));
      }
    }
    return mod;
  }

  private static String value(String lua, String key) {
    // The key goes into the pattern unescaped; every key passed here is a plain word. (?m) anchors
    // at each line start, so indented keys match but keys in the middle of a line do not.
    Matcher matcher = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*(\\w+)").matcher(lua);
    return matcher.find() ? matcher.group(1) : null;
  }

  private static String string(String lua, String key) {
    // The closing quote must be the same kind as the opening one, and DOTALL lets the value span
    // lines. For example, description = 'a' gives a.
    Matcher matcher = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*(['\"])(.*?)\\1", Pattern.DOTALL).matcher(lua);
    return matcher.find() ? matcher.group(2) : null;
  }

  private static String table(String lua, String key) {
    // Returns the text up to the first closing brace after the key's opening brace.
    Matcher matcher = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\\{(.*?)}", Pattern.DOTALL).matcher(lua);
    return matcher.find() ? matcher.group(1) : null;
  }

  public ObservableList<ModVersionBean> getInstalledModVersions() {
    return installedMods;
  }

  /**
   * A null uid is never installed.
   */
  public boolean isInstalled(String uid) {
    return uid != null && installedMods.stream().anyMatch(mod -> uid.equals(mod.getUid()));
  }

  public boolean isInstalled(ModVersionBean modVersion) {
    return isInstalled(modVersion.getUid());
  }

  public Optional<ModVersionBean> getInstalledMod(String uid) {
    return installedMods.stream().filter(mod -> Objects.equals(uid, mod.getUid())).findFirst();
  }

  /**
   * Returns null when the mod is not installed. The path comes from the installed folder name,
   * which may differ from the uid.
   */
  private Path getPathForMod(ModVersionBean modVersion) {
    Path modsDirectory = getModsDirectory();
    return getInstalledMod(modVersion.getUid())
        .map(installed -> modsDirectory.resolve(installed.getFilename()))
        .orElse(null);
  }

  /** The UI and sim mods activated in the game's preferences file that are installed. */
  public List<ModVersionBean> getActivatedSimAndUIMods() throws IOException {
    // Activated uids with no installed mod are dropped.
    Set<String> uids = readActiveModUids();
    return installedMods.stream().filter(mod -> uids.contains(mod.getUid())).toList();
  }

  private Set<String> readActiveModUids() throws IOException {
    Path prefsFile = preferencesService.getPreferences().getForgedAlliance().getPreferencesFile();
    Set<String> uids = new LinkedHashSet<>();
    // With no preferences file, no mod is active.
    if (prefsFile == null || !Files.isRegularFile(prefsFile)) {
      return uids;
    }
    Matcher block = ACTIVE_MODS.matcher(Files.readString(prefsFile, StandardCharsets.ISO_8859_1));
    if (block.find()) {
      Matcher mod = ACTIVE_MOD.matcher(block.group(1));
      while (mod.find()) {
        uids.add(mod.group(1));
      }
    }
    return uids;
  }

  /** Writes exactly these mods as the activated ones into the game's preferences file. */
  public void overrideActivatedMods(List<ModVersionBean> mods) throws IOException {
    Path prefsFile = preferencesService.getPreferences().getForgedAlliance().getPreferencesFile();
    // With no preferences path configured, nothing is written and no error is raised.
    if (prefsFile == null) {
      return;
    }
    // Each distinct uid gives a line like "    ['a'] = true,". Mods a and b give "active_mods = {"
    // followed by both lines and "}". An empty list writes an empty table, which activates
    // nothing.
    String entries = mods.stream().map(ModVersionBean::getUid).distinct()
        .map(uid -> "    ['" + uid + "'] = true,\n").collect(Collectors.joining());
    String block = "active_mods = {\n" + entries + "}";
    String prefs = Files.isRegularFile(prefsFile) ? Files.readString(prefsFile, StandardCharsets.ISO_8859_1) : "";
    Matcher matcher = ACTIVE_MODS.matcher(prefs);
    // An existing block is replaced in place and the rest of the file is kept. Otherwise the block
    // is appended, after a newline if the file does not already end with one.
    prefs = matcher.find()
        ? prefs.substring(0, matcher.start()) + block + prefs.substring(matcher.end())
        : prefs + (prefs.isEmpty() || prefs.endsWith("\n") ? "" : "\n") + block + "\n";
    // Creates the folder for the first write.
    Files.createDirectories(prefsFile.toAbsolutePath().getParent());
    Files.writeString(prefsFile, prefs, StandardCharsets.ISO_8859_1);
  }

  /**
   * Installs a mod version. When an older version of the same mod is installed and the vault
   * offers a delta between the two, only the delta is downloaded; otherwise the whole zip.
   */
  public CompletableFuture<Void> downloadAndInstallMod(ModVersionBean modVersion, DoubleProperty progress,
                                                       StringProperty title) {
    // The base is any installed version of the same mod under another uid; findFirst takes
    // whichever comes first in the list.
    Optional<ModVersionBean> base = installedMods.stream()
        .filter(installed -> !Objects.equals(installed.getUid(), modVersion.getUid()))
        .filter(installed -> sameMod(installed, modVersion))
        .findFirst();
    String deltaFormat = clientProperties.getVault().getModDeltaUrlFormat();
    // The delta path is taken only when a non-blank URL format is configured.
    if (base.isPresent() && deltaFormat != null && !deltaFormat.isBlank()) {
      InstallModDeltaTask task = installModDeltaTaskFactory.getObject();
      try {
        // The format receives the base uid and then the target uid. A malformed result throws
        // MalformedURLException, an IOException, which comes back as a failed future.
        task.setUrl(new URL(String.format(deltaFormat, base.get().getUid(), modVersion.getUid())));
      } catch (IOException e) {
        return CompletableFuture.failedFuture(e);
      }
      task.setBaseModPath(getModsDirectory().resolve(base.get().getFilename()));
      task.setBaseUid(base.get().getUid());
      task.setTargetUid(modVersion.getUid());
      // Binds the caller's properties to the task on the FX thread.
      bind(task, progress, title);
      return taskService.submitTask(task).getFuture()
          .handle((ignored, error) -> error)
          .thenCompose(error -> {
            if (error == null) {
              // On success, reloads the folder so the new version appears.
              return CompletableFuture.runAsync(this::loadInstalledMods);
            }
            log.info("Mod delta {} -> {} failed, downloading the whole mod", base.get().getUid(),
                modVersion.getUid(), error);
            // Falls back to the full download, so the caller sees a failure only if that fails
            // too.
            return downloadWholeMod(modVersion, progress);
          });
    }
    return downloadWholeMod(modVersion, progress);
  }

  /**
   * Two versions are the same mod when their display names are equal. A version without a mod
   * never matches.
   */
  private static boolean sameMod(ModVersionBean installed, ModVersionBean wanted) {
    if (installed.getMod() == null || wanted.getMod() == null) {
      return false;
    }
    return Objects.equals(installed.getMod().getDisplayName(), wanted.getMod().getDisplayName());
  }

  private void bind(InstallModDeltaTask task, DoubleProperty progress, StringProperty title) {
    JavaFxUtil.runLater(() -> {
      if (progress != null) {
        progress.bind(task.progressProperty());
      }
      if (title != null) {
        title.bind(task.titleProperty());
      }
    });
  }

  private CompletableFuture<Void> downloadWholeMod(ModVersionBean modVersion, DoubleProperty progress) {
    URL url = modVersion.getDownloadUrl();
    if (url == null) {
      // Without a URL the future fails at once and nothing is fetched.
      return CompletableFuture.failedFuture(new IllegalArgumentException("Mod has no download URL"));
    }
    return CompletableFuture.runAsync(() -> {
      try {
        Path modsDirectory = getModsDirectory();
        Files.createDirectories(modsDirectory);
        URLConnection connection = url.openConnection();
        connection.setRequestProperty("User-Agent", String.valueOf(clientProperties.getUserAgent()));
        // -1 when the length is unknown, and then no progress is reported.
        long total = connection.getContentLengthLong();
        try (InputStream in = connection.getInputStream(); ZipInputStream zip = new ZipInputStream(in)) {
          // The zip is unpacked straight from the connection stream, with no temporary file.
          unzip(zip, modsDirectory, total, progress);
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }).thenRun(this::loadInstalledMods);
  }

  private static void unzip(ZipInputStream zip, Path targetDirectory, long total, DoubleProperty progress)
      throws IOException {
    Path root = targetDirectory.toAbsolutePath().normalize();
    ZipEntry entry;
    long done = 0;
    while ((entry = zip.getNextEntry()) != null) {
      // Each entry path is normalized and must stay under the mods folder. An entry like "../x"
      // resolves outside it and aborts with an IOException, as does an entry naming the folder
      // itself.
      Path target = root.resolve(entry.getName()).normalize();
      if (!target.startsWith(root) || target.equals(root)) {
        throw new IOException("Zip entry outside the mods folder: " + entry.getName());
      }
      if (entry.isDirectory()) {
        Files.createDirectories(target);
        continue;
      }
      Files.createDirectories(target.getParent());
      // Copies the current entry's bytes only. Files from an earlier install are overwritten.
      Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
      // Progress adds compressed sizes against the response length. Entries whose compressed size
      // is unknown add nothing. With 2,500 of 10,000 bytes done the bar shows 0.25, never more
      // than 1.
      done += entry.getCompressedSize() > 0 ? entry.getCompressedSize() : 0;
      if (progress != null && total > 0) {
        double value = Math.min(1, (double) done / total);
        JavaFxUtil.runLater(() -> progress.set(value));
      }
    }
  }

  /** The size in bytes of a version's zip as its file host tells it; -1 when it tells none. */
  public CompletableFuture<Long> getFileSize(ModVersionBean modVersion) {
    URL url = modVersion.getDownloadUrl();
    if (url == null) {
      return CompletableFuture.completedFuture(-1L);
    }
    return CompletableFuture.supplyAsync(() -> {
      try {
        URLConnection connection = url.openConnection();
        if (connection instanceof HttpURLConnection http) {
          // HEAD asks only for headers, so no body is downloaded. Connections that are not HTTP
          // keep their default method.
          http.setRequestMethod("HEAD");
        }
        connection.setRequestProperty("User-Agent", String.valueOf(clientProperties.getUserAgent()));
        // -1 when the host sends no length.
        return connection.getContentLengthLong();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
  }

  public CompletableFuture<Void> uninstallMod(ModVersionBean modVersion) {
    Path path = getPathForMod(modVersion);
    if (path == null) {
      // A mod that is not installed gives a failed future.
      return CompletableFuture.failedFuture(new IllegalArgumentException("Mod is not installed: " + modVersion.getUid()));
    }
    return CompletableFuture.runAsync(() -> {
      try {
        FileSystemUtils.deleteRecursively(path);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      // Runs only after the deletion succeeded; if deletion throws, the list keeps the entry.
      installedMods.removeIf(installed -> Objects.equals(installed.getUid(), modVersion.getUid()));
    });
  }

  public CompletableFuture<FeaturedModBean> getFeaturedMod(String technicalName) {
    ElideNavigator<FeaturedMod> navigator = ElideNavigator.of(FeaturedMod.class).collection()
        .setFilter(ElideNavigator.qBuilder().string("technicalName").eq(technicalName));
    // next takes the first match. With no match the future completes with null.
    return gapApiAccessor.getMany(navigator)
        .next()
        .map(dto -> modMapper.map(dto, new CycleAvoidingMappingContext()))
        .toFuture();
  }

  public CompletableFuture<List<FeaturedModBean>> getFeaturedMods() {
    // Mods not marked visible are dropped on the client.
    return gapApiAccessor.getMany(ElideNavigator.of(FeaturedMod.class).collection())
        .map(dto -> modMapper.map(dto, new CycleAvoidingMappingContext()))
        .filter(FeaturedModBean::isVisible)
        .collectList()
        .toFuture();
  }

  public CompletableFuture<Tuple2<List<ModVersionBean>, Integer>> findByQueryWithPageCount(SearchConfig searchConfig,
                                                                                         int count, int page) {
    ElideNavigator<ModVersion> navigator = versions()
        .addSortingRule(searchConfig.sortConfig().sortProperty(), searchConfig.sortConfig().sortOrder() == SortOrder.ASC);
    // The search query is sent as the custom filter.
    return getPage(navigator, searchConfig.searchQuery(), count, page);
  }

  public CompletableFuture<Tuple2<List<ModVersionBean>, Integer>> getRecommendedModsWithPageCount(int count, int page) {
    return getLatestVersions(mods().setFilter(ElideNavigator.qBuilder().bool("recommended").isTrue()), count, page);
  }

  public CompletableFuture<Tuple2<List<ModVersionBean>, Integer>> getHighestRatedModsWithPageCount(int count, int page) {
    return getLatestVersions(mods().addSortingRule("reviewsSummary.lowerBound", false), count, page);
  }

  public CompletableFuture<Tuple2<List<ModVersionBean>, Integer>> getHighestRatedUiModsWithPageCount(int count, int page) {
    // Keeps only mods whose latest version has type UI, highest rated first.
    return getLatestVersions(mods().setFilter(ElideNavigator.qBuilder().string("latestVersion.type").eq("UI"))
        .addSortingRule("reviewsSummary.lowerBound", false), count, page);
  }

  public CompletableFuture<Tuple2<List<ModVersionBean>, Integer>> getNewestModsWithPageCount(int count, int page) {
    return getLatestVersions(mods().addSortingRule("latestVersion.createTime", false), count, page);
  }

  private ElideNavigator<ModVersion> versions() {
    return ElideNavigator.of(ModVersion.class).collection();
  }

  private ElideNavigator<com.alnofen.commons.api.dto.Mod> mods() {
    return ElideNavigator.of(com.alnofen.commons.api.dto.Mod.class).collection();
  }

  /** A page of mods, each as its latest version. */
  private CompletableFuture<Tuple2<List<ModVersionBean>, Integer>> getLatestVersions(
      ElideNavigator<com.alnofen.commons.api.dto.Mod> navigator, int count, int page) {
    // The includes bring the latest version, uploader, review summary and reviews with their
    // players in the same response, one page of count items.
    navigator.addInclude("latestVersion").addInclude("uploader").addInclude("reviewsSummary")
        .addInclude("latestVersion.reviews").addInclude("latestVersion.reviews.player").pageSize(count).pageNumber(page);
    return gapApiAccessor.getManyWithPageCount(navigator, "")
        .map(result -> Tuples.of(result.getT1().stream()
            .map(dto -> modMapper.map(dto, new CycleAvoidingMappingContext()).getLatestVersion())
            .filter(Objects::nonNull)
            .toList(), result.getT2()))
        .toFuture();
  }

  private CompletableFuture<Tuple2<List<ModVersionBean>, Integer>> getPage(ElideNavigator<ModVersion> navigator,
                                                                          String customFilter, int count, int page) {
    navigator.addInclude("mod").addInclude("mod.uploader").addInclude("mod.reviewsSummary").addInclude("reviews")
        .addInclude("reviews.player").pageSize(count).pageNumber(page);
    // A null query becomes an empty filter.
    return gapApiAccessor.getManyWithPageCount(navigator, customFilter == null ? "" : customFilter)
        .map(result -> Tuples.of(result.getT1().stream()
            .map(dto -> modMapper.map(dto, new CycleAvoidingMappingContext()))
            .toList(), result.getT2()))
        .toFuture();
  }

  /** Reads a mod folder that is to be uploaded. */
  public ModVersionBean extractModInfo(Path modFolder) {
    return readMod(modFolder).orElseThrow(() -> new IllegalArgumentException("No mod_info.lua in " + modFolder));
  }

  /**
   * Uploads a mod folder. The server is first told every file with its SHA-256; when it already
   * holds an earlier version it answers with the files it still needs and only those are zipped
   * and sent, else the whole folder is.
   */
  public CompletableFuture<Void> uploadMod(Path modFolder, ByteCountListener listener) {
    return CompletableFuture.supplyAsync(() -> {
      try {
        ModVersionBean mod = extractModInfo(modFolder);
        List<ModUploadManifestFile> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(modFolder)) {
          // Sorted so the manifest order is stable. Paths are relative with forward slashes:
          // lua\a.lua becomes lua/a.lua.
          for (Path file : walk.filter(Files::isRegularFile).sorted().toList()) {
            files.add(new ModUploadManifestFile(modFolder.relativize(file).toString().replace('\\', '/'),
                sha256(file), Files.size(file)));
          }
        }
        // A version is sent as an int, 0 when missing.
        int version = mod.getVersion() == null ? 0 : parseVersion(mod.getVersion());
        return new ModIncrementalUploadRequest(mod.getMod() == null ? null : mod.getMod().getDisplayName(),
            mod.getUid(), version, modFolder.getFileName().toString(), files);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }).thenCompose(request -> gapApiAccessor.postJson("/mods/upload/incremental", request,
            ModIncrementalUploadResponse.class).toFuture()
        .thenCompose(response -> {
          // An incremental answer names the files the server still needs; only those are zipped
          // and sent to a path carrying the upload id.
          if (response != null && response.isIncremental()) {
            return upload(modFolder, Set.copyOf(response.requiredFiles()), "/mods/upload/incremental/"
                + response.uploadId(), listener);
          }
          // Otherwise the whole folder goes to the plain upload endpoint.
          return upload(modFolder, null, "/mods/upload", listener);
        }));
  }

  private static int parseVersion(ComparableVersion version) {
    try {
      // Drops everything from the first non-digit on. "3" gives 3, "12.1" gives 12, and "v2"
      // leaves an empty string, which fails to parse and gives 0.
      return Integer.parseInt(version.toString().replaceAll("\\D.*$", ""));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private CompletableFuture<Void> upload(Path modFolder, Set<String> selectedFiles, String path,
                                         ByteCountListener listener) {
    return CompletableFuture.supplyAsync(() -> {
      try {
        Path cache = preferencesService.getPreferences().getData().getCacheDirectory();
        Files.createDirectories(cache);
        // The zip is written as a temporary file in the cache folder.
        Path zip = Files.createTempFile(cache, "mod-upload", ".zip");
        try (OutputStream out = Files.newOutputStream(zip)) {
          if (selectedFiles == null) {
            FastModZipper.zip(modFolder, out, null);
          } else {
            FastModZipper.zipSelected(modFolder, selectedFiles, out, null);
          }
        }
        return zip;
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }).thenCompose(zip -> gapApiAccessor.uploadFile(path, zip, listener, Map.of()).toFuture()
        .whenComplete((result, error) -> {
          try {
            Files.deleteIfExists(zip);
          } catch (IOException e) {
            log.debug("Could not delete {}", zip, e);
          }
        }));
  }

  private static String sha256(Path file) throws IOException {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream in = Files.newInputStream(file)) {
        // Reads in 64 KiB chunks, so a large file is never held in memory at once.
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
          digest.update(buffer, 0, read);
        }
      }
      // Lowercase hex, 64 characters.
      return HexFormat.of().formatHex(digest.digest());
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }

  /** Marks a mod as recommended by the vault's moderators, or not. */
  public CompletableFuture<Void> setRecommended(ModBean mod, boolean recommended) {
    com.alnofen.commons.api.dto.Mod dto = new com.alnofen.commons.api.dto.Mod();
    // The DTO carries only the id and the flag.
    dto.setId(String.valueOf(mod.getId()));
    dto.setRecommended(recommended);
    return gapApiAccessor.patch(ElideNavigator.of(com.alnofen.commons.api.dto.Mod.class).id(String.valueOf(mod.getId())), dto)
        .toFuture()
        .thenRun(() -> JavaFxUtil.runLater(() -> mod.setRecommended(recommended)));
  }

  /** Removes a mod version from the vault (its uploader and moderators). */
  public CompletableFuture<Void> deleteModVersion(ModVersionBean modVersion) {
    // Deletes the version by id. installedMods is not touched.
    return gapApiAccessor.delete(ElideNavigator.of(ModVersion.class).id(String.valueOf(modVersion.getId())))
        .toFuture();
  }
}
