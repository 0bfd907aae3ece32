/*
 * Three diplomatic states a culture can hold; fromId trims and lowercases, so " WAR " gives WAR,
 * while null or unknown text yields PEACE.
 */
package com.renvavel.tideforgeforemen;

import java.util.Locale;

public enum CultureDiplomacy {
    PEACE("peace", "Peace"),
    TENSION("tension", "Tension"),
    WAR("war", "At war");

    public final String id;
    public final String displayName;

    CultureDiplomacy(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public static CultureDiplomacy fromId(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        for (CultureDiplomacy diplomacy : values()) if (diplomacy.id.equals(value)) return diplomacy;
        return PEACE;
    }
}
