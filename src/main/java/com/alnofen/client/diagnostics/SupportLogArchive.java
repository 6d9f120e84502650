/*
 * Builds an in-memory ZIP of redacted log tails for a support diagnostic request. collect
 * validates the request and, for each requested category, has candidates pick up to three newest
 * matching files, tail read their ends, and scrub redact them before each becomes a ZIP entry. A
 * single remaining budget bounds the total scrubbed text across all categories. Per-file or
 * per-folder failures are recorded as skip reasons in manifest.json rather than aborting. Symbolic
 * links in the log directory chain or on files cause rejection.
 */
package com.alnofen.client.diagnostics;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.stereotype.Component;

/** Scrubs log tails and assembles a bounded ZIP in memory. */
@Component
public class SupportLogArchive {
    /**
     * Checked against the compressed bytes, including the manifest, only after the ZIP is closed.
     */
    public static final int MAX_ARCHIVE = 4 * 1024 * 1024;
    /**
     * Per-file read cap; it is further lowered to the remaining text budget.
     */
    private static final int FILE_LIMIT = 768 * 1024;
    /**
     * Total budget for scrubbed log text across all entries; the manifest is not counted against
     * it.
     */
    private static final int TEXT_LIMIT = 4032 * 1024;
    /**
     * Any line containing a match anywhere is replaced whole by a placeholder, not masked in
     * place.
     */
    private static final Pattern SECRET = Pattern.compile(
            "(?i)(token|password|passwd|authorization|cookie|credential|client_secret|private.key|/servertoken|/sessionid|oauth.*code|ice[-_ ]?(pwd|ufrag)|\\b(Bearer|Basic)\\s|[?&](code|state)=)");
    private static final Pattern JWT = Pattern.compile("\\beyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\b");
    private static final Pattern URL_QUERY = Pattern.compile("(https?://[^\\s?<>\"']+)\\?[^\\s<>\"']+");
    /**
     * Replaces the profile folder name after a Windows users path, /home or /Users, e.g.
     * "/home/u1/x" becomes "<home>/x".
     */
    private static final Pattern HOME = Pattern.compile("(?i)([a-z]:[\\\\/]+users[\\\\/]+|/(?:home|Users)/)[^\\\\/\\s\"']+");

    public byte[] collect(Path logs, SupportDiagnostic request) throws IOException {
        request.validate(request.targetId());
        Path root = logs.toAbsolutePath().normalize();
        // A linked or missing root throws here, before any ZIP entry is written.
        requireRealDirectory(root);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ArrayList<Map<String, Object>> files = new ArrayList<>();
        ArrayList<String> skipped = new ArrayList<>();
        int remaining = TEXT_LIMIT;
        // The stream must be closed, writing the ZIP central directory, before output.size() is
        // checked below.
        try (ZipOutputStream zip = new ZipOutputStream(output, StandardCharsets.UTF_8)) {
            for (String category : request.categories()) {
                // NETWORK logs come from a subfolder; every other category reads the root itself.
                Path folder = category.equals("NETWORK") ? root.resolve("fireAdapterLogs") : root;
                List<Path> paths;
                try { paths = candidates(folder, category); } catch (IOException ex) { skipped.add(category + ": directory unavailable"); continue; }
                if (paths.isEmpty()) skipped.add(category + ": no matching logs");
                for (Path path : paths) {
                    // Once the budget is spent, the remaining files are dropped without a skip
                    // entry.
                    if (remaining <= 0) break;
                    try {
                        // With 100 KiB of budget left, at most 100 KiB is read even though
                        // FILE_LIMIT is larger.
                        byte[] raw = tail(path, Math.min(FILE_LIMIT, remaining));
                        if (raw.length == 0) { skipped.add(category + ": empty log"); continue; }
                        String text = scrub(new String(raw, StandardCharsets.UTF_8));
                        // A NUL character marks binary content; the catch below records it as "log
                        // unavailable".
                        if (text.indexOf('\0') >= 0) throw new IOException("Not a text log");
                        byte[] content = text.getBytes(StandardCharsets.UTF_8);
                        // Scrubbing can grow the text through placeholders and added newlines, so
                        // the budget is checked again after it.
                        if (content.length > remaining) { skipped.add(category + ": size limit"); continue; }
                        // A category listed twice yields a duplicate entry name, which
                        // ZipOutputStream rejects with a ZipException caught below.
                        String name = category.toLowerCase(Locale.ROOT) + "/" + path.getFileName(); write(zip, name, content);
                        files.add(Map.of("name", name, "bytes", content.length, "tail", true)); remaining -= content.length;
                    } catch (IOException e) { skipped.add(category + ": log unavailable"); }
                }
            }
            // Thrown inside the try block, so the ZIP stream is still closed.
            if (files.isEmpty()) throw new NoLogsException();
            // LinkedHashMap keeps the keys in insertion order in the JSON.
            Map<String, Object> manifest = new LinkedHashMap<>();
            manifest.put("schema", 1); manifest.put("requestId", request.id()); manifest.put("targetId", request.targetId()); manifest.put("requesterId", request.requesterId());
            manifest.put("categories", request.categories()); manifest.put("collectedAt", System.currentTimeMillis());
            manifest.put("os", System.getProperty("os.name", "unknown")); manifest.put("java", System.getProperty("java.version", "unknown"));
            manifest.put("files", files); manifest.put("skipped", skipped);
            write(zip, "manifest.json", new ObjectMapper().writeValueAsBytes(manifest));
        }
        if (output.size() > MAX_ARCHIVE) throw new IOException("Diagnostic archive exceeds size limit");
        return output.toByteArray();
    }

    /**
     * Returns at most three allowed regular files, newest modification time first.
     */
    private static List<Path> candidates(Path folder, String category) throws IOException {
        requireRealDirectory(folder); ArrayList<Path> recent = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            int visited = 0; for (Path path : stream) {
                // Very large directories are only partly scanned, so a newer file past the 4096th
                // entry can be missed.
                if (++visited > 4096) break;
                String name = path.getFileName().toString();
                boolean allowed = switch (category) {
                    case "CLIENT" -> name.equals("client.log");
                    // Accepts "game.log" and numbered forms such as "game_12.log".
                    case "GAME" -> name.matches("game(?:_\\d+)?\\.log");
                    case "NETWORK" -> name.matches("[a-zA-Z0-9_-]{1,100}\\.log");
                    default -> false;
                };
                if (allowed && Files.isRegularFile(path, java.nio.file.LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(path)) {
                    // Re-sorting after each add keeps the list ordered; dropping the last entry
                    // discards the oldest.
                    recent.add(path); recent.sort(Comparator.comparingLong(SupportLogArchive::modified).reversed());
                    if (recent.size() > 3) recent.remove(recent.size() - 1);
                }
            }
        }
        return recent;
    }

    /**
     * An unreadable timestamp counts as 0, so that file sorts as oldest.
     */
    private static long modified(Path path) { try { return Files.getLastModifiedTime(path, java.nio.file.LinkOption.NOFOLLOW_LINKS).toMillis(); } catch (IOException ex) { return 0L; } }
    /**
     * Walks every ancestor up to the filesystem root, so a link anywhere in the chain rejects the
     * folder.
     */
    private static void requireRealDirectory(Path folder) throws IOException { for(Path p=folder;p!=null;p=p.getParent()) if(Files.isSymbolicLink(p)) throw new IOException("Linked log directory"); if (!Files.isDirectory(folder, java.nio.file.LinkOption.NOFOLLOW_LINKS)) throw new IOException("Log directory unavailable"); }
    private static byte[] tail(Path path, int limit) throws IOException {
        // Example: a 1000-byte file with limit 300 starts at 700, then drops everything through
        // the first '\n' as a partial line; with no newline the result is empty.
        requireRealDirectory(path.getParent()); try(FileChannel channel=FileChannel.open(path,StandardOpenOption.READ,java.nio.file.LinkOption.NOFOLLOW_LINKS)){long start=Math.max(0,channel.size()-limit);channel.position(start);ByteBuffer buffer=ByteBuffer.allocate(limit);while(buffer.hasRemaining()&&channel.read(buffer)>0){} byte[]result=Arrays.copyOf(buffer.array(),buffer.position());if(start>0){int newline=0;while(newline<result.length&&result[newline]!='\n')newline++;result=Arrays.copyOfRange(result,Math.min(newline+1,result.length),result.length);}return result;}
    }

    /**
     * Replaces the home path in both separator forms before the per-line rules run.
     */
    static String scrub(String text) {
        String home = System.getProperty("user.home", "");
        if (!home.isBlank()) text = text.replace(home, "<home>").replace(home.replace('\\', '/'), "<home>");
        StringBuilder clean = new StringBuilder(text.length());
        boolean pem = false;
        // The -1 limit keeps trailing empty strings, and each line gets '\n', so "a\n" becomes
        // "a\n\n" and CRLF becomes LF.
        for (String line : text.split("\\R", -1)) {
            // From a BEGIN line through its END line every line is redacted; without an END the
            // rest of the text stays redacted.
            if (line.contains("-----BEGIN ")) pem = true;
            if (pem || SECRET.matcher(line).find() || line.length() > 16384) {
                clean.append("[redacted authentication data]\n"); if (line.contains("-----END ")) pem = false; continue;
            }
            // JWTs are masked first, then URL queries, then profile paths.
            line = JWT.matcher(line).replaceAll("<redacted>"); line = URL_QUERY.matcher(line).replaceAll("$1?<redacted>"); clean.append(HOME.matcher(line).replaceAll("<home>")).append('\n');
        }
        return clean.toString();
    }

    private static void write(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        // Each entry gets the same fixed timestamp instead of the log file's own time.
        ZipEntry entry = new ZipEntry(name); entry.setTime(0); zip.putNextEntry(entry); zip.write(bytes); zip.closeEntry();
    }

    /**
     * A distinct IOException subtype, so callers can tell "nothing collected" apart from I/O
     * failures.
     */
    public static class NoLogsException extends IOException { public NoLogsException() { super("No readable diagnostic logs in selected categories"); } }
}
