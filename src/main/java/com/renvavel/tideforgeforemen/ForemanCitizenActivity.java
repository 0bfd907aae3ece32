/*
 * Names the activities a foreman citizen can be in, each pairing a lowercase id with a display
 * label; fromId maps stored or typed text back to a constant.
 */
package com.renvavel.tideforgeforemen;

import java.util.Locale;

public enum ForemanCitizenActivity {
    RESTING("resting", "Returning home"),
    SOCIALIZING("socializing", "Visiting neighbors"),
    WORKSITE("worksite", "Inspecting civic works"),
    PATROLLING("patrolling", "Patrolling the settlement"),
    EXPLORING("exploring", "Exploring loaded terrain"),
    SURVEYING("surveying", "Surveying the next building site"),
    MINING("mining", "Mining real materials"),
    HAULING("hauling", "Hauling materials to storage"),
    CRAFTING("crafting", "Crafting at the city depot"),
    BUILDING("building", "Building the current structure");
    public final String id;
    public final String displayName;
    ForemanCitizenActivity(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }
    /**
     * Trims and lowercases with the root locale, then scans constants in declaration order. Null,
     * blank or unknown ids all fall back to RESTING; for example, " Mining " gives MINING.
     */
    public static ForemanCitizenActivity fromId(String id) {
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        for (ForemanCitizenActivity activity : values()) if (activity.id.equals(normalized)) return activity;
        return RESTING;
    }
}
