/*
 * Picks a storage tier from observed backpack counts and whether a depot exists. Each constant
 * carries an id, a display name, a logistics score and a fixed upgrade-bill text, and fromId turns
 * a stored id back into a constant.
 */
package com.renvavel.tideforgeforemen;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Storage capability tier, derived from observed backpack counts and depot availability. */
public enum SettlementStorageTier {
    FIELD_INVENTORY("field_inventory", "Foreman field inventory", 27),
    VANILLA_DEPOT("vanilla_depot", "Barrel or single-chest depot", 54),
    BACKPACK("backpack", "Sophisticated backpack", 81),
    COPPER_BACKPACK("copper_backpack", "Copper backpack", 108),
    IRON_BACKPACK("iron_backpack", "Iron backpack", 135),
    GOLD_BACKPACK("gold_backpack", "Gold backpack", 162),
    DIAMOND_BACKPACK("diamond_backpack", "Diamond backpack", 216);

    public final String id;
    public final String displayName;
    /**
     * Scores rise in steps of 27, from 27 for FIELD_INVENTORY to 162 for GOLD_BACKPACK, then jump
     * to 216 (8 × 27) for DIAMOND_BACKPACK.
     */
    public final int logisticsScore;

    SettlementStorageTier(String id, String displayName, int logisticsScore) {
        this.id = id;
        this.displayName = displayName;
        this.logisticsScore = logisticsScore;
    }

    /**
     * Checks backpack ids from highest to lowest tier, so the best one present wins:
     * {iron_backpack=1, backpack=3} gives IRON_BACKPACK. A null map counts as empty, and with no
     * backpacks the depot flag picks between the two lowest tiers.
     */
    public static SettlementStorageTier observed(Map<ResourceLocation, Integer> backpacks,
                                                 boolean hasDepot) {
        Map<ResourceLocation, Integer> counts = backpacks == null ? Map.of() : backpacks;
        if (has(counts, "sophisticatedbackpacks:diamond_backpack")) return DIAMOND_BACKPACK;
        if (has(counts, "sophisticatedbackpacks:gold_backpack")) return GOLD_BACKPACK;
        if (has(counts, "sophisticatedbackpacks:iron_backpack")) return IRON_BACKPACK;
        if (has(counts, "sophisticatedbackpacks:copper_backpack")) return COPPER_BACKPACK;
        if (has(counts, "sophisticatedbackpacks:backpack")) return BACKPACK;
        return hasDepot ? VANILLA_DEPOT : FIELD_INVENTORY;
    }

    /**
     * Returns FIELD_INVENTORY for a null or unknown id, so a bad saved value falls back to the
     * lowest tier and no exception is thrown.
     */
    public static SettlementStorageTier fromId(String id) {
        if (id != null) {
            for (SettlementStorageTier tier : values()) {
                if (tier.id.equals(id)) return tier;
            }
        }
        return FIELD_INVENTORY;
    }

    /**
     * The switch expression has no default case, so a new constant without its own case stops the
     * code compiling.
     */
    public String upgradeBill() {
        return switch (this) {
            case FIELD_INVENTORY -> "Place and select one real unlocked vanilla depot";
            case VANILLA_DEPOT -> "Selected barrel or single chest";
            case BACKPACK -> "1 wooden chest + 4 leather + 4 string";
            case COPPER_BACKPACK -> "1 Sophisticated backpack + 8 copper ingots";
            case IRON_BACKPACK -> "1 copper backpack + 4 iron ingots";
            case GOLD_BACKPACK -> "1 iron backpack + 8 gold ingots";
            case DIAMOND_BACKPACK -> "1 gold backpack + 8 diamonds";
        };
    }

    /**
     * Keys are built from the full namespaced id on each call. A missing key reads as 0, so only a
     * count above zero counts as present.
     */
    private static boolean has(Map<ResourceLocation, Integer> counts, String id) {
        return counts.getOrDefault(new ResourceLocation(id), 0) > 0;
    }
}
