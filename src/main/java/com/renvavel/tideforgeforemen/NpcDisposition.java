/*
 * Gives each NPC one of five temperaments, taken from a stored id when it matches and otherwise
 * derived from the NPC's UUID.
 */
package com.renvavel.tideforgeforemen;

import java.util.Locale;
import java.util.UUID;

/** Lightweight NPC temperament. */
public enum NpcDisposition {
    SOCIABLE("sociable", "Sociable", "Enjoys conversation and meeting new neighbors."),
    STEADY("steady", "Steady", "Values routine, reliability, and practical plans."),
    BOLD("bold", "Bold", "Responds well to decisive goals and difficult challenges."),
    CAUTIOUS("cautious", "Cautious", "Prefers preparation, safeguards, and clear escape routes."),
    AMBITIOUS("ambitious", "Ambitious", "Wants visible progress and a growing settlement.");

    public final String id;
    public final String displayName;
    public final String description;

    NpcDisposition(String id, String displayName, String description) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
    }

    /**
     * Matching ignores surrounding spaces and case, so " Bold " gives BOLD; a null or unknown id
     * falls back to seeded.
     */
    public static NpcDisposition fromId(String value, UUID fallbackId) {
        if (value != null) {
            String normalized = value.trim().toLowerCase(Locale.ROOT);
            for (NpcDisposition disposition : values()) {
                if (disposition.id.equals(normalized)) return disposition;
            }
        }
        return seeded(fallbackId);
    }

    public static NpcDisposition seeded(UUID npcId) {
        // A null id is replaced by a fixed UUID so the result stays stable. The two halves are
        // XORed and reduced with floorMod, so the index always falls in 0..4.
        UUID safeId = npcId == null ? new UUID(0L, 0L) : npcId;
        long bits = safeId.getMostSignificantBits() ^ safeId.getLeastSignificantBits();
        return values()[Math.floorMod(Long.hashCode(bits), values().length)];
    }
}
