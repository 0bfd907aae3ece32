// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
