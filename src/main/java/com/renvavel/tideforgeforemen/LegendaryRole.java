/*
 * Lists the roles a legend can hold, each with the display name shown in roster lore; the
 * coordinator picks one of these when classifying a mob.
 */
package com.renvavel.tideforgeforemen;

public enum LegendaryRole {
    MONARCH("Sovereign"),
    CIVIC_LEADER("Civic leader"),
    COMMANDER("Military leader"),
    ENGINEER("Master engineer"),
    SCIENTIST("Research leader"),
    EXPLORER("Explorer"),
    CARTOGRAPHER("Cartographer"),
    MERCHANT("Merchant leader"),
    DIPLOMAT("Diplomat"),
    HOUSEHOLD("Household founder");

    public final String displayName;
    LegendaryRole(String displayName) { this.displayName = displayName; }
}
