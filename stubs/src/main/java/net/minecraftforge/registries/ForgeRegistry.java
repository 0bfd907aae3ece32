// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// One registry: ids to values in registration order. Also serves as the vanilla Registry view.
public class ForgeRegistry<V> implements IForgeRegistry<V>, Registry<V> {
    private static final Map<ResourceLocation, ForgeRegistry<?>> BY_NAME = new LinkedHashMap<>();
    private final ResourceKey<Registry<V>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    private ForgeRegistry(ResourceKey<Registry<V>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    // The registry for a registry key, created on first use (defaultKey: the id served for unknown ids).
    @SuppressWarnings("unchecked")
    public static synchronized <V> ForgeRegistry<V> of(ResourceKey<? extends Registry<V>> key, String defaultKey) {
        return (ForgeRegistry<V>) BY_NAME.computeIfAbsent(key.m_135782_(), name ->
                new ForgeRegistry<>((ResourceKey<Registry<V>>) key, defaultKey == null ? null : new ResourceLocation(defaultKey)));
    }

    @SuppressWarnings("unchecked")
    public static synchronized <V> ForgeRegistry<V> of(ResourceKey<? extends Registry<V>> key) {
        ForgeRegistry<?> existing = BY_NAME.get(key.m_135782_());
        return existing != null ? (ForgeRegistry<V>) existing : of(key, null);
    }

    // The registry named by a registry id (e.g. minecraft:block), or null when none exists.
    public static synchronized ForgeRegistry<?> byName(ResourceLocation registryName) {
        return BY_NAME.get(registryName);
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return key.m_135782_();
    }

    /**
     * A name without a namespace gets minecraft here, where Forge prefixes the id of the mod being
     * loaded.
     */
    @Override
    public void register(String name, V value) {
        register(new ResourceLocation(name), value);
    }

    /**
     * Accepts registrations at any time, unlike Forge, whose registries lock after loading and
     * reject late entries.
     */
    @Override
    public synchronized void register(ResourceLocation id, V value) {
        if (value == null) throw new IllegalArgumentException("Can't register null for " + id + " in " + getRegistryName());
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration of " + id + " in " + getRegistryName());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + getRegistryName() + ": " + id + " and " + byValue.get(value));
        byId.put(id, value);
        byValue.put(value, id);
        if (value instanceof net.minecraft.world.level.block.Block block) block.setRegistryId(id);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public boolean containsValue(V value) {
        return byValue.containsKey(value);
    }

    @Override
    public V getValue(ResourceLocation id) {
        V value = id == null ? null : byId.get(id);
        return value == null && defaultKey != null ? byId.get(defaultKey) : value;
    }

    @Override
    public ResourceLocation getKey(V value) {
        return value == null ? null : byValue.get(value);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Collection<V> getValues() {
        return Collections.unmodifiableCollection(byId.values());
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    /**
     * Forge's own ForgeRegistry is not a vanilla Registry and hands out a separate wrapper, while
     * this one object answers both APIs.
     */
    @Override
    public ResourceKey<? extends Registry<V>> m_123023_() {
        return key;
    }

    @Override
    public ResourceLocation m_7981_(V value) {
        return getKey(value);
    }

    @Override
    public V m_7745_(ResourceLocation id) {
        return getValue(id);
    }

    @Override
    public boolean m_7804_(ResourceLocation id) {
        return containsKey(id);
    }

    @Override
    public Set<ResourceLocation> m_6566_() {
        return getKeys();
    }

    @Override
    public String toString() {
        return "Registry[" + getRegistryName() + "]";
    }
}
