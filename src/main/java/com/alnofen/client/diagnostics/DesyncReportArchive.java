/*
 * Turns a local desync zip into a bounded, scrubbed upload body. `prepare` checks the file name
 * against the game id and hashes the untouched source file. It then reads each whitelisted member
 * into a sorted map under a total expanded-size budget, and validates the JSON header's identity
 * fields before re-serializing it with sensitive values redacted. Optionally it adds the tail of
 * the game log, rewrites every member into a new zip with scrubbed text, and returns that body
 * with the source hash, which the queue uses as its deduplication key.
 */
package com.alnofen.client.diagnostics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Validates, scrubs, and bounds the dump before it leaves the machine. */
public final class DesyncReportArchive {
    /**
     * Shared Jackson mapper; the queue also uses it to persist its session and pending records.
     */
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Caps both the source zip on disk and the rebuilt body; the queue checks outbox payloads
     * against it too.
     */
    public static final long MAX_COMPRESSED = 64L * 1024 * 1024;
    /**
     * Budget for decompressed bytes summed over all members, so a small archive cannot inflate
     * without bound in memory.
     */
    static final long MAX_EXPANDED = 128L * 1024 * 1024;
    /**
     * Only the last 8 MiB of the game log is attached.
     */
    static final int MAX_LOG = 8 * 1024 * 1024;
    /**
     * Groups are game id (no leading zero), beat, and army, which may be negative; for example,
     * desync_123_beat40_army-1.zip yields game "123" and army "-1".
     */
    static final Pattern NAME = Pattern.compile("desync_([1-9][0-9]*)_beat([0-9]+)_army(-?[0-9]+)\\.zip");
    /**
     * Whitelist of member names; any other name, including any nested path except beats/beatN.log,
     * rejects the whole archive.
     */
    static final Pattern MEMBER = Pattern.compile("(?:header\\.json|hashes\\.csv|beats\\.csv|state\\.txt|log\\.txt|environment\\.txt|modules\\.txt|notes\\.txt|beats/beat[0-9]+\\.log)");
    /**
     * Matches a profile folder prefix such as C:\Users\name or /home/name up to but not including
     * the next separator, so "/home/name/x" becomes "<home>/x".
     */
    private static final Pattern HOME = Pattern.compile("(?i)(?:[a-z]:[\\\\/]Users[\\\\/]|/home/|/Users/)[^\\\\/\\r\\n\"<>]+(?=[\\\\/])");
    /**
     * Group 1 keeps the key, an optional closing quote and the separator, and the value is
     * replaced; for example, "password=abc;" becomes "password=<redacted>;" and "Authorization:
     * Bearer xyz" becomes "Authorization: <redacted>".
     */
    private static final Pattern SECRET = Pattern.compile("(?i)((?:[a-z_]*(?:token|password|secret)[a-z_]*|authorization|cookie)[\\\"']?\\s*[:= ]\\s*)(?:Bearer\\s+)?(?:[\\\"'][^\\\"'\\r\\n]*[\\\"']|[^\\s,;]+)");
    private DesyncReportArchive() {}
    /**
     * body holds the rebuilt zip bytes; sourceHash is the SHA-256 hex of the original file, so it
     * stays stable even though the attached log tail varies.
     */
    public record Prepared(byte[] body, String sourceHash) {}

    public static Prepared prepare(Path source, Path gameLog, String gameId) throws IOException {
        Matcher match = NAME.matcher(source.getFileName().toString());
        // The name must match fully and carry the caller's game id; NOFOLLOW_LINKS refuses
        // symlinks, and the size is checked before any hashing or unzipping.
        if (!match.matches() || !match.group(1).equals(gameId)
                || !Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)
                || Files.size(source) > MAX_COMPRESSED) throw new InvalidDumpException("Not an eligible live-game desync archive");
        String sourceHash = hash(source);
        // The TreeMap keeps members sorted by name, so the output entry order does not depend on
        // the source archive's order.
        TreeMap<String, byte[]> members = new TreeMap<>();
        long expanded = 0;
        try (ZipFile zip = new ZipFile(source.toFile(), StandardCharsets.UTF_8)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                var entry = entries.nextElement();
                // Rejects more than 4096 entries, unknown names, directories and repeated names.
                if (members.size() >= 4096 || !MEMBER.matcher(entry.getName()).matches() || entry.isDirectory() || members.containsKey(entry.getName())) throw new InvalidDumpException("Unexpected dump member");
                // The limit is the remaining budget, further capped at 256 KiB for header.json;
                // for example, after 100 MiB have been read, a log member may take at most 28 MiB.
                int limit = (int) Math.min(MAX_EXPANDED - expanded, entry.getName().equals("header.json") ? 256 * 1024 : MAX_EXPANDED);
                byte[] bytes;
                // Reading one byte past the limit detects an oversized member from its actual data
                // rather than from the size the entry declares.
                try (InputStream input = zip.getInputStream(entry)) { bytes = input.readNBytes(limit + 1); }
                expanded += bytes.length;
                if (bytes.length > limit) throw new InvalidDumpException("Desync archive exceeds expanded limit");
                members.put(entry.getName(), bytes);
            }
        }
        JsonNode header;
        // A missing header.json is parsed as empty input, which the identity check below rejects.
        try { header = JSON.readTree(members.getOrDefault("header.json", new byte[0])); }
        catch (JsonProcessingException error) { throw new InvalidDumpException("Malformed dump header"); }
        // The header must be format 1 and have a matching game id, a replay flag that is the
        // boolean false, a local_army equal to the file name's army, and a non-negative first
        // mismatched beat; hashes.csv and state.txt must be present.
        if (header == null || !header.isObject() || header.path("format").asInt(-1) != 1
                || !gameId.equals(header.path("game").path("faf_game_id").asText())
                || !header.path("game").path("replay").isBoolean() || header.path("game").path("replay").asBoolean()
                || !match.group(3).equals(header.path("local_army").asText())
                || header.path("desync").path("first_mismatched_beat").asInt(-1) < 0
                || !members.containsKey("hashes.csv") || !members.containsKey("state.txt")) throw new InvalidDumpException("Dump identity does not match a live desync");
        // Stored already scrubbed as final bytes; the write loop below passes header.json through
        // without text scrubbing.
        members.put("header.json", JSON.writeValueAsBytes(scrubJson(header)));
        // game.log is outside the member whitelist, so it only ever appears in the rebuilt
        // archive; read failures are swallowed and the report goes out without it.
        if (gameLog != null && Files.isRegularFile(gameLog, LinkOption.NOFOLLOW_LINKS)) {
            try (FileChannel channel = FileChannel.open(gameLog)) {
                // For example, a 10 MiB log is read from the 2 MiB offset, while a 1 MiB log is
                // read from the start.
                channel.position(Math.max(0, channel.size() - MAX_LOG));
                ByteBuffer tail = ByteBuffer.allocate((int) Math.min(MAX_LOG, channel.size()));
                while (tail.hasRemaining() && channel.read(tail) > 0);
                // Trims to the bytes actually read, in case the file shrank while it was being
                // read.
                members.put("game.log", Arrays.copyOf(tail.array(), tail.position()));
            } catch (IOException ignored) {}
        }
        var output = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(output, StandardCharsets.UTF_8)) {
            for (var entry : members.entrySet()) {
                var member = new ZipEntry(entry.getKey());
                member.setTime(0);
                zip.putNextEntry(member);
                // Other members are decoded as UTF-8 and scrubbed, so any invalid byte sequences
                // become replacement characters.
                zip.write(entry.getKey().equals("header.json") ? entry.getValue()
                        : scrub(new String(entry.getValue(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // The rebuilt body can exceed the source limit because the game log tail is added.
        if (output.size() > MAX_COMPRESSED) throw new InvalidDumpException("Prepared archive exceeds upload limit");
        return new Prepared(output.toByteArray(), sourceHash);
    }

    static class InvalidDumpException extends IOException { InvalidDumpException(String message) { super(message); } }
    /**
     * Recurses through objects and arrays; a field whose key contains a sensitive word is replaced
     * whole regardless of its type, text nodes are scrubbed, and numbers and other scalars are
     * returned unchanged.
     */
    private static JsonNode scrubJson(JsonNode node) {
        if (node instanceof ObjectNode object) object.fields().forEachRemaining(entry -> {
            if (entry.getKey().matches("(?i).*(token|password|secret|authorization|cookie).*")) object.set(entry.getKey(), TextNode.valueOf("<redacted>"));
            else object.set(entry.getKey(), scrubJson(entry.getValue()));
        });
        else if (node instanceof ArrayNode array) for (int i = 0; i < array.size(); i++) array.set(i, scrubJson(array.get(i)));
        else if (node.isTextual()) return TextNode.valueOf(scrub(node.asText()));
        return node;
    }
    /**
     * The literal user.home is replaced first, in both native and forward-slash form, so homes
     * outside the generic profile shapes are also masked; the profile pattern runs next, then the
     * secret pattern.
     */
    static String scrub(String text) {
        String home = System.getProperty("user.home", "");
        if (!home.isBlank()) text = text.replace(home, "<home>").replace(home.replace('\\', '/'), "<home>");
        text = HOME.matcher(text).replaceAll("<home>");
        return SECRET.matcher(text).replaceAll("$1<redacted>");
    }
    /**
     * Hashes in-memory bytes; the queue uses it for the body hash recorded with each pending
     * report.
     */
    static String hash(byte[] bytes) { try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); } }
    /**
     * Streams the file in 64 KiB chunks and aborts past MAX_COMPRESSED, so a file that grows after
     * its size check is not read without bound.
     */
    static String hash(Path path) throws IOException { try {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(path)) {
            byte[] buffer = new byte[65536];
            long size = 0;
            int read;
            while ((read = input.read(buffer)) >= 0) { size += read; if (size > MAX_COMPRESSED) throw new IOException("Archive exceeds size limit"); digest.update(buffer, 0, read); }
        }
        return HexFormat.of().formatHex(digest.digest());
    } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); } }
}
