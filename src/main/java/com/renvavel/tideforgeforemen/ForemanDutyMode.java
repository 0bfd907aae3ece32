/*
 * Defines three duty modes, each with a stored id and a display name. fromId parses an id
 * leniently, and defaultFor picks PATROL only for DEFENSE specialists. nextFor gives the cycling
 * order the dashboard uses for its autonomy toggle.
 */
package com.renvavel.tideforgeforemen;

import java.util.Locale;

public enum ForemanDutyMode {
    STANDBY("standby", "Standby"),
    COMMUNITY("community", "Community duty"),
    PATROL("patrol", "Militia patrol");

    public final String id;
    public final String displayName;

    ForemanDutyMode(final String id, final String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public static ForemanDutyMode fromId(final String value) {
        // Null, padding and letter case are ignored, so " Patrol " matches PATROL; an unknown or
        // empty value falls back to STANDBY.
        final String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (final ForemanDutyMode mode : values()) {
            if (mode.id.equals(normalized)) return mode;
        }
        return STANDBY;
    }

    public static ForemanDutyMode defaultFor(final ForemanSpecialty specialty) {
        return specialty == ForemanSpecialty.DEFENSE ? PATROL : COMMUNITY;
    }

    public ForemanDutyMode nextFor(final ForemanSpecialty specialty) {
        // Non-DEFENSE specialists only alternate, with COMMUNITY and PATROL both going to STANDBY;
        // DEFENSE cycles STANDBY, COMMUNITY, PATROL and back.
        if (specialty != ForemanSpecialty.DEFENSE) return this == STANDBY ? COMMUNITY : STANDBY;
        return switch (this) {
            case STANDBY -> COMMUNITY;
            case COMMUNITY -> PATROL;
            case PATROL -> STANDBY;
        };
    }
}
