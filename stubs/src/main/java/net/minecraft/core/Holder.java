// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagManager;

public interface Holder<T> {
    T m_203334_();

    Optional<ResourceKey<T>> m_203543_();

    default boolean m_203656_(TagKey<T> tag) {
        return m_203543_().map(key -> TagManager.contains(tag, key.m_135782_())).orElse(false);
    }

    // A holder for a value known under a registry key (key may be null for an unregistered value).
    static <T> Holder<T> of(ResourceKey<T> key, T value) {
        return new Holder<>() {
            @Override
            public T m_203334_() {
                return value;
            }

            @Override
            public Optional<ResourceKey<T>> m_203543_() {
                return Optional.ofNullable(key);
            }
        };
    }
}
