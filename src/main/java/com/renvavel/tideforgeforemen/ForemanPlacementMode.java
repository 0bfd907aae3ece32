/*
 * Converts stored placement-mode text into one of two modes by trimming it, lowercasing it and
 * matching it against each mode's id.
 */
package com.renvavel.tideforgeforemen;

import java.util.Locale;

/** Placement mode; unknown or missing ids fall back to MANUAL. */
public enum ForemanPlacementMode {
    AUTOMATIC("automatic"), MANUAL("manual");
    public final String id;
    ForemanPlacementMode(String id) { this.id = id; }
    public static ForemanPlacementMode fromId(String value) {
        // Null becomes an empty string that matches no id, while input such as " Automatic "
        // resolves to AUTOMATIC.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (ForemanPlacementMode mode : values()) if (mode.id.equals(normalized)) return mode;
        return MANUAL;
    }
}
