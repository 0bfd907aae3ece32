// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.common;

/** Config values kept in memory, starting from their defaults. */
public class ForgeConfigSpec {
    public static class ConfigValue<T> {
        private T value;

        public ConfigValue(T defaultValue) {
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        public void set(T newValue) {
            value = newValue;
        }
    }

    public static class Builder { }
}
