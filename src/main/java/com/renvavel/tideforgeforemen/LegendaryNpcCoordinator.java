/*
 * Decides whether a living mob near its culture's major city becomes one of the catalog legends,
 * and binds it if so. A seed built from the mob's UUID drives each choice. classify turns the seed
 * into a preferred role, a modulo gate lets only a fraction of mobs through, and a second slice of
 * the seed picks among the unclaimed catalog entries of that role. The legend is claimed in the
 * civilization data before the mob's own tag is written, and the culture's influence log then
 * records the arrival.
 */
package com.renvavel.tideforgeforemen;

import java.util.Comparator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraftforge.registries.ForgeRegistries;

public final class LegendaryNpcCoordinator {
    private LegendaryNpcCoordinator() {}

    public static boolean assignIfEligible(Mob mob, CultureRecord culture) {
        // Rejects null inputs, mobs that fail m_6084_, and mobs that already carry a legend tag,
        // so a mob is never given a second legend here.
        if (mob == null || culture == null || !mob.m_6084_() || LegendaryNpcState.snapshot(mob).isPresent())
            return false;
        // The saved data below is looked up through the level's server, so a level without one
        // ends the attempt.
        if (mob.m_9236_().m_7654_() == null) return false;
        CivilizationSavedData civilization = CivilizationSavedData.get(mob.m_9236_().m_7654_());
        if (civilization.cityForCulture(culture.id()).isEmpty()) return false;
        MajorCityRecord city = civilization.cityForCulture(culture.id()).orElseThrow();
        // The mob must be in the city's dimension and within the archetype's atlas radius of the
        // center. Squared distance is compared with the radius squared as a long: radius 160 gives
        // 25,600, so a mob 150 blocks away (22,500) passes and one 170 blocks away (28,900) does
        // not.
        if (!city.dimension().equals(mob.m_9236_().m_46472_().m_135782_())
                || city.center().m_123331_(mob.m_20183_()) > (long) city.archetype().atlasRadius * city.archetype().atlasRadius)
            return false;
        // Mixing the two UUID halves with a rotation gives a per-mob seed, so the same mob gets
        // the same role and the same gate result on every attempt.
        long seed = mob.m_20148_().getMostSignificantBits() ^ Long.rotateLeft(mob.m_20148_().getLeastSignificantBits(), 11);
        LegendaryRole preferred = classify(mob, culture, seed);
        // Monarch candidates pass only when the seed hash is divisible by 8, and all other roles
        // when it is divisible by 4. For example, a hash of 12 passes the 4-gate but fails the
        // 8-gate.
        int closeOdds = preferred == LegendaryRole.MONARCH ? 8 : 4;
        if (Math.floorMod(Long.hashCode(seed), closeOdds) != 0) return false;
        // Sorting by id makes the list independent of catalog order, so a seed maps to the same
        // entry whenever the same set of entries is unclaimed.
        var candidates = LegendaryNpcCatalog.ENTRIES.stream().filter(e -> e.role() == preferred)
                .filter(e -> !civilization.isClaimed(e.id()))
                .sorted(Comparator.comparing(LegendaryNpcCatalog.Entry::id)).toList();
        if (candidates.isEmpty()) return false;
        // The seed is shifted by 7 before hashing, so this pick does not reuse the exact bits that
        // just passed the gate. floorMod keeps the index in range even when the hash is negative.
        LegendaryNpcCatalog.Entry legend = candidates.get(Math.floorMod(Long.hashCode(seed >>> 7), candidates.size()));
        // The world-wide claim comes first, and a refused claim stops the assignment before the
        // mob is tagged.
        if (!civilization.claimLegend(legend.id(), mob.m_20148_())) return false;
        if (!LegendaryNpcState.assign(mob, legend, culture.id(), System.currentTimeMillis())) return false;
        // Logs the arrival together with the first story beat at the current game time. The three
        // influence values are all zero.
        CultureSavedData.get(mob.m_9236_().m_7654_()).put(culture.withInfluence(mob.m_9236_().m_46467_(),
                0, 0, 0, legend.name() + " arrived: " + legend.storyBeats().get(0)));
        return true;
    }

    /**
     * Chooses a role in priority order. Armed conversation partners and settlement soldiers become
     * commanders. Wandering traders and villagers with profession f_35588_ become cartographers.
     * Villager-type mobs in a hereditary monarchy become monarchs on one seed slice in seven.
     * Every other mob falls into one of seven seed buckets, read from a table chosen by the entity
     * type's namespace.
     */
    private static LegendaryRole classify(Mob mob, CultureRecord culture, long seed) {
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        // A type with no registry key is treated as namespace minecraft and therefore uses the
        // non-mca table.
        String namespace = type == null ? "minecraft" : type.m_135827_();
        if (NpcIntegrationAdapters.isArmedConversationPartner(mob) || MilitiaSettlementCoordinator.isSettlementSoldier(mob))
            return LegendaryRole.COMMANDER;
        if (mob instanceof WanderingTrader) return LegendaryRole.CARTOGRAPHER;
        if (mob instanceof Villager villager
                && villager.m_7141_().m_35571_() == VillagerProfession.f_35588_)
            return LegendaryRole.CARTOGRAPHER;
        CultureCivics.Profile civics = CultureCivics.profile(culture);
        if (mob instanceof AbstractVillager && civics.government() == GovernmentType.HEREDITARY_MONARCHY
                && Math.floorMod(Long.hashCode(seed >>> 3), 7) == 0) return LegendaryRole.MONARCH;
        int bucket = Math.floorMod(Long.hashCode(seed), 7);
        // In the mca table, buckets 4 to 6 all map to ENGINEER, making it the likeliest role
        // there. Bucket 5, for instance, gives ENGINEER here but HOUSEHOLD in the other table.
        return namespace.equals("mca") ? switch (bucket) {
            case 0 -> LegendaryRole.HOUSEHOLD;
            case 1 -> LegendaryRole.DIPLOMAT;
            case 2 -> LegendaryRole.CIVIC_LEADER;
            case 3 -> LegendaryRole.MERCHANT;
            default -> LegendaryRole.ENGINEER;
        } : switch (bucket) {
            case 0 -> LegendaryRole.ENGINEER;
            case 1 -> LegendaryRole.SCIENTIST;
            case 2 -> LegendaryRole.EXPLORER;
            case 3 -> LegendaryRole.MERCHANT;
            case 4 -> LegendaryRole.DIPLOMAT;
            case 5 -> LegendaryRole.HOUSEHOLD;
            default -> LegendaryRole.CIVIC_LEADER;
        };
    }
}
