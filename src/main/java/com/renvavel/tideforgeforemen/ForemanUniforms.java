/*
 * Dresses a foreman for its specialty and gives it a guild tool, using another mod's items when
 * they are registered. applyIfMissing first strips pieces tagged with the legacy uniform key, then
 * equips armour for the specialty, then fills the main hand. Each item made here carries a marker
 * tag. Only empty slots or slots holding marked items are overwritten, so gear from elsewhere
 * stays.
 */
package com.renvavel.tideforgeforemen;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public final class ForemanUniforms {
    private static final String UNIFORM_KEY = "TideforgeForemanUniform";
    private static final String TOOL_KEY = "TideforgeForemanGuildTool";
    private static final String NATIVE_UNIFORM_KEY = "TideforgeNativeUniform";

    private ForemanUniforms() {}

    public static void applyIfMissing(ForemanEntity foreman) {
        // Legacy pieces must go first because equip refuses to replace any item without the native
        // marker. The head slot is not cleared.
        clearLegacyUniform(foreman, EquipmentSlot.CHEST);
        clearLegacyUniform(foreman, EquipmentSlot.LEGS);
        clearLegacyUniform(foreman, EquipmentSlot.FEET);
        applyNativeUniform(foreman);

        ItemStack main = foreman.m_6844_(EquipmentSlot.MAINHAND);
        // A main-hand item counts as the foreman's own only when its tag has TOOL_KEY set; an item
        // with no tag is not owned.
        boolean ownedTool = !main.m_41619_() && main.m_41783_() != null && main.m_41783_().m_128471_(TOOL_KEY);
        // An unmarked item in the main hand came from elsewhere and is left alone. An empty hand
        // or an owned tool is refilled.
        if (!main.m_41619_() && !ownedTool) return;
        // An owned tool is rebuilt on every call from the current specialty, so a changed
        // specialty swaps the tool.
        ItemStack tool = new ItemStack(toolFor(foreman.specialty()));
        CompoundTag tag = tool.m_41784_();
        tag.m_128379_(TOOL_KEY, true);
        tag.m_128379_("Unbreakable", true);
        tag.m_128405_("HideFlags", 4);
        foreman.m_8061_(EquipmentSlot.MAINHAND, tool);
        foreman.m_21409_(EquipmentSlot.MAINHAND, 0f);
    }

    private static void applyNativeUniform(ForemanEntity foreman) {
        switch (foreman.specialty()) {
            case ENGINEER -> equip(foreman, EquipmentSlot.HEAD, "create:goggles");
            case DEFENSE -> {
                equip(foreman, EquipmentSlot.HEAD, "superbwarfare:us_helmet_pasgt");
                equip(foreman, EquipmentSlot.CHEST, "superbwarfare:us_chest_iotv");
            }
            case NUCLEAR -> {
                equip(foreman, EquipmentSlot.HEAD, "hbm:hazmat_helmet");
                equip(foreman, EquipmentSlot.CHEST, "hbm:hazmat_chestplate");
                equip(foreman, EquipmentSlot.LEGS, "hbm:hazmat_leggings");
                equip(foreman, EquipmentSlot.FEET, "hbm:hazmat_boots");
            }
            case SPACE -> {
                equip(foreman, EquipmentSlot.HEAD, "ad_astra:space_helmet");
                equip(foreman, EquipmentSlot.CHEST, "ad_astra:space_suit");
                equip(foreman, EquipmentSlot.LEGS, "ad_astra:space_pants");
                equip(foreman, EquipmentSlot.FEET, "ad_astra:space_boots");
            }
            default -> {}
        }
    }

    private static void equip(ForemanEntity foreman, EquipmentSlot slot, String itemId) {
        ItemStack current = foreman.m_6844_(slot);
        boolean owned = !current.m_41619_() && current.m_41783_() != null && current.m_41783_().m_128471_(NATIVE_UNIFORM_KEY);
        // The ownership rule matches the main hand: only an empty slot, or one holding a
        // NATIVE_UNIFORM_KEY item, may be replaced.
        if (!current.m_41619_() && !owned) return;
        ResourceLocation location = ResourceLocation.m_135820_(itemId);
        Item item = location == null ? Items.f_41852_ : ForgeRegistries.ITEMS.getValue(location);
        // This stops if the id does not parse, the registry has no such item, or the slot already
        // holds that item. Repeated calls therefore don't recreate the same piece, and a missing
        // mod leaves the slot untouched.
        if (item == null || item == Items.f_41852_ || (!current.m_41619_() && current.m_150930_(item))) return;
        ItemStack uniform = new ItemStack(item);
        CompoundTag tag = uniform.m_41784_();
        tag.m_128379_(NATIVE_UNIFORM_KEY, true);
        tag.m_128379_("Unbreakable", true);
        tag.m_128405_("HideFlags", 4);
        foreman.m_8061_(slot, uniform);
        foreman.m_21409_(slot, 0f);
    }

    private static void clearLegacyUniform(ForemanEntity foreman, EquipmentSlot slot) {
        ItemStack current = foreman.m_6844_(slot);
        // Only pieces marked with the legacy key are cleared; anything else in the slot stays.
        if (!current.m_41619_() && current.m_41783_() != null && current.m_41783_().m_128471_(UNIFORM_KEY)) {
            foreman.m_8061_(slot, ItemStack.f_41583_);
        }
    }

    private static Item toolFor(ForemanSpecialty specialty) {
        // The switch covers all five specialties. DEFENSE always gets this mod's baton, and the
        // others prefer another mod's item.
        return switch (specialty) {
            case ENGINEER -> nativeTool("create:wrench", TideforgeForemen.ENGINEER_MULTITOOL.get());
            case DEFENSE -> TideforgeForemen.MARSHAL_BATON.get();
            case NUCLEAR -> nativeTool("hbm:geiger_counter", TideforgeForemen.RADIATION_METER.get());
            case SPACE -> nativeTool("ad_astra:wrench", TideforgeForemen.ORBITAL_CHARTER.get());
            case BUILDER -> nativeTool("buildinggadgets2:gadget_building", TideforgeForemen.SURVEYOR_STAFF.get());
        };
    }

    private static Item nativeTool(String itemId, Item fallback) {
        ResourceLocation location = ResourceLocation.m_135820_(itemId);
        Item item = location == null ? Items.f_41852_ : ForgeRegistries.ITEMS.getValue(location);
        // Falls back to this mod's item when the id does not parse or names nothing registered.
        return item == null || item == Items.f_41852_ ? fallback : item;
    }
}
