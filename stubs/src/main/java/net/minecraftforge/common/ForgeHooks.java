// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class ForgeHooks {
    /** Furnace fuel ticks of a stack (vanilla fuel values); 0 when it is no fuel. */
    public static int getBurnTime(ItemStack stack, RecipeType<?> recipeType) {
        if (stack.m_41619_()) return 0;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // recipeType is never read, and items outside the minecraft namespace always give 0 here,
        // unlike Forge, which asks the item's own burn time and posts a fuel event, so modded
        // fuels can burn there.
        if (id == null || !id.m_135827_().equals("minecraft")) return 0;
        String path = id.m_135815_();
        boolean netherWood = path.startsWith("crimson_") || path.startsWith("warped_");
        switch (path) {
            case "lava_bucket": return 20000;
            case "coal_block": return 16000;
            case "dried_kelp_block": return 4001;
            case "blaze_rod": return 2400;
            case "coal", "charcoal": return 1600;
            case "stick", "bowl", "bamboo_mosaic_slab": return 100;
            case "bamboo", "scaffolding": return 50;
            case "crafting_table", "cartography_table", "fletching_table", "smithing_table", "loom", "chest",
                    "trapped_chest", "barrel", "bookshelf", "chiseled_bookshelf", "lectern", "composter", "jukebox",
                    "note_block", "daylight_detector", "bamboo_block", "stripped_bamboo_block", "bamboo_mosaic",
                    "bamboo_mosaic_stairs", "fishing_rod", "ladder": return 300;
            case "crossbow", "bow": return 300;
            case "wooden_sword", "wooden_shovel", "wooden_pickaxe", "wooden_axe", "wooden_hoe": return 200;
            default: break;
        }
        if (netherWood) return 0;
        if (path.endsWith("_planks") || path.endsWith("_log") || path.endsWith("_wood") || path.endsWith("_fence")
                || path.endsWith("_fence_gate") || path.endsWith("_stairs") && isWoodName(path)
                || path.endsWith("_trapdoor") && isWoodName(path) || path.endsWith("_pressure_plate") && isWoodName(path)) {
            return 300;
        }
        if (path.endsWith("_slab") && isWoodName(path)) return 150;
        if (path.endsWith("_door") && isWoodName(path) || path.endsWith("_sign") && !path.endsWith("_hanging_sign")) return 200;
        if (path.endsWith("_boat") || path.endsWith("_raft")) return 1200;
        if (path.endsWith("_sapling") || path.endsWith("_wool") || path.endsWith("_button") && isWoodName(path)) return 100;
        if (path.endsWith("_carpet")) return 67;
        return 0;
    }

    private static boolean isWoodName(String path) {
        for (String wood : new String[] {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "bamboo"}) {
            if (path.startsWith(wood + "_")) return true;
        }
        return false;
    }

    /** Posts BlockEvent.BreakEvent; -1 when a listener canceled the break, else the experience to drop (0). */
    public static int onBlockBreakEvent(Level level, GameType gameType, ServerPlayer player, BlockPos pos) {
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), player);
        MinecraftForge.EVENT_BUS.post(event);
        // gameType is ignored and a break that goes ahead always yields 0, unlike Forge, which
        // checks game-mode restrictions before posting and returns the event's experience to drop.
        return event.isCanceled() ? -1 : 0;
    }

    /** Posts PlayerInteractEvent.EntityInteract; its cancellation result when a listener canceled, else null. */
    public static InteractionResult onInteractEntity(Player player, Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player, hand, target);
        return MinecraftForge.EVENT_BUS.post(event) ? event.getCancellationResult() : null;
    }

    /** Posts PlayerInteractEvent.RightClickItem; its cancellation result when a listener canceled, else null. */
    public static InteractionResult onItemRightClick(Player player, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        return MinecraftForge.EVENT_BUS.post(event) ? event.getCancellationResult() : null;
    }

    /** Posts PlayerInteractEvent.RightClickBlock; the caller checks isCanceled and getCancellationResult. */
    public static PlayerInteractEvent.RightClickBlock onRightClickBlock(Player player, InteractionHand hand, BlockPos pos) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }
}
