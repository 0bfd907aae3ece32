/*
 * Maps a foreman's specialty, duty mode and day time to a citizen activity, and gives each
 * activity a roaming radius and a jittered duration. ForemanCitizenGoal passes one seed as the
 * variation to both choose and durationTicks, so the activity and the duration vary together.
 */
package com.renvavel.tideforgeforemen;

/** Chooses citizen routine activities, their roaming radius and their duration. */
public final class ForemanCitizenRoutinePolicy {
    /**
     * Day length and phase bounds in ticks: work until 9000, social until 12000, rest until 23000,
     * then social again until the day wraps.
     */
    static final long DAY_TICKS = 24000L;
    static final long WORK_END = 9000L;
    static final long SOCIAL_END = 12000L;
    static final long NIGHT_END = 23000L;

    private ForemanCitizenRoutinePolicy() {
    }

    public static ForemanCitizenActivity choose(
            ForemanSpecialty specialty,
            ForemanDutyMode mode,
            long dayTime,
            long variation
    ) {
        if (mode == null || mode == ForemanDutyMode.STANDBY) {
            return ForemanCitizenActivity.RESTING;
        }

        // Defense foremen on PATROL patrol at every hour, before any time-of-day rule applies.
        if (specialty == ForemanSpecialty.DEFENSE && mode == ForemanDutyMode.PATROL) {
            return ForemanCitizenActivity.PATROLLING;
        }

        // floorMod keeps the phase in 0..23999 even for negative times; for example, dayTime 33000
        // gives 9000, which falls in the social window.
        long timeOfDay = Math.floorMod(dayTime, DAY_TICKS);
        if (timeOfDay >= SOCIAL_END && timeOfDay < NIGHT_END) {
            return ForemanCitizenActivity.RESTING;
        }
        if (timeOfDay >= WORK_END && timeOfDay < SOCIAL_END
                || timeOfDay >= NIGHT_END) {
            return ForemanCitizenActivity.SOCIALIZING;
        }

        // During work hours, one in five variations is spent socializing instead.
        if (Math.floorMod(variation, 5L) == 0L) {
            return ForemanCitizenActivity.SOCIALIZING;
        }
        return switch (specialty) {
            case BUILDER, ENGINEER, NUCLEAR -> ForemanCitizenActivity.WORKSITE;
            case SPACE -> ForemanCitizenActivity.EXPLORING;
            case DEFENSE -> ForemanCitizenActivity.PATROLLING;
        };
    }

    /**
     * Guild residents roam farther when patrolling, exploring or socializing but stay closer to
     * worksites (44 instead of 64); RESTING and null both give 0.
     */
    public static int destinationRadius(ForemanCitizenActivity activity, boolean guildResident) {
        if (activity == null) {
            return 0;
        }
        return switch (activity) {
            case SURVEYING, MINING, HAULING, CRAFTING, BUILDING ->
                    guildResident ? 44 : 64;
            case WORKSITE -> guildResident ? 44 : 64;
            case PATROLLING -> guildResident ? 40 : 28;
            case EXPLORING -> guildResident ? 44 : 36;
            case SOCIALIZING -> guildResident ? 28 : 20;
            case RESTING -> 0;
        };
    }

    public static int durationTicks(ForemanCitizenActivity activity, long variation) {
        // Jitter is 0..120 from the variation's hash, so a RESTING run lasts 300 to 420 ticks.
        int jitter = Math.floorMod(Long.hashCode(variation), 121);
        return switch (activity) {
            case RESTING -> 300 + jitter;
            case SOCIALIZING -> 160 + jitter;
            case WORKSITE -> 240 + jitter;
            case PATROLLING -> 220 + jitter;
            case EXPLORING -> 260 + jitter;
            case SURVEYING, MINING, HAULING, CRAFTING, BUILDING -> 240 + jitter;
        };
    }
}
