/*
 * Records where the client runs from: an install root, an active slot of ROOT, A or B, and a
 * launcher protocol number. These come from system properties or from the test factory. ROOT means
 * the client runs directly in the root directory, while A and B are subdirectories under
 * root/slots. The inactive slot and directory are derived from the active one.
 */
package com.alnofen.client.update;

import java.nio.file.Path;
import java.util.Locale;

/**
 * Describes which installation layout the client is executing from.
 */
public final class ClientInstallationLayout {

    public static final String ROOT_SLOT = "ROOT";
    public static final int CURRENT_LAUNCHER_PROTOCOL = 1;

    private final Path root;
    private final String activeSlot;
    private final int launcherProtocol;

    private ClientInstallationLayout(Path root, String activeSlot, int launcherProtocol) {
        this.root = root;
        this.activeSlot = activeSlot;
        this.launcherProtocol = launcherProtocol;
    }

    /** Detects the current installation layout from launcher-provided system properties. */
    public static ClientInstallationLayout detect() {
        String configuredRoot = System.getProperty("gaf.install.root");
        // An absent or blank root property falls back to user.dir, then to "."; the result is made
        // absolute and normalized.
        Path root = Path.of(
                configuredRoot != null && !configuredRoot.isBlank()
                        ? configuredRoot
                        : System.getProperty("user.dir", ".")
        ).toAbsolutePath().normalize();
        // The value is trimmed and upper-cased, so " a " becomes "A". Any value other than ROOT, A
        // or B is replaced with ROOT.
        String slot = System.getProperty("gaf.active.slot", ROOT_SLOT).trim().toUpperCase(Locale.ROOT);
        if (!ROOT_SLOT.equals(slot) && !"A".equals(slot) && !"B".equals(slot)) slot = ROOT_SLOT;
        int protocol = 0;
        try {
            // A missing or non-numeric protocol becomes 0, which turns off transactional updates.
            protocol = Integer.parseInt(System.getProperty("gaf.launcher.protocol", "0"));
        } catch (NumberFormatException ignored) {
            protocol = 0;
        }
        return new ClientInstallationLayout(root, slot, protocol);
    }

    static ClientInstallationLayout forTesting(Path root, String activeSlot, int launcherProtocol) {
        // The slot is stored as given, without the validation that detect applies.
        return new ClientInstallationLayout(root.toAbsolutePath().normalize(), activeSlot, launcherProtocol);
    }

    public Path root() { return root; }
    public String activeSlot() { return activeSlot; }
    public int launcherProtocol() { return launcherProtocol; }

    /** Whether the launcher protocol supports transactional updates. */
    public boolean supportsTransactionalUpdates() {
        // True only for protocol 1 or higher, so the default 0 reports no support.
        return launcherProtocol >= CURRENT_LAUNCHER_PROTOCOL;
    }

    public Path activeDirectory() {
        return ROOT_SLOT.equals(activeSlot) ? root : root.resolve("slots").resolve(activeSlot);
    }

    public String inactiveSlot() {
        // Both ROOT and B map to "A", so a client running from root treats root/slots/A as its
        // inactive directory.
        return "A".equals(activeSlot) ? "B" : "A";
    }

    public Path inactiveDirectory() {
        return root.resolve("slots").resolve(inactiveSlot());
    }
}
