// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block.Form;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The vanilla blocks the stand-in knows, registered in ForgeRegistries.BLOCKS under their vanilla
 * ids when this class initialises. Only the ones the mod names have constants; the others are
 * found by id. Hardness and harvest tier follow the survival game; drops are the block's own item
 * unless noted (stone gives cobblestone, ores give their raw item, leaves and glass give nothing).
 */
public class Blocks {
    public static final Block f_50016_ = register("air", new Block(0F, -1, Form.AIR, SoundType.EMPTY));
    public static final Block f_50087_ = register("chest", new ChestBlock(2.5F, SoundType.WOOD));
    public static final Block f_50618_ = register("barrel", new BarrelBlock(2.5F, SoundType.WOOD));
    public static final Block f_50091_ = register("crafting_table", new Block(2.5F, -1, Form.SOLID, SoundType.WOOD));
    public static final Block f_50094_ = register("furnace", new AbstractFurnaceBlock(3.5F, 0, SoundType.STONE));
    // Contact hazards (ForemanSafety): fire, soul fire, cactus, magma, campfires, berry bush, wither rose, powder snow.
    public static final Block f_50083_ = register("fire", new Block(0F, -1, Form.PLANT, SoundType.EMPTY).drops(null, 0).replaceable());
    public static final Block f_50084_ = register("soul_fire", new Block(0F, -1, Form.PLANT, SoundType.EMPTY).drops(null, 0).replaceable());
    public static final Block f_50128_ = register("cactus", new Block(0.4F, -1, Form.SOLID, SoundType.GRASS));
    public static final Block f_50450_ = register("magma_block", new Block(0.5F, 0, Form.SOLID, SoundType.STONE));
    /**
     * Campfires drop their own item here; in the game a campfire broken without Silk Touch drops
     * charcoal, and a soul campfire drops soul soil.
     */
    public static final Block f_50683_ = register("campfire", new Block(2.0F, -1, Form.SOLID, SoundType.WOOD));
    public static final Block f_50684_ = register("soul_campfire", new Block(2.0F, -1, Form.SOLID, SoundType.WOOD));
    public static final Block f_50685_ = register("sweet_berry_bush", new Block(0F, -1, Form.PLANT, SoundType.GRASS).drops("minecraft:sweet_berries", 1));
    public static final Block f_50070_ = register("wither_rose", new Block(0F, -1, Form.PLANT, SoundType.GRASS));
    public static final Block f_152499_ = register("powder_snow", new Block(0.25F, -1, Form.PLANT, SoundType.SAND).drops(null, 0));

    public static final Block f_49990_ = register("water", new Block(100F, -1, Form.FLUID, SoundType.EMPTY));
    public static final Block f_49991_ = register("lava", new Block(100F, -1, Form.FLUID, SoundType.EMPTY));

    static {
        register("bedrock", new Block(-1F, -1, Form.SOLID, SoundType.STONE));
        register("stone", new Block(1.5F, 0, Form.SOLID, SoundType.STONE).drops("minecraft:cobblestone", 1));
        for (String name : new String[] {"granite", "diorite", "andesite", "polished_granite", "polished_diorite",
                "polished_andesite", "stone_bricks"}) {
            register(name, new Block(1.5F, 0, Form.SOLID, SoundType.STONE));
        }
        register("cobblestone", new Block(2.0F, 0, Form.SOLID, SoundType.STONE));
        register("deepslate", new Block(3.0F, 0, Form.SOLID, SoundType.STONE).drops("minecraft:cobbled_deepslate", 1));
        for (String name : new String[] {"cobbled_deepslate", "polished_deepslate", "deepslate_bricks", "deepslate_tiles"}) {
            register(name, new Block(3.5F, 0, Form.SOLID, SoundType.STONE));
        }
        register("smooth_stone", new Block(2.0F, 0, Form.SOLID, SoundType.STONE));
        register("bricks", new Block(2.0F, 0, Form.SOLID, SoundType.STONE));
        register("sandstone", new Block(0.8F, 0, Form.SOLID, SoundType.STONE));
        register("cut_sandstone", new Block(0.8F, 0, Form.SOLID, SoundType.STONE));
        register("smooth_sandstone", new Block(2.0F, 0, Form.SOLID, SoundType.STONE));
        register("dirt", new Block(0.5F, -1, Form.SOLID, SoundType.GRAVEL));
        register("coarse_dirt", new Block(0.5F, -1, Form.SOLID, SoundType.GRAVEL));
        register("grass_block", new Block(0.6F, -1, Form.SOLID, SoundType.GRASS).drops("minecraft:dirt", 1));
        register("clay", new Block(0.6F, -1, Form.SOLID, SoundType.GRAVEL).drops("minecraft:clay_ball", 4));
        register("sand", new FallingBlock(0.5F, SoundType.SAND));
        register("red_sand", new FallingBlock(0.5F, SoundType.SAND));
        // Gravel always drops itself here; in the game it sometimes drops flint instead.
        register("gravel", new FallingBlock(0.6F, SoundType.GRAVEL));
        register("white_concrete_powder", new FallingBlock(0.5F, SoundType.SAND));
        for (String wood : new String[] {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry"}) {
            register(wood + "_log", new Block(2.0F, -1, Form.SOLID, SoundType.WOOD));
            register(wood + "_planks", new Block(2.0F, -1, Form.SOLID, SoundType.WOOD));
            // Leaves drop nothing here; in the game they sometimes drop saplings and sticks, and
            // oak and dark oak leaves also drop apples.
            register(wood + "_leaves", new Block(0.2F, -1, Form.SOLID, SoundType.GRASS).drops(null, 0));
        }
        for (String name : new String[] {"dandelion", "poppy", "blue_orchid", "lily_of_the_valley"}) {
            register(name, new Block(0F, -1, Form.PLANT, SoundType.GRASS));
        }
        for (String name : new String[] {"grass", "tall_grass", "fern"}) {
            // These drop nothing here; in the game grass and ferns sometimes drop wheat seeds.
            register(name, new Block(0F, -1, Form.PLANT, SoundType.GRASS).drops(null, 0).replaceable());
        }
        register("coal_ore", new Block(3.0F, 0, Form.SOLID, SoundType.STONE).drops("minecraft:coal", 1));
        register("deepslate_coal_ore", new Block(4.5F, 0, Form.SOLID, SoundType.STONE).drops("minecraft:coal", 1));
        register("iron_ore", new Block(3.0F, 1, Form.SOLID, SoundType.STONE).drops("minecraft:raw_iron", 1));
        register("deepslate_iron_ore", new Block(4.5F, 1, Form.SOLID, SoundType.STONE).drops("minecraft:raw_iron", 1));
        // Copper ores drop a fixed two raw copper here; in the game the count varies from two to
        // five before Fortune.
        register("copper_ore", new Block(3.0F, 1, Form.SOLID, SoundType.STONE).drops("minecraft:raw_copper", 2));
        register("deepslate_copper_ore", new Block(4.5F, 1, Form.SOLID, SoundType.STONE).drops("minecraft:raw_copper", 2));
        register("gold_ore", new Block(3.0F, 2, Form.SOLID, SoundType.STONE).drops("minecraft:raw_gold", 1));
        register("deepslate_gold_ore", new Block(4.5F, 2, Form.SOLID, SoundType.STONE).drops("minecraft:raw_gold", 1));
        register("copper_block", new Block(3.0F, 1, Form.SOLID, SoundType.METAL));
        register("iron_block", new Block(5.0F, 1, Form.SOLID, SoundType.METAL));
        register("gold_block", new Block(3.0F, 2, Form.SOLID, SoundType.METAL));
        register("glass", new Block(0.3F, -1, Form.SOLID, SoundType.GLASS).drops(null, 0));
        register("glass_pane", new Block(0.3F, -1, Form.SOLID, SoundType.GLASS).drops(null, 0));
        register("light_blue_stained_glass", new Block(0.3F, -1, Form.SOLID, SoundType.GLASS).drops(null, 0));
        register("bell", new Block(5.0F, 0, Form.SOLID, SoundType.METAL));
        register("white_bed", new Block(0.2F, -1, Form.SOLID, SoundType.WOOD));
    }

    private static Block register(String name, Block block) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        block.setRegistryId(id);
        ForgeRegistries.BLOCKS.register(id, block);
        return block;
    }

    /** A registered block by id, or air. */
    public static Block byId(String id) {
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(id));
        return block == null ? f_50016_ : block;
    }

    /** Touching this forces the constants above to register. */
    public static void bootstrap() {
    }
}
