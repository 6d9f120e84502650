package com.alnofen.client.update;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Packaged game patch archive, read from a bundled resource.
 */
public record GameChangelogArchive(
		String source,
		String revision,
		Map<String, String> images,
		List<Patch> releases,
		List<Unit> units) {

	/**
	 * Set only inside the synchronized load and left null when a read fails, so the next call
	 * tries the read again.
	 */
	private static volatile GameChangelogArchive cached;

	/** A section heading of a patch article with an optional icon. */
	public record Heading(String id, String title, int level, String icon) { }

	public record Patch(String id, String title, String date, String url, String html,
			List<Heading> sections, String search) { }

	public record Stat(String label, String before, String after) { }

	/** One rendered change entry of a unit. */
	public record Change(String release, String date, String title, String html, List<Stat> stats) { }

	/** A unit and its historical changes. */
	public record Unit(String id, String name, String icon, String faction, List<Change> changes) { }

	/** A published client release. */
	public record ClientRelease(String version, String date, String url, boolean prerelease, String body) { }

	/** @return the bundled published client releases, or an empty list when the resource is missing. */
	public static List<ClientRelease> publishedClients() throws IOException {
		try (InputStream in = GameChangelogArchive.class.getResourceAsStream("/changelog/published-clients.json")) {
			if (in == null) return List.of();
			// A missing resource yields an empty list here, while load treats its missing resource
			// as an error.
			return List.of(new ObjectMapper().readValue(in, ClientRelease[].class));
		}
	}

	/**
	 * @return the process-cached patch archive.
	 */
	public static synchronized GameChangelogArchive load() throws IOException {
		if (cached == null) {
			try (InputStream in = GameChangelogArchive.class.getResourceAsStream("/changelog/game-archive.json")) {
				if (in == null) throw new IOException("GAF patch archive missing");
				cached = new ObjectMapper().readValue(in, GameChangelogArchive.class);
			}
		}
		return cached;
	}

	/**
	 * Replaces image tokens with the packaged images they stand for; unknown tokens stay as they are.
	 */
	public String resolveImages(String html) {
		// Matches only "gaf-image:" plus exactly 24 lowercase hex digits. quoteReplacement makes
		// any "$" or "\" in an image value go in literally instead of being read as a group
		// reference.
		return Pattern.compile("gaf-image:[a-f0-9]{24}")
				.matcher(html)
				.replaceAll(m -> Matcher.quoteReplacement(images.getOrDefault(m.group(), m.group())));
	}

	/** @return patch articles whose title or search text contains the query. */
	public List<Patch> search(String query) {
		// Locale.ROOT keeps case folding independent of the user's locale. A blank query strips to
		// "", which every patch contains, so all patches match.
		final String needle = query.strip().toLowerCase(Locale.ROOT);
		// Title and search text are joined by a space, so a query can match across the end of the
		// title and the start of the search text.
		return releases.stream().filter(patch ->
				(patch.title() + " " + patch.search()).toLowerCase(Locale.ROOT).contains(needle)).toList();
	}

	/** HTML-escapes a value used as plain text beside the packaged patch body. */
	public static String escape(String value) {
		// The ampersand is replaced first so the "&" of the entities added afterwards is not
		// escaped a second time.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** @return a compact self-contained HTML document for the isolated WebView surface. */
	public static String document(String body) {
		return document(body, ReaderColors.CLASSIC);
	}

	/** The reader's colours; each must be an opaque RGB hex colour. */
	public record ReaderColors(String panel, String text, String accent, String muted, String border) {
		public static final ReaderColors CLASSIC = new ReaderColors(
				"#202020", "#eeeeee", "#a9d8ff", "#99999f", "#353535");

		public ReaderColors {
			for (final String color : List.of(panel, text, accent, muted, border)) {
				// The whole string must match, e.g. "#202020" passes but "#fff" and "#20202080"
				// throw. A null colour makes List.of throw NullPointerException.
				if (!color.matches("#[a-fA-F0-9]{6}"))
					throw new IllegalArgumentException("Expected an opaque RGB colour");
			}
		}

		/** @return the colours as CSS custom-property declarations. */
		public String variables() {
			// These values go inside a double-quoted style attribute; the hex check above keeps
			// them from closing the quote.
			return "--panel:" + panel + ";--text:" + text + ";--accent:" + accent
					+ ";--muted:" + muted + ";--border:" + border;
		}
	}

	/** @return a compact themed document for the isolated Changelog reader. */
	public static String document(String body, ReaderColors colors) {
		// This policy loads nothing but data: images and inline styles, so other image sources and
		// all scripts are blocked. The body is inserted unescaped; plain text must go through
		// escape first.
		return "<!doctype html><html style=\"" + colors.variables() + "\"><head><meta charset='utf-8'>"
				+ "<meta http-equiv='Content-Security-Policy' "
				+ "content=\"default-src 'none'; img-src data:; style-src 'unsafe-inline'\">"
				+ "<style>*{box-sizing:border-box}html,body{margin:0;background:var(--panel);color:var(--text);"
				+ "font:14px/24px 'Segoe UI',sans-serif}body{padding:24px 28px}"
				+ "body>div{max-width:820px;margin:auto}"
				+ "h2{font-size:20px;margin:32px 0 12px}body>div>h2:first-child,"
				+ "body>div>div>section:first-of-type>h2:first-child{margin-top:0}"
				+ "h3{font-size:16px;margin:28px 0 10px;display:flex;gap:14px;align-items:center}"
				+ "h4{font-size:15px}h3 img{width:44px;height:44px;object-fit:contain}"
				+ ".upgrade-icon,.order-icon,.preset-icon{object-fit:contain;vertical-align:middle;margin-right:5px}"
				+ ".upgrade-icon{width:32px;height:32px}.order-icon{width:22px;height:22px}"
				+ ".preset-icon{width:48px;height:48px}p{margin:12px 0}ul,ol{padding-left:23px}li{margin:5px 0}"
				+ "li::marker{color:var(--muted)}img{max-width:100%;height:auto}s,del{color:var(--muted)}"
				+ "article{padding-bottom:18px;border-bottom:1px solid var(--border)}article:last-child{border:0}"
				+ ".gaf-article-slot>article{border-bottom:1px solid var(--border)}"
				+ ".gaf-last-article>article{border:0}a{color:var(--accent)}.tag{font-size:10px;padding:2px 6px;"
				+ "border-radius:4px}.buff,.good{color:#74bd8a}.nerf,.bad{color:#df858b}"
				+ ".fix,.changed{color:#91c9e3}table{border-collapse:collapse;width:100%;font-size:13px}"
				+ "td,th{padding:8px;border-bottom:1px solid var(--border);text-align:left}"
				+ "hr{border:0;border-top:1px solid var(--border)}"
				+ "::-webkit-scrollbar{width:8px}"
				+ "::-webkit-scrollbar-thumb{background:var(--border);border-radius:4px}"
				+ "</style></head><body><div>" + body + "</div></body></html>";
	}
}
