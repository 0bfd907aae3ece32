package com.renvavel.tideforgeforemen;

import java.util.Locale;

/** Job lifecycle states and the transitions each state allows. */
public enum ForemanJobStatus {
    QUOTED, WAITING_MATERIALS, RUNNING, WAITING_CHUNK, WAITING_FOREMAN, BLOCKED,
    PAUSED, CANCELLED, COMPLETED, REVERTING, REVERTED, FAILED;
    public boolean canStart() { return this == QUOTED || this == WAITING_MATERIALS || this == BLOCKED; }
    public boolean canPause() { return this == RUNNING || this == WAITING_CHUNK || this == WAITING_FOREMAN; }
    public boolean canResume() { return this == PAUSED || this == WAITING_CHUNK || this == WAITING_FOREMAN; }
    public boolean canRevert() { return this == COMPLETED || this == CANCELLED || this == PAUSED || this == BLOCKED || this == FAILED; }
    public boolean isActive() { return this == RUNNING || this == WAITING_CHUNK || this == WAITING_FOREMAN || this == REVERTING; }
    /** A job keeps occupying its volume unless it is reverted; a cancelled or failed job keeps it only
     * while its undo journal is nonempty. The caller supplies the undo journal size. */
    public boolean reservesWorldVolume(int undoJournalSize) {
        // A REVERTED job never reserves its volume, whatever the journal size.
        if (this == REVERTED) return false;
        // All other states always reserve; CANCELLED and FAILED reserve only with a size above 0,
        // so 0 or a negative size frees the volume.
        return (this != CANCELLED && this != FAILED) || undoJournalSize > 0;
    }
    public static ForemanJobStatus fromId(String raw) {
        try {
            // Null, blank or unknown names give FAILED instead of throwing; matching ignores case
            // and surrounding spaces, so " running " gives RUNNING.
            return raw == null ? FAILED : ForemanJobStatus.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return FAILED;
        }
    }
}
