/*
 * Returns true whenever hostile is set; otherwise only when defenseEligible holds and neither
 * hostileIsForeman nor attackerIsForeman does.
 */
package com.renvavel.tideforgeforemen;

public final class ForemanDefensePolicy {
    private ForemanDefensePolicy() {
    }

    public static boolean protectsPlayer(boolean defenseEligible, boolean hostile, boolean hostileIsForeman,
            boolean attackerIsForeman) {
        return hostile || defenseEligible && !hostileIsForeman && !attackerIsForeman;
    }
}
