// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu: a view on one slot of a container. */
public class Slot {
    public final Container f_40218_;
    /** The slot's number inside its container. */
    public final int containerSlot;
    public final int x;
    public final int y;
    /** The slot's number in its menu, set by AbstractContainerMenu.addSlot. */
    public int index;

    public Slot(Container container, int containerSlot, int x, int y) {
        this.f_40218_ = container;
        this.containerSlot = containerSlot;
        this.x = x;
        this.y = y;
    }

    public ItemStack m_7993_() {
        return f_40218_.m_8020_(containerSlot);
    }

    public boolean hasItem() {
        return !m_7993_().m_41619_();
    }

    public void set(ItemStack stack) {
        f_40218_.m_6836_(containerSlot, stack);
        f_40218_.m_6596_();
    }

    public boolean mayPlace(ItemStack stack) {
        return f_40218_.m_7013_(containerSlot, stack);
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(f_40218_.m_6893_(), stack.m_41741_());
    }

    /** Takes up to count items out of the slot. */
    public ItemStack remove(int count) {
        return f_40218_.m_7407_(containerSlot, count);
    }
}
