/*
 * Defines four cartographer temperaments, each with a stored id and a display label. seeded maps a
 * UUID deterministically to one of them, and fromId reads a stored id back.
 */
package com.renvavel.tideforgeforemen;

import java.util.UUID;

public enum CartographerIntent {
    GENEROUS("generous", "Open-road surveyor"),
    MERCHANT("merchant", "Atlas broker"),
    SECRETIVE("secretive", "Closed-route surveyor"),
    RIVAL("rival", "Rival intelligence runner");

    public final String id;
    public final String displayName;

    CartographerIntent(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public static CartographerIntent seeded(java.util.UUID uuid) {
        // floorMod keeps the index in 0..3 even when the hash is negative.
        long seed = uuid.getMostSignificantBits() ^ Long.rotateLeft(uuid.getLeastSignificantBits(), 7);
        return values()[Math.floorMod(Long.hashCode(seed), values().length)];
    }

    /**
     * A null or unknown id matches nothing and yields MERCHANT, the same default the coordinator
     * uses.
     */
    public static CartographerIntent fromId(String id) {
        for (CartographerIntent value : values()) if (value.id.equals(id)) return value;
        return MERCHANT;
    }
}
