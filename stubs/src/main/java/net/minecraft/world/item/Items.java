// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The vanilla items, registered in ForgeRegistries.ITEMS under their vanilla ids when this class
 * initialises: the constants the mod names, a few more that recipes, tags and tools need, and one
 * block item for every registered block that has none yet (fluids and fire have no item).
 * An id that names a registered block gets a BlockItem of that block.
 */
public class Items {
    static {
        Blocks.bootstrap();
        register("bucket");
    }

    public static final Item f_41852_ = register("air");
    public static final Item f_151013_ = register("flowering_azalea");
    public static final Item f_151020_ = register("pointed_dripstone");
    public static final Item f_151022_ = register("tinted_glass");
    public static final Item f_151041_ = register("lightning_rod");
    public static final Item f_151049_ = register("amethyst_shard");
    public static final Item f_151058_ = register("bundle");
    public static final Item f_151059_ = register("spyglass");
    public static final Item f_186364_ = register("music_disc_otherside");
    public static final Item f_220211_ = register("recovery_compass");
    public static final Item f_220224_ = register("echo_shard");
    public static final Item f_41832_ = register("rail");
    public static final Item f_41869_ = register("piston");
    public static final Item f_41904_ = register("magma_block");
    public static final Item f_41951_ = register("dead_bush");
    public static final Item f_41960_ = register("crafting_table");
    public static final Item f_41995_ = register("bricks");
    public static final Item f_41997_ = register("bookshelf");
    public static final Item f_42008_ = register("oak_stairs");
    public static final Item f_42009_ = register("chest");
    public static final Item f_42018_ = register("stone_bricks");
    public static final Item f_42026_ = register("scaffolding");
    public static final Item f_42065_ = register("beacon");
    public static final Item f_42127_ = register("barrier");
    public static final Item f_42155_ = register("hopper");
    public static final Item f_42193_ = register("prismarine");
    public static final Item f_42199_ = register("red_sandstone");
    public static final Item f_42203_ = register("red_glazed_terracotta");
    public static final Item f_42206_ = register("sunflower");
    public static final Item f_42215_ = register("end_rod");
    public static final Item f_42217_ = register("lime_stained_glass");
    public static final Item f_42247_ = register("red_wool");
    public static final Item f_42303_ = register("repeater");
    public static final Item f_42304_ = register("lime_wool");
    public static final Item f_42308_ = register("glowstone_dust");
    public static final Item f_42313_ = register("gunpowder");
    public static final Item f_42341_ = register("iron_bars");
    public static final Item f_42342_ = register("oak_door");
    public static final Item f_42351_ = register("anvil");
    public static final Item f_42383_ = register("iron_sword");
    public static final Item f_42385_ = register("iron_pickaxe");
    public static final Item f_42412_ = register("arrow");
    public static final Item f_42417_ = register("gold_ingot");
    public static final Item f_42423_ = register("wooden_axe");
    public static final Item f_42426_ = register("stone_shovel");
    public static final Item f_42427_ = register("stone_pickaxe");
    public static final Item f_42428_ = register("stone_axe");
    public static final Item f_42438_ = register("oak_sign");
    public static final Item f_42451_ = register("redstone");
    public static final Item f_42453_ = register("oak_boat");
    public static final Item f_42455_ = register("milk_bucket");
    public static final Item f_42476_ = register("golden_helmet");
    public static final Item f_42490_ = register("player_head");
    public static final Item f_42497_ = register("red_dye");
    public static final Item f_42516_ = register("paper");
    public static final Item f_42517_ = register("book");
    public static final Item f_42519_ = register("chest_minecart");
    public static final Item f_42522_ = register("compass");
    public static final Item f_42524_ = register("clock");
    public static final Item f_42540_ = register("lime_dye");
    public static final Item f_42543_ = register("brewing_stand");
    public static final Item f_42545_ = register("feather");
    public static final Item f_42570_ = register("cake");
    public static final Item f_42573_ = register("map");
    public static final Item f_42574_ = register("shears");
    public static final Item f_42612_ = register("experience_bottle");
    public static final Item f_42614_ = register("writable_book");
    public static final Item f_42616_ = register("emerald");
    public static final Item f_42655_ = register("lead");
    public static final Item f_42656_ = register("name_tag");
    public static final Item f_42660_ = register("white_banner");
    public static final Item f_42676_ = register("filled_map");
    public static final Item f_42677_ = register("cookie");
    public static final Item f_42680_ = register("armor_stand");
    public static final Item f_42686_ = register("nether_star");
    public static final Item f_42688_ = register("firework_rocket");
    public static final Item f_42690_ = register("enchanted_book");
    public static final Item f_42716_ = register("heart_of_the_sea");
    public static final Item f_42717_ = register("crossbow");
    public static final Item f_42729_ = register("lantern");
    public static final Item f_42737_ = register("spectral_arrow");
    public static final Item f_42740_ = register("shield");
    public static final Item f_42741_ = register("elytra");
    public static final Item f_42750_ = register("knowledge_book");
    public static final Item f_42768_ = register("barrel");
    public static final Item f_42774_ = register("lectern");
    public static final Item f_42777_ = register("bell");
    public static final Item f_42781_ = register("campfire");
    public static final Item f_42787_ = register("honeycomb");
    public static final Item f_42793_ = register("target");
    public static final Item f_42799_ = register("oak_sapling");

    static {
        for (String id : new String[] {
                "stick", "coal", "charcoal", "raw_iron", "raw_copper", "raw_gold", "iron_ingot", "copper_ingot",
                "netherite_ingot", "diamond", "clay_ball", "brick", "light_blue_dye", "white_dye", "bone_meal", "flint",
                "wheat", "wheat_seeds", "bone", "string", "leather", "egg", "apple", "bread",
                "torch", "ladder", "water_bucket", "lava_bucket", "wooden_pickaxe", "wooden_shovel", "wooden_hoe",
                "wooden_sword", "stone_hoe", "stone_sword", "iron_axe", "iron_shovel", "iron_hoe", "golden_pickaxe", "golden_axe",
                "golden_shovel", "golden_hoe", "golden_sword", "diamond_pickaxe", "diamond_axe", "diamond_shovel", "diamond_hoe", "diamond_sword",
                "netherite_pickaxe", "netherite_axe", "netherite_shovel", "netherite_hoe", "netherite_sword", "bow", "flint_and_steel", "fishing_rod",
                "trident", "totem_of_undying", "saddle", "ender_pearl", "snowball"}) {
            register(id);
        }
        bootstrapBlockItems();
    }

    /** Touching this forces the constants above to register. */
    public static void bootstrap() {
    }

    /** Gives every registered block without an item its BlockItem (also for blocks registered later). */
    public static void bootstrapBlockItems() {
        // Unlike Minecraft, where blocks such as wall torches, potted plants or crops have no item
        // of their own, every registered block here gets a BlockItem under its own id, apart from
        // water, lava and fire blocks.
        for (Block block : ForgeRegistries.BLOCKS.getValues().toArray(new Block[0])) {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
            if (id == null || ForgeRegistries.ITEMS.containsKey(id)) continue;
            String path = id.m_135815_();
            if (path.equals("water") || path.equals("lava") || path.endsWith("fire")) continue;
            ForgeRegistries.ITEMS.register(id, new BlockItem(block, new Item.Properties()));
        }
    }

    private static Item register(String path) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        Item.Properties properties = propertiesFor(path);
        // An item becomes a BlockItem only when a block has the same id. Items that place a block
        // with another id in Minecraft (redstone places redstone wire, wheat seeds place wheat,
        // string places tripwire) are plain items here unless a block is registered under the
        // item's own id.
        Block block = path.equals("air") ? null : ForgeRegistries.BLOCKS.getValue(id);
        Item item = block != null && ForgeRegistries.BLOCKS.getKey(block).equals(id)
                ? new BlockItem(block, properties) : new Item(properties);
        ForgeRegistries.ITEMS.register(id, item);
        return item;
    }

    /** Stack size, durability and remainder by the kind of item the id names. */
    private static Item.Properties propertiesFor(String path) {
        // No netherite item is made fire resistant here, unlike Minecraft, where netherite items
        // survive fire and lava.
        Item.Properties properties = new Item.Properties();
        int uses = durability(path);
        if (uses > 0) return properties.durability(uses);
        ResourceLocation bucket = new ResourceLocation("minecraft", "bucket");
        if (path.endsWith("_bucket") && ForgeRegistries.ITEMS.containsKey(bucket)) {
            properties.craftRemainder(ForgeRegistries.ITEMS.getValue(bucket));
        }
        if (path.endsWith("_bucket") || path.endsWith("_boat") || path.endsWith("minecart") || path.endsWith("_book")
                || path.equals("cake") || path.startsWith("music_disc") || path.equals("spyglass") || path.equals("bundle")
                || path.equals("saddle") || path.equals("totem_of_undying")) {
            properties.m_41487_(1);
        } else if (path.equals("bucket") || path.endsWith("_sign") || path.endsWith("_banner") || path.equals("snowball")
                || path.equals("egg") || path.equals("ender_pearl") || path.equals("armor_stand")) {
            properties.m_41487_(16);
        }
        return properties;
    }

    private static int durability(String path) {
        String kind = path.substring(path.lastIndexOf('_') + 1);
        boolean tool = kind.equals("pickaxe") || kind.equals("axe") || kind.equals("shovel") || kind.equals("hoe")
                || kind.equals("sword");
        if (tool) {
            if (path.startsWith("wooden_")) return 59;
            if (path.startsWith("stone_")) return 131;
            if (path.startsWith("iron_")) return 250;
            if (path.startsWith("golden_")) return 32;
            if (path.startsWith("diamond_")) return 1561;
            if (path.startsWith("netherite_")) return 2031;
        }
        return switch (path) {
            case "shears" -> 238;
            case "bow" -> 384;
            case "crossbow" -> 465;
            case "shield" -> 336;
            case "trident" -> 250;
            case "elytra" -> 432;
            case "fishing_rod", "flint_and_steel" -> 64;
            case "golden_helmet" -> 77;
            default -> 0;
        };
    }
}
