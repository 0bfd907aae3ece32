// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public String valueName(T value) {
        // Enums are named by their lowercased constant name, not by the library's serialized name.
        return value instanceof Enum<?> e ? e.name().toLowerCase(java.util.Locale.ROOT) : String.valueOf(value);
    }

    public T parseValue(String text) {
        for (T value : values) {
            if (valueName(value).equals(text)) return value;
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
