/*
 * Defines one fixed survival procurement catalog: crafting and smelting recipes plus
 * block-gathering sources, all keyed by Minecraft resource locations. Private helpers turn string
 * ids into ResourceLocation values and wrap each entry as a ProcurementRecipe or
 * ProcurementGatherSource. The two lists feed SURVIVAL_V1 through ProcurementCatalog.fixed, and
 * package-level lookups scan the same lists directly by id. Static fields initialize in textual
 * order, so the station ids must come before RECIPES, and both lists must come before SURVIVAL_V1;
 * reordering them would hand null values to the builders.
 */
package com.renvavel.tideforgeforemen;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * A static-only holder; the private constructor keeps it from being instantiated.
 */
public final class ForemanProcurementCatalogs {
    /**
     * Every craft() recipe records this station. It must stay declared above RECIPES, because
     * craft() reads it while RECIPES is being initialized.
     */
    public static final ResourceLocation CRAFTING_TABLE = id("minecraft:crafting_table");
    public static final ResourceLocation FURNACE = id("minecraft:furnace");

    /**
     * The recipe id can differ from its result, e.g. "minecraft:light_blue_dye_from_blue_orchid"
     * yields light_blue_dye, so lookups must use the id and not the item. Single-input recipes use
     * Map.of. Multi-input recipes use orderedInputs so their iteration order matches the listed
     * order, which Map.of does not guarantee. Example: wooden_pickaxe consumes 2 sticks and 3 oak
     * planks and produces 1 pickaxe, while light_blue_stained_glass turns 1 dye and 8 glass into 8
     * panes' worth of glass.
     */
    private static final List<ProcurementRecipe> RECIPES = List.of(
            craft("minecraft:oak_planks", "minecraft:oak_planks", 4, Map.of(id("minecraft:oak_log"), 1)),
            craft("minecraft:spruce_planks", "minecraft:spruce_planks", 4, Map.of(id("minecraft:spruce_log"), 1)),
            craft("minecraft:birch_planks", "minecraft:birch_planks", 4, Map.of(id("minecraft:birch_log"), 1)),
            craft("minecraft:jungle_planks", "minecraft:jungle_planks", 4, Map.of(id("minecraft:jungle_log"), 1)),
            craft("minecraft:acacia_planks", "minecraft:acacia_planks", 4, Map.of(id("minecraft:acacia_log"), 1)),
            craft("minecraft:dark_oak_planks", "minecraft:dark_oak_planks", 4, Map.of(id("minecraft:dark_oak_log"), 1)),
            craft("minecraft:mangrove_planks", "minecraft:mangrove_planks", 4, Map.of(id("minecraft:mangrove_log"), 1)),
            craft("minecraft:cherry_planks", "minecraft:cherry_planks", 4, Map.of(id("minecraft:cherry_log"), 1)),
            craft("minecraft:stick", "minecraft:stick", 4, Map.of(id("minecraft:oak_planks"), 2)),
            craft("minecraft:wooden_pickaxe", "minecraft:wooden_pickaxe", 1, orderedInputs("minecraft:stick", 2, "minecraft:oak_planks", 3)),
            craft("minecraft:wooden_axe", "minecraft:wooden_axe", 1, orderedInputs("minecraft:stick", 2, "minecraft:oak_planks", 3)),
            craft("minecraft:wooden_shovel", "minecraft:wooden_shovel", 1, orderedInputs("minecraft:stick", 2, "minecraft:oak_planks", 1)),
            craft("minecraft:stone_pickaxe", "minecraft:stone_pickaxe", 1, orderedInputs("minecraft:stick", 2, "minecraft:cobblestone", 3)),
            craft("minecraft:stone_axe", "minecraft:stone_axe", 1, orderedInputs("minecraft:stick", 2, "minecraft:cobblestone", 3)),
            craft("minecraft:stone_shovel", "minecraft:stone_shovel", 1, orderedInputs("minecraft:stick", 2, "minecraft:cobblestone", 1)),
            craft("minecraft:light_blue_stained_glass", "minecraft:light_blue_stained_glass", 8, orderedInputs("minecraft:light_blue_dye", 1, "minecraft:glass", 8)),
            smelt("minecraft:glass", "minecraft:glass", "minecraft:sand"),
            craft("minecraft:glass_pane", "minecraft:glass_pane", 16, Map.of(id("minecraft:glass"), 6)),
            craft("minecraft:light_blue_dye_from_blue_orchid", "minecraft:light_blue_dye", 1, Map.of(id("minecraft:blue_orchid"), 1)),
            craft("minecraft:white_concrete_powder", "minecraft:white_concrete_powder", 8, orderedInputs("minecraft:white_dye", 1, "minecraft:gravel", 4, "minecraft:sand", 4)),
            craft("minecraft:white_dye_from_lily_of_the_valley", "minecraft:white_dye", 1, Map.of(id("minecraft:lily_of_the_valley"), 1)),
            smelt("minecraft:stone", "minecraft:stone", "minecraft:cobblestone"),
            smelt("minecraft:smooth_stone", "minecraft:smooth_stone", "minecraft:stone"),
            craft("minecraft:stone_bricks", "minecraft:stone_bricks", 4, Map.of(id("minecraft:stone"), 4)),
            craft("minecraft:polished_andesite", "minecraft:polished_andesite", 4, Map.of(id("minecraft:andesite"), 4)),
            craft("minecraft:polished_granite", "minecraft:polished_granite", 4, Map.of(id("minecraft:granite"), 4)),
            craft("minecraft:polished_diorite", "minecraft:polished_diorite", 4, Map.of(id("minecraft:diorite"), 4)),
            craft("minecraft:polished_deepslate", "minecraft:polished_deepslate", 4, Map.of(id("minecraft:cobbled_deepslate"), 4)),
            craft("minecraft:deepslate_bricks", "minecraft:deepslate_bricks", 4, Map.of(id("minecraft:polished_deepslate"), 4)),
            craft("minecraft:deepslate_tiles", "minecraft:deepslate_tiles", 4, Map.of(id("minecraft:deepslate_bricks"), 4)),
            craft("minecraft:sandstone", "minecraft:sandstone", 1, Map.of(id("minecraft:sand"), 4)),
            craft("minecraft:cut_sandstone", "minecraft:cut_sandstone", 4, Map.of(id("minecraft:sandstone"), 4)),
            smelt("minecraft:smooth_sandstone", "minecraft:smooth_sandstone", "minecraft:sandstone"),
            smelt("minecraft:brick", "minecraft:brick", "minecraft:clay_ball"),
            craft("minecraft:bricks", "minecraft:bricks", 1, Map.of(id("minecraft:brick"), 4)),
            smelt("minecraft:copper_ingot_from_smelting_raw_copper", "minecraft:copper_ingot", "minecraft:raw_copper"),
            craft("minecraft:copper_block", "minecraft:copper_block", 1, Map.of(id("minecraft:copper_ingot"), 9)),
            smelt("minecraft:iron_ingot_from_smelting_raw_iron", "minecraft:iron_ingot", "minecraft:raw_iron"),
            craft("minecraft:iron_block", "minecraft:iron_block", 1, Map.of(id("minecraft:iron_ingot"), 9)),
            smelt("minecraft:gold_ingot_from_smelting_raw_gold", "minecraft:gold_ingot", "minecraft:raw_gold"),
            craft("minecraft:gold_block", "minecraft:gold_block", 1, Map.of(id("minecraft:gold_ingot"), 9)));

    /**
     * Each source maps one or more breakable blocks to the item they drop, the drops expected per
     * block, and an optional tool tag. Example: breaking a clay block is expected to give 4 clay
     * balls and names the shovel tag. Breaking stone gives cobblestone, which is the input the
     * stone smelt recipe needs. Ore entries list both the plain and the deepslate variant.
     */
    private static final List<ProcurementGatherSource> GATHER_SOURCES = List.of(
            gather("tideforge_foremen:chop_oak", "minecraft:oak_log", Set.of(id("minecraft:oak_log")), 1, null),
            gather("tideforge_foremen:chop_spruce", "minecraft:spruce_log", Set.of(id("minecraft:spruce_log")), 1, null),
            gather("tideforge_foremen:chop_birch", "minecraft:birch_log", Set.of(id("minecraft:birch_log")), 1, null),
            gather("tideforge_foremen:chop_jungle", "minecraft:jungle_log", Set.of(id("minecraft:jungle_log")), 1, null),
            gather("tideforge_foremen:chop_acacia", "minecraft:acacia_log", Set.of(id("minecraft:acacia_log")), 1, null),
            gather("tideforge_foremen:chop_dark_oak", "minecraft:dark_oak_log", Set.of(id("minecraft:dark_oak_log")), 1, null),
            gather("tideforge_foremen:chop_mangrove", "minecraft:mangrove_log", Set.of(id("minecraft:mangrove_log")), 1, null),
            gather("tideforge_foremen:chop_cherry", "minecraft:cherry_log", Set.of(id("minecraft:cherry_log")), 1, null),
            gather("tideforge_foremen:dig_sand", "minecraft:sand", Set.of(id("minecraft:sand")), 1, null),
            gather("tideforge_foremen:dig_gravel", "minecraft:gravel", Set.of(id("minecraft:gravel")), 1, null),
            gather("tideforge_foremen:pick_blue_orchid", "minecraft:blue_orchid", Set.of(id("minecraft:blue_orchid")), 1, null),
            gather("tideforge_foremen:pick_lily", "minecraft:lily_of_the_valley", Set.of(id("minecraft:lily_of_the_valley")), 1, null),
            gather("tideforge_foremen:mine_copper", "minecraft:raw_copper", Set.of(id("minecraft:copper_ore"), id("minecraft:deepslate_copper_ore")), 2, "minecraft:mineable/pickaxe"),
            gather("tideforge_foremen:mine_stone", "minecraft:cobblestone", Set.of(id("minecraft:stone")), 1, "minecraft:mineable/pickaxe"),
            gather("tideforge_foremen:mine_andesite", "minecraft:andesite", Set.of(id("minecraft:andesite")), 1, "minecraft:mineable/pickaxe"),
            gather("tideforge_foremen:mine_granite", "minecraft:granite", Set.of(id("minecraft:granite")), 1, "minecraft:mineable/pickaxe"),
            gather("tideforge_foremen:mine_diorite", "minecraft:diorite", Set.of(id("minecraft:diorite")), 1, "minecraft:mineable/pickaxe"),
            gather("tideforge_foremen:mine_deepslate", "minecraft:cobbled_deepslate", Set.of(id("minecraft:deepslate")), 1, "minecraft:mineable/pickaxe"),
            gather("tideforge_foremen:dig_clay", "minecraft:clay_ball", Set.of(id("minecraft:clay")), 4, "minecraft:mineable/shovel"),
            gather("tideforge_foremen:mine_iron", "minecraft:raw_iron", Set.of(id("minecraft:iron_ore"), id("minecraft:deepslate_iron_ore")), 1, "minecraft:mineable/pickaxe"),
            gather("tideforge_foremen:mine_gold", "minecraft:raw_gold", Set.of(id("minecraft:gold_ore"), id("minecraft:deepslate_gold_ore")), 1, "minecraft:mineable/pickaxe"),
            gather("tideforge_foremen:mine_coal", "minecraft:coal", Set.of(id("minecraft:coal_ore"), id("minecraft:deepslate_coal_ore")), 1, "minecraft:mineable/pickaxe"));

    /**
     * Built after RECIPES and GATHER_SOURCES so both are already initialized when fixed() receives
     * them.
     */
    public static final ProcurementCatalog SURVIVAL_V1 = ProcurementCatalog.fixed(RECIPES, GATHER_SOURCES);

    private ForemanProcurementCatalogs() {
    }

    /**
     * Linear scan of RECIPES only. A null id or an unknown id returns null instead of throwing. If
     * two recipes ever shared an id, the first listed would win.
     */
    static ProcurementRecipe recipe(ResourceLocation id) {
        if (id == null) {
            return null;
        }
        return RECIPES.stream().filter(recipe -> recipe.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Same contract as recipe(): a linear scan of GATHER_SOURCES that returns null for a null or
     * unmatched id and takes the first match.
     */
    static ProcurementGatherSource gatherSource(ResourceLocation id) {
        if (id == null) {
            return null;
        }
        return GATHER_SOURCES.stream().filter(source -> source.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Returns the List.of instance itself; it is unmodifiable, so callers cannot change the
     * catalog through it.
     */
    static List<ProcurementGatherSource> allGatherSources() {
        return GATHER_SOURCES;
    }

    /**
     * count is the number of result items one craft produces, and inputs gives the per-craft
     * consumption. The station is always CRAFTING_TABLE.
     */
    private static ProcurementRecipe craft(
            String id,
            String result,
            int count,
            Map<ResourceLocation, Integer> inputs) {
        return new ProcurementRecipe(id(id), ProcurementActionKind.CRAFT, id(result), count, inputs, CRAFTING_TABLE);
    }

    /**
     * Smelting is fixed at one input item to one result item, processed at FURNACE.
     */
    private static ProcurementRecipe smelt(String id, String result, String input) {
        return new ProcurementRecipe(id(id), ProcurementActionKind.SMELT, id(result), 1, Map.of(id(input), 1), FURNACE);
    }

    private static ProcurementGatherSource gather(
            String id,
            String item,
            Set<ResourceLocation> blocks,
            int expectedDrops,
            String requiredTag) {
        // A null tag becomes Optional.empty(), meaning no tool tag is attached; otherwise the tag
        // string is parsed like any other id.
        return new ProcurementGatherSource(id(id), id(item), blocks, expectedDrops, requiredTag == null ? Optional.empty() : Optional.of(id(requiredTag)));
    }

    /**
     * Every string in the catalog passes through here. A malformed id would therefore throw during
     * static initialization, and the whole class would fail to load rather than one entry being
     * skipped.
     */
    private static ResourceLocation id(String value) {
        return new ResourceLocation(value);
    }

    /**
     * Takes alternating item-id strings and Integer counts. A null, empty or odd-length argument
     * array is rejected before any parsing.
     */
    private static Map<ResourceLocation, Integer> orderedInputs(Object... values) {
        if (values == null || values.length == 0 || values.length % 2 != 0) {
            throw new IllegalArgumentException("Ordered recipe inputs require item/count pairs");
        }
        // LinkedHashMap keeps insertion order, so ("minecraft:stick", 2, "minecraft:oak_planks",
        // 3) yields {stick=2, oak_planks=3} in that order.
        LinkedHashMap<ResourceLocation, Integer> inputs = new LinkedHashMap<>();
        for (int index = 0; index < values.length; index += 2) {
            // Each pair must be a String followed by a positive Integer; the pattern variables
            // bind item and count for the put. A repeated item would overwrite its earlier count
            // but keep its first position.
            if (!(values[index] instanceof String item) || !(values[index + 1] instanceof Integer count) || count <= 0) {
                throw new IllegalArgumentException("Invalid ordered recipe input");
            }
            inputs.put(id(item), count);
        }
        return inputs;
    }
}
