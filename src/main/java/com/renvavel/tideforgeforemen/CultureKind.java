package com.renvavel.tideforgeforemen;

import java.util.Locale;

/** Supported sentient societies. */
public enum CultureKind {
    COMMONS("commons", "Village Commons", false, false),
    CIVIC_GARRISON("civic_garrison", "Civic Garrison", false, false),
    WAR_CLAN("war_clan", "War Clan", true, false),
    STARFARER("starfarer", "Starfarer Concord", false, true);

    public final String id;
    public final String displayName;
    private final boolean hostile;
    private final boolean contactRequired;

    CultureKind(String id, String displayName, boolean hostile, boolean contactRequired) {
        this.id = id;
        this.displayName = displayName;
        this.hostile = hostile;
        this.contactRequired = contactRequired;
    }

    public boolean hostile() {
        return hostile;
    }

    public boolean contactRequired() {
        return contactRequired;
    }

    public static CultureKind fromId(String id) {
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        for (CultureKind kind : values()) {
            if (kind.id.equals(normalized)) return kind;
        }
        return COMMONS;
    }
}
