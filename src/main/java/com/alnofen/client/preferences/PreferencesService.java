/*
 * Keeps one Preferences object for the whole client. afterPropertiesSet builds it from defaults,
 * merges the saved JSON file over them, runs the legacy migrations and fills in any folder still
 * unset. All other code reads and edits that same instance through getPreferences. Saving writes
 * the whole object back, either directly with store or queued on a single writer thread with
 * storeInBackground. The remote client configuration is fetched over HTTP and its future is reused
 * until a fetch fails.
 */
package com.alnofen.client.preferences;

import com.alnofen.client.config.ClientProperties;
import com.alnofen.client.fa.LinuxGameRuntime;
import com.alnofen.client.os.LinuxClientPaths;
import com.alnofen.client.preferences.ui.SettingsController;
import com.alnofen.client.update.ClientConfiguration;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads and saves the user's {@link Preferences} as JSON ({@value #PREFS_FILE_NAME}) in the profile
 * folder, and fetches the remote client configuration.
 */
@Slf4j
@Service
public class PreferencesService implements InitializingBean {

  /**
   * Name of the JSON file inside the preferences folder; while saving, a sibling with this name
   * plus ".tmp" is written first.
   */
  public static final String PREFS_FILE_NAME = "gapclient.prefs";

  private final ClientProperties clientProperties;
  private final Path preferencesDirectory;
  private final Path preferencesFile;
  private final ObjectMapper objectMapper;
  /**
   * A single daemon thread, so queued saves run one after another in submission order and the
   * thread does not keep the JVM running.
   */
  private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "preferences-writer");
    thread.setDaemon(true);
    return thread;
  });
  private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
      .followRedirects(HttpClient.Redirect.NORMAL).build();

  private Preferences preferences;
  /**
   * Cached fetch: null before the first call, and replaced only after the previous fetch completed
   * exceptionally.
   */
  private CompletableFuture<ClientConfiguration> remotePreferences;

  public PreferencesService(ClientProperties clientProperties) {
    this.clientProperties = clientProperties;
    this.preferencesDirectory = LinuxClientPaths.current().preferences();
    this.preferencesFile = preferencesDirectory.resolve(PREFS_FILE_NAME);
    SimpleModule pathModule = new SimpleModule();
    // Writes Path values in their plain string form, so a folder is stored as a JSON string rather
    // than as an object.
    pathModule.addSerializer(Path.class, new com.fasterxml.jackson.databind.ser.std.ToStringSerializer(Path.class));
    // defaultMergeable makes reading into an existing object update its nested objects and
    // collections instead of replacing them; that is how the saved file lands on top of the
    // defaults. Keys the preference classes do not know are skipped instead of failing the load.
    this.objectMapper = JsonMapper.builder()
        .findAndAddModules()
        .addModule(pathModule)
        .defaultMergeable(true)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
        .enable(SerializationFeature.INDENT_OUTPUT)
        .build();
  }

  @Override
  public void afterPropertiesSet() throws IOException {
    // Starting from defaults means a missing file, or keys absent from it, leave the default
    // values in place.
    preferences = new Preferences();
    if (Files.isRegularFile(preferencesFile)) {
      JsonNode saved = objectMapper.readTree(preferencesFile.toFile());
      // The tree is read once and used twice: it is merged into the defaults here, and it is
      // passed to the migrations below so they get the JSON as it was saved.
      objectMapper.readerForUpdating(preferences).readValue(saved);
      LinuxGamePrefs.migrateLegacy(saved, preferences);
      preferences.getVoice().migrateInGameDefault(saved.path("voice"));
    }
    // The fallbacks run in this order because each resolves against the one before. With a data
    // folder D, the vault becomes D/vault, and the maps and mods folders become D/vault/maps and
    // D/vault/mods.
    if (preferences.getData().getBaseDataDirectory() == null) {
      preferences.getData().setBaseDataDirectory(LinuxClientPaths.current().data());
    }
    // The maps and mods folders lie below the vault folder unless set on their own.
    ForgedAlliancePrefs forgedAlliance = preferences.getForgedAlliance();
    if (forgedAlliance.getVaultBaseDirectory() == null) {
      forgedAlliance.setVaultBaseDirectory(preferences.getData().getBaseDataDirectory().resolve("vault"));
    }
    if (forgedAlliance.getMapsDirectory() == null) {
      forgedAlliance.setMapsDirectory(forgedAlliance.getVaultBaseDirectory().resolve("maps"));
    }
    if (forgedAlliance.getModsDirectory() == null) {
      forgedAlliance.setModsDirectory(forgedAlliance.getVaultBaseDirectory().resolve("mods"));
    }
    // The game's own preferences (activated mods, language); callers take its folder for granted.
    if (forgedAlliance.getPreferencesFile() == null) {
      // With data folder D this gives D/game/Game.prefs; nothing is created on disk here.
      forgedAlliance.setPreferencesFile(preferences.getData().getBaseDataDirectory().resolve("game").resolve("Game.prefs"));
    }
    // The log level chosen in the settings holds from the start on, not only once it is changed.
    SettingsController.applyLogLevel(preferences.getGeneral().getLogLevel());
  }

  public Preferences getPreferences() {
    return preferences;
  }

  public Path getPreferencesDirectory() {
    return preferencesDirectory;
  }

  /** Writes the preferences now. */
  public synchronized void store() {
    try {
      Files.createDirectories(preferencesDirectory);
      // The content goes to a sibling file first and is then moved over the real one, so a write
      // that fails part-way leaves the previous file untouched.
      Path temporary = preferencesFile.resolveSibling(PREFS_FILE_NAME + ".tmp");
      objectMapper.writeValue(temporary.toFile(), preferences);
      // Because store is synchronized, a direct call and a background call never write the
      // temporary file at the same time.
      Files.move(temporary, preferencesFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      throw new UncheckedIOException("Could not store preferences to " + preferencesFile, e);
    }
  }

  /** Writes the preferences on a background thread. */
  public CompletableFuture<Void> storeInBackground() {
    // Failures are logged and mapped to null, so the returned future completes normally even when
    // the save failed.
    return CompletableFuture.runAsync(this::store, writer).exceptionally(throwable -> {
      log.warn("Could not store preferences", throwable);
      return null;
    });
  }

  /** The remote client configuration, fetched once from the configured URL. */
  public synchronized CompletableFuture<ClientConfiguration> getRemotePreferencesAsync() {
    // A pending or successful fetch is shared by every caller, and only a failed one is retried;
    // for example, a 500 response makes the next call send a new request.
    if (remotePreferences == null || remotePreferences.isCompletedExceptionally()) {
      String url = clientProperties.getClientConfigUrl();
      // A missing or blank URL returns a failed future without touching the cache.
      if (url == null || url.isBlank()) {
        return CompletableFuture.failedFuture(new IllegalStateException("No client configuration URL set"));
      }
      HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20))
          .header("User-Agent", clientProperties.getUserAgent()).GET().build();
      // The client follows redirects, so the status checked is that of the final response; any
      // status other than 200 fails the future.
      remotePreferences = httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).thenApply(response -> {
        if (response.statusCode() != 200) {
          throw new IllegalStateException("Client configuration request failed with status " + response.statusCode());
        }
        try {
          // Read without merging into the defaults: an immutable default list would refuse the items.
          return objectMapper.copy().setDefaultMergeable(false).readValue(response.body(), ClientConfiguration.class);
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      });
    }
    return remotePreferences;
  }

  /** The Linux game runtime for the current preferences. */
  public LinuxGameRuntime getLinuxGameRuntime() {
    return new LinuxGameRuntime(preferences);
  }

  /**
   * Whether the folder can hold the game: null when it can, else the i18n key of the problem.
   */
  public String isGamePathLocationValidWithErrorMessage(Path installationPath) {
    // Only a null path or an existing non-folder is rejected; a path that does not exist yet
    // passes and yields null.
    if (installationPath == null) {
      return "gamePath.select.noneChosen";
    }
    if (Files.exists(installationPath) && !Files.isDirectory(installationPath)) {
      return "gamePath.select.notAFolder";
    }
    return null;
  }
}
