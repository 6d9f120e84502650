/*
 * Holds the default launch script and converts an earlier command template into a bash script;
 * command then stores a script as a file and returns the argument list that runs it. Stored files
 * are named by a UUID derived from their content, so identical scripts share a single file.
 */
package com.alnofen.client.fa;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Provides the umu launch script and migrates the former, command-like Linux setting.
 *
 * <p>The first script argument is the game executable.
 */
public final class LinuxLaunchScript {
	private LinuxLaunchScript() {}

	/**
	 * The environment variables it reads must be set by whatever runs the script; the script
	 * itself only maps them to the names the launcher expects.
	 */
	public static final String UMU_TEMPLATE =
			"""
#!/usr/bin/env bash
set -euo pipefail
# $1 is the game or FIRE executable; the remaining arguments must be preserved.
GAME_PATH=$1
shift
export WINEPREFIX="$GAF_PREFIX"
export PROTONPATH="$GAF_PROTON_PATH"
export PROTON_VERB=run GAMEID=0 PROTONFIXES_DISABLE=1
# Managed mode prepares the prefix before launch: bundled open XACT + the game's D3DX.
# Custom mode does not prepare it. Put your idempotent setup here, or use an existing prefix.
# Bundled library sources: $GAF_LIBRARIES/open-xact; original game files: $GAF_GAME_DIR.
exec "$GAF_UMU" "$GAME_PATH" "$@"
""";

	/** Converts a former runtime command template into a complete, editable script. */
	public static String fromCommand(String command, boolean managedPrefix) {
		final List<String> arguments;
		try {
			// The marker argument stands where the game executable goes; a template the parser
			// rejects with IllegalArgumentException becomes a script that exits with status 2.
			arguments = LinuxCommandTemplate.wrap(command, List.of("__GAF_EXECUTABLE__"));
		} catch (IllegalArgumentException error) {
			return """
#!/usr/bin/env bash
# Fix the old runtime command here; it was not a valid %s template.
exit 2
""";
		}
		// Only managed prefixes get a WINEPREFIX export; custom setups keep whatever environment
		// the command sets.
		var wineSetup = managedPrefix ? "export WINEPREFIX=\"$GAF_PREFIX\"\n" : "";
		// The marker becomes the quoted $GAME_PATH variable and every other argument is
		// single-quoted, so spaces and shell characters stay literal.
		var executable = arguments.stream()
				.map(argument -> argument.equals("__GAF_EXECUTABLE__") ? "\"$GAME_PATH\"" : quote(argument))
				.collect(Collectors.joining(" "));
		return """
#!/usr/bin/env bash
set -euo pipefail
GAME_PATH=$1
shift
%sexec %s "$@"
""".formatted(wineSetup, executable);
	}

	private static String quote(String value) {
		// Each embedded single quote closes the quote, adds an escaped quote and reopens it, e.g.
		// it's becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/** Stores the script in the given directory and returns the command line that runs it. */
	public static List<String> command(Path launchDirectory, String script, Path game) {
		// Rejects empty, blank or NUL-containing scripts and anything over 1,048,576 characters.
		if (script == null || script.isBlank() || script.length() > 1_048_576 || script.indexOf('\0') >= 0) {
			throw new IllegalArgumentException("Enter a Linux launch script (at most 1 MiB)");
		}
		// Windows line endings are normalized and GAME_PATH is exported from the first argument
		// before the user's script runs.
		var content = "export GAME_PATH=\"$1\"\n" + script.replace("\r\n", "\n");
		// nameUUIDFromBytes is deterministic, so the same content always maps to the same file
		// name and an existing file is reused without rewriting.
		var file = launchDirectory.resolve(
				UUID.nameUUIDFromBytes(content.getBytes(StandardCharsets.UTF_8)) + ".sh");
		try {
			Files.createDirectories(launchDirectory,
					PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
			if (!Files.exists(file)) {
				var temporary = Files.createTempFile(
						launchDirectory,
						".launch-",
						".sh",
						PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
				try {
					Files.writeString(temporary, content);
					// The content is written to an owner-only temporary file first, so the named
					// file appears only once complete.
					Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
				} finally {
					Files.deleteIfExists(temporary);
				}
			}
			// The script runs through bash with the game's absolute path as its first argument.
			return List.of("/bin/bash", file.toString(), game.toAbsolutePath().toString());
		} catch (IOException error) {
			throw new UncheckedIOException("Could not save the Linux launch script", error);
		}
	}
}
