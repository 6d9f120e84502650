/*
 * Builds display-ready fields for one unit from its blueprint, once, in the constructor. Null
 * blueprint values become empty strings, raw classification and tech category codes are mapped to
 * short labels, and a combined full name is composed from them. The filter methods and the
 * case-insensitive substring search then compare against these derived fields. They never re-read
 * the blueprint, except for its categories.
 */
package com.alnofen.client.units;

import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Wraps a {@link UnitBlueprint} with client-derived display fields,
 * computed once at construction time.
 */
@Getter
public class UnitViewModel {

    private final UnitBlueprint blueprint;

    private final String id;
    private final String name;
    private final String description;
    private final String faction;
    private final String classification;
    private final String tech;
    private final String strategicIcon;
    private final String fullName;

    /**
     * Maps raw general-classification codes to coarse kind groups. Several codes share a group, so
     * Commander and Engineer both become "Build". Any code not listed resolves to "", which only
     * an empty kind can match.
     */
    private static final Map<String, String> CLASSIFICATION_LOOKUP = Map.ofEntries(
            Map.entry("RULEUC_Engineer", "Build"),
            Map.entry("RULEUC_Commander", "Build"),
            Map.entry("RULEUMT_Amphibious", "Land"),
            Map.entry("RULEUC_MilitaryVehicle", "Land"),
            Map.entry("RULEUC_MilitaryAircraft", "Air"),
            Map.entry("RULEUC_MilitarySub", "Naval"),
            Map.entry("RULEUC_MilitaryShip", "Naval"),
            Map.entry("RULEUC_Weapon", "Base"),
            Map.entry("RULEUC_Sensor", "Base"),
            Map.entry("RULEUC_Factory", "Base"),
            Map.entry("RULEUC_MilitaryStructure", "Base"),
            Map.entry("RULEUC_Resource", "Base"),
            Map.entry("RULEUC_MiscSupport", "Base"),
            Map.entry("RULEUC_CounterMeasure", "Base")
    );

    /**
     * Maps tech category codes to short labels that are shown in the full name and compared by
     * matchesTech.
     */
    private static final Map<String, String> TECH_LOOKUP = Map.of(
            "TECH1", "T1",
            "TECH2", "T2",
            "TECH3", "T3",
            "EXPERIMENTAL", "EXP"
    );

    public UnitViewModel(UnitBlueprint bp) {
        this.blueprint = bp;
        this.id = bp.getId();
        this.description = bp.getDescription() != null ? bp.getDescription() : "";
        this.faction = bp.getGeneral() != null && bp.getGeneral().getFactionName() != null
                ? bp.getGeneral().getFactionName() : "";
        this.name = bp.getGeneral() != null && bp.getGeneral().getUnitName() != null
                ? bp.getGeneral().getUnitName() : "";
        // These resolvers read the blueprint directly, while buildFullName reads the tech, name
        // and description fields, so it must run after they are assigned.
        this.classification = resolveClassification(bp);
        this.tech = resolveTech(bp);
        this.strategicIcon = bp.getStrategicIconName() != null ? bp.getStrategicIconName() : "";
        this.fullName = buildFullName();
    }

    private String resolveClassification(UnitBlueprint bp) {
        if (bp.getGeneral() != null && bp.getGeneral().getClassification() != null) {
            return CLASSIFICATION_LOOKUP.getOrDefault(bp.getGeneral().getClassification(), "");
        }
        return "";
    }

    private String resolveTech(UnitBlueprint bp) {
        if (bp.getCategories() == null) return "";
        // The first category found in the lookup wins, so ["TECH2", "TECH3"] gives "T2". A null or
        // unmatched list gives "".
        for (String cat : bp.getCategories()) {
            if (cat != null && TECH_LOOKUP.containsKey(cat)) return TECH_LOOKUP.get(cat);
        }
        return "";
    }

    private String buildFullName() {
        // Experimental units get no tech prefix. For name "X", description "Tank": tech "T2" gives
        // "X: T2 Tank", tech "EXP" gives "X: Tank", and an empty name gives "T2 Tank".
        String prefix = "EXP".equals(tech) ? "" : (tech.isEmpty() ? "" : tech + " ");
        String unitPart = name.isEmpty() ? "" : name + ": ";
        return unitPart + prefix + description;
    }

    /** Unit image filename, e.g. {@code "uel0201.png"}. */
    public String getUnitImageName() {
        return id + ".png";
    }

    /**
     * Strategic icon filename, e.g. {@code "UEF_icon_land.png"}, or null if
     * no icon or no faction is configured.
     */
    public String getStrategicImageName() {
        // Both parts are needed to form the filename, so a missing icon or faction yields null
        // rather than a partial name.
        if (strategicIcon.isEmpty() || faction.isEmpty()) return null;
        return faction + "_" + strategicIcon + ".png";
    }

    public List<String> getCategories() {
        return blueprint.getCategories();
    }

    public boolean matchesFaction(String f) {
        // A null argument simply does not match, because equalsIgnoreCase returns false for null.
        return faction.equalsIgnoreCase(f);
    }

    public boolean matchesKind(String kind) {
        // The argument is the receiver here, so a null kind throws NullPointerException, and so
        // does a null tech in matchesTech below.
        return kind.equalsIgnoreCase(classification);
    }

    public boolean matchesTech(String t) {
        return t.equalsIgnoreCase(tech);
    }

    public boolean matchesSearch(String query) {
        // A null or blank query matches every unit, so an empty search box filters nothing out.
        if (query == null || query.isBlank()) return true;
        String q = query.toLowerCase();
        if (id.toLowerCase().contains(q)) return true;
        if (fullName.toLowerCase().contains(q)) return true;
        if (description.toLowerCase().contains(q)) return true;
        if (faction.toLowerCase().contains(q)) return true;
        if (tech.toLowerCase().contains(q)) return true;
        if (!name.isEmpty() && name.toLowerCase().contains(q)) return true;
        // Categories are searched as raw codes, so a query such as "tech2" matches even though the
        // displayed tech label is "T2".
        if (blueprint.getCategories() != null) {
            for (String cat : blueprint.getCategories()) {
                if (cat != null && cat.toLowerCase().contains(q)) return true;
            }
        }
        return false;
    }
}
