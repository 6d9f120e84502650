/*
 * Assigns co-op missions to the categories used by the map browser and renders those categories in
 * list cells. A mission whose name contains "event" is handled specially. categoryOf reports it as
 * EVENT, and matches lists it under EVENT whatever its stored category is. Under its stored
 * category it is still listed, except when that category is CUSTOM. categoryCell pairs a display
 * text with a graphic built from CSS-styled icon regions.
 */
package com.alnofen.client.coop;

import com.alnofen.client.domain.CoopMissionBean;
import com.alnofen.client.fx.StringListCell;

import java.util.List;
import java.util.Locale;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;

final class CoopMissionCategories {
    /**
     * Display order for the category picker: the three single-faction campaigns first, then FA,
     * with EVENT and CUSTOM last.
     */
    static final List<CoopCategory> ORDER = List.of(
            CoopCategory.AEON,
            CoopCategory.CYBRAN,
            CoopCategory.UEF,
            CoopCategory.FA,
            CoopCategory.EVENT,
            CoopCategory.CUSTOM);

    private CoopMissionCategories() {
    }

    /**
     * A case-insensitive substring test, so "Holiday EVENT Map" counts as an event; a null name
     * never does.
     */
    static boolean isEvent(CoopMissionBean mission) {
        return mission.getName() != null
                && mission.getName().toLowerCase(Locale.ROOT).contains("event");
    }

    /**
     * Event naming overrides the stored category; otherwise the stored value is returned
     * unchanged, which may be null.
     */
    static CoopCategory categoryOf(CoopMissionBean mission) {
        return isEvent(mission) ? CoopCategory.EVENT : mission.getCategory();
    }

    static boolean matches(CoopMissionBean mission, CoopCategory category) {
        if (category == null) {
            return false;
        }
        if (category == CoopCategory.EVENT) {
            return isEvent(mission);
        }
        // The stored category must equal the filter, and CUSTOM also drops event-named missions.
        // An event-named AEON mission therefore matches both AEON and EVENT, while an event-named
        // CUSTOM mission matches only EVENT.
        return mission.getCategory() == category && (category != CoopCategory.CUSTOM || !isEvent(mission));
    }

    /**
     * The first function gives the cell text and the second builds a fresh graphic each time it is
     * called.
     */
    static ListCell<CoopCategory> categoryCell() {
        return new StringListCell<>(
                category -> switch (category) {
                    // The pattern-matching switch accepts a null category and yields empty text
                    // instead of throwing.
                    case null -> "";
                    case FA -> "Forged Alliance";
                    case AEON -> "Aeon";
                    case CYBRAN -> "Cybran";
                    case UEF -> "UEF";
                    case EVENT -> "Event missions GAF";
                    case CUSTOM -> "Custom";
                },
                category -> {
                    Label label = new Label();
                    switch (category) {
                        // FA shows a 2x2 grid of the four faction icons instead of a single icon.
                        case FA -> {
                            GridPane grid = new GridPane();
                            grid.setHgap(2);
                            grid.setVgap(2);
                            Region aeonIcon = new Region();
                            aeonIcon.getStyleClass().addAll("icon", "icon16x16", "coop-faction-icon",
                                    "aeon-icon");
                            Region uefIcon = new Region();
                            uefIcon.getStyleClass().addAll("icon", "icon16x16", "coop-faction-icon", "uef-icon");
                            Region cybranIcon = new Region();
                            cybranIcon.getStyleClass().addAll("icon", "icon16x16", "coop-faction-icon",
                                    "cybran-icon");
                            Region seraphimIcon = new Region();
                            seraphimIcon.getStyleClass().addAll("icon", "icon16x16", "coop-faction-icon",
                                    "seraphim-icon");
                            grid.add(aeonIcon, 0, 0);
                            grid.add(uefIcon, 1, 0);
                            grid.add(cybranIcon, 0, 1);
                            grid.add(seraphimIcon, 1, 1);
                            grid.setAlignment(Pos.CENTER_LEFT);
                            label.setGraphic(grid);
                        }
                        case AEON, CYBRAN, UEF, CUSTOM -> {
                            Region singleIcon = new Region();
                            singleIcon.getStyleClass().add("icon");
                            switch (category) {
                                case AEON -> singleIcon.getStyleClass().add("aeon-icon");
                                case CYBRAN -> singleIcon.getStyleClass().add("cybran-icon");
                                case UEF -> singleIcon.getStyleClass().add("uef-icon");
                                // Only CUSTOM adds the 16x16 size class here; the faction icons
                                // get just "icon" plus their faction class.
                                case CUSTOM -> singleIcon.getStyleClass().addAll("icon16x16",
                                        "crown-icon");
                                // Not reached, because the outer case admits only the four
                                // constants handled above.
                                default -> {
                                }
                            }
                            label.setGraphic(singleIcon);
                        }
                        case EVENT -> {
                            Region eventIcon = new Region();
                            eventIcon.getStyleClass().addAll("icon", "icon16x16", "icon-trophy");
                            label.setGraphic(eventIcon);
                        }
                        default -> {
                        }
                    }
                    return label;
                },
                Pos.CENTER_LEFT,
                "coop-category");
    }
}
