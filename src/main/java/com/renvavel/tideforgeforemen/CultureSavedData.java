/*
 * Stores every culture, player membership, plot and pending influence for the server in
 * insertion-ordered maps, together with a one-way flag for whether space has been witnessed. load
 * rebuilds the maps from four tag lists, logging and skipping any entry that fails to parse, and
 * the save method writes them back in the same order. Mutators replace or add map entries and then
 * make the same inherited call after each change. Influences are queued by scheduleInfluence and
 * later applied to their cultures in bounded batches by resolveDueInfluences.
 */
package com.renvavel.tideforgeforemen;

import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/** World-level index of discovered cultures and one citizenship claim per player. */
public final class CultureSavedData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DATA_NAME = "tideforge_foremen_cultures";
    /**
     * Enforced by addPlot against the owner's current plot count.
     */
    public static final int MAX_PLOTS_PER_PLAYER = 3;

    /**
     * LinkedHashMap keeps insertion order, so save output and the first-match lookups below stay
     * stable across reloads.
     */
    private final Map<UUID, CultureRecord> cultures = new LinkedHashMap<>();
    /**
     * Keyed by player UUID, so putMembership replaces any earlier membership of that player.
     */
    private final Map<UUID, CultureMembership> memberships = new LinkedHashMap<>();
    private final Map<UUID, CulturePlot> plots = new LinkedHashMap<>();
    /**
     * Bounded to 128 entries by scheduleInfluence.
     */
    private final Map<UUID, CultureInfluence> influences = new LinkedHashMap<>();
    private boolean spaceWitnessed;

    /**
     * Passes load, the no-argument constructor and DATA_NAME to the server's data storage, so all
     * callers share one instance.
     */
    public static CultureSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                CultureSavedData::load,
                CultureSavedData::new,
                DATA_NAME
        );
    }

    public static CultureSavedData load(CompoundTag tag) {
        CultureSavedData data = new CultureSavedData();
        data.spaceWitnessed = tag.m_128471_("SpaceWitnessed");
        // 10 is the NBT compound tag type
        ListTag cultureTags = tag.m_128437_("Cultures", 10);
        // Each entry is parsed in its own try block, so one corrupt culture is logged and skipped
        // without losing the rest; a duplicate id keeps the later entry.
        for (int i = 0; i < cultureTags.size(); i++) {
            try {
                CultureRecord culture = CultureRecord.load(cultureTags.m_128728_(i));
                data.cultures.put(culture.id(), culture);
            } catch (RuntimeException exception) {
                LOGGER.error("Skipped invalid Tideforge culture", exception);
            }
        }
        ListTag membershipTags = tag.m_128437_("Memberships", 10);
        for (int i = 0; i < membershipTags.size(); i++) {
            try {
                CultureMembership membership = CultureMembership.load(membershipTags.m_128728_(i));
                data.memberships.put(membership.playerId(), membership);
            } catch (RuntimeException exception) {
                LOGGER.error("Skipped invalid Tideforge citizenship", exception);
            }
        }
        ListTag plotTags = tag.m_128437_("Plots", 10);
        for (int i = 0; i < plotTags.size(); i++) {
            try {
                CulturePlot plot = CulturePlot.load(plotTags.m_128728_(i));
                data.plots.put(plot.id(), plot);
            } catch (RuntimeException exception) {
                LOGGER.error("Skipped invalid Tideforge culture plot", exception);
            }
        }
        ListTag influenceTags = tag.m_128437_("Influences", 10);
        for (int i = 0; i < influenceTags.size(); i++) {
            try {
                CultureInfluence influence = CultureInfluence.load(influenceTags.m_128728_(i));
                data.influences.put(influence.id(), influence);
            } catch (RuntimeException exception) {
                LOGGER.error("Skipped invalid Tideforge culture influence", exception);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("SpaceWitnessed", spaceWitnessed);
        ListTag cultureTags = new ListTag();
        for (CultureRecord culture : cultures.values()) cultureTags.add(culture.save());
        tag.m_128365_("Cultures", cultureTags);
        ListTag membershipTags = new ListTag();
        for (CultureMembership membership : memberships.values()) membershipTags.add(membership.save());
        tag.m_128365_("Memberships", membershipTags);
        ListTag plotTags = new ListTag();
        for (CulturePlot plot : plots.values()) plotTags.add(plot.save());
        tag.m_128365_("Plots", plotTags);
        ListTag influenceTags = new ListTag();
        for (CultureInfluence influence : influences.values()) influenceTags.add(influence.save());
        tag.m_128365_("Influences", influenceTags);
        return tag;
    }

    /**
     * Returns a snapshot, so callers can call put while iterating without disturbing the map.
     */
    public Collection<CultureRecord> cultures() {
        return List.copyOf(cultures.values());
    }

    public Optional<CultureRecord> culture(UUID id) {
        return Optional.ofNullable(cultures.get(id));
    }

    /**
     * Linear scan in insertion order; a null sourceKey matches nothing, since stored keys are
     * never null.
     */
    public Optional<CultureRecord> bySource(String sourceKey) {
        return cultures.values().stream()
                .filter(culture -> culture.sourceKey().equals(sourceKey))
                .findFirst();
    }

    public Optional<CultureRecord> nearby(
            ResourceLocation dimension,
            BlockPos center,
            int radius
    ) {
        // Computed in long so large radii can't overflow int; radius 48 gives 2304, compared
        // against the squared distance from center.
        long maximum = (long) radius * radius;
        return cultures.values().stream()
                .filter(culture -> culture.dimension().equals(dimension))
                .filter(culture -> culture.center().m_123331_(center) <= maximum)
                .min(Comparator.comparingDouble(culture -> culture.center().m_123331_(center)));
    }

    /**
     * Adds or replaces by id.
     */
    public void put(CultureRecord culture) {
        cultures.put(culture.id(), culture);
        m_77762_();
    }

    public Optional<CultureMembership> membership(UUID playerId) {
        return Optional.ofNullable(memberships.get(playerId));
    }

    public void putMembership(CultureMembership membership) {
        memberships.put(membership.playerId(), membership);
        m_77762_();
    }

    /**
     * Sorted oldest purchase first; its size is also what addPlot checks against the cap.
     */
    public List<CulturePlot> plotsFor(UUID playerId) {
        return plots.values().stream().filter(plot -> plot.ownerId().equals(playerId))
                .sorted(Comparator.comparingLong(CulturePlot::purchasedGameTime)).toList();
    }

    public List<CulturePlot> plotsForCulture(UUID cultureId) {
        return plots.values().stream().filter(plot -> plot.cultureId().equals(cultureId)).toList();
    }

    public Optional<CulturePlot> plotByProposal(UUID proposalId) {
        // Null never matches, even for plots whose own proposal id is null.
        if (proposalId == null) return Optional.empty();
        return plots.values().stream()
                .filter(plot -> proposalId.equals(plot.proposalId()))
                .findFirst();
    }

    /**
     * If plots overlap, the earliest inserted plot containing the position wins.
     */
    public Optional<CulturePlot> plotAt(ResourceLocation dimension, BlockPos position) {
        return plots.values().stream().filter(plot -> plot.contains(dimension, position)).findFirst();
    }

    public boolean addPlot(CulturePlot plot) {
        // Returns false instead of throwing when the owner already has 3 plots or the id is taken,
        // so a fourth purchase is refused without side effects.
        if (plotsFor(plot.ownerId()).size() >= MAX_PLOTS_PER_PLAYER || plots.containsKey(plot.id())) return false;
        plots.put(plot.id(), plot);
        m_77762_();
        return true;
    }

    public void putPlot(CulturePlot plot) {
        // Only updates plots that already exist; new plots must go through addPlot so the
        // per-player cap is enforced.
        if (!plots.containsKey(plot.id())) throw new IllegalArgumentException("Unknown culture plot");
        plots.put(plot.id(), plot);
        m_77762_();
    }

    public boolean scheduleInfluence(CultureInfluence influence) {
        // Rejects null, a queue already holding 128 entries, duplicate ids and influences for
        // unknown cultures, returning false in each case.
        if (influence == null || influences.size() >= 128 || influences.containsKey(influence.id())) return false;
        if (!cultures.containsKey(influence.cultureId())) return false;
        influences.put(influence.id(), influence);
        m_77762_();
        return true;
    }

    /**
     * Ordered by due time, earliest first.
     */
    public List<CultureInfluence> pendingInfluences(UUID cultureId) {
        return influences.values().stream()
                .filter(influence -> influence.cultureId().equals(cultureId))
                .sorted(Comparator.comparingLong(CultureInfluence::dueMillis)).toList();
    }

    /** Applies at most 32 due influences per call, oldest first. */
    public int resolveDueInfluences(long now, long activeGameTime) {
        // Ties on due time are broken by id so the batch is the same on every server; if 40 are
        // due, 32 apply now and 8 on the next call.
        List<CultureInfluence> due = influences.values().stream()
                .filter(influence -> influence.dueMillis() <= now)
                .sorted(Comparator.comparingLong(CultureInfluence::dueMillis)
                        .thenComparing(CultureInfluence::id))
                .limit(32L).toList();
        int applied = 0;
        for (CultureInfluence influence : due) {
            CultureRecord culture = cultures.get(influence.cultureId());
            if (culture != null) {
                // PROSPERITY and COMMUNITY both raise prosperity; DEFENSE and RESEARCH raise their
                // own stat; any other kind changes no stat but is still logged and removed.
                int prosperity = influence.kind() == CultureInfluenceKind.PROSPERITY
                        || influence.kind() == CultureInfluenceKind.COMMUNITY
                        ? influence.magnitude() : 0;
                int defense = influence.kind() == CultureInfluenceKind.DEFENSE ? influence.magnitude() : 0;
                int research = influence.kind() == CultureInfluenceKind.RESEARCH ? influence.magnitude() : 0;
                put(culture.withInfluence(activeGameTime, prosperity, defense, research,
                        influence.sourceName() + " carried a conversation into +"
                                + influence.magnitude() + " " + influence.kind().displayName + "."));
                applied++;
            }
            // Removed whether or not its culture still exists, so orphaned influences are dropped
            // without counting toward the return value.
            influences.remove(influence.id());
            m_77762_();
        }
        return applied;
    }

    public boolean spaceWitnessed() {
        return spaceWitnessed;
    }

    /**
     * One-way: once set it is never cleared, and repeat calls do nothing.
     */
    public void witnessSpace() {
        if (spaceWitnessed) return;
        spaceWitnessed = true;
        m_77762_();
    }
}
