/*
 * Binds three game-engine checkboxes two-way to the Forged Alliance preferences and saves in the
 * background whenever one changes. The section is shown only on Windows or Mac. Access to the
 * in-game option follows the moderator service's own-user property, so role changes can disable
 * and clear it at any time.
 */
package com.alnofen.client.preferences.ui;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.preferences.PreferencesService;
import com.sun.jna.Platform;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@RequiredArgsConstructor
public class GapEngineSettingsController implements Controller<VBox> {
    private final PreferencesService preferencesService;
    private final ModeratorService moderatorService;
    public VBox gapEngineRoot;
    public CheckBox gapEngineForReplays;
    public CheckBox gapEngineForGames;
    public CheckBox autoSendDesyncReports;
    private InvalidationListener rolesChanged;

    @Override
    public void initialize() {
        // A hidden node still takes layout space unless it is also unmanaged, so both flags use
        // the same platform test.
        gapEngineRoot.setVisible(Platform.isWindows() || Platform.isMac());
        gapEngineRoot.setManaged(Platform.isWindows() || Platform.isMac());
        var prefs = preferencesService.getPreferences().getForgedAlliance();
        gapEngineForReplays.selectedProperty().bindBidirectional(prefs.gapEngineForReplaysProperty());
        gapEngineForGames.selectedProperty().bindBidirectional(prefs.gapEngineForGamesProperty());
        autoSendDesyncReports.selectedProperty().bindBidirectional(prefs.autoSendDesyncReportsProperty());

        // The listeners are on the checkbox properties, so a change from either side of the
        // binding triggers a save.
        autoSendDesyncReports.selectedProperty().addListener(invalidated -> preferencesService.storeInBackground());
        gapEngineForReplays.selectedProperty().addListener(invalidated -> preferencesService.storeInBackground());
        gapEngineForGames.selectedProperty().addListener(invalidated -> preferencesService.storeInBackground());

        // The listener is kept in a field because the WeakInvalidationListener holds it only
        // weakly; without this reference it could be collected and role changes would be missed.
        // runLater moves the update onto the FX thread.
        rolesChanged = invalidation -> JavaFxUtil.runLater(this::updateMatchAccess);
        moderatorService.ownUserProperty().addListener(new WeakInvalidationListener(rolesChanged));
        // Applies the current roles once, because the listener fires only on later changes.
        updateMatchAccess();
    }

    private void updateMatchAccess() {
        var allowed = moderatorService.canUseGapEngineInGames();
        gapEngineForGames.setDisable(!allowed);
        // On Mac the saved choice is cleared only once a user is loaded, so it survives while
        // roles are still unknown; on other platforms it is cleared whenever access is denied.
        if (!allowed && (!Platform.isMac() || moderatorService.ownUserProperty().get() != null)) {
            preferencesService.getPreferences().getForgedAlliance().setGapEngineForGames(false);
        }
    }

    @Override
    public VBox getRoot() {
        return gapEngineRoot;
    }
}
