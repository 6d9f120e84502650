/*
 * Reads a stylesheet in load, pulls three sets of sprite rectangles out of it with regexes, and
 * loads the matching sprite images from disk so callers can crop icons by name. Each rectangle is
 * the region of a sheet that one CSS class shows, keyed by the class name after ".icon-". Until
 * load runs, the maps are empty and the images null. The strategic lookup adds name fallbacks, and
 * one extra icon is built from another icon's pixels once the strategic sheet is loaded.
 */
package com.alnofen.client.units;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Parses CSS class definitions from the spooky-db main.css to extract
 * sprite-sheet viewport rectangles, and provides access to the unit, strategic,
 * and UI sprites.
 *
 * <p>background-position values are negated to get the viewport's top-left
 * corner within the sprite.
 */
@Slf4j
@Service
public class SpritesheetService {

    /**
     * Unit class names are 3 to 8 uppercase letters or digits. The position may carry px or not,
     * while width and height must have px. Other properties may sit between background-image and
     * background-position, because [^}]+ skips ahead only within the same rule.
     */
    private static final Pattern UNIT_PATTERN = Pattern.compile(
            "\\.icon-([A-Z0-9]{3,8})\\{background-image[^}]+background-position:(-?\\d+)(?:px)? (-?\\d+)(?:px)?;width:(\\d+)px;height:(\\d+)px");

    /**
     * Matches letters, then "_icon_", then anything up to the opening brace. That tail can include
     * whitespace, which parseViewports trims.
     */
    private static final Pattern STRATEGIC_PATTERN = Pattern.compile(
            "\\.icon-([A-Za-z]+_icon_[^{]+)\\{background-image[^}]+background-position:(-?\\d+)(?:px)? (-?\\d+)(?:px)?;width:(\\d+)px;height:(\\d+)px");

    /**
     * Counts only rules whose background-image points straight at a file ending in .ui.png, with
     * background-position right after it, so UI entries stay apart from the other sheets.
     */
    private static final Pattern UI_PATTERN = Pattern.compile(
            "\\.icon-([A-Za-z0-9]+)\\{background-image:url\\(\\.\\./img/[^)]+\\.ui\\.png\\);background-position:(-?\\d+)(?:px)? (-?\\d+)(?:px)?;width:(\\d+)px;height:(\\d+)px");

    /**
     * These are empty immutable maps until load succeeds, so lookups before then return null
     * rather than throwing.
     */
    private Map<String, Rectangle2D> unitViewports = Collections.emptyMap();
    private Map<String, Rectangle2D> strategicViewports = Collections.emptyMap();
    private Map<String, Rectangle2D> uiViewports = Collections.emptyMap();
    private Image unitsSprite;
    private Image strategicSprite;
    private Image uiSprite;
    /**
     * Built by createCybranT1DirectfireIcon. It stays null if the strategic sheet or its source
     * viewport is absent.
     */
    private Image cybranT1DirectfireIcon;

    public void load(Path cssFile, Path unitsSpriteFile, Path strategicSpriteFile, Path uiSpriteFile) {
        // Without the CSS nothing is loaded at all, sprites included, and any earlier state is
        // kept.
        if (cssFile == null || !Files.exists(cssFile)) {
            log.warn("[SpritesheetService] CSS file not found: {}", cssFile);
            return;
        }
        try {
            String css = Files.readString(cssFile);
            this.unitViewports = parseViewports(css, UNIT_PATTERN);
            this.strategicViewports = parseViewports(css, STRATEGIC_PATTERN);
            this.uiViewports = parseViewports(css, UI_PATTERN);
            log.info("[SpritesheetService] Parsed {} unit, {} strategic, {} UI viewports",
                    unitViewports.size(), strategicViewports.size(), uiViewports.size());
        } catch (Exception e) {
            // A parse failure is only logged. Maps assigned before the failure keep their new
            // values, and the sprite images below still load.
            log.error("[SpritesheetService] Failed to parse CSS", e);
        }

        if (unitsSpriteFile != null && Files.exists(unitsSpriteFile)) {
            this.unitsSprite = new Image(unitsSpriteFile.toUri().toString());
        }
        if (strategicSpriteFile != null && Files.exists(strategicSpriteFile)) {
            this.strategicSprite = new Image(strategicSpriteFile.toUri().toString());
            // This must follow the viewport parsing above, because the icon is cut using the T2
            // rectangle from strategicViewports.
            this.cybranT1DirectfireIcon = createCybranT1DirectfireIcon();
        }
        if (uiSpriteFile != null && Files.exists(uiSpriteFile)) {
            this.uiSprite = new Image(uiSpriteFile.toUri().toString());
            log.info("[SpritesheetService] Loaded UI sprite: {}", uiSpriteFile.getFileName());
        }
    }

    public Rectangle2D getUnitViewport(String unitId) {
        return unitViewports.get(unitId);
    }

    public Rectangle2D getStrategicViewport(String cssIconName) {
        Rectangle2D viewport = strategicViewports.get(cssIconName);
        // A null name returns here, before the switch below, which would throw on null.
        if (viewport != null || cssIconName == null) {
            return viewport;
        }
        // Fall back to a related icon for names missing from the sprite sheet
        String canonicalName = switch (cssIconName) {
            // For example, "UEF_icon_subcommander" is looked up again as
            // "UEF_icon_subcommander_generic".
            case "UEF_icon_subcommander",
                    "Cybran_icon_subcommander",
                    "Aeon_icon_subcommander",
                    "Seraphim_icon_subcommander" -> cssIconName + "_generic";
            // Drops the "_storage" part, so "Aeon_icon_structure_energy_storage" falls back to
            // "Aeon_icon_structure_energy".
            case "UEF_icon_structure_energy_storage",
                    "Cybran_icon_structure_energy_storage",
                    "Aeon_icon_structure_energy_storage",
                    "Seraphim_icon_structure_energy_storage" -> cssIconName.replace("_storage", "");
            case "Cybran_icon_structure3_shield" -> "Cybran_icon_structure2_shield";
            default -> null;
        };
        // There is only one level of fallback: a missing canonical name yields null.
        return canonicalName == null ? null : strategicViewports.get(canonicalName);
    }

    public Image getStrategicIconImage(String cssIconName) {
        // Only this one name has a prebuilt image; other names get null.
        if ("Cybran_icon_land1_directfire".equals(cssIconName)) {
            return cybranT1DirectfireIcon;
        }
        return null;
    }

    public Rectangle2D getUiViewport(String name) {
        return uiViewports.get(name);
    }

    public Image getUnitsSprite() {
        return unitsSprite;
    }

    public Image getStrategicSprite() {
        return strategicSprite;
    }

    public Image getUiSprite() {
        return uiSprite;
    }

    public boolean isLoaded() {
        // Readiness is judged by the units sheet and unit viewports alone, so strategic and UI
        // data may still be missing.
        return unitsSprite != null && !unitViewports.isEmpty();
    }

    /**
     * Each match becomes a rectangle whose origin is the negated background-position. For example,
     * position -64px -32px with width 32px and height 48px gives Rectangle2D(64, 32, 32, 48). A
     * name that matches twice keeps the later rectangle.
     */
    private Map<String, Rectangle2D> parseViewports(String css, Pattern pattern) {
        Map<String, Rectangle2D> map = new HashMap<>();
        Matcher m = pattern.matcher(css);
        while (m.find()) {
            String name = m.group(1).trim();
            double x = -Double.parseDouble(m.group(2));
            double y = -Double.parseDouble(m.group(3));
            double w = Double.parseDouble(m.group(4));
            double h = Double.parseDouble(m.group(5));
            map.put(name, new Rectangle2D(x, y, w, h));
        }
        return map;
    }

    /**
     * Builds a T1 Cybran direct-fire icon from the T2 one by blanking the
     * outer tech-bar columns.
     */
    private Image createCybranT1DirectfireIcon() {
        Rectangle2D t2Viewport = strategicViewports.get("Cybran_icon_land2_directfire");
        if (strategicSprite == null || t2Viewport == null) {
            return null;
        }

        // The cast truncates any fractional size. The loop below reads the sheet at the viewport
        // offset, so it copies the T2 icon pixel for pixel.
        int width = (int) t2Viewport.getWidth();
        int height = (int) t2Viewport.getHeight();
        WritableImage icon = new WritableImage(width, height);
        PixelReader reader = strategicSprite.getPixelReader();
        // getPixelReader can return null when the image's pixels cannot be read, and in that case
        // no icon is made.
        if (reader == null) {
            return null;
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                icon.getPixelWriter().setColor(x, y, reader.getColor(
                        (int) t2Viewport.getMinX() + x,
                        (int) t2Viewport.getMinY() + y));
            }
        }

        // The top-left pixel serves as the background colour and the pixel at (7, 14) as the bar
        // colour. In rows 14 and 15, columns 7 and 9 are cleared to the background and column 8
        // gets the bar colour. These writes need an icon at least 10 pixels wide and 16 tall.
        Color background = reader.getColor((int) t2Viewport.getMinX(), (int) t2Viewport.getMinY());
        Color techBar = reader.getColor((int) t2Viewport.getMinX() + 7, (int) t2Viewport.getMinY() + 14);
        for (int y = 14; y <= 15; y++) {
            icon.getPixelWriter().setColor(7, y, background);
            icon.getPixelWriter().setColor(9, y, background);
            icon.getPixelWriter().setColor(8, y, techBar);
        }
        return icon;
    }
}
