// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockTags {
    public static final TagKey<Block> f_13106_ = create("logs");
    public static final TagKey<Block> f_13035_ = create("leaves");
    public static final TagKey<Block> f_144282_ = create("mineable/pickaxe");
    public static final TagKey<Block> f_144283_ = create("mineable/shovel");
    public static final TagKey<Block> f_144280_ = create("mineable/axe");
    public static final TagKey<Block> f_13073_ = create("crops");
    public static final TagKey<Block> f_13103_ = create("beds");
    public static final TagKey<Block> f_13038_ = create("fire");

    private static TagKey<Block> create(String path) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", path));
    }
}
