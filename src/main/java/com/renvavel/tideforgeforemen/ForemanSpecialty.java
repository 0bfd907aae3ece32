/*
 * Five foreman specialties, each with a lookup id, a display name and a color value; fromId turns
 * stored or typed text back into a constant.
 */
package com.renvavel.tideforgeforemen;

import java.util.Locale;

public enum ForemanSpecialty {
    BUILDER("builder", "Master Builder", 0xB98B56),
    ENGINEER("engineer", "Master Engineer", 0x4C91B8),
    DEFENSE("defense", "Master of Defense", 0x9E3E3E),
    NUCLEAR("nuclear", "Nuclear Safety Master", 0xD3C83D),
    SPACE("space", "Mission Master", 0x7766CC);

    public final String id;
    public final String displayName;
    public final int color;

    ForemanSpecialty(String id, String displayName, int color) {
        this.id = id;
        this.displayName = displayName;
        this.color = color;
    }

    public static ForemanSpecialty fromId(String id) {
        // Trimming and lowercasing with Locale.ROOT makes " Nuclear " match NUCLEAR. A null id
        // becomes empty and falls through to the default.
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        for (ForemanSpecialty specialty : values()) {
            if (specialty.id.equals(normalized)) return specialty;
        }
        // Unknown, empty or null ids all resolve to BUILDER instead of failing.
        return BUILDER;
    }
}
