/*
 * Stores each NPC's culture link, experience and training level in a compound inside the mob's
 * persistent data, which root creates on first access. assign and addExperience write to it, and
 * snapshot reads it back with clamped values. train spends experience to raise the level once the
 * trust, cap, cooldown and cost checks pass. role is derived again on each snapshot and is never
 * stored.
 */
package com.renvavel.tideforgeforemen;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/** Per-NPC culture identity and progressive resident training. */
public final class NpcCultureProfile {
    private static final String ROOT_KEY = "tideforge_foremen:culture_profile";
    private static final int DATA_VERSION = 1;
    private static final int MAX_TRAINING = 5;
    private static final int TRAINING_XP_COST = 4;
    /**
     * 1200, in the same units as the level time read in train.
     */
    private static final long TRAINING_COOLDOWN = 20L * 60L;

    public record Snapshot(Optional<UUID> cultureId, String cultureName, String role, int trainingLevel,
                           int experience, NpcIntegrationAdapters.Snapshot adapter) { }

    public record TrainingResult(boolean applied, String message, Snapshot snapshot) { }

    private NpcCultureProfile() { }

    /**
     * Reading also goes through root, so a snapshot creates the compound if it is missing.
     * Training is clamped to 0..5 and experience to at least 0, whatever the tag holds.
     */
    public static Snapshot snapshot(Mob mob) {
        CompoundTag tag = root(mob);
        Optional<UUID> culture = tag.m_128403_("Culture") ? Optional.of(tag.m_128342_("Culture")) : Optional.empty();
        return new Snapshot(culture, tag.m_128461_("CultureName"), role(mob), clamp(tag.m_128451_("Training"), 0, MAX_TRAINING),
                Math.max(0, tag.m_128451_("Experience")), NpcIntegrationAdapters.inspect(mob));
    }

    /**
     * Assigning the same culture again changes nothing; a different culture overwrites the id and
     * name but keeps training and experience.
     */
    public static void assign(Mob mob, CultureRecord culture) {
        CompoundTag tag = root(mob);
        if (tag.m_128403_("Culture") && tag.m_128342_("Culture").equals(culture.id())) return;
        tag.m_128362_("Culture", culture.id());
        tag.m_128359_("CultureName", culture.name());
    }

    public static void addExperience(Mob mob, int amount) {
        if (amount <= 0) return;
        CompoundTag tag = root(mob);
        // Capped at 999: with 997 stored, adding 5 stores 999.
        tag.m_128405_("Experience", Math.min(999, Math.max(0, tag.m_128451_("Experience")) + amount));
    }

    /**
     * The checks run in order and the first failure returns the unchanged snapshot. Trust passes
     * when m_20310_(2) is true, when the player owns this foreman, or when affinity is at least
     * 40; then come the level cap, the cooldown and the cost.
     */
    public static TrainingResult train(Mob mob, ServerPlayer player, int affinity) {
        Snapshot before = snapshot(mob);
        boolean owner = mob instanceof ForemanEntity foreman && foreman.isOwnedBy(player.m_20148_());
        if (!player.m_20310_(2) && !owner && affinity < 40) {
            return new TrainingResult(false, "Reach Friend trust before offering specialist training.", before);
        }
        if (before.trainingLevel() >= MAX_TRAINING) {
            return new TrainingResult(false, "This NPC has completed Tideforge specialist training.", before);
        }
        CompoundTag tag = root(mob);
        long now = mob.m_9236_().m_46467_();
        long last = tag.m_128454_("LastTraining");
        // A stored 0 means the NPC was never trained and skips the cooldown. Otherwise, with last
        // at 1000 and now at 2100, the gap of 1100 is under 1200 and training is refused.
        if (last > 0L && now - last < TRAINING_COOLDOWN) {
            return new TrainingResult(false, "Training is on cooldown; keep interacting with this NPC.", before);
        }
        if (before.experience() < TRAINING_XP_COST) {
            return new TrainingResult(false, "Training needs " + TRAINING_XP_COST + " social experience; currently "
                    + before.experience() + ".", before);
        }
        tag.m_128405_("Experience", before.experience() - TRAINING_XP_COST);
        tag.m_128405_("Training", before.trainingLevel() + 1);
        tag.m_128356_("LastTraining", now);
        Snapshot after = snapshot(mob);
        return new TrainingResult(true, mob.m_7755_().getString() + " reached training level "
                + after.trainingLevel() + ".", after);
    }

    public static double defenseRangeBonus(Mob mob) {
        // 1.5 per level, from 0 up to 7.5 at the cap of 5.
        return snapshot(mob).trainingLevel() * 1.5;
    }

    private static CompoundTag root(Mob mob) {
        CompoundTag persistent = mob.getPersistentData();
        // 10 is the compound tag type id.
        if (!persistent.m_128425_(ROOT_KEY, 10)) {
            CompoundTag created = new CompoundTag();
            created.m_128405_("DataVersion", DATA_VERSION);
            created.m_128405_("Training", 0);
            created.m_128405_("Experience", 0);
            persistent.m_128365_(ROOT_KEY, created);
        }
        CompoundTag tag = persistent.m_128469_(ROOT_KEY);
        tag.m_128405_("DataVersion", DATA_VERSION);
        return tag;
    }

    private static String role(Mob mob) {
        // The checks are tried in order: foreman specialty first, then settlement soldier, armed
        // partner, merchant and mcaLineage, with citizen as the default.
        if (mob instanceof ForemanEntity foreman) return foreman.specialty().displayName;
        NpcIntegrationAdapters.Snapshot adapter = NpcIntegrationAdapters.inspect(mob);
        if (MilitiaSettlementCoordinator.isSettlementSoldier(mob)) {
            return MilitiaSettlementAffiliation.isHostile(mob) ? "Hostile culture military" : "Culture militia";
        }
        if (NpcIntegrationAdapters.isArmedConversationPartner(mob)) {
            return "Culture military";
        }
        if (adapter.merchant()) return "Merchant and civic envoy";
        if (adapter.mcaLineage()) return "MCA citizen";
        return "Culture citizen";
    }

    private static int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }
}
