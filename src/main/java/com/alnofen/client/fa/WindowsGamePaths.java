/*
 * Gives Windows game processes ASCII-only paths by replacing a non-ASCII directory with an NTFS
 * junction that points at it. The public entry points directory, file and configure return their
 * input unchanged off Windows or for ASCII paths. Otherwise they go through a lazily built
 * per-account instance whose aliasDirectory checks and locks down the alias root, names each
 * junction by a hash of the aliased directory and builds it with a raw reparse-point call.
 * configure uses these helpers to rewrite a ProcessBuilder's executable, path-switch arguments and
 * working directory in one pass.
 */
package com.alnofen.client.fa;

import com.sun.jna.Memory;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Shell32Util;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinioctlUtil;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.UserPrincipal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Maps non-ASCII game paths on Windows to ASCII junction aliases under a per-account directory. */
public final class WindowsGamePaths {
    /**
     * Absolute, normalized directory holding the junctions; its name carries the account SID, so
     * each Windows account gets its own.
     */
    private final Path root;
    /**
     * Account that must own root; prepareRoot checks this and grants it full access.
     */
    private final UserPrincipal owner;
    /**
     * Built once by current() and shared by every static entry point, since nothing resets it.
     */
    private static WindowsGamePaths current;

    WindowsGamePaths(Path root, UserPrincipal owner) {
        this.root = root.toAbsolutePath().normalize();
        this.owner = owner;
    }

    private static boolean ascii(Path path) {
        return StandardCharsets.US_ASCII.newEncoder().canEncode(path.toString());
    }

    /**
     * Synchronized so concurrent first calls build a single instance. Reads the current process
     * token to learn the account's SID and fully qualified name, then looks up the matching
     * principal; the token handle is closed even when a lookup throws.
     */
    private static synchronized WindowsGamePaths current() throws IOException {
        if (current != null) return current;
        WinNT.HANDLEByReference token = new WinNT.HANDLEByReference();
        if (!Advapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(),
                WinNT.TOKEN_QUERY, token))
            throw new IOException("Cannot determine the current Windows account");
        try {
            Advapi32Util.Account account = Advapi32Util.getTokenAccount(token.getValue());
            // 35 = CSIDL_COMMON_APPDATA
            Path appData = Path.of(Shell32Util.getFolderPath(35));
            Path root = appData.resolve("AlnoFenPaths-" + account.sidString);
            UserPrincipal owner = root.getFileSystem().getUserPrincipalLookupService()
                    .lookupPrincipalByName(account.fqn);
            current = new WindowsGamePaths(root, owner);
            return current;
        } finally { Kernel32.INSTANCE.CloseHandle(token.getValue()); }
    }

    /** Returns an ASCII alias for a non-ASCII directory on Windows, otherwise the path itself. */
    public static Path directory(Path path) throws IOException {
        return Platform.isWindows() && !ascii(path) ? current().aliasDirectory(path) : path;
    }

    /** Returns an ASCII path for a non-ASCII file by aliasing its parent directory. */
    public static Path file(Path path) throws IOException {
        if (Platform.isWindows() && !ascii(path)) {
            Path absolute = path.toAbsolutePath().normalize();
            // A file name cannot be aliased on its own, so only the parent directory is; when the
            // parent is absent or already ASCII, the non-ASCII name is returned as is.
            if (absolute.getParent() == null || ascii(absolute.getParent())) return path;
            return current().aliasDirectory(absolute.getParent()).resolve(absolute.getFileName());
        }
        return path;
    }

    /**
     * Runs before each alias is made. The root lies under a machine-wide folder, so it is used
     * only if it is a real directory, is not reached through a link and is owned by this account;
     * the ACL is then replaced by one inheritable full-access entry for the owner.
     */
    private void prepareRoot() throws IOException {
        if (!ascii(root)) throw new IOException(
                "Game compatibility directory must have a Latin path: " + root);
        try {
            Files.createDirectory(root);
            if (!Files.getOwner(root, LinkOption.NOFOLLOW_LINKS).equals(owner))
                Files.setOwner(root, owner);
        } catch (FileAlreadyExistsException ignore) { }
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Game compatibility directory is already used by a file: " + root);
        // toRealPath resolves links in every component, so any difference means some part of the
        // path is redirected.
        if (!root.toRealPath().equals(root))
            throw new IOException("Game compatibility directory is redirected: " + root);
        if (!Files.getOwner(root, LinkOption.NOFOLLOW_LINKS).equals(owner))
            throw new IOException(
                    "Game compatibility directory belongs to another Windows account: " + root);
        AclEntry access = AclEntry.newBuilder().setType(AclEntryType.ALLOW).setPrincipal(owner)
                .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                .setFlags(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT).build();
        Files.setAttribute(root, "acl:acl", List.of(access), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Synchronized so two threads cannot race to build the same junction.
     */
    synchronized Path aliasDirectory(Path source) throws IOException {
        Path realSource = source.toRealPath();
        if (!Files.isDirectory(realSource)) throw new IOException("Game directory is missing: " + source);

        // Walk up to the nearest non-ASCII ancestor; only that ancestor is aliased
        // and the ASCII remainder is appended to the alias.
        Path alias = realSource;
        while (alias.getParent() != null && ascii(alias.getFileName())) alias = alias.getParent();
        // For C:\Données\Games\FA the walk stops at C:\Données, so suffix is Games\FA and the
        // result is root\p-<hash>\Games\FA; one junction serves every directory below the same
        // non-ASCII ancestor.
        Path suffix = alias.relativize(realSource);
        // The junction would otherwise point at a directory that contains it.
        if (root.startsWith(alias))
            throw new IOException("Game directory would contain its own compatibility aliases: " + source);

        prepareRoot();
        // Lowercased before hashing because Windows compares paths case-insensitively, so
        // C:\Données and c:\données share one junction; the name is always p- plus 64 hex digits,
        // whatever the path length.
        Path junction = root.resolve("p-" + digest(alias.toString().toLowerCase(Locale.ROOT)));
        if (!Files.exists(junction, LinkOption.NOFOLLOW_LINKS)) createJunction(junction, alias);
        // An entry left by an earlier run or another process is reused only if it resolves to the
        // same directory; anything else, including a plain empty directory, is refused.
        if (Files.isDirectory(junction) && Files.isSameFile(junction, alias))
            return junction.resolve(suffix);
        throw new IOException("Game compatibility path is already used by a different directory: " + junction);
    }

    /**
     * SHA-256 is required on every Java platform, so the checked exception does not occur in
     * practice.
     */
    private static String digest(String value) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * Creates an empty directory and turns it into a mount-point reparse point aimed at target;
     * UNC paths are refused because junctions must target a local volume.
     */
    private static void createJunction(Path junction, Path target) throws IOException {
        String targetString = target.toString();
        if (targetString.startsWith("\\\\"))
            throw new IOException("A compatible game path requires a local disk: " + target);
        byte[] substitute = ("\\??\\" + targetString).getBytes(StandardCharsets.UTF_16LE);
        byte[] print = targetString.getBytes(StandardCharsets.UTF_16LE);
        // A 16-byte header, then the substitute name and the print name in UTF-16LE, each followed
        // by a two-byte null. For C:\Spiele (9 characters): substitute 26 bytes, print 18, size
        // 16+26+2+18+2 = 64.
        int size = 16 + substitute.length + 2 + print.length + 2;
        // 16384 = maximum reparse data buffer size
        if (size > 16384)
            throw new IOException("Game directory path is too long: " + target);

        try (Memory buffer = new Memory(size)) {
            buffer.clear();
            // Tag at 0, then the data length without the 8-byte tag-and-length header (64 gives
            // 56), substitute offset 0 and length, print offset just past the substitute and its
            // null (28 in the example) and print length; names start at 16, and clear() leaves
            // both terminators zero.
            buffer.setInt(0, WinNT.IO_REPARSE_TAG_MOUNT_POINT);
            buffer.setShort(4, (short) (size - 8));
            buffer.setShort(8, (short) 0);
            buffer.setShort(10, (short) substitute.length);
            buffer.setShort(12, (short) (substitute.length + 2));
            buffer.setShort(14, (short) print.length);
            buffer.write(16, substitute, 0, substitute.length);
            buffer.write(16 + substitute.length + 2, print, 0, print.length);

            // Stays false until the reparse point is set, so any failure after the directory
            // exists deletes it again instead of leaving a plain directory where the junction
            // belongs.
            boolean created = false;
            try {
                Files.createDirectory(junction);
            } catch (FileAlreadyExistsException concurrent) {
                // If the name appeared after the caller's existence check, a junction another
                // process made to the same target is accepted; anything else is rethrown.
                if (Files.isSameFile(junction, target)) return;
                throw concurrent;
            }
            try {
                // Backup semantics are needed to open a directory handle, and open-reparse-point
                // makes the handle refer to the directory itself rather than to anything it points
                // at.
                WinNT.HANDLE handle = Kernel32.INSTANCE.CreateFile(junction.toString(),
                        WinNT.GENERIC_WRITE, WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE | WinNT.FILE_SHARE_DELETE,
                        null, WinNT.OPEN_EXISTING,
                        WinNT.FILE_FLAG_BACKUP_SEMANTICS | WinNT.FILE_FLAG_OPEN_REPARSE_POINT, null);
                if (WinBase.INVALID_HANDLE_VALUE.equals(handle))
                    throw new IOException("Cannot open game compatibility directory (Windows "
                            + Kernel32.INSTANCE.GetLastError() + "): " + junction);
                try {
                    if (!Kernel32.INSTANCE.DeviceIoControl(handle,
                            WinioctlUtil.FSCTL_SET_REPARSE_POINT, buffer, size,
                            null, 0, new IntByReference(), null))
                        throw new IOException("Cannot create a compatible game path (Windows "
                                + Kernel32.INSTANCE.GetLastError() + "): " + target);
                    created = true;
                } finally { Kernel32.INSTANCE.CloseHandle(handle); }
            } finally { if (!created) Files.delete(junction); }
        }
    }

    /**
     * On Windows, replaces non-ASCII executable, debugger and path-switch arguments
     * and the working directory with ASCII aliases.
     */
    public static void configure(ProcessBuilder builder, Path executable, Path debugger)
            throws IOException {
        if (!Platform.isWindows()) return;
        // Captured before the working directory is replaced at the end, so relative switch values
        // resolve against the directory the game would really start in.
        Path originalDirectory = builder.directory().toPath();
        // command() returns the builder's own list, so set rewrites the command in place.
        List<String> command = builder.command();
        Set<String> pathSwitches = Set.of("/init", "/log", "/replay",
                "/gapnative", "/gapgamelua", "/voiceoverlay");
        for (int i = 0; i < command.size(); i++) {
            String argument = command.get(i);
            // Matched case-insensitively against absolute paths, as Windows compares paths.
            if (argument.equalsIgnoreCase(executable.toAbsolutePath().toString())
                    || (debugger != null && argument.equalsIgnoreCase(debugger.toAbsolutePath().toString()))) {
                command.set(i, file(Path.of(argument)).toString());
            } else if (i > 0 && pathSwitches.contains(command.get(i - 1).toLowerCase(Locale.ROOT))
                    && !argument.matches("(?i)^[a-z][a-z0-9+.-]*://.*")
                    && !ascii(Path.of(argument))) {
                // Only a non-ASCII value right after a listed switch is rewritten, and URL-like
                // values are skipped. Example: /init C:\Données\bin\init.lua becomes
                // root\p-<hash>\bin\init.lua.
                Path path = Path.of(argument);
                if (!path.isAbsolute()) path = originalDirectory.resolve(path);
                command.set(i, file(path).toString());
            }
        }
        // Aliased last, after every argument has used the original directory.
        builder.directory(directory(originalDirectory).toFile());
    }
}
