/*
 * Maps stored faction ids to a fixed allied or hostile role, with a lookup lenient about case and
 * surrounding whitespace.
 */
package com.renvavel.tideforgeforemen;

import java.util.Locale;

/** Immutable faction role. */
public enum MilitiaFaction {
    CIVIC_GARRISON("civic_garrison", true), HOSTILE_OUTPOST("hostile_outpost", false);

    public final String id;
    private final boolean allied;

    MilitiaFaction(String id, boolean allied) {
        this.id = id;
        this.allied = allied;
    }

    public boolean isAllied() { return allied; }
    public boolean isHostile() { return !allied; }

    public static MilitiaFaction fromId(String id) {
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        for (MilitiaFaction value : values()) if (value.id.equals(normalized)) return value;
        // Null, blank or unknown ids resolve to HOSTILE_OUTPOST, so bad stored data never yields
        // an ally, while " Civic_Garrison " still maps to CIVIC_GARRISON.
        return HOSTILE_OUTPOST;
    }
}
