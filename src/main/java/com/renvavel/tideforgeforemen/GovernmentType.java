/*
 * Five government types, each with an id, a display name and a leader title; fromId parses stored
 * or typed text back into a constant.
 */
package com.renvavel.tideforgeforemen;

import java.util.Locale;

public enum GovernmentType {
    HEREDITARY_MONARCHY("hereditary_monarchy", "Hereditary Monarchy", "Crown Steward"),
    ELECTED_COUNCIL("elected_council", "Elected Council", "Council Speaker"),
    MERCHANT_LEAGUE("merchant_league", "Merchant League", "Guild Factor"),
    MARTIAL_COMMAND("martial_command", "Martial Command", "Field Marshal"),
    SCIENCE_DIRECTORATE("science_directorate", "Science Directorate", "Mission Director");

    public final String id;
    public final String displayName;
    public final String leaderTitle;

    GovernmentType(String id, String displayName, String leaderTitle) {
        this.id = id;
        this.displayName = displayName;
        this.leaderTitle = leaderTitle;
    }

    public static GovernmentType fromId(String id) {
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        for (GovernmentType government : values()) {
            if (government.id.equals(normalized)) return government;
        }
        // After trimming and Locale.ROOT lowercasing, null, blank or unknown ids fall back to
        // ELECTED_COUNCIL; " MARTIAL_COMMAND " still matches MARTIAL_COMMAND.
        return ELECTED_COUNCIL;
    }
}
