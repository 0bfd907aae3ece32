// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only part of Forge's interface; the real one adds getDefaultKey, tags() and more.
 */
public interface IForgeRegistry<V> extends Iterable<V> {
    ResourceKey<Registry<V>> getRegistryKey();

    ResourceLocation getRegistryName();

    void register(String name, V value);

    void register(ResourceLocation id, V value);

    boolean containsKey(ResourceLocation id);

    boolean containsValue(V value);

    V getValue(ResourceLocation id);

    ResourceLocation getKey(V value);

    Set<ResourceLocation> getKeys();

    Collection<V> getValues();
}
