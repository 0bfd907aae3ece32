/*
 * Finds other mods' items by registry name in a player's inventory and drives them through
 * reflection. Each outcome becomes a Result holding a success flag and a message for the player.
 * The compass and gadget binders aim the found item at a city's center, and the gadget and
 * terminal paths then swap the item into the slot at f_35977_. findSlot locates the stack from
 * find again by identity, so both calls must see the same unchanged inventory.
 */
package com.renvavel.tideforgeforemen;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Thin reflection bridges to optional mods' items, so a missing dependency is never hard-linked.
 */
public final class NativeModToolBridge {
    public record Result(boolean success, String message) { }

    private NativeModToolBridge() { }

    /**
     * Falls back when the name does not parse, when the registry has no entry, or when the lookup
     * gives Items.f_41852_.
     */
    public static Item icon(String registryName, Item fallback) {
        ResourceLocation id = ResourceLocation.m_135820_(registryName);
        if (id == null) return fallback;
        Item item = ForgeRegistries.ITEMS.getValue(id);
        return item == null || item == Items.f_41852_ ? fallback : item;
    }

    public static Result bindExplorersCompass(ServerPlayer player, MajorCityRecord city) {
        ItemStack compass = find(player, "explorerscompass:explorerscompass");
        if (compass.m_41619_()) return new Result(false, "Carry an Explorer's Compass to bind this capital route.");
        // Any reflection, runtime or linkage failure becomes a failed Result instead of
        // propagating.
        try {
            Item item = compass.m_41720_();
            // Passes the archetype's compassStructure, two coordinates of the city center and 1.
            // The signature must match exactly, or getMethod throws and the catch reports the
            // installed version as unsupported.
            item.getClass().getMethod("setFound", ItemStack.class, ResourceLocation.class, int.class, int.class, int.class)
                    .invoke(item, compass, city.archetype().compassStructure, city.center().m_123341_(),
                            city.center().m_123343_(), 1);
            item.getClass().getMethod("setDisplayCoordinates", ItemStack.class, boolean.class).invoke(item, compass, true);
            player.m_150109_().m_6596_();
            return new Result(true, "Explorer's Compass bound to " + city.name() + ". Use its native HUD and needle.");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            return new Result(false, "Explorer's Compass integration is unavailable for this installed version.");
        }
    }

    public static Result bindBuildingGadget(ServerPlayer player, MajorCityRecord city) {
        ItemStack copy = find(player, "buildinggadgets2:gadget_copy_paste");
        // With radius 24 the corners sit at offsets (-24, -4, -24) and (24, 16, 24) from the
        // center, an inclusive box of 49 by 21 by 49 as the success message states.
        int radius = 24;
        BlockPos firstCorner = city.center().m_7918_(-radius, -4, -radius);
        BlockPos secondCorner = city.center().m_7918_(radius, 16, radius);
        try {
            // The class is resolved before either gadget is looked for. Without the mod, the catch
            // reports the integration as unavailable even when the player carries no gadget.
            Class<?> gadgetNbt = Class.forName("com.direwolf20.buildinggadgets2.util.GadgetNBT");
            // The copy/paste gadget takes priority; the building gadget is used only when no
            // copy/paste gadget is carried.
            if (!copy.m_41619_()) {
                gadgetNbt.getMethod("setCopyStartPos", ItemStack.class, BlockPos.class).invoke(null, copy, firstCorner);
                gadgetNbt.getMethod("setCopyEndPos", ItemStack.class, BlockPos.class).invoke(null, copy, secondCorner);
                gadgetNbt.getMethod("setAnchorPos", ItemStack.class, BlockPos.class).invoke(null, copy, city.center());
                equip(player, copy);
                player.m_150109_().m_6596_();
                return new Result(true, "Copy/Paste Gadget loaded with a 49×21×49 survey around " + city.name()
                        + ". Use Building Gadgets' native outline and controls.");
            }
            ItemStack build = find(player, "buildinggadgets2:gadget_building");
            if (build.m_41619_()) return new Result(false, "Carry a Building Gadgets 2 Building Gadget or Copy/Paste Gadget first.");
            gadgetNbt.getMethod("setAnchorPos", ItemStack.class, BlockPos.class).invoke(null, build, city.center());
            gadgetNbt.getMethod("setToolRange", ItemStack.class, int.class).invoke(null, build, radius);
            equip(player, build);
            player.m_150109_().m_6596_();
            return new Result(true, "Building Gadget anchored to " + city.name()
                    + " with range 24. Use its native radial modes and green outline.");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            return new Result(false, "Building Gadgets 2 integration is unavailable for this installed version.");
        }
    }

    /**
     * Moves the terminal into the slot at f_35977_ and the item that was there into the terminal's
     * old slot; if the terminal is already there, both writes leave it unchanged.
     */
    public static Result equipTacticalTerminal(ServerPlayer player) {
        ItemStack terminal = find(player, "superbwarfare:tactical_terminal");
        if (terminal.m_41619_()) return new Result(false, "Carry Superb Warfare's Personal Tactical Terminal first.");
        int slot = findSlot(player, terminal);
        if (slot < 0) return new Result(false, "The tactical terminal could not be selected.");
        int main = player.m_150109_().f_35977_;
        ItemStack previous = player.m_150109_().m_8020_(main);
        player.m_150109_().m_6836_(main, terminal);
        player.m_150109_().m_6836_(slot, previous);
        player.m_150109_().m_6596_();
        return new Result(true, "Personal Tactical Terminal equipped. Right-click to use Superb Warfare's native map.");
    }

    private static ItemStack find(ServerPlayer player, String registryName) {
        ResourceLocation id = ResourceLocation.m_135820_(registryName);
        if (id == null) return ItemStack.f_41583_;
        // Scans slots from 0 and returns the first stack whose registry key matches, as the object
        // m_8020_ gave for that slot.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_41619_() && id.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()))) return stack;
        }
        return ItemStack.f_41583_;
    }

    private static int findSlot(ServerPlayer player, ItemStack target) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            // Compares by reference, not by item, so only the exact stack from find matches; -1
            // means that stack is no longer held.
            if (player.m_150109_().m_8020_(slot) == target) return slot;
        }
        return -1;
    }

    private static void equip(ServerPlayer player, ItemStack target) {
        int slot = findSlot(player, target);
        // Does nothing when the stack is gone or already sits in the slot at f_35977_.
        if (slot < 0 || slot == player.m_150109_().f_35977_) return;
        int main = player.m_150109_().f_35977_;
        ItemStack previous = player.m_150109_().m_8020_(main);
        player.m_150109_().m_6836_(main, target);
        player.m_150109_().m_6836_(slot, previous);
    }
}
