// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** The loaded mods: minecraft, forge and each mod the stand-in loader loaded. */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
        addMod(new ModContainer("minecraft", "1.20.1"));
        addMod(new ModContainer("forge", "47.2.0"));
    }

    public static ModList get() {
        return INSTANCE;
    }

    public synchronized void addMod(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    public synchronized boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }
}
