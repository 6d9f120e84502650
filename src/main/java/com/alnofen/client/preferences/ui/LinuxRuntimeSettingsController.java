/*
 * Builds the Linux runtime settings panel, binding the mode, Proton version, prefix, custom script
 * and command wrapper two-way to the Linux game preferences. Each of those preference properties
 * saves in the background when it changes. Bindings switch what is shown between the UMU and
 * CUSTOM modes and lock the options while preparation is busy or a game is running. The console
 * checkbox is stored separately in a settings file and is reverted if writing that file fails.
 * Version refresh and preparation run off the FX thread; their results return through runLater or
 * the preparation's bound properties.
 */
package com.alnofen.client.preferences.ui;

import com.alnofen.client.fa.LinuxRuntimePreparation;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.game.GameService;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.os.LinuxConsoleSettings;
import com.alnofen.client.preferences.LinuxGamePrefs;
import com.alnofen.client.preferences.PreferencesService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@RequiredArgsConstructor
public class LinuxRuntimeSettingsController implements Controller<VBox> {
    private final PreferencesService preferences;
    private final LinuxRuntimePreparation preparation;
    private final GameService gameService;
    private final I18n i18n;
    public VBox linuxRuntimeRoot;
    public VBox runtimeOptions;
    public ComboBox<LinuxGamePrefs.Mode> runtimeMode;
    public ComboBox<String> protonVersion;
    public TextField prefixPath;
    public TextField commandWrapper;
    public TextArea customScript;
    public TextArea managedScript;
    public Button refreshVersions;
    public Button prepareRuntime;
    public CheckBox showConsole;
    public Label runtimeStatus;
    public ProgressIndicator runtimeProgress;
    /**
     * True while a version fetch is in flight; it keeps the refresh button disabled.
     */
    private final BooleanProperty refreshing = new SimpleBooleanProperty();
    /**
     * Lets the listener skip the reverting setSelected call, so a failed write does not trigger a
     * second write.
     */
    private boolean restoringConsole;

    @Override
    public void initialize() {
        var consoleFile = LinuxConsoleSettings.file();
        showConsole.setSelected(LinuxConsoleSettings.enabled(consoleFile));
        // On an IOException the checkbox returns to its previous value and an error alert is
        // shown. The finally block clears the guard even if the revert throws.
        showConsole.selectedProperty().addListener((observable, previous, selected) -> {
            if (restoringConsole) return;
            try { LinuxConsoleSettings.setEnabled(consoleFile, selected); }
            catch (IOException error) {
                restoringConsole = true;
                try { showConsole.setSelected(previous); }
                finally { restoringConsole = false; }
                var alert = new Alert(Alert.AlertType.ERROR, i18n.get("settings.linux.consoleSaveFailed"), ButtonType.OK);
                // The alert is given an owner window only when the panel is already in a scene.
                if (linuxRuntimeRoot.getScene() != null) alert.initOwner(linuxRuntimeRoot.getScene().getWindow());
                alert.show();
            }
        });
        var prefs = preferences.getPreferences().getLinuxGame();
        // Only these two modes are offered, whatever other values the enum holds.
        runtimeMode.getItems().setAll(LinuxGamePrefs.Mode.UMU, LinuxGamePrefs.Mode.CUSTOM);
        runtimeMode.setConverter(new StringConverter<>() {
            // The label is looked up by a key built from the mode's string form; fromString throws
            // if it is ever asked to parse text.
            @Override public String toString(LinuxGamePrefs.Mode mode) { return mode == null ? "" : i18n.get("settings.linux.mode." + mode); }
            @Override public LinuxGamePrefs.Mode fromString(String value) { throw new UnsupportedOperationException(); }
        });
        runtimeMode.valueProperty().bindBidirectional(prefs.modeProperty());
        // Seeds the list with the saved version so the combo box shows it before any refresh.
        protonVersion.getItems().add(prefs.getProtonVersion());
        protonVersion.valueProperty().bindBidirectional(prefs.protonVersionProperty());
        // The prompt shows the runtime's default prefix while the field is empty.
        prefixPath.setPromptText(preferences.getLinuxGameRuntime().defaultPrefix().toString());
        prefixPath.textProperty().bindBidirectional(prefs.prefixProperty());
        customScript.textProperty().bindBidirectional(prefs.customScriptProperty());
        // The fixed script is shown in place of the custom script whenever the mode is not CUSTOM.
        managedScript.setText("""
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
                """);
        commandWrapper.textProperty().bindBidirectional(prefs.commandLineFormatProperty());

        // A version can be picked only in UMU mode. Refresh is also disabled while a fetch is
        // running.
        protonVersion.disableProperty().bind(prefs.modeProperty().isNotEqualTo(LinuxGamePrefs.Mode.UMU));
        refreshVersions.disableProperty().bind(protonVersion.disableProperty().or(refreshing));
        // Exactly one of the two script areas is visible at a time, and the hidden one gives up
        // its layout space.
        customScript.visibleProperty().bind(prefs.modeProperty().isEqualTo(LinuxGamePrefs.Mode.CUSTOM));
        customScript.managedProperty().bind(customScript.visibleProperty());
        managedScript.visibleProperty().bind(customScript.visibleProperty().not());
        managedScript.managedProperty().bind(managedScript.visibleProperty());
        // The prepare button inherits this lock, so preparation cannot start twice or while a game
        // runs.
        runtimeOptions.disableProperty().bind(preparation.busyProperty().or(gameService.gameRunningProperty()));
        prepareRuntime.disableProperty().bind(runtimeOptions.disableProperty());
        prepareRuntime.visibleProperty().bind(prefs.modeProperty().isEqualTo(LinuxGamePrefs.Mode.UMU));
        prepareRuntime.managedProperty().bind(prepareRuntime.visibleProperty());
        runtimeProgress.visibleProperty().bind(preparation.busyProperty());
        runtimeProgress.managedProperty().bind(runtimeProgress.visibleProperty());
        runtimeProgress.progressProperty().bind(preparation.progressProperty());
        runtimeStatus.textProperty().bind(preparation.statusProperty());
        // Listening on the preference properties rather than the controls saves a change from any
        // source.
        InvalidationListener save = invalidation -> preferences.storeInBackground();
        prefs.modeProperty().addListener(save);
        prefs.protonVersionProperty().addListener(save);
        prefs.prefixProperty().addListener(save);
        prefs.customScriptProperty().addListener(save);
        prefs.commandLineFormatProperty().addListener(save);
    }

    /**
     * Fetches the version catalog off the FX thread; a checked exception is wrapped so that it
     * reaches whenComplete. Back on the FX thread, the current selection is kept: if it is missing
     * from the catalog it is put first. For example, selection X with catalog [A, B] gives [X, A,
     * B] with X still selected. The refreshing flag is cleared on success and on failure, and a
     * failure shows an alert.
     */
    public void onRefreshVersions() {
        refreshing.set(true);
        CompletableFuture.supplyAsync(() -> {
            try { return preferences.getLinuxGameRuntime().versions(); }
            catch (Exception error) { throw new CompletionException(error); }
        }).whenComplete((versions, error) -> JavaFxUtil.runLater(() -> {
            var selected = protonVersion.getValue();
            if (versions != null) {
                var items = new ArrayList<>(versions);
                if (!items.contains(selected)) items.add(0, selected);
                protonVersion.getItems().setAll(items);
                protonVersion.setValue(selected);
            }
            refreshing.set(false);
            if (error != null) {
                var alert = new Alert(Alert.AlertType.ERROR, i18n.get("settings.linux.catalogFailed"), ButtonType.OK);
                alert.initOwner(linuxRuntimeRoot.getScene().getWindow());
                alert.show();
            }
        }));
    }

    /**
     * Progress, status and the disabled state all follow the preparation's bound properties rather
     * than a return value.
     */
    public void onPrepare() { preparation.prepare(); }
    @Override public VBox getRoot() { return linuxRuntimeRoot; }
}
