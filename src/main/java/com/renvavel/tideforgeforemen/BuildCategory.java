/*
 * Groups blueprints into library categories, with ALL acting as a filter that includes every
 * category, and picks a default category from a foreman's specialty.
 */
package com.renvavel.tideforgeforemen;

import java.util.Locale;

/** Player-facing groups for the blueprint library. */
public enum BuildCategory {
    ALL("all", "All plans"),
    CIVIC("civic", "Civic & homes"),
    SURVIVAL("survival", "Survival & farms"),
    INDUSTRY("industry", "Industry & tech"),
    SECURITY("security", "Security & defense"),
    SCIENCE("science", "Science & containment"),
    SPACE("space", "Space & frontier");

    public final String id;
    public final String displayName;

    BuildCategory(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public boolean includes(BuildCategory category) {
        return this == ALL || this == category;
    }

    /**
     * ALL is never returned from parsing, so "all", null, blank or unknown text falls back to the
     * specialty's category; for example ENGINEER gives INDUSTRY.
     */
    public static BuildCategory fromId(String value, ForemanSpecialty fallbackSpecialty) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (BuildCategory category : values()) {
            if (category != ALL && category.id.equals(normalized)) return category;
        }
        return forSpecialty(fallbackSpecialty);
    }

    public static BuildCategory forSpecialty(ForemanSpecialty specialty) {
        // With no default branch, this switch must cover every ForemanSpecialty constant to
        // compile, and a null specialty throws.
        return switch (specialty) {
            case BUILDER -> CIVIC;
            case ENGINEER -> INDUSTRY;
            case DEFENSE -> SECURITY;
            case NUCLEAR -> SCIENCE;
            case SPACE -> SPACE;
        };
    }
}
