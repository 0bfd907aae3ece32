package com.renvavel.tideforgeforemen;

/**
 * Result codes and confirmation checks for Spawn Shield operations.
 */
public final class SpawnShieldOperatorPolicy {
    public static final int FAILED = 0;
    public static final int STARTED = 1;
    public static final int QUEUED_FOR_MATERIALS = 2;

    private SpawnShieldOperatorPolicy() {
    }

    /** Only the word "confirm", in any letter case, counts as a confirmation. */
    public static boolean isExplicitConfirmation(String confirmation) {
        return confirmation != null && confirmation.equalsIgnoreCase("confirm");
    }

    /**
     * A failed material quote is acceptable; any other validation failure is not.
     */
    public static boolean geometryWasAuthoritativelyReviewed(ForemanDirector.Validation validation) {
        // A null validation counts as not reviewed.
        return validation != null && (validation.valid() || !validation.missing().isEmpty());
    }

    /**
     * Every status other than RUNNING and WAITING_MATERIALS, including QUOTED, maps to FAILED.
     */
    public static int resultFor(ForemanJobStatus status) {
        if (status == ForemanJobStatus.RUNNING) {
            return STARTED;
        }
        if (status == ForemanJobStatus.WAITING_MATERIALS) {
            return QUEUED_FOR_MATERIALS;
        }
        return FAILED;
    }
}
