/*
 * Names the four facings a blueprint can be placed in. rotate defers to BlueprintMath by id, so
 * each id must match one of its cases.
 */
package com.renvavel.tideforgeforemen;

import java.util.Locale;

import net.minecraft.core.BlockPos;

public enum BlueprintRotation {
    NORTH("north"),
    EAST("east"),
    SOUTH("south"),
    WEST("west");

    public final String id;

    BlueprintRotation(String id) {
        this.id = id;
    }

    public BlockPos rotate(int x, int y, int z) {
        BlueprintMath.Offset rotated = BlueprintMath.rotate(id, x, y, z);
        return new BlockPos(rotated.x(), rotated.y(), rotated.z());
    }

    public static BlueprintRotation fromId(String value) {
        // Matching ignores case and surrounding spaces, and null or unknown values fall back to
        // NORTH.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (BlueprintRotation rotation : values()) {
            if (rotation.id.equals(normalized)) return rotation;
        }
        return NORTH;
    }
}
