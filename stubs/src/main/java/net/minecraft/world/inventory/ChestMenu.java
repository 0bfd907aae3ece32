// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Rows of nine container slots (menu slots 0..rows*9-1), then the 27 inventory and 9 hotbar slots of the player. */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int rows;

    public ChestMenu(MenuType<?> type, int id, Inventory inventory, Container container, int rows) {
        super(type, id);
        if (container.m_6643_() < rows * 9) {
            throw new IllegalArgumentException("Container size " + container.m_6643_() + " is smaller than " + rows * 9);
        }
        this.container = container;
        this.rows = rows;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
        }
        int top = (rows - 4) * 18;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 103 + row * 18 + top));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 161 + top));
    }

    public static ChestMenu m_39237_(int id, Inventory inventory, Container container) {
        return new ChestMenu(MenuType.f_39959_, id, inventory, container, 3);
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public boolean m_6875_(Player player) {
        return container.m_6542_(player);
    }

    /** Shift-click: container slots go to the player's inventory (from the end), inventory slots into the container. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.f_41583_;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack before = stack.m_41777_();
        int size = rows * 9;
        boolean moved = index < size ? moveItemStackTo(stack, size, slots.size(), true) : moveItemStackTo(stack, 0, size, false);
        if (!moved) return ItemStack.f_41583_;
        slot.set(stack.m_41619_() ? ItemStack.f_41583_ : stack);
        return before;
    }
}
