/*
 * Runs the external map generator as a child process and reads its output as lines. Every call
 * goes through run, which puts the configured command in front and fails on a non-zero exit. The
 * version and the option listings run on Reactor's bounded-elastic scheduler, with each listing
 * cached per kind. Generation runs as a CompletableFuture and writes into the maps directory from
 * the preferences.
 */
package com.alnofen.client.map.generator;

import com.alnofen.client.preferences.PreferencesService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Runs the map generator program. It prints its version for {@code --version}, one value a line
 * for {@code --list <kind>}, and generates a map folder into {@code --output-folder}, printing the
 * folder's name on its last line.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MapGeneratorService {

  private final PreferencesService preferencesService;
  /**
   * One Mono per listing kind, created on first request and kept for the service's lifetime.
   */
  private final Map<String, Mono<List<String>>> lists = new ConcurrentHashMap<>();

  @Value("${gap.map-generator.command}")
  private String generatorCommand;

  /** The version of the installed generator. */
  public Mono<String> getNewestGenerator() {
    return Mono.fromCallable(() -> {
      List<String> output = run(List.of("--version"));
      // Only the last output line counts as the version; no output gives an empty string.
      return output.isEmpty() ? "" : output.getLast().trim();
    }).subscribeOn(Schedulers.boundedElastic());
  }

  public Mono<List<String>> getGeneratorSymmetries() {
    return list("symmetries");
  }

  public Mono<List<String>> getGeneratorStyles() {
    return list("styles");
  }

  public Mono<List<String>> getGeneratorTerrainStyles() {
    return list("terrain-styles");
  }

  public Mono<List<String>> getGeneratorTextureStyles() {
    return list("texture-styles");
  }

  public Mono<List<String>> getGeneratorResourceStyles() {
    return list("resource-styles");
  }

  public Mono<List<String>> getGeneratorPropStyles() {
    return list("prop-styles");
  }

  private Mono<List<String>> list(String kind) {
    // computeIfAbsent keeps a single Mono per kind even under concurrent calls, and cache() makes
    // the generator run once, on the first subscription, with later subscribers replaying that
    // result; blank lines are dropped and the rest trimmed.
    return lists.computeIfAbsent(kind, key -> Mono.fromCallable(() -> run(List.of("--list", key)).stream()
            .map(String::trim).filter(line -> !line.isEmpty()).toList())
        .subscribeOn(Schedulers.boundedElastic())
        .cache());
  }

  /** Generates the map of the given name again; completes with its folder name. */
  public CompletableFuture<String> generateMap(String mapName) {
    return generateMap(List.of("--map-name", mapName));
  }

  /** Generates a new map from the options; completes with its folder name. */
  public CompletableFuture<String> generateMap(GeneratorOptions options) {
    return generateMap(options.toArguments());
  }

  private CompletableFuture<String> generateMap(List<String> options) {
    return CompletableFuture.supplyAsync(() -> {
      Path mapsDirectory = preferencesService.getPreferences().getForgedAlliance().getMapsDirectory();
      // --output-folder comes first and the given options follow it.
      List<String> arguments = new ArrayList<>(List.of("--output-folder", mapsDirectory.toAbsolutePath().toString()));
      arguments.addAll(options);
      try {
        // The maps directory is created first so the generator has a folder to write into.
        Files.createDirectories(mapsDirectory);
        List<String> output = run(arguments);
        // The last output line is taken as the new folder name; a missing or blank one fails the
        // future.
        if (output.isEmpty() || output.getLast().isBlank()) {
          throw new IllegalStateException("The map generator named no map");
        }
        return output.getLast().trim();
      } catch (IOException e) {
        throw new IllegalStateException("The map generator failed", e);
      }
    });
  }

  private List<String> run(List<String> arguments) throws IOException {
    // The configured command may hold several words, e.g. 'a b' becomes [a, b], before the
    // arguments are appended.
    List<String> command = new ArrayList<>(List.of(generatorCommand.trim().split("\\s+")));
    command.addAll(arguments);
    log.debug("Running map generator: {}", command);
    // Stderr is merged into stdout so one stream carries all output, and on a non-zero exit the
    // error text ends up in the exception message.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // All output is read before waiting, so the child cannot block on a full pipe while this
    // thread waits for it to exit.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    try {
      int exitCode = process.waitFor();
      if (exitCode != 0) {
        throw new IOException("Map generator exited with " + exitCode + ": " + output);
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag for callers before reporting the failure.
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while the map generator ran", e);
    }
    return output.lines().toList();
  }
}
