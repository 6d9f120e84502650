/*
 * Converts the generate-map choices into the generator's command-line arguments: spawn count, team
 * count and map size always, every other option only when its choice is set, and free-typed
 * arguments last.
 */
package com.alnofen.client.map.generator;

import java.util.ArrayList;
import java.util.List;

/**
 * The choices of the generate-map view. Empty lists and null values leave the choice to the
 * generator.
 */
public record GeneratorOptions(
    int spawnCount,
    int numTeams,
    int mapSize,
    Long seed,
    List<String> symmetries,
    List<String> styles,
    List<String> terrainStyles,
    List<String> biomes,
    List<String> resourceStyles,
    List<String> propStyles,
    Float resourceDensityMin,
    Float resourceDensityMax,
    Float reclaimDensityMin,
    Float reclaimDensityMax,
    String commandLineArgs
) {

  /**
   * Returns a new mutable list; e.g. 4 spawns, 2 teams, size 512 and nothing else gives
   * --spawn-count 4 --num-teams 2 --map-size 512.
   */
  List<String> toArguments() {
    List<String> arguments = new ArrayList<>(List.of(
        "--spawn-count", String.valueOf(spawnCount),
        "--num-teams", String.valueOf(numTeams),
        "--map-size", String.valueOf(mapSize)));
    if (seed != null) {
      arguments.addAll(List.of("--seed", String.valueOf(seed)));
    }
    addChoices(arguments, "--symmetry", symmetries);
    addChoices(arguments, "--style", styles);
    addChoices(arguments, "--terrain-style", terrainStyles);
    addChoices(arguments, "--texture-style", biomes);
    addChoices(arguments, "--resource-style", resourceStyles);
    addChoices(arguments, "--prop-style", propStyles);
    if (resourceDensityMin != null) {
      // The range goes out as one min:max value, e.g. 0.2 and 0.8 give 0.2:0.8.
      arguments.addAll(List.of("--resource-density", resourceDensityMin + ":" + resourceDensityMax));
    }
    if (reclaimDensityMin != null) {
      arguments.addAll(List.of("--reclaim-density", reclaimDensityMin + ":" + reclaimDensityMax));
    }
    if (commandLineArgs != null && !commandLineArgs.isBlank()) {
      // Free text is trimmed and split on runs of whitespace, so quoted words are not kept
      // together.
      arguments.addAll(List.of(commandLineArgs.trim().split("\\s+")));
    }
    return arguments;
  }

  /**
   * Several choices join into one comma-separated value, e.g. [A, B] gives --symmetry A,B; null or
   * empty adds nothing.
   */
  private static void addChoices(List<String> arguments, String option, List<String> choices) {
    if (choices != null && !choices.isEmpty()) {
      arguments.addAll(List.of(option, String.join(",", choices)));
    }
  }
}
