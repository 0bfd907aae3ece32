/*
 * Lists the three stages of a deed, each with a stored id and a display label.
 */
package com.renvavel.tideforgeforemen;

import java.util.Locale;

public enum CulturePlotStatus {
    RESERVED("reserved", "Deeded"),
    PROPOSED("proposed", "Survey proposed"),
    QUOTED("quoted", "Build quote created");

    public final String id;
    public final String displayName;

    CulturePlotStatus(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    /**
     * Matches after trimming and lower-casing, and turns null or unknown text into RESERVED, so
     * any deed load cannot read is treated as reissuable.
     */
    public static CulturePlotStatus fromId(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (var status : values()) if (status.id.equals(normalized)) return status;
        return RESERVED;
    }
}
