// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

// Slots 0-8 hotbar, 9-35 main, 36-39 armor (feet, legs, chest, head), 40 offhand.
public class Inventory implements net.minecraft.world.Container {
    public static final int MAIN_SIZE = 36;
    public static final int ARMOR_START = 36;
    public static final int OFFHAND_SLOT = 40;

    private final List<ItemStack> slots = new ArrayList<>(Collections.nCopies(41, ItemStack.f_41583_));
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public ItemStack selected() {
        return slots.get(f_35977_);
    }

    @Override
    public int m_6643_() {
        return slots.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < slots.size() ? slots.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < slots.size()) {
            slots.set(slot, stack == null ? ItemStack.f_41583_ : stack);
        }
    }

    /**
     * This does nothing here, while vanilla counts each change so that other code can notice the
     * inventory changed.
     */
    @Override
    public void m_6596_() {
    }

    /**
     * Vanilla accepts any player within 8 blocks of a holder that has not been removed. This
     * accepts only the holder itself, while alive.
     */
    @Override
    public boolean m_6542_(Player player) {
        return player == f_35978_ && player.m_6084_();
    }

    // True when a slot holds the same item with the same tags.
    public boolean m_36063_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        for (ItemStack held : slots) {
            if (!held.m_41619_() && ItemStack.m_150942_(held, stack)) {
                return true;
            }
        }
        return false;
    }

    // Puts the stack into the main slots: first onto matching stacks (selected slot first), then
    // into empty slots. The given stack shrinks by what was taken; true when anything was taken.
    // A creative player takes everything.
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        int before = stack.m_41613_();
        List<Integer> order = new ArrayList<>();
        order.add(f_35977_);
        order.add(OFFHAND_SLOT);
        for (int i = 0; i < MAIN_SIZE; i++) {
            if (i != f_35977_) {
                order.add(i);
            }
        }
        for (int slot : order) {
            ItemStack held = slots.get(slot);
            if (!held.m_41619_() && ItemStack.m_150942_(held, stack)) {
                int room = Math.min(held.m_41741_(), m_6893_()) - held.m_41613_();
                int moved = Math.min(room, stack.m_41613_());
                if (moved > 0) {
                    held.m_41769_(moved);
                    stack.m_41774_(moved);
                }
            }
            if (stack.m_41619_()) {
                return true;
            }
        }
        for (int slot = 0; slot < MAIN_SIZE && !stack.m_41619_(); slot++) {
            if (slots.get(slot).m_41619_()) {
                int moved = Math.min(stack.m_41613_(), Math.min(stack.m_41741_(), m_6893_()));
                slots.set(slot, stack.m_255036_(moved));
                stack.m_41774_(moved);
            }
        }
        if (!stack.m_41619_() && f_35978_.m_150110_().f_35937_) {
            stack.m_41764_(0);
        }
        return stack.m_41613_() < before;
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (int slot = 0; slot < slots.size(); slot++) {
            ItemStack stack = slots.get(slot);
            if (!stack.m_41619_()) {
                CompoundTag tag = new CompoundTag();
                // Slot bytes here are the raw index 0 to 40, while vanilla stores armor as 100 to
                // 103 and the offhand as 150.
                tag.m_128344_("Slot", (byte) slot);
                stack.m_41739_(tag);
                list.add(tag);
            }
        }
        return list;
    }

    public void load(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            m_6836_(tag.m_128445_("Slot") & 255, ItemStack.m_41712_(tag));
        }
    }
}
