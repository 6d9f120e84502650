/*
 * Holds the Linux launch settings as JavaFX properties: a launch mode, a Proton version, a prefix
 * path, a custom command, an editable bash launch script and a command line format. The defaults
 * are UMU mode, an empty prefix and the command "wine %s". migrateLegacy runs against the saved
 * JSON tree and rewrites the live instance held by Preferences. It turns system Wine settings and
 * old forgedAlliance executableDecorator settings into CUSTOM mode with a script built by
 * LinuxLaunchScript.fromCommand.
 */
package com.alnofen.client.preferences;

import com.fasterxml.jackson.databind.JsonNode;
import com.alnofen.client.fa.LinuxLaunchScript;
import com.alnofen.client.os.LinuxClientPaths;

import java.nio.file.Path;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/** Linux-only launch settings. */
public final class LinuxGamePrefs {
    public enum Mode { UMU, SYSTEM_WINE, CUSTOM }

    private final ObjectProperty<Mode> mode = new SimpleObjectProperty<>(Mode.UMU);
    private final StringProperty protonVersion = new SimpleStringProperty("GE-Proton10-30");
    private final StringProperty prefix = new SimpleStringProperty("");
    private final StringProperty customCommand = new SimpleStringProperty("wine %s");
    /** Editable launch script; $1 is the launched executable and the remaining arguments are passed on. */
    private final StringProperty customScript = new SimpleStringProperty(
            "#!/usr/bin/env bash\nset -euo pipefail\n"
                    + "# $1 is the game or FIRE executable; the remaining arguments must be preserved.\n"
                    + "GAME_PATH=$1\nshift\n"
                    + "export WINEPREFIX=\"$GAF_PREFIX\"\n"
                    + "export PROTONPATH=\"$GAF_PROTON_PATH\"\n"
                    + "export PROTON_VERB=run GAMEID=0 PROTONFIXES_DISABLE=1\n"
                    + "# Managed mode prepares the prefix before launch: bundled open XACT + the game's D3DX.\n"
                    + "# Custom mode does not prepare it. Put your idempotent setup here, or use an existing prefix.\n"
                    + "# Bundled library sources: $GAF_LIBRARIES/open-xact; original game files: $GAF_GAME_DIR.\n"
                    + "exec \"$GAF_UMU\" \"$GAME_PATH\" \"$@\"\n");
    private final StringProperty commandLineFormat = new SimpleStringProperty("%s");

    public Mode getMode() { return mode.get(); }
    /**
     * The setter never stores null: a null argument becomes CUSTOM, so the mode comparisons in
     * migrateLegacy see a real value.
     */
    public void setMode(Mode value) { this.mode.set(value == null ? Mode.CUSTOM : value); }
    public ObjectProperty<Mode> modeProperty() { return mode; }
    public String getProtonVersion() { return protonVersion.get(); }
    public void setProtonVersion(String value) { protonVersion.set(value); }
    public StringProperty protonVersionProperty() { return protonVersion; }
    public String getPrefix() { return prefix.get(); }
    public void setPrefix(String value) { prefix.set(value); }
    public StringProperty prefixProperty() { return prefix; }
    public String getCustomCommand() { return customCommand.get(); }
    public void setCustomCommand(String value) { customCommand.set(value); }
    public StringProperty customCommandProperty() { return customCommand; }
    public String getCustomScript() { return customScript.get(); }
    public void setCustomScript(String value) { customScript.set(value); }
    public StringProperty customScriptProperty() { return customScript; }
    public String getCommandLineFormat() { return commandLineFormat.get(); }
    public void setCommandLineFormat(String value) { commandLineFormat.set(value); }
    public StringProperty commandLineFormatProperty() { return commandLineFormat; }

    /** Converts older launch settings (system Wine mode or the FA executable decorator) to a custom script. */
    public static void migrateLegacy(JsonNode saved, Preferences preferences) {
        // config is the live object inside preferences, so every setter below changes the loaded
        // preferences in place.
        LinuxGamePrefs config = preferences.getLinuxGame();
        // A saved linuxGame section marks the newer format. Only two cases are repaired there, and
        // the early return keeps any forgedAlliance section from overriding it.
        if (saved.has("linuxGame")) {
            if (config.getMode() == Mode.SYSTEM_WINE) {
                // A missing or blank prefix gets a default: a "gaf-prefix" directory next to the
                // resolved data directory, for example /a/b/data becomes /a/b/gaf-prefix.
                if (config.getPrefix() == null || config.getPrefix().isBlank()) {
                    var launchPaths = LinuxClientPaths.resolve(
                            Path.of(System.getProperty("user.home")), System.getenv(), null, false, false);
                    config.setPrefix(launchPaths.data().getParent().resolve("gaf-prefix").toString());
                }
                config.setCustomCommand("wine %s");
                config.setCustomScript(LinuxLaunchScript.fromCommand("wine %s", true));
                // Switching to CUSTOM at the end means a second run no longer matches the
                // SYSTEM_WINE branch. The already built script is then kept, because the saved
                // JSON would now include customScript.
                config.setMode(Mode.CUSTOM);
            } else if (config.getMode() == Mode.CUSTOM && !saved.path("linuxGame").has("customScript")) {
                config.setCustomScript(LinuxLaunchScript.fromCommand(config.getCustomCommand(), false));
            }
            return;
        }
        // With neither section present there is nothing to migrate, and the defaults stay as they
        // are.
        if (!saved.has("forgedAlliance")) return;
        config.setMode(Mode.CUSTOM);
        // asText falls back to "wine %s" when executableDecorator is missing or null in the saved
        // JSON.
        config.setCustomCommand(saved.path("forgedAlliance").path("executableDecorator").asText("wine %s"));
        config.setCustomScript(LinuxLaunchScript.fromCommand(config.getCustomCommand(), false));
    }
}
