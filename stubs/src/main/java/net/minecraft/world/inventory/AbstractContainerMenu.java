// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A menu: slots over containers, int data slots, and the stack held on the cursor. Clicks change
 * the containers directly. The server menu may be linked to a client copy (built by MenuType for
 * the client side); m_38946_ copies the slot stacks and data values into it.
 */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int f_38840_;
    private final MenuType<?> menuType;
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private AbstractContainerMenu clientMenu;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot m_38853_(int index) {
        return slots.get(index);
    }

    protected static void m_38886_(ContainerData data, int count) {
        if (data.getCount() < count) {
            throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + count);
        }
    }

    protected void m_38884_(ContainerData data) {
        dataSlots.add(data);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public abstract boolean m_6875_(Player player);

    public abstract ItemStack m_7648_(Player player, int index);

    public boolean m_6366_(Player player, int id) {
        return false;
    }

    public boolean m_5882_(ItemStack stack, Slot slot) {
        return true;
    }

    /** The menu closes: the cursor stack goes back to the player's inventory, or is dropped. */
    public void m_6877_(Player player) {
        if (carried.m_41619_()) return;
        if (!player.m_150109_().m_36054_(carried) && !carried.m_41619_()) player.m_36176_(carried, false);
        carried = ItemStack.f_41583_;
    }

    /** Links the client-side copy that m_38946_ keeps up to date, and syncs it at once. */
    public void linkClientMenu(AbstractContainerMenu client) {
        this.clientMenu = client;
        m_38946_();
    }

    /**
     * Copies every slot stack, data value and the cursor stack into the linked client copy. A data
     * value arrives as a signed 16-bit number, as the network packet carries it.
     */
    public void m_38946_() {
        AbstractContainerMenu client = clientMenu;
        if (client == null || client == this) return;
        for (int i = 0; i < slots.size() && i < client.slots.size(); i++) {
            ItemStack stack = slots.get(i).m_7993_();
            Slot target = client.slots.get(i);
            if (!ItemStack.m_150942_(stack, target.m_7993_()) || stack.m_41613_() != target.m_7993_().m_41613_()) {
                target.f_40218_.m_6836_(target.containerSlot, stack.m_41777_());
            }
        }
        for (int d = 0; d < dataSlots.size() && d < client.dataSlots.size(); d++) {
            ContainerData from = dataSlots.get(d);
            ContainerData to = client.dataSlots.get(d);
            for (int i = 0; i < Math.min(from.getCount(), to.getCount()); i++) to.m_8050_(i, (short) from.m_6413_(i));
        }
        client.carried = carried.m_41777_();
    }

    /**
     * A click on a slot (-999: outside the menu). PICKUP: left takes, places, merges or swaps the
     * whole stack, right takes half or places one. QUICK_MOVE calls m_7648_ until nothing moves.
     * THROW drops one (button 1: all) from the slot. SWAP exchanges with hotbar slot 'button'.
     * PICKUP_ALL gathers matching stacks onto the cursor.
     */
    public void m_150399_(int slotId, int button, ClickType type, Player player) {
        if (type == ClickType.PICKUP && slotId == -999) {
            if (carried.m_41619_()) return;
            ItemStack dropped = button == 0 ? carried : carried.m_255036_(1);
            if (button == 0) carried = ItemStack.f_41583_;
            else carried.m_41774_(1);
            player.m_36176_(dropped, true);
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        switch (type) {
            case PICKUP -> pickup(slot, button, player);
            case QUICK_MOVE -> {
                if (!slot.mayPickup(player)) return;
                ItemStack moved = m_7648_(player, slotId);
                for (int guard = 0; guard < 64 && !moved.m_41619_() && slot.m_7993_().m_150930_(moved.m_41720_()); guard++) {
                    moved = m_7648_(player, slotId);
                }
            }
            case THROW -> {
                if (!carried.m_41619_() || !slot.hasItem() || !slot.mayPickup(player)) return;
                ItemStack taken = slot.remove(button == 0 ? 1 : slot.m_7993_().m_41613_());
                if (!taken.m_41619_()) player.m_36176_(taken, true);
            }
            case SWAP -> {
                Inventory inventory = player.m_150109_();
                if (button < 0 || button >= 9) return;
                ItemStack hotbar = inventory.m_8020_(button);
                ItemStack here = slot.m_7993_();
                if ((!hotbar.m_41619_() && !slot.mayPlace(hotbar)) || (!here.m_41619_() && !slot.mayPickup(player))) return;
                inventory.m_6836_(button, here);
                slot.set(hotbar);
            }
            case PICKUP_ALL -> {
                if (carried.m_41619_() || slot.hasItem() && slot.mayPickup(player)) return;
                for (Slot other : slots) {
                    if (carried.m_41613_() >= carried.m_41741_()) break;
                    ItemStack stack = other.m_7993_();
                    if (stack.m_41619_() || !ItemStack.m_150942_(stack, carried) || !other.mayPickup(player)
                            || !m_5882_(carried, other)) continue;
                    int take = Math.min(stack.m_41613_(), carried.m_41741_() - carried.m_41613_());
                    carried.m_41769_(other.remove(take).m_41613_());
                }
            }
            default -> {
            }
        }
    }

    private void pickup(Slot slot, int button, Player player) {
        ItemStack here = slot.m_7993_();
        if (carried.m_41619_()) {
            if (here.m_41619_() || !slot.mayPickup(player)) return;
            int take = button == 0 ? here.m_41613_() : (here.m_41613_() + 1) / 2;
            carried = slot.remove(take);
        } else if (here.m_41619_()) {
            if (!slot.mayPlace(carried)) return;
            int put = Math.min(button == 0 ? carried.m_41613_() : 1, slot.getMaxStackSize(carried));
            slot.set(carried.m_255036_(put));
            carried.m_41774_(put);
        } else if (ItemStack.m_150942_(here, carried)) {
            if (!slot.mayPlace(carried)) return;
            int room = slot.getMaxStackSize(here) - here.m_41613_();
            int put = Math.min(room, button == 0 ? carried.m_41613_() : 1);
            if (put <= 0) return;
            here.m_41769_(put);
            carried.m_41774_(put);
            slot.set(here);
        } else if (slot.mayPlace(carried) && slot.mayPickup(player) && carried.m_41613_() <= slot.getMaxStackSize(carried)) {
            ItemStack old = here;
            slot.set(carried);
            carried = old;
        }
        if (carried.m_41619_()) carried = ItemStack.f_41583_;
    }

    /** Moves the stack into slots [start, end): first onto matching stacks, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack here = slot.m_7993_();
                if (pass == 0 && !here.m_41619_() && ItemStack.m_150942_(here, stack)) {
                    int put = Math.min(slot.getMaxStackSize(here) - here.m_41613_(), stack.m_41613_());
                    if (put > 0) {
                        here.m_41769_(put);
                        stack.m_41774_(put);
                        slot.set(here);
                        moved = true;
                    }
                } else if (pass == 1 && here.m_41619_() && slot.mayPlace(stack)) {
                    int put = Math.min(slot.getMaxStackSize(stack), stack.m_41613_());
                    slot.set(stack.m_255036_(put));
                    stack.m_41774_(put);
                    moved = true;
                }
            }
        }
        return moved;
    }
}
