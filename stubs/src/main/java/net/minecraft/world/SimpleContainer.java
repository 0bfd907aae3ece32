// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) items.add(ItemStack.f_41583_);
    }

    public int m_6643_() {
        return items.size();
    }

    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }

    public void m_6836_(int slot, ItemStack stack) {
        // Out-of-range slots and null are ignored here; the real container throws for a bad index.
        if (slot < 0 || slot >= items.size()) return;
        ItemStack value = stack == null ? ItemStack.f_41583_ : stack;
        items.set(slot, value);
        if (!value.m_41619_() && value.m_41613_() > m_6893_()) value.m_41764_(m_6893_());
        m_6596_();
    }

    /** Merges the stack into matching stacks, then empty slots; returns what did not fit. */
    public ItemStack m_19173_(ItemStack stack) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack rest = stack.m_41777_();
        for (int i = 0; i < items.size() && !rest.m_41619_(); i++) {
            ItemStack here = items.get(i);
            if (!here.m_41619_() && ItemStack.m_150942_(here, rest)) {
                int room = Math.min(here.m_41741_(), m_6893_()) - here.m_41613_();
                int moved = Math.min(room, rest.m_41613_());
                if (moved > 0) {
                    here.m_41769_(moved);
                    rest.m_41774_(moved);
                }
            }
        }
        // The real container puts the whole remainder into the first empty slot; this one splits
        // it over empty slots by the stack limit.
        for (int i = 0; i < items.size() && !rest.m_41619_(); i++) {
            if (items.get(i).m_41619_()) {
                int moved = Math.min(Math.min(rest.m_41741_(), m_6893_()), rest.m_41613_());
                items.set(i, rest.m_255036_(moved));
                rest.m_41774_(moved);
            }
        }
        if (rest.m_41613_() != stack.m_41613_()) m_6596_();
        return rest.m_41619_() ? ItemStack.f_41583_ : rest;
    }

    public void m_6596_() {
    }

    public boolean m_6542_(Player player) {
        return true;
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
