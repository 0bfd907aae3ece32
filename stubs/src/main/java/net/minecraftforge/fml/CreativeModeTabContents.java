// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/** The items of each creative tab: the tab's own display items, then what BuildCreativeModeTabContentsEvent listeners added. */
public final class CreativeModeTabContents {
    private static final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> CONTENTS = new LinkedHashMap<>();

    private CreativeModeTabContents() {
    }

    public static synchronized void add(ResourceKey<CreativeModeTab> tab, List<ItemStack> stacks) {
        CONTENTS.computeIfAbsent(tab, key -> new ArrayList<>()).addAll(stacks);
    }

    public static synchronized List<ItemStack> get(ResourceKey<CreativeModeTab> tab) {
        return List.copyOf(CONTENTS.getOrDefault(tab, List.of()));
    }
}
