// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity holding a fixed number of item slots and an optional custom name. */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    protected final List<ItemStack> items;
    private Component customName;

    protected BaseContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) items.add(ItemStack.f_41583_);
    }

    public int m_6643_() {
        return items.size();
    }

    public ItemStack m_8020_(int slot) {
        // An out-of-range slot gives the empty stack here, and the setter below ignores it; the
        // game's containers index their list and throw.
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }

    public void m_6836_(int slot, ItemStack stack) {
        if (slot < 0 || slot >= items.size()) return;
        items.set(slot, stack == null ? ItemStack.f_41583_ : stack);
        m_6596_();
    }

    public boolean m_6542_(Player player) {
        return level != null && level.m_7702_(m_58899_()) == this
                && player.m_20275_(m_58899_().m_123341_() + 0.5D, m_58899_().m_123342_() + 0.5D, m_58899_().m_123343_() + 0.5D) <= 64.0D;
    }

    public void m_58638_(Component name) {
        customName = name;
    }

    public boolean m_8077_() {
        return customName != null;
    }

    public Component m_7770_() {
        return customName;
    }

    @Override
    protected void saveData(CompoundTag tag) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128344_("Slot", (byte) i);
            stack.m_41739_(entry);
            list.add(entry);
        }
        tag.m_128365_("Items", list);
        // The name is stored as plain text here, losing any formatting; the game stores it as
        // serialized JSON text.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
    }

    @Override
    public void loadData(CompoundTag tag) {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.f_41583_);
        ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128445_("Slot") & 255;
            if (slot < items.size()) items.set(slot, ItemStack.m_41712_(entry));
        }
        customName = tag.m_128441_("CustomName") ? Component.m_237113_(tag.m_128461_("CustomName")) : null;
    }
}
