// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

/**
 * Only eight registries, each an in-memory ForgeRegistry, while the real Forge class also lists
 * sound events, fluids and many more.
 */
public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = ForgeRegistry.of(Registries.f_256747_, "minecraft:air");
    public static final IForgeRegistry<Item> ITEMS = ForgeRegistry.of(Registries.f_256913_, "minecraft:air");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = ForgeRegistry.of(Registries.f_256939_, "minecraft:pig");
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = ForgeRegistry.of(Registries.f_256798_);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = ForgeRegistry.of(Registries.f_256929_);
    public static final IForgeRegistry<Biome> BIOMES = ForgeRegistry.of(Registries.f_256952_);
    public static final IForgeRegistry<PaintingVariant> PAINTING_VARIANTS = ForgeRegistry.of(Registries.f_256836_);
    public static final IForgeRegistry<CreativeModeTab> CREATIVE_MODE_TABS = ForgeRegistry.of(Registries.f_279569_);
}
