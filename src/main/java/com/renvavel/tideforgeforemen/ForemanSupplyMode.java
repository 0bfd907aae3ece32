/*
 * Two supply modes for a foreman, each with an id and a display name; fromId parses text back into
 * a constant.
 */
package com.renvavel.tideforgeforemen;

import java.util.Locale;

public enum ForemanSupplyMode {
    MANUAL("manual", "Manual stockpile"),
    AUTONOMOUS("autonomous", "Autonomous survival supply");

    public final String id;
    public final String displayName;

    ForemanSupplyMode(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public static ForemanSupplyMode fromId(String id) {
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        for (ForemanSupplyMode mode : values()) {
            if (mode.id.equals(normalized)) return mode;
        }
        // After the same trimming and Locale.ROOT lowercasing, null, blank or unknown ids fall
        // back to MANUAL.
        return MANUAL;
    }
}
