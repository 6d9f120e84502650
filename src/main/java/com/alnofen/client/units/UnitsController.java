/*
 * Shows a browsable grid of game units split by faction and kind, with toggle filters, text
 * search, multi-selection and a side-by-side compare view. Units load asynchronously once, then
 * feed applyFilters, which buckets them into per-faction, per-kind canvases that redrawCanvas
 * paints cell by cell. Clicks toggle ids in selectedIds, which drives the selection border, the
 * animated suggest bar, the compare header and the card list in showCompare. roleSignature groups
 * units by tech and role, so findEquivalents and comparableIds can offer matching units from other
 * factions. Compare cards register numeric cells in compCells so applyComparisonColors can mark
 * best and worst values.
 */
package com.alnofen.client.units;

import com.alnofen.client.fx.AbstractViewController;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.main.event.NavigateEvent;
import com.alnofen.client.preferences.Preferences;
import com.alnofen.client.preferences.PreferencesService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.animation.AnimationTimer;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Popup;
import javafx.util.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@RequiredArgsConstructor
@Slf4j
public class UnitsController extends AbstractViewController<Node> {

    /**
     * Each unit cell is a square of this many pixels, drawn at the top-left of its slot.
     */
    private static final int THUMB_SIZE    = 64;
    /**
     * One extra pixel per cell leaves a one-pixel gap, so cell i starts at y = i * 65.
     */
    private static final int CELL_SIZE     = THUMB_SIZE + 1;
    private static final int COLS_PER_ROW  = 1;
    /**
     * Width of each kind canvas; hitTest treats any x at or beyond this as outside the column.
     */
    private static final double KIND_COL_W = 65.0;
    // 5 kind-columns: 5×65 = 325 px
    private static final double CANVAS_WIDTH = 325.0;

    /**
     * Side length of the strategic icon, taken from the sprite sheet at this size and drawn
     * unscaled in the cell's top-left corner.
     */
    private static final int    STRAT_SIZE  = 17;  // strategic icon size
    /**
     * Height of the suggest bar at the bottom of a selected thumbnail; isArrowHit and
     * drawSuggestArrowBar must use the same value or clicks and drawing drift apart.
     */
    private static final double ARROW_BAR_H = 14.0;  // arrow bar height

    /**
     * The order here fixes the left-to-right order of the faction columns, and these exact strings
     * are compared against UnitViewModel.getFaction().
     */
    private static final List<String> FACTIONS     = List.of("UEF", "Cybran", "Aeon", "Seraphim");
    /**
     * "Build" is left out, so build units have no filter button; applyFilters always lets them
     * through the kind filter.
     */
    private static final List<String> FILTER_KINDS = List.of("Base", "Land", "Air", "Naval");
    /**
     * Every faction gets one canvas per entry here, in this order, so a unit whose classification
     * is not listed is never shown.
     */
    private static final List<String> ALL_KINDS    = List.of("Build", "Base", "Land", "Air", "Naval");
    private static final List<String> TECHS        = List.of("T1", "T2", "T3", "EXP");
    // Units whose DPS and salvo damage are multiplied by ProjectilesPerOnFire
    private static final java.util.Set<String> SPECIAL_PROJECTILE_UNITS =
        java.util.Set.of("UEL0103", "XSL0103", "DAA0206", "XAA0306");

    /**
     * Provides the asynchronous unit load that loadUnits consumes.
     */
    private final UnitIndexService unitIndexService;
    /**
     * Source of unit thumbnails, UI icons and strategic icons; every use first checks isLoaded and
     * a non-null sprite and falls back to text or nothing.
     */
    private final SpritesheetService spritesheetService;
    private final I18n i18n;
    private final PreferencesService preferencesService;

    // ── FXML ──────────────────────────────────────────────────────────────────
    @FXML public StackPane unitsRoot;
    @FXML public VBox mainLayout;
    @FXML public HBox contentRow;
    @FXML public VBox sidebar;
    @FXML public VBox compareHeader;
    @FXML public TextField searchField;
    @FXML public HBox factionFilterRow;
    @FXML public HBox kindFilterRow;
    @FXML public HBox techFilterRow;
    @FXML public ScrollPane contentScroll;
    @FXML public HBox factionColumns;
    @FXML public VBox footerBar;
    @FXML public Label loadingLabel;

    // Compare view (built programmatically)
    private ScrollPane compareScroll;
    private HBox compareContainer;

    // Suggest popup
    private Popup suggestPopup;
    private String suggestForId;

    // Selection arrow animation
    private final Map<String, Double> arrowAnim = new LinkedHashMap<>();
    /**
     * Non-null only while the timer runs; ensureArrowAnimTimer uses null to decide whether to
     * start a new one.
     */
    private AnimationTimer arrowAnimTimer;
    // Projectile blueprint path -> number of shots counted per salvo
    private static final Map<String, Integer> PROJECTILE_SHOTS = Map.of(
        "/projectiles/TIFFragmentationSensorShell01/TIFFragmentationSensorShell01_proj.bp", 5,
        "/projectiles/SIFThunthoArtilleryShell01/SIFThunthoArtilleryShell01_proj.bp", 5,
        "/projectiles/AIFFragmentationSensorShell01/AIFFragmentationSensorShell01_proj.bp", 36,
        "/projectiles/AANTorpedoCluster01/AANTorpedoCluster01_proj.bp", 2
    );
    // Units with the BOT category that are still grouped with tanks
    private static final Set<String> T1_TANK_BOT_IDS = Set.of(
        "URL0107"
    );

    /**
     * Replaced wholesale when loading finishes; empty before that, so filters and searches do
     * nothing.
     */
    private List<UnitViewModel> allUnits = new ArrayList<>();
    /**
     * For all three filter sets, an empty set means no restriction, and a set with any entries
     * keeps only units whose value is in it.
     */
    private final Set<String> activeFactions = new LinkedHashSet<>();
    private final Set<String> activeKinds    = new LinkedHashSet<>();
    private final Set<String> activeTechs    = new LinkedHashSet<>();
    /**
     * Ids of selected units; it drives the borders, the compare header count and which units
     * become compare cards.
     */
    private final Set<String> selectedIds    = new LinkedHashSet<>();
    // Units that have at least one matching role in another faction (suggest arrow shown)
    private final Set<String> comparableIds  = new LinkedHashSet<>();
    /**
     * Stops onDisplay from loading again; this controller is a prototype bean, so each instance
     * loads once.
     */
    private boolean loaded = false;

    // factionName+kind -> Canvas
    private final Map<String, Canvas> factionCanvas = new LinkedHashMap<>();
    // factionName+kind -> filtered units currently displayed
    private final Map<String, List<UnitViewModel>> factionUnitLists = new LinkedHashMap<>();
    // factionName+kind -> currently hovered cell index
    private final Map<String, Integer> hoveredIndex = new LinkedHashMap<>();
    // Value cells of the compare view, used for best/worst highlighting
    private final List<CompCell> compCells = new ArrayList<>();

    // ── Init ──────────────────────────────────────────────────────────────────

    @Override
    public void initialize() {
        // A null filter row means the FXML fields were never injected, so nothing is wired.
        if (factionFilterRow == null) return;
        // Re-filter on every change of the search text
        searchField.textProperty().addListener((obs, o, n) -> applyFilters());
    }

    @Override
    protected void onDisplay(NavigateEvent navigateEvent) {
        // Same guard as initialize, so onDisplay does nothing when the view was not built from
        // FXML.
        if (factionFilterRow == null) return;
        // Reapplied on every display, so a preference change is picked up the next time the view
        // is shown.
        applyBackgroundColor();
        // The first display starts the load, and later displays reuse the data already held.
        if (!loaded) {
            loaded = true;
            loadUnits();
        }
    }

    /**
     * Picks the background from preferences and publishes it as the CSS looked-up colour
     * -units-bg, which the stylesheet can read; a blank or null ethereal backdrop falls back to a
     * fixed colour.
     */
    private void applyBackgroundColor() {
        Preferences prefs = preferencesService.getPreferences();
        String bg;
        if (prefs.getLayoutDesign() == Preferences.LayoutDesign.ETHEREAL) {
            String backdrop = prefs.getMainWindow().getEtherealWindowBackdropColor();
            bg = (backdrop != null && !backdrop.isBlank()) ? backdrop : "#161616";
        } else {
            bg = "#222222";
        }
        unitsRoot.setStyle("-units-bg: " + bg + ";");
    }

    @Override
    public void onHide() {
        // The popup is a separate window, so it is closed explicitly when the view goes away.
        hideSuggestPopup();
    }

    @Override
    public Node getRoot() {
        return unitsRoot;
    }

    /**
     * Shows the loading label, then loads units off the UI thread; both outcomes hop back with
     * Platform.runLater because JavaFX nodes may only be touched on the FX thread.
     */
    private void loadUnits() {
        showLoading(true);
        unitIndexService.loadUnits().thenAccept(result -> Platform.runLater(() -> {
            allUnits = result.units();
            // comparableIds must be ready before applyFilters triggers the first redraw, since
            // drawUnitCell reads it for the suggest bar.
            computeComparableIds();
            buildSidebar();
            // The canvases must exist before applyFilters, which looks them up in factionCanvas to
            // size them.
            buildFactionColumns();
            applyFilters();
            buildFooter(result.version(), result.lastUpdate(), result.units().size());
            showLoading(false);
        })).exceptionally(ex -> {
            log.error("Failed to load units", ex);
            Platform.runLater(() -> {
                loadingLabel.setText(i18n.get("units.loadFailed", ex.getMessage()));
                showLoading(true);
            });
            // Returning null completes the recovered future; nothing downstream reads the value.
            return null;
        });
    }

    /**
     * Visibility and managed state are toggled together so the hidden node also stops taking
     * layout space.
     */
    private void showLoading(boolean show) {
        loadingLabel.setVisible(show);
        loadingLabel.setManaged(show);
        contentRow.setVisible(!show);
        contentRow.setManaged(!show);
    }

    /**
     * Rebuilds the footer from scratch: an optional last-update line, then either a localized
     * balance line or just the bare unit count when no version is known.
     */
    private void buildFooter(String version, String lastUpdate, int unitCount) {
        footerBar.getChildren().clear();
        if (lastUpdate != null) {
            Label lastUpdateLbl = new Label(i18n.get("units.footer.lastUpdate", lastUpdate));
            lastUpdateLbl.getStyleClass().add("units-footer-label");
            lastUpdateLbl.setWrapText(true);
            footerBar.getChildren().add(lastUpdateLbl);
        }
        String balanceText = version != null
            ? i18n.get("units.footer.balance", version, unitCount)
            : String.valueOf(unitCount);
        Label balance = new Label(balanceText);
        balance.getStyleClass().add("units-footer-label");
        balance.setWrapText(true);
        footerBar.getChildren().add(balance);
    }

    // ── Sidebar ───────────────────────────────────────────────────────────────

    private void buildSidebar() {
        // Each row toggles its own set; the lambdas capture the set, so a button edits only its
        // own filter.
        buildFilterRow(factionFilterRow, FACTIONS,      activeFactions);
        buildFilterRow(kindFilterRow,    FILTER_KINDS,  activeKinds);
        buildFilterRow(techFilterRow,    TECHS,         activeTechs);
    }

    /**
     * Builds one 44×44 toggle per item, showing a UI-sprite icon when one exists for the item name
     * and a short text label otherwise.
     */
    private void buildFilterRow(HBox row, List<String> items, Set<String> activeSet) {
        row.getChildren().clear();
        for (String item : items) {
            StackPane btn = new StackPane();
            btn.getStyleClass().add("filter-btn");
            btn.setPrefSize(44, 44);
            btn.setMinSize(44, 44);
            btn.setMaxSize(44, 44);
            Tooltip.install(btn, new Tooltip(item));

            if (spritesheetService.isLoaded() && spritesheetService.getUiSprite() != null) {
                Rectangle2D vp = spritesheetService.getUiViewport(item);
                if (vp != null) {
                    ImageView iv = new ImageView(spritesheetService.getUiSprite());
                    iv.setViewport(vp);
                    iv.setFitWidth(40);
                    iv.setFitHeight(40);
                    iv.setPreserveRatio(true);
                    btn.getChildren().add(iv);
                } else {
                    btn.getChildren().add(fallbackLabel(item));
                }
            } else {
                btn.getChildren().add(fallbackLabel(item));
            }

            // Toggles the item in the set and keeps the "active" style class in step; the contains
            // check avoids adding the class twice, and every toggle re-runs the filters.
            btn.setOnMouseClicked(e -> {
                if (activeSet.contains(item)) {
                    activeSet.remove(item);
                    btn.getStyleClass().remove("active");
                } else {
                    activeSet.add(item);
                    if (!btn.getStyleClass().contains("active"))
                        btn.getStyleClass().add("active");
                }
                applyFilters();
            });

            row.getChildren().add(btn);
        }
    }

    /**
     * Cuts names to three characters, so "Cybran" shows "Cyb" while "Air" stays "Air".
     */
    private Label fallbackLabel(String item) {
        Label lbl = new Label(item.length() > 3 ? item.substring(0, 3) : item);
        lbl.getStyleClass().add("filter-btn-label");
        return lbl;
    }

    // ── Faction columns ───────────────────────────────────────────────────────

    private void buildFactionColumns() {
        // All three maps are cleared together so no stale key points at a canvas that is no longer
        // shown.
        factionColumns.getChildren().clear();
        factionCanvas.clear();
        factionUnitLists.clear();

        for (String faction : FACTIONS) {
            VBox col = new VBox(0);
            col.setPrefWidth(CANVAS_WIDTH);
            col.setMinWidth(CANVAS_WIDTH);
            col.setMaxWidth(CANVAS_WIDTH);
            col.getStyleClass().addAll("faction-column", faction.toLowerCase() + "-column");

            Label header = new Label(faction);
            header.getStyleClass().addAll("faction-header", faction.toLowerCase() + "-header");
            header.setMaxWidth(Double.MAX_VALUE);
            header.setPadding(new Insets(6, 8, 6, 8));
            col.getChildren().add(header);

            // 5 kind columns side by side
            HBox kindRow = new HBox(0);
            kindRow.setPrefWidth(CANVAS_WIDTH);
            for (String kind : ALL_KINDS) {
                String key = faction + "|" + kind;
                // Initial height of one cell; resized in applyFilters
                Canvas canvas = new Canvas(KIND_COL_W, CELL_SIZE);
                factionCanvas.put(key, canvas);
                factionUnitLists.put(key, new ArrayList<>());
                // -1 means nothing is hovered until the pointer moves over the canvas.
                hoveredIndex.put(key, -1);

                attachCanvasHandlers(canvas, key);
                kindRow.getChildren().add(canvas);
            }
            col.getChildren().add(kindRow);
            factionColumns.getChildren().add(col);
        }
    }

    /**
     * Wires hover, exit and click for one canvas; each canvas gets its own tooltip and 600 ms
     * delay, so the tooltip appears only after the pointer rests on a cell.
     */
    private void attachCanvasHandlers(Canvas canvas, String key) {
        Tooltip canvasTooltip = new Tooltip();
        javafx.animation.PauseTransition showDelay = new javafx.animation.PauseTransition(
            javafx.util.Duration.millis(600));
        // A one-element-per-axis array lets the lambdas update the last pointer position, because
        // locals captured by lambdas must be effectively final.
        double[] lastScreen = {0, 0};

        canvas.setOnMouseMoved(e -> {
            int idx = hitTest(e.getX(), e.getY());
            int prev = hoveredIndex.getOrDefault(key, -1);
            // Only a change of cell triggers a redraw and resets the tooltip, so moving inside one
            // cell costs no repaint.
            if (idx != prev) {
                hoveredIndex.put(key, idx);
                redrawCanvas(key);
                canvasTooltip.hide();
                showDelay.stop();
            }
            List<UnitViewModel> units = factionUnitLists.get(key);
            // The index can exceed the list when the pointer is below the last cell, since the
            // canvas is at least one cell tall even when empty.
            if (units != null && idx >= 0 && idx < units.size()) {
                UnitViewModel u = units.get(idx);
                canvasTooltip.setText(u.getFullName() + " [" + u.getId() + "]");
                lastScreen[0] = e.getScreenX() + 14;
                lastScreen[1] = e.getScreenY() + 14;
                // The finish handler reads lastScreen when it fires, so the tooltip opens at the
                // latest pointer position, 14 px down and right of it.
                showDelay.setOnFinished(ev -> {
                    if (!canvasTooltip.isShowing())
                        canvasTooltip.show(canvas, lastScreen[0], lastScreen[1]);
                });
                // Restarting on every move means the delay counts from the last movement, not the
                // first.
                showDelay.playFromStart();
            } else {
                canvasTooltip.hide();
                showDelay.stop();
            }
        });

        // Leaving the canvas clears the highlight and cancels any pending tooltip.
        canvas.setOnMouseExited(e -> {
            hoveredIndex.put(key, -1);
            redrawCanvas(key);
            canvasTooltip.hide();
            showDelay.stop();
        });

        canvas.setOnMouseClicked(e -> {
            int idx = hitTest(e.getX(), e.getY());
            List<UnitViewModel> units = factionUnitLists.get(key);
            if (units == null || idx < 0 || idx >= units.size()) return;
            UnitViewModel unit = units.get(idx);

            // A click on the bottom bar of an already selected comparable unit opens the suggest
            // popup and leaves the selection as it is.
            if (selectedIds.contains(unit.getId()) && isComparable(unit) && isArrowHit(e.getX(), e.getY(), idx)) {
                showSuggestPopup(unit, canvas, e.getScreenX(), e.getScreenY());
                return;
            }
            // Any other click toggles the selection; a new selection restarts the bar animation
            // from zero.
            if (selectedIds.contains(unit.getId())) {
                selectedIds.remove(unit.getId());
                arrowAnim.remove(unit.getId());
            } else {
                selectedIds.add(unit.getId());
                startArrowAnim(unit.getId());
            }
            // The popup is closed because it may refer to a unit whose selection just changed.
            hideSuggestPopup();
            redrawCanvas(key);
            // Only this canvas is redrawn, since a canvas click changes only units in this column.
            updateCompareHeader();
        });
    }

    /**
     * Tests whether a canvas point lies on the suggest bar of cell idx; for idx 2 the cell top is
     * 130, the bar spans y 179 to 193 and x 1 to 63.
     */
    private boolean isArrowHit(double x, double y, int idx) {
        double cellTop = idx * CELL_SIZE;
        double barTop  = cellTop + THUMB_SIZE - 1 - ARROW_BAR_H;
        return x >= 1 && x <= THUMB_SIZE - 1 && y >= barTop && y <= cellTop + THUMB_SIZE - 1;
    }

    /**
     * Returns the cell index under the point, or -1 outside the column width; for example y = 130
     * gives 130 / 65 = cell 2, and callers check the index against the list size.
     */
    private int hitTest(double x, double y) {
        if (x < 0 || x >= KIND_COL_W) return -1;
        return (int) (y / CELL_SIZE);
    }

    // ── Suggest popup ────────────────────────────────────────────────────────

    private void showSuggestPopup(UnitViewModel base, Canvas anchor, double screenX, double screenY) {
        // Clicking the bar again while its popup is open closes it, so the bar acts as a toggle.
        if (base.getId().equals(suggestForId) && suggestPopup != null && suggestPopup.isShowing()) {
            hideSuggestPopup();
            return;
        }
        List<UnitViewModel> equivalents = findEquivalents(base);
        // No equivalents means no popup, and any open popup for another unit is closed too.
        if (equivalents.isEmpty()) { hideSuggestPopup(); return; }
        // Only one suggest popup exists at a time; the old one is closed before suggestForId is
        // replaced.
        hideSuggestPopup();
        suggestForId = base.getId();

        VBox box = new VBox(4);
        box.getStyleClass().add("units-suggest-popup");
        box.setPadding(new Insets(8));

        Label title = new Label(i18n.get("units.suggest.title"));
        title.getStyleClass().add("units-suggest-title");
        box.getChildren().add(title);

        HBox row = new HBox(6);
        row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        for (UnitViewModel eq : equivalents) {
            row.getChildren().add(buildSuggestChip(eq));
        }
        box.getChildren().add(row);

        // "Compare" button spanning the popup width
        Label cmpLbl = new Label(i18n.get("units.compare.button"));
        cmpLbl.getStyleClass().add("units-suggest-compare-label");
        StackPane compareBtn = new StackPane(cmpLbl);
        compareBtn.getStyleClass().add("units-suggest-compare-btn");
        compareBtn.setPrefHeight(28);
        compareBtn.setMaxWidth(Double.MAX_VALUE);
        // Closes the popup first, then opens the compare view with the current selection.
        compareBtn.setOnMouseClicked(ev -> { hideSuggestPopup(); showCompare(); });
        box.getChildren().add(compareBtn);

        Popup popup = new Popup();
        // Auto-hide closes the popup on an outside click; auto-fix moves it back inside the screen
        // bounds.
        popup.setAutoHide(true);
        popup.setAutoFix(true);
        popup.getContent().add(box);
        suggestPopup = popup;

        if (anchor.getScene() != null) {
            // A popup shows in its own window, which does not inherit the scene's stylesheets, so
            // they are copied onto the content.
            box.getStylesheets().setAll(anchor.getScene().getStylesheets());
            // The popup opens just below and to the right of the click; if the canvas has no scene
            // it is created but never shown.
            popup.show(anchor, screenX + 8, screenY + 24);
        }
    }

    /**
     * Builds a clickable card for one suggested unit: a 48 px thumbnail when a viewport exists,
     * the description or the faction name as text, and the "selected" class when the unit is
     * selected.
     */
    private javafx.scene.Node buildSuggestChip(UnitViewModel unit) {
        VBox chip = new VBox(2);
        chip.setAlignment(javafx.geometry.Pos.CENTER);
        chip.getStyleClass().addAll("units-suggest-chip", unit.getFaction().toLowerCase());
        chip.setPrefWidth(72);

        StackPane thumb = new StackPane();
        thumb.setPrefSize(48, 48);
        thumb.setMaxSize(48, 48);
        if (spritesheetService.isLoaded() && spritesheetService.getUnitsSprite() != null) {
            Rectangle2D vp = spritesheetService.getUnitViewport(unit.getId());
            if (vp != null) {
                ImageView iv = new ImageView(spritesheetService.getUnitsSprite());
                iv.setViewport(vp);
                iv.setFitWidth(48); iv.setFitHeight(48);
                thumb.getChildren().add(iv);
            }
        }

        // Falls back to the faction name when the description is null or empty, so the chip never
        // has a blank label.
        String chipText = (unit.getDescription() != null && !unit.getDescription().isEmpty())
            ? unit.getDescription() : unit.getFaction();
        Label name = new Label(chipText);
        name.getStyleClass().add("units-suggest-chip-label");
        name.setWrapText(true);

        boolean selected = selectedIds.contains(unit.getId());
        if (selected) chip.getStyleClass().add("selected");

        chip.getChildren().addAll(thumb, name);
        Tooltip.install(chip, new Tooltip(unit.getFullName() + " [" + unit.getId() + "]"));

        // Toggles the unit's selection like a canvas click, but the unit may sit in any column.
        chip.setOnMouseClicked(e -> {
            if (selectedIds.contains(unit.getId())) {
                selectedIds.remove(unit.getId());
                arrowAnim.remove(unit.getId());
            } else {
                selectedIds.add(unit.getId());
                startArrowAnim(unit.getId());
            }
            // Chip clicks can change selection from a canvas (different faction/kind),
            // so redraw all visible columns rather than only one.
            redrawAllCanvases();
            updateCompareHeader();
            // Update chip visual state
            if (selectedIds.contains(unit.getId())) {
                if (!chip.getStyleClass().contains("selected"))
                    chip.getStyleClass().add("selected");
            } else {
                chip.getStyleClass().remove("selected");
            }
        });

        return chip;
    }

    /**
     * Returns units from other factions that are functionally equivalent to {@code base}
     * based on shared role signature (tech level + specific unit purpose).
     */
    private List<UnitViewModel> findEquivalents(UnitViewModel base) {
        // A unit with no recognised role has no equivalents, so the popup is never offered for it.
        String baseSig = roleSignature(base);
        if (baseSig == null) return List.of();
        List<UnitViewModel> result = new ArrayList<>();
        for (UnitViewModel u : allUnits) {
            // Skips the base unit itself and every unit of its faction, comparing faction names
            // case-insensitively; several units from one other faction can all match.
            if (u.getId().equals(base.getId())) continue;
            if (u.getFaction().equalsIgnoreCase(base.getFaction())) continue;
            if (baseSig.equals(roleSignature(u))) result.add(u);
        }
        return result;
    }

    private boolean isComparable(UnitViewModel unit) {
        return comparableIds.contains(unit.getId());
    }

    /**
     * Groups every unit by role signature and marks all members of groups spanning at least two
     * factions; for example a signature shared by one UEF and one Aeon unit marks both, while a
     * signature found only in Cybran units marks none.
     */
    private void computeComparableIds() {
        comparableIds.clear();
        Map<String, List<UnitViewModel>> bySig = new LinkedHashMap<>();
        for (UnitViewModel u : allUnits) {
            String sig = roleSignature(u);
            if (sig == null) continue;
            bySig.computeIfAbsent(sig, k -> new ArrayList<>()).add(u);
        }
        for (List<UnitViewModel> group : bySig.values()) {
            // Counts distinct faction names by exact equality, unlike findEquivalents, which
            // ignores case.
            long factions = group.stream().map(UnitViewModel::getFaction).distinct().count();
            if (factions >= 2) {
                for (UnitViewModel u : group) comparableIds.add(u.getId());
            }
        }
    }

    /**
     * Returns a canonical signature for a unit's functional role, used to find
     * cross-faction equivalents. Returns {@code null} if the unit has no
     * recognised role.
     */
    private String roleSignature(UnitViewModel unit) {
        // A null category list means no role, so the unit is left out of every comparison.
        List<String> cats = unit.getCategories();
        if (cats == null) return null;
        // The list is copied into a hash set so the many contains checks below are constant-time
        // lookups.
        Set<String> c = new HashSet<>(cats);

        // Commanders form their own groups regardless of tech
        if (c.contains("COMMAND")) return "commander_acu";
        // Both commander checks come before the tech check, so commanders match even without a
        // tech level.
        if (c.contains("SUBCOMMANDER")) return "commander_sacu";

        String tech = unit.getTech();
        // Every signature below is prefixed with the tech, so units only match others of the same
        // tech, for example "T2|land_bot" never matches "T3|land_bot".
        if (tech == null || tech.isEmpty()) return null; // no tech level: not comparable

        // EXP tech: units are equivalent by broad role only
        if ("EXP".equals(tech)) {
            if (c.contains("STRATEGIC") && (c.contains("ARTILLERY") || c.contains("NUKE") || c.contains("ECONOMIC")))
                return "EXP|game_ender";
            if (c.contains("MOBILE") && c.contains("LAND") && c.contains("DIRECTFIRE") && !c.contains("ARTILLERY") && !c.contains("STRATEGIC"))
                return "EXP|land_assault";
            if (c.contains("MOBILE") && c.contains("NAVAL"))
                return "EXP|naval";
            if (c.contains("MOBILE") && c.contains("AIR") && !c.contains("SATELLITE") && !c.contains("UNTARGETABLE"))
                return "EXP|air";
            return null; // other experimentals — no cross-faction equivalent
        }

        // ── Intel (SORTINTEL) ─────────────────────────────────────────────────
        if (c.contains("SORTINTEL")) {
            if (c.contains("OMNI"))                             return tech + "|intel_omni";
            if (c.contains("SONAR"))                            return tech + "|intel_sonar";
            if (c.contains("STEALTHFIELD") || c.contains("COUNTERINTELLIGENCE"))
                                                                return tech + "|intel_counter";
            if (c.contains("RADAR"))                            return tech + "|intel_radar";
            return tech + "|intel";
        }

        // ── Mobile units ────────────────────────────────────────────────────────
        if (c.contains("MOBILE") && !c.contains("STRUCTURE") && !c.contains("COMMAND") && !c.contains("ENGINEER") && !c.contains("SUBCOMMANDER")) {
            String role = mobileRole(unit.getId(), c);
            // A mobile unit without a recognised sub-role has no signature at all; it does not
            // fall through to the structure branches.
            if (role == null) return null;
            return tech + "|" + role;
        }

        // ── Engineers ─────────────────────────────────────────────────────────
        if (c.contains("ENGINEER") || c.contains("ENGINEERSTATION")) {
            // Drones: explicit POD/DRONE categories
            boolean isDrone = c.contains("POD") || c.contains("DRONE");
            // Drone and station checks come first, so a unit that is both an engineer and a drone
            // is signed as a drone.
            if (isDrone) return tech + "|engineer_drone";
            if (c.contains("ENGINEERSTATION")) return tech + "|engineer_station";
            if (c.contains("FIELDENGINEER")) return tech + "|engineer_field";
            return tech + "|engineer";
        }

        // ── Factories — domain and factory type are part of the signature ──
        if (c.contains("FACTORY")) {
            // Gates are one group per tech, while other factories split by domain and type; for
            // example an air factory with RESEARCH at T3 gives "T3|factory_air_hq".
            if (c.contains("GATE")) return tech + "|factory_gate";
            // Domain defaults to land when neither AIR nor NAVAL is present.
            String dom  = c.contains("AIR") ? "air" : (c.contains("NAVAL") ? "naval" : "land");
            String kind = c.contains("SUPPORTFACTORY") ? "support" : (c.contains("RESEARCH") ? "hq" : "basic");
            return tech + "|factory_" + dom + "_" + kind;
        }

        // ── Economy structures ────────────────────────────────────────────────
        if (c.contains("STRUCTURE") && c.contains("ECONOMIC")) {
            if (c.contains("MASSEXTRACTION"))    return tech + "|eco_mex";
            if (c.contains("MASSFABRICATION"))   return tech + "|eco_massfab";
            if (c.contains("MASSSTORAGE"))       return tech + "|eco_massstorage";
            if (c.contains("ENERGYSTORAGE"))     return tech + "|eco_energystorage";
            if (c.contains("HYDROCARBON"))       return tech + "|eco_hydrocarbon";
            if (c.contains("ENERGYPRODUCTION"))  return tech + "|eco_power";
            return null;
        }

        // ── Defensive structures ──────────────────────────────────────────────
        if (c.contains("STRUCTURE") && c.contains("DEFENSE")) {
            if (c.contains("WALL"))          return tech + "|def_wall";
            if (c.contains("SHIELD"))        return tech + "|def_shield";
            // Anti-missile structures split by SILO: with it they sign as def_smd, without it as
            // def_tmd.
            if (c.contains("ANTIMISSILE"))   return c.contains("SILO") ? tech + "|def_smd" : tech + "|def_tmd";
            if (c.contains("ANTIAIR"))       return tech + "|def_aa";
            if (c.contains("ANTINAVY"))      return tech + "|def_torpedo";
            // DIRECTFIRE comes last, so a defence with both anti-air and direct fire is grouped
            // with anti-air.
            if (c.contains("DIRECTFIRE"))    return tech + "|def_pd";
            return null;
        }

        // ── Strategic structures ──────────────────────────────────────────────
        if (c.contains("STRUCTURE") && c.contains("STRATEGIC")) {
            // NUKE is tested before SILO, so a nuke silo is "strat_nuke" rather than "strat_tml".
            if (c.contains("NUKE"))                              return tech + "|strat_nuke";
            if (c.contains("TACTICALMISSILEPLATFORM") || c.contains("SILO")) return tech + "|strat_tml";
            if (c.contains("ARTILLERY"))                         return tech + "|strat_artillery";
            return null;
        }

        // ── Air staging platform ──────────────────────────────────────────────
        if (c.contains("STRUCTURE") && c.contains("AIRSTAGINGPLATFORM")) return tech + "|air_staging";

        // Other structures: no cross-faction equivalent
        return null;
    }

    /** Returns the MOBILE sub-role signature, or null for units with no cross-faction equivalent. */
    private String mobileRole(String unitId, Set<String> c) {
        // Returns the sub-role for a mobile unit by domain, trying air, then naval, then land;
        // within a domain the first matching category wins.
        if (c.contains("AIR")) {
            // GROUNDATTACK is tested first, and a bomber with ANTINAVY is split off before plain
            // bombers.
            if (c.contains("GROUNDATTACK"))   return "air_gunship";
            if (c.contains("BOMBER") && c.contains("ANTINAVY")) return "air_torpedobomber";
            if (c.contains("BOMBER"))         return "air_bomber";
            if (c.contains("ANTIAIR"))        return "air_fighter";
            if (c.contains("TRANSPORTATION")) return "air_transport";
            if (c.contains("SCOUT"))          return "air_scout";
            return null;
        }
        if (c.contains("NAVAL")) {
            if (c.contains("BATTLESHIP")) return "naval_battleship";
            if (c.contains("DESTROYER"))  return "naval_destroyer";
            if (c.contains("CRUISER"))    return "naval_cruiser";
            if (c.contains("FRIGATE"))    return "naval_frigate";
            if (c.contains("NUKESUB"))    return "naval_nukesub";
            // Naval checks run from the biggest hull down, so a ship tagged both DESTROYER and
            // CRUISER is grouped as a destroyer.
            if (c.contains("T2SUBMARINE")) return "naval_sub_t2"; // checked before T1SUBMARINE/SUBMERSIBLE
            if (c.contains("T1SUBMARINE") || c.contains("SUBMERSIBLE")) return "naval_sub";
            if (c.contains("SHIELD")) return "naval_shieldboat";
            if (c.contains("ANTINAVY")) return "naval_lightboat";
            return null;
        }
        if (c.contains("LAND")) {
            // Scouts, snipers, anti-shield, anti-air and shield units are caught before the
            // artillery and direct-fire tests, so a shield unit that also has DIRECTFIRE is
            // grouped as land_shield.
            if (c.contains("SCOUT"))        return "land_scout";
            if (c.contains("SNIPER"))       return "land_sniper";
            if (c.contains("ANTISHIELD"))   return "land_antishield";
            if (c.contains("ANTIAIR"))      return "land_aa";
            if (c.contains("SHIELD"))       return "land_shield";
            if (c.contains("ARTILLERY") || c.contains("INDIRECTFIRE"))
                                            return c.contains("SILO") ? "land_mml" : "land_artillery";
            if (c.contains("DIRECTFIRE")) {
                // Direct-fire bots are split from tanks unless their id is in T1_TANK_BOT_IDS,
                // which forces the tank group.
                if (c.contains("BOT") && !T1_TANK_BOT_IDS.contains(unitId)) return "land_bot";
                return "land_tank";
            }
            return null;
        }
        return null;
    }

    /**
     * Clearing suggestForId as well means the next bar click always opens a fresh popup instead of
     * toggling a closed one.
     */
    private void hideSuggestPopup() {
        if (suggestPopup != null) { suggestPopup.hide(); suggestPopup = null; }
        suggestForId = null;
    }

    // ── Filtering ─────────────────────────────────────────────────────────────

    private void applyFilters() {
        String query = searchField.getText();

        // Bucket the matching units by faction and kind
        Map<String, List<UnitViewModel>> buckets = new LinkedHashMap<>();
        // Every key gets a bucket, even an empty one, so each canvas is reset and an emptied
        // column is cleared.
        for (String f : FACTIONS)
            for (String k : ALL_KINDS)
                buckets.put(f + "|" + k, new ArrayList<>());

        for (UnitViewModel unit : allUnits) {
            if (!activeFactions.isEmpty() && !activeFactions.contains(unit.getFaction())) continue;
            if (!activeKinds.isEmpty()) {
                // Build units bypass the kind filter because FILTER_KINDS has no "Build" button.
                if (!unit.getClassification().equals("Build") &&
                    !activeKinds.contains(unit.getClassification())) continue;
            }
            if (!activeTechs.isEmpty() && !activeTechs.contains(unit.getTech())) continue;
            // Runs last, after the cheaper set lookups; the query may be null or empty and is
            // passed through unchanged.
            if (!unit.matchesSearch(query)) continue;

            String key = unit.getFaction() + "|" + unit.getClassification();
            var bucket = buckets.get(key);
            // Units whose faction or classification is not in FACTIONS or ALL_KINDS have no bucket
            // and are dropped.
            if (bucket != null) bucket.add(unit);
        }

        // Apply to canvases
        for (String f : FACTIONS) {
            for (String k : ALL_KINDS) {
                String key = f + "|" + k;
                List<UnitViewModel> units = buckets.get(key);
                factionUnitLists.put(key, units);
                // Cached hover indexes point into the old lists, so they are reset with the new
                // ones.
                hoveredIndex.put(key, -1);

                Canvas canvas = factionCanvas.get(key);
                if (canvas != null) {
                    // Height fits the list exactly but never drops below one cell; 0 units give 65
                    // px and 3 units give 195 px.
                    canvas.setHeight(Math.max(CELL_SIZE, units.size() * CELL_SIZE));
                }
            }
        }

        redrawAllCanvases();
    }

    // ── Canvas rendering ──────────────────────────────────────────────────────

    private void redrawAllCanvases() {
        for (String f : FACTIONS)
            for (String k : ALL_KINDS)
                redrawCanvas(f + "|" + k);
    }

    /**
     * Clears the canvas and draws every listed unit top to bottom, cell i at y = i * 65, using the
     * cached hover index and the current selection.
     */
    private void redrawCanvas(String key) {
        Canvas canvas = factionCanvas.get(key);
        List<UnitViewModel> units = factionUnitLists.get(key);
        if (canvas == null || units == null) return;

        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());

        int hovered = hoveredIndex.getOrDefault(key, -1);
        for (int i = 0; i < units.size(); i++) {
            drawUnitCell(gc, units.get(i), 0, i * CELL_SIZE,
                i == hovered, selectedIds.contains(units.get(i).getId()));
        }
    }

    /**
     * Paints one cell in layers: thumbnail, strategic icon on top, then either a translucent hover
     * overlay or, when selected, a border and possibly the suggest bar.
     */
    private void drawUnitCell(GraphicsContext gc, UnitViewModel unit,
                               double cx, double cy, boolean hovered, boolean selected) {
        // Unit thumbnail
        if (spritesheetService.isLoaded() && spritesheetService.getUnitsSprite() != null) {
            Rectangle2D vp = spritesheetService.getUnitViewport(unit.getId());
            if (vp != null) {
                // Copies a fixed 64×64 source area from the viewport's top-left corner, ignoring
                // the viewport's own size, and draws it at THUMB_SIZE.
                gc.drawImage(spritesheetService.getUnitsSprite(),
                    vp.getMinX(), vp.getMinY(), 64, 64,
                    cx, cy, THUMB_SIZE, THUMB_SIZE);
            }
        }

        // Strategic icon — drawn on top of the thumbnail (faction_icon key)
        if (spritesheetService.isLoaded() && spritesheetService.getStrategicSprite() != null) {
            // The lookup key joins faction and icon name with an underscore; a generated image for
            // that key is preferred over the shared strategic sprite.
            String stratKey = unit.getFaction() + "_" + unit.getStrategicIcon();
            Image generatedStrategicIcon = spritesheetService.getStrategicIconImage(stratKey);
            if (generatedStrategicIcon != null) {
                gc.drawImage(generatedStrategicIcon, cx, cy, STRAT_SIZE, STRAT_SIZE);
            } else {
                Rectangle2D stratVp = spritesheetService.getStrategicViewport(stratKey);
                if (stratVp != null) {
                    gc.drawImage(spritesheetService.getStrategicSprite(),
                        stratVp.getMinX(), stratVp.getMinY(), STRAT_SIZE, STRAT_SIZE,
                        cx, cy, STRAT_SIZE, STRAT_SIZE);
                }
            }
        }

        // Hover overlay
        if (hovered && !selected) {
            gc.setFill(Color.rgb(255, 255, 255, 0.4));
            gc.fillRect(cx, cy, THUMB_SIZE, THUMB_SIZE);
        }

        // Selection border
        if (selected) {
            gc.setStroke(Color.web("#fda005"));
            gc.setLineWidth(2);
            // The 2 px stroke is inset by one pixel so the whole border stays inside the 64 px
            // cell.
            gc.strokeRect(cx + 1, cy + 1, THUMB_SIZE - 2, THUMB_SIZE - 2);

            // Suggest arrow at bottom — only for units with cross-faction equivalents
            if (isComparable(unit)) {
                // An id missing from arrowAnim draws a full bar, which covers units whose
                // animation has already finished and been dropped.
                double progress = arrowAnim.getOrDefault(unit.getId(), 1.0);
                drawSuggestArrowBar(gc, cx, cy, progress);
            }
        }
    }

    /**
     * Draws the bar at the given fraction of its full 62 px width, centred in the cell; for
     * progress 0.5 it is 31 px wide starting 15.5 px past the left inset.
     */
    private void drawSuggestArrowBar(GraphicsContext gc, double cx, double cy, double progress) {
        if (progress <= 0) return;
        double fullW = THUMB_SIZE - 2;
        // Progress above 1 is capped, so the bar never grows past the cell.
        double w = fullW * Math.min(1.0, progress);
        double x = cx + 1 + (fullW - w) / 2.0; // center the growing bar
        double y = cy + THUMB_SIZE - 1 - ARROW_BAR_H;

        // Background
        gc.setFill(Color.web("#fda005"));
        gc.fillRect(x, y, w, ARROW_BAR_H);

        // Down-pointing triangle — only drawn when the bar is wide enough
        if (w >= 12) {
            gc.setFill(Color.web("#222222"));
            double midX = cx + 1 + fullW / 2.0;
            double chevW = 5.0;
            double chevH = 5.0;
            double topY  = y + (ARROW_BAR_H - chevH) / 2.0;
            gc.fillPolygon(
                new double[]{ midX - chevW, midX + chevW, midX         },
                new double[]{ topY,         topY,          topY + chevH },
                3
            );
        }
    }

    /**
     * Starting at 0.0 makes the bar grow in from nothing; the shared timer is started only if none
     * is running.
     */
    private void startArrowAnim(String unitId) {
        arrowAnim.put(unitId, 0.0);
        ensureArrowAnimTimer();
    }

    /**
     * Runs one AnimationTimer for all growing bars; each frame advances progress, redraws every
     * canvas and stops the timer once nothing is still growing.
     */
    private void ensureArrowAnimTimer() {
        if (arrowAnimTimer != null) return;
        arrowAnimTimer = new AnimationTimer() {
            private long last = 0;
            @Override
            public void handle(long now) {
                // The first frame only records its timestamp, so the first step has a real time
                // gap instead of one measured from zero.
                if (last == 0) { last = now; return; }
                double dt = (now - last) / 1_000_000_000.0;
                last = now;
                boolean anyGrowing = false;
                // Iterate over a snapshot of keys to allow safe removal
                for (String id : new ArrayList<>(arrowAnim.keySet())) {
                    // Remove entries for units that are no longer selected
                    if (!selectedIds.contains(id)) { arrowAnim.remove(id); continue; }
                    double p = arrowAnim.getOrDefault(id, 1.0);
                    if (p < 1.0) {
                        // Progress grows by 4 per second, so at about 60 frames per second each
                        // frame adds roughly 0.067 and a bar fills in about 15 frames.
                        p = Math.min(1.0, p + dt * 4.0); // ~0.25 s full animation
                        arrowAnim.put(id, p);
                        anyGrowing = true;
                    }
                }
                // Repaints every canvas because growing bars may sit in different columns.
                redrawAllCanvases();
                if (!anyGrowing) {
                    stop();
                    last = 0;
                    // The timer stops itself and clears the field, so the next startArrowAnim
                    // builds a new timer.
                    arrowAnimTimer = null; // allow restart when next unit is selected
                }
            }
        };
        arrowAnimTimer.start();
    }

    // ── Compare header bar ────────────────────────────────────────────────────

    private void updateCompareHeader() {
        // Glow timelines are kept in each button's user data and stopped before the nodes are
        // removed; otherwise each rebuild would leave an endless animation running.
        for (Node child : compareHeader.getChildren())
            if (child.getUserData() instanceof Timeline oldGlow) oldGlow.stop();
        compareHeader.getChildren().clear();
        // With nothing selected the header stays empty.
        if (selectedIds.isEmpty()) return;

        Label countLbl = new Label(i18n.get("units.compare.selected", selectedIds.size()));
        countLbl.getStyleClass().add("compare-count");

        // Button width
        final double BTN_W = 184;

        // Compare button, 1.5 s orange → transparent glow pulse
        Label compareLbl = new Label(i18n.get("units.compare.button"));
        compareLbl.getStyleClass().add("compare-btn-label");
        StackPane compareBtn = new StackPane(compareLbl);
        compareBtn.getStyleClass().add("compare-btn");
        compareBtn.setPrefWidth(BTN_W);
        compareBtn.setPrefHeight(32);
        Tooltip.install(compareBtn, new Tooltip("Open compare view"));
        compareBtn.setOnMouseClicked(e -> showCompare());

        Rectangle glowRect = new Rectangle(BTN_W, 32);
        glowRect.setArcWidth(3);
        glowRect.setArcHeight(3);
        glowRect.setMouseTransparent(true);
        compareBtn.getChildren().add(0, glowRect);

        // Fades the glow rectangle from orange to transparent over 1.5 s and back, repeating
        // forever, so one full pulse takes 3 s.
        Timeline glow = new Timeline(
            new KeyFrame(Duration.ZERO, new KeyValue(
                glowRect.fillProperty(), Color.web("#ff9900"))),
            new KeyFrame(Duration.seconds(1.5), new KeyValue(
                glowRect.fillProperty(), Color.TRANSPARENT))
        );
        glow.setAutoReverse(true);
        glow.setCycleCount(Timeline.INDEFINITE);
        glow.play();
        // Stored so the next updateCompareHeader can find and stop this timeline.
        compareBtn.setUserData(glow);

        // Clear button — same width as compare button
        StackPane clearBtn = new StackPane(new Label(i18n.get("units.compare.clear")));
        clearBtn.getStyleClass().add("compare-clear-btn");
        clearBtn.setPrefWidth(BTN_W);
        clearBtn.setPrefHeight(24);
        clearBtn.setOnMouseClicked(e -> clearSelection());

        compareHeader.getChildren().addAll(countLbl, compareBtn, clearBtn);
    }

    /**
     * Clearing arrowAnim as well drops every bar animation; a running timer then finds no entries
     * and stops itself on its next frame.
     */
    private void clearSelection() {
        selectedIds.clear();
        arrowAnim.clear();
        redrawAllCanvases();
        updateCompareHeader();
    }

    // ── Compare view ──────────────────────────────────────────────────────────

    private void showCompare() {
        // Contenders follow the order of allUnits, not the order in which they were selected.
        List<UnitViewModel> contenders = allUnits.stream()
            .filter(u -> selectedIds.contains(u.getId()))
            .toList();
        if (contenders.isEmpty()) return;

        // The scroll pane and its container are built once and reused on later opens; only their
        // content is rebuilt.
        if (compareScroll == null) {
            compareContainer = new HBox(8);
            compareContainer.getStyleClass().add("compare-units-container");
            compareContainer.setPadding(new Insets(8));

            compareScroll = new ScrollPane(compareContainer);
            compareScroll.getStyleClass().add("compare-scroll");
            compareScroll.setFitToHeight(false);
            compareScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            compareScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        }

        // Build back bar with a back button
        VBox backBar = new VBox(4);
        backBar.getStyleClass().add("compare-back-bar");
        backBar.setPadding(new Insets(8, 4, 8, 4));
        StackPane backBtn = new StackPane(new Label("←"));
        backBtn.getStyleClass().add("compare-back-btn");
        backBtn.setPrefSize(44, 44);
        Tooltip.install(backBtn, new Tooltip(i18n.get("units.compare.back")));
        backBtn.setOnMouseClicked(e -> hideCompare());
        backBar.getChildren().add(backBtn);

        // Keep compareScroll and compareContainer alive; just swap the content
        compareContainer.getChildren().clear();
        compareContainer.getChildren().add(backBar);
        compCells.clear();
        for (UnitViewModel unit : contenders)
            compareContainer.getChildren().add(buildFullUnitCard(unit));
        // Must run after every card is built, since the best and worst values need cells from all
        // cards.
        applyComparisonColors();

        // Hide main layout, show compare view
        mainLayout.setVisible(false);
        mainLayout.setManaged(false);
        // The scroll pane is added to the root only on first use, so it is never inserted twice.
        if (!unitsRoot.getChildren().contains(compareScroll))
            unitsRoot.getChildren().add(compareScroll);
        compareScroll.setVisible(true);
        compareScroll.setManaged(true);
    }

    /**
     * Hides the compare view and restores the main layout; the compare content stays until the
     * next showCompare rebuilds it.
     */
    private void hideCompare() {
        if (compareScroll != null) {
            compareScroll.setVisible(false);
            compareScroll.setManaged(false);
        }
        mainLayout.setVisible(true);
        mainLayout.setManaged(true);
    }

    // ── Full unit card for compare view ──────────────────────────────────────

    private Node buildFullUnitCard(UnitViewModel unit) {
        VBox card = new VBox(0);
        card.getStyleClass().addAll("unit-details-card", unit.getFaction().toLowerCase());
        card.setPrefWidth(360);
        card.setMaxWidth(360);

        UnitBlueprint bp = unit.getBlueprint();

        // Header
        HBox hdr = new HBox(8);
        hdr.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        hdr.getStyleClass().add("detail-header");
        hdr.setPadding(new Insets(8, 8, 4, 8));

        StackPane thumb = new StackPane();
        thumb.setPrefSize(THUMB_SIZE, THUMB_SIZE);
        thumb.getStyleClass().addAll("unit-thumb", unit.getFaction().toLowerCase());
        if (spritesheetService.isLoaded()) {
            Rectangle2D vp = spritesheetService.getUnitViewport(unit.getId());
            if (vp != null) {
                ImageView iv = new ImageView(spritesheetService.getUnitsSprite());
                iv.setViewport(vp);
                iv.setFitWidth(THUMB_SIZE); iv.setFitHeight(THUMB_SIZE);
                thumb.getChildren().add(iv);
            }
        }

        VBox nameBox = new VBox(2);
        Label nameLbl = new Label(unit.getFullName());
        nameLbl.getStyleClass().add("detail-unit-name");
        nameLbl.setWrapText(true);
        Label idLbl = new Label(unit.getId());
        idLbl.getStyleClass().add("detail-unit-id");
        makeCopyable(nameLbl, unit.getFullName());
        makeCopyable(idLbl,   unit.getId());
        nameBox.getChildren().addAll(nameLbl, idLbl);
        hdr.getChildren().addAll(thumb, nameBox);
        card.getChildren().add(hdr);

        // Stats table
        VBox table = new VBox(0);
        table.getStyleClass().add("detail-table");

        // Quick stat row (icons for health, mass, energy, time)
        HBox row1 = new HBox(4);
        row1.setPadding(new Insets(4, 8, 4, 8));
        row1.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        if (bp.getDefense() != null && bp.getDefense().getHealth() != null) {
            String hp = shorten(bp.getDefense().getHealth());
            // Regeneration is appended to the health text; for example 1500 health with 3 regen
            // shows "1.5k (3hp/s)", while only the raw health is compared.
            if (bp.getDefense().getRegenRate() != null)
                hp += " (" + fmt(bp.getDefense().getRegenRate()) + "hp/s)";
            // Health counts as better when higher, while the mass, energy and time cells below
            // count as better when lower.
            row1.getChildren().add(statCellIconCmp("health", "❤", hp,
                i18n.get("units.detail.defense.health"), "hp", bp.getDefense().getHealth(), true));
        }
        if (bp.getEconomy() != null) {
            if (bp.getEconomy().getBuildCostMass() != null)
                row1.getChildren().add(statCellIconCmp("mass", "M",
                    shorten(bp.getEconomy().getBuildCostMass()),
                    i18n.get("units.detail.defense.massCost"), "massCost", bp.getEconomy().getBuildCostMass(), false));
            if (bp.getEconomy().getBuildCostEnergy() != null)
                row1.getChildren().add(statCellIconCmp("energy", "E",
                    shorten(bp.getEconomy().getBuildCostEnergy()),
                    i18n.get("units.detail.defense.energyCost"), "energyCost", bp.getEconomy().getBuildCostEnergy(), false));
            if (bp.getEconomy().getBuildTime() != null)
                row1.getChildren().add(statCellIconCmp("time", "⏱",
                    shorten(bp.getEconomy().getBuildTime()),
                    i18n.get("units.detail.defense.buildTime"), "buildTime", bp.getEconomy().getBuildTime(), false));
        }
        // The quick-stat row is added only when at least one value exists.
        if (!row1.getChildren().isEmpty()) table.getChildren().add(row1);

        // Shield
        if (bp.getDefense() != null && bp.getDefense().getShield() != null) {
            UnitBlueprint.Defense.Shield sh = bp.getDefense().getShield();
            addSec(table, i18n.get("units.detail.shield"));
            if (sh.getShieldMaxHealth() != null)
                table.getChildren().add(statRowCmp(
                    i18n.get("units.detail.shield.health"),
                    shorten(sh.getShieldMaxHealth()), "shieldHealth", sh.getShieldMaxHealth(), true));
            if (sh.getShieldRegenRate() != null)
                table.getChildren().add(statRowCmp(
                    i18n.get("units.detail.shield.regen"),
                    fmt(sh.getShieldRegenRate()) + " hp/s", "shieldRegen", sh.getShieldRegenRate(), true));
            if (sh.getShieldSize() != null)
                table.getChildren().add(statRowCmp(
                    i18n.get("units.detail.shield.size"),
                    fmt(sh.getShieldSize()), "shieldSize", sh.getShieldSize(), true));
            // Recharge is shown as recharge time plus regen start time, and a shorter total counts
            // as better.
            if (sh.getShieldRechargeTime() != null && sh.getShieldRegenStartTime() != null)
                table.getChildren().add(statRowCmp(
                    i18n.get("units.detail.shield.rechargeTime"),
                    fmt(sh.getShieldRechargeTime() + sh.getShieldRegenStartTime()) + " s",
                    "shieldRecharge", sh.getShieldRechargeTime() + sh.getShieldRegenStartTime(), false));
        }

        // Economy
        if (bp.getEconomy() != null) {
            UnitBlueprint.Economy eco = bp.getEconomy();
            // The flag puts the Economy header above the first present value, once, and leaves it
            // out entirely when none of these values exists.
            boolean first = true;
            if (eco.getBuildRate() != null) {
                if (first) { addSec(table, i18n.get("units.detail.economy")); first = false; }
                table.getChildren().add(statRow(i18n.get("units.detail.economy.buildRate"), fmt(eco.getBuildRate())));
            }
            if (eco.getStorageMass() != null) {
                if (first) { addSec(table, i18n.get("units.detail.economy")); first = false; }
                table.getChildren().add(statRow(i18n.get("units.detail.economy.massStorage"), fmt(eco.getStorageMass())));
            }
            if (eco.getStorageEnergy() != null) {
                if (first) { addSec(table, i18n.get("units.detail.economy")); first = false; }
                table.getChildren().add(statRow(i18n.get("units.detail.economy.energyStorage"), fmt(eco.getStorageEnergy())));
            }
            if (eco.getProductionPerSecondMass() != null) {
                if (first) { addSec(table, i18n.get("units.detail.economy")); first = false; }
                table.getChildren().add(statRow(i18n.get("units.detail.economy.massYield"), fmt(eco.getProductionPerSecondMass())));
            }
            if (eco.getProductionPerSecondEnergy() != null) {
                if (first) { addSec(table, i18n.get("units.detail.economy")); first = false; }
                table.getChildren().add(statRow(i18n.get("units.detail.economy.energyYield"), fmt(eco.getProductionPerSecondEnergy())));
            }
            if (eco.getMaintenanceConsumptionPerSecondEnergy() != null) {
                if (first) { addSec(table, i18n.get("units.detail.economy")); first = false; }
                table.getChildren().add(statRow(i18n.get("units.detail.economy.energyDrain"), fmt(eco.getMaintenanceConsumptionPerSecondEnergy())));
            }
        }

        // Display: abilities
        if (bp.getDisplay() != null && bp.getDisplay().getAbilities() != null && !bp.getDisplay().getAbilities().isEmpty()) {
            addSec(table, i18n.get("units.detail.abilities"));
            Label abl = new Label(String.join("\n", bp.getDisplay().getAbilities()));
            abl.setWrapText(true);
            abl.setPadding(new Insets(2, 8, 2, 8));
            abl.getStyleClass().add("detail-value");
            makeCopyable(abl, String.join("\n", bp.getDisplay().getAbilities()));
            table.getChildren().add(abl);
        }

        // Intel (section header is always shown)
        addSec(table, i18n.get("units.detail.intel"));
        if (bp.getIntel() != null) {
            if (bp.getIntel().getVisionRadius() != null)
                table.getChildren().add(statRowCmp(i18n.get("units.detail.intel.visionRadius"), fmt(bp.getIntel().getVisionRadius()), "visionRadius", bp.getIntel().getVisionRadius(), true));
            if (bp.getIntel().getWaterVisionRadius() != null)
                table.getChildren().add(statRowCmp(i18n.get("units.detail.intel.waterVisionRadius"), fmt(bp.getIntel().getWaterVisionRadius()), "waterVisionRadius", bp.getIntel().getWaterVisionRadius(), true));
            if (bp.getIntel().getRadarRadius() != null)
                table.getChildren().add(statRowCmp(i18n.get("units.detail.intel.radarRadius"), fmt(bp.getIntel().getRadarRadius()), "radarRadius", bp.getIntel().getRadarRadius(), true));
            if (bp.getIntel().getSonarRadius() != null)
                table.getChildren().add(statRowCmp(i18n.get("units.detail.intel.sonarRadius"), fmt(bp.getIntel().getSonarRadius()), "sonarRadius", bp.getIntel().getSonarRadius(), true));
        }

        // Physics
        if (bp.getPhysics() != null && bp.getPhysics().getMaxSpeed() != null) {
            addSec(table, i18n.get("units.detail.physics"));
            table.getChildren().add(statRowCmp(i18n.get("units.detail.physics.maxSpeed"), fmt(bp.getPhysics().getMaxSpeed()), "maxSpeed", bp.getPhysics().getMaxSpeed(), true));
            if (bp.getPhysics().getTurnRate() != null)
                table.getChildren().add(statRowCmp(i18n.get("units.detail.physics.turnRate"), fmt(bp.getPhysics().getTurnRate()), "turnRate", bp.getPhysics().getTurnRate(), true));
            if (bp.getPhysics().getFuelUseTime() != null)
                table.getChildren().add(statRow(i18n.get("units.detail.physics.fuelUseTime"), timeFormat(bp.getPhysics().getFuelUseTime())));
            if (bp.getPhysics().getFuelRechargeRate() != null && bp.getPhysics().getFuelUseTime() != null)
                table.getChildren().add(statRow(
                    i18n.get("units.detail.physics.fuelRechargeTime"),
                    timeFormat(10.0 * bp.getPhysics().getFuelUseTime() / bp.getPhysics().getFuelRechargeRate())));
        }

        // Air physics
        if (bp.getAir() != null && bp.getAir().getMaxAirspeed() != null) {
            addSec(table, i18n.get("units.detail.airPhysics"));
            // A missing minimum air speed shows as 0, giving a range such as "0-12".
            double min = bp.getAir().getMinAirspeed() != null ? bp.getAir().getMinAirspeed() : 0;
            table.getChildren().add(statRow(i18n.get("units.detail.airPhysics.speed"),
                fmt(min) + "-" + fmt(bp.getAir().getMaxAirspeed())));
            if (bp.getPhysics() != null && bp.getPhysics().getElevation() != null)
                table.getChildren().add(statRow(i18n.get("units.detail.airPhysics.elevation"), fmt(bp.getPhysics().getElevation())));
            if (bp.getAir().getEngageDistance() != null)
                table.getChildren().add(statRow(i18n.get("units.detail.airPhysics.engageDistance"), fmt(bp.getAir().getEngageDistance())));
            if (bp.getAir().getTurnSpeed() != null)
                table.getChildren().add(statRow(i18n.get("units.detail.airPhysics.turnSpeed"), fmt(bp.getAir().getTurnSpeed())));
            if (bp.getAir().getCombatTurnSpeed() != null)
                table.getChildren().add(statRow(i18n.get("units.detail.airPhysics.combatTurnSpeed"), fmt(bp.getAir().getCombatTurnSpeed())));
        }

        // Wreckage
        if (bp.getWreckage() != null && bp.getWreckage().getHealthMult() != null
                && bp.getDefense() != null && bp.getDefense().getHealth() != null) {
            addSec(table, i18n.get("units.detail.wreckage"));
            // Wreck health is the unit's health times the health multiplier; 1000 health at 0.9
            // gives 900.
            double wreckHp = bp.getWreckage().getHealthMult() * bp.getDefense().getHealth();
            table.getChildren().add(statRow(i18n.get("units.detail.wreckage.health"), shorten(Math.round(wreckHp))));
            if (bp.getWreckage().getMassMult() != null && bp.getEconomy() != null && bp.getEconomy().getBuildCostMass() != null) {
                // Wreck mass uses both multipliers; 100 mass with health and mass multipliers of
                // 0.9 each gives 81.
                double wreckMass = bp.getWreckage().getHealthMult() * bp.getWreckage().getMassMult() * bp.getEconomy().getBuildCostMass();
                table.getChildren().add(statRow(i18n.get("units.detail.wreckage.mass"), shorten(Math.round(wreckMass))));
            }
        }

        // Veterancy
        if (bp.getVeteran() != null && bp.getDefense() != null && bp.getDefense().getHealth() != null) {
            UnitBlueprint.Veteran vet = bp.getVeteran();
            double baseHp    = bp.getDefense().getHealth();
            double baseRegen = bp.getDefense().getRegenRate() != null ? bp.getDefense().getRegenRate() : 0;
            addSec(table, i18n.get("units.detail.veterancy"));
            // Missing kill thresholds and regen bonuses count as zero.
            int[] kills = {
                vet.getLevel1() != null ? vet.getLevel1() : 0,
                vet.getLevel2() != null ? vet.getLevel2() : 0,
                vet.getLevel3() != null ? vet.getLevel3() : 0,
                vet.getLevel4() != null ? vet.getLevel4() : 0,
                vet.getLevel5() != null ? vet.getLevel5() : 0
            };
            double[] regenBonus = {0, 0, 0, 0, 0};
            if (bp.getBuffs() != null && bp.getBuffs().getRegen() != null) {
                var r = bp.getBuffs().getRegen();
                regenBonus[0] = r.getLevel1() != null ? r.getLevel1() : 0;
                regenBonus[1] = r.getLevel2() != null ? r.getLevel2() : 0;
                regenBonus[2] = r.getLevel3() != null ? r.getLevel3() : 0;
                regenBonus[3] = r.getLevel4() != null ? r.getLevel4() : 0;
                regenBonus[4] = r.getLevel5() != null ? r.getLevel5() : 0;
            }
            for (int lv = 1; lv <= 5; lv++) {
                // Each level adds 10 percent of base health; 1000 health at level 3 gives
                // round(1000 × 1.3) = 1300.
                double hp    = Math.round(baseHp * (1.0 + lv * 0.10));
                double regen = baseRegen + regenBonus[lv - 1];
                String val = i18n.get("units.detail.veterancy.kills",
                    kills[lv - 1], shorten(hp), fmt(regen));
                table.getChildren().add(statRow(i18n.get("units.detail.veterancy.level", lv), val));
            }
        }

        // Weapons
        if (bp.getWeapon() != null && !bp.getWeapon().isEmpty()) {
            addSec(table, i18n.get("units.detail.weapons"));
            // Counts only weapons with a display name, so metric keys such as "w0.dps" line up by
            // shown weapon position across cards.
            int wIdx = 0;
            for (UnitBlueprint.Weapon w : bp.getWeapon()) {
                // Weapons without a display name are skipped entirely and do not advance wIdx.
                if (w.getDisplayName() == null) continue;
                String wLabel = w.getDisplayName();
                if (w.getWeaponNumber() != null && w.getWeaponNumber() > 0)
                    wLabel += " ×" + w.getWeaponNumber();
                Label wn = new Label(wLabel);
                wn.getStyleClass().add("detail-weapon-name");
                wn.setPadding(new Insets(4, 8, 0, 8));
                makeCopyable(wn, wLabel);
                table.getChildren().add(wn);
                if (w.getWeaponCategory() != null || w.getDamageType() != null) {
                    String cat = (w.getWeaponCategory() != null ? localizeWeaponCategory(w.getWeaponCategory()) : "")
                            + (w.getDamageType() != null ? " (" + localizeDamageType(w.getDamageType()) + ")" : "");
                    // Trimmed because the category part is empty when only a damage type is
                    // present, which would leave a leading space.
                    Label catLbl = new Label(cat.trim());
                    catLbl.getStyleClass().add("detail-weapon-category");
                    catLbl.setPadding(new Insets(0, 8, 2, 8));
                    catLbl.setWrapText(true);
                    makeCopyable(catLbl, cat.trim());
                    table.getChildren().add(catLbl);
                }
                if (w.getDamage() != null) {
                    table.getChildren().add(statRowCmp(i18n.get("units.detail.weapons.damage"),
                        fmt(w.getDamage()) + " dmg", "w" + wIdx + ".dmg", w.getDamage(), true));
                    // DPS may be null for single-fire, nuke or zero-rate weapons, and then no DPS
                    // row is shown.
                    Double dps = computeDps(unit.getId(), w);
                    if (dps != null)
                        table.getChildren().add(statRowCmp(i18n.get("units.detail.weapons.dps"),
                            fmt(dps) + " dps", "w" + wIdx + ".dps", dps, true));
                }
                if (w.getBeamLifetime() != null && w.getBeamLifetime() > 0)
                    table.getChildren().add(statRow(i18n.get("units.detail.weapons.beamCycle"), beamCycleDescription(w)));
                if (Boolean.TRUE.equals(w.getRackFireTogether()))
                    table.getChildren().add(statRow(i18n.get("units.detail.weapons.rackFireTogether"), "true"));
                String cycleDescription = weaponCycleDescription(unit.getId(), w);
                if (cycleDescription != null) {
                    String cycleLabel = i18n.get("units.detail.weapons.fireCycle");
                    // Manually fired weapons get a marker after the cycle label.
                    if (Boolean.TRUE.equals(w.getManualFire()))
                        cycleLabel += " ⦿";
                    table.getChildren().add(statRow(cycleLabel, cycleDescription));
                }
                if (w.getMaxRadius() != null) {
                    // A missing minimum range shows as 0; the compare value is the maximum range
                    // alone.
                    String range = (w.getMinRadius() != null ? fmt(w.getMinRadius()) : "0") + " - " + shorten(w.getMaxRadius());
                    table.getChildren().add(statRowCmp(i18n.get("units.detail.weapons.range"), range, "w" + wIdx + ".range", w.getMaxRadius(), true));
                }
                if (w.getDamageRadius() != null)
                    table.getChildren().add(statRowCmp(i18n.get("units.detail.weapons.damageRadius"),
                        fmt(w.getDamageRadius()), "w" + wIdx + ".damageRadius", w.getDamageRadius(), true));
                if (w.getMuzzleVelocity() != null)
                    table.getChildren().add(statRow(i18n.get("units.detail.weapons.muzzleVelocity"), fmt(w.getMuzzleVelocity())));
                if (w.getProjectileLifetime() != null)
                    table.getChildren().add(statRow(i18n.get("units.detail.weapons.lifetime"), fmt(w.getProjectileLifetime())));
                // Nuke rings
                if (w.getNukeInnerRingRadius() != null && w.getNukeOuterRingRadius() != null)
                    table.getChildren().add(statRow(i18n.get("units.detail.weapons.ringRadius"),
                        fmt(w.getNukeInnerRingRadius()) + " | " + fmt(w.getNukeOuterRingRadius())));
                if (w.getNukeInnerRingDamage() != null && w.getNukeOuterRingDamage() != null)
                    table.getChildren().add(statRow(i18n.get("units.detail.weapons.ringDamage"),
                        shorten(w.getNukeInnerRingDamage()) + " | " + shorten(w.getNukeOuterRingDamage())));
                // Turret
                if (w.getTurretPitchRange() != null)
                    table.getChildren().add(statRow(i18n.get("units.detail.weapons.turretPitch"),
                        fmt(w.getTurretPitch()) + "~" + fmt(w.getTurretPitchRange()) + "° @ " + fmt(w.getTurretPitchSpeed()) + "°/s"));
                if (w.getTurretYawRange() != null)
                    table.getChildren().add(statRow(i18n.get("units.detail.weapons.turretYaw"),
                        fmt(w.getTurretYaw()) + "~" + fmt(w.getTurretYawRange()) + "° @ " + fmt(w.getTurretYawSpeed()) + "°/s"));
                // Firing accuracy
                if (w.getFiringTolerance() != null)
                    table.getChildren().add(statRow(i18n.get("units.detail.weapons.firingTolerance"), fmt(w.getFiringTolerance())));
                if (w.getFiringRandomness() != null)
                    table.getChildren().add(statRow(i18n.get("units.detail.weapons.firingRandomness"), fmt(w.getFiringRandomness())));
                // The index advances only for weapons that were displayed, which keeps the metric
                // keys aligned.
                wIdx++;
            }
        }

        addEnhancements(table, bp);

        card.getChildren().add(table);
        return card;
    }

    /**
     * Lists each enhancement with its costs and any changed stats, skipping null entries and those
     * flagged to remove enhancements, ordered by slot name.
     */
    private void addEnhancements(VBox table, UnitBlueprint bp) {
        if (bp.getEnhancements() == null || bp.getEnhancements().isEmpty()) return;
        List<UnitBlueprint.Enhancement> upgrades = bp.getEnhancements().values().stream()
            .filter(enhancement -> enhancement != null && !Boolean.TRUE.equals(enhancement.getRemoveEnhancements()))
            .sorted(Comparator.comparing(enhancement -> enhancement.getSlot() == null ? "" : enhancement.getSlot()))
            .toList();
        if (upgrades.isEmpty()) return;

        addSec(table, i18n.get("units.detail.enhancements"));
        for (UnitBlueprint.Enhancement enhancement : upgrades) {
            if (enhancement.getName() != null)
                table.getChildren().add(statRow(i18n.get("units.detail.enhancements.name"), enhancement.getName()));
            if (enhancement.getSlot() != null)
                table.getChildren().add(statRow(i18n.get("units.detail.enhancements.slot"), enhancement.getSlot()));
            if (enhancement.getBuildCostMass() != null)
                table.getChildren().add(statRow(i18n.get("units.detail.enhancements.mass"), shorten(enhancement.getBuildCostMass())));
            if (enhancement.getBuildCostEnergy() != null)
                table.getChildren().add(statRow(i18n.get("units.detail.enhancements.energy"), shorten(enhancement.getBuildCostEnergy())));
            if (enhancement.getBuildTime() != null)
                table.getChildren().add(statRow(i18n.get("units.detail.enhancements.time"), shorten(enhancement.getBuildTime())));

            addEnhancementStat(table, enhancement.getNewMaxRadius(), "units.detail.enhancements.newMaxRadius", this::fmt);
            addEnhancementStat(table, enhancement.getNewRateOfFire(), "units.detail.enhancements.newRateOfFire", this::fmt);
            addEnhancementStat(table, enhancement.getMaintenanceConsumptionPerSecondEnergy(), "units.detail.enhancements.energyDrain", this::shorten);
            addEnhancementStat(table, enhancement.getProductionPerSecondMass(), "units.detail.enhancements.massYield", this::shorten);
            addEnhancementStat(table, enhancement.getProductionPerSecondEnergy(), "units.detail.enhancements.energyYield", this::shorten);
            addEnhancementStat(table, enhancement.getNewHealth(), "units.detail.enhancements.newHealth", this::shorten);
            addEnhancementStat(table, enhancement.getNewRegenRate(), "units.detail.enhancements.newRegenRate", value -> fmt(value) + " hp/s");
            addEnhancementStat(table, enhancement.getNewOmniRadius(), "units.detail.enhancements.newOmniRadius", this::fmt);
            addEnhancementStat(table, enhancement.getAdditionalDamage(), "units.detail.enhancements.additionalDamage", this::fmt);
            addEnhancementStat(table, enhancement.getNewDamageRadius(), "units.detail.enhancements.newDamageRadius", this::fmt);
            addEnhancementStat(table, enhancement.getNewBuildRate(), "units.detail.enhancements.newBuildRate", this::fmt);
            addEnhancementStat(table, enhancement.getShieldMaxHealth(), "units.detail.enhancements.shieldHealth", this::shorten);
            addEnhancementStat(table, enhancement.getShieldRegenRate(), "units.detail.enhancements.shieldRegen", value -> fmt(value) + " hp/s");
            addEnhancementStat(table, enhancement.getShieldSize(), "units.detail.enhancements.shieldSize", this::fmt);
            // Recharge is shown only when both parts exist, as their sum, matching the base shield
            // row.
            if (enhancement.getShieldRechargeTime() != null && enhancement.getShieldRegenStartTime() != null) {
                double recharge = valueOrZero(enhancement.getShieldRechargeTime()) + valueOrZero(enhancement.getShieldRegenStartTime());
                addEnhancementStat(table, recharge, "units.detail.enhancements.shieldRecharge", this::fmt);
            }
        }
    }

    /**
     * Adds a labelled row only for a non-null value, formatted by the given function, so absent
     * stats leave no gap.
     */
    private void addEnhancementStat(VBox table, Double value, String labelKey, java.util.function.Function<Double, String> formatter) {
        if (value != null)
            table.getChildren().add(statRow(i18n.get(labelKey), formatter.apply(value)));
    }

	/**
	 * Truncates to whole seconds and prints minutes and two-digit seconds; 125.7 gives 2:05.
	 */
	private String timeFormat(double sec) {
		int s = (int) sec;
		int min = s / 60;
		int seconds = s % 60;
		return min + ":" + String.format("%02d", seconds);
	}

	/**
	 * Builds a small icon-over-value cell whose value label is child index 1, which the compare
	 * variants depend on.
	 */
	private VBox statCell(String icon, String value, String tip) {
        VBox c = new VBox(2);
        c.setAlignment(Pos.CENTER);
        c.setPrefWidth(52);
        Label ic = new Label(icon); ic.getStyleClass().add("stat-icon");
        Label vl = new Label(value); vl.getStyleClass().add("stat-value");
        makeCopyable(vl, value);
        c.getChildren().addAll(ic, vl);
        Tooltip.install(c, new Tooltip(tip));
        return c;
    }

    /** Same as statCell but uses a UI-spritesheet icon instead of a text/emoji glyph. */
    private VBox statCellIcon(String uiIconKey, String fallbackGlyph, String value, String tip) {
        VBox c = new VBox(2);
        c.setAlignment(Pos.CENTER);
        c.setPrefWidth(52);
        Node ic = buildUiIcon(uiIconKey, fallbackGlyph);
        Label vl = new Label(value); vl.getStyleClass().add("stat-value");
        makeCopyable(vl, value);
        c.getChildren().addAll(ic, vl);
        Tooltip.install(c, new Tooltip(tip));
        return c;
    }

    /**
     * Builds an icon cell and, when a value and key are given, registers its value label for
     * best/worst colouring.
     */
    private VBox statCellIconCmp(String uiIconKey, String fallbackGlyph, String value, String tip,
                                  String metricKey, Double numericValue, boolean higherIsBetter) {
        VBox c = statCellIcon(uiIconKey, fallbackGlyph, value, tip);
        if (numericValue != null && metricKey != null) {
            // Index 1 is the value label, because statCellIcon adds the icon first and the value
            // second.
            Label vl = (Label) c.getChildren().get(1);
            compCells.add(new CompCell(metricKey, numericValue, higherIsBetter, vl));
        }
        return c;
    }

    /**
     * Uses the UI-sprite icon at its native viewport size when one exists for the key, and the
     * text glyph otherwise.
     */
    private Node buildUiIcon(String uiIconKey, String fallbackGlyph) {
        if (spritesheetService.isLoaded() && spritesheetService.getUiSprite() != null) {
            Rectangle2D vp = spritesheetService.getUiViewport(uiIconKey);
            if (vp != null) {
                ImageView iv = new ImageView(spritesheetService.getUiSprite());
                iv.setViewport(vp);
                iv.setFitWidth(vp.getWidth());
                iv.setFitHeight(vp.getHeight());
                iv.getStyleClass().add("stat-icon-img");
                return iv;
            }
        }
        Label lbl = new Label(fallbackGlyph);
        lbl.getStyleClass().add("stat-icon");
        return lbl;
    }

    private VBox statCellCmp(String icon, String value, String tip,
                              String metricKey, Double numericValue, boolean higherIsBetter) {
        VBox c = statCell(icon, value, tip);
        if (numericValue != null && metricKey != null) {
            Label vl = (Label) c.getChildren().get(1);
            compCells.add(new CompCell(metricKey, numericValue, higherIsBetter, vl));
        }
        return c;
    }

    /**
     * Builds a label-value row where each label and the whole row copy their own text;
     * right-clicking a label shows only that label's menu because its handler consumes the event.
     */
    private HBox statRow(String label, String value) {
        HBox row = new HBox();
        row.setPadding(new Insets(1, 8, 1, 8));
        row.setAlignment(Pos.CENTER_LEFT);
        Label lbl = new Label(label);
        lbl.getStyleClass().add("detail-label");
        lbl.setMinWidth(130);
        Label val = new Label(value);
        val.getStyleClass().add("detail-value");
        val.setWrapText(true);
        makeCopyable(lbl, label);
        makeCopyable(val, value);
        // The row copies "label: value", with a null label treated as empty.
        makeCopyable(row, (label == null ? "" : label.trim()) + ": " + value);
        row.getChildren().addAll(lbl, val);
        return row;
    }

    // ── Compare-aware row: tracks numeric values for colour highlighting ───────

    private void applyComparisonColors() {
        // Group cells by metricKey
        Map<String, List<CompCell>> byMetric = new LinkedHashMap<>();
        for (CompCell c : compCells)
            byMetric.computeIfAbsent(c.metricKey, k -> new ArrayList<>()).add(c);

        for (List<CompCell> cells : byMetric.values()) {
            // A metric found on only one card has nothing to compare against.
            if (cells.size() < 2) continue;
            double min = cells.stream().mapToDouble(c -> c.value).min().orElse(0);
            double max = cells.stream().mapToDouble(c -> c.value).max().orElse(0);
            // Identical values on every card get no colouring.
            if (max == min) continue;
            // The direction comes from the first cell; every cell of one metric key is registered
            // with the same direction by the card builder.
            boolean higherIsBetter = cells.get(0).higherIsBetter;
            double best  = higherIsBetter ? max : min;
            double worst = higherIsBetter ? min : max;
            for (CompCell cell : cells) {
                // Old classes are removed first so a cell never carries two ratings.
                cell.label.getStyleClass().removeAll("cmp-best", "cmp-mid", "cmp-worst");
                // Ties share a rating, so two cards with the top value are both marked best.
                if (cell.value == best)  cell.label.getStyleClass().add("cmp-best");
                else if (cell.value == worst) cell.label.getStyleClass().add("cmp-worst");
                else cell.label.getStyleClass().add("cmp-mid");
            }
        }
    }

    /**
     * Links one displayed value label to its metric key, numeric value and direction, so colouring
     * can compare values without parsing the label text.
     */
    private static final class CompCell {
        final String  metricKey;
        final double  value;
        final boolean higherIsBetter;
        final Label   label;
        CompCell(String metricKey, double value, boolean higherIsBetter, Label label) {
            this.metricKey      = metricKey;
            this.value          = value;
            this.higherIsBetter = higherIsBetter;
            this.label          = label;
        }
    }

    /**
     * Builds a normal stat row and registers its value label, child index 1, for comparison when a
     * value and key are given.
     */
    private HBox statRowCmp(String label, String value, String metricKey,
                             Double numericValue, boolean higherIsBetter) {
        HBox row = statRow(label, value);
        if (numericValue != null && metricKey != null) {
            Label val = (Label) row.getChildren().get(1);
            compCells.add(new CompCell(metricKey, numericValue, higherIsBetter, val));
        }
        return row;
    }

    /**
     * Adds a full-width section header label to the card table; its title is copyable like every
     * other label.
     */
    private void addSec(VBox table, String title) {
        Label s = new Label(title);
        s.getStyleClass().add("detail-section-header");
        s.setMaxWidth(Double.MAX_VALUE);
        s.setPadding(new Insets(6, 8, 2, 8));
        makeCopyable(s, title);
        table.getChildren().add(s);
    }

    /** Attaches a right-click "Copy" context menu to {@code node}. */
    private void makeCopyable(Node node, String text) {
        // Null nodes or text are ignored, so callers can pass optional values directly.
        if (node == null || text == null) return;
        MenuItem copyItem = new MenuItem(i18n.get("units.copy"));
        copyItem.setOnAction(e -> copyToClipboard(text));
        ContextMenu menu = new ContextMenu(copyItem);
        // The event is consumed so an enclosing copyable row does not show its own menu as well.
        node.setOnContextMenuRequested(e -> {
            menu.show(node, e.getScreenX(), e.getScreenY());
            e.consume();
        });
        if (node instanceof Label label) {
            label.getStyleClass().add("copyable");
            Tooltip.install(label, new Tooltip(i18n.get("units.copy.hint")));
        }
    }

    /**
     * Puts plain text on the system clipboard, replacing its previous content.
     */
    private void copyToClipboard(String text) {
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);
    }

    private String localizeWeaponCategory(String category) {
        if (category == null || category.isBlank()) return "";
        // Spaces are removed to form the resource key; both the key and the raw category go to
        // getOrDefault, and blank input returns an empty string.
        String key = "units.weaponCategory." + category.replace(" ", "");
        return i18n.getOrDefault(category, key);
    }

    private String localizeDamageType(String damageType) {
        if (damageType == null || damageType.isBlank()) return "";
        String key = "units.damageType." + damageType;
        return i18n.getOrDefault(damageType, key);
    }

    /**
     * Computes damage per second as shots × damage per projectile × multiplier / cycle; 50 damage
     * at rate 2 with one shot gives 50 / 0.5 = 100.
     */
    private Double computeDps(String unitId, UnitBlueprint.Weapon w) {
        if (w == null || w.getDamage() == null || w.getRateOfFire() == null || w.getRateOfFire() <= 0) return null;
        // Single-fire and nuke weapons get no DPS figure.
        if (Boolean.TRUE.equals(w.getForceSingleFire()) || Boolean.TRUE.equals(w.getNukeWeapon())) return null;
        double pulses = positiveOrOne(w.getDotPulses());
        double projectilesPerOnFire = positiveOrOne(w.getProjectilesPerOnFire());
        double initialDamage = valueOrZero(w.getInitialDamage());
        double cycle = firingCycleSeconds(w);
        if (cycle <= 0) return null;
        int shots = firingShots(w);
        Integer projectileShots = projectileShotCount(w.getProjectileId());
        // A projectile listed in PROJECTILE_SHOTS overrides the shot count taken from the weapon's
        // muzzles.
        if (projectileShots != null) shots = projectileShots;
        double damagePerProjectile = w.getDamage() * pulses + initialDamage;
        // Beams: one tick per (BeamCollisionDelay + 0.1) s of lifetime, plus one final tick
        if (w.getBeamLifetime() != null) {
            double collisionDelay = valueOrZero(w.getBeamCollisionDelay());
            // Beam damage counts ticks over the lifetime; a 2 s beam with 0.4 s collision delay
            // gives floor(2 / 0.5) + 1 = 5 ticks, and the larger of beam and projectile damage is
            // used.
            double beamDamage = (Math.floor(w.getBeamLifetime() / (collisionDelay + 0.1)) + 1) * w.getDamage();
            damagePerProjectile = Math.max(beamDamage, damagePerProjectile);
        }
        // Only units in SPECIAL_PROJECTILE_UNITS multiply by projectiles per fire; all others use
        // 1.
        double multiplier = SPECIAL_PROJECTILE_UNITS.contains(unitId) ? projectilesPerOnFire : 1.0;
        return shots * damagePerProjectile * multiplier / cycle;
    }

    /**
     * Counts projectiles per firing cycle: the salvo size when a salvo delay is set, else muzzles
     * of the first rack, times the rack count when racks fire together; 2 racks of 2 muzzles
     * firing together give 4.
     */
    private int firingShots(UnitBlueprint.Weapon w) {
        double salvoDelay = valueOrZero(w.getMuzzleSalvoDelay());
        // A missing or non-positive salvo size counts as one shot.
        if (salvoDelay > 0) return Math.max(1, (int) Math.round(positiveOrOne(w.getMuzzleSalvoSize())));
        if (w.getRackBones() != null && !w.getRackBones().isEmpty()) {
            UnitBlueprint.RackBone firstRack = w.getRackBones().get(0);
            int muzzleCount = firstRack.getMuzzleBones() != null && !firstRack.getMuzzleBones().isEmpty()
                ? firstRack.getMuzzleBones().size() : 1;
            if (Boolean.TRUE.equals(w.getRackFireTogether()))
                return Math.max(1, w.getRackBones().size() * muzzleCount);
            return Math.max(1, muzzleCount);
        }
        return 1;
    }

    /**
     * Takes the longer of the rate cycle and the rack cycle; with salvo size 3, salvo delay 0.2,
     * charge 1 and reload 0.5 the rack cycle is 1.9 s, which beats a 0.5 s rate cycle.
     */
    private double firingCycleSeconds(UnitBlueprint.Weapon w) {
        double rate = w.getRateOfFire() == null ? 0 : w.getRateOfFire();
        if (rate <= 0) return 0;
        // The rate cycle is rounded down to a 0.1 s step with a 0.1 s floor; rate 3 gives 0.1 ×
        // floor(3.33) = 0.3 s and rate 0.5 gives 2.0 s.
        double rateCycle = Math.max(0.1, 0.1 * Math.floor(10.0 / rate));
        double salvoSize    = positiveOrOne(w.getMuzzleSalvoSize());
        double salvoDelay   = valueOrZero(w.getMuzzleSalvoDelay());
        double rackCycle = valueOrZero(w.getRackSalvoChargeTime())
                + valueOrZero(w.getRackSalvoReloadTime())
                + salvoDelay * (salvoSize - 1);
        return Math.max(rateCycle, rackCycle);
    }

    /**
     * Describes damage over time and the salvo cycle as localized text joined by "; ", or returns
     * null when the weapon has neither.
     */
    private String weaponCycleDescription(String unitId, UnitBlueprint.Weapon w) {
        if (w == null || w.getDamage() == null) return null;
        double pulses = positiveOrOne(w.getDotPulses());
        double projectiles = positiveOrOne(w.getProjectilesPerOnFire());
        double oneTargetCycle   = w.getDamage() * projectiles * pulses + valueOrZero(w.getInitialDamage());
        // Damage over time counts only with more than one pulse and a positive DOT time; the DOT
        // time is shown divided by ten.
        boolean hasDot = pulses > 1 && w.getDotTime() != null && w.getDotTime() > 0;
        int shots = firingShots(w);
        Integer projectileShots = projectileShotCount(w.getProjectileId());
        if (projectileShots != null) shots = projectileShots;
        double cycle = firingCycleSeconds(w);
        double multiplier = SPECIAL_PROJECTILE_UNITS.contains(unitId) ? projectiles : 1.0;
        // A fire cycle is shown for manual-fire weapons or those with a salvo size, unless forced
        // to single fire.
        boolean hasFireCycle = (Boolean.TRUE.equals(w.getManualFire()) || w.getMuzzleSalvoSize() != null)
                && !Boolean.TRUE.equals(w.getForceSingleFire());
        if (!hasDot && !hasFireCycle) return null;

        StringBuilder result = new StringBuilder();
        if (hasDot)
            result.append(i18n.get("units.detail.weapons.dotCycle",
                    (int) Math.round(pulses), fmt(w.getDamage()), fmt(w.getDotTime() / 10.0), shorten(oneTargetCycle)));
        if (hasFireCycle) {
            if (result.length() > 0) result.append("; ");
            result.append(i18n.get("units.detail.weapons.salvoCycle",
                    shots, fmt(cycle), shorten(shots * oneTargetCycle * multiplier)));
        }
        return result.toString();
    }

    /**
     * Describes a beam in one of three forms chosen in order: ticks when the collision delay
     * exceeds 0.1, a fixed form for a lifetime of exactly 1, a pulse form when DOT data exists,
     * else plain damage.
     */
    private String beamCycleDescription(UnitBlueprint.Weapon w) {
        if (w == null || w.getDamage() == null || w.getBeamLifetime() == null) return "";
        double beamLifetime = w.getBeamLifetime();
        double collisionDelay = valueOrZero(w.getBeamCollisionDelay());
        if (collisionDelay > 0.1) {
            // A 2 s beam with 0.4 s delay gives round(2 / 0.5) = 4 ticks, at least 1.
            int ticks = Math.max(1, (int) Math.round(beamLifetime / (0.1 + collisionDelay)));
            return i18n.get("units.detail.weapons.beamTicks",
                    ticks, fmt(collisionDelay), fmt(w.getDamage()), shorten(ticks * w.getDamage()));
        }
        if (beamLifetime == 1) {
            return i18n.get("units.detail.weapons.beamStandard", fmt(w.getDamage()), shorten(9 * w.getDamage()));
        }
        if (w.getDotPulses() != null && w.getDotPulses() > 0 && w.getDotTime() != null) {
            double pulses = w.getDotPulses();
            return i18n.get("units.detail.weapons.beamDot",
                    (int) Math.round(pulses), fmt(w.getDamage()), fmt(w.getDotTime() / 10.0),
                    shorten(w.getDamage() * pulses), fmt(w.getDotTime() / 10.0 * pulses - 0.1));
        }
        return fmt(w.getDamage()) + " dmg";
    }

    /**
     * Null, zero and negative values count as 1, so they never zero out a product or divide by
     * zero.
     */
    private double positiveOrOne(Double value) {
        return value != null && value > 0 ? value : 1;
    }

    private double valueOrZero(Double value) {
        return value == null ? 0 : value;
    }

    /**
     * Returns a fixed shot count for listed projectile paths, or null for any other path or a null
     * id.
     */
    private Integer projectileShotCount(String projectileId) {
        return projectileId == null ? null : PROJECTILE_SHOTS.get(projectileId);
    }

    /**
     * Abbreviates large numbers with k, M or G; 1500 becomes "1.5k", 2,000,000 becomes "2M", and
     * 999 or less goes through fmt unchanged.
     */
    private String shorten(double v) {
        if (v > 999_999_999)
            return stripTrailingZero(v / 1_000_000_000) + "G";
        if (v > 999_999)
            return stripTrailingZero(v / 1_000_000) + "M";
        if (v > 999)
            return stripTrailingZero(v / 1_000) + "k";
        return fmt(v);
    }

    /**
     * Whole numbers print without ".0"; other values use Double.toString, which may show several
     * decimals.
     */
    private String stripTrailingZero(double v) {
        if (v == Math.floor(v)) {
            return String.valueOf((long) v);
        }
        return String.valueOf(v);
    }

    /**
     * Prints whole numbers without decimals and others with one decimal in the default locale, so
     * 2.34 becomes "2.3" and 12.0 becomes "12".
     */
    private String fmt(double v) {
        if (v == Math.floor(v)) return String.valueOf((long) v);
        return String.format("%.1f", v);
    }

}
