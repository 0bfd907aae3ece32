/*
 * Lists the stages a chartered settlement moves through, each with a stored id and a display name
 * that the progress console shows.
 */
package com.renvavel.tideforgeforemen;

import java.util.Locale;

public enum SettlementProgressPhase {
    SURVEYING("surveying", "Surveying"),
    CLEARING("clearing", "Preparing terrain"),
    PROCURING("procuring", "Gathering materials"),
    BUILDING("building", "Building"),
    MILESTONE("milestone", "Milestone review"),
    PAUSED("paused", "Paused"),
    BLOCKED("blocked", "Needs help");

    public final String id;
    public final String displayName;

    SettlementProgressPhase(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public static SettlementProgressPhase fromId(String id) {
        // Ids are trimmed and lowercased with the root locale, so " Building " gives BUILDING;
        // null, blank or unknown ids fall back to PAUSED.
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        for (SettlementProgressPhase phase : values()) if (phase.id.equals(normalized)) {
            return phase;
        }
        return PAUSED;
    }
}
