package com.renvavel.tideforgeforemen;

import java.util.Locale;

/** Laws a culture can adopt; only those flagged as enforced are checked in the world. */
public enum CultureLaw {
    EQUIVALENT_EXCHANGE_PROHIBITED("equivalent_exchange_prohibited", "Equivalent Exchange Prohibited",
            "ProjectE blocks cannot be placed and ProjectE right-click actions are refused inside this jurisdiction.", true),
    BUILDING_PERMITS("building_permits", "Building Permits",
            "Citizens may purchase surveyed plots through the culture ledger.", false),
    OPEN_MARKETS("open_markets", "Open Markets",
            "Villager and merchant trades improve local reputation and prosperity.", false),
    CIVIL_DEFENSE_DUTY("civil_defense_duty", "Civil Defense Duty",
            "Military training contributes more strongly during an active war.", false),
    RESEARCH_QUARANTINE("research_quarantine", "Research Quarantine",
            "Hazardous and space projects remain outside automatic civic construction.", false);

    public final String id;
    public final String displayName;
    public final String description;
    public final boolean enforced;

    CultureLaw(String id, String displayName, String description, boolean enforced) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.enforced = enforced;
    }

    public static CultureLaw fromId(String id) {
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        for (CultureLaw law : values()) {
            if (law.id.equals(normalized)) return law;
        }
        return BUILDING_PERMITS;
    }
}
