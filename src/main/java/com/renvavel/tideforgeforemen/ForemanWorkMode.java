/*
 * Survival or creative work mode keyed by a lowercase id; fromId maps any unknown, blank or null
 * text to SURVIVAL, so parsing never fails.
 */
package com.renvavel.tideforgeforemen;

import java.util.Locale;

public enum ForemanWorkMode {
    SURVIVAL("survival"),
    CREATIVE("creative");

    public final String id;

    ForemanWorkMode(String id) {
        this.id = id;
    }

    public static ForemanWorkMode fromId(String id) {
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        for (ForemanWorkMode mode : values()) {
            if (mode.id.equals(normalized)) return mode;
        }
        return SURVIVAL;
    }
}
