/*
 * Stores an entity's m_19879_ value as an int in an item stack's tag under ENTITY_ID, skipping
 * null or m_41619_ stacks and null entities.
 */
package com.renvavel.tideforgeforemen;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public final class NpcUiData {
    public static final String ENTITY_ID = "tideforge_foremen:ui_entity_id";

    private NpcUiData() {
    }

    public static ItemStack attachEntity(ItemStack stack, Entity entity) {
        if (stack != null && !stack.m_41619_() && entity != null) {
            stack.m_41784_().m_128405_(ENTITY_ID, entity.m_19879_());
        }
        return stack;
    }
}
