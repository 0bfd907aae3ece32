// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class BuildCreativeModeTabContentsEvent extends net.minecraftforge.eventbus.api.Event {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    public void accept(Supplier<? extends Item> item) {
        entries.add(new ItemStack(item.get()));
    }

    /**
     * A copied list here; Forge gives a mutable map of stack to visibility.
     */
    public List<ItemStack> getEntries() {
        return List.copyOf(entries);
    }
}
