/*
 * Hazard levels, each with a lowercase id and a flag that says whether explicit confirmation is
 * needed.
 */
package com.renvavel.tideforgeforemen;

import java.util.Locale;

public enum HazardClass {
    ORDINARY("ordinary", false),
    DEFENSE("defense", true),
    NUCLEAR("nuclear", true),
    SPACE("space", true);

    public final String id;
    public final boolean explicitConfirmation;

    HazardClass(String id, boolean explicitConfirmation) {
        this.id = id;
        this.explicitConfirmation = explicitConfirmation;
    }

    /**
     * Case and surrounding spaces are ignored, so " Nuclear " gives NUCLEAR. A null or unknown id
     * gives ORDINARY.
     */
    public static HazardClass fromId(String id) {
        if (id != null) {
            String normalized = id.trim().toLowerCase(Locale.ROOT);
            for (HazardClass candidate : values()) {
                if (candidate.id.equals(normalized)) return candidate;
            }
        }
        return ORDINARY;
    }
}
