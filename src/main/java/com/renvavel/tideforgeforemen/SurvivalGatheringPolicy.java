package com.renvavel.tideforgeforemen;

import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Stateless rule set for Survival gathering: every member is a static check, and the private
 * constructor keeps it from being instantiated.
 */
public final class SurvivalGatheringPolicy {
    public static final int MIN_WORK_RADIUS = 4;
    public static final int MAX_WORK_RADIUS = 48;
    public static final int MAX_VERTICAL_OFFSET = 24;
    /** Longest break, in ticks, a Foreman will spend on a single source. */
    public static final int MAX_BREAK_TICKS = 1200;
    /**
     * Uses that gathering leaves on a tool, so a Foreman at the bottom of its own quarry can still
     * cut a stair out (a pit four deep takes 1 + 2 + 3 + 4 cuts).
     */
    public static final int EGRESS_TOOL_RESERVE = 10;

    private static final Set<String> HARMLESS_NATURAL_VEGETATION = Set.of(
            "grass", "short_grass", "tall_grass", "fern", "large_fern", "dead_bush",
            "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip",
            "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower",
            "lily_of_the_valley", "sunflower", "lilac", "rose_bush", "peony",
            "brown_mushroom", "red_mushroom");

    private static final Set<String> SAFE_HBM_WORLDGEN_ORES = Set.of(
            "aluminum_ore", "deepslate_aluminum_ore", "lignite_ore", "deepslate_lignite_ore");

    private SurvivalGatheringPolicy() {}

    /** A tool down to its egress reserve is worn out: gathering leaves it, and no stock counts it. */
    public static boolean wornOut(ItemStack stack) {
        return stack.m_41776_() > 0 && stack.m_41776_() - stack.m_41773_() <= EGRESS_TOOL_RESERVE;
    }

    public static boolean validWorkRadius(int radius) {
        return radius >= MIN_WORK_RADIUS && radius <= MAX_WORK_RADIUS;
    }

    /** Public query primitive; returns false rather than throwing on inconsistent input. */
    public static boolean insideWorkArea(BlockPos anchor, int radius, BlockPos target) {
        if (anchor == null || target == null || !validWorkRadius(radius)) return false;
        // The offsets are widened to long before subtracting, so neither the differences nor their
        // squares can overflow int for far-apart positions.
        long dx = (long) target.m_123341_() - anchor.m_123341_();
        long dz = (long) target.m_123343_() - anchor.m_123343_();
        int dy = Math.abs(target.m_123342_() - anchor.m_123342_());
        // The vertical limit is the smaller of radius and 24: radius 10 allows 10 blocks up or
        // down, and radius 48 only 24. The other test is a disc: radius 4 accepts offsets (2, 3)
        // because 4 + 9 = 13 <= 16, but rejects (3, 3) because 18 > 16.
        return dy <= Math.min(radius, MAX_VERTICAL_OFFSET) && dx * dx + dz * dz <= (long) radius * radius;
    }

    public static boolean sourceSupportsFeet(BlockPos source, BlockPos feet) {
        return source != null && feet != null && source.equals(feet.m_7495_());
    }

    public static boolean isNaturalTreeContact(boolean clicksInteractive, boolean naturalTreePart) {
        return clicksInteractive && naturalTreePart;
    }

    /**
     * Natural trees may be cleared only after one of the listed approach failures has been reported.
     */
    public static boolean mayClearNaturalTreeAccess(boolean naturalTree, boolean clicksInteracti, String failureReason) {
        // failureReason must equal one of these messages exactly, so any change to their wording
        // where they are produced must be copied here. A null reason never matches.
        return naturalTree && clicksInteracti
                && ("Source is not exposed; Foremen do not excavate blind tunnels".equals(failureReason)
                || "No loaded safe footing has physical line of sight within mining reach".equals(failureReason)
                || "No Minecraft path reaches a legal visible mining face".equals(failureReason));
    }

    /**
     * Safety-biased: treats null IDs, hazard-mod namespaces and hazard-named paths as hazardous.
     */
    public static boolean isIntrinsicHazardOrTechnology(ResourceLocation id) {
        // A missing ID counts as hazardous, so unknown blocks are left alone.
        if (id == null) return true;
        String namespace = id.m_135827_().toLowerCase(Locale.ROOT);
        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        if (namespace.equals("mffs") || namespace.equals("hbm") || namespace.equals("hbm_m")
                || namespace.equals("nuclearscience")) return true;
        // Words match only as whole underscore-separated segments. "reactor_core" matches;
        // "reactorless" does not. "tnt" is the exception: it must be the whole path or its last
        // segment.
        return containsWord(path, "force_field") || containsWord(path, "forcefield")
                || containsWord(path, "fortron") || containsWord(path, "projector")
                || containsWord(path, "reactor") || containsWord(path, "nuclear")
                || containsWord(path, "radioactive") || containsWord(path, "radiation")
                || containsWord(path, "uranium") || containsWord(path, "plutonium")
                || containsWord(path, "nuke") || containsWord(path, "missile")
                || containsWord(path, "warhead") || containsWord(path, "explosive")
                || path.equals("tnt") || path.endsWith("_tnt")
                || containsWord(path, "landmine");
    }

    /** Same as isIntrinsicHazardOrTechnology, except the listed HBM worldgen ores count as safe. */
    public static boolean isHazardousExcavationNeighbor(ResourceLocation id) {
        if (id == null) return true;
        String namespace = id.m_135827_().toLowerCase(Locale.ROOT);
        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        // This exemption must come before the delegate call, which rejects the whole hbm and hbm_m
        // namespaces. The path is lowercased before the lookup.
        if ((namespace.equals("hbm") || namespace.equals("hbm_m"))
                && SAFE_HBM_WORLDGEN_ORES.contains(path)) return false;
        return isIntrinsicHazardOrTechnology(id);
    }

    /** Only the listed vanilla grasses, flowers and mushrooms count as harmless flora. */
    public static boolean isHarmlessNaturalVegetation(ResourceLocation blockId) {
        // Unlike the hazard checks, namespace and path are compared without lowercasing.
        return blockId != null && "minecraft".equals(blockId.m_135827_())
                && HARMLESS_NATURAL_VEGETATION.contains(blockId.m_135815_());
    }
    /**
     * Ticks Survival needs to break one candidate, or -1 when it would never finish or would take
     * longer than MAX_BREAK_TICKS.
     */
    public static int requiredBreakTicks(float destroyProgressPerTick) {
        // Infinity is tested before the isFinite check so that instant breaks return 1, not -1.
        // NaN and negative infinity still fall through to -1.
        if (destroyProgressPerTick == Float.POSITIVE_INFINITY) return 1;
        if (!Float.isFinite(destroyProgressPerTick) || destroyProgressPerTick <= 0.0f) return -1;
        // For example, 0.3 progress per tick gives ceil(3.33) = 4 ticks. Progress below 1/1200 per
        // tick exceeds the cap and returns -1.
        double ticks = Math.ceil(1.0 / destroyProgressPerTick);
        if (!Double.isFinite(ticks) || ticks > MAX_BREAK_TICKS) return -1;
        return Math.max(1, (int) ticks);
    }

    private static boolean containsWord(String path, String word) {
        return path.equals(word) || path.startsWith(word + "_") || path.endsWith("_" + word)
                || path.contains("_" + word + "_");
    }
}
