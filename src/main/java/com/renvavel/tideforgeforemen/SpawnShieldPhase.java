/*
 * Lists the lifecycle phases of a Spawn Shield project, each with a display name for presentation.
 * It also parses stored phase names back into constants.
 */
package com.renvavel.tideforgeforemen;

import java.util.Locale;

/** Spawn Shield project phases. */
public enum SpawnShieldPhase {
    SURVEY("Survey"),
    MATERIALS("Materials"),
    QUOTED("Quoted"),
    BUILDING("Building"),
    PAUSED("Paused"),
    PATROL("Patrol"),
    BLOCKED("Blocked");

    public final String displayName;

    SpawnShieldPhase(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Input is trimmed and upper-cased before lookup, so " paused " becomes PAUSED. Null or
     * unknown input gives SURVEY.
     */
    public static SpawnShieldPhase fromId(String id) {
        if (id != null) {
            try {
                return valueOf(id.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // Unknown phases fall back to SURVEY.
            }
        }
        return SURVEY;
    }
}
