/*
 * Gives armed settlement NPCs a generated military name made of a label plus a first and last name
 * picked from the mob's UUID. The same mob always gets the same name.
 */
package com.renvavel.tideforgeforemen;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Mob;

public final class NpcCultureNames {
    private static final String[] FIRST = {"Mara", "Rowan", "Niko", "Imani", "Tomas", "Asha", "Felix", "Sable",
            "Elena", "Jae", "Bram", "Nadia", "Orin", "Mei", "Cass", "Rafi"};
    private static final String[] LAST = {"Voss", "Vale", "Reed", "Stone", "Ward", "Mercer", "Hale", "Rook",
            "Solis", "Cross", "Kestrel", "North", "Bell", "Morrow", "Quill", "Arden"};

    private NpcCultureNames() { }

    public static void applyIfMissing(Mob mob, CultureRecord culture) {
        if (mob == null || culture == null || mob instanceof ForemanEntity || mob.m_8077_()) return;
        NpcIntegrationAdapters.Snapshot adapter = NpcIntegrationAdapters.inspect(mob);
        // Only settlement soldiers and armed conversation partners are named. The label is Raider
        // for hostile mobs, Sergeant when the adapter reports nativeAiming, and Guard otherwise.
        if (!MilitiaSettlementCoordinator.isSettlementSoldier(mob)
                && !NpcIntegrationAdapters.isArmedConversationPartner(mob)) return;
        String label = MilitiaSettlementAffiliation.isHostile(mob) ? "Raider" : adapter.nativeAiming() ? "Sergeant" : "Guard";
        mob.m_6593_(Component.m_237113_(generatedMilitaryName(mob, label)));
        mob.m_20340_(true);
    }

    public static String generatedMilitaryName(Mob mob, String label) {
        // The last name uses the bits rotated by 17, so the two picks vary independently; floorMod
        // keeps negative hashes within the array bounds.
        long bits = mob.m_20148_().getMostSignificantBits() ^ mob.m_20148_().getLeastSignificantBits();
        String first = FIRST[Math.floorMod(Long.hashCode(bits), FIRST.length)];
        String last = LAST[Math.floorMod(Long.hashCode(Long.rotateLeft(bits, 17)), LAST.length)];
        return (label == null || label.isBlank() ? "Guard" : label) + " " + first + " " + last;
    }
}
