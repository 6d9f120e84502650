package com.alnofen.client.update;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.maven.artifact.versioning.ComparableVersion;

/** Release notes bundled with the client. */
public final class ReleaseNotesCatalog {

	/** A localized heading with localized change lines. */
	public record Section(Map<String, String> title, Map<String, List<String>> changes) { }

	/** A release version and its sections. */
	public record Release(String version, List<Section> sections) { }

	/** The current release and optional older releases. */
	public record Catalog(Release current, List<Release> history) { }

	/** What to do with the release notes at startup, given the last seen version. */
	public enum Startup { NOTHING, REMEMBER, SHOW }

	private ReleaseNotesCatalog() { }

	/** @return the packaged catalog; missing or empty current notes are malformed bundled data. */
	public static Catalog load() throws IOException {
		try (InputStream in = ReleaseNotesCatalog.class.getResourceAsStream("/changelog/client-releases.json")) {
			if (in == null) throw new IOException("Bundled release notes missing");
			final Catalog result = new ObjectMapper().readValue(in, Catalog.class);
			// Only the current release is checked; history may be null or empty.
			if (result.current() == null || result.current().sections() == null
					|| result.current().sections().isEmpty())
				throw new IOException("Current release notes are empty");
			return result;
		}
	}

	/**
	 * Non-release builds and malformed current versions do nothing; a malformed or newer seen version
	 * is only remembered.
	 */
	public static Startup startup(String seen, String current, boolean enabled, boolean releaseBuild) {
		// The checks run in this order: a non-release build or a malformed current version wins
		// over a disabled setting or a blank seen value.
		if (!releaseBuild || !valid(current)) return Startup.NOTHING;
		if (!enabled) return Startup.REMEMBER;
		// A blank or missing seen version, such as on a first run, shows the notes.
		if (seen == null || seen.isBlank()) return Startup.SHOW;
		if (!valid(seen)) return Startup.REMEMBER;
		final int order = new ComparableVersion(seen).compareTo(new ComparableVersion(current));
		// Versions are compared by number, e.g. seen "1.2" against current "1.10" gives SHOW. A
		// newer seen version is only remembered.
		return order == 0 ? Startup.NOTHING : order > 0 ? Startup.REMEMBER : Startup.SHOW;
	}

	private static boolean valid(String value) {
		// Needs at least two dot-separated numbers: "1.2" is valid, while "1" and "1.2-beta" are
		// not.
		return value != null && value.matches("[0-9]+(?:\\.[0-9]+)+");
	}

	/** The current release first, then the other valid history releases newest first. */
	public static List<Release> releases(Catalog catalog, String current) {
		final List<Release> result = new ArrayList<>();
		result.add(catalog.current());
		if (catalog.history() != null)
			catalog.history().stream()
					.filter(release -> !release.version().equals(catalog.current().version()) && valid(release.version()))
					.sorted(Comparator.comparing((Release release) -> new ComparableVersion(release.version())).reversed())
					.forEach(result::add);
		// The result is unmodifiable. List.copyOf rejects a null current, which load never
		// returns.
		return List.copyOf(result);
	}

	/** @return the requested-locale value for this small catalog, falling back to English text. */
	public static <T> T localized(Map<String, T> values, Locale locale) {
		// Only the language is used, e.g. "de" for de_AT. Falls back to "en", and gives null when
		// neither key exists.
		return values.getOrDefault(locale.getLanguage(), values.get("en"));
	}

	/**
	 * Drops the installer and checksum paragraphs from a release body so players only see the
	 * description.
	 */
	public static String playerDescription(String body) {
		if (body == null) return "";
		// Paragraphs are split on a blank line, which may hold whitespace, and joined again with
		// "\n\n" whatever the original line endings were.
		return Arrays.stream(body.split("\\R\\s*\\R"))
				.filter(paragraph -> {
					final String lower = paragraph.strip().toLowerCase(Locale.ROOT);
					return !lower.startsWith("one windows x64 installer:")
							&& !lower.startsWith("windows x64 installer:")
							&& !lower.startsWith("see sha256sums.txt");
				})
				.collect(Collectors.joining("\n\n"));
	}
}
