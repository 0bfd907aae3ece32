// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemTags {
    public static final TagKey<Item> f_271207_ = create("axes");
    public static final TagKey<Item> f_271360_ = create("pickaxes");
    public static final TagKey<Item> f_271138_ = create("shovels");
    public static final TagKey<Item> f_271298_ = create("hoes");

    private static TagKey<Item> create(String path) {
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", path));
    }
}
