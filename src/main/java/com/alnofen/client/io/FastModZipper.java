/*
 * Zips a directory tree, or a chosen set of files inside it, into a ZIP stream whose entry names
 * all start with the directory's own name. Both public methods first work out a total byte count.
 * They then copy each file through a level-1 archive wrapped in a 1 MiB buffered stream, reporting
 * running uncompressed byte counts to the optional listener and a final total once the archive is
 * closed. zip walks the whole tree and also writes subdirectory entries, while zipSelected checks
 * and resolves every relative path before any entry is written.
 */
package com.alnofen.client.io;

import com.alnofen.commons.io.ByteCountListener;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Zips a mod directory, keeping the directory's own name as the top-level entry:
 *
 *   <dir>/...           -> <dir name>/...
 *
 * The compressor favours speed over size: entries are written at ZIP level 1 through a
 * buffered output stream, with progress reported to an optional listener.
 */
public final class FastModZipper {

    /**
     * Sizes both the buffered output stream and the read buffer; each file allocates its own fresh
     * array of this size.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;
    private FastModZipper() {}

    public static void zip(Path directory, OutputStream output, ByteCountListener listener) throws IOException {
        Objects.requireNonNull(directory, "directory must not be null");
        Objects.requireNonNull(output, "output must not be null");

        // A separate walk before any writing gives the listener its denominator up front.
        long totalBytes = calculateTotalBytes(directory);
        AtomicLong bytesDone = new AtomicLong();

        // Closing the archive here writes the ZIP central directory and also closes the caller's
        // output stream.
        try (ZipArchiveOutputStream archive = new ZipArchiveOutputStream(new BufferedOutputStream(output, BUFFER_SIZE))) {
            // Level 1 is the fastest deflate setting.
            archive.setLevel(1);
            Files.walkFileTree(directory, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // The root gets no entry of its own because its name already prefixes every
                    // entry; a subdirectory entry ends in '/', which marks it as a directory, so
                    // empty folders survive.
                    if (!dir.equals(directory)) {
                        String entryName = entryName(directory, dir) + "/";
                        ZipArchiveEntry entry = archive.createArchiveEntry(dir.toFile(), entryName);
                        archive.putArchiveEntry(entry);
                        archive.closeArchiveEntry();
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    ZipArchiveEntry entry = archive.createArchiveEntry(file.toFile(), entryName(directory, file));
                    archive.putArchiveEntry(entry);
                    try (InputStream input = Files.newInputStream(file)) {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            archive.write(buffer, 0, read);
                            // Counts uncompressed bytes read, the same unit as totalBytes, so
                            // written reaches totalBytes at the end.
                            long written = bytesDone.addAndGet(read);
                            if (listener != null) {
                                listener.updateBytesProcessed(written, totalBytes);
                            }
                        }
                    } finally {
                        // Runs even when a read fails, so the entry is closed before the exception
                        // leaves the method.
                        archive.closeArchiveEntry();
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        // Sent after the archive is closed, so the listener sees completion only once the ZIP is
        // finished, even for an empty directory, where it gets (0, 0).
        if (listener != null) listener.updateBytesProcessed(totalBytes, totalBytes);
    }

    /**
     * Zip only the selected files under the mod directory. Paths are validated and normalized before
     * the scan and checked against the directory so a malformed selection can never leave it.
     */
    public static void zipSelected(Path directory,
                                   Set<String> relativeFiles,
                                   OutputStream output,
                                   ByteCountListener listener) throws IOException {
        Objects.requireNonNull(directory, "directory must not be null");
        Objects.requireNonNull(relativeFiles, "relativeFiles must not be null");
        Objects.requireNonNull(output, "output must not be null");

        // Sorting fixes the entry order to the lexicographic order of the path strings, whatever
        // order the Set iterates in.
        List<Path> files = relativeFiles.stream()
                .sorted()
                .map(relative -> {
                    // Split with limit -1 keeps trailing empties, so "a/", "a//b" and "a/../b" are
                    // all rejected, while "a/b.txt" passes.
                    if (relative.isBlank() || relative.startsWith("/") || relative.contains("\\")
                            || Arrays.stream(relative.split("/", -1)).anyMatch(part -> part.isEmpty()
                                || part.equals(".") || part.equals(".."))) {
                        throw new IllegalArgumentException("Invalid relative mod path: " + relative);
                    }
                    // Maps '/' to the platform separator before resolving; startsWith then
                    // compares whole path elements of the normalized result against the root.
                    Path resolved = directory.resolve(relative.replace('/',
                            directory.getFileSystem().getSeparator().charAt(0))).normalize();
                    if (!resolved.startsWith(directory.normalize())) {
                        throw new IllegalArgumentException("Mod path escapes its root: " + relative);
                    }
                    return resolved;
                })
                .toList();
        long totalBytes = 0L;
        for (Path file : files) {
            // Every file is checked before the archive is opened, so a missing file, a non-regular
            // file or a symbolic link fails before any entry is written.
            if (!Files.isRegularFile(file) || Files.isSymbolicLink(file)) {
                throw new IOException("Selected mod file is missing or invalid: " + file);
            }
            // addExact throws ArithmeticException instead of wrapping if the sizes overflow a
            // long.
            totalBytes = Math.addExact(totalBytes, Files.size(file));
        }
        AtomicLong bytesDone = new AtomicLong();
        try (ZipArchiveOutputStream archive = new ZipArchiveOutputStream(new BufferedOutputStream(output, BUFFER_SIZE))) {
            archive.setLevel(1);
            for (Path file : files) {
                ZipArchiveEntry entry = archive.createArchiveEntry(file.toFile(), entryName(directory, file));
                archive.putArchiveEntry(entry);
                try (InputStream input = Files.newInputStream(file)) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        archive.write(buffer, 0, read);
                        long written = bytesDone.addAndGet(read);
                        if (listener != null) listener.updateBytesProcessed(written, totalBytes);
                    }
                } finally {
                    archive.closeArchiveEntry();
                }
            }
        }
        if (listener != null) listener.updateBytesProcessed(totalBytes, totalBytes);
    }

    // Relative to the root's parent so entries keep the root folder's name, always with '/' separators.
    private static String entryName(Path root, Path path) {
        // For root /mods/foo and path /mods/foo/a/b.txt, relativizing against /mods gives
        // foo/a/b.txt, and any platform separator such as '\' becomes '/'.
        return root.getParent().relativize(path).toString().replace(path.getFileSystem().getSeparator(), "/");
    }

    private static long calculateTotalBytes(Path directory) throws IOException {
        AtomicLong total = new AtomicLong();
        Files.walkFileTree(directory, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                // Only files are summed; directories add nothing to the total.
                total.addAndGet(attrs.size());
                return FileVisitResult.CONTINUE;
            }
        });
        return total.get();
    }

}
