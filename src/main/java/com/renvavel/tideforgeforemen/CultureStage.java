/*
 * Ordered stages a culture climbs; declaration order matters because stage floors compare
 * ordinals, and the ids are what saves store.
 */
package com.renvavel.tideforgeforemen;

import java.util.Locale;

/** Authoritative technology/capability stage. */
public enum CultureStage {
    FOUNDING("founding", "Founding"),
    SETTLED("settled", "Settled"),
    INDUSTRIAL("industrial", "Industrial"),
    AEROSPACE("aerospace", "Aerospace"),
    LAUNCH_READY("launch_ready", "Launch-ready"),
    SPACEFARING("spacefaring", "Spacefaring");

    public final String id;
    public final String displayName;

    CultureStage(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    /**
     * Trims and lower-cases the input; null or unknown ids fall back to FOUNDING instead of
     * failing a load.
     */
    public static CultureStage fromId(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (CultureStage stage : values()) {
            if (stage.id.equals(normalized)) return stage;
        }
        return FOUNDING;
    }
}
