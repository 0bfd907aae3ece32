/*
 * Lists six NPC motivations, each with a stable lowercase id for storage, a display name and a
 * description. next cycles through them in declaration order, and fromId maps stored text back to
 * a constant.
 */
package com.renvavel.tideforgeforemen;

import java.util.Locale;

public enum NpcMotivation {
    COMMUNITY("community", "Community", "Meet people, help neighbors, and strengthen the settlement."),
    SECURITY("security", "Security", "Protect allies, patrol safe routes, and watch for danger."),
    CONSTRUCTION("construction", "Construction", "Plan useful buildings and improve shared spaces."),
    INNOVATION("innovation", "Innovation", "Develop machines, logistics, and efficient infrastructure."),
    EXPLORATION("exploration", "Exploration", "Scout new places and prepare for distant expeditions."),
    RESILIENCE("resilience", "Resilience", "Prepare shelters, containment, supplies, and recovery plans.");

    public final String id;
    public final String displayName;
    public final String description;

    NpcMotivation(String id, String displayName, String description) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
    }

    /**
     * Wraps around: RESILIENCE (ordinal 5) gives (5 + 1) % 6 = 0, which is COMMUNITY.
     */
    public NpcMotivation next() {
        NpcMotivation[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    public static NpcMotivation fromId(String value) {
        if (value == null) return COMMUNITY;
        // " Security " trims and lowercases to "security" and returns SECURITY. Null or unknown
        // ids return COMMUNITY.
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        for (NpcMotivation motivation : values()) if (motivation.id.equals(normalized)) return motivation;
        return COMMUNITY;
    }
}
